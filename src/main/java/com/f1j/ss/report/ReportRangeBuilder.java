/*
 * Turns a report layout into spreadsheet cells. allocateTemplateSpace grows the data range to the
 * layout's generated size. buildReportTemplate then walks the band list and calls the selected
 * layout's header, detail and footer hooks, while the GenerateTemplate row and cell methods write
 * text, field references and summary formulas at a moving row/column cursor. Every cell passed to
 * addToBand widens both the current band's area and the overall report area. Formulas are first
 * stored as text and tracked, then converted in one pass after band widths are aligned to the
 * report width.
 */
package com.f1j.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeGenerator;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.XML2Format;
import com.f1j.data.wizard.Layout;
import com.f1j.ss.Cell;
import com.f1j.ss.Constants;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.DataConflictException;
import com.f1j.util.F1Exception;
import com.f1j.util.F1NumberFormatException;
import com.f1j.util.Group;
import com.f1j.util.StringHelpers;

import java.util.ArrayList;

/**
 * This class is responsible for building the layout into the spreadsheet.
 */
public class ReportRangeBuilder extends DataRangeGenerator implements Constants {
    /**
     * Starts as a single cell at the range's anchor; build() replaces it with a fresh one before
     * generating, so extents from an earlier build are dropped.
     */
    private TArea m_reportRange;  // allocated space in spreadsheet used by generated output
    /**
     * Null until the current band receives its first cell; endBand copies it to the band only when
     * non-null, so a band that received no cells keeps whatever range it had.
     */
    private TArea m_currentBandRange;  // region of range associated with current band
    /**
     * Overwritten on every addToBand call, which is why addToBand copies it when a band's area is
     * first created.
     */
    private final TArea m_currentCellRange;  // scratch range to do unions
    private ReportRange m_range;  // data range
    private Sheet m_sheet;
    /**
     * Set by beginBand and cleared by endBand; FieldReference.getSummaryFormula reads its group,
     * so summaries must be written while a band is current.
     */
    private Band m_currentBand; // Current band of the Range
    /**
     * Non-null only from the start of buildReportTemplate until it finishes; setFormula records
     * formula cells here and setFormulas visits them afterwards.
     */
    private Tracker m_tracker;

    /**
     * rangeInfo must be non-null, because its sheet and anchor cell are read at once; the null
     * assignments to m_range and m_sheet are overwritten immediately.
     */
    public ReportRangeBuilder(Group rootGroup, ReportRange rangeInfo) throws F1Exception {
        super(rootGroup);
        m_reportRange = null;
        m_currentCellRange = new TArea();
        m_range = null;
        m_sheet = null;
        m_currentBand = null;
        m_tracker = null;
        m_range = rangeInfo;
        m_sheet = m_range.getSheet();
        m_reportRange = new TArea(m_range.getRowNumber(), m_range.getColumnNumber());
    }

    /**
     * Supplies the inner GenerateTemplate, which reads and writes this builder's report area, band
     * state and tracker.
     */
    @Override
    protected DataRangeGenerator.Generate constructGenerate() throws F1Exception {
        return new GenerateTemplate();
    }

    protected ReportRange getRange() {
        return m_range;
    }

    protected TemplateModel getTemplateModel() {
        return getRange().getTemplateModel();
    }

    protected BandList getBandList() {
        return getTemplateModel().getBandList();
    }

    /**
     * Starting a band closes the previous one first, so consecutive bands need no explicit
     * endBand; the new band's area begins empty.
     */
    protected void beginBand(Band band) {
        if (m_currentBand != null) {
            endBand();
        }

        m_currentBand = band;
        m_currentBandRange = null;
    }

    protected void endBand() {
        if (m_currentBand != null && m_currentBandRange != null) {
            m_currentBand.setRange(m_currentBandRange);
        }
        m_currentBand = null;
        m_currentBandRange = null;
    }

    /**
     * Grows the current band area to include the cell, then grows the report area to include the
     * band area; the first cell of a band gets its own copy of the shared scratch area.
     */
    protected void addToBand(int row, int col) {
        m_currentCellRange.set(row, col);
        if (m_currentBandRange == null) {
            m_currentBandRange = new TArea(m_currentCellRange);
        } else {
            m_currentBandRange.union(m_currentBandRange, m_currentCellRange);
        }

        m_reportRange.union(m_reportRange, m_currentBandRange);
    }

    /**
     * Stretches each band that has a range so its columns match the report area while keeping its
     * rows. The report columns are read once, when the visitor is created. A band is reset only
     * when its right column differs, and bands whose right column is negative are left alone;
     * cacheRanges then runs over the updated list.
     */
    protected void setAllBandWidthsToRangeWidth() {
        BandList.SimpleBandVisitor visitor = new BandList.SimpleBandVisitor() {
            private final int m_col1 = m_reportRange.getCol1();
            private final int m_col2 = m_reportRange.getCol2();

            @Override
            public boolean onBand(Band band) {
                TArea range = band.getRange();
                int col2 = range.getCol2();
                if (col2 >= 0) {
                    if (col2 != m_col2) {
                        band.setRange(range.getRow1(), m_col1, range.getRow2(), m_col2);
                    }
                }
                return true;
            }
        };

        getBandList().visit(visitor);
        getBandList().cacheRanges();
    }

    /**
     * Converts cells whose text begins with '=' into formulas without the '='; for example the
     * text "=[Sales]" becomes the formula "[Sales]". Only the first failure is kept, so the pass
     * reaches every visited cell and the caller can rethrow afterwards.
     */
    private class MyCellVisitor implements CellVisitor {
        private F1Exception m_ex = null;
        @Override
        public boolean onStartRow(int row) {
            return true;
        }
        @Override
        public boolean onEndRow(int row) {
            return true;
        }
        @Override
        public boolean onCell(int row, int col, Cell cell) {
            final String formula = m_sheet.getText(row, col);
            if (!StringHelpers.isNullOrEmpty(formula) && formula.charAt(0) == '=') {
                try {
                    m_sheet.setFormula(row, col, formula.substring(1));
                } catch (F1Exception ex) {
                    if (m_ex == null)
                        m_ex = ex;
                    // Later failures are only logged, and the logging runs only when assertions
                    // are enabled because the call sits inside an assert.
                    assert Debug.logException(ex);
                }
            }
            return true;
        }

        private void throwException() throws F1Exception {
            if (m_ex != null)
                throw m_ex;
        }
    }

    /**
     * Passes the visitor to m_tracker, the object setFormula records positions in, then rethrows
     * the first conversion failure if there was one; m_tracker must still be set, so this runs
     * before buildReportTemplate clears it.
     */
    private void setFormulas() throws F1Exception {
        MyCellVisitor visitor = new MyCellVisitor();
        m_tracker.visit(visitor);
        visitor.throwException();
    }

    /**
     * Resizes the data range to the generated size, anchored at its current top-left cell.
     * Example: rows 10–12 and columns 2–4 with generated height 5 and width 6 give rows 10–14 and
     * columns 2–7; columns 5–7 are appended over rows 10–12, then rows 13–14 across columns 2–7.
     * If no append is needed, updateRangeSize still sets the range to exactly the generated size.
     */
    protected void allocateTemplateSpace() throws AccessDeniedException, DataConflictException, InvalidArgumentException, F1Exception {
        DataRange range = getRange();
        SheetImpl sheet = (SheetImpl) range.getSheet();
        TArea dri = range.getRange();
        TArea drn = new TArea(dri.getRow1(), dri.getCol1(),
                dri.getRow1() + getGeneratedRangeHeight() - 1,
                dri.getCol1() + getGeneratedRangeWidth() - 1);
        if (dri.getNrCols() < drn.getNrCols()) {
            try {
                DataRangeImpl.appendRange(sheet, dri.getRow1(), dri.getCol2() + 1, dri.getRow2(), drn.getCol2(),
                        1, (short) 32);
            } catch (com.f1j.data.DataConflictException ex) {
                // Throws a collision when another range crosses the right edge column; otherwise
                // the append is retried with 4 in place of 1, and if that also conflicts the first
                // exception is rethrown.
                checkDataRangeColumnOverlap(dri.getCol2());
                try {
                    DataRangeImpl.appendRange(sheet, dri.getRow1(), dri.getCol2() + 1, dri.getRow2(), drn.getCol2(),
                            4, (short) 32);
                } catch (com.f1j.data.DataConflictException ex2) {
                    throw ex;
                }
            }
        }
        if (dri.getNrRows() < drn.getNrRows()) {
            try {
                DataRangeImpl.appendRange(sheet, dri.getRow2() + 1, dri.getCol1(), drn.getRow2(), drn.getCol2(), 2, (short) 32);
            } catch (com.f1j.data.DataConflictException ex) {
                // Same fallback for rows: the check runs on the bottom row, and the retry passes 3
                // in place of 2.
                checkDataRangeRowOverlap(dri.getRow2());
                try {
                    DataRangeImpl.appendRange(sheet, dri.getRow2() + 1, dri.getCol1(), drn.getRow2(), drn.getCol2(), 3, (short) 32);
                } catch (com.f1j.data.DataConflictException ex2) {
                    throw ex;
                }
            }
        }
        range.updateRangeSize(drn);
    }

    /**
     * Builds a one-column strip at col spanning rows 0 to 1073741823 and rejects any other data
     * range that intersects it and ends to its right; the builder's own range is skipped by
     * identity. Example with col 4: a range at columns 3–6 throws, one at columns 1–4 does not.
     */
    protected void checkDataRangeColumnOverlap(int col) throws com.f1j.data.DataConflictException {
        TArea colRange = new TArea(0, col, 1073741823, col);
        DataRange range = getRange();
        DataRange dr[] = range.getSheet().getDataRangeCollection().get();
        for (int i = 0; i < dr.length; i++) {
            DataRange di = dr[i];
            if (di == range) {
                continue;
            }
            TArea ia = di.getRange();
            if (ia.intersects(colRange) && ia.getCol2() > col) {
                throw new com.f1j.data.DataConflictException(com.f1j.data.DataConflictException.ePlacementCollision);
            }
        }
    }

    /**
     * Row counterpart of the column check: a one-row strip at row across columns 0 to 32767, and
     * another range crossing it that ends below row causes the collision.
     */
    protected void checkDataRangeRowOverlap(int row) throws com.f1j.data.DataConflictException {
        TArea rowRange = new TArea(row, 0, row, 32767);
        DataRange range = getRange();
        DataRange dr[] = range.getSheet().getDataRangeCollection().get();
        for (int i = 0; i < dr.length; i++) {
            DataRange di = dr[i];
            if (di == range) {
                continue;
            }
            TArea ia = di.getRange();
            if (ia.intersects(rowRange) && ia.getRow2() > row) {
                throw new com.f1j.data.DataConflictException(com.f1j.data.DataConflictException.ePlacementCollision);
            }
        }
    }

    /**
     * Visits bands in list order and starts each band before its layout hook, so the cells that
     * hook writes extend that band. After the walk, bands are widened to the report columns and
     * tracked text becomes formulas. m_tracker is cleared only when everything succeeds, since an
     * exception skips the final assignment.
     */
    protected void buildReportTemplate() throws F1Exception {
        final Layout layout = getSelectedLayout();

        m_currentBand = null;

        m_tracker = new Tracker((SheetImpl) m_sheet);
        BandList.BandVisitor visitor = new BandList.BandVisitor() {
            // True from a detail row until the next footer, so the detail footer is written once
            // per row band, ahead of the first enclosing footer.
            private boolean m_includeDetailFooterInBand = false;
            // Example: the range header runs at -1 and raises it to 0, and the first group header
            // gets 0 and raises it to 1. Footers lower it before use, so that group's footer gets
            // 0 and the range footer sees -1 again.
            private int m_groupIndex = -1; // used instead of Band visitor's index

            @Override
            public boolean onHeader(Band band) {
                beginBand(band);
                if (band.getGroup().isRangeGroup()) {
                    assert m_groupIndex == -1;
                    layout.onRangeHeader();
                } else {
                    layout.onGroupHeader(m_groupIndex);
                }
                m_groupIndex++;
                return true;
            }

            @Override
            public boolean onRow(Band band) {
                // The detail header is emitted before beginBand, so its cells extend the preceding
                // header band rather than the row band.
                layout.onDetailHeader();
                beginBand(band);
                layout.onDetail();
                m_includeDetailFooterInBand = true;
                return true;
            }

            @Override
            public boolean onFooter(Band band) {
                m_groupIndex--;

                // Written before beginBand switches to the footer band, so the detail footer's
                // cells extend the row band.
                if (m_includeDetailFooterInBand) {
                    layout.onDetailFooter();
                    m_includeDetailFooterInBand = false;
                }

                beginBand(band);

                if (band.getGroup().isRangeGroup()) {
                    assert m_groupIndex == -1;
                    layout.onRangeFooter();
                } else {
                    layout.onGroupFooter(m_groupIndex);
                }

                // Footer bands are closed at once; cells written before the next beginBand still
                // widen the report area but are stored on no band.
                endBand();
                return true;
            }
        };

        getBandList().visit(visitor);

        // Band widths are aligned before formulas are converted, because the report's column
        // extent is only final once the whole walk has finished.
        setAllBandWidthsToRangeWidth();
        setFormulas();

        m_tracker = null;
    }

    private Layout getSelectedLayout() {
        return getManager().getSelectedLayout();
    }

    /**
     * Receives the generation callbacks and writes each cell at the cursor m_row/m_col. Each
     * start*Row resets the column and loads the style formats for that row kind, and startCell
     * merges row and cell formats for the current cell. The append methods write the content,
     * endCell advances the column and endRow advances the row.
     */
    public class GenerateTemplate extends AbstractGenerate {
        /**
         * Cleared and refilled by each formatField call.
         */
        private StringBuffer m_buffer;
        /**
         * Shared scratch area turned into reference text by FieldReference.setReference.
         */
        private TArea s_scratchRange;
        private final XML2Format m_XML2Format;

        private int m_row;
        private int m_col;
        private FieldReferences m_summaries;
        /**
         * Cell formats from the selected style for the current row kind, reloaded by each
         * start*Row.
         */
        private final XML2Format.AttributeHolder m_cellAttributes;
        /**
         * Row formats, extended by addRowAttribute(s); applied and cleared in endRow.
         */
        private final XML2Format.AttributeHolder m_rowAttributes;
        /**
         * Attributes of the cell being written: merged in startCell, extended by per-cell
         * additions, cleared in endCell.
         */
        private final XML2Format.AttributeHolder m_currentCellAttributes;

        /**
         * False after startCellNoFormat, so addCellAttribute(s) ignore additions for that cell.
         */
        private boolean m_bIsFormattedCell;

        public GenerateTemplate() {
            m_buffer = new StringBuffer();
            s_scratchRange = new TArea();
            m_XML2Format = new XML2Format();

            m_summaries = new FieldReferences();

            m_cellAttributes = new XML2Format.AttributeHolder();
            m_rowAttributes = new XML2Format.AttributeHolder();
            m_currentCellAttributes = new XML2Format.AttributeHolder();
        }

        @Override
        protected String getSubTotalString() {
            return super.getSubTotalString();
        }

        protected ReportRangeImpl getReportRange() {
            return (ReportRangeImpl) getRange();
        }

        /**
         * Records the first position at which a summarized field was written, as reference text,
         * so later summary cells can point back to it.
         */
        class FieldReference {
            Field m_field;
            String m_refStr;
            String m_summaryFormula;

            FieldReference(Field field, int row, int col) {
                m_field = field;
                setReference(row, col);
            }

            String getFieldName() {
                return m_field.getFieldName();
            }

            String getName() {
                return m_field.getName();
            }

            String getSummaryFormula() {
                String groupName = m_currentBand.getGroup().getName().toString();
                String range = "@" + groupName + "!" + m_refStr;
                return m_field.getSummaryFunction() == 0 ? null : "=" + getSubTotalString() + "(" + m_field.getSummaryFunction() + "," + range + ")";
            }

            /**
             * The text is taken at once because s_scratchRange is overwritten by the next
             * reference.
             */
            void setReference(int row, int col) {
                s_scratchRange.set(row, col);
                m_refStr = s_scratchRange.toString();
            }
        }

        /**
         * Lives as long as the GenerateTemplate, so references accumulate across all bands. It
         * keeps only fields found in the collection with a non-zero summary function, and a name
         * that findFieldReference already finds is not added again, so the first position wins.
         */
        private class FieldReferences {
            private ArrayList m_references = new ArrayList();

            void addSummarizedFieldReference(String fieldName, int row, int col) {
                Field field = getFieldCollection().findName(fieldName);
                if ((field!=null) && (field.getSummaryFunction()!=0) && (findFieldReference(fieldName)==null)){
                    FieldReference reference = new FieldReference(field, row, col);
                    m_references.add(reference);
                }
            }

            /**
             * Linear search against each field's getName(); returns null when absent.
             */
            FieldReference findFieldReference(String name) {
                for (int i = 0; i < m_references.size(); i++) {
                    FieldReference reference = (FieldReference) m_references.get(i);
                    if (reference.getName().equals(name))
                        return reference;
                }
                return null;
            }

            Field getField(String name) {
                FieldReference ref = findFieldReference(name);
                return ref == null ? null : ref.m_field;
            }
        }

        @Override
        protected int getGeneratedRangeHeight() {
            return getManager().getSelectedLayout().getGeneratedRangeHeight();
        }

        @Override
        protected int getGeneratedRangeWidth() {
            return getManager().getSelectedLayout().getGeneratedRangeWidth();
        }

        @Override
        protected void build() throws F1Exception {
            // Space is allocated before the cursor is set, and the cursor starts at the range's
            // anchor cell.
            allocateTemplateSpace();

            ReportRangeImpl range = getReportRange();
            m_reportRange = new TArea(range.getRowNumber(), range.getColumnNumber());
            m_row = m_reportRange.getRow1();
            m_col = m_reportRange.getCol1();
            range.startRange();
            buildReportTemplate();
            // Column-width adjustment is switched off only around endRange and restored to its
            // previous value afterwards.
            boolean bColWidth = range.isAdjustColWidth();
            range.setAdjustColWidth(false);
            getReportRange().endRange();
            range.setAdjustColWidth(bColWidth);
            getReportRange().update();
        }

        /**
         * For field Sales this gives "=[Sales]", which setFormula stores as text and setFormulas
         * later turns into a formula.
         */
        private String formatField(String fieldName) {
            m_buffer.setLength(0);
            m_buffer.append('=');
            m_buffer.append('[');
            m_buffer.append(fieldName);
            m_buffer.append(']');
            return m_buffer.toString();
        }

        /**
         * A failed attribute is logged only under assertions and otherwise ignored, so generation
         * continues with whatever attributes did apply.
         */
        private void setAttribute(XML2Format.AttributeHolder ah, String name, String value) {
            try {
                ah.setAttribute(name, value);
            } catch (F1Exception ex) {
                assert Debug.logException(ex);
            }
        }

        private void setAttributes(XML2Format.AttributeHolder ah, String[][] attrs) {
            try {
                ah.setAttributes(attrs);
            } catch (F1Exception ex) {
                assert Debug.logException(ex);
            }
        }

        private void setAttributes(XML2Format.AttributeHolder ah, XML2Format.AttributeHolder from) {
            try {
                ah.setAttributes(from);
            } catch (F1Exception ex) {
                assert Debug.logException(ex);
            }
        }

        /**
         * Moves the column cursor to the report's left column and adds that cell to the current
         * band, so even an empty row counts toward the band's height. The report range's startRow
         * is bracketed by caching and restoring band ranges; failures there are only logged.
         */
        private void startRow() {
            m_col = m_reportRange.getCol1();
            addToBand(m_row, m_col);

            try {
                getBandList().cacheRanges();
                getReportRange().startRow();
                getBandList().restoreRanges();
            } catch (F1Exception ex) {
                assert Debug.logException(ex);
            }
        }

        /**
         * Stores the formula as text and records the cursor cell in m_tracker, which must be set,
         * so the call must happen during buildReportTemplate; a cell whose write fails is not
         * tracked.
         */
        private void setFormula(String formula) {
            try {
                this.getReportRange().setCellAsText(formula);
                m_tracker.track(m_row, m_col);
            } catch (F1Exception ex) {
                assert Debug.logException(ex);
            }
        }

        /**
         * Each start*Row variant follows this pattern: begin a row, then load the selected style's
         * cell and row formats for that row kind; the group variants pick formats by group index.
         */
        @Override
        public void startRangeHeaderRow() {
            startRow();
            setAttributes(m_cellAttributes, getManager().getSelectedStyle().getRangeHeaderCellFormats());
            setAttributes(m_rowAttributes, getManager().getSelectedStyle().getRangeHeaderRowFormats());
        }

        @Override
        public void startGroupHeaderRow(int index) {
            startRow();
            setAttributes(m_cellAttributes, getManager().getSelectedStyle().getGroupHeaderCellFormats(index));
            setAttributes(m_rowAttributes, getManager().getSelectedStyle().getGroupHeaderRowFormats(index));
        }

        @Override
        public void startDetailHeaderRow() {
            startRow();
            setAttributes(m_cellAttributes, getManager().getSelectedStyle().getDetailHeaderCellFormats());
            setAttributes(m_rowAttributes, getManager().getSelectedStyle().getDetailHeaderRowFormats());
        }

        @Override
        public void startRangeFooterRow() {
            startRow();
            setAttributes(m_cellAttributes, getManager().getSelectedStyle().getRangeFooterCellFormats());
            setAttributes(m_rowAttributes, getManager().getSelectedStyle().getRangeFooterRowFormats());
        }

        @Override
        public void startGroupFooterRow(int index) {
            startRow();
            setAttributes(m_cellAttributes, getManager().getSelectedStyle().getGroupFooterCellFormats(index));
            setAttributes(m_rowAttributes, getManager().getSelectedStyle().getGroupFooterRowFormats(index));
        }

        @Override
        public void startDetailFooterRow() {
            startRow();
            setAttributes(m_cellAttributes, getManager().getSelectedStyle().getDetailFooterCellFormats());
            setAttributes(m_rowAttributes, getManager().getSelectedStyle().getDetailFooterRowFormats());
        }

        @Override
        public void startDetailRow() {
            startRow();
            setAttributes(m_cellAttributes, getManager().getSelectedStyle().getDetailCellFormats());
            setAttributes(m_rowAttributes, getManager().getSelectedStyle().getDetailRowFormats());
        }


        /**
         * Applies the accumulated row formats, ends the row, then adds the row's last cell to the
         * band and advances m_row. Example: with left column 3 and three cells written, m_col is
         * 6, so cell (row, 5) is added; with no cells m_col stays 3 and the start cell is added
         * again.
         */
        @Override
        public void endRow() {
            try {
                m_XML2Format.buildRowFormat(getReportRange(), m_rowAttributes.getElement());
                getReportRange().endRow();
                m_rowAttributes.clearAttributes();
            } catch (F1NumberFormatException ex) {
                assert Debug.logException(ex);
            } catch (F1Exception ex) {
                assert Debug.logException(ex);
            }

            // step back to the last written cell, unless no cell was written in this row
            int rowStartCol = (m_col - m_reportRange.getCol1())>0?1:0;
            addToBand(m_row, m_col - rowStartCol);
            m_row++;
        }

        /**
         * Row formats are merged first and cell formats second.
         */
        @Override
        public void startCell() {
            m_bIsFormattedCell = true;
            setAttributes(m_currentCellAttributes, m_rowAttributes);
            setAttributes(m_currentCellAttributes, m_cellAttributes);
            try {
                getReportRange().startCell();
            } catch (F1Exception ex) {
                assert Debug.logException(ex);
            }
        }

        @Override
        public void startCellNoFormat() {
            m_bIsFormattedCell = false;
            try {
                getReportRange().startCell();
            } catch (F1Exception ex) {
                assert Debug.logException(ex);
            }
        }

        /**
         * The column advances even when ending the cell fails, so the cursor stays in step with
         * the callbacks.
         */
        @Override
        public void endCell() {
            try {
                getReportRange().endCell();
                m_currentCellAttributes.clearAttributes();
            } catch (F1Exception ex) {
                assert Debug.logException(ex);
            }
            m_col++;
        }

        @Override
        public void addCellAttribute(String name, String value) {
            if (m_bIsFormattedCell)
                setAttribute(m_currentCellAttributes, name, value);
        }

        @Override
        public void addCellAttributes(String[][] attrs) {
            if (m_bIsFormattedCell)
                setAttributes(m_currentCellAttributes, attrs);
        }

        @Override
        public void addRowAttribute(String name, String value) {
            setAttribute(m_rowAttributes, name, value);
        }

        @Override
        public void addRowAttributes(String[][] attrs) {
            setAttributes(m_rowAttributes, attrs);
        }

        /**
         * The cell format is built from the current attributes before the text is written.
         */
        @Override
        public void appendCellText(String text) {
            try {
                m_XML2Format.buildCellFormat(getReportRange(), m_currentCellAttributes.getElement());
                this.getReportRange().setCellAsText(text);
            } catch (F1NumberFormatException ex) {
                assert Debug.logException(ex);
            } catch (F1Exception ex) {
                assert Debug.logException(ex);
            }
        }

        /**
         * Records the field's position for later summaries, adds its value format if it has one,
         * then writes "=[name]" as tracked text. The name must exist in the field collection,
         * because its value format is read without a null check.
         */
        @Override
        public void appendCellField(String name) {
            try {
                m_summaries.addSummarizedFieldReference(name, m_row, m_col);
                String strValueFormat = getFieldCollection().findName(name).getValueFormat();
                if (!StringHelpers.isNullOrEmpty(strValueFormat)) {
                    m_currentCellAttributes.setAttribute("value-format", strValueFormat);
                }
                m_XML2Format.buildCellFormat(getReportRange(), m_currentCellAttributes.getElement());
                setFormula(formatField(name));
            } catch (F1NumberFormatException ex) {
                assert Debug.logException(ex);
            } catch (F1Exception ex) {
                assert Debug.logException(ex);
            }
        }

        /**
         * Writes a subtotal formula over the field's recorded reference, or an empty text cell
         * when no reference was recorded. A non-empty summary function format is set as this
         * cell's value-format before formatting.
         */
        @Override
        public void appendRangeSummary(String name) {
            try {
                FieldReference ref = m_summaries.findFieldReference(name);
                String formula = ref != null ? ref.getSummaryFormula() : null;
                if (formula == null)
                    appendCellText("");
                else {
                    String strSummaryFunctionFormat = ref.m_field.getSummaryFunctionFormat();
                    if (!StringHelpers.isNullOrEmpty(strSummaryFunctionFormat)) {
                        setAttribute(m_currentCellAttributes, "value-format", strSummaryFunctionFormat);
                    }
                    m_XML2Format.buildCellFormat(getReportRange(), m_currentCellAttributes.getElement());
                    setFormula(formula);
                }
            } catch (F1NumberFormatException ex) {
                assert Debug.logException(ex);
            } catch (F1Exception ex) {
                assert Debug.logException(ex);
            }
        }
        /**
         * Same steps as appendRangeSummary; the group in the formula comes from whichever band is
         * current when the cell is written.
         */
        @Override
        public void appendSummary(String name) {
            try {
                FieldReference ref = m_summaries.findFieldReference(name);
                String formula = ref != null ? ref.getSummaryFormula() : null;
                if (formula == null)
                    appendCellText("");
                else {
                    String strSummaryFunctionFormat = ref.m_field.getSummaryFunctionFormat();
                    if (!StringHelpers.isNullOrEmpty(strSummaryFunctionFormat)) {
                        setAttribute(m_currentCellAttributes, "value-format", strSummaryFunctionFormat);
                    }
                    m_XML2Format.buildCellFormat(getReportRange(), m_currentCellAttributes.getElement());
                    setFormula(formula);
                }
            } catch (F1NumberFormatException ex) {
                assert Debug.logException(ex);
            } catch (F1Exception ex) {
                assert Debug.logException(ex);
            }
        }
    }

}
