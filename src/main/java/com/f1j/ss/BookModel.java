/*
 * Declares the contract for a spreadsheet workbook model: cell values and formulas, formatting,
 * selection and editing, sheet and view layout, printing, reading and writing files, streams,
 * blobs and URLs, protection, and access to report, pivot and data-range objects. Callers stay
 * typed against this interface and get instances only through the nested Factory, each of whose
 * methods delegates to BookModelImpl. Most operations come as overload families that differ only
 * in whether a sheet index, a cell rectangle given by two corners, a cell-reference string, or no
 * location is passed. Many methods declare com.f1j.util.F1Exception, so callers must catch or
 * propagate it.
 */
package com.f1j.ss;

import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.office.CompatibilityMode;
import com.f1j.ss.datarange.DataRange;
import com.f1j.ss.datarange.DataRangeModel;
import com.f1j.ss.filter.AutoFilter;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.UnsupportedFeatureException;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Every implementation must also satisfy Constants and ViewContainer; the abstract modifier here
 * and on each method is implied for interface members and has no effect.
 */
public abstract interface BookModel extends Constants, ViewContainer {
	/**
	 * The four result codes are separate single bits (1, 2, 4, 8), so they can be OR-ed into one
	 * mask and tested with &: YES | NO gives 12, 12 & YES is 4 and 12 & CANCEL is 0. Interface
	 * fields are implicitly public static final, so these are compile-time constants copied into
	 * calling classes when they are compiled.
	 */
	public static final short OK = 1;
	public static final short CANCEL = 2;
	public static final short YES = 4;
	public static final short NO = 8;

	/**
	 * Page breaks come in three forms: by column, by row (addRowPageBreak), and a no-argument form
	 * that takes no position, so any position it uses must come from the model's own state;
	 * removeColPageBreak, removeRowPageBreak and removePageBreak mirror them.
	 */
	public abstract void addColPageBreak(int col) throws F1Exception;

	/**
	 * The cell rectangle is given by sheet plus two corners, followed by the link address, an int
	 * type code and a tool-tip string. The two exceptions named here are the com.f1j.util classes;
	 * the unqualified AccessDeniedException and InvalidArgumentException used by deleteSheet,
	 * editPaste and setSelection are different types, because this file imports neither
	 * com.f1j.util class, so catch blocks must name the right one.
	 */
	public abstract void addHyperlink(int sheet, int row1, int col1, int row2, int col2, String address,
			int type, String toolTip) throws com.f1j.util.AccessDeniedException, com.f1j.util.InvalidArgumentException,
			F1Exception;

	/**
	 * Drawing objects are placed by a box of two double corner coordinates, unlike the int row and
	 * column indices used for cells; the same (x1, y1, x2, y2) shape is taken by addPicture,
	 * addPolygon and objectPosToPixels/objectPosToTwips.
	 */
	public abstract GRObject addObject(short type, double x1, double y1, double x2,
			double y2) throws F1Exception;

	public abstract void addPageBreak() throws F1Exception;

	/**
	 * Picture content is passed either as raw bytes here or as a URL in the next overload; both
	 * return the new GRObject so the caller can select, print or remove it later.
	 */
	public abstract GRObject addPicture(double x1, double y1, double x2, double y2,
			byte[] data) throws F1Exception;

	public abstract GRObject addPicture(double x1, double y1, double x2, double y2,
			URL url) throws F1Exception;

	/**
	 * Only this shape method declares UnsupportedFeatureException, so a caller adding polygons
	 * must be ready for an implementation that refuses them; the closed flag is passed alongside
	 * the vertex array.
	 */
	public abstract GRObject addPolygon(double x1, double y1, double x2, double y2,
			Point[] points, boolean closed) throws UnsupportedFeatureException, F1Exception;

	public abstract void addRowPageBreak(int row) throws F1Exception;

	/**
	 * Selection can be extended either with a cell rectangle, which may throw F1Exception, or with
	 * a drawing object, which declares no checked exception.
	 */
	public abstract void addSelection(int row1, int col1, int row2, int col2) throws F1Exception;

	public abstract void addSelection(GRObject object);

	/**
	 * Three attach overloads take a Book, another BookModel, or a workbook name; only the name
	 * form declares F1Exception, so only it can fail with a checked error.
	 */
	public abstract void attach(Book book);

	public abstract void attach(BookModel bookModel);

	public abstract void attach(String workbookName) throws F1Exception;

	public abstract void autoFreezePanes() throws F1Exception;

	public abstract void autoSplitView(boolean horizontal, boolean vertical) throws F1Exception;

	/**
	 * These capability queries return booleans and declare no checked exceptions, so a caller can
	 * ask them before invoking editCut, editCopy or editPaste, which do declare exceptions.
	 */
	public abstract void cancelClipboard();

	public abstract void cancelEdit();

	public abstract boolean canEditCut();

	public abstract boolean canEditCopy();

	public abstract boolean canEditPaste();

	public abstract boolean canEditPasteSpecial();

	/**
	 * Converts between character-width units and twips (1/1440 inch); twipsToCharWidth is the
	 * reverse direction, and both take and return int, so any fractional part is lost.
	 */
	public abstract int charWidthToTwips(int charWidth) throws F1Exception;

	/**
	 * checkRecalc declares no exception, while recalc throws F1Exception; the automatic mode is
	 * read and set through isAutoRecalc and setAutoRecalc.
	 */
	public abstract void checkRecalc();

	/**
	 * The short clearType selects what to clear; its codes are not defined in this interface.
	 */
	public abstract void clearRange(int row1, int col1, int row2, int col2, short clearType) throws F1Exception;

	/**
	 * copyAll takes the workbook to copy from as a BookModel, while copyAllToBook names a Book as
	 * the destination, so the two calls move data in opposite directions relative to this model.
	 */
	public abstract void copyAll(BookModel source) throws F1Exception;

	public abstract void copyAllToBook(Book book) throws F1Exception;

	/**
	 * Both array copies are void and take a caller-supplied double[][]; for copyDataToArray the
	 * only way values reach the caller is by being written into that array, so the caller must
	 * allocate it before the call.
	 */
	public abstract void copyDataFromArray(int sheet, int row1, int col1, int row2, int col2,
			double[][] data) throws F1Exception;

	public abstract void copyDataToArray(int sheet, int row1, int col1, int row2, int col2,
			double[][] data) throws F1Exception;

	/**
	 * In every copyRange overload the destination coordinates come first, then the source
	 * BookModel, then the source coordinates; swapping the groups compiles without error because
	 * all are ints. The sheet-less forms omit both sheet indices, and the short copyType forms add
	 * a selector whose codes are not defined here.
	 */
	public abstract void copyRange(int dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2, BookModel source,
			int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2) throws F1Exception;

	public abstract void copyRange(int dstRow1, int dstCol1, int dstRow2, int dstCol2, BookModel source,
			int srcRow1, int srcCol1, int srcRow2, int srcCol2) throws F1Exception;

	public abstract void copyRange(int dstRow1, int dstCol1, int dstRow2, int dstCol2, BookModel source,
			int srcRow1, int srcCol1, int srcRow2, int srcCol2, short copyType) throws F1Exception;

	public abstract void copyRange(int dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2, BookModel source,
			int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2, short copyType) throws F1Exception;

	/**
	 * Auto-fill lists are addressed by int index, with getAutoFillItemsCount giving the count,
	 * getAutoFillItems and setAutoFillItems reading and writing one entry as a String, and this
	 * method removing one.
	 */
	public abstract void deleteAutoFillItems(int index) throws F1Exception;

	/**
	 * Defined names are removed by name; they are read by name or by index (with
	 * getDefinedNameCount bounding the index), and the Local variants take and return text in a
	 * local formula syntax rather than the default one.
	 */
	public abstract void deleteDefinedName(String name) throws F1Exception;

	/**
	 * The short shiftType tells which way remaining cells move to fill the gap; insertRange takes
	 * the same rectangle-plus-shift shape, and editDelete and editInsert take only the shift,
	 * leaving the area to the model's state.
	 */
	public abstract void deleteRange(int row1, int col1, int row2, int col2, short shiftType)
			throws F1Exception;

	/**
	 * deleteSheets and insertSheets take a start index and count; deleteSheet() with no argument
	 * and deleteSheet(Range) declare the unqualified exception types, not the com.f1j.util ones.
	 */
	public abstract void deleteSheets(int sheet, int count) throws F1Exception;

	public abstract void deleteSheet() throws SelectionException, com.f1j.util.InvalidArgumentException, AccessDeniedException;

	public abstract void deleteSheet(Range range) throws SelectionException, com.f1j.util.InvalidArgumentException,
			AccessDeniedException;

	/**
	 * The edit commands take at most a shift type, so the cells they act on must come from the
	 * model's current selection state; only editCopy and editCut declare SelectionException.
	 */
	public abstract void editCopy() throws SelectionException, com.f1j.util.F1Exception;

	public abstract void editCopyDown() throws com.f1j.util.F1Exception;

	public abstract void editCopyRight() throws com.f1j.util.F1Exception;

	public abstract void editCut() throws SelectionException, com.f1j.util.F1Exception;

	public abstract void editDelete(short shiftType) throws com.f1j.util.F1Exception;

	public abstract void editDeleteSheets() throws com.f1j.util.F1Exception;

	public abstract void editInsert(short shiftType) throws com.f1j.util.F1Exception;

	public abstract void editInsertSheets() throws com.f1j.util.F1Exception;

	/**
	 * The three editPaste overloads declare different exception sets: the boolean and no-argument
	 * forms name the unqualified AccessDeniedException plus DataConflictException, while the short
	 * form names com.f1j.util.AccessDeniedException and the unqualified InvalidArgumentException,
	 * so callers catching by type must match the overload they call.
	 */
	public abstract void editPaste(boolean pasteValues) throws AccessDeniedException, DataConflictException,
			SelectionException, com.f1j.util.F1Exception;

	public abstract void editPaste() throws AccessDeniedException, DataConflictException,
			SelectionException, com.f1j.util.F1Exception;

	public abstract void editPaste(short pasteType) throws com.f1j.util.AccessDeniedException, InvalidArgumentException,
			SelectionException, com.f1j.util.F1Exception;

	/**
	 * endEdit declares F1Exception while startEdit and cancelEdit declare none, so only finishing
	 * an edit can report a checked failure.
	 */
	public abstract void endEdit() throws com.f1j.util.F1Exception;

	public abstract String errorNumberToText(short errorNumber) throws com.f1j.util.F1Exception;

	/**
	 * The printJob parameter is typed as Object, so any value compiles here and the required type
	 * is checked only inside the implementation.
	 */
	public abstract void filePrint(boolean showDialog) throws com.f1j.util.F1Exception;

	public abstract void filePrint(boolean showDialog, Object printJob) throws com.f1j.util.F1Exception;

	/**
	 * fileBookPrint takes a javax.print PrintRequestAttributeSet, the standard Java Print Service
	 * attribute collection, together with the untyped print job.
	 */
	public abstract void fileBookPrint(Object printJob, PrintRequestAttributeSet attributes)
			throws com.f1j.util.F1Exception;

	/**
	 * printObject prints a single drawing object and, like addPolygon, declares
	 * UnsupportedFeatureException in addition to F1Exception.
	 */
	public abstract void printObject(GRObject object, boolean showDialog)
			throws UnsupportedFeatureException, com.f1j.util.F1Exception;

	public abstract void printObject(GRObject object, boolean showDialog, Object printJob)
			throws UnsupportedFeatureException, com.f1j.util.F1Exception;

	public abstract void filePrintPreview() throws com.f1j.util.F1Exception;

	/**
	 * Searches return a FindReplaceInfo; findFirst can be bounded by a cell rectangle or a
	 * sheet-spanning one, and the three-argument findNext takes a previous FindReplaceInfo and,
	 * unlike the two-argument form, declares no checked exception.
	 */
	public abstract FindReplaceInfo find(String text, int flags) throws com.f1j.util.F1Exception;

	public abstract FindReplaceInfo findFirst(int sheet1, int row1, int col1, int sheet2, int row2,
			int col2, String text, int flags) throws com.f1j.util.F1Exception;

	public abstract FindReplaceInfo findFirst(String text, int flags) throws com.f1j.util.F1Exception;

	public abstract FindReplaceInfo findFirst(int row1, int col1, int row2, int col2, String text,
			int flags) throws com.f1j.util.F1Exception;

	public abstract FindReplaceInfo findNext(String text, int flags, FindReplaceInfo info);

	public abstract FindReplaceInfo findNext(String text, int flags) throws com.f1j.util.F1Exception;

	/**
	 * Declares no parameters, result or exception; its effect is internal to the implementation.
	 */
	public abstract void flushModifiedEvents();

	public abstract String formatRCNr(int row, int col, boolean absolute) throws com.f1j.util.F1Exception;

	/**
	 * Parses formula text into a RangeRef; the Local form accepts the local formula syntax,
	 * matching the other xxx/xxxLocal pairs for formulas, defined names, print areas, print titles
	 * and selections.
	 */
	public abstract RangeRef formulaToRangeRef(String formula) throws com.f1j.util.F1Exception;

	public abstract RangeRef formulaToRangeRefLocal(String formula) throws com.f1j.util.F1Exception;

	/**
	 * Freezing is set in one call with top row, left column, fixed counts and a split flag;
	 * unfreezePanes undoes it and isFrozenPanes reports it.
	 */
	public abstract void freezePanes(int topRow, int leftCol, int fixedRows, int fixedCols, boolean split)
			throws com.f1j.util.F1Exception;

	/**
	 * The active cell is available as a CellRef, as a Range (getActiveCellEx), or as separate row
	 * and column getters, and the pane index from getActivePane feeds the pane overloads of
	 * getLeftCol and getTopRow.
	 */
	public abstract CellRef getActiveCell() throws com.f1j.util.F1Exception;

	public abstract Range getActiveCellEx() throws SelectionException, com.f1j.util.F1Exception;

	public abstract Range getActiveCellEx(Range range) throws SelectionException, com.f1j.util.F1Exception;

	public abstract int getActiveCol();

	public abstract int getActivePane();

	public abstract int getActiveRow();

	public abstract String getApplicationName();

	public abstract String getAutoFillItems(int index) throws com.f1j.util.F1Exception;

	public abstract int getAutoFillItemsCount();

	/**
	 * getBookModelImpl is typed to return BookModel, so callers receive the interface type.
	 */
	public abstract Book getBook();

	public abstract BookModel getBookModelImpl();

	public abstract BookViewInfo getBookViewInfo();

	/**
	 * getAppliedCellFormat reads one cell on a given sheet and returns a CellFormat.
	 */
	public abstract CellFormat getAppliedCellFormat(int sheet, int row, int col) throws com.f1j.util.F1Exception;

	/**
	 * The void getCellFormat overloads take a caller-owned CellFormat and can only deliver their
	 * result by changing it, while the overloads without that parameter return a CellFormat; both
	 * styles accept no location, a rectangle, or a sheet-spanning rectangle.
	 */
	public abstract void getCellFormat(CellFormat format);

	public abstract void getCellFormat(CellFormat format, int row1, int col1, int row2, int col2)
			throws com.f1j.util.F1Exception;

	public abstract void getCellFormat(CellFormat format, int sheet1, int row1, int col1, int sheet2,
			int row2, int col2) throws com.f1j.util.F1Exception;

	public abstract CellFormat getCellFormat();

	public abstract CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2,
			int col2) throws com.f1j.util.F1Exception;

	public abstract CellFormat getCellFormat(int row1, int col1, int row2, int col2)
			throws com.f1j.util.F1Exception;

	/**
	 * Text accessors here take no location, so the cell they read must come from the model's
	 * current state; getClipValues is the values counterpart of getClip.
	 */
	public abstract String getCellText() throws com.f1j.util.F1Exception;

	public abstract String getClip() throws com.f1j.util.F1Exception;

	public abstract String getClipValues() throws com.f1j.util.F1Exception;

	public abstract int getCol() throws com.f1j.util.F1Exception;

	public abstract int getColOutlineLevel(int col) throws com.f1j.util.F1Exception;

	public abstract String getColText(int col) throws com.f1j.util.F1Exception;

	/**
	 * Column width is read either in the unit reported by getColWidthUnits (a short code) or
	 * directly in twips; setColWidthUnits changes that unit.
	 */
	public abstract int getColWidth(int col) throws com.f1j.util.F1Exception;

	public abstract int getColWidthTwips(int col) throws com.f1j.util.F1Exception;

	public abstract short getColWidthUnits();

	public abstract CompatibilityMode getCompatibilityMode();

	public abstract ConditionalFormat[] getConditionalFormats() throws com.f1j.util.F1Exception;

	/**
	 * Data sources come as one collection for the whole model, while data ranges are fetched per
	 * sheet index and can fail with F1Exception.
	 */
	public abstract DataSourceCollection getDataSourceCollection();

	public abstract DataRangeCollection getDataRangeCollection(int sheet) throws com.f1j.util.F1Exception;

	public abstract int getDefaultColWidth();

	public abstract String getDefaultFontName();

	public abstract int getDefaultFontSize();

	public abstract int getDefaultRowHeight();

	/**
	 * Defined names can be looked up by name or by index; combine getDefinedNameCount with the int
	 * overload to visit every name.
	 */
	public abstract String getDefinedName(String name) throws com.f1j.util.F1Exception;

	public abstract String getDefinedName(int index) throws com.f1j.util.F1Exception;

	public abstract int getDefinedNameCount();

	public abstract String getDefinedNameLocal(String name) throws com.f1j.util.F1Exception;

	/**
	 * getDrawing returns the drawing model; hasDrawing is declared separately to test for one.
	 */
	public abstract DrawingModel getDrawing();

	/**
	 * getEntry accepts no location, a row and column, a sheet plus row and column, or a
	 * cell-reference string, and every form declares SelectionException.
	 */
	public abstract String getEntry(int row, int col) throws SelectionException, com.f1j.util.F1Exception;

	public abstract String getEntry() throws SelectionException, com.f1j.util.F1Exception;

	public abstract String getEntry(int sheet, int row, int col) throws SelectionException,
			com.f1j.util.F1Exception;

	public abstract String getEntry(String cellRef) throws SelectionException, com.f1j.util.F1Exception;

	public abstract String getFileName();

	/**
	 * Number formats are walked by calling getFirstNumberFormat and then passing each result back
	 * into getNextNumberFormat.
	 */
	public abstract NumberFormat getFirstNumberFormat() throws com.f1j.util.F1Exception;

	/**
	 * Only a first-object accessor is declared here; individual objects can also be fetched by
	 * name or by int id through getObject.
	 */
	public abstract GRObject getFirstObject();

	public abstract int getFixedCol();

	public abstract int getFixedCols();

	public abstract int getFixedRow();

	public abstract int getFixedRows();

	/**
	 * Cell text is available raw (getText), formatted (getFormattedText), as a formula, or as a
	 * local-syntax formula, each with no-location, row/column and sheet/row/column forms.
	 */
	public abstract String getFormattedText(int row, int col) throws com.f1j.util.F1Exception;

	public abstract String getFormattedText(int sheet, int row, int col) throws com.f1j.util.F1Exception;

	public abstract String getFormattedText() throws com.f1j.util.F1Exception;

	public abstract String getFormula() throws com.f1j.util.F1Exception;

	public abstract String getFormula(int row, int col) throws com.f1j.util.F1Exception;

	public abstract String getFormula(int sheet, int row, int col) throws com.f1j.util.F1Exception;

	public abstract String getFormulaLocal(int row, int col) throws com.f1j.util.F1Exception;

	public abstract String getFormulaLocal(int sheet, int row, int col) throws com.f1j.util.F1Exception;

	public abstract String getFormulaLocal() throws com.f1j.util.F1Exception;

	/**
	 * getGroup returns a String, while Factory.create accepts a com.f1j.util.Group object;
	 * setGroup takes a String and may throw F1Exception.
	 */
	public abstract String getGroup();

	public abstract int getHeaderHeight();

	public abstract int getHeaderWidth();

	public abstract String getHyperlinkBase();

	/**
	 * Hyperlinks are listed per sheet here, which may throw F1Exception, or by cell rectangle
	 * through the four-int overload, which declares no checked exception.
	 */
	public abstract Hyperlink[] getHyperlinks(int sheet) throws com.f1j.util.F1Exception;

	/**
	 * The iteration limits pair an int count with a double change threshold; isIterationEnabled
	 * turns iteration on and off.
	 */
	public abstract int getIterationMax();

	public abstract double getIterationMaxChange();

	public abstract int getLastCol();

	public abstract int getLastColForRow(int row) throws com.f1j.util.F1Exception;

	public abstract int getLastRow();

	/**
	 * The int pane argument selects which pane's scroll position is read; the no-argument form
	 * takes none.
	 */
	public abstract int getLeftCol() throws com.f1j.util.F1Exception;

	public abstract int getLeftCol(int pane) throws com.f1j.util.F1Exception;

	/**
	 * getLock and releaseLock are a void pair with no exceptions, so the call itself gives no
	 * signal of whether a lock was obtained.
	 */
	public abstract void getLock();

	/**
	 * The min and max row and column getters declare no exceptions, while their setters declare
	 * F1Exception.
	 */
	public abstract int getMaxCol();

	public abstract int getMaxRow();

	public abstract int getMinCol();

	public abstract int getMinRow();

	/**
	 * setMode takes a short and can reject it with InvalidArgumentException or
	 * UnsupportedFeatureException.
	 */
	public abstract short getMode();

	public abstract int getNextColPageBreak(int col) throws com.f1j.util.F1Exception;

	public abstract NumberFormat getNextNumberFormat(NumberFormat format) throws com.f1j.util.F1Exception;

	public abstract int getNextRowPageBreak(int row) throws com.f1j.util.F1Exception;

	/**
	 * Numeric cell values are read as double with sheet/row/column, row/column or no-location
	 * forms.
	 */
	public abstract double getNumber(int sheet, int row, int col) throws com.f1j.util.F1Exception;

	public abstract double getNumber(int row, int col) throws com.f1j.util.F1Exception;

	public abstract double getNumber() throws com.f1j.util.F1Exception;

	public abstract int getNumSheets();

	public abstract GRObject getObject(String name);

	public abstract GRObject getObject(int id);

	/**
	 * Palette entries are read as a single int; setPaletteRGB accepts that int form or separate
	 * red, green and blue ints.
	 */
	public abstract int getPaletteRGB(int index) throws com.f1j.util.F1Exception;

	/**
	 * Report parameters are addressed by int index and queried for type, whether they are
	 * stripped, and whether they are system parameters.
	 */
	public abstract short getParameterType(int index) throws com.f1j.util.F1Exception;

	public abstract short getPolyEditMode();

	/**
	 * The print area and titles come back as strings, in default or local syntax; margins are
	 * doubles, while scale, copies, page counts and start page are ints.
	 */
	public abstract String getPrintArea() throws com.f1j.util.F1Exception;

	public abstract String getPrintAreaLocal() throws com.f1j.util.F1Exception;

	public abstract double getPrintBottomMargin();

	public abstract String getPrintFooter();

	public abstract double getPrintFooterMargin();

	public abstract String getPrintHeader();

	public abstract double getPrintHeaderMargin();

	public abstract double getPrintLeftMargin();

	public abstract int getPrintNumberOfCopies();

	/**
	 * Paper size is a short code, while getPrintPaperHeight and getPrintPaperWidth give explicit
	 * dimensions as ints; setPrintPaperSize accepts either form.
	 */
	public abstract short getPrintPaperSize();

	public abstract int getPrintPaperHeight();

	public abstract int getPrintPaperWidth();

	public abstract double getPrintRightMargin();

	public abstract int getPrintScale();

	public abstract int getPrintScaleFitHPages();

	public abstract int getPrintScaleFitVPages();

	public abstract int getPrintStartPageNumber();

	public abstract String getPrintTitles() throws com.f1j.util.F1Exception;

	public abstract String getPrintTitlesLocal() throws com.f1j.util.F1Exception;

	public abstract double getPrintTopMargin();

	/**
	 * Sheet protection reports an int of flags; setSheetProtection takes a flags int with the
	 * protect switch and password, and isAllowedSheetAction tests one int action, on the current
	 * sheet or a given one.
	 */
	public abstract int getSheetProtectionFlags(int sheet) throws com.f1j.util.InvalidArgumentException,
			com.f1j.util.F1Exception;

	/**
	 * The read overloads that take ReadParams return a ReadResults directly; this getter returns
	 * one without any read parameters.
	 */
	public abstract ReadResults getReadResults();

	public abstract ReportParameterCollection getReportParameterCollection();

	public abstract int getRow() throws com.f1j.util.F1Exception;

	public abstract int getRowHeight(int row) throws com.f1j.util.F1Exception;

	public abstract int getRowOutlineLevel(int row) throws com.f1j.util.F1Exception;

	public abstract String getRowText(int row) throws com.f1j.util.F1Exception;

	/**
	 * Selected drawing objects are accessed by index, bounded by getSelectedObjectCount.
	 */
	public abstract GRObject getSelectedObject(int index) throws com.f1j.util.F1Exception;

	public abstract int getSelectedObjectCount();

	/**
	 * getSelectedRange takes no argument or a Range and returns a Range either way.
	 */
	public abstract Range getSelectedRange();

	public abstract Range getSelectedRange(Range range);

	/**
	 * Cell selections are read by index, bounded by getSelectionCount, or all at once as a string
	 * in default or local syntax.
	 */
	public abstract RangeRef getSelection(int index) throws com.f1j.util.F1Exception;

	public abstract String getSelection();

	public abstract int getSelectionCount();

	public abstract String getSelectionLocal();

	/**
	 * The selection start and end row and column are separate getters, each able to throw
	 * F1Exception.
	 */
	public abstract int getSelEndCol() throws com.f1j.util.F1Exception;

	public abstract int getSelEndRow() throws com.f1j.util.F1Exception;

	public abstract int getSelStartCol() throws com.f1j.util.F1Exception;

	public abstract int getSelStartRow() throws com.f1j.util.F1Exception;

	public abstract int getSheet();

	public abstract String getSheetName(int sheet) throws com.f1j.util.F1Exception;

	public abstract SheetViewInfo getSheetViewInfo();

	/**
	 * Scroll bars, selections and tabs use short display modes, and their setters declare
	 * F1Exception, unlike the boolean show flags.
	 */
	public abstract short getShowHScrollBar();

	public abstract short getShowSelections();

	public abstract short getShowTabs();

	public abstract short getShowVScrollBar();

	/**
	 * Takes a java.awt.Point, a mutable class, and returns boolean, so an implementation can
	 * report a position by writing into the caller's Point.
	 */
	public abstract boolean getSplitPos(Point point);

	public abstract Controller getSSController();

	public abstract View getSSView();

	/**
	 * Tab-separated text of a rectangle is read here; setTabbedText writes it starting at one cell
	 * and returns the RangeRef it covered.
	 */
	public abstract String getTabbedText(int row1, int col1, int row2, int col2, boolean valuesOnly)
			throws com.f1j.util.F1Exception;

	public abstract String getText(int row, int col) throws com.f1j.util.F1Exception;

	public abstract String getText(int sheet, int row, int col) throws com.f1j.util.F1Exception;

	public abstract CellFormat[] getTextFormats() throws com.f1j.util.F1Exception;

	public abstract int[] getTextFormatPositions() throws com.f1j.util.F1Exception;

	public abstract int getTextSelectionEnd() throws com.f1j.util.F1Exception;

	public abstract int getTextSelectionStart() throws com.f1j.util.F1Exception;

	public abstract String getTopLeftText();

	public abstract int getTopRow() throws com.f1j.util.F1Exception;

	public abstract int getTopRow(int pane) throws com.f1j.util.F1Exception;

	/**
	 * getType reports a short type code for a cell; the codes are not defined in this interface.
	 */
	public abstract short getType(int row, int col) throws com.f1j.util.F1Exception;

	public abstract short getType(int sheet, int row, int col) throws com.f1j.util.F1Exception;

	public abstract short getType() throws com.f1j.util.F1Exception;

	public abstract int getViewScale();

	public abstract String getWorkbookName();

	public abstract boolean hasDrawing();

	/**
	 * Declares a pivot-group test; no matching accessor is declared in this interface.
	 */
	public abstract boolean hasPivotGroup();

	public abstract boolean hasReportFunctionsGroup();

	/**
	 * Declares OutOfMemoryError as well as F1Exception; errors are unchecked, so the clause only
	 * documents it and does not force callers to catch it.
	 */
	public abstract void initWorkbook() throws com.f1j.util.F1Exception, OutOfMemoryError;

	public abstract void insertRange(int row1, int col1, int row2, int col2, short shiftType)
			throws com.f1j.util.F1Exception;

	/**
	 * insertSheet() names only SelectionException and the unqualified AccessDeniedException, while
	 * insertSheets declares F1Exception.
	 */
	public abstract void insertSheets(int sheet, int count) throws com.f1j.util.F1Exception;

	public abstract void insertSheet() throws SelectionException, AccessDeniedException;

	/**
	 * The isAllow flags pair with the setAllow setters below; isAllowObjSelections pairs with
	 * setAllowObjectSelections, whose stem differs, so JavaBeans introspection will see two
	 * separate properties.
	 */
	public abstract boolean isAllowArrows();

	public abstract boolean isAllowAutoFill();

	public abstract boolean isAllowCellTextDlg();

	public abstract boolean isAllowDelete();

	public abstract boolean isAllowDesigner();

	public abstract boolean isAllowEditHeaders();

	public abstract boolean isAllowFillRange();

	public abstract boolean isAllowFormulas();

	public abstract boolean isAllowInCellEditing();

	public abstract boolean isAllowLockedCellsErrMsg();

	public abstract boolean isAllowMoveRange();

	public abstract boolean isAllowNewShapes();

	public abstract boolean isAllowObjSelections();

	public abstract boolean isAllowResize();

	public abstract boolean isAllowSelections();

	public abstract boolean isAllowShortcutMenus();

	public abstract boolean isAllowTabs();

	public abstract boolean isAutoRecalc();

	public abstract boolean isBorder();

	public abstract boolean isColHeaderSelected();

	public abstract boolean isColHidden(int col) throws com.f1j.util.F1Exception;

	public abstract boolean isColSummaryBeforeDetail();

	public abstract boolean isDefaultRowHeightAutomatic();

	/**
	 * Protection can be queried for the current sheet or a given index; the int forms declare
	 * F1Exception or InvalidArgumentException.
	 */
	public abstract boolean isEnableProtection(int sheet) throws com.f1j.util.F1Exception;

	public abstract boolean isEnableProtection();

	public abstract boolean isSheetProtected(int sheet) throws com.f1j.util.InvalidArgumentException,
			com.f1j.util.F1Exception;

	public abstract boolean isSheetProtected();

	public abstract boolean isAllowedSheetAction(int action);

	public abstract boolean isAllowedSheetAction(int sheet, int action) throws com.f1j.util.InvalidArgumentException,
			com.f1j.util.F1Exception;

	public abstract boolean isEnterMovesDown();

	public abstract boolean isFormatPaintMode();

	public abstract boolean isFrozenPanes();

	public abstract boolean isIterationEnabled();

	/**
	 * Boolean cell values have no-location, row/column and sheet/row/column forms, mirroring
	 * setLogical.
	 */
	public abstract boolean isLogical() throws com.f1j.util.F1Exception;

	public abstract boolean isLogical(int row, int col) throws com.f1j.util.F1Exception;

	public abstract boolean isLogical(int sheet, int row, int col) throws com.f1j.util.F1Exception;

	public abstract boolean isLotusEvaluation();

	public abstract boolean isParameter(int index) throws com.f1j.util.F1Exception;

	public abstract boolean isParameterStripped(int index) throws com.f1j.util.F1Exception;

	/**
	 * isPasswordProtected throws only F1Exception, while isSheetPasswordProtected also declares
	 * com.f1j.util.InvalidArgumentException.
	 */
	public abstract boolean isPasswordProtected(int sheet) throws com.f1j.util.F1Exception;

	public abstract boolean isSheetPasswordProtected(int sheet) throws com.f1j.util.InvalidArgumentException,
			com.f1j.util.F1Exception;

	public abstract boolean isPrecisionAsDisplayed();

	public abstract boolean isPrintAutoPageNumbering();

	public abstract boolean isPrintColHeading();

	public abstract boolean isPrintGridLines();

	public abstract boolean isPrintHCenter();

	public abstract boolean isPrintLandscape();

	public abstract boolean isPrintLeftToRight();

	public abstract boolean isPrintNoColor();

	public abstract boolean isPrintRowHeading();

	public abstract boolean isPrintScaleFitToPage();

	public abstract boolean isPrintVCenter();

	public abstract boolean isRepaint();

	public abstract boolean isRightToLeft();

	public abstract boolean isRowHeaderSelected();

	public abstract boolean isRowHeightAutomatic(int row) throws com.f1j.util.F1Exception;

	public abstract boolean isRowHidden(int row) throws com.f1j.util.F1Exception;

	public abstract boolean isRowMode();

	public abstract boolean isRowSummaryBeforeDetail();

	public abstract boolean isScrollToLastRC();

	public abstract boolean isSheetSelected(int sheet) throws com.f1j.util.F1Exception;

	public abstract boolean isShowColHeading();

	public abstract boolean isShowDefinedNameInDlg(int index) throws com.f1j.util.F1Exception;

	public abstract boolean isShowEditBar();

	public abstract boolean isShowEditBarCellRef();

	public abstract boolean isShowFormulas();

	public abstract boolean isShowGridLines();

	public abstract boolean isShowOutlines();

	public abstract boolean isShowRowHeading();

	public abstract boolean isShowTypeMarkers();

	public abstract boolean isShowZeroValues();

	public abstract boolean isShowFlatHeaders();

	public abstract boolean isSplitView();

	public abstract boolean isSystemParameter(int index) throws com.f1j.util.F1Exception;

	public abstract boolean isTopLeftHeaderSelected();

	public abstract boolean isVirtualDefinedName(int index) throws com.f1j.util.F1Exception;

	/**
	 * The rectangle is moved by signed row and column offsets rather than to a destination corner.
	 */
	public abstract void moveRange(int row1, int col1, int row2, int col2, int rowOffset, int colOffset)
			throws com.f1j.util.F1Exception;

	/**
	 * Takes GraphicFrameImpl, a concrete class from the drawing package, with a target sheet, a
	 * new-sheet flag and a name.
	 */
	public abstract void setChartLocation(GraphicFrameImpl frame, int sheet, boolean newSheet, String name)
			throws F1Exception;

	public abstract void objectBringToFront();

	/**
	 * Converts a drawing box to screen or twip coordinates, returning a short and filling the
	 * caller's java.awt.Rectangle, which is mutable.
	 */
	public abstract short objectPosToPixels(double x1, double y1, double x2, double y2,
			Rectangle rect) throws com.f1j.util.F1Exception;

	public abstract short objectPosToTwips(double x1, double y1, double x2, double y2,
			Rectangle rect) throws com.f1j.util.F1Exception;

	public abstract void objectSendToBack();

	/**
	 * Converts a cell rectangle to pixels or twips in the same short-plus-Rectangle style as
	 * objectPosToPixels.
	 */
	public abstract short rangeToPixels(int row1, int col1, int row2, int col2, Rectangle rect)
			throws com.f1j.util.F1Exception;

	public abstract short rangeToTwips(int row1, int col1, int row2, int col2, Rectangle rect)
			throws com.f1j.util.F1Exception;

	/**
	 * Each read source exists in two forms: one returning a short, one taking ReadParams and
	 * returning ReadResults; sources are an InputStream, a file name, a byte array blob, a URL
	 * string, host/port/path or a URL object.
	 */
	public abstract short read(InputStream in) throws IOException, com.f1j.util.F1Exception;

	public abstract ReadResults read(InputStream in, ReadParams params) throws IOException,
			com.f1j.util.F1Exception;

	public abstract short read(String fileName) throws IOException, com.f1j.util.F1Exception;

	public abstract ReadResults read(String fileName, ReadParams params) throws IOException,
			com.f1j.util.F1Exception;

	public abstract short readFromBlob(byte[] blob) throws com.f1j.util.F1Exception, IOException;

	public abstract ReadResults readFromBlob(byte[] blob, ReadParams params) throws com.f1j.util.F1Exception,
			IOException;

	/**
	 * MalformedURLException is a subclass of IOException, so a caller catching IOException also
	 * covers bad URL strings; the URL-object overload omits it because that URL has already been
	 * parsed.
	 */
	public abstract short readURL(String url) throws MalformedURLException, IOException, com.f1j.util.F1Exception;

	public abstract ReadResults readURL(String url, ReadParams params) throws MalformedURLException,
			IOException, com.f1j.util.F1Exception;

	public abstract short readURL(String host, int port, String path) throws MalformedURLException,
			IOException, com.f1j.util.F1Exception;

	public abstract ReadResults readURL(String host, int port, String path, ReadParams params)
			throws MalformedURLException, IOException, com.f1j.util.F1Exception;

	public abstract ReadResults readURL(URL url, ReadParams params) throws IOException, com.f1j.util.F1Exception;

	public abstract void recalc() throws com.f1j.util.F1Exception;

	public abstract void releaseLock();

	public abstract void removeColPageBreak(int col) throws com.f1j.util.F1Exception;

	/**
	 * Hyperlinks and objects are removed by passing the object obtained from getHyperlinks or the
	 * add/get object methods.
	 */
	public abstract void removeHyperlink(Hyperlink hyperlink) throws com.f1j.util.F1Exception;

	public abstract void removeObject(GRObject object) throws F1Exception;

	public abstract void removePageBreak() throws com.f1j.util.F1Exception;

	public abstract void removeRowPageBreak(int row) throws com.f1j.util.F1Exception;

	public abstract void removeSplit();

	/**
	 * replace takes the FindReplaceInfo from a find call and returns a boolean.
	 */
	public abstract boolean replace(String findText, String replaceText, int flags, FindReplaceInfo info) throws F1Exception;

	public abstract void saveViewInfo();

	/**
	 * The active cell is set by row and column, or by a Range, which can also throw
	 * SelectionException.
	 */
	public abstract void setActiveCell(int row, int col) throws F1Exception;

	public abstract void setActiveCell(Range range) throws SelectionException, F1Exception;

	public abstract void setActivePane(int pane) throws F1Exception;

	public abstract void setAllowArrows(boolean allow);

	public abstract void setAllowAutoFill(boolean allow);

	public abstract void setAllowCellTextDlg(boolean allow);

	public abstract void setAllowDelete(boolean allow);

	public abstract void setAllowDesigner(boolean allow);

	public abstract void setAllowEditHeaders(boolean allow);

	public abstract void setAllowFillRange(boolean allow);

	public abstract void setAllowFormulas(boolean allow);

	public abstract void setAllowInCellEditing(boolean allow);

	public abstract void setAllowLockedCellsErrMsg(boolean allow);

	public abstract void setAllowMoveRange(boolean allow);

	public abstract void setAllowObjectSelections(boolean allow);

	public abstract void setAllowResize(boolean allow);

	public abstract void setAllowSelections(boolean allow);

	public abstract void setAllowShortcutMenus(boolean allow);

	public abstract void setAllowTabs(boolean allow);

	public abstract void setApplicationName(String name);

	public abstract void setAutoFillItems(int index, String items) throws com.f1j.util.F1Exception;

	public abstract void setAutoRecalc(boolean autoRecalc);

	public abstract void setBorder(boolean border);

	/**
	 * setCellFormat mirrors the getter: a rectangle, a sheet-spanning rectangle, or no location,
	 * where it declares extra com.f1j.util.AccessDeniedException and SelectionException.
	 */
	public abstract void setCellFormat(CellFormat format, int row1, int col1, int row2, int col2)
			throws F1Exception;

	public abstract void setCellFormat(CellFormat format, int sheet1, int row1, int col1, int sheet2,
			int row2, int col2) throws com.f1j.util.F1Exception;

	public abstract void setCellFormat(CellFormat format) throws com.f1j.util.AccessDeniedException, SelectionException,
			com.f1j.util.F1Exception;

	public abstract void setCellText(String text) throws com.f1j.util.F1Exception;

	/**
	 * setClip with a rectangle declares no exception, while the String form declares F1Exception.
	 */
	public abstract void setClip(int row1, int col1, int row2, int col2);

	public abstract void setClip(String clip) throws com.f1j.util.F1Exception;

	public abstract void setClipValues(String clip) throws com.f1j.util.F1Exception;

	public abstract void setCol(int col) throws F1Exception;

	public abstract void setColHeaderSelected(boolean selected);

	/**
	 * Hiding and outline levels take an inclusive-by-name pair of columns or one column; the
	 * increment flag on setColOutlineLevel is passed alongside the level.
	 */
	public abstract void setColHidden(int col1, int col2, boolean hidden) throws com.f1j.util.F1Exception;

	public abstract void setColHidden(int col, boolean hidden) throws com.f1j.util.F1Exception;

	public abstract void setColOutlineLevel(int col1, int col2, int level, boolean increment)
			throws com.f1j.util.F1Exception;

	public abstract void setColSummaryBeforeDetail(boolean beforeDetail);

	public abstract void setColText(int col, String text) throws com.f1j.util.F1Exception;

	/**
	 * Column widths are set per range or single column, in current units or in twips, and the
	 * defaultWidth flag is passed with the range forms.
	 */
	public abstract void setColWidth(int col1, int col2, int width, boolean defaultWidth)
			throws com.f1j.util.F1Exception;

	public abstract void setColWidth(int col, int width) throws com.f1j.util.F1Exception;

	public abstract void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefaults)
			throws com.f1j.util.F1Exception;

	public abstract void setColWidthTwips(int col1, int col2, int width, boolean defaultWidth)
			throws com.f1j.util.F1Exception;

	public abstract void setColWidthTwips(int col, int width) throws com.f1j.util.F1Exception;

	public abstract void setColWidthUnits(short units) throws com.f1j.util.F1Exception;

	public abstract void setConditionalFormats(ConditionalFormat[] formats) throws com.f1j.util.F1Exception;

	public abstract void setDefaultColWidth(int width) throws com.f1j.util.F1Exception;

	/**
	 * Default font name and size are set together or separately; none of the three declare an
	 * exception.
	 */
	public abstract void setDefaultFont(String name, int size);

	public abstract void setDefaultFontName(String name);

	public abstract void setDefaultFontSize(int size);

	public abstract void setDefaultRowHeight(int height) throws com.f1j.util.F1Exception;

	public abstract void setDefaultRowHeightAutomatic(boolean automatic) throws com.f1j.util.F1Exception;

	/**
	 * setDefinedName overloads add an optional short type, then dialog-visibility and virtual
	 * flags; the Local variants take the same arguments in local syntax.
	 */
	public abstract void setDefinedName(String name, String formula) throws com.f1j.util.F1Exception;

	public abstract void setDefinedName(String name, String formula, short type) throws com.f1j.util.F1Exception;

	public abstract void setDefinedName(String name, String formula, boolean showInDialog, boolean virtual,
			short type) throws com.f1j.util.F1Exception;

	public abstract void setDefinedNameLocal(String name, String formula) throws com.f1j.util.F1Exception;

	public abstract void setDefinedNameLocal(String name, String formula, short type)
			throws com.f1j.util.F1Exception;

	public abstract void setDefinedNameLocal(String name, String formula, boolean showInDialog, boolean virtual,
			short type) throws com.f1j.util.F1Exception;

	/**
	 * setEnableProtection(boolean) declares no exception, while the sheet form with a password and
	 * setSheetProtection declare F1Exception.
	 */
	public abstract void setEnableProtection(boolean enable);

	public abstract void setEnableProtection(int sheet, boolean enable, String password)
			throws com.f1j.util.F1Exception;

	public abstract void setSheetProtection(int sheet, boolean protect, String password, int flags)
			throws com.f1j.util.InvalidArgumentException, com.f1j.util.F1Exception;

	public abstract void setEnterMovesDown(boolean movesDown);

	/**
	 * setEntry mirrors getEntry: no location, row and column, sheet plus row and column, or a
	 * cell-reference string.
	 */
	public abstract void setEntry(int row, int col, String entry) throws SelectionException,
			com.f1j.util.F1Exception;

	public abstract void setEntry(String entry) throws SelectionException, com.f1j.util.F1Exception;

	public abstract void setEntry(int sheet, int row, int col, String entry)
			throws SelectionException, com.f1j.util.F1Exception;

	public abstract void setEntry(String cellRef, String entry) throws SelectionException,
			com.f1j.util.F1Exception;

	/**
	 * Setting the file name declares IOException rather than F1Exception.
	 */
	public abstract void setFileName(String fileName) throws IOException;

	/**
	 * Fixed rows and columns are set by start index, by count, or both.
	 */
	public abstract void setFixedCol(int col) throws com.f1j.util.F1Exception;

	public abstract void setFixedCols(int col, int count) throws com.f1j.util.F1Exception;

	public abstract void setFixedCols(int count) throws com.f1j.util.F1Exception;

	public abstract void setFixedRow(int row) throws com.f1j.util.F1Exception;

	public abstract void setFixedRows(int row, int count) throws com.f1j.util.F1Exception;

	public abstract void setFixedRows(int count) throws com.f1j.util.F1Exception;

	public abstract void setFormatPaintMode(boolean formatPaintMode) throws com.f1j.util.F1Exception;

	/**
	 * Formulas are written in default or local syntax with the same three location forms as
	 * getFormula.
	 */
	public abstract void setFormula(int row, int col, String formula) throws com.f1j.util.F1Exception;

	public abstract void setFormula(int sheet, int row, int col, String formula)
			throws com.f1j.util.F1Exception;

	public abstract void setFormula(String formula) throws com.f1j.util.F1Exception;

	public abstract void setFormulaLocal(int row, int col, String formula) throws com.f1j.util.F1Exception;

	public abstract void setFormulaLocal(int sheet, int row, int col, String formula)
			throws com.f1j.util.F1Exception;

	public abstract void setFormulaLocal(String formula) throws com.f1j.util.F1Exception;

	public abstract void setGroup(String group) throws com.f1j.util.F1Exception;

	/**
	 * Header width and height setters declare F1Exception; setHeaderSelection sets the top-left,
	 * rows and columns flags at once.
	 */
	public abstract void setHeaderHeight(int height) throws com.f1j.util.F1Exception;

	public abstract void setHeaderSelection(boolean topLeft, boolean rows, boolean cols);

	public abstract void setHeaderWidth(int width) throws com.f1j.util.F1Exception;

	public abstract void setHyperlinkBase(String base);

	public abstract void setIterationEnabled(boolean enabled);

	public abstract void setIterationMax(int max);

	public abstract void setIterationMaxChange(double maxChange);

	public abstract void setLeftCol(int col) throws com.f1j.util.F1Exception;

	public abstract void setLeftCol(int pane, int col) throws com.f1j.util.F1Exception;

	/**
	 * setLogical mirrors isLogical with the same three location forms.
	 */
	public abstract void setLogical(int row, int col, boolean value) throws com.f1j.util.F1Exception;

	public abstract void setLogical(int sheet, int row, int col, boolean value)
			throws com.f1j.util.F1Exception;

	public abstract void setLogical(boolean value) throws com.f1j.util.F1Exception;

	public abstract void setLotusEvaluation(boolean lotusEvaluation);

	public abstract void setMaxCol(int col) throws com.f1j.util.F1Exception;

	public abstract void setMaxRow(int row) throws com.f1j.util.F1Exception;

	public abstract void setMinCol(int col) throws com.f1j.util.F1Exception;

	public abstract void setMinRow(int row) throws com.f1j.util.F1Exception;

	public abstract void setMode(short mode) throws com.f1j.util.InvalidArgumentException, UnsupportedFeatureException,
			com.f1j.util.F1Exception;

	/**
	 * setNumber mirrors getNumber with the same three location forms.
	 */
	public abstract void setNumber(int row, int col, double number) throws com.f1j.util.F1Exception;

	public abstract void setNumber(int sheet, int row, int col, double number)
			throws com.f1j.util.F1Exception;

	public abstract void setNumber(double number) throws com.f1j.util.F1Exception;

	public abstract void setNumSheets(int count) throws com.f1j.util.F1Exception;

	public abstract void setPaletteRGB(int index, int red, int green, int blue)
			throws com.f1j.util.F1Exception;

	public abstract void setPaletteRGB(int index, int rgb) throws com.f1j.util.F1Exception;

	public abstract void setPolyEditMode(short mode) throws UnsupportedFeatureException, com.f1j.util.F1Exception;

	public abstract void setPrecisionAsDisplayed(boolean precisionAsDisplayed);

	/**
	 * The no-argument setPrintArea takes no area, so any area it uses must come from the model's
	 * state; setPrintTitles() has the same shape.
	 */
	public abstract void setPrintArea(String area) throws com.f1j.util.F1Exception;

	public abstract void setPrintAreaLocal(String area) throws com.f1j.util.F1Exception;

	public abstract void setPrintArea() throws com.f1j.util.F1Exception;

	public abstract void setPrintAutoPageNumbering(boolean autoPageNumbering);

	public abstract void setPrintBottomMargin(double margin);

	public abstract void setPrintColHeading(boolean print);

	public abstract void setPrintFooter(String footer);

	public abstract void setPrintFooterMargin(double margin);

	public abstract void setPrintGridLines(boolean print);

	public abstract void setPrintHCenter(boolean center);

	public abstract void setPrintHeader(String header);

	public abstract void setPrintHeaderMargin(double margin);

	public abstract void setPrintLandscape(boolean landscape);

	public abstract void setPrintLeftMargin(double margin);

	public abstract void setPrintLeftToRight(boolean leftToRight);

	public abstract void setPrintNoColor(boolean noColor);

	public abstract void setPrintNumberOfCopies(int copies) throws com.f1j.util.F1Exception;

	public abstract void setPrintPaperSize(short paperSize) throws com.f1j.util.F1Exception;

	public abstract void setPrintPaperSize(int width, int height) throws com.f1j.util.F1Exception;

	public abstract void setPrintRightMargin(double margin);

	public abstract void setPrintRowHeading(boolean print);

	public abstract void setPrintScale(int scale) throws com.f1j.util.F1Exception;

	/**
	 * Sets scale, fit-to-page and horizontal and vertical page counts in one call, instead of the
	 * separate setters around it.
	 */
	public abstract void setPrintScale(int scale, boolean fitToPage, int hPages, int vPages)
			throws com.f1j.util.F1Exception;

	public abstract void setPrintScaleFitHPages(int pages) throws com.f1j.util.F1Exception;

	public abstract void setPrintScaleFitToPage(boolean fitToPage);

	public abstract void setPrintScaleFitVPages(int pages) throws com.f1j.util.F1Exception;

	public abstract void setPrintStartPageNumber(int pageNumber) throws com.f1j.util.F1Exception;

	public abstract void setPrintTitles(String titles) throws com.f1j.util.F1Exception;

	public abstract void setPrintTitlesLocal(String titles) throws com.f1j.util.F1Exception;

	public abstract void setPrintTitles() throws com.f1j.util.F1Exception;

	public abstract void setPrintTopMargin(double margin);

	public abstract void setPrintVCenter(boolean center);

	public abstract void setRepaint(boolean repaint);

	public abstract void setRightToLeft(boolean rightToLeft);

	public abstract void setRow(int row) throws com.f1j.util.F1Exception;

	public abstract void setRowHeaderSelected(boolean selected);

	/**
	 * The five-argument form covers a row range with default-height and automatic flags;
	 * setRowHeight(row, height) covers one row.
	 */
	public abstract void setRowHeight(int row1, int row2, int height, boolean defaultHeight, boolean automatic)
			throws com.f1j.util.F1Exception;

	public abstract void setRowHeight(int row, int height) throws com.f1j.util.F1Exception;

	/**
	 * Auto-sizing rows takes a cell rectangle and a setDefaults flag, like setColWidthAuto.
	 */
	public abstract void setRowHeightAuto(int row1, int col1, int row2, int col2, boolean setDefaults)
			throws com.f1j.util.F1Exception;

	public abstract void setRowHeightAutomatic(int row, boolean automatic) throws com.f1j.util.F1Exception;

	public abstract void setRowHidden(int row1, int row2, boolean hidden) throws com.f1j.util.F1Exception;

	public abstract void setRowHidden(int row, boolean hidden) throws com.f1j.util.F1Exception;

	public abstract void setRowMode(boolean rowMode);

	public abstract void setRowOutlineLevel(int row1, int row2, int level, boolean increment)
			throws com.f1j.util.F1Exception;

	public abstract void setRowSummaryBeforeDetail(boolean beforeDetail);

	public abstract void setRowText(int row, String text) throws com.f1j.util.F1Exception;

	public abstract void setScrollToLastRC(boolean scrollToLastRC);

	/**
	 * Selection is set from a RangeRef, a string, a rectangle, a Range, a CalcFormula or a drawing
	 * object; setSelectedCells(Range) and the object form declare no checked exception.
	 */
	public abstract void setSelection(RangeRef rangeRef) throws com.f1j.util.F1Exception;

	public abstract void setSelection(String selection) throws com.f1j.util.F1Exception;

	public abstract void setSelection(int row1, int col1, int row2, int col2) throws com.f1j.util.F1Exception;

	public abstract void setSelection(Range range) throws InvalidArgumentException, com.f1j.util.F1Exception;

	public abstract void setSelectedCells(Range range);

	public abstract void setSelection(GRObject object);

	public abstract void setSelectionLocal(String selection) throws com.f1j.util.F1Exception;

	public abstract void setSelEndCol(int col) throws com.f1j.util.F1Exception;

	public abstract void setSelEndRow(int row) throws com.f1j.util.F1Exception;

	public abstract void setSelStartCol(int col) throws com.f1j.util.F1Exception;

	public abstract void setSelStartRow(int row) throws com.f1j.util.F1Exception;

	/**
	 * Sheets are chosen by index; setSheetSelected marks one sheet with a boolean.
	 */
	public abstract void setSheet(int sheet) throws com.f1j.util.F1Exception;

	public abstract void setSheetName(int sheet, String name) throws com.f1j.util.F1Exception;

	public abstract void setSheetSelected(int sheet, boolean selected) throws com.f1j.util.F1Exception;

	public abstract void setShowColHeading(boolean show);

	public abstract void setShowEditBar(boolean show);

	public abstract void setShowEditBarCellRef(boolean show);

	public abstract void setShowFormulas(boolean show);

	public abstract void setShowGridLines(boolean show);

	public abstract void setShowHScrollBar(short mode) throws com.f1j.util.F1Exception;

	public abstract void setShowOutlines(boolean show);

	public abstract void setShowRowHeading(boolean show);

	public abstract void setShowSelections(short mode) throws com.f1j.util.F1Exception;

	public abstract void setShowTabs(short mode) throws com.f1j.util.F1Exception;

	public abstract void setShowTypeMarkers(boolean show);

	public abstract void setShowVScrollBar(short mode) throws com.f1j.util.F1Exception;

	public abstract void setShowZeroValues(boolean show);

	public abstract void setShowFlatHeaders(boolean show);

	/**
	 * Returns the RangeRef of the cells written, so a caller can learn the extent of the pasted
	 * text.
	 */
	public abstract RangeRef setTabbedText(int row, int col, boolean valuesOnly, String text)
			throws com.f1j.util.F1Exception;

	/**
	 * setText mirrors getText with sheet and sheet-less forms.
	 */
	public abstract void setText(int sheet, int row, int col, String text)
			throws com.f1j.util.F1Exception;

	public abstract void setText(int row, int col, String text) throws com.f1j.util.F1Exception;

	/**
	 * The text selection is set by start and end positions, matching getTextSelectionStart and
	 * getTextSelectionEnd.
	 */
	public abstract void setTextSelection(int start, int end) throws com.f1j.util.F1Exception;

	public abstract void setTopLeftHeaderSelected(boolean selected);

	public abstract void setTopLeftText(String text) throws com.f1j.util.F1Exception;

	public abstract void setTopRow(int row) throws com.f1j.util.F1Exception;

	public abstract void setTopRow(int pane, int row) throws com.f1j.util.F1Exception;

	public abstract void setViewScale(int scale) throws com.f1j.util.F1Exception;

	public abstract void setWorkbookName(String name);

	public abstract void showActiveCell() throws com.f1j.util.F1Exception;

	/**
	 * sort takes any number of key indexes as an int array, while sort3 takes exactly three.
	 */
	public abstract void sort(int row1, int col1, int row2, int col2, boolean byRows, int[] keys)
			throws com.f1j.util.F1Exception;

	public abstract void sort3(int row1, int col1, int row2, int col2, boolean byRows, int key1,
			int key2, int key3) throws com.f1j.util.F1Exception;

	/**
	 * Splits the view at int x and y; removeSplit and isSplitView are its counterparts.
	 */
	public abstract void splitView(int x, int y) throws com.f1j.util.F1Exception;

	public abstract CallbackManager getCallbackManager();

	/**
	 * Starts editing with three flags and declares no exception; endEdit or cancelEdit finish it.
	 */
	public abstract void startEdit(boolean clear, boolean inCellEditFocus, boolean arrowsExitEditMode);

	public abstract void startSheetNameEdit();

	/**
	 * Takes another BookModel to swap with.
	 */
	public abstract void swapWorkbooks(BookModel other);

	/**
	 * Transactions are started, committed and rolled back by three calls, each declaring
	 * F1Exception.
	 */
	public abstract void transactCommit() throws com.f1j.util.F1Exception;

	public abstract void transactRollback() throws com.f1j.util.F1Exception;

	public abstract void transactStart() throws com.f1j.util.F1Exception;

	public abstract int twipsToCharWidth(int twips) throws com.f1j.util.F1Exception;

	/**
	 * Maps twip coordinates to a CellRef and declares no exception.
	 */
	public abstract CellRef twipsToRC(int x, int y);

	public abstract void unfreezePanes();

	/**
	 * Each write target exists with a short type or a WriteParams, and optionally a sheet-spanning
	 * rectangle; targets are a file name, an OutputStream, a blob, a URL string,
	 * host/port/path/name, or a URL object.
	 */
	public abstract void write(String fileName, int sheet1, int row1, int col1, int sheet2, int row2,
			int col2, short type) throws IOException, com.f1j.util.F1Exception;

	public abstract void write(String fileName, int sheet1, int row1, int col1, int sheet2, int row2,
			int col2, WriteParams params) throws IOException, com.f1j.util.F1Exception;

	public abstract void write(String fileName, short type) throws IOException, com.f1j.util.F1Exception;

	public abstract void write(String fileName, WriteParams params) throws IOException, com.f1j.util.F1Exception;

	public abstract void write(OutputStream out, short type) throws IOException, com.f1j.util.F1Exception;

	public abstract void write(OutputStream out, WriteParams params) throws IOException,
			com.f1j.util.F1Exception;

	public abstract void write(OutputStream out, int sheet1, int row1, int col1, int sheet2,
			int row2, int col2, short type) throws IOException, com.f1j.util.F1Exception;

	public abstract void write(OutputStream out, int sheet1, int row1, int col1, int sheet2,
			int row2, int col2, WriteParams params) throws IOException, com.f1j.util.F1Exception;

	public abstract byte[] writeToBlob() throws IOException, com.f1j.util.F1Exception;

	public abstract byte[] writeToBlob(WriteParams params) throws IOException, com.f1j.util.F1Exception;

	public abstract void writeURL(String url, short type) throws MalformedURLException, IOException,
			com.f1j.util.F1Exception;

	public abstract void writeURL(String url, WriteParams params) throws MalformedURLException, IOException,
			com.f1j.util.F1Exception;

	public abstract void writeURL(String host, int port, String path, String name, short type)
			throws MalformedURLException, IOException, com.f1j.util.F1Exception;

	public abstract void writeURL(String host, int port, String path, String name,
			WriteParams params) throws MalformedURLException, IOException, com.f1j.util.F1Exception;

	public abstract void writeURL(URL url, short type) throws IOException, com.f1j.util.F1Exception;

	public abstract void writeURL(URL url, WriteParams params) throws IOException, com.f1j.util.F1Exception;

	public abstract void writeURL(String url, int sheet1, int row1, int col1, int sheet2, int row2,
			int col2, short type) throws MalformedURLException, IOException, com.f1j.util.F1Exception;

	public abstract void writeURL(String url, int sheet1, int row1, int col1, int sheet2, int row2,
			int col2, WriteParams params) throws MalformedURLException, IOException, com.f1j.util.F1Exception;

	public abstract void writeURL(String host, int port, String path, String name, int sheet1,
			int row1, int col1, int sheet2, int row2, int col2, short type)
			throws MalformedURLException, IOException, com.f1j.util.F1Exception;

	public abstract void writeURL(String host, int port, String path, String name, int sheet1,
			int row1, int col1, int sheet2, int row2, int col2, WriteParams params)
			throws MalformedURLException, IOException, com.f1j.util.F1Exception;

	public abstract void writeURL(URL url, int sheet1, int row1, int col1, int sheet2, int row2,
			int col2, short type) throws IOException, com.f1j.util.F1Exception;

	public abstract void writeURL(URL url, int sheet1, int row1, int col1, int sheet2, int row2,
			int col2, WriteParams params) throws IOException, com.f1j.util.F1Exception;

	/**
	 * Declares plain Exception, so callers must catch or propagate Exception, which also covers
	 * IOException and F1Exception.
	 */
	public abstract void writeVTF(OutputStream out, int flags) throws IOException, com.f1j.util.F1Exception,
			Exception;

	/**
	 * The parameters file is written as a blob, to a file name or to a stream, each with a short
	 * type.
	 */
	public abstract byte[] writeParametersFileToBlob(short type) throws com.f1j.util.F1Exception;

	public abstract void writeParametersFile(String fileName, short type) throws com.f1j.util.F1Exception, IOException;

	public abstract void writeParametersFile(OutputStream out, short type) throws com.f1j.util.F1Exception,
			IOException;

	/**
	 * Book protection takes a flags int alongside the switch and password and can throw
	 * ReportPreviewException.
	 */
	public abstract void setBookProtection(boolean protect, String password, int flags)
			throws ReportPreviewException, com.f1j.util.F1Exception;

	public abstract boolean isBookProtected();

	public abstract boolean isBookPasswordProtected();

	public abstract int getBookProtectionFlags();

	public abstract boolean isProhibitedBookAction(int action);

	/**
	 * The four-int getRange declares no checked exception, while the sheet-spanning form declares
	 * InvalidIndexException.
	 */
	public abstract Range getRange(int row1, int col1, int row2, int col2);

	public abstract Range getRange(int sheet1, int row1, int col1, int sheet2, int row2, int col2)
			throws InvalidIndexException;

	/**
	 * Auto-filter access returns an AutoFilter; hasAutoFilter and isFiltering are separate tests,
	 * and showAllData may throw F1Exception.
	 */
	public abstract AutoFilter getAutoFilter();

	public abstract boolean hasAutoFilter();

	public abstract boolean isFiltering();

	public abstract void showAllData() throws com.f1j.util.F1Exception;

	/**
	 * Moving and copying a sheet take a target index, optionally with a Range, and declare
	 * com.f1j.util.InvalidArgumentException.
	 */
	public abstract void moveSheet(int index) throws com.f1j.util.InvalidArgumentException;

	public abstract void moveSheet(int index, Range range) throws com.f1j.util.InvalidArgumentException;

	public abstract void copySheet(int index) throws com.f1j.util.InvalidArgumentException;

	public abstract void copySheet(int index, Range range) throws com.f1j.util.InvalidArgumentException;

	/**
	 * Returns the Sheet for an index or throws com.f1j.util.InvalidArgumentException.
	 */
	public abstract Sheet checkSheet(int sheet) throws com.f1j.util.InvalidArgumentException;

	/**
	 * Report design and preview modes are set by two methods; setReportPreviewMode declares plain
	 * Exception.
	 */
	public abstract void setReportDesignMode();

	public abstract void setReportPreviewMode(boolean preview) throws Exception;

	public abstract boolean isReportModeDesign();

	public abstract boolean isReportModePreview();

	/**
	 * The single selected range comes back as a TArea and the selection as a CalcFormula, which
	 * setSelection(CalcFormula) accepts in return.
	 */
	public abstract TArea getSingleSelectedRange() throws com.f1j.util.F1Exception;

	public abstract CalcFormula getSelectionFormula() throws com.f1j.util.F1Exception;

	public abstract boolean isSelectionFormatUsed();

	public abstract SelectionFormat getSelectionFormat();

	public abstract void setSelectionFormat(SelectionFormat format);

	public abstract void setSelection(CalcFormula formula) throws com.f1j.util.F1Exception;

	/**
	 * Pivot and data-range access each return a model object and the currently selected item.
	 */
	public abstract PivotRangeModel getPivotRangeModel();

	public abstract PivotRange getSelectedPivotRange();

	public abstract DataRangeModel getDataRangeModel();

	public abstract DataRange getSelectedDataRange();

	@Override
	public abstract BookView getBookView();

	public abstract void closeDataSourceConnections();

	public abstract void setScreenResolution(int horizontal, int vertical);

	public abstract void checkForUnsupportedDataSources() throws com.f1j.util.F1Exception;

	public abstract Hyperlink[] getHyperlinks(int row1, int col1, int row2, int col2);

	/**
	 * A class nested in an interface is implicitly public and static, so it is used as
	 * BookModel.Factory without an enclosing instance.
	 */
	public static class Factory {
		/**
		 * The private constructor means the class is used only through its static methods.
		 */
		private Factory() {
		}

		/**
		 * Hands the view to BookModelImpl.fromBookView and returns its result as a BookModel.
		 */
		public static BookModel fromBookView(BookView view) {
			return BookModelImpl.fromBookView(view);
		}

		/**
		 * Builds a BookModelImpl with its no-argument constructor.
		 */
		public static BookModel create() {
			return new BookModelImpl();
		}

		/**
		 * Passes null as the group, which is the same as calling create(book, null).
		 */
		public static BookModel create(Book book) {
			return new BookModelImpl(book, null);
		}

		/**
		 * Passes both the Book and the Group to the BookModelImpl constructor.
		 */
		public static BookModel create(Book book, Group group) {
			return new BookModelImpl(book, group);
		}
	}
}
