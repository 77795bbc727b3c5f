/*
 * Declares the sheet operations a reader or writer uses to move a worksheet into and out of the
 * model. They cover name and visibility, rows and cells, formulas, row and column info, drawings,
 * pivot ranges, conditional formats, hyperlinks, views, print settings, merged cells and
 * protection flags. Many getters take a recycle object beside the index; they return the item
 * through that object rather than always allocating a new one.
 */
package com.f1j.ss;

import com.f1j.ss.filter.RWDataFilter;
import com.f1j.ss.hyperlink.RWHyperlink;
import com.f1j.ss.pivot.RWPivotRange;
import com.f1j.ss.styles.RWFormat;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Disposable;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.StringParser;

public interface RWSheet extends Disposable {

  public Group getGroup();

  public void setName(String name);

  public void setHiddenState(short hidden);

  public void setRowArraySize(int size);

  /**
   * Can reject file data with InvalidFileException, so a reader must be ready for it while it
   * loads rows.
   */
  public RWRow initRow(RWRow recycle, int row, int size) throws com.f1j.util.InvalidFileException;

  public RWCell newCell(RWCell recycle, RWFormat f);

  /**
   * Turns formula text for a given cell and locale into an RWFormula, throwing
   * InvalidArgumentException when it fails. unparseFormula turns the result back into text for the
   * same cell and locale.
   */
  public RWFormula parseFormula(StringParser sp, int row, int col,
                                boolean check, BasicLocaleInfo locale) throws InvalidArgumentException;

  RWCell newCalcCell(RWCell recycle, int row, int col);

  public short getHiddenState();

  public String getName();

  public int getSheetNumber();

  /**
   * Fills the TArea the caller passes rather than returning a new one.
   */
  public void getDimensions(TArea area);

  public int getRowCount();

  public RWRow getRow(RWRow recycle, int row);

  public CharBuffer unparseFormula(RWFormula calcFormula, int row, int col,
                                   BasicLocaleInfo locale);

  public CharBuffer getNAFormulaUnparse(Group group, BasicLocaleInfo locale);

  public int getRow2();

  public RWDrawing makeDrawing();

  public RWDrawing getDrawing();

  /**
   * Lets a caller test for a drawing without creating one; makeDrawing is the creating call.
   */
  boolean hasDrawing();

  int getPivotRangeCount();

  /**
   * Indices run from zero to getPivotRangeCount() minus one.
   */
  RWPivotRange getPivotRange(int i);

  RWPivotRange makePivotRange();

  int getConditionalFormatInfoCount();

  /**
   * Takes a recycle object like the row and cell getters; indices are bounded by
   * getConditionalFormatInfoCount.
   */
  RWConditionalFormatInfo getConditionalFormatInfo(RWConditionalFormatInfo recycle, int index);

  RWConditionalFormatInfo createConditionalFormatInfo();

  void removeConditionalFormatInfo(RWConditionalFormatInfo conditional);

  /**
   * Returns an info item that covers a span of columns from getFirstRC to getLastRC; getNext walks
   * to the following item.
   */
  RWRCInfoItem getColInfo(RWRCInfoItem recycle, int index);

  RWRCInfoItem getRowInfo(RWRCInfoItem recycle, int index);

  int getDefaultColWidth();

  void setDefaultColumnWidth(int w);

  long convertColWidth(long w, boolean warnings);

  boolean isColWidthInTwips();

  public int getDefaultRowHeight();

  public boolean isDefaultRowHeightAutomatic();

  public void setDefaultRowHeight(int height);

  public void setDefRowHeightAuto(boolean hadDefRowHt);

  /**
   * The flags mirror the RWRCInfoItem getters that getColInfo returns, with isDefaultSize added.
   */
  void setColInfo(int col1, int col2, boolean isAutosize, boolean isDefaultSize, int width, RWFormat format, int outlineLevel, boolean isCollapsed, boolean isHidden);

  /**
   * The row counterpart of setColInfo: the same flags and outline settings for rows row1 to row2,
   * with a height in place of a width.
   */
  void setRowInfo(int row1, int row2, boolean isAutosize, boolean isDefaultSize, int height, RWFormat format, int outlineLevel, boolean isCollapsed, boolean isHidden);

  /**
   * Takes the cell area, the address with its type, and the display text together; it may throw
   * F1Exception.
   */
  public void addHyperlink(int row1, int col1, int row2, int col2, String address, int addressType, String displayStr) throws F1Exception;

  public int getHyperlinkCount();

  public RWHyperlink getHyperlink(int index);

  public RWChartGraphic createChartGraphic();

  /**
   * Builds a view from flags that match the RWSheetView getters, with topRow1 and col1 as its
   * top-left cell.
   */
  public RWSheetView createSheetView(int windowNum, boolean gridLineColorDefault, boolean isRTL, boolean isSelected, boolean isShowFormulas, boolean showGridlines, boolean showOutline, boolean showRowColHeaders, boolean showZeros, int topRow1, int col1, int zoomScale);

  public RWBook getBook();

  /**
   * Views are looked up per book view, so one sheet can have a view in each window.
   */
  public RWSheetView getSheetView(RWBookView bookView);

  public RWDataFilter getDataFilter();

  public boolean hasAutoFilter();

  public RWPrintInfo getPrintInfo();

  public String getCodeName();

  public void setCodeName(String codeName);

  public boolean isLotusEvaluation();

  public void setLotusEvaluation(boolean b);

  public boolean isHidingData();

  public void setHidingData(boolean b);

  public boolean isSummaryRowsBeforeDetail();

  public void setSummaryRowsBeforeDetail(boolean b);

  public boolean isSummaryColsBeforeDetail();

  public void setSummaryColsBeforeDetail(boolean b);

  int getMergedCellsCount();

  /**
   * Returns an array of areas for one index, not a single area.
   */
  TArea[] getMergedCellAreas(int index);

  public short getProtectionPassword();

  /**
   * Holds the password as a 16-bit value rather than as text.
   */
  public void setProtectionPassword(short password);

  /**
   * Each protection option from here on is an independent boolean getter and setter pair.
   */
  boolean isAutoFilterLocked();

  void setAutoFilterLocked(boolean b);

  boolean isDeleteColumnsLocked();

  void setDeleteColumnsLocked(boolean b);

  boolean isDeleteRowsLocked();

  void setDeleteRowsLocked(boolean b);

  boolean isFormatCellsLocked();

  void setFormatCellsLocked(boolean b);

  boolean isFormatColumnsLocked();

  void setFormatColumnsLocked(boolean b);

  boolean isFormatRowsLocked();

  void setFormatRowsLocked(boolean b);

  boolean isInsertColumnsLocked();

  void setInsertColumnsLocked(boolean b);

  boolean isInsertHyperlinksLocked();

  void setInsertHyperlinksLocked(boolean b);

  boolean isInsertRowsLocked();

  void setInsertRowsLocked(boolean b);

  boolean isObjectsLocked();

  void setObjectsLocked(boolean b);

  boolean isPivotTablesLocked();

  void setPivotTablesLocked(boolean b);

  boolean isScenariosLocked();

  void setScenariosLocked(boolean b);

  boolean isSelectLockedCellsLocked();

  void setSelectLockedCellsLocked(boolean b);

  boolean isSelectUnlockedCellsLocked();

  void setSelectUnlockedCellsLocked(boolean b);

  boolean isSheetLocked();

  void setSheetLocked(boolean b);

  boolean isSortLocked();

  void setSortLocked(boolean b);

  boolean isChartSheet();

  /**
   * Takes no argument, so this call can only mark the sheet as a chart sheet, not clear the mark.
   */
  void setChartSheet();

  /**
   * Adds one area at a time, whereas getMergedCellAreas reads them back as arrays.
   */
  void addMergedCell(TArea area);

}
