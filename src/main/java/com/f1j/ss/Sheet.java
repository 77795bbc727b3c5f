/*
 * Declares what callers can read and change on one worksheet: values, formulas and text addressed
 * by row and column; rectangular areas given either as four corner indexes or as TArea and
 * TAreaConst objects; clipboard copy, cut and paste; row and column sizes, visibility, outlines
 * and page breaks; graphic objects; protection; and data, pivot and filter ranges. Many setters
 * and edit operations declare F1Exception or one of its narrower exceptions, so callers must be
 * ready for them to fail. Most getters declare none. Returned types such as Cell, Range,
 * CellFormat and GRObject lead further into the package.
 */
package com.f1j.ss;

import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSet;
import com.f1j.ss.filter.AutoFilter;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.report.functions.SheetProperties;
import com.f1j.ss.styles.Format;
import com.f1j.util.F1Exception;

/**
 * A worksheet of a book: its cells, row and column settings, drawing objects and protection. Rows
 * and columns are indexed from zero. SheetImpl implements it.
 */
public interface Sheet {

    public void addColPageBreak(int colBreak);

    public GRObject addGRObject(short objectType, double x, double y, double width, double height) throws F1Exception;

    public void addRowPageBreak(int rowBreak);

    /**
     * Takes a TArea, where copyRange takes TAreaConst values. It returns a boolean and may throw
     * DataConflictException.
     */
    public boolean adjustPasteRange(TArea a) throws DataConflictException;

    public boolean canEditPaste();

    public boolean canEditPasteSpecial();

    public void cancelClipboard();

    /**
     * The throwing form of isAllowed: it takes the same int flags, but reports refusal as
     * AccessDeniedException rather than as a false result.
     */
    public void checkAllowed(int nFlags) throws AccessDeniedException;

    public void checkLocked(int iRowFirstToCheck, int iColFirstToCheck, int iLastRowToCheck, int iLastColToCheck, short iWhatToCheck) throws AccessDeniedException, DataConflictException;

    /**
     * The area is given by its first and last rows and columns. The remaining parameters are
     * passed through to the implementation as given.
     */
    public void clear(int nRow1, int nCol1, int nRow2, int nCol2, boolean bDeleteRows, short nCheckLockedFlags, short nClearType, boolean bCreateEmptyCellsIfNeeded) throws F1Exception;

    /**
     * The area is given as row1, col1 to row2, col2, and the numbers are passed through a
     * two-dimensional double array. copyDataToArray takes the same parameters.
     */
    public void copyDataFromArray(int row1, int col1, int row2, int col2, double[][] arr) throws F1Exception;

    public void copyDataToArray(int row1, int col1, int row2, int col2, double[][] arr) throws F1Exception;

    public void copyRange(TAreaConst dst, Sheet ss, TAreaConst src, Sheet cs, short what, boolean bWassEnableEnlargeCell, short resetWhat, boolean bCutPasteExternal) throws F1Exception;

    /**
     * Declares only DataConflictException, while editCut, editPaste and editPasteSpecial declare
     * the wider F1Exception.
     */
    public void editCopy(int row1, int col1, int row2, int col2) throws DataConflictException;

    public void editCut(int row1, int col1, int row2, int col2) throws F1Exception;

    public void editPaste(int row, int col, int row2, int col2, boolean adjustFill) throws F1Exception;

    public void editPasteSpecial(int row, int col, int row2, int col2, short updating) throws F1Exception;

    public RangeRef getActiveRange();

    public AutoFilter getAutoFilter();

    public Book getBook();

    public Cell getCell(int row, int col);

    /**
     * Overload of the four-index form below, taking the area as a TAreaConst instead.
     */
    public CellFormat getCellFormat(TAreaConst area) throws F1Exception;

    public CellFormat getCellFormat(int row1, int col1, int row2, int col2) throws F1Exception;

    public String getCodeName();

    public Format getColHeaderFormat();

    public RCInfoItem getColInfo(int iCol);

    public int getColOutlineLevel(int col);

    public short getColOutlineType(int col);

    public String getColText(int col);

    public int getColWidth(int col);

    /**
     * Takes an array of anchor areas, and setConditionalFormats takes the formats alongside such
     * an array.
     */
    public ConditionalFormat[] getConditionalFormats(TAreaConst[] anchors);

    /**
     * Takes a zero-based index; getDataRangeCount gives how many there are.
     */
    public com.f1j.ss.datarange.DataRange getDataRange(int iIndex);

    public DataRangeCollection getDataRangeCollection();

    public int getDataRangeCount();

    public int getDefaultColWidth();

    public DataSet getDefaultDataSet();

    public int getDefaultRowHeight();

    public com.f1j.drawing.Drawing getDrawing();

    public GRObject getFirstGRObject();

    public String getFormattedText(int row, int col) throws F1Exception;

    /**
     * Looks a graphic object up by name, where the overload below looks it up by int index.
     */
    public GRObject getGRObject(String name);

    public GRObject getGRObject(int index);

    public int getHeaderHeight();

    public int getHeaderWidth();

    public short getHiddenState();

    public String getHyperlinkText(int row, int col) throws F1Exception;

    public String getHyperlinkToolTipText(int row, int col) throws F1Exception;

    public int getHyperlinkType(int row, int col) throws F1Exception;

    public Hyperlink[] getHyperlinks();

    public int getLastCol();

    public int getLastColForRow(int row);

    public int getLastDataCol();

    public int getLastDataColForRow(int row);

    public int getLastDataRow();

    public int getLastRow();

    public boolean getLogical(int iRow, int iCol) throws F1Exception;

    public TArea getMergedCell(int row, int col);

    public String getName();

    public String getNextAvailableSheetName(boolean bStartFromBeginning, boolean bCheckCodeName);

    public double getNumber(int iRow, int iCol);

    /**
     * Takes an int index, with getPivotRangeCount giving the count.
     */
    public PivotRange getPivotRange(int iIndex);

    public int getPivotRangeCount();

    public PrintInfo getPrintInfo();

    public int getProtectionFlags();

    public Range getRange(int row1, int col1, int row2, int col2);

    public SheetProperties getReportFunctionsProperties();

    public int getRowCount();

    public Format getRowHeaderFormat();

    public int getRowHeight(int iRow);

    public RCInfoItem getRowInfo(int iRow);

    public int getRowOutlineLevel(int iRow);

    public short getRowOutlineType(int iRow);

    public String getRowText(int iRow);

    public int getSheetNumber();

    public short getSheetType();

    public String getText(int iRow, int iCol);

    /**
     * Two overloads with different parameter lists. One takes a source Cell and a hidden state,
     * the other a row, a column and an int.
     */
    public Format getTmpFormat(Cell srcCell, int row, int col, int eHiddenState);

    public Format getTmpFormat(int nRow, int nCol, int CondSlot2);

    public Format getTopLeftHeaderFormat();

    public String getTopLeftText();

    public short getType(int iRow, int iCol);

    public boolean hasAutoFilter();

    public boolean hasMergedCells();

    /**
     * Returns false rather than throwing. Use checkAllowed where refusal should stop the caller
     * with an exception.
     */
    public boolean isAllowed(int flags);

    public boolean isArrayFormula(int iRow, int iCol);

    public boolean isCellLocked(int iRow, int iCol);

    public boolean isChartSheet();

    public boolean isColHidden(int nCol);

    public boolean isColOutlineSummaryBeforeDetail();

    public boolean isDefaultRowHeightAutomatic();

    public boolean isEnableProtection();

    public boolean isFiltering();

    public boolean isHyperlink(int nRow, int nCol);

    public boolean isLotusEvaluation();

    public boolean isMatrixScriptInstance();

    public boolean isPasswordProtected();

    public boolean isProtected();

    public boolean isRowHeightAutomatic(int nRow);

    public boolean isRowHidden(int nRow);

    public boolean isRowOutlineSummaryBeforeDetail();

    /**
     * The object passed in is expected to have come from this sheet's getGRObject,
     * getFirstGRObject or addGRObject.
     */
    public void removeGRObject(GRObject rObj) throws F1Exception;

    public void setArrayFormula(int row1, int col1, int row2, int col2, String formulaExposed) throws F1Exception;

    public void setCodeName(String strCodeName) throws F1Exception;

    public void setColHidden(int iFirstCol, int iLastCol, boolean bHidden) throws F1Exception;

    public void setColOutlineCollapsed(int iCol, boolean bCollapsed) throws F1Exception;

    public void setColOutlineLevel(int iCol1, int iCol2, int iLevel, boolean bDraw) throws F1Exception;

    public void setColText(int iCol, String strName) throws F1Exception;

    public void setColWidth(int nCol1, int nCol2, int nSize, boolean fHidden) throws F1Exception;

    public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean bSetDefaults) throws F1Exception;

    /**
     * Declares no exception, so the caller gets no failure signal from this call.
     */
    public void setConditionalFormats(ConditionalFormat[] formats, TAreaConst[] anchors);

    public void setDefaultDataSet(DataSet defaultDataSet) throws InvalidArgumentException;

    /**
     * This form takes no password and declares no exception. The overload below takes a password
     * and may throw F1Exception.
     */
    public void setEnableProtection(boolean bEnableProtection);

    public void setEnableProtection(boolean bEnableProtection, String strPassword) throws F1Exception;

    /**
     * One overload takes the target as a string area, the other as a row and a column. Both take
     * the same entry string.
     */
    public void setEntry(String strArea, String fmtEntry) throws F1Exception;

    public void setEntry(int iRow, int iCol, String fmtEntry) throws F1Exception;

    public void setFormula(int iRow, int iCol, String formulaExposed) throws F1Exception;

    public void setHeadlessSheetViewInfo(SheetViewInfo viewInfo);

    public void setHiddenState(short eHiddenState) throws F1Exception;

    public void setIsMatrixScriptInstance(boolean isInstance);

    public void setLogical(int iRow, int iCol, boolean bValue) throws F1Exception;

    public void setLotusEvaluation(boolean bLotusEvaluation);

    public void setName(String strName) throws F1Exception;

    public void setNumber(int iRow, int iCol, double dValue) throws F1Exception;

    /**
     * Declares three exceptions that are narrower than F1Exception, so callers can tell apart
     * access, argument and preview failures.
     */
    public void setProtection(boolean bEnableProtection, String strPassword, int iProtectionFlags) throws AccessDeniedException, InvalidArgumentException, ReportPreviewException;

    public void setReportFunctionsProperties(SheetProperties props) throws F1Exception;

    public void setRowOutlineCollapsed(int iRow, boolean bCollapsed) throws F1Exception;

    public void setRowOutlineLevel(int iRow1, int iRow2, int iLevel, boolean bDraw) throws F1Exception;

    public void setRowText(int iRow, String strName) throws F1Exception;

    public void setSheetType(short eSheetType);

    public void setSizingInfo(int charWidth, int xppi, int yppi);

    public void setText(int iRow, int iCol, String strValue) throws F1Exception;

    public void setTopLeftText(String strTopLeft);

    public void showAllData() throws F1Exception;

    /**
     * The area is given by its corners. The boolean and the key array choose the direction and the
     * sort keys, as the implementation reads them.
     */
    public void sort(int iRow1, int iCol1, int iRow2, int iCol2, boolean bRows, int[] aKeys) throws F1Exception;
}
