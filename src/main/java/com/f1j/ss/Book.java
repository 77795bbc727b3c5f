package com.f1j.ss;

import com.f1j.data.DataQueryMasterCollection;
import com.f1j.data.DataSet;
import com.f1j.data.DataSourceCollection;
import com.f1j.drawing.DrawingGroup;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.io.ARL;
import com.f1j.office.CompatibilityMode;
import com.f1j.ss.pivot.PivotGroup;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.report.functions.ReportFunctionsGroup;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.StyleSheet;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Lockable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * The workbook: its sheets, defined names, formats, protection, recalculation settings and the
 * lock that guards them.
 */
public interface Book extends Lockable, com.f1j.mvc.Model
{
    public void addBookListener(BookListener listener);

    public void checkProhibited(int protectionBits) throws AccessDeniedException;

    /**
     * Only recalculate if anything is waiting to be calculated.
     */
    public void checkRecalc();

    /**
     * Deep copies one instance to the next.
     */
    public void copyAll(Book s) throws F1Exception;

    /**
     * The name may carry a "Sheet!" prefix to select a sheet-local name. An unknown name throws
     * error 33. A known name keeps its entry in the list and only loses its formula.
     */
    public void deleteDefinedName(String name) throws F1Exception;

    /**
     * @throws SelectionException
     *           if there is only one sheet in the book or if the sheet selection includes all sheets in the book.
     */
    public void deleteSheet(BookView bookView) throws SelectionException, com.f1j.util.InvalidArgumentException, AccessDeniedException;

    /**
     * @throws SelectionException
     *           if there is only one sheet in the book or if the sheet selection includes all sheets in the book.
     */
    public void deleteSheet(Range sheetSelection) throws SelectionException, com.f1j.util.InvalidArgumentException, AccessDeniedException;

    /**
     * Deletes the range of sheets specified.
     *
     * @param nFirstSheet
     *          The first sheet to delete.
     * @param nSheetCount
     *          The number of sheets to delete.
     */
    public void deleteSheets(int nFirstSheet, int nSheetCount) throws F1Exception;

    /**
     * Returns the AutoFiller of this book, creating it on first use.
     */
    public AutoFiller getAutoFiller();

    public CallbackManager getCallbackManager();

    /**
     * Creates a <code>CellFormat</code> object for a range.
     *
     * @see CellFormat
     */
    public CellFormat getCellFormat(int nSheet1, int nRow1, int nCol1, int nSheet2, int nRow2, int nCol2) throws F1Exception;

    public String getCodeName();

    public short getColWidthUnits();

    public CompatibilityMode getCompatibilityMode();

    public DataQueryMasterCollection getDataQueryMasterCollection();

    /**
     * Returns the DataSourceCollection associated with this Book.
     */
    public DataSourceCollection getDataSourceCollection();

    /**
     * Returns the default <code>DataSet</code>.
     *
     * @return null if no useable <code>DataSet</code> has any <code>DataSource</code> which can be persisted.
     */
    public DataSet getDefaultDataSet();

    /**
     * Returns the default font.
     */
    public Font getDefaultFont();

    /**
     * Gets the formula of a defined name.
     *
     * @return A formula that evaluates to the value of the defined name.
     */
    public String getDefinedName(String sName, int nRow, int nCol) throws F1Exception;

    /**
     * Returns the number of defined name objects in workbook.
     */
    public int getDefinedNameCount();

    public Document getDocument();

    /**
     * Gets the user defined name of Group associated with the Book.
     *
     * @see Group#setName
     */
    public String getGroupName();

    public Group getGroup();

    public String getHyperlinkBase();

    /**
     * Gets maximum number of iterations when <code>isIterationEnabled</code> returns <code>true</code>.
     *
     * @return Maximum number of iterations.
     * @see #isIterationEnabled
     * @see #setIterationEnabled
     * @see #getIterationMaxChange
     * @see #checkRecalc
     */
    public int getIterationMax();

    /**
     * Gets maximum permissible change between iterations.
     * <p/>
     * This property only has an effect if <code>isIterationEnabled</code> returns <code>true</code>.
     *
     * @return Maximum permissible change between iterations.
     * @see #isIterationEnabled
     * @see #setIterationEnabled
     * @see #getIterationMax
     * @see #checkRecalc
     */
    public double getIterationMaxChange();

    /**
     * Gets the name of the book.
     */
    public String getName();

    public CopyInfo getNullCopyInfo();

    /**
     * True when the calling thread holds the book lock.
     */
    public boolean hasLock();

    /**
     * Gets palette of current book.
     */
    public PaletteImpl getPalette();

    public int getProtectionFlags();

    /**
     * Returns the <code>ReportFunctionsGroup</code> for this <code>Book</code>.
     */
    public ReportFunctionsGroup getReportFunctionsGroup();

    public short getReportMode();

    public ReportParameterCollection getReportParameterCollection();

    /**
     * Get the book's report parameter collection, optionally updating it against the data source collection.
     *
     * @param bUpdateParameters
     *          Update the parameter list against the data source collection.
     */
    public ReportParameterCollection getReportParameterCollection(boolean bUpdateParameters);

    /**
     * Get the <code>Sheet</code>.
     *
     * @param index
     *          The index of the <code>Sheet</code> to be retrieved.
     */
    public Sheet getSheet(int index);

    /**
     * Returns the number of Sheets.
     */
    public int getSheetCount();

    public String[] getValueFormats(int formatType, int localeId);

    /**
     * Returns true if the <code>PivotGroupImpl</code> for this book has already been instantiated.
     */
    public boolean hasPivotGroup();

    /**
     * Returns true if the <code>MatrixGroupImpl</code> for this book has already been instantiated.
     */
    public boolean hasReportFunctionsGroup();

    /**
     * Clears all <code>Sheet</code>s, and add one new <code>Sheet</code>.
     *
     * @see #insertSheets
     */
    public void initBook();

    /**
     * Inserts blank sheets immediately before the sheet selection.
     *
     * @param bookView
     *          the view whose sheet selection is used
     */
    public void insertSheet(BookView bookView) throws SelectionException, com.f1j.util.InvalidArgumentException, AccessDeniedException;

    /**
     * Inserts blank <code>Sheet</code>s immediately before the <code>Sheet</code> number specified.
     *
     * @param nSheetMin
     *          Position to insert blank sheets immediately before.
     * @param nSheetCount
     *          Number of <code>Sheet</code>s to insert.
     * @see #deleteSheets
     */
    public void insertSheets(int nSheetMin, int nSheetCount) throws F1Exception;

    /**
     * Tests for automatic recalculation on changes.
     *
     * @see #setAutoRecalc
     * @see #checkRecalc
     */
    public boolean isAutoRecalc();

    /**
     * Returns true if column widths are measured in twips.
     *
     * @see #setColWidthInTwips
     */
    public boolean isColWidthInTwips();

    /**
     * Tests for allowing iterative calculations.
     *
     * @see #setIterationEnabled
     * @see #setIterationMax
     * @see #setIterationMaxChange
     */
    public boolean isIterationEnabled();

    public boolean isPasswordProtected();

    /**
     * Gets the precision as displayed setting.
     *
     * @see #setPrecisionAsDisplayed
     */
    public boolean isPrecisionAsDisplayed();

    public boolean isProhibited(int protectionBits);

    public boolean isProtected();

    public boolean isReportModeDesign();

    public short read(InputStream inStream) throws IOException, F1Exception;

    /**
     * Reads in a document.
     *
     * @param fileName
     *          the name of the file to read in
     */
    public short read(String fileName) throws IOException, F1Exception;

    /**
     * Reads data from a blob.
     *
     * @param blob
     *          the byte array containing the document
     */
    public short readFromBlob(byte[] blob) throws IOException, F1Exception;

    /**
     * Performs a full recalc of all formula cells.
     */
    public void recalc() throws F1Exception;

    /**
     * Removes a <code>BookListener</code> instance from the list of objects interested in changes to this <code>Book</code>.
     *
     * @param listener
     *          The <code>BookListener</code> that is no longer interested in changes.
     */
    public void removeBookListener(BookListener listener);

    /**
     * Sets the automatic recalculation flag.
     *
     * @param autoRecalc
     *          If <code>true</code> causes recalculation on all changes.
     * @see #isAutoRecalc
     * @see #checkRecalc
     */
    public void setAutoRecalc(boolean autoRecalc);

    public void setCodeName(String codeName) throws F1Exception;

    /**
     * Sets or clears the default <code>DataSet</code> for this book.
     *
     * @param dataSet
     *          sets the default <code>DataSet</code> for this book.
     *          <p/>
     *          Pass <code>null</code> to indicate that the book should not have a default <code>DataSet</code>.
     */
    public void setDefaultDataSet(DataSet dataSet) throws InvalidArgumentException;

    public void setGroupName(String name) throws F1Exception;

    public void setHyperlinkBase(String hyperlinkBase);

    /**
     * Enables or disables iterative calculations.
     *
     * @param bIteration
     *          <code>true</code> to enable iteration.
     *          <p/>
     *          <code>false</code> to disable iteration.
     * @see #isIterationEnabled
     * @see #setIterationMax
     * @see #setIterationMaxChange
     */
    public void setIterationEnabled(boolean bIteration);

    /**
     * Sets maximum number of iterations.
     *
     * @param maxIterations
     *          Maximum number of iterations for iterative calculations. Values less than <code>1</code> are interpreted as <code>0</code>.
     * @see #getIterationMax
     * @see #getIterationMaxChange
     * @see #isIterationEnabled
     */
    public void setIterationMax(int maxIterations);

    /**
     * Sets maximum permissible change between iterations.
     *
     * @param maxChange
     *          Maximum permissible change between iterations. Any value not greater than 0 is interpreted as 0.
     * @see #isIterationEnabled
     * @see #getIterationMax
     * @see #getIterationMaxChange
     */
    public void setIterationMaxChange(double maxChange);

    public void setName(String name);

    /**
     * Sets the number of sheets in the book.
     *
     * @param sheetCount
     *          New number of <code>Sheet</code>s for the book.
     * @see #getSheetCount
     * @see #getSheet
     * @see #deleteSheets
     * @see #insertSheets
     */
    public void setNumSheets(int sheetCount) throws F1Exception;

    /**
     * Sets the precision as displayed setting.
     *
     * @param bPrecisionAsDisplayed
     *          When set, number cell values are rounded according to their value formats.
     */
    public void setPrecisionAsDisplayed(boolean bPrecisionAsDisplayed);

    public void setProtection(boolean enableProtection, String password, int protectionFlags) throws AccessDeniedException, InvalidArgumentException, ReportPreviewException;

    /**
     * Sets the contents of a defined name local to the sheet specified.
     *
     * @param defNameName
     *          Defined name.
     * @param strFormula
     *          Contents of the name.
     * @param s
     *          Local sheet.
     */
    public void setDefinedName(String defNameName, String strFormula, Sheet s, int row, int col) throws F1Exception;

    /**
     * Sets the contents of a defined name local to the sheet specified.
     */
    public void setDefinedName(String defNameName, String strFormula, Sheet s, int row, int col, boolean incremental, boolean move, short flags) throws F1Exception;

    /**
     * Sets the contents of a defined name local to the sheet specified.
     *
     * @param defNameName
     *          Defined name.
     * @param strFormula
     *          Contents of the name.
     * @param s
     *          Local sheet.
     */
    public void setDefinedName(String defNameName, String strFormula, Sheet s, int row, int col, short builtinType) throws F1Exception;

    /**
     * Writes the document to an <code>ObjectOutputStream</code>.
     *
     * @param s
     *          if non-null, tells the saver which sheet is highlighted
     * @param oos
     *          the <code>ObjectOutputStream</code> to write to
     * @param nFormat
     *          the type of file @see #write
     */
    public void write(Sheet s, ObjectOutputStream oos, short nFormat) throws IOException, F1Exception;

    /**
     * Writes a spreadsheet document.
     *
     * @param sheetToBeSelected
     *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, pass <code>null</code>.
     * @param outputStream
     *          the <code>OutputStream</code> to write to.
     * @param writeParameters
     *          contains parameters to control how the document is written
     */
    public boolean write(Sheet sheetToBeSelected, OutputStream outputStream, WriteParams writeParameters) throws IOException, F1Exception;

    /**
     * Writes a spreadsheet document to a file.
     *
     * @param sheetToBeSelected
     *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, pass <code>null</code>.
     * @param fileName
     *          the name of the file to write to. If the file already exists, write will replace it.
     * @param writeParameters
     *          contains parameters to control how the document is written
     */
    public boolean write(Sheet sheetToBeSelected, String fileName, WriteParams writeParameters) throws IOException, F1Exception;

    /**
     * Writes a spreadsheet document.
     *
     * @param sheetToBeSelected
     *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, pass <code>null</code>.
     * @param fileName
     *          the name of the file to write to. If the file already exists, write will replace it.
     * @param fileFormatCode
     *          the format used for the file. For more information on document format codes, see <code>Constants.java</code>.
     */
    public boolean write(Sheet sheetToBeSelected, String fileName, short fileFormatCode) throws IOException, F1Exception;

    /**
     * Writes a document.
     *
     * @param sheetToBeSelected
     *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, pass <code>null</code>.
     * @param writeParameters
     *          contains parameters to control how the document is written
     *
     * @return the contents of the document as a byte array
     */
    public byte[] writeToBlob(Sheet sheetToBeSelected, WriteParams writeParameters) throws F1Exception;

    /**
     * Creates an instance of a DataBase.
     *
     * @see DataBase
     */
    public DataBase createDatabase();

    public void moveSheet(int nDestSheetIndex, Range sheetSelection) throws com.f1j.util.InvalidArgumentException;

    public void moveSheet(int nDestSheetIndex, BookView bookView) throws com.f1j.util.InvalidArgumentException;

    public Book findBook(String bookName);

    /**
     * Force all formulas to be recalculated the next time recalculation is done.
     *
     * @see #checkRecalc
     */
    public void forceRecalc();

    /**
     * Garbage collect unused data structures.
     *
     * @see #compact
     */
    public void gc(boolean bCompact, boolean bCalcEngineGC);

    /**
     * @return the headless BookViewInfo.
     */
    public BookViewInfo getHeadlessBookViewInfo();

    /**
     * Returns the drawing group associated with this book.
     */
    public DrawingGroup getDrawingGroup();

    /**
     * Returns the pivot table group - the set of <code>PivotTable</code>s and <code>PivotCache</code>s on <code>Book</code>. This method will
     * create a pivot group if one doesn't exist.
     */
    public PivotGroup getPivotGroup();

    public long getModifiedCount();

    public void setModifiedCount(long modifiedCount);

    public ARL getExcelTemplate(boolean bComputeIfMissing);

    public ARL getOpenXMLTemplate(boolean bComputeIfMissing);

    public ReadResults getReadResults();

    /**
     * Obtains a region from a formula.
     *
     * @param sName
     *          String containing the formula.
     * @param nNameSheet
     *          Sheet number used when evaluating the formula.
     * @param groupLocaleInfo
     *          Locale of <i>sName</i>.
     */
    public Region getRegion(String sName, int nNameSheet, int nNameRow, int nNameCol, BasicLocaleInfo groupLocaleInfo) throws F1Exception;

    /**
     * Gets the version of the F1Book SDK.
     *
     * @see #getVersionString
     */
    public int getVersion();

    /**
     * Gets the version string.
     *
     * @return Returns the version string detailing the version of F1Book.
     */
    public String getVersionString();

    /**
     * Returns true if the <code>DrawingGroupImpl</code> for this book has already been instantiated.
     */
    public boolean hasDrawingGroup();

    /**
     * Reads in a document from a byte array.
     */
    public short read(byte[] blob) throws F1Exception;

    /**
     * Reads in a document.
     *
     * @param blob
     *          a blob containing the document
     * @param readParameters
     *          contains parameters to control how the document is read
     */
    public ReadResults read(byte[] blob, ReadParams readParameters) throws F1Exception;

    public short read(InputStream inputStream, short sCodePage) throws IOException, F1Exception;

    /**
     * Reads in a document.
     *
     * @param readParameters
     *          contains parameters to control how the document is read
     */
    public ReadResults read(InputStream inputStream, ReadParams readParameters) throws IOException, F1Exception;

    /**
     * Reads in a document.
     *
     * @param fileName
     *          the name of the file to read in
     * @param readParameters
     *          specifies parameters controlling how the file is read
     */
    public ReadResults read(String fileName, ReadParams readParameters) throws IOException, F1Exception;

    /**
     * Reads data from a blob.
     *
     * @param blob
     *          the byte array containing the document
     * @param readParameters
     *          specifies parameters controlling how the file is read
     */
    public ReadResults readFromBlob(byte[] blob, ReadParams readParameters) throws IOException, F1Exception;

    /**
     * Sets the contents of a defined name.
     */
    public void setDefinedName(String defNameName, String strFormula, int row, int col, boolean incremental, boolean move, short flags) throws F1Exception;

    /**
     * Sets the contents of a defined name.
     */
    public void setDefinedName(String defNameName, String strFormula, int row, int col) throws F1Exception;

    public void setExcelTemplate(ARL excelTemplate);

    public void setOpenXMLTemplate(ARL openXMLTemplate);

    /**
     * Replaces the contents of the headless BookViewInfo.
     *
     * @param rhs
     *          the BookViewInfo to copy from.
     */
    public void setHeadlessBookViewInfo(BookViewInfo rhs);

    /**
     * Writes a spreadsheet document.
     *
     * @param sheetToBeSelected
     *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, pass <code>null</code>.
     * @param documentFormatCode
     *          the format used for the file. For more information on document format codes, see <code>Constants.java</code>.
     */
    public byte[] write(Sheet sheetToBeSelected, short documentFormatCode) throws F1Exception;

    /**
     * Writes a document.
     *
     * @param sheetToBeSelected
     *          the sheet to be selected when the contents of the sheet are displayed. To leave the current selection intact, pass
     *          <code>null</code>.
     * @param writeParameters
     *          contains parameters to control how the document is written
     *
     * @return the contents of the document as a byte array
     */
    public byte[] write(Sheet sheetToBeSelected, WriteParams writeParameters) throws F1Exception;

    /**
     * Writes a document.
     *
     * @return the contents of the document as a byte array
     */
    public byte[] writeToBlob() throws F1Exception;

    public boolean isAPIRestricted();

    /**
     * Formats column/row numbers into a string.
     *
     * @param nRow
     *          Row number.
     * @param nCol
     *          Column number.
     * @param bRowAbs
     *          true if <i>nRow</i> is an absolute row.
     * @param bColAbs
     *          true if <i>nCol</i> is an absolute column.
     * @return Column/row string.
     */
    public String formatRCNr(int nRow, int nCol, boolean bRowAbs, boolean bColAbs);

    public String[] getValueFormats(int formatType, BasicLocaleInfo localeInfo);

    /**
     * Copies a sheet selection to a new location in the same book.
     */
    public void copySheet(int nDestSheetIndex, BookView bookView) throws com.f1j.util.InvalidArgumentException;

    /**
     * Copies a sheet selection to a new location in this book.
     */
    public void copySheet(int nDestSheetIndex, Range sheetSelection) throws com.f1j.util.InvalidArgumentException;

    /**
     * Returns the default format.
     */
    public Format getDefaultFormat();

    public int convertColWidth(int values, boolean convertToTwips);

    /**
     * Returns the style sheet
     */
    public StyleSheet getStyleSheet();

    public boolean isContainsDataRange();

    public void setMatrixScriptEnabled(boolean enableMatrixScript);

    public boolean isMatrixScriptEnabled();

    public void setDefinedName(String defNameName, String strFormula, int row, int col, short builtinType) throws F1Exception;

    public boolean write(Sheet sheetToBeSelected, OutputStream outputStream, short documentFormatCode) throws IOException, F1Exception;

    public boolean write(Sheet sheetToBeSelected, OutputStream outputStream, short fileFormatCode, short sCodePage) throws IOException, F1Exception;
}
