/*
 * Copies one template band's cells into the report sheet at the rows handed out by the report
 * range's shared sizerator. The constructor walks the band once with a CellVisitor, building a
 * CellStamper per cell, caching each row's attributes and page-break flag, and recording every
 * distinct merged area. Defined-name trackers are looked up in, or added to, the caller's map, so
 * stampers built from the same map share them. stamp() then allocates the band's rows, writes each
 * stamped cell with its conditional formats and hyperlink, sets row attributes, and finally
 * re-anchors the cached merged areas at the output rows.
 */
package com.f1j.ss.report;

import com.f1j.data.DataRangeImpl;
import com.f1j.data.RefreshContext;
import com.f1j.ss.Cell;
import com.f1j.ss.ConditionalFormat;
import com.f1j.ss.MergedCellsAnchor;
import com.f1j.ss.Row;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.util.Array;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Obj;

import java.util.Collection;
import java.util.Map;

/**
 * BandStamper is responsible for using CellStamper objects to add cell visible cell data into
 * a ReportRange.
 */
public class BandStamper extends Obj {

    /**
     * A cache for the merged areas found in this band.
     */
    private final Array m_mergedAreas = new Array( TArea.class );

    /**
     * Array of CellStamper objects, an object for each cell in the band
     */
    protected final CellStamper[][] m_cells;

    /**
     * The band the stamper is associated with
     */
    protected final Band m_band;

    /**
     * cached Sizerator object
     */
    protected final DataRangeImpl.DataRangeSizerator m_sizerator;

    /** Row attribute caching */
    private final TemplateCache.CachedRowInfo[] m_rowInfos;

    /**
     * One page-break flag per band row, indexed the same way as m_cells and m_rowInfos.
     */
    private final boolean[] m_bPageBreaks;

    public BandStamper( Band band, final Map virtualNameToTrackers, final Map virtualDefinedNameToTracker ) {
        m_band = band;

        // Sized by band row count; the visitor's own row counter fills one slot per onStartRow
        // call, so these three arrays stay parallel.
        m_cells = new CellStamper[getRowCount()][];
        m_rowInfos = new TemplateCache.CachedRowInfo[getRowCount()];
        m_bPageBreaks = new boolean[getRowCount()];

        // Cache the Sizerator to reduce temporary object creation
        m_sizerator = getSizerator();

        // Must run after the arrays and m_sizerator are assigned, because the visitor fills the
        // arrays and hands m_sizerator to every CellStamper.
        populateCells( virtualNameToTrackers, virtualDefinedNameToTracker );
    }

    private void populateCells( final Map virtualNameToTrackers, final Map virtualDefinedNameToTracker ) {
        m_band.visit( new CellVisitor() {
            // Starts at -1 because onStartRow pre-increments it, so the first band row lands at
            // index 0; m_row and m_col are band-relative, while the row and col passed to the
            // callbacks are template sheet positions.
            int m_row = -1;
            int m_col = 0;
            final NameRegionMap m_definedNameMap = m_band.getBandList().getTemplateModel().getContainedDefinedNames();

            public boolean onStartRow( int row ) {
                m_col = 0;
                m_cells[++m_row] = new CellStamper[getColumnCount()];
                m_rowInfos[m_row] = getCachedRowInfo( row );
                // Page break flag for the row
                m_bPageBreaks[m_row] = m_band.getBandList().getTemplateModel().getCachingSheet().getPrintInfo().getRowBreaks().isPageBreak( row );
                return true;
            }

            public boolean onCell( int row, int col, Cell cell ) {
                // If the cell is part of a merged area keep track of the area since
                // we will need it to apply after stamping takes place
                if( cell != null && cell.getFormat().isMergedCell() ) {
                    TArea merged = cell.m_sheet.getMergedCell( row, col );

                    // A merged area is visited once per covered cell, so the find check keeps one
                    // entry per area; a 2x2 merge adds a single TArea, not four.
                    if( m_mergedAreas.find( merged ) == -1 )
                        m_mergedAreas.add( merged );
                }

                // A stamper is created even when cell is null, so every slot of the row is filled
                // for stamp().
                CellStamper stamper = m_cells[m_row][m_col++] = new CellStamper( row, col, cell, m_sizerator );

                // The lookup may return null when the stamper's name has no trackers in the map.
                stamper.setVirtualNameTrackers( ( Collection )virtualNameToTrackers.get(
                        stamper.getName() ) );

                stamper.setVirtualDefinedNameTrackers( getVirtualDefinedNameTrackers( getSheet(),
                        m_definedNameMap.getNamesForCell(row, col),
                        virtualDefinedNameToTracker ) );

                return true;
            }

            public boolean onEndRow( int row ) {
                return true;
            }
        } );
    }

    /**
     * Returns null when names is null or empty; otherwise an array parallel to names. Any name
     * missing from trackerMap gets a new Tracker that is also put into the map, so later cells
     * with the same name reuse it.
     */
    private static Tracker[] getVirtualDefinedNameTrackers( SheetImpl sheet,
                                                            String[] names,
                                                            Map trackerMap ) {
        Tracker[] trackers = null;
        int length = names == null ? 0 : names.length;
        for( int i = 0; i < length; i++ ) {
            String key = names[i];
            Tracker tr = (Tracker)trackerMap.get( key );
            if ( tr == null ) {
                tr = new Tracker( sheet );
                trackerMap.put( key, tr );
            }
            // Allocated lazily so that no names yields null rather than an empty array.
            if ( trackers == null ) {
                trackers = new Tracker[length];
            }
            trackers[i] = tr;
        }
        return trackers;
    }

    private int getColumnCount() {
        return m_band.getColumnCount();
    }

    private int getRowCount() {
        return m_band.getRowCount();
    }

    /**
     * Position-aware logger used only for assertion-time tracing: it records the current band row
     * and column and checks them against the shape of m_cells.
     */
    class StamperLogger extends Logger {
        private int m_row;
        private int m_col;

        private String m_label = "BandStamper: ";

        /**
         * Called only inside an assert in stamp(), so it runs only when assertions are enabled.
         */
        boolean finest( int row, int col ) {
            m_row = row;
            m_col = col;

            doAsserts();

            return finest( toString() );
        }

        protected void doAsserts() {
            assert m_cells != null : fail( " Array cannot be null" );

            assert m_row < m_cells.length : fail( " too many rows : max[" + m_cells.length + ']' );

            for( int i = 0; i < m_cells.length; i++ ) {
                assert m_cells[i] != null : fail( " at row: " + i + " the array is null" );
                assert m_col < m_cells[i].length : fail( " at row: " + i + " column: " + m_col + " max[" + m_cells[i].length + ']' );
            }
        }

        /**
         * Changes the label before formatting, so the message reads as an assertion failure; the
         * label stays changed for later output.
         */
        String fail( String msg ) {
            m_label = "BandStamper assertion:";
            return toString() + msg;
        }

        public boolean throwing( Throwable ex ) {
            m_label = "BandStamper throwing exception:";

            finer( toString() );

            return super.throwing( ex );
        }

        public String toString() {
            return m_label + " [" + m_row + ", " + m_col + "]";
        }
    }

    /**
     * Responsible for translating all caches information and placing the cell contents
     * into the runtime report range.
     */
    public void stamp() throws F1Exception {
        // An invisible band writes nothing and allocates no rows in the sizerator.
        if( !m_band.isVisible() )
            return;

        final int rows = getRowCount();
        final int columns = getColumnCount();

        m_sizerator.allocate( rows );

        final SheetImpl sheet = getSheet();
        // The last allocated column lets each output row grow its cell storage once before the
        // column loop.
        final int lastCol = m_sizerator.getAllocatedRange().getCol2();

        // The copy info maps the template caching sheet onto the output sheet; beginIteration is
        // paired with endIteration in the finally block so it is closed even when a stamp throws.
        final CopyInfo copyInfo = RefreshContext.getCopyInfo(m_band.getBandList().getTemplateModel().getReportRange().getTemplateModel().getCachingSheet(),
                sheet);
        try {
            copyInfo.beginIteration();

            StamperLogger logger = new StamperLogger();
            for( int i = 0; i < rows; i++ ) {
                // Each band row advances the sizerator to a new output row; the sheet row number
                // is read back after the advance.
                m_sizerator.newRow();
                final int row1 = m_sizerator.getCurrentRow();
                Row row2 = sheet.initRow(row1);
                /*
                 * Grow the cells object of the row to the last allocated column
                 * once, so the setObject calls in the loop below don't each
                 * have to grow it.
                 */
                row2.growCells(lastCol);
                for( int j = 0; j < columns; j++ ) {
                    assert logger.finest( i, j );

                    CellStamper cs = m_cells[i][j];
                    assert cs != null : "Null value not allowed";

                    Cell cell = cs.stamp();
                    // The output column comes from the sizerator, not from j.
                    int col1 = m_sizerator.getCurrentColumn();

                    // Optimize using row object directly since we know
                    // that the row and col values are valid
                    row2.clear( col1 );
                    if(cell != null)
                        row2.setObject( col1, cell );

                    // Accumulation receives the output position, not the template position.
                    cs.accumulate( row1, col1 );

                    ConditionalFormat[] cfs = cs.getConditionalFormats( sheet );
                    if( cfs != null ) {
                        sheet.setConditionalFormats( cfs, row1, col1 );
                    }

                    HyperlinkImpl hyperlink = cs.getHyperlink( sheet );
                    if( hyperlink != null ) {
                        sheet.addHyperlink( row1, col1, row1, col1, hyperlink.getLinkString(),
                                hyperlink.getType(), hyperlink.getToolTipString(), true, true );
                    }
                }
                // Row attributes and the page-break flag are applied only after all cells of the
                // output row are written.
                RefreshContext.setRowAttributes(
                   getSheet(),
                   row1,
                   m_rowInfos[i],
                   m_bPageBreaks[i]
                   );
            }
            // Merged areas are applied after the row loop, when the sizerator's current row is the
            // band's last output row.
            for( int x = 0; x < m_mergedAreas.getSize(); x++ ) {
                TArea mergeCell = new TArea();
                mergeCell.copy( (TArea)m_mergedAreas.getObject( x ) );

                // Shift is first output row minus the band's first template row. Example: band
                // rows 10..12 (rows = 3), output rows 50..52, current row 52: 52 - 2 - 10 = 40, so
                // a merge on row 11 moves to row 51; columns are not shifted.
                mergeCell.add( m_sizerator.getCurrentRow() - ( rows - 1 ) - m_band.getRange().getRow1(), 0 );
                MergedCellsAnchor anchor = new MergedCellsAnchor( sheet, mergeCell );
                anchor.insertAnchor( sheet, false );
            }
        }
        finally {
            copyInfo.endIteration();
        }
    }

    /**
     * Access the Sizerator off of the ReportRange, used for reducing temporary object
     * allocations.
     *
     * @return a Sizerator object
     */
    private DataRangeImpl.DataRangeSizerator getSizerator() {
        // The sizerator belongs to the report range, so every BandStamper of that range advances
        // the same output position.
        final DataRangeImpl runRange = (DataRangeImpl)m_band.getBandList().getTemplateModel().getReportRange();
        return runRange.getSizerator();
    }

    /**
     *
     * @return a SheetImpl object
     */
    private SheetImpl getSheet() {
        return (SheetImpl)m_band.getBandList().getTemplateModel().getReportRange().getSheet();
    }

    /** Row attribute caching */
    private TemplateCache.CachedRowInfo getCachedRowInfo( int row ) {
        return m_band.getBandList().getTemplateModel().getCachedRowInfo(row);
    }

    /**
     *
     * @return Current band associated with BandStamper
     */
    public Band getBand() {
        return m_band;
    }
}
