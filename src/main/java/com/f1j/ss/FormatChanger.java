/*
 * Applies a style change to a rectangular sheet area by swapping shared Format, Font, Fill,
 * Border, ValueFormat and ValidationRule objects for changed copies, while subclasses make the
 * actual change through the abstract hooks. changeFormats works in a fixed order: column info,
 * then row info, then cell strips just outside the area, then cells inside it, and last the
 * collected fixups (recalc, row shrink, merged-cell anchors). Each pass over info items or cells
 * is bracketed by startTransform and finishTransform, so an old shared object seen again maps to
 * the replacement already made for it. The edge and mode constants are packed into one bMode value
 * that every hook receives.
 */
package com.f1j.ss;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.paint.RTree;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.Fill;
import com.f1j.ss.styles.Format;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.ShareableSet;
import com.f1j.util.TransformIndexer;
import com.f1j.util.ValueFormat;

import java.lang.reflect.UndeclaredThrowableException;

public abstract class FormatChanger
{
    /**
     * The four edge bits below (TOP 1, BOTTOM 2, LEFT 4, RIGHT 8) fill the low nibble this mask
     * selects, and the MODE_ bits sit in the next nibble, so one bMode int can carry both.
     */
    protected static final int  EDGE_MASK       = 15;

    protected static final int  EDGE_NONE       = 0;

    protected static final int  EDGE_TOP        = 1;

    protected static final int  EDGE_BOTTOM     = 2;

    protected static final int  EDGE_LEFT       = 4;

    protected static final int  EDGE_RIGHT      = 8;

    /**
     * TOP|BOTTOM is 1|2 and EDGE_COLS is LEFT|RIGHT, 4|8; the asserts use them to check that a row
     * or column info pass carries only edges of its own axis.
     */
    protected static final int  EDGE_ROWS       = 3;

    protected static final int  EDGE_COLS       = 12;

    /**
     * Selects the MODE_APPLY, MODE_OUTSIDE or MODE_IGNORE bit; the info-list pass compares the
     * masked mode with MODE_IGNORE to decide whether to skip blank-cell creation.
     */
    protected static final int  MODE_MASK       = 240;

    protected static final int  MODE_APPLY      = 16;

    protected static final int  MODE_OUTSIDE    = 32;

    protected static final int  MODE_IGNORE     = 64;

    /**
     * The value from getEdgesWanted holds inside edges shifted left by 16 and outside edges by 20,
     * so an outside top edge is 1 << 20. RCIterator reads the first group and EdgeIterator the
     * second, and the whole value is also ORed into every bMode sent to the hooks.
     */
    protected static final int  EDGE_INSIDE_SHIFT  = 16;

    protected static final int  EDGE_OUTSIDE_SHIFT = 20;

    /**
     * The FIXUP_ flags are ORed together across all passes and acted on only once every info item
     * and cell has been changed.
     */
    private static final int  FIXUP_RECALC      = 1; // value format changed

    private static final int  FIXUP_SHRINK      = 2; // shrunk to default style
    
    private static final int  FIXUP_MERGE       = 4; // set merged bit
    
    private static final int  FIXUP_UNMERGE     = 8; // clear merged bit

    /**
     * Each iterator is a single instance reused by every phase of changeFormats; start resets it,
     * so a phase has to finish its loop before a later phase restarts the same iterator.
     */
    private final EdgeIterator            m_edgeIterator = new EdgeIterator();

    private final RCIterator              m_rowIterator  = new RCIterator(CellAxis.ROWS);

    private final RCIterator              m_colIterator  = new RCIterator(CellAxis.COLUMNS);

    private BookImpl                      m_book;

    private SheetImpl                     m_sheet;

    /**
     * True only while changeFormats is changing cells rather than row or column info; subclasses
     * read it through isDoingCells.
     */
    private boolean                       m_bDoingCells;

    private TArea                         m_area;

    /**
     * Each transform maps an old shared style object to its changed replacement while its set is
     * indexing, so an old object met again reuses that replacement instead of being cloned and
     * changed again.
     */
    private final TransformIndexer<Format>     m_formatTransform = new TransformIndexer<Format>();

    private final TransformIndexer<Font>       m_fontTransform = new TransformIndexer<Font>();

    private final TransformIndexer<Fill>       m_fillTransform = new TransformIndexer<Fill>();

    private final TransformIndexer<Border>     m_borderTransform = new TransformIndexer<Border>();

    private final TransformIndexer<ValueFormat> m_valueFormatTransform   = new TransformIndexer<ValueFormat>();
    
    /**
     * Position of the cell or info item being changed, handed to every hook. m_cell stays null
     * while row or column info is changed, so hooks must accept a null cell.
     */
    private int                           m_nRow;

    private int                           m_nCol;

    private Cell                          m_cell;

    /**
     * Leaves the sheet and book unset. Such an instance needs changeFormats(SheetImpl, ...) or
     * changeFormat(SheetImpl, Format), which both call setSheet, before anything reaches the book.
     */
    protected FormatChanger()
    {
        m_area = new TArea();
    }

    public FormatChanger(SheetImpl sheet, TArea bounds)
    {
        m_area = new TArea(bounds);
        setSheet(sheet);
    }

    /**
     * The book must be set before initTransforms runs, because the set getters reach the style
     * sheet through m_book.
     */
    private void setSheet(SheetImpl sheet)
    {
        m_sheet = sheet;
        m_book = sheet.m_book;

        initTransforms();
    }

    private void initTransforms()
    {
        m_formatTransform.setShareableSet(getCellFormatSet());
        m_fontTransform.setShareableSet(getFontSet());
        m_fillTransform.setShareableSet(getFillSet());
        m_borderTransform.setShareableSet(getBorderSet());
        m_valueFormatTransform.setShareableSet(getValueFormatSet());
    }

    /**
     * The default true makes changeFormats create a cell for each empty position in the area.
     * Returning false changes only existing cells and info items, and it also rules out row
     * inversion.
     */
    protected boolean wantsBlankCells()
    {
        return true;
    }

    /**
     * Returns the packed edge request described at EDGE_INSIDE_SHIFT. The default 0 asks for no
     * edge slices, so the area is changed as one interior block.
     */
    protected int getEdgesWanted(TAreaConst area)
    {
        return 0;
    }

    /**
     * When false for a position, changeFormat(Format, int) clones and changes the format anew for
     * that call instead of reusing the transform's earlier result.
     */
    protected abstract boolean isCacheableFormat(int nRow, int nCol, Cell cell, int bMode);

    /**
     * Changes the given clone in place, whereas the Fill, Border, ValidationRule and ValueFormat
     * hooks return the object to store, which may differ from the one passed in.
     */
    protected abstract void changeFormat(Format format, int nRow, int nCol, Cell cell, int bMode);

    protected abstract void changeFont(Font font, int nRow, int nCol, Cell cell, int bMode);

    protected abstract Fill changeFill(Fill fill, int nRow, int nCol, Cell cell, int bMode);
    
    protected abstract Border changeBorder(Border border, int nRow, int nCol, Cell cell, int bMode);

    protected abstract ValidationRule changeValidationRule(ValidationRule def, int nRow, int nCol,
            Cell cell, int bMode);

    protected abstract ValueFormat changeValueFormat(ValueFormat valueFormat, int nRow, int nCol,
            Cell cell, int bMode);

    protected final boolean isDoingCells()
    {
        return m_bDoingCells;
    }

    public final BookImpl getBook()
    {
        return m_book;
    }

    public final ShareableSet<Format> getCellFormatSet()
    {
        return m_book.getStyleSheetImpl().getCellFormatSet();
    }

    public final ShareableSet<Font> getFontSet()
    {
        return m_book.getStyleSheetImpl().getFontSet();
    }

    public final ShareableSet<Fill> getFillSet()
    {
        return m_book.getStyleSheetImpl().getFillSet();
    }
        
    public final ShareableSet<Border> getBorderSet()
    {
        return m_book.getStyleSheetImpl().getBorderSet();
    }

    public final ShareableSet<ValueFormat> getValueFormatSet()
    {
        return m_book.getStyleSheetImpl().getValueFormatSet();
    }

    protected final SheetImpl getSheet()
    {
        return m_sheet;
    }

    protected final TAreaConst getArea()
    {
        return m_area;
    }
    
    /**
     * formulas reaches only the final updateRows call, and bValInd limits every pass to formats
     * that carry a validation rule. Each phase calls a hook with the mode of its slice:
     * MODE_OUTSIDE for strips beyond the area, MODE_APPLY inside it, and MODE_IGNORE for rows
     * outside a row-inverted area.
     */
    protected void changeFormats(boolean formulas, boolean bValInd) throws F1Exception
    {
		boolean ok = false;
        try
        {
            boolean bBlank = wantsBlankCells();
            // row/column info changes always use the original blank-cell setting
            final boolean bBlankInfo = bBlank;
            // Row inversion is considered only for whole-row areas when blank cells are wanted;
            // wantsRowInversion decides by comparing counts of empty unformatted rows.
            boolean bRowInversion = wantsRowInversion(bBlankInfo);

            // Outside edges that would lie beyond the sheet's limits are dropped here, so later
            // phases never ask for a strip that cannot exist.
            int nEdgesWanted = checkEdgesWanted(getEdgesWanted(m_area));
            int nFixup = 0; // fixup after transforming formats

            m_cell = null;

            // Under inversion the info of every column, 0 to 0x7fff, is changed, and only the
            // area's rows serve as the crossing range for the blank-cell step.
            if (bRowInversion)
            {
                nFixup |= changeFormats(m_sheet.m_colInfo, 0, 0x7fff, m_area.getRow1(),
                        m_area.getRow2(), MODE_APPLY | nEdgesWanted, bBlankInfo, bValInd);
            }
            else if (m_area.isWholeCols())
            {
                // From here on, cells of a whole-column area are not blank-filled, because column
                // info carries the change.
                bBlank = false;

                // change colinfo format of column interiors and edges
                boolean bFoundCol = m_edgeIterator.start(nEdgesWanted);
                while (bFoundCol)
                {
                    // Only left and right strips are expected here, since a row strip cannot be a
                    // column-info edge.
                    assert (m_edgeIterator.m_edge & EDGE_ROWS) == EDGE_NONE;

                    nFixup |= changeFormats(m_sheet.m_colInfo, m_edgeIterator.m_col1, m_edgeIterator.m_col2,
                            (m_edgeIterator.m_edge | MODE_OUTSIDE) | nEdgesWanted, bBlankInfo, bValInd);

                    bFoundCol = m_edgeIterator.next();
                }

                // change anything in the rows of any row edges
                // (except row edges that are also col edges)
                m_colIterator.start(nEdgesWanted, EDGE_NONE);
                // A do-while, because RCIterator.start always sets a first slice; the loop covers
                // the area's columns in up to three slices: first edge column, middle, last edge
                // column.
                do
                {
                    assert (m_edgeIterator.m_edge & EDGE_ROWS) == EDGE_NONE;

                    nFixup |= changeFormats(m_sheet.m_colInfo, m_colIterator.m_rc1,
                            m_colIterator.m_rc2, (m_colIterator.m_edge | MODE_APPLY)
                                    | nEdgesWanted, bBlankInfo, bValInd);
                }
                while (m_colIterator.next());
            }

            // first change formats with rowinfo
            if (m_area.isWholeRows())
            {
                bBlank = false;

                // Under inversion, the row info above and below the area goes through MODE_IGNORE
                // passes; the hook gets that mode, and the blank-cell step is skipped for it.
                if (bRowInversion)
                {
                    if (m_area.getRow1() > 0)
                    {
                        nFixup |= changeFormats(m_sheet.m_rowInfo, 0, m_area.getRow1() - 1,
                                MODE_IGNORE | nEdgesWanted, bBlankInfo, bValInd);
                    }

                    // 0x3fffffff is the last row and 0x7fff the last column throughout this class;
                    // these guards skip a pass whose range would be empty.
                    if (m_area.getRow2() < 0x3fffffff)
                    {
                        nFixup |= changeFormats(m_sheet.m_rowInfo, m_area.getRow2() + 1,
                                0x3fffffff, MODE_IGNORE | nEdgesWanted, bBlankInfo, bValInd);
                    }
                }

                // change rowinfo format of row interiors and edges
                boolean bFoundRow = m_edgeIterator.start(nEdgesWanted);
                while (bFoundRow)
                {
                    assert (m_edgeIterator.m_edge & EDGE_COLS) == EDGE_NONE;

                    nFixup |= changeFormats(m_sheet.m_rowInfo, m_edgeIterator.m_row1,
                            m_edgeIterator.m_row2, (m_edgeIterator.m_edge | MODE_OUTSIDE)
                                    | nEdgesWanted, bBlankInfo, bValInd);

                    bFoundRow = m_edgeIterator.next();
                }

                // change anything in the columns of any col edges
                // (except col edges that are also row edges)
                m_rowIterator.start(nEdgesWanted, EDGE_NONE);
                do
                {
                    assert (m_edgeIterator.m_edge & EDGE_COLS) == EDGE_NONE;

                    // Under inversion only the edge slices of row info are changed here, and the
                    // middle slice is left as it is.
                    if (!bRowInversion || (m_rowIterator.m_edge != EDGE_NONE))
                    {
                        int nRow2 = m_rowIterator.m_rc2;
                        // For a slice spanning every row, the end is pulled back to the last row
                        // info item whose format is not the default, so trailing default items are
                        // not visited. If none is found, continue in this do-while jumps to the
                        // next() condition and the slice is skipped.
                        if (m_rowIterator.m_rc1 == 0 && nRow2 == 0x3fffffff)
                        {
                            // Process only non-default RowInfos
                            assert m_rowIterator.m_edge == EDGE_NONE;

                            RCInfoItem item = m_sheet.getRowInfo(nRow2);
                            final Format defaultFormat = m_book.getDefaultFormat(); 
                            while ((item != null) && (item.getFormat() == defaultFormat))
                                item = item.getPrev();
                            if (item == null)
                                continue; // all RowInfos have default style
                            nRow2 = item.getLastRC();
                        }

                        nFixup |= changeFormats(m_sheet.m_rowInfo, m_rowIterator.m_rc1,
                                nRow2, (m_rowIterator.m_edge | MODE_APPLY) | nEdgesWanted,
                                bBlankInfo, bValInd);
                    }
                }
                while (m_rowIterator.next());
            }

            // change cells
            m_bDoingCells = true;

            // change cells along interior/exterior edges
            boolean bFoundEdge = m_edgeIterator.start(nEdgesWanted);
            // Each outside strip from EdgeIterator is changed with MODE_OUTSIDE plus its single
            // edge bit, and blank-filled only if bBlank is still true.
            while (bFoundEdge)
            {
                nFixup |= changeFormats(m_edgeIterator.m_row1, m_edgeIterator.m_col1,
                        m_edgeIterator.m_row2, m_edgeIterator.m_col2, (m_edgeIterator.m_edge | MODE_OUTSIDE)
                                | nEdgesWanted, bBlank, bValInd);

                bFoundEdge = m_edgeIterator.next();
            }

            // Under inversion the cells in rows outside the area also get MODE_IGNORE passes, with
            // no blank filling.
            if (bRowInversion)
            {
                assert m_area.isWholeRows();

                if (m_area.getRow1() > 0)
                {
                    nFixup |= changeFormats(0, 0, m_area.getRow1() - 1, 0x7fff, MODE_IGNORE
                            | nEdgesWanted, false, bValInd);
                }

                if (m_area.getRow2() < 0x3fffffff)
                {
                    nFixup |= changeFormats(m_area.getRow2() + 1, 0, 0x3fffffff,
                            0x7fff, MODE_IGNORE | nEdgesWanted, false, bValInd);
                }
            }

            // change cells in interior of area
            m_rowIterator.start(nEdgesWanted, EDGE_NONE);
            // The row slice's edge is handed to the column iterator, so a corner slice carries
            // both, for example TOP|LEFT when the first row and the first column are wanted inside
            // edges.
            do
            {
                m_colIterator.start(nEdgesWanted, m_rowIterator.m_edge);
                do
                {
                    nFixup |= changeFormats(m_rowIterator.m_rc1, m_colIterator.m_rc1,
                            m_rowIterator.m_rc2, m_colIterator.m_rc2, (m_colIterator.m_edge | MODE_APPLY)
                                    | nEdgesWanted, bBlank, bValInd);
                }
                while (m_colIterator.next());
            }
            while (m_rowIterator.next());

            if ((nFixup & FIXUP_RECALC) != 0)
                m_book.invalidateRecalc();

            m_bDoingCells = false;

            // Under inversion, cells outside the area were also visited, so rows across the whole
            // sheet are shrunk instead of just the area's rows.
            if ((nFixup & FIXUP_SHRINK) != 0)
            {
                if (bRowInversion)
                    m_sheet.shrinkRows(0, 0x3fffffff);
                else
                    m_sheet.shrinkRows(m_area.getRow1(), m_area.getRow2());
            }
                        
            // readjust merged cell anchors                    
            if ((nFixup & (FIXUP_MERGE | FIXUP_UNMERGE)) != 0)
            {   
                // Merged-cell anchors in the area are chained through setNextHit while the RTree
                // iterator is open, and deleted only after it is released, so the tree is not
                // changed during iteration.
                Anchor anchorHit = null;
                try
                {
                    RTree.Iterator iter = m_sheet.m_anchors.getIterator(Anchor.eMergedCell, m_area);
                    try
                    {
                        while (iter.next())
                        {
                            Anchor anchor = (Anchor)iter.get();
                            assert anchor.isContainedBy(m_area.getRow1(), m_area.getCol1(),
                                m_area.getRow2(), m_area.getCol2());

                            anchor.setNextHit(anchorHit);
                            anchorHit = anchor;
                        }
                    }
                    finally
                    {
                        iter.release();
                    }

                    for (Anchor anchor = anchorHit; anchor != null; anchor = anchor.getNextHit())
                        anchor.deleteAnchor(m_sheet, false);                                     
                }
                finally
                {
                    // Runs even if a delete throws, clearing the hit links along the chain.
                    AnchorIndex.clearAnchorHits(anchorHit);
                }
                                                                                    
                if ((nFixup & FIXUP_MERGE) != 0)
                {                    
                    // clear contents of cells except the top left cell   
                    if (m_area.getNrCols() > 1)
                    {                             
                        // The two clears together empty every cell but the top-left one. For rows
                        // 2 to 4 and columns 1 to 3, the first clears columns 2 and 3 in all three
                        // rows, the second clears rows 3 and 4 in all columns, and only row 2,
                        // column 1 keeps its contents.
                        m_sheet.clearRange(m_area.getRow1(), m_area.getCol1()+1, m_area.getRow2(), m_area.getCol2(), (short) 6);
                    } 
                    
                    if (m_area.getNrRows() > 1)
                    {
                        m_sheet.clearRange(m_area.getRow1() + 1, m_area.getCol1(), m_area.getRow2(), m_area.getCol2(), (short) 6);
                    }                  
                    
                    // A single new anchor then spans the whole area; an unmerge only removes the
                    // old anchors.
                    MergedCellsAnchor anchor = new MergedCellsAnchor(m_sheet, m_area);
                    anchor.insertAnchor(m_sheet, false);
                }                
            }	
            
			ok = true;
        }
        finally
        {
            // Runs on both success and failure: the book cleans up only when ok was not reached,
            // and the area's rows are updated in both cases.
            m_bDoingCells = false;
            if (!ok)
                m_book.cleanupAfterError();
            m_sheet.updateRows(m_area.getRow1(), m_area.getRow2(), 2080, 3, false, formulas);
        }
    }

    /**
     * Transforms a single format outside any area pass: it rebinds to the sheet, brackets the
     * change with startTransform and finishTransform, and returns the replacement. The hooks
     * receive a null cell.
     */
    protected Format changeFormat(SheetImpl sheet, Format format)
    {
        setSheet(sheet);
        boolean ok = false;
        try
        {
            m_cell = null;
            startTransform();
            Format newFormat = changeFormat(format, MODE_APPLY);
            ok = true;
            return newFormat;
        }
        finally
        {
            finishTransform();
            if (!ok)
                m_book.cleanupAfterError();
            m_book.invalidate(144);
        }
    }

    /**
     * Sets the area and the sheet, then runs the full pass with bValInd false.
     */
    protected void changeFormats(SheetImpl sheet, int row1, int col1, int row2, int col2, boolean blankCells) throws F1Exception
    {
        m_area.set(row1, col1, row2, col2);
        setSheet(sheet);
        changeFormats(blankCells, false);
    }

    /**
     * A cacheable format is first looked up in m_formatTransform. On a miss it is cloned, changed
     * by the hook and recorded, so the same old format maps to this result later. A non-cacheable
     * result goes to the cell format set through addIfNew and is not recorded, so the next
     * position with the same old format runs the hook again.
     */
    protected Format changeFormat(Format format, int bMode)
    {
        boolean bCacheForTransform = isCacheableFormat(m_nRow, m_nCol, m_cell, bMode);

        Format newFormat = null;

        if (bCacheForTransform)
        {
            newFormat = m_formatTransform.getNew(format);
        }

        if (newFormat == null)
        {
            Format formatNew = format.clone(m_book.getNullCopyInfo());

            changeFormat(formatNew, m_nRow, m_nCol, m_cell, bMode);

            if (bCacheForTransform)
            {
                newFormat = m_formatTransform.addAndSetNew(format, formatNew);
            }
            else
            {
                newFormat = getCellFormatSet().addIfNew(formatNew);
            }
        }

        return newFormat;
    }

    /**
     * Unlike formats, fonts are always cached: the first hook result for an old font is reused by
     * every later request through m_fontTransform, whatever the position.
     */
    protected Font changeFont(Font font, int bMode)
    {
        Font newFont = m_fontTransform.getNew(font);
        if (newFont == null)
        {
            Font fontNew = font.clone(m_book.getNullCopyInfo());

            changeFont(fontNew, m_nRow, m_nCol, m_cell, bMode);

            newFont = m_fontTransform.addAndSetNew(font, fontNew);
        }
        return newFont;
    }

    /**
     * Same cache-or-clone pattern as changeFont, except that the hook's return value, not
     * necessarily the clone, is what gets recorded; changeBorder and changeValueFormat follow it
     * too.
     */
    protected Fill changeFill(Fill fill, int bMode)
    {
        Fill newFill = m_fillTransform.getNew(fill);
        if (newFill == null)
        {
            Fill fillNew = fill.clone(m_book.getNullCopyInfo());

            fillNew = changeFill(fillNew, m_nRow, m_nCol, m_cell, bMode);

            newFill = m_fillTransform.addAndSetNew(fill, fillNew);
        }
        return newFill;
    }


    protected Border changeBorder(Border border, int bMode)
    {
        Border newBorder = m_borderTransform.getNew(border);
        if (newBorder == null)
        {
            Border borderNew = border.clone(m_book.getNullCopyInfo());

            borderNew = changeBorder(borderNew, m_nRow, m_nCol, m_cell, bMode);

            newBorder = m_borderTransform.addAndSetNew(border, borderNew);
        }
        return newBorder;
    }


    /**
     * Uses each rule's legacy new index as its cache. startTransform marks all rules unused, so
     * the first request for a rule builds a copy of its formula and text, lets the hook change it,
     * and stores the index of the registered result; later requests read that index back. The rule
     * must already belong to the book.
     */
    protected ValidationRule changeValidationRule(ValidationRule def, int bMode)
    {
        assert getBook().m_validationRules.contains(def);

        if (def.isUnusedIndexFlag())
        {
            ValidationRule newDef = new ValidationRule();
            newDef.m_formula = def.m_formula;
            newDef.m_text = def.m_text;
            newDef = changeValidationRule(newDef, m_nRow, m_nCol, m_cell, bMode);
            def.setLegacyNewIndex(getBook().m_validationRules.makeNewIndex(newDef));
        }
        return getBook().getValidationRule(def.getLegacyNewIndex());
    }

    protected ValueFormat changeValueFormat(ValueFormat valueFormat, int bMode)
    {
        ValueFormat newValueFormat = m_valueFormatTransform.getNew(valueFormat);
        if (newValueFormat == null)
        {
            ValueFormat valueFormatNew = valueFormat.clone(m_book.getNullCopyInfo());

            valueFormatNew = changeValueFormat(valueFormatNew, m_nRow, m_nCol, m_cell, bMode);

            newValueFormat = m_valueFormatTransform.addAndSetNew(valueFormat, valueFormatNew);
        }
        return newValueFormat;
    }

    /**
     * Outside edges are dropped where the area touches the sheet's limit. For an area starting at
     * row 0, the outside top bit, 1 << 20, is cleared because no row exists above it.
     */
    private int checkEdgesWanted(int nEdgesWanted)
    {
        if (m_area.getRow1() == 0)
            nEdgesWanted &= ~(EDGE_TOP << EDGE_OUTSIDE_SHIFT);

        if (m_area.getRow2() == 0x3fffffff)
            nEdgesWanted &= ~(EDGE_BOTTOM << EDGE_OUTSIDE_SHIFT);

        if (m_area.getCol1() == 0)
            nEdgesWanted &= ~(EDGE_LEFT << EDGE_OUTSIDE_SHIFT);

        if (m_area.getCol2() == 0x7fff)
            nEdgesWanted &= ~(EDGE_RIGHT << EDGE_OUTSIDE_SHIFT);

        return nEdgesWanted;
    }

    /**
     * Crosses the given run of rows or columns with the whole of the other axis, from 0 to its
     * m_nLastRC.
     */
    private int changeFormats(RCInfoList rcinfo, int rc1, int rc2, int bMode,
            boolean blankCells, boolean bValInd)
    {
        return changeFormats(rcinfo, rc1, rc2, 0, rcinfo.other().m_nLastRC, bMode,
                blankCells, bValInd);
    }

    /**
     * Walks the info items covering rc1 to rc2 run by run, transforms each run's format, and,
     * where blank cells are wanted, creates value cells at crossings with non-default runs on the
     * other axis. It returns the merge fixup flags.
     */
    private int changeFormats(RCInfoList rcinfo, int rc1, int rc2, int rc1Other, int rc2Other,
            int bMode, boolean blankCells, boolean onlyValInd)
    {
        // When rc1 is 0 and rc2 equals the other list's m_nLastRC, the blank-cell step is skipped
        // for every run.
        boolean bFullRCInfo = rc1 == 0 && rc2 == rcinfo.other().m_nLastRC;

        final CellAxis cellAxis = rcinfo.getCellAxis();

        int nFixup = 0; // no fixup necessary

        RCInfoItem infoItem;

        m_cell = null; // no real cell
        startTransform();
        try
        {
            Format formatDefault = m_book.getDefaultFormat();
            while (rc1 <= rc2)
            {
                infoItem = rcinfo.getInfo(rc1);
                // nLast clips the item's run to rc2: for an item covering 5 to 20 with rc2 at 10,
                // only 5 to 10 is changed, and setInfo stores it over just that run.
                int nLast = Math.min(infoItem.getLastRC(), rc2);

                // The hooks see the first row or column of the run, with 0 on the other axis.
                m_nRow = cellAxis.isRows() ? rc1 : 0;
                m_nCol = cellAxis.isRows() ? 0 : rc1;
                
                if (!onlyValInd || (infoItem.m_format.hasValidationRule()))
                {
                    Format oldFormatRC = infoItem.m_format;
                    Format newFormatRC = changeFormat(oldFormatRC, bMode);

                    // For each non-default run on the other axis, the crossing's effective format
                    // is combineFormats of the two. If transforming it does not give what
                    // combining with the new info format would give, value cells are created over
                    // the crossing block so it keeps the transformed format.
                    if (blankCells && !bFullRCInfo && (bMode & MODE_MASK) != MODE_IGNORE)
                    {
                        for (int nOtherRC = rc1Other; nOtherRC <= rc2Other;)
                        {
                            RCInfoItem infoItem2 = rcinfo.other().getInfo(nOtherRC);
                            final int nLast2 = Math.min(infoItem2.m_nLastRC, rc2Other);

                            Format oldFormatOther = infoItem2.getFormat();
                            if (oldFormatOther != formatDefault)
                            {
                                m_nRow = cellAxis.isRows() ? rc1 : nOtherRC;
                                m_nCol = cellAxis.isRows() ? nOtherRC : rc1;

                                Format newFormatCell = changeFormat(m_sheet.combineFormats(oldFormatOther,
                                        oldFormatRC, cellAxis), bMode);

                                if (newFormatCell != m_sheet.combineFormats(oldFormatOther,
                                        newFormatRC, cellAxis))
                                {
                                    // createNewValueCells takes rows first; on the column axis rc1
                                    // is a column, so nOtherRC and nLast2 supply the rows.
                                    if (cellAxis == CellAxis.COLUMNS)
                                        m_sheet.createNewValueCells(nOtherRC, rc1, nLast2, nLast,
                                                newFormatCell);
                                    else
                                        m_sheet.createNewValueCells(rc1, nOtherRC, nLast, nLast2,
                                                newFormatCell);
                                }
                            }
                            nOtherRC = nLast2 + 1;
                        }
                    }

                    if (newFormatRC != oldFormatRC)
                    {
                        nFixup |= checkFixup(oldFormatRC, newFormatRC);
                        // A clone of the item takes the new format and is stored over rc1 to
                        // nLast, rather than changing the item getInfo returned.
                        infoItem = (RCInfoItem)infoItem.clone();
                        infoItem.m_format = newFormatRC;
                        rcinfo.setInfo(rc1, nLast, infoItem);
                    }
                }

                rc1 = nLast + 1;
            }
        }
        finally
        {
            finishTransform();
        }

        return nFixup;
    }

    /**
     * Changes every cell the iterator yields in the block rc1..rc2 by col1..col2, first creating
     * missing cells when blankCells is set. It returns FIXUP_ flags for merge changes,
     * value-format changes and removed cells.
     */
    private int changeFormats(int rc1, int col1, int rc2, int col2, int bMode,
            boolean blankCells, boolean onlyValInd)
    {
        if (blankCells)
        {
            // create cells in the area (if they don't already exist)

            for (int rc = rc1; rc <= rc2; ++rc)
            {
                // initRow and checkCell(col2) prepare the row before cells are set; only missing
                // cells are created, each with the format newFormat gives for its position.
                Row rowObject = m_sheet.initRow(rc);
                rowObject.checkCell(col2);

                for (int nCol = col1; nCol <= col2; ++nCol)
                {
                    if (rowObject.getCell(nCol) == null)
                        rowObject.setCell(nCol, new Cell(m_sheet, m_sheet.newFormat(rc, nCol)));
                }
            }
        }

        int nFixup = 0; // no fixup necessary

        startTransform();
        try
        {
            try
            {
                Format formatDefault = m_book.getDefaultFormat();


                // The fill iterator is used when blank cells are wanted; otherwise BookIterator
                // visits the cells in the block.
                AbstractBookIterator iter = blankCells ? new BookIteratorWithFill(m_sheet, rc1,
                        col1, rc2, col2) : new BookIterator(m_sheet, rc1, col1, rc2, col2);
                boolean ok = iter.getFirst();
                while (ok)
                {
                    m_nRow = iter.getRow();
                    m_nCol = iter.getCol();
                    m_cell = iter.getCell();
                    Format oldFormat = m_cell.getFormat();
                    
                    if (!onlyValInd || (oldFormat.hasValidationRule()))
                    {                    
                        assert getCellFormatSet().containsRef(oldFormat);

                        Format newFormat = changeFormat(oldFormat, bMode);
                        nFixup |= checkFixup(oldFormat, newFormat);

                        m_cell.setFormat(newFormat);

                        // The text runs are copied only when the first font actually changes.
                        // Fonts are walked from the last index down to 0, and cleanup runs on the
                        // copy before it replaces the old runs.
                        MFTextRuns oldRuns = m_cell.getTextRuns();
                        if (oldRuns != null)
                        {
                            MFTextRuns newRuns = null;
                            int nFontRuns = oldRuns.getNumFonts();
                            while (nFontRuns-- > 0)
                            {
                                Font oldFont = oldRuns.getFont(nFontRuns);

                                Font newFont = changeFont(oldFont, bMode);
                                if (newFont != oldFont)
                                {
                                    if (newRuns == null)
                                    {
                                        newRuns = new MFTextRuns();
                                        newRuns.copy(oldRuns, null);
                                    }

                                    newRuns.setFont(nFontRuns, newFont);
                                }
                            }
                            if (newRuns != null)
                            {
                                newRuns.cleanup();
                                m_cell.setTextRuns(newRuns);
                            }
                        }
                    
                        // a changed value format needs a recalc, and precision as displayed
                        // has to be reapplied to numeric cells
                        boolean precisionChanged = false;
                        // The comparison is by identity, which holds because unchanged value
                        // formats map back to the same shared object.
                        if (oldFormat.getValueFormat() != newFormat.getValueFormat())
                        {
                            nFixup |= FIXUP_RECALC;
                            if (m_book.isPrecisionAsDisplayed() && m_cell.isNumber())
                                precisionChanged = true;
                        }

                        if (!m_cell.isExtendedCell())
                        {
                            // An ordinary cell left empty with the default format is removed from
                            // its row, and FIXUP_SHRINK makes changeFormats shrink rows
                            // afterwards.
                            if (m_cell.isEmpty() && (m_cell.getFormat() == formatDefault))
                            {
                                // Over-ride iterator to strip cell
                                iter.getRowObject().clear(m_nCol);
                                nFixup |= FIXUP_SHRINK;
                            }
                            // If the value as displayed was switched on, set the formatted value for non-extended cells.
                            else if (precisionChanged)
                            {
                                newFormat.getValueFormat().setPrecisionAsDisplayed(m_book.getGroup(), m_cell);      
                            }
                        }
                    } 
                    ok = iter.getNext();
                }
            }
            catch (Throwable throwable)
            {
                // Any failure, checked or not, is logged and rethrown as
                // UndeclaredThrowableException, since this method declares no checked exceptions;
                // the outer finally still stops indexing.
                Debug.logException(throwable);
                throw new UndeclaredThrowableException(throwable);
            }
        }
        finally
        {
            finishTransform();
        }

        return nFixup;
    }

    /**
     * Starts indexing on every style set with its transform and marks all validation rules unused.
     * It must be paired with finishTransform, which stops the sets in the reverse order.
     */
    private void startTransform()
    {
        getCellFormatSet().startIndexing(m_formatTransform);
        getFontSet().startIndexing(m_fontTransform);
        getFillSet().startIndexing(m_fillTransform);
        getBorderSet().startIndexing(m_borderTransform);
        getBook().m_validationRules.setNewIndexToUnused();
        getValueFormatSet().startIndexing(m_valueFormatTransform);
    }

    private void finishTransform()
    {
        getValueFormatSet().stopIndexing(m_valueFormatTransform);
        getBorderSet().stopIndexing(m_borderTransform);
        getFillSet().stopIndexing(m_fillTransform);
        getFontSet().stopIndexing(m_fontTransform);
        getCellFormatSet().stopIndexing(m_formatTransform);
    }

    /**
     * Counts rows from nRow to rowEnd whose row info has the default format and which have no Row
     * object; an empty range, such as 0 to -1, gives 0.
     */
    private int countUnformattedEmptyRows(int nRow, int rowEnd)
    {
        int n = 0;
        RCInfoItem infoItem;

        Format formatDefault = m_book.getDefaultFormat();
        while (nRow <= rowEnd)
        {
            infoItem = m_sheet.m_rowInfo.getInfo(nRow);
            int nRowLast = Math.min(infoItem.m_nLastRC, rowEnd);

            if (infoItem.m_format == formatDefault)
            {
                for (int rc = nRow; rc <= nRowLast; ++rc)
                {
                    Row rowObject = m_sheet.getRow(rc);
                    if (rowObject == null)
                        ++n;
                }
            }

            nRow = nRowLast + 1;
        }

        return n;
    }

    /**
     * Only rows 0 to 65535 are counted. For an area of rows 10 to 0x3fffffff, rowEnd becomes
     * 65535, the inside count covers 10 to 65535, and the outside count covers 0 to 9 plus an
     * empty range. Inversion is chosen only when the inside count is larger; an area starting past
     * 65535 gives an empty inside range and false.
     */
    private boolean wantsRowInversion(boolean blankCells)
    {
        if (m_area.isWholeRows() && blankCells)
        {
            int rowStart = m_area.getRow1();
            int rowEnd = Math.min(m_area.getRow2(), 64 * 1024 - 1);

            int nReduced1 = countUnformattedEmptyRows(rowStart, rowEnd);
            int nReduced2 = countUnformattedEmptyRows(0, rowStart - 1)
                    + countUnformattedEmptyRows(rowEnd + 1, 64 * 1024 - 1);

            return nReduced1 > nReduced2;
        }
        else
            return false;
    }

    /**
     * Only a change in the merged-cell flag yields a fixup; any other difference between the
     * formats gives 0.
     */
    private int checkFixup(Format oldFormat, Format newFormat)
    {
        int nFixup = 0;
        
        if (oldFormat.isMergedCell() != newFormat.isMergedCell())
            nFixup |= newFormat.isMergedCell() ? FIXUP_MERGE : FIXUP_UNMERGE;

        return nFixup;
    }

    /**
     * Yields the wanted outside strips in the fixed order top, bottom, left, right, skipping any
     * not wanted or lying beyond the sheet. Each strip is one row or column thick, just outside
     * the area, and as long as the area's matching side.
     */
    private final class EdgeIterator
    {
        private static final int ITER_TOP    = 0;

        private static final int ITER_BOTTOM = 1;

        private static final int ITER_LEFT   = 2;

        private static final int ITER_RIGHT  = 3;

        private int              m_edgesWanted;

        private int              m_iter;

        int                      m_edge;

        int                      m_row1;

        int                      m_col1;

        int                      m_row2;

        int                      m_col2;

        boolean start(int nEdgesWanted)
        {
            // Keeps only the outside bits, so EDGE_TOP and the others can be tested directly.
            m_edgesWanted = nEdgesWanted >>> EDGE_OUTSIDE_SHIFT;
            m_iter = -1;
            return next();
        }

        boolean next()
        {
            while (true)
            {
                // m_iter steps through the four cases in order; past the last one it reaches
                // default, and each further call returns false.
                switch (++m_iter)
                {
                case ITER_TOP:
                    if ((m_edgesWanted & EDGE_TOP) != 0 && m_area.getRow1() > 0)
                    {
                        m_row1 = m_row2 = m_area.getRow1() - 1;
                        m_col1 = m_area.getCol1();
                        m_col2 = m_area.getCol2();
                        m_edge = EDGE_TOP;
                        return true;
                    }
                    break;

                case ITER_BOTTOM:
                    if ((m_edgesWanted & EDGE_BOTTOM) != 0 && m_area.getRow2() < 0x3fffffff)
                    {
                        m_row1 = m_row2 = m_area.getRow2() + 1;
                        m_col1 = m_area.getCol1();
                        m_col2 = m_area.getCol2();
                        m_edge = EDGE_BOTTOM;
                        return true;
                    }
                    break;

                case ITER_LEFT:
                    if ((m_edgesWanted & EDGE_LEFT) != 0 && m_area.getCol1() > 0)
                    {
                        m_row1 = m_area.getRow1();
                        m_row2 = m_area.getRow2();
                        m_col1 = m_col2 = m_area.getCol1() - 1;
                        m_edge = EDGE_LEFT;
                        return true;
                    }
                    break;

                case ITER_RIGHT:
                    if ((m_edgesWanted & EDGE_RIGHT) != 0 && m_area.getCol2() < 0x7fff)
                    {
                        m_row1 = m_area.getRow1();
                        m_row2 = m_area.getRow2();
                        m_col1 = m_col2 = m_area.getCol2() + 1;
                        m_edge = EDGE_RIGHT;
                        return true;
                    }
                    break;

                default:
                    return false;
                }
            }
        }
    }

    /**
     * Splits the area's span on one axis into up to three slices: an optional first line tagged
     * with the start edge, the middle, and an optional last line tagged with the end edge.
     */
    private final class RCIterator
    {
        final CellAxis m_axis;

        final int      m_edgeStart;

        final int      m_edgeEnd;

        int            m_edgesWanted;

        int            m_rc1;

        int            m_rc2;

        int            m_edge;

        RCIterator(CellAxis axis)
        {
            m_axis = axis;

            if (m_axis == CellAxis.ROWS)
            {
                m_edgeStart = EDGE_TOP;
                m_edgeEnd = EDGE_BOTTOM;
            }
            else
            {
                m_edgeStart = EDGE_LEFT;
                m_edgeEnd = EDGE_RIGHT;
            }
        }

        /**
         * For rows 2 to 6 with both inside edges wanted, start gives 2..2 tagged TOP; then the
         * middle runs to 6, is trimmed to 3..5, and the last call gives 6..6 tagged BOTTOM. For a
         * single row 4, the TOP slice is also the last row, so it becomes one slice tagged
         * TOP|BOTTOM.
         */
        private void setRC2()
        {
            m_rc2 = (m_edge & m_edgeStart) != 0 ? m_rc1 : m_area.getRC2(m_axis);

            if ((m_edgesWanted & m_edgeEnd) != 0 && m_rc2 == m_area.getRC2(m_axis))
            {
                if (m_rc2 > m_rc1)
                    --m_rc2;
                else
                    m_edge |= m_edgeEnd;
            }
        }

        void start(int nEdgesWanted, int nEdge)
        {
            // Keeps the inside bits; the outside bits left above them are never tested, since only
            // EDGE_TOP to EDGE_RIGHT are checked.
            m_edgesWanted = nEdgesWanted >>> EDGE_INSIDE_SHIFT;

            // When the area spans the whole of the other axis, this axis's inside edges are
            // dropped.
            if (m_area.isWholeRCs(m_axis.other()))
                m_edgesWanted &= ~(m_edgeStart | m_edgeEnd);

            m_rc1 = m_area.getRC1(m_axis);
            // nEdge carries bits from an outer iterator, as when the column iterator gets the row
            // slice's edge; next clears only this axis's bits, so those bits survive across
            // slices.
            m_edge = nEdge | ((m_edgesWanted & m_edgeStart) != 0 ? m_edgeStart : 0);
            setRC2();
        }

        boolean next()
        {
            // Starts the next slice right after the last one, and returns false once the start
            // passes the area's end on this axis.
            m_rc1 = m_rc2 + 1;
            m_edge &= ~(m_edgeStart | m_edgeEnd);
            boolean ok = m_rc1 <= m_area.getRC2(m_axis);
            if (ok)
                setRC2();
            return ok;
        }
    }
}
