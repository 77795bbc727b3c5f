package com.f1j.ss;

import com.f1j.drawing.ShapeImpl;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.F1InternalError;

import java.awt.Point;

/**
 * The BookModel implementation.
 */


public class BookModelImpl implements BookModel {
	transient View			m_ssView;
	transient Controller	m_ssController;


	@Override
	public int getRow() throws F1Exception {
		// Every accessor in this class follows this pattern: take the book lock, do the work,
		// release it in finally. Several methods call other locked methods while holding the lock,
		// so getLock must allow the same thread to enter again.
		getLock();
		try {
			// The active cell is checked first, so getActiveRow is only reached when there is an
			// active cell to report.
			checkActiveCell();
			return getActiveRow();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the height of the specified row
	 * @param row the zero-based row number of the row you want to find
	 * out the height for
	 */
	@Override
	public int getRowHeight(int row) throws F1Exception {
		// The row is validated before the lock is taken, so a bad row throws without ever
		// acquiring the lock.
		Helpers.checkRow(row);

		getLock();
		try {
			SheetImpl sheetImpl = sheetImpl();
			// Row lies in the range still awaiting a height update: request the painter of the active pane first
			if (row >= sheetImpl.m_nUpdateHeightRow1 && row <= sheetImpl.m_nUpdateHeightRow2) {
				// The returned painter is discarded; the call is made only for its effect before
				// the height is read below. Both range bounds are inclusive, so a row equal to
				// m_nUpdateHeightRow1 or m_nUpdateHeightRow2 also triggers it.
				m_ssView.getPainter(m_ssView.getActivePane(), 40);
			}

			return sheet().getRowHeight(row);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 *  Returns the outline level for the specified row.
	 *
	 *@param  row                     The row whose outline level you want.
	 *@return                         The outline level for the specified row.
	 */
	@Override
	public int getRowOutlineLevel(int row) throws F1Exception {
		Helpers.checkRow(row);

		getLock();
		try {
			return sheet().getRowOutlineLevel(row);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return all the text in the specified row
	 * @param row the zero-based row number
	 */
	@Override
	public String getRowText(int row) throws F1Exception {
		Helpers.checkRow(row);

		getLock();
		try {
			return sheet().getRowText(row);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return a reference to the graphical object in the specified position in the set of selected objects
	 * @param index the index to the selected object
	 * @exception F1Exception indicates that the index specified is not a valid position
	 */
	@Override
	public GRObject getSelectedObject(int index) throws F1Exception {
		ShapeImpl shape;

		getLock();
		try {
			shape = getDrawingSelection().getSelection(index);
			if (shape == null) {
				// An index with no selected shape comes back as null, and that null is reported to
				// the caller as an exception rather than returned.
				throw new F1Exception((short) 38);
			}

			// Each selected shape's client data is assumed to be a ClientDataImpl. Any other type
			// fails with a ClassCastException while the lock is held, and finally still releases
			// the lock.
			return ((ClientDataImpl)shape.m_cd).getGRObject();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the number of drawing objects currently selected
	 */
	@Override
	public int getSelectedObjectCount() {
		getLock();
		try {
			// The count is read from the drawing model's view selection, not from
			// getDrawingSelection as getSelectedObject does.
			return getDrawingModelImpl().m_view.getSelection().getSelectionCount();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * Typesafe version of {@link #getSelectedRange(Range)}.
	 *
	 * @return a Range object containing the current active cell and the selection extents.
	 * @see     #getSelectedRangeImpl(RangeImpl)
	 * @see     #getSelectedRangeImpl()
	 * @see     #getSelectedRange(Range)
	 */
	public RangeImpl getSelectedRangeImpl() {
		return getSelectedRangeImpl(null);
	}


	/**
	 * @param range a range to reuse, or null to create a new one.
	 * @return a Range object containing the current active cell and the selection extents.
	 * @see     #getSelectedRangeImpl()
	 * @see     #getSelectedRange(Range)
	 */
	// Typesafe version of getSelectedRange()
	public RangeImpl getSelectedRangeImpl(RangeImpl range) {
		getLock();
		try {
			// A caller-supplied range is reused and overwritten. Only a null argument allocates a
			// new RangeImpl.
			if (range == null) {
				range = new RangeImpl(m_ssView.getGroup());
			}
			// The range is cleared before copying, so a reused range keeps none of its earlier
			// areas or sheets.
			range.clear();
			range.copy(m_ssView.getSelection(),
					getBook().getNullCopyInfo());
			// This adds the view's sheets to the range, so the result carries both the selected
			// areas and the sheets they apply to.
			m_ssView.getSheets(range);
		}
		finally {
		   releaseLock();
		}
		// The range is returned after the lock is released. From then on the caller owns it, and
		// later selection changes do not update it.
		return range;
	}


	/**
	 * Returns a Range object containing the current active cell and the selection extents.
	 * @return a Range object containing the current active cell and the selection extents.
	 * @see     #getSelectedRange(Range)
	 */
	@Override
	public Range getSelectedRange() {
		return getSelectedRange(null);
	}


	/**
	 * Returns a Range object containing the current active cell and the selection extents.
	 * The optional argument can be given so that a new Range object will not be created.
	 * (The old one will be used and reinitialized to the new settings.)
	 * @param old a Range object that will be reused.
	 * @return a Range object containing the current active cell and the selection extents.
	 */
	@Override
	// Conditionally create a new API Range
	public Range getSelectedRange(Range old) {
		getLock();
		try {
			// The nested getSelectedRangeImpl call takes the lock a second time. The Range passed
			// in is converted to its RangeImpl so its object can be refilled instead of a new one
			// being made.
			final RangeImpl range = getSelectedRangeImpl(RangeImpl.fromAPI(old));
			return range.getRangeAPI();
		}
		finally {
			releaseLock();
		}
	}


	/*
	 * @return A RangeRef object containing the specified selection of cells
	 * @param selectionIndex a zero-based index into all the multiple selections
	 */
	@Override
	public RangeRef getSelection(int selectionIndex) throws F1Exception {
		Selection sel;

		getLock();
		try {
			sel = selection();
			// Valid indexes run from 0 to getAreaCount() - 1. For a selection of 3 areas, index 3
			// is rejected.
			if (selectionIndex < 0 || selectionIndex >= sel.getAreaCount()) {
				throw new com.f1j.util.InvalidArgumentException();
			}

			// The area is always paired with the view's current sheet, even when the selection
			// spans several sheets.
			return new RangeRef(sel.getAreaConst(selectionIndex), m_ssView.getSheet());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return a string representing the active cell and the selection extents.
	 */
	@Override
	public String getSelection() {
		getLock();
		try {
			// This passes a flag value to getBasicLocaleInfo, while getSelectionLocal uses the
			// overload with no argument. The two text forms can therefore differ.
			return (selection().areasToText(
				bookImpl().getGroup().getBasicLocaleInfo(536870912)).toString());
		}
		finally {
			releaseLock();
		}
	}


	/*
	 * @return the number of cell ranges currently selected
	 */
	@Override
	public int getSelectionCount() {
		getLock();
		try {
			return selection().getAreaCount();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return a formula for the current selection
	 */
	@Override
	public CalcFormula getSelectionFormula() throws F1Exception {
		getLock();
		try {
			// The cast assumes getBook() always returns a BookImpl.
			return ((BookImpl)getBook()).getCalcEngine().regionToFormula(selection());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether a selection for applying formats exists
	 */
	@Override
	public boolean isSelectionFormatUsed() {
		getLock();
		try {
			View ssView = getSSView();
			// The conditions are evaluated in order and stop at the first true one. The last check
			// is true only if action 4 is allowed on every sheet the action covers.
			return ssView.getEditInfo() != null
					|| ssView.getSelection().isDrawingSelection()
					|| isAllowedSheetAction(4);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return a selection format
	 */
	@Override
	public SelectionFormat getSelectionFormat() {
		getLock();
		try {
			return new SelectionFormatImpl(getSSView());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @param selectionFormat the format to use for the selection
	 */
	@Override
	public void setSelectionFormat(SelectionFormat selectionFormat) {
		getLock();
		try {
			SelectionFormatImpl newSelectionFormat = (SelectionFormatImpl)selectionFormat;
			// The undoable edit is taken before update() runs and is fired only after update()
			// returns; keep this order. A SelectionFormat not created as a SelectionFormatImpl
			// fails with a ClassCastException at the cast above.
			com.f1j.mvc.UndoableEdit undoableEdit = newSelectionFormat.getUndoableEdit();
			newSelectionFormat.update();
			getSSController().fireUndoableEdit(undoableEdit);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the current selection as text, using the group's basic locale info
	 */
	@Override
	public String getSelectionLocal() {
		getLock();
		try {
			return (selection().areasToText(bookImpl().getGroup().getBasicLocaleInfo()).toString());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the column number of the endpoint of the selection
	 */
	@Override
	public int getSelEndCol() throws F1Exception {
		getLock();
		try {
			// Area 0 is read below, so at least one area must exist. These four selection getters
			// report only the first area of a multi-area selection.
			checkAtLeastOneSelection();
			return selection().getAreaConst(0).getCol2();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the row number of the endpoint of the selection
	 */
	@Override
	public int getSelEndRow() throws F1Exception {
		getLock();
		try {
			checkAtLeastOneSelection();
			return selection().getAreaConst(0).getRow2();
		}
		finally {
		   releaseLock();
		}
	}


	/**
	 * @return the starting column number of the selection
	 */
	@Override
	public int getSelStartCol() throws F1Exception {
		getLock();
		try {
			checkAtLeastOneSelection();
			return selection().getAreaConst(0).getCol1();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the starting row number of the selection
	 */
	@Override
	public int getSelStartRow() throws F1Exception {
		getLock();
		try {
			checkAtLeastOneSelection();
			return selection().getAreaConst(0).getRow1();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the current active sheet number
	 */
	@Override
	public int getSheet() {
		getLock();
		try {
			return sheet().getSheetNumber();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the name associated with the specified sheet
	 * @param sheetNumber the zero-based number of the sheet
	 */
	@Override
	public String getSheetName(int sheetNumber) throws F1Exception {
		getLock();
		try {
			return checkSheet(sheetNumber).getName();
		}
		finally {
			releaseLock();
		}
	}
	/**
	 * @return the sheet view information for the current sheet.
	 */
	@Override
	public SheetViewInfo getSheetViewInfo() {
		getLock();
		try {
			return m_ssView.getSheetViewInfo();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the horizontal scrollbar is visible
	 */
	@Override
	public short getShowHScrollBar() {
		getLock();
		try {
			return sheetViewInfo().getShowHScrollbar();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether any selections are visible
	 */
	@Override
	public short getShowSelections() {
		getLock();
		try {
			return sheetViewInfo().getShowSelections();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the sheet tabs are visible
	 */
	@Override
	public short getShowTabs() {
		getLock();
		try {
			return bookViewInfo().getShowTabs();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the vertical scrollbar is visible
	 */
	@Override
	public short getShowVScrollBar() {
		getLock();
		try {
			return sheetViewInfo().getShowVScrollbar();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the panes are frozen
	 * @param pt a <code>Point</code> that was defined by the caller; receives the split position.
	 */
	@Override
	public boolean getSplitPos(Point pt) {
		getLock();
		try {
			// The caller's Point is filled in place, so pt must not be null. Both coordinates are
			// written whether or not the panes are frozen.
			pt.x = sheetViewInfo().getSplitX();
			pt.y = sheetViewInfo().getSplitY();
			return sheetViewInfo().isFrozenPanes();
		}
		finally {
			releaseLock();
		}
	}


	@Override
	public Controller getSSController() {
		return m_ssController;
	}


	/**
	 * @return the view
	 */
	@Override
	public View getSSView() {
		return m_ssView;
	}


	/**
	 * @return the cell entries within the specified range as tab delimited text
	 * @param top the top row of the range
	 * @param left the left column of the range
	 * @param bottom the bottom row of the range
	 * @param right the right column of the range
	 * @param bStripQuotes whether to strip double quotes around string cell entries
	 */
	@Override
	public String getTabbedText(int top, int left, int bottom, int right, boolean bStripQuotes) throws F1Exception {
		getLock();
		try {
			// Unlike most methods here, the bounds check runs inside the lock; a failure still
			// releases it through finally.
			Helpers.checkRowsAndCols(top, left, bottom, right);
			// The recalculation check runs before the clip text is read.
			book().checkRecalc();
			return sheetImpl().getClipText(top, left, bottom, right, bStripQuotes);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the formatted text at the specified cell position of the current sheet
	 * @param row the zero-based cell row number
	 * @param col the zero-based cell column number
	 */
	@Override
	public String getText(int row, int col) throws F1Exception {
		Helpers.checkRowAndCol(row, col);

		getLock();
		try {
			// The buffer is turned into a String before the lock is released, so the returned
			// value does not change afterwards.
			CharBuffer buf = getAPICharBuffer();
			sheetImpl().getText(row, col, true, buf);
			return buf.toString();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the formatted text at the specified cell position of the specified sheet
	 * @param sheetNumber the zero-based sheet number
	 * @param row the zero-based cell row number
	 * @param col the zero-based cell column number
	 */
	@Override
	public String getText(int sheetNumber, int row, int col) throws F1Exception {
		// Row and column are checked before the lock, but the sheet number is checked only inside
		// it by checkSheet.
		Helpers.checkRowAndCol(row, col);

		getLock();
		try {
			CharBuffer buf = getAPICharBuffer();
			((SheetImpl)checkSheet(sheetNumber)).getText(row, col, true, buf);
			return buf.toString();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the cell text formats for the active cell
	 */
	@Override
	public CellFormat[] getTextFormats() throws F1Exception {
		getLock();
		try {
			// The format runs are taken from the current action, measured against the full length
			// of the active cell's text.
			return CellFormat.getTextFormats(action(), getCellText().length());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the positions where text formats start in the active cell
	 */
	@Override
	public int[] getTextFormatPositions() throws F1Exception {
		getLock();
		try {
			return CellFormat.getTextFormatPositions(action(), getCellText().length());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the ending character position of the selected text
	 */
	@Override
	public int getTextSelectionEnd() throws F1Exception {
		getLock();
		try {
			return m_ssView.getTextSelectionEnd();
		}
		finally {
		   releaseLock();
		}
	}


	/**
	 * @return the starting character position of the selected text
	 */
	@Override
	public int getTextSelectionStart() throws F1Exception {
		getLock();
		try {
			return m_ssView.getTextSelectionStart();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the text of the top left header cell
	 */
	@Override
	public String getTopLeftText() {
		getLock();
		try {
			return sheet().getTopLeftText();
		}
		finally {
			releaseLock();
        }
	}


	/**
	 * @return the current top row
	 */
	@Override
	public int getTopRow() throws F1Exception {
		getLock();
		try {
			return m_ssView.getTopRow();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * Use this method to get the current top row for the specified pane.
	 *
	 * @return the top row for a window pane
	 * @param pane the pane number
	 */
	@Override
	public int getTopRow(int pane) throws F1Exception {
		getLock();
		try {
			checkPane(pane);
			return m_ssView.getTopRow(pane);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the cell type
	 * @param row the zero-based cell row number
	 * @param col the zero-based cell column number
	 */
	@Override
	public short getType(int row, int col) throws F1Exception {
		getLock();
		try {
			return sheet().getType(row, col);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the cell type of the specified cell
	 * @param sheetNumber the zero-based sheet number
	 * @param row the zero-based row number of a cell
	 * @param col the zero-based column number of a cell
	 */
	@Override
	public short getType(int sheetNumber, int row, int col) throws F1Exception {
		getLock();
		try {
			return checkSheet(sheetNumber).getType(row, col);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the cell type of the active cell
	 */
	@Override
	public short getType() throws F1Exception {
		getLock();
		try {
			checkActiveCell();
			return sheet().getType(
					getActiveRow(),
					getActiveCol());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the view scale
	 */
	@Override
	public int getViewScale() {
		getLock();
		try {
			return sheetViewInfo().getScale();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return the current workbook name
	 */
	@Override
	public String getWorkbookName() {
		getLock();
		try {
			return book().getName();
		}
		finally {
			releaseLock();
		}
	}


	@Override
	public boolean hasDrawing() {
		getLock();
		try {
			return (getSSView().getBook().hasDrawingGroup());
		}
		finally {
			releaseLock();
		}
	}


	@Override
	public boolean hasPivotGroup() {
		getLock();
		try {
			return (getSSView().getBook().hasPivotGroup());
		}
		finally {
			releaseLock();
		}
	}


	@Override
	public boolean hasReportFunctionsGroup() {
		getLock();
		try {
			return (getSSView().getBook().hasReportFunctionsGroup());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * Initialize workbook.
	 *
	 * @exception OutOfMemoryError
	 */
	@Override
	public void initWorkbook() throws F1Exception, OutOfMemoryError {
		getLock();
		try {
			book().initBook();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @param row1 int
	 * @param col1 int
	 * @param row2 int
	 * @param col2 int
	 * @param shiftType short
	 */
	@Override
	public void insertRange(int row1, int col1, int row2, int col2, short shiftType) throws F1Exception {
		Helpers.checkRowsAndCols(row1, col1, row2, col2);
		// Bits 0x30 are masked off before validation only; the full value still goes to
		// insertRange. For example, 0x31 is checked as 0x01 but passed on as 0x31.
		Helpers.checkShiftType((short)(shiftType & ~0x30));

		getLock();
		try {
			action().insertRange(row1, col1, row2, col2, shiftType);
		}
		catch (RuntimeException ex) {
			throw new F1Exception(ex);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * Inserts sheets and makes the first inserted position the current sheet.
	 * @param sheetNumber The position the new sheets are to occupy.
	 * @param numSheets The number of new sheets to be added.
	 */
	@Override
	public void insertSheets(int sheetNumber, int numSheets) throws F1Exception {
		getLock();
		try {
			// The prohibition check runs before anything is inserted, so a refused call leaves the
			// book unchanged.
			book().checkProhibited(Integer.MIN_VALUE);
			book().insertSheets(sheetNumber, numSheets);
			// The current sheet moves to the first inserted position only after the insertion
			// succeeds.
			setSheet(sheetNumber);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @exception SelectionException
	 * @exception AccessDeniedException
	 */
	@Override
	public void insertSheet() throws SelectionException, AccessDeniedException {
		getLock();
		try {
			book().insertSheet(getBookView());
		}
		catch (com.f1j.util.InvalidArgumentException e) {
			// An invalid argument from the book here is treated as an internal error and rethrown
			// unchecked, because only the selection and access exceptions are declared.
			throw new F1InternalError(e);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether arrows are allowed
	 */
	@Override
	public boolean isAllowArrows() {
		getLock();
		try {
			return sheetViewInfo().isAllowArrows();
		}
		finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAllowAutoFill() {
		getLock();
		try {
			return sheetViewInfo().isAllowAutoFill();
		}
		finally {
			releaseLock();
		}
	}

	
	/**
	 * @return whether the cell text dialog is allowed
	 */
	@Override
	public boolean isAllowCellTextDlg() {
		getLock();
		try {
			return sheetViewInfo().isAllowCellTextDlg();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether delete operations are allowed
	 */
	@Override
	public boolean isAllowDelete() {
		getLock();
		try {
			return sheetViewInfo().isAllowDelete();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the designer is allowed
	 */
	@Override
	public boolean isAllowDesigner() {
		getLock();
		try {
			return bookViewInfo().isAllowDesigner();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether editing of row and column headers is allowed
	 */
	@Override
	public boolean isAllowEditHeaders() {
		getLock();
		try {
			return sheetViewInfo().isAllowEditHeaders();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether filling ranges is allowed
	 */
	@Override
	public boolean isAllowFillRange() {
		getLock();
		try {
			return sheetViewInfo().isAllowFillRange();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether formulas are allowed
	 */
	@Override
	public boolean isAllowFormulas() {
		getLock();
		try {
			return sheetViewInfo().isAllowFormulas();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return true if In-Cell Editing is enabled
	 */
	@Override
	public boolean isAllowInCellEditing() {
		getLock();
		try {
			return sheetViewInfo().isAllowInCellEditing();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return true if the locked cells error message is displayed when editing a locked cell
	 */
	@Override
	public boolean isAllowLockedCellsErrMsg() {
		getLock();
		try {
			return sheetViewInfo().isAllowLockedCellsErrMsg();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return true if moving ranges is enabled
	 */
	@Override
	public boolean isAllowMoveRange() {
		getLock();
		try {
			return sheetViewInfo().isAllowMoveRange();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return true if new shapes are allowed
	 */
	@Override
	public boolean isAllowNewShapes() {
		getLock();
		try {
			// A refusal is signalled by an exception, not by a return value.
			getSSView().getSheet().getDrawingClient().checkAllowNewShapes();
			return (true);
		}
		catch (Throwable t) {
			// Any Throwable from the check, errors included, is reported as false.
			return (false);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether selection of drawing objects is allowed
	 */
	@Override
	public boolean isAllowObjSelections() {
		getLock();
		try {
			return sheetViewInfo().isAllowObjectSelections();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether resizing of rows/columns is allowed
	 */
	@Override
	public boolean isAllowResize() {
		getLock();
		try {
			return sheetViewInfo().isAllowResize();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether range selections are allowed
	 */
	@Override
	public boolean isAllowSelections() {
		getLock();
		try {
			return sheetViewInfo().isAllowSelections();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether shortcut menus are enabled
	 */
	@Override
	public boolean isAllowShortcutMenus() {
		getLock();
		try {
			return bookViewInfo().isAllowShortcutMenus();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether use of the sheet tabs is allowed
	 */
	@Override
	public boolean isAllowTabs() {
		getLock();
		try {
			return sheetViewInfo().isAllowTabs();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the workbook is automatically recalculated
	 */
	@Override
	public boolean isAutoRecalc() {
		getLock();
		try {
			return book().isAutoRecalc();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the border is shown
	 */
	@Override
	public boolean isBorder() {
		getLock();
		try {
			return bookViewInfo().isBorder();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the current selection includes column headers
	 */
	@Override
	public boolean isColHeaderSelected() {
		getLock();
		try {
			return selection().isColHeaderSelected();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the specified column is hidden
	 * @param col the zero-based column number
	 */
	@Override
	public boolean isColHidden(int col) throws F1Exception {
		Helpers.checkCol(col);
		getLock();
		try {
			return sheetImpl().isColHidden(col);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether column summaries are placed before the detail
	 */
	@Override
	public boolean isColSummaryBeforeDetail() {
		getLock();
		try {
			// The flag is read directly from the column info of the current sheet.
			return sheetImpl().m_colInfo.m_bSummaryBeforeDetail;
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the current sheet's default row height is adjusted automatically
	 */
	@Override
	public boolean isDefaultRowHeightAutomatic() {
		getLock();
		try {
			return sheetImpl().isDefaultRowHeightAutomatic();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the specified sheet is protected; same as isSheetProtected(sheetNumber).
	 */
	@Override
    public boolean isEnableProtection(int sheetNumber) throws F1Exception {
		// This delegates to isSheetProtected, which also takes and releases the lock.
		return isSheetProtected(sheetNumber);
	}


	/**
	 * @return whether the current sheet is protected
	 */
	@Override
	public boolean isEnableProtection() {
		getLock();
		try {
			return sheet().isProtected();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the specified sheet is protected
	 * @param sheetNumber the zero-based sheet number
	 */
	@Override
	public boolean isSheetProtected(int sheetNumber) throws com.f1j.util.InvalidArgumentException {
		getLock();
		try {
			return checkSheet(sheetNumber).isProtected();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * @return whether any of the sheets the action covers is protected
	 */
	@Override
	public boolean isSheetProtected() {
		Action sheetView;

		getLock();
		try {
			sheetView = action();

			// start() resets the iteration over the sheets the action covers, and the loop returns
			// at the first protected sheet. If the action covers no sheets, the result is false.
			for (sheetView.start(); sheetView.getNext();) {
				if (sheetView.m_sheet.isProtected()) {
					return true;
				}
			}

			return false;
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the specified action is permitted for the given sheet
	 * @param sheetNumber is the zero-based sheet number
	 * @param allowCode a protected workbook feature code
	 */
	@Override
	public boolean isAllowedSheetAction(int sheetNumber, int allowCode) throws com.f1j.util.InvalidArgumentException {
		getLock();
		try {
			return checkSheet(sheetNumber).isAllowed(allowCode);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the action is permitted across all sheets, i.e. whether the action isn't prevented on any sheet
	 * @param allowCode a protected workbook feature code
	 */
	@Override
	public boolean isAllowedSheetAction(int allowCode) {
		getLock();
		try {
			Action sheetView = action();
			// One sheet that disallows the code is enough to return false. If the action covers no
			// sheets, the result is true.
			for (sheetView.start(); sheetView.getNext(); ) {
				if (!sheetView.m_sheet.isAllowed(allowCode)) {
					return false;
				}
			}
			return true;
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether Enter moves down
	 */
	@Override
	public boolean isEnterMovesDown() {
		getLock();
		try {
			return sheetViewInfo().isEnterMovesDown();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether format painting is activated
	 */
	@Override
	public boolean isFormatPaintMode() {
		getLock();
		try {
			return controller().isFormatPaintMode();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the panes are frozen
	 */
	@Override
	public boolean isFrozenPanes() {
		getLock();
		try {
			return (m_ssView.getSheetViewInfo().isFrozenPanes());
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether iteration for resolving interdependent formulas is enabled
	 */
	@Override
	public boolean isIterationEnabled() {
		getLock();
		try {
			return book().isIterationEnabled();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the cell contains either the logical value TRUE or FALSE
	 */
	@Override
	public boolean isLogical() throws F1Exception {
		getLock();
		try {
			checkActiveCell();
			return sheetImpl().getLogical(
					getActiveRow(),
					getActiveCol(),
					true);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * True if logical
	 * @return whether the specified cell contains either the logical value TRUE or FALSE.
	 * @param row the zero-based row number of a cell
	 * @param col the zero-based column number of a cell
	 */
	@Override
	public boolean isLogical(int row, int col) throws F1Exception {
		Helpers.checkRowAndCol(row, col);
		getLock();
		try {
			return sheetImpl().getLogical(
					row,
					col,
					true);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the specified cell contains either the logical value TRUE or FALSE.
	 * @param sheetNumber the zero-based sheet number
	 * @param row the zero-based row number of a cell
	 * @param col the zero-based column number of a cell
	 */
	@Override
	public boolean isLogical(int sheetNumber, int row, int col) throws F1Exception {
		getLock();
		try {
			// This checkSheet overload receives the row and column too, so unlike isLogical(row,
			// col) there is no separate Helpers check first.
			return ((SheetImpl)checkSheet(sheetNumber, row, col)).getLogical(
					row, col, true);
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether Lotus evaluation is selected
	 */
	@Override
	public boolean isLotusEvaluation() {
		getLock();
		try {
			return sheet().isLotusEvaluation();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @see     #isSheetPasswordProtected
	 */
	@Override
    public boolean isPasswordProtected(int sheetNumber) throws F1Exception {
		try {
			// Runtime failures from the sheet lookup are rethrown as F1Exception, matching the
			// declared exception of this older method.
			return isSheetPasswordProtected(sheetNumber);
		}
		catch (RuntimeException e) {
			throw new F1Exception(e);
		}
	}


	/**
	 * @return whether the specified sheet is password protected
	 * @param sheetNumber the zero-based sheet number
	 */
	@Override
	public boolean isSheetPasswordProtected(int sheetNumber) throws com.f1j.util.InvalidArgumentException {
		getLock();
		try {
			return checkSheet(sheetNumber).isPasswordProtected();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether values are used in their displayed precision
	 */
	@Override
	public boolean isPrecisionAsDisplayed() {
		getLock();
		try {
			return book().isPrecisionAsDisplayed();
		}
		finally {
			releaseLock();
		}
	}


   /**
    * @return True if automatically numbering pages.
    */
	@Override
	public boolean isPrintAutoPageNumbering() {
		getLock();
		try {
			return printInfo().isAutoPageNumbering();
		}
		finally {
			releaseLock();
		}
	}


	@Override
	public void setPrintAutoPageNumbering(boolean automatic) {
		getLock();
		try {
			printInfo().setAutoPageNumbering(automatic);
			// Turning automatic numbering on resets the start page to 1. Turning it off leaves the
			// stored start page as it was.
			if (automatic) {
			   printInfo().setStartPageNumber(1);
			}
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether column headings are printed
	 */
	@Override
	public boolean isPrintColHeading() {
		getLock();
		try {
			return printInfo().isShowColHeading();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether gridlines are printed
	 */
	@Override
	public boolean isPrintGridLines() {
		getLock();
		try {
			return printInfo().isShowGridLines();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether printed pages are centered horizontally
	 */
	@Override
	public boolean isPrintHCenter() {
		getLock();
		try {
			return printInfo().isHCenter();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether pages are printed in landscape orientation
	 */
	@Override
	public boolean isPrintLandscape() {
		getLock();
		try {
			return printInfo().isLandscape();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether printing is left to right if print range spans multiple pages across and down
	 */
	@Override
	public boolean isPrintLeftToRight() {
		getLock();
		try {
			return printInfo().isLeftToRight();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether printing all colors as black
	 */
	@Override
	public boolean isPrintNoColor() {
		getLock();
		try {
			return printInfo().isNoColor();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether row headings are printed
	 */
	@Override
	public boolean isPrintRowHeading() {
		getLock();
		try {
			return printInfo().isShowRowHeading();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether fit to page printing is enabled.
	 *
	 */
	@Override
	public boolean isPrintScaleFitToPage() {
		getLock();
		try {
			return printInfo().isFitToPage();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether printed pages are centered vertically
	 */
	@Override
	public boolean isPrintVCenter() {
		getLock();
		try {
			return printInfo().isVCenter();
		}
		finally {
			releaseLock();
		}
	}


	/**
	 * @return whether the window is split
	 */
	@Override
	public boolean isSplitView() {
		getLock();
		try {
			SheetViewInfo sheetViewInfo = m_ssView.getSheetViewInfo();
			// Panes that are frozen without a split do not count as a split view, even when
			// isSplit() is true.
			return sheetViewInfo.isSplit() && !sheetViewInfo.isFrozenWithoutSplit();
		}
		finally {
			releaseLock();
		}
	}
}
