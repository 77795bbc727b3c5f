package com.f1j.ss;
import com.f1j.office.CompatibilityMode;
import com.f1j.ss.styles.Format;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import java.util.ArrayList;
import java.util.List;

/**
 * Model facade over one view. Each locked accessor takes the view's lock, works inside try and
 * releases in finally, so an exception from a lookup or a check cannot leave the lock held. Both
 * fields are transient, so default Java deserialization leaves them null until they are set again.
 */
public class BookModelImpl implements BookModel {
	transient View m_ssView;
	transient String m_fileName;

	/**
	 * Get the currently active worksheet pane.
	 *
	 * @return active pane number
	 */
	@Override
	public int getActivePane() {
		getLock();

		try {
			return m_ssView.getActivePane();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the active cell row.
	 *
	 * @return active cell row number (0-based)
	 */
	@Override
	public int getActiveRow() {
		getLock();

		try {
			return m_ssView.getActiveRow();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Retrieves the name of the application.
	 *
	 * @return the name of the application
	 */
	@Override
	public String getApplicationName() {
		getLock();

		try {
			return m_ssView.getGroup().getApplicationName();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the auto-fill data items of a bank.
	 *
	 * @param which auto-fill items bank number
	 * @return string containing auto-fill items
	 * @throws F1Exception
	 */
	@Override
	public String getAutoFillItems(int which) throws F1Exception {
		getLock();

		try {
			// The bank number is validated before the auto-filler is read, so a bad bank fails in
			// the check rather than in getItems.
			checkAutoFillItems(which);

			return book().getAutoFiller().getItems(which);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the number of auto-fill data items banks.
	 *
	 * @return number of auto-fill banks
	 */
	@Override
	public int getAutoFillItemsCount() {
		getLock();

		try {
			return book().getAutoFiller().getSize();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the Book object of the view.
	 *
	 * @return Book object
	 */
	@Override
	public Book getBook() {
		// Reads the view's book without taking the lock.
		return m_ssView.getBook();
	}

	/**
	 * Get reference to this BookModel.
	 *
	 * @return this BookModel
	 */
	@Override
	public BookModel getBookModelImpl() {
		return this;
	}

	/**
	 * Get the BookViewInfo Object.
	 *
	 * @return BookViewInfo Object
	 */
	@Override
	public BookViewInfo getBookViewInfo() {
		getLock();

		try {
			return m_ssView.getBookViewInfo();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get cell's applied cell format Object
	 * (combined with applied conditional formats).
	 *
	 * @param sheetNumber sheet number (0-based)
	 * @param row cell row number (0-based)
	 * @param col cell column number (0-based)
	 *
	 * @return CellFormat object containing cell's
	 *         applied format
	 * @throws F1Exception
	 */
	@Override
	public CellFormat getAppliedCellFormat(int sheetNumber, int row, int col)
		throws F1Exception
	{
		getLock();

		try {
			Sheet sheet = book().getSheet(sheetNumber);
			Cell cell = sheet.getCell(row, col);
			// addConditionalFormatting takes the cell's base format as input, so the base must be
			// built first; the returned format replaces it.
			Format fppvt = sheet.getTmpFormat(cell, row, col, 0);

			// The cast assumes the book hands out SheetImpl sheets; any other Sheet would throw
			// ClassCastException here.
			fppvt = ((SheetImpl)sheet).addConditionalFormatting(cell, row, col, fppvt);

			// The result is bound to this book and sheet before the combined format is copied into
			// it.
			CellFormat fp = new CellFormat(bookImpl());
			fp.setSheet((SheetImpl)sheet);
			fp.getFormat(fppvt, true);

			return fp;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get active cell/selection cell format.
	 *
	 * @param cellFormat object to receive format information
	 */
	@Override
	public void getCellFormat(CellFormat cellFormat) {
		getLock();

		try {
			cellFormat.getCellFormats(action());
		} catch (F1Exception e) {
			// With assertions disabled the F1Exception is dropped silently and cellFormat keeps
			// whatever it held before the call.
			assert Debug.logExceptionAndAssert(e);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the format of a range on the current sheet.
	 *
	 * @param cellFormat object to receive the format information
	 * @param row1 starting row coordinate (0-based)
	 * @param col1 starting column coordinate (0-based)
	 * @param row2 ending row coordinate (0-based)
	 * @param col2 ending column coordinate (0-based)
	 * @throws F1Exception
	 */
	@Override
	public void getCellFormat(CellFormat cellFormat, int row1, int col1, int row2, int col2)
		throws F1Exception
	{
		getLock();

		try {
			cellFormat.getCellFormats(sheetImpl(), row1, col1, row2, col2);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get cell format.
	 *
	 * @param cellFormat object to receive the format information
	 * @param sheet1 starting sheet number (0-based)
	 * @param row1 starting row coordinate (0-based)
	 * @param col1 starting column coordinate (0-based)
	 * @param sheet2 ending sheet number (0-based)
	 * @param row2 ending row coordinate (0-based)
	 * @param col2 ending column number (0-based)
	 * @throws F1Exception
	 */
	@Override
	public void getCellFormat(CellFormat cellFormat,
		int sheet1, int row1, int col1, int sheet2, int row2, int col2)
		throws F1Exception
	{
		getLock();

		try {
			cellFormat.getCellFormats(book(), sheet1, row1, col1, sheet2, row2, col2);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get active cell/selection cell format Object.
	 */
	@Override
	public CellFormat getCellFormat() {
		getLock();

		try {
			return new CellFormat(action());
		} catch (F1Exception e) {
			// On F1Exception this method returns null instead of throwing, and the exception is
			// logged only when assertions are enabled.
			assert Debug.logExceptionAndAssert(e);
		} finally {
			releaseLock();
		}

		return null;
	}

	/**
	 * Get cell format Object.
	 *
	 * @param sheet1 starting sheet number (0-based)
	 * @param row1 starting row coordinate (0-based)
	 * @param col1 starting column coordinate (0-based)
	 * @param sheet2 ending sheet number (0-based)
	 * @param row2 ending row coordinate (0-based)
	 * @param col2 ending column number (0-based)
	 *
	 * @return cell format object
	 *
	 * @throws F1Exception
	 */
	@Override
	public CellFormat getCellFormat(int sheet1, int row1, int col1,
		int sheet2, int row2, int col2)
		throws F1Exception
	{
		getLock();

		try {
			return book().getCellFormat(sheet1, row1, col1, sheet2, row2, col2);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get cell format Object.
	 *
	 * @param row1 starting row coordinate (0-based)
	 * @param col1 starting column coordinate (0-based)
	 * @param row2 ending row coordinate (0-based)
	 * @param col2 ending column number (0-based)
	 *
	 * @return cell format object
	 *
	 * @throws F1Exception
	 */
	@Override
	public CellFormat getCellFormat(int row1, int col1, int row2, int col2) throws F1Exception {
		getLock();

		try {
			// The current sheet number is used as both start and end sheet, so the range never
			// spans sheets.
			final int sheetNum = sheet().getSheetNumber();
			return book().getCellFormat(sheetNum, row1, col1, sheetNum, row2, col2);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get active cell's text.
	 *
	 * @return active cell's text
	 * @throws F1Exception
	 */
	@Override
	public String getCellText() throws F1Exception {
		getLock();

		try {
			// Requires at least one selection rather than an active cell, unlike getCol and
			// getFormattedText, which call checkActiveCell.
			checkAtLeastOneSelection();

			return sheet().getText(getActiveRow(), getActiveCol());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the clipboard contents.
	 *
	 * @return clipboard contents (entries)
	 * @throws F1Exception
	 */
	@Override
	public String getClip() throws F1Exception {
		// false requests entries; getClipValues passes true for values.
		return getClip(false);
	}

	/**
	 * Get the clipboard contents (values).
	 *
	 * @return clipboard contents (values)
	 * @throws F1Exception
	 */
	@Override
	public String getClipValues() throws F1Exception {
		return getClip(true);
	}

	/**
	 * Get the active cell column.
	 *
	 * @return active cell column number (0-based)
	 * @throws F1Exception
	 */
	@Override
	public int getCol() throws F1Exception {
		getLock();

		try {
			checkActiveCell();

			return getActiveCol();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get column outline level.
	 *
	 * @param col column number (0-based)
	 *
	 * @return column outline level
	 * @throws F1Exception
	 */
	@Override
	public int getColOutlineLevel(int col) throws F1Exception {
		// The column is validated before locking, so a bad column throws without the lock ever
		// being taken. The same order holds in the other column and row getters.
		Helpers.checkCol(col);

		getLock();

		try {
			return sheet().getColOutlineLevel(col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get column text.
	 *
	 * @param col column number (0-based)
	 *
	 * @return column text
	 * @throws F1Exception
	 */
	@Override
	public String getColText(int col) throws F1Exception {
		Helpers.checkCol(col);

		getLock();

		try {
			return sheet().getColText(col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get column width.
	 *
	 * @param col column number (0-based)
	 *
	 * @return column width
	 * @throws F1Exception
	 */
	@Override
	public int getColWidth(int col) throws F1Exception {
		Helpers.checkCol(col);

		getLock();

		try {
			return sheet().getColWidth(col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get column width in twips (1/1440th of an inch).
	 *
	 * @param col column number (0-based)
	 *
	 * @return column width in twips (1/1440th of an inch)
	 * @throws F1Exception
	 */
	@Override
	public int getColWidthTwips(int col) throws F1Exception {
		Helpers.checkCol(col);

		getLock();

		try {
			int width = sheet().getColWidth(col);

			// Widths stored in character units are converted; widths already kept in twips pass
			// through unchanged.
			if (!book().isColWidthInTwips()) {
				width = charWidthToTwips(width);
			}

			return width;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get column width units.
	 *
	 * @return column width units
	 */
	@Override
	public short getColWidthUnits() {
		getLock();

		try {
			return book().getColWidthUnits();
		} finally {
			releaseLock();
		}
	}

	/**
	 * @return the compatibility mode of the book
	 */
	@Override
	public CompatibilityMode getCompatibilityMode() {
		getLock();
		try {
			return book().getCompatibilityMode();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Copy the areas of an area array into a plain array (called by getConditionalFormats)
	 *
	 * @param areaArray the array of cell ranges
	 * @return plain array of the cell ranges
	 */
	private TAreaConst[] getAreaArray(TArea.Array areaArray) {
		// Exactly size entries are copied, so the result has no trailing slots whatever the length
		// of the backing array. That array must hold at least size entries or arraycopy throws. An
		// empty area list gives a zero-length array.
		final int size = areaArray.getSize();
		TAreaConst areas[] = new TAreaConst[size];
		System.arraycopy(areaArray.getObjects(), 0, areas, 0, size);
		return areas;
	}

	/**
	 * Returns an array of conditional formats in the selection area.
	 *
	 * @return Array of conditional formats for the cell ranges
	 * @throws F1Exception
	 */
	@Override
	public ConditionalFormat[] getConditionalFormats() throws F1Exception {
		getLock();

		try {
			checkAtLeastOneSelection();

			// The selection's areas are copied into a plain array before the sheet is queried.
			TAreaConst areas[] = getAreaArray(selection().getAreas());
			return sheet().getConditionalFormats(areas);
		} finally {
			releaseLock();
		}
	}

	/**
	 * @see Sheet#getDefaultColWidth()
	 */
	@Override
	public int getDefaultColWidth() {
		getLock();

		try {
			return sheet().getDefaultColWidth();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get default font name.
	 *
	 * @return default font name
	 */
	@Override
	public String getDefaultFontName() {
		getLock();

		try {
			return book().getDefaultFont().getName();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get default font size in twips (1/1440th of inch),
	 * font size can be obtained by dividing this value by 20.
	 *
	 * @return default font size in twips (1/1440th of inch)
	 */
	@Override
	public int getDefaultFontSize() {
		getLock();

		try {
			// Twips are twentieths of a point: 240 means 12-point and 200 means 10-point.
			return book().getDefaultFont().getHeightTwips();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get default font char set.
	 *
	 * @return default font char set
	 */
	public int getDefaultFontCharSet() {
		getLock();

		try {
			return book().getDefaultFont().getCharSet();
		} finally {
			releaseLock();
		}
	}

	/**
	 * @see Sheet#getDefaultRowHeight()
	 */
	@Override
	public int getDefaultRowHeight() {
		getLock();

		try {
			return sheet().getDefaultRowHeight();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get defined name. (en-US format)
	 *
	 * @param name defined name
	 * @return defined name
	 * @throws F1Exception
	 */
	@Override
	public String getDefinedName(String name) throws F1Exception {
		getLock();

		try {
			// The name is resolved relative to the active cell, so a definition with relative
			// references reads differently as the active cell moves.
			return book().getDefinedName(name, getActiveRow(), getActiveCol());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get defined name.
	 *
	 * @param num defined name number (1-based)
	 * @return defined name
	 * @throws F1Exception
	 */
	@Override
	public String getDefinedName(int num) throws F1Exception {
		getLock();

		try {
			// Names are numbered from 1 for callers but stored from 0. With a count of 3, num 3
			// reads index 2, while 0 or 4 throws InvalidArgumentException.
			if (num > 0 && num <= book().getDefinedNameCount()) {
				final DefinedName defName = bookImpl().getDefinedName(num - 1);
				String definedName = defName.getName();
				final SheetImpl sheet = defName.m_sheet;

				// A sheet-scoped name is qualified with its sheet name and "!", as in
				// "Sheet2!Total"; a book-level name is returned bare.
				if (sheet != null) {
					definedName = sheet.getName() + "!" + definedName;
				}

				return definedName;
			} else {
				throw new com.f1j.util.InvalidArgumentException();
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get all Defined names en-us format,
	 * internal names are filtered out.
	 *
	 * @return a list of defined names
	 */
	public List<String> getDefinedNameList() {
		// No outer lock is taken. Each getDefinedNameCount and getDefinedName call locks on its
		// own, and the count is reread on every pass, so names added or removed meanwhile change
		// how far the loop runs.
		ArrayList<String> result = new ArrayList<String>(getDefinedNameCount());

		for (int i = 1; i <= getDefinedNameCount(); i++) {
			try {
				// Names hidden from the dialog and virtual names are left out. A name whose lookup
				// fails is skipped, and it is logged only when assertions are enabled.
				if (isShowDefinedNameInDlg(i) && !isVirtualDefinedName(i)) {
					result.add(getDefinedName(i));
				}
			} catch (F1Exception e) {
				assert getLogger().logException(e);
			}
		}

		return result;
	}

	/**
	 * Get number of defined names.
	 *
	 * @return number of defined names
	 */
	@Override
	public int getDefinedNameCount() {
		getLock();

		try {
			return book().getDefinedNameCount();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get defined name definition in localized format.
	 *
	 * @param name defined name
	 * @return defined name definition in localized format
	 * @throws F1Exception
	 */
	@Override
	public String getDefinedNameLocal(String name) throws F1Exception {
		getLock();

		try {
			final DefinedName definedName = bookImpl().findDefinedName(name);

			// An unknown name throws exception code 6 rather than returning null.
			if (definedName == null) {
				throw new F1Exception((short) 6);
			}
			// The definition is rendered relative to the active cell, using the group's localized
			// locale info.
			return definedName.getFormula(bookImpl(), getActiveRow(), getActiveCol(),
				bookImpl().getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get DrawingModel instance.
	 *
	 * @return drawing model instance
	 */
	@Override
	public DrawingModel getDrawing() {
		getLock();

		try {
			// The drawing model's API object is cast to DrawingModel.
			return (DrawingModel)getDrawingModelImpl().getAPI();
		} finally {
			releaseLock();
		}
	}
	/**
	 * Get a cell text or entry (en-US format).
	 *
	 * @param row cell row number (0-based)
	 * @param col cell column number (0-based)
	 *
	 * @return text or entry (en-US) of the requested cell,
	 *         regardless of cell type it is returned in
	 *         string format.
	 *
	 * @throws SelectionException
	 * @throws F1Exception
	 *
	 */
	@Override
	public String getEntry(int row, int col)
		throws SelectionException, F1Exception
	{
		getLock();

		try {
			return getEntry(sheet(), row, col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the active cell range's entries.
	 *
	 * @return a string containing entries
	 * @throws SelectionException
	 * @throws F1Exception
	 */
	@Override
	public String getEntry() throws SelectionException, F1Exception {
		getLock();
		try {
			// Reads the view's active cell range rather than the selection areas.
			return m_ssView.getActiveCellRange().getEntry();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a cell text or entry (en-US format).
	 *
	 * @param sheetNum sheet number (0-based)
	 * @param row cell row number (0-based)
	 * @param col cell column number (0-based)
	 *
	 * @return text or entry (en-US) of the requested cell,
	 *         regardless of cell type it is returned in
	 *         string format.
	 *
	 * @throws SelectionException
	 * @throws F1Exception
	 */
	@Override
	public String getEntry(int sheetNum, int row, int col)
		throws SelectionException, F1Exception
	{
		getLock();

		try {
			return getEntry(checkSheet(sheetNum), row, col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a range of cells' entries (en-US format).
	 *
	 * @param address range address, eg: A1:B4
	 * @return a string containing the range's entries
	 *
	 * @throws InvalidArgumentException
	 * @throws SelectionException
	 * @throws F1Exception
	 */
	@Override
	public String getEntry(String address)
		throws SelectionException, InvalidArgumentException, F1Exception
	{
		getLock();

		try {
			return getAPIRange(address).getEntry();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the file name of the currently open spreadsheet.
	 *
	 * @return file name of currently open spreadsheet
	 */
	@Override
	public String getFileName() {
		// Returns the stored name without taking the lock.
		return m_fileName;
	}

	/**
	 * Get number format for active cell / selection.
	 * (BookModel should have at least one lock in place
	 * prior to get() and next() calls).
	 *
	 * @return first NumberFormat bean if successful, null if no formats.
	 */
	@Override
	public NumberFormat getFirstNumberFormat() throws F1Exception {
		// Unlike the other getters this does not take the lock itself, because the iteration spans
		// several calls. The caller must hold it across getFirstNumberFormat and every
		// getNextNumberFormat, otherwise exception code 47 is thrown.
		if (!hasLock()) {
			throwException((short) 47);
		}

		// A fresh format object is advanced once, so the result is null when the active cell or
		// selection yields no format.
		return getNextNumberFormat(new NumberFormat(m_ssView));
	}

	/**
	 * Get the first graphic object on the sheet
	 *
	 * @return the first graphical object on the drawing sheet
	 */
	@Override
	public GRObject getFirstObject() {
		getLock();

		try {
			return sheet().getFirstGRObject();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get fixed column split coordinate.
	 *
	 * @return fixed column horizontal split coordinate
	 */
	@Override
	public int getFixedCol() {
		getLock();

		try {
			return sheetViewInfo().getFixedCol1();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get number of fixed columns.
	 *
	 * @return number of fixed columns
	 */
	@Override
	public int getFixedCols() {
		getLock();

		try {
			return sheetViewInfo().getFixedCols();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get fixed row split coordinate.
	 *
	 * @return fixed row vertical split coordinate
	 */
	@Override
	public int getFixedRow() {
		getLock();

		try {
			return sheetViewInfo().getFixedRow1();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get number of fixed rows.
	 *
	 * @return number of fixed rows
	 */
	@Override
	public int getFixedRows() {
		getLock();

		try {
			return sheetViewInfo().getFixedRows();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a cell edit text in default worksheet.
	 * Returns Text that is "formatted" according to the
	 * cell's number format.
	 *
	 * @param row cell row number (0-based)
	 * @param col cell column number (0-based)
	 *
	 * @return edit string
	 * @throws F1Exception
	 */
	@Override
	public String getFormattedText(int row, int col) throws F1Exception {
		getLock();

		try {
			return getFormattedText(sheet(), row, col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a cell edit text.
	 * Returns Text that is "formatted" according to the
	 * cell's number format.
	 *
	 * @param sheetNum sheet number (0-based)
	 * @param row cell row number (0-based)
	 * @param col cell column number (0-based)
	 *
	 * @return edit string
	 * @throws F1Exception
	 */
	@Override
	public String getFormattedText(int sheetNum, int row, int col) throws F1Exception {
		getLock();

		try {
			return getFormattedText(checkSheet(sheetNum), row, col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get active cell edit text.
	 * Returns Text that is "formatted" according to the
	 * cell's number format.
	 *
	 * @return cell edit text
	 * @throws F1Exception
	 */
	@Override
	public String getFormattedText() throws F1Exception {
		getLock();

		try {
			checkActiveCell();

			return getFormattedText(sheet(), getActiveRow(), getActiveCol());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get active cell formula (en-US format).
	 *
	 * @return Get active cell formula (en-US format).
	 * @throws F1Exception
	 */
	@Override
	public String getFormula() throws F1Exception {
		getLock();

		try {
			checkActiveCell();

			// Differs from getFormulaLocal only in the locale info passed: this form takes the
			// argument and gives the en-US text, while the local form uses the no-argument locale
			// info.
			return sheetImpl().getFormula(getActiveRow(), getActiveCol(),
				getBook().getGroup().getBasicLocaleInfo(536870912));
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a cell's contents as a formula (en-US format).
	 * If or not cell's contents is a formula is irrelevant.
	 *
	 * @return formula
	 * @throws F1Exception
	 */
	@Override
	public String getFormula(int row, int col) throws F1Exception {
		getLock();

		try {
			return getFormula(sheet(), row, col, getBook().getGroup().getBasicLocaleInfo(536870912));
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a cell's contents as a formula (en-US format).
	 * If or not cell's contents is a formula is irrelevant.
	 *
	 * @return formula
	 * @throws F1Exception
	 */
	@Override
	public String getFormula(int sheetNum, int row, int col) throws F1Exception {
		getLock();

		try {
			return getFormula(checkSheet(sheetNum), row, col, getBook().getGroup().getBasicLocaleInfo(536870912));
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a cell's contents as a formula (localized format).
	 * If or not cell's contents is a formula is irrelevant.
	 *
	 * @return formula
	 * @throws F1Exception
	 */
	@Override
	public String getFormulaLocal(int row, int col) throws F1Exception {
		getLock();

		try {
			return getFormula(sheet(), row, col, getBook().getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get a cell's contents as a formula (localized format).
	 * If or not cell's contents is a formula is irrelevant.
	 *
	 * @return formula
	 * @throws F1Exception
	 */
	@Override
	public String getFormulaLocal(int sheetNum, int row, int col) throws F1Exception {
		getLock();

		try {
			return getFormula(checkSheet(sheetNum), row, col, getBook().getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the active cell formula (localized format).
	 *
	 * @return active cell formula (localized format)
	 * @throws F1Exception
	 */
	@Override
	public String getFormulaLocal() throws F1Exception {
		getLock();

		try {
			checkActiveCell();

			return sheetImpl().getFormula(getActiveRow(), getActiveCol(),
				getBook().getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get group name containing the loaded book.
	 *
	 * @return group name
	 */
	@Override
	public String getGroup() {
		getLock();

		try {
			return book().getGroupName();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get header row height.
	 *
	 * @return header row height
	 */
	@Override
	public int getHeaderHeight() {
		getLock();

		try {
			return sheet().getHeaderHeight();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get header column width.
	 *
	 * @return header column width
	 */
	@Override
	public int getHeaderWidth() {
		getLock();

		try {
			return sheet().getHeaderWidth();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get maximum number of iteration loops.
	 *
	 * @return maximum number of iteration loops
	 */
	@Override
	public int getIterationMax() {
		getLock();

		try {
			return book().getIterationMax();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get max delta for circular reference iteration.
	 *
	 * @return max delta for circular reference iteration
	 */
	@Override
	public double getIterationMaxChange() {
		getLock();

		try {
			return book().getIterationMaxChange();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get last occupied column for any row on the
	 * current worksheet.
	 *
	 * @return last occupied column for any row on the
	 *         current worksheet (0-based)
	 */
	@Override
	public int getLastCol() {
		getLock();

		try {
			return sheet().getLastCol();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the last used column for a given row.
	 *
	 * @param row row number (0-based)
	 *
	 * @return the last used column for a given row
	 *
	 * @throws F1Exception
	 */
	@Override
	public int getLastColForRow(int row) throws F1Exception {
		Helpers.checkRow(row);

		getLock();

		try {
			return sheet().getLastColForRow(row);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get last occupied row on the current worksheet.
	 *
	 * @return last occupied row on the current worksheet (0-based)
	 */
	@Override
	public int getLastRow() {
		getLock();

		try {
			return sheet().getLastRow();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get leftmost column in the active pane.
	 *
	 * @return leftmost column in the active pane
	 * @throws F1Exception
	 */
	@Override
	public int getLeftCol() throws F1Exception {
		getLock();

		try {
			return m_ssView.getLeftCol();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get leftmost column in the requested pane.
	 *
	 * @param pane pane number
	 *
	 * @return leftmost column in the specified pane (0-based)
	 * @throws F1Exception
	 */
	@Override
	public int getLeftCol(int pane) throws F1Exception {
		getLock();

		try {
			// The pane number is validated under the lock before its left column is read.
			checkPane(pane);

			return m_ssView.getLeftCol(pane);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Lock internals at convenience of caller and
	 * prevent external access.
	 */
	@Override
	public void getLock() {
		// The lock is the view's own; this model keeps no lock state. Methods such as getCellText
		// and getFormattedText call getActiveRow and getActiveCol while already holding it, so it
		// must be reentrant or those calls would deadlock.
		m_ssView.getLock();
	}

	/**
	 * Get maximum column index.
	 *
	 * @return maximum column index
	 */
	@Override
	public int getMaxCol() {
		getLock();

		try {
			return sheetViewInfo().getMaxCol();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get maximum row index.
	 *
	 * @return maximum row index
	 */
	@Override
	public int getMaxRow() {
		getLock();

		try {
			return sheetViewInfo().getMaxRow();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get minimum column index.
	 *
	 * @return minimum column index
	 */
	@Override
	public int getMinCol() {
		getLock();

		try {
			return sheetViewInfo().getMinCol();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get minimum row index.
	 *
	 * @return minimum row index
	 */
	@Override
	public int getMinRow() {
		getLock();

		try {
			return sheetViewInfo().getMinRow();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get mouse handler mode.
	 * Only valid if the book contains drawing information.
	 *
	 * @return mouse handler mode, 0 when not in drawing mode,
	 *         otherwise derived from the drawing mode shape
	 */
	@Override
	public short getMode() {
		getLock();

		try {
			// The || short-circuits, so drawing mode is only asked for when the book has a
			// drawing.
			if (!hasDrawing() || !getDrawingModelImpl().isDrawingMode()) {
				return 0;
			}

			// The drawing shape is remapped, not passed through: 0 gives 2, 1 gives 3, 2 gives 1
			// and 3 gives 6. An unknown shape fails the assertion when assertions are on and
			// otherwise reports 0, the same as not drawing.
			switch (getDrawingModelImpl().getDrawingModeShape()) {
			case 0:
				return 2;

			case 1:
				return 3;

			case 2:
				return 1;

			case 3:
				return 6;

			default:
				assert false;
				return 0;
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get next column page break.
	 *
	 * @param col column index (0-based)
	 *
	 * @return next column page break (0-based)
	 *
	 * @throws F1Exception failure reason is reported in this exception
	 */
	@Override
	public int getNextColPageBreak(int col) throws F1Exception {
		Helpers.checkCol(col);

		getLock();

		try {
			return printInfo().getColBreaks().getNextBreak(col);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Iterate to next number format in the active cell/range of selected cells.
	 *
	 * @param fp previously obtained format object
	 *
	 * @return next NumberFormat object if successful, null if no more formats.
	 *
	 * @throws F1Exception
	 */
	@Override
	public NumberFormat getNextNumberFormat(NumberFormat fp) throws F1Exception {
		// Same lock precondition as getFirstNumberFormat, so this may be called only while the
		// caller holds the lock.
		if (!hasLock()) {
			throwException((short) 47);
		}

		// Returns the same object moved forward, not a new one; null marks the end, so a loop
		// stops on the first null.
		return fp.next() ? fp : null;
	}

	/**
	 * Get the read results.
	 *
	 * @return read results
	 */
	@Override
	public ReadResults getReadResults() {
		getLock();

		try {
			return bookImpl().getReadResults();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get next row page break.
	 *
	 * @param row row index (0-based)
	 *
	 * @return next row page break (0-based)
	 *
	 * @throws F1Exception failure reason is reported in this exception
	 */
	@Override
	public int getNextRowPageBreak(int row) throws F1Exception {
		Helpers.checkRow(row);

		getLock();

		try {
			return printInfo().getRowBreaks().getNextBreak(row);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get cell numeric value.
	 *
	 * @param sheetNum sheet number (0-based)
	 * @param row cell row number (0-based)
	 * @param col cell column number (0-based)
	 *
	 * @return cell value
	 * @throws F1Exception failure reason is reported in this exception
	 */
	@Override
	public double getNumber(int sheetNum, int row, int col) throws F1Exception {
		// Row and column are checked before the lock; the sheet number is checked later, inside
		// it, by checkSheet.
		Helpers.checkRowAndCol(row, col);
		getLock();
		try {
			// The cast assumes checkSheet returns a SheetImpl.
			final SheetImpl sheet = (SheetImpl) checkSheet(sheetNum);
			return sheet.getNumber(row, col, true);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get cell numeric value.
	 *
	 * @param row cell row number (0-based)
	 * @param col cell column number (0-based)
	 *
	 * @return cell value
	 * @throws F1Exception failure reason is reported in this exception
	 */
	@Override
	public double getNumber(int row, int col) throws F1Exception {
		Helpers.checkRowAndCol(row, col);
		getLock();
		try {
			return sheetImpl().getNumber(row, col, true);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get active cell numeric value.
	 *
	 * @return active cell value
	 *
	 * @throws F1Exception
	 */
	@Override
	public double getNumber() throws F1Exception {
		getLock();

		try {
			checkActiveCell();

			return sheetImpl().getNumber(getActiveRow(), getActiveCol(), true);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get number of worksheets in the workbook.
	 *
	 * @return number of worksheets
	 */
	@Override
	public int getNumSheets() {
		getLock();

		try {
			return book().getSheetCount();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the graphics object with a given name.
	 *
	 * @param objectName the name of the object
	 *
	 * @return the graphics object with the given name
	 */
	@Override
	public GRObject getObject(String objectName) {
		getLock();

		try {
			return sheet().getGRObject(objectName);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the graphics object with a given index.
	 *
	 * @param index the index of the object
	 *
	 * @return the graphics object with the given index
	 */
	@Override
	public GRObject getObject(int index) {
		getLock();

		try {
			return sheet().getGRObject(index);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get palette color value.
	 *
	 * @param index palette color index
	 *
	 * @return color value if successful
	 * @throws F1Exception
	 */
	@Override
	public int getPaletteRGB(int index) throws F1Exception {
		getLock();

		try {
			// Caller indices are shifted by 8 before reading the palette: index 0 reads entry 8
			// and index 3 reads entry 11.
			return bookImpl().getPalette().getRGB(8+index);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get polygon edit mode, which is always 0.
	 */
	@Override
	public short getPolyEditMode() {
		getLock();
		// Nothing here can throw, so the lock is released without try and finally; the result is
		// always 0.
		short my = 0;
		releaseLock();
		return my;
	}

	/**
	 * Get worksheet print area.
	 *
	 * @return worksheet print area (en-US formatted definition)
	 * @throws F1Exception
	 */
	@Override
	public String getPrintArea() throws F1Exception {
		getLock();

		try {
			return bookImpl().getPrintArea(sheetImpl(),
				getBook().getGroup().getBasicLocaleInfo(536870912));
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get worksheet print area.
	 *
	 * @return worksheet print area (localized format)
	 * @throws F1Exception
	 */
	@Override
	public String getPrintAreaLocal() throws F1Exception {
		getLock();

		try {
			return bookImpl().getPrintArea(sheetImpl(), getBook().getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer bottom margin.
	 *
	 * @return printer bottom margin
	 */
	@Override
	public double getPrintBottomMargin() {
		getLock();

		try {
			return printInfo().getBottomMargin();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer footer text.
	 *
	 * @return printer footer text
	 */
	@Override
	public String getPrintFooter() {
		getLock();

		try {
			return printInfo().getFooter();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer footer margin.
	 *
	 * @return printer footer margin
	 */
	@Override
	public double getPrintFooterMargin() {
		getLock();

		try {
			return printInfo().getFooterMargin();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer header text.
	 *
	 * @return printer header text
	 */
	@Override
	public String getPrintHeader() {
		getLock();

		try {
			return printInfo().getHeader();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer header margin.
	 *
	 * @return printer header margin
	 */
	@Override
	public double getPrintHeaderMargin() {
		getLock();

		try {
			return printInfo().getHeaderMargin();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer left margin.
	 *
	 * @return printer left margin
	 */
	@Override
	public double getPrintLeftMargin() {
		getLock();

		try {
			return printInfo().getLeftMargin();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the number of copies in a print job.
	 *
	 * @return number of copies to be printed
	 */
	@Override
	public int getPrintNumberOfCopies() {
		getLock();

		try {
			return printInfo().getNumCopies();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer paper size.
	 *
	 * @return printer paper size
	 */
	@Override
	public short getPrintPaperSize() {
		getLock();

		try {
			return printInfo().getPaperSize();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer paper height.
	 *
	 * @return printer paper height
	 */
	@Override
	public int getPrintPaperHeight() {
		getLock();

		try {
			return printInfo().getPaperHeight();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer paper width.
	 *
	 * @return printer paper width
	 */
	@Override
	public int getPrintPaperWidth() {
		getLock();

		try {
			return printInfo().getPaperWidth();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer right margin.
	 *
	 * @return printer right margin
	 */
	@Override
	public double getPrintRightMargin() {
		getLock();

		try {
			return printInfo().getRightMargin();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer scale, the returned value defines
	 * what percentage of the spreadsheet gets printed.
	 *
	 * @return printer scale
	 */
	@Override
	public int getPrintScale() {
		getLock();

		try {
			return printInfo().getScale();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get print fit pages horizontal.
	 *
	 * @return print fit pages horizontal
	 */
	@Override
	public int getPrintScaleFitHPages() {
		getLock();

		try {
			return printInfo().getFitWidth();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get print fit pages vertical.
	 *
	 * @return print fit pages vertical
	 */
	@Override
	public int getPrintScaleFitVPages() {
		getLock();

		try {
			return printInfo().getFitHeight();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the starting page number for this sheet.
	 *
	 * @return the starting page number
	 */
	@Override
	public int getPrintStartPageNumber() {
		getLock();
		try {
			return printInfo().getStartPageNumber();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the starting page number; a number greater than 1
	 * turns off automatic page numbering.
	 *
	 * @param pageNumber desired starting page number
	 * @throws F1Exception
	 */
	@Override
	public void setPrintStartPageNumber(int pageNumber) throws F1Exception {
		getLock();
		try {
			// The start number is stored before automatic numbering is switched off.
			printInfo().setStartPageNumber(pageNumber);
			// Only a start above 1 turns automatic numbering off. A value of 1 or less leaves that
			// setting as it was and never turns it back on.
			if (pageNumber > 1) {
				printInfo().setAutoPageNumbering(false);
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the print titles selected on the current worksheet.
	 *
	 * @return print titles selected on the current worksheet (en-US format)
	 * @throws F1Exception
	 */
	@Override
	public String getPrintTitles() throws F1Exception {
		getLock();

		try {
			return bookImpl().getPrintTitles(sheetImpl(), getBook().getGroup().getBasicLocaleInfo(536870912));
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the print titles selected on the current worksheet.
	 *
	 * @return print titles selected on the current worksheet
	 *         (localized format)
	 * @throws F1Exception
	 */
	@Override
	public String getPrintTitlesLocal() throws F1Exception {
		getLock();

		try {
			return bookImpl().getPrintTitles(sheetImpl(), getBook().getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get printer top margin.
	 *
	 * @return printer top margin
	 */
	@Override
	public double getPrintTopMargin() {
		getLock();

		try {
			return printInfo().getTopMargin();
		} finally {
			releaseLock();
		}
	}

}
