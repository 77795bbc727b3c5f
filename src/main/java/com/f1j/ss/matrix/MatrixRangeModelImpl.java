package com.f1j.ss.matrix;

import com.f1j.data.query.DataQuery;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModelImpl;
import com.f1j.ss.CellAxis;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.datarange.DataConflictException;
import com.f1j.ss.datarange.DataRange;
import com.f1j.ss.datarange.DataRangeDef;
import com.f1j.ss.datarange.DataRangeModel;
import com.f1j.ss.datarange.DuplicateNameException;
import com.f1j.ss.datarange.Range;
import com.f1j.ss.datarange.SelectionException;
import com.f1j.ss.report.functions.InvalidArgumentException;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;

/**
 * The MatrixRangeModel model utility class
 */
public class MatrixRangeModelImpl {
    /**
     * The book model that supplies the spreadsheet view. Every accessor below goes through it, so
     * the view used is always the one the book model currently returns.
     */
    private BookModelImpl m_bookModel;

    // api
    private API m_api;

    /**
     * Constructor for the MatrixRangeModelImpl
     * @param bookModel the associated BookModelImpl
     */
    public MatrixRangeModelImpl(BookModelImpl bookModel) {
        m_bookModel = bookModel;
        // The API wrapper is created on first use by getAPI() and then reused, so all callers
        // share one instance.
        m_api = null;
    }

    /**
     * Get the model lock
     * @see com.f1j.ss.View#getLock()
     */
    public void getLock() {
        // Delegates to the spreadsheet view's lock. Callers must pair it with releaseLock(), as
        // every API method does in try/finally.
        getSSView().getLock();
    }

    /**
     * Release the model lock
     * @see com.f1j.ss.View#releaseLock()
     */
    public void releaseLock() {
        getSSView().releaseLock();
    }

    // default lock group
    protected Group getGroup() { return getSSView().getGroup(); }

    // convenience accessors
    protected BookImpl getBook() { return getSSView().getBook(); }
    protected SheetImpl getSheet() { return getSSView().getSheet(); }
    /**
     * Looked up on each call rather than cached, so a change of view in the book model is picked
     * up at once.
     */
    protected com.f1j.ss.View getSSView() { return m_bookModel.getSSView(); }
    protected View getView() {
        return m_bookModel.getSSView().getMatrixRangeView();
    }

    /**
     * Helper method to build a MatrixRangeDefImpl around either a new MatrixRangeImpl
     * or an existing MatrixRangeImpl.  If the area to be associated already has a MatrixRangeImpl
     * associated with it, then the new definition will reflect the state of that MatrixRangeImpl.
     * Otherwise, the new definition will reflect a new (empty) MatrixRangeImpl.
     * @param sheet  the sheet that the Matrix Range resides on; if null, the active sheet
     * is searched for an existing Matrix Range
     * @param tac the cell area to be associated with the MatrixRangeImpl
     * @param newMatrixRange  true if the caller desires a definition that
     * describes a new MatrixRangeImpl even if it intersects an existing MatrixRangeImpl
     * @return a MatrixRangeDefImpl if there is no MatrixRangeImpl at the specified sheet and
     * area or if newMatrixRange is false; otherwise, null is returned
     */
    private MatrixRangeDefImpl getMatrixRangeDef(SheetImpl sheet, TAreaConst tac,
                                            boolean newMatrixRange) {
        // A null sheet means the active sheet is searched, but the original null is still passed
        // to MatrixRangeDefImpl below as its third argument.
        SheetImpl searchSheet = (sheet == null) ? getSheet() : sheet;

        TArea area = new TArea(tac);
        // An existing matrix range at this area takes priority: its state is described by the
        // definition, unless a new range was required.
        MatrixRangeImpl matrixRange = searchSheet.getMatrixRange(area);
        if (matrixRange != null) {
            if (newMatrixRange) {
                // Null signals an overlap; createMatrixRange turns it into a
                // DataConflictException.
                return null;
            }
            return new MatrixRangeDefImpl(matrixRange);
        }

        // determine the location area for the matrix range definition

        if (area.isSingleCell()) {
            // A single cell grows to a 4x4 block anchored at it, e.g. C5 becomes C5:F8.
            area.setRow2(area.getRow1() + 3);
            area.setCol2(area.getCol1() + 3);
        }
        else {
            if (area.isWholeCols()) {
                // Whole-column areas are cut to four rows from row1 and whole-row areas to four
                // columns from col1; an area that is both gets both limits.
                area.setRow2(area.getRow1() + 3);
            }
            if (area.isWholeRows()) {
                area.setCol2(area.getCol1() + 3);
            }
        }
        // The location sheet is always the active sheet, while the caller's sheet argument,
        // possibly null, is passed separately.
        MatrixRangeDefImpl matrixRangeDef = new MatrixRangeDefImpl(getSheet(), area, sheet);
        // matrixRange is always null on this path, since a found range returned above.
        matrixRangeDef.put(matrixRange);

        return matrixRangeDef;
    }

    /**
     * Helper method to build a MatrixRangeDefImpl around either the active
     * MatrixRangeImpl or the MatrixRangeImpl at the current cell selection.
     * If there is no active MatrixRangeImpl or MatrixRangeImpl at the cell selection,
     * then a new Matrix Range definition is created.
     * @return a MatrixRangeDefImpl describing the active MatrixRangeImpl, the MatrixRangeImpl
     * at the cell selection, or a new Matrix Range
     */
    private MatrixRangeDefImpl getMatrixRangeDef() {
        // check for an active selected Matrix Range

        MatrixRangeImpl matrixRange = getView().getSelectedMatrixRange();
        // A selected matrix range takes priority over the cell selection.
        if (matrixRange != null) {
            return new MatrixRangeDefImpl(matrixRange);
        }

        SheetImpl sheet = null;

        // check for a cell selection

        com.f1j.ss.Selection selection = getSSView().getSelection();
        TAreaConst area = null;
        // Only a single-area selection is used. With none or several areas, sheet and area stay
        // null and are passed on as such.
        if (selection.getAreaCount() == 1) {
            area = selection.getAreaConst(0);
            sheet = getSheet();

            // user may be trying to create a matrix range located at the top of the intended
            // matrix range area.

            int row = area.getRow1();
            int col = area.getCol1();
            if (row < 2) {
                com.f1j.ss.Cell cell = sheet.getCell(row + 2, col);
                if (cell == null || cell.isEmpty()) {
                    row += 2;
                }
            }
            if (row != area.getRow1() && !area.isWholeCols()) {
                area = new TArea(row, col, area.getRow2() + (row - area.getRow1()), area.getCol2());
            }
        }

        // search for the MatrixRangeImpl intersecting with the area.  If none exists,
        // then create a new MatrixRangeImpl definition.

        return getMatrixRangeDef(sheet, area, false);
    }

    /**
     * Helper method to make a MatrixRangeDefImpl the active MatrixRangeImpl
     * @param matrixRangeDef the MatrixRangeDefImpl to make active, which may
     * result in a modification of the selected MatrixRangeImpl
     * @param newMatrixRange true to create a new MatrixRangeImpl even if one is selected
     * @return the affected MatrixRangeImpl
     */
    private MatrixRangeImpl applyMatrixRangeDef(MatrixRangeDefImpl matrixRangeDef, boolean newMatrixRange)
        throws DuplicateNameException, InvalidArgumentException, com.f1j.util.InvalidDataException, F1Exception {
        com.f1j.ss.View ssView = getSSView();
        MatrixRangeImpl previousMatrixRange = newMatrixRange ? null : ssView.getMatrixRangeView().getSelectedMatrixRange();
        // Treated as a creation when a new range is asked for or no range was selected beforehand;
        // only then are the cell cursor and the edit bar changed.
        boolean createdNewMatrixRange = (previousMatrixRange == null);
        // The definition is applied to the previously selected range, which may be null.
        MatrixRangeImpl matrixRange = matrixRangeDef.get(previousMatrixRange);
        // The sheet is switched before the selection is set, so the cursor lands on the range's
        // own sheet.
        ssView.setSheet(matrixRangeDef.getLocationSheet());
        if (createdNewMatrixRange) {
            ssView.getSelection().setSelection(matrixRangeDef.getFirstRow(),
                                                 matrixRangeDef.getFirstColumn());
            ssView.getBookViewInfo().setEditBarMinimized(false);
        }
        return matrixRange;
    }

    /**
     * Helper method to create a new Matrix Range on this sheet as defined by the area
     * @param sheet the sheet to associate the MatrixRangeImpl with; if null, then the active
     * sheet will be defaulted to
     * @param area the cell area to be associated with the MatrixRangeImpl
     * @param query the data query info to be associated with the MatrixRangeImpl
     * @return the created MatrixRangeImpl
     */
    private MatrixRangeImpl createMatrixRange(SheetImpl sheet, TAreaConst area, DataQuery query)
        throws DataConflictException, InvalidArgumentException, com.f1j.util.InvalidDataException, F1Exception {
        MatrixRangeDefImpl matrixRangeDef = getMatrixRangeDef(sheet, area, true);
        // Passing true makes an existing range at the area yield null, which is reported as
        // overlapping data ranges rather than reusing that range.
        if (matrixRangeDef == null) {
            throw new DataConflictException(DataConflictException.eDataRangesOverlap);
        }
        matrixRangeDef.setDataSet(query);

        // create the MatrixRangeImpl specified by the MatrixRangeDefImpl as
        // the active Matrix Range.

        return applyMatrixRangeDef(matrixRangeDef, true);
    }

    /**
     * Get the selected Matrix Range Range associated with the selected RangeImpl
     * @param selectedRangeImpl the selected RangeImpl or null for the active range
     * @return the selected Range region associated with a Matrix Range or null
     */
    private RangeImpl getSelectedRange(RangeImpl selectedRangeImpl) {
        // Null asks the book model for the active range; otherwise the given range's spreadsheet
        // range is used.
        com.f1j.ss.RangeImpl range = m_bookModel.getSelectedRangeImpl(
                        (selectedRangeImpl == null)? null : selectedRangeImpl.getSSRange());
        // May be null when the range is not part of a matrix range; the API callers test for null.
        return range.getMatrixRangeRange();
    }

    /**
     * Get the export API for this MatrixRangeModel
     * @return A DataRangeModel interface
     */
    public DataRangeModel getAPI() {
        if (m_api == null) {
            m_api = new API();
        }
        return m_api;
    }

    /**
     * Get the implementation MatrixRangeModelImpl from the API
     * @param model the API DataRangeModel interface
     * @return A internal implementation of the DataRangeModel interface
     */
    public static MatrixRangeModelImpl fromAPI(DataRangeModel model) {
        // Only models returned by getAPI() can be unwrapped; any other DataRangeModel
        // implementation causes a ClassCastException.
        return ((API)model).getMatrixRangeModelImpl();
    }


    /**
     * Internal implementation of the DataRangeModel interface.
     */
    protected class API implements DataRangeModel {

        /** Get the underlying MatrixRangeModelImpl
         *
         */
        protected final MatrixRangeModelImpl getMatrixRangeModelImpl() {
            // The enclosing model instance that this wrapper forwards to.
            return MatrixRangeModelImpl.this;
        }

        // API group locking

        /**
         * Get the lock
         */
        public void getLock() { getMatrixRangeModelImpl().getLock(); }

        /**
         * Release the lock
         */
        public void releaseLock() { getMatrixRangeModelImpl().releaseLock(); }

        /**
         * {@inheritDoc}
         */
        public DataRange applyDataRangeDef(DataRangeDef def)
            throws DuplicateNameException, com.f1j.util.InvalidArgumentException, com.f1j.util.InvalidDataException, F1Exception {
            // Each API method holds the lock for its whole body and releases it in finally, so the
            // lock is also released when an exception is thrown.
            getLock();
            try {
                if (def == null) {
                    // A null definition is rejected before the cast below.
                    throw new com.f1j.util.InvalidArgumentException(com.f1j.util.InvalidArgumentException.eGeneric);
                }
                // The definition must be a MatrixRangeDefImpl, such as the one getDataRangeDef()
                // returns; other implementations fail the cast.
                return getMatrixRangeModelImpl().applyMatrixRangeDef((MatrixRangeDefImpl)def, false).getAPI();
            }
            finally {
                releaseLock();
            }
        }

        /**
         * {@inheritDoc}
         */
        public DataRange createDataRange(int sheet, int row1, int col1, int row2, int col2, DataQuery query)
            throws F1Exception {
            getLock();
            try {
                // The sheet index is resolved through the book; an area that already holds a
                // matrix range raises DataConflictException.
                return getMatrixRangeModelImpl().createMatrixRange(
                    (SheetImpl)getMatrixRangeModelImpl().getBook().getSheet(sheet),
                    new TArea(row1, col1, row2, col2),
                    query).getAPI();
            }
            finally {
                releaseLock();
            }
        }

        /**
         * {@inheritDoc}
         */
        public DataRange getActiveDataRange() {
            getLock();
            try {
                MatrixRangeImpl matrixRange = getMatrixRangeModelImpl().getView().getSelectedMatrixRange();
                // Null when no matrix range is selected.
                return (matrixRange == null)? null : matrixRange.getAPI();
            }
            finally {
                releaseLock();
            }
        }

        /**
         * {@inheritDoc}
         */
        public DataRangeDef getDataRangeDef() {
            getLock();
            try {
                // Describes the selected range, the range at a single-area cell selection, or a
                // new range.
                return getMatrixRangeModelImpl().getMatrixRangeDef();
            }
            finally {
                releaseLock();
            }
        }

        /**
         * {@inheritDoc }
         */
        public Range getSelectedRange() {
            getLock();
            try {
                RangeImpl range = getMatrixRangeModelImpl().getSelectedRange(null);
                return (range == null)? null : range.getAPI();
            }
            finally {
                releaseLock();
            }
        }

        /**
         * {@inheritDoc }
         */
        public Range getSelectedRange(Range selectedRange) {
            getLock();
            try {
                RangeImpl range = getMatrixRangeModelImpl().getSelectedRange(RangeImpl.fromAPI(selectedRange));
                return (range == null)? null : range.getAPI();
            }
            finally {
                releaseLock();
            }
        }

        /**
         * {@inheritDoc }
         */
        public boolean stopSectionEditing(boolean apply) {
            getLock();
            try {
                // When no matrix section edit is in progress, this reports success without calling
                // endEdit.
                return (m_bookModel.getSSController().isEditingMatrixSection())?
                    m_bookModel.getSSController().endEdit(apply, false)
                  : true;
            }
            finally {
                releaseLock();
            }
        }

        /**
         * {@inheritDoc }
         */
        public void startSectionEdit(boolean rows) throws SelectionException {
            getLock();
            try {
                CellAxis axis = rows? CellAxis.ROWS : CellAxis.COLUMNS;
                RangeImpl.SectionSetImpl sectionSet =
                    getMatrixRangeModelImpl().getView().getSelection().getSectionSet(axis);

                // A section edit can only be performed on a single section in the model.

                if (sectionSet.getSectionCount() == 0) {
                    // Checked in this order, so an empty selection is reported before any
                    // multiple-section, leaf or root error.
                    throw new SelectionException(SelectionException.eRequiresDataRangeSelection);
                }
                else if (sectionSet.getSectionCount() > 1) {
                    throw new SelectionException(SelectionException.eNoMultipleSections);
                }
                else if (sectionSet.isLeaf()) {
                    throw new SelectionException(SelectionException.eNoLeafSections);
                }
                else if (sectionSet.isRoot()) {
                    throw new SelectionException(SelectionException.eNoRootSections);
                }

                // start the section edit.

                m_bookModel.getSSController().startSectionEdit(axis);
            }
            finally {
                releaseLock();
            }
        }
    }
}
