/*
 * Finds, and optionally replaces, wildcard text in the cells of a set of rectangles across one or
 * more sheets. The rectangles come from the base region, built from an explicit range or from a
 * selection's areas. A cursor made of sheet index, rectangle index, row and column steps through
 * them by rows or by columns, clipped to each sheet's active range, and wraps from the last sheet
 * to the first. The walk ends when it returns to the remembered start cell after visiting it, and
 * each visited cell's text goes into one shared buffer that equalsCell searches and replace edits.
 */
package com.f1j.ss;

import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rgn;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.WeightTable;

public class FindReplaceInfo
    extends Rgn
{
  /**
   * Right and bottom edges are exclusive, hence the +1: rows 2..5 and columns 0..3 become left 0,
   * top 2, right 4, bottom 6; sheets 1..3 give a three-entry list.
   */
  public FindReplaceInfo(BookImpl book, int sheetStart, int startRow,
                         int startCol, int sheetEnd, int endRow, int endCol) {
    m_book = book;
    m_sheetList = new SheetImpl[sheetEnd - sheetStart + 1];
    for (int i = 0; i < m_sheetList.length; i++) {
      m_sheetList[i] = book.getSheetImpl(sheetStart + i);
    }
    m_startSheet = sheetStart;
    m_row = startRow;
    m_startRow = startRow;
    m_col = startCol;
    m_startCol = startCol;
    add(startCol, startRow, endCol + 1, endRow + 1);
    getRgnBox(m_bounds);
    setSheet(0);
  }

  public FindReplaceInfo(Selection sel) {
    m_sheet = sel.m_sheetViewInfo.getSheet();
    m_book = m_sheet.m_book;
    m_sheetList = new SheetImpl[1];
    m_sheetList[0] = m_sheet;
    m_startSheet = m_sheet.getSheetNumber();
    m_startRow = sel.getActiveRow();
    m_row = m_startRow;
    m_startCol = sel.getActiveCol();
    m_col = m_startCol;
    int cnt = sel.getAreaCount();
    if (cnt == 0 || sel.isSingleCell()) {
      // No areas or a single cell means the whole sheet, columns 0 to 32767 and rows 0 to
      // 1073741823, given the exclusive edges.
      add(0, 0, 32768, 1073741824);
    }
    else {
      for (int i = 0; i < cnt; i++) {
        TAreaConst area = sel.getAreaConst(i);
        add(area.getCol1(), area.getRow1(), area.getCol2() + 1,
            area.getRow2() + 1);
      }
    }
    int options = 0;
    setSheet(options); // update active row,col ranges
    // find first rectangle that contains the active cell
    while (!getRect(m_curRectIndex).contains(m_col, m_row)) {
      // Stops at the first rectangle holding the active cell, so the walk continues inside that
      // cell's area; the loop relies on some rectangle containing it.
      m_curRectIndex++;
    }
    // update bounds
    getRgnBox(m_bounds);
  }

  /**
   * With first set, the cursor restarts at the first sheet's first rectangle and that corner
   * becomes the new start cell. Returns this positioned at the match, or null once the walk wraps
   * to the start without one.
   */
  public FindReplaceInfo find(String text, int options, boolean first,
                              boolean skipActiveCell) {
    m_findWhat.init(text);
    m_flags = options;
    if (first) {
      m_curRectIndex = 0;
      Rect rect = getRect(0);
      // By columns, takes the first rectangle whose left edge equals the bounding box's left, so a
      // column walk begins in the leftmost column.
      if ( (options & kByColumns) != 0) {
        while (rect.left > m_bounds.left) {
          rect = getRect( ++m_curRectIndex);
        }
      }
      m_startRow = m_row = rect.top;
      m_startCol = m_col = rect.left;
      setSheet(0);
      m_startSheet = m_sheetNr;
      m_lookedInStart = false;
    }
    if (skipActiveCell || !getCurrentCell()) {
      if (!nextCell()) {
        return null;
      }
    }
    return find();
  }

  public boolean replace(String text, String newText, int options) throws
      F1Exception {
    m_findWhat.init(text);
    m_replaceWith.init(newText);
    if ( (options & kReplaceAll) != 0) {
      // replace all always searches by rows
      options = options & (~kByColumns);
    }
    // Formula mode is forced so the buffer holds each cell's entry text rather than its formatted
    // display, which is what enter writes back.
    options = options | kInFormulas;
    m_flags = options;
    boolean matches = getCurrentCell() && equalsCell(0);
    if ( (options & kReplaceAll) != 0) {
      if (find(text, options, true, false) == null) {
        return false; // no matching cell
      }
      if (matches) {
        // the active cell matched before the search started;
        // adjust the found count
        --m_foundCount;
      }
      replace();
      while (nextCell()) {
        if (find() == null) {
          break;
        }
        else { // match found
          replace();
        }
      }
      return true;
    }
    else {
      if (matches) {
        replace();
        return true;
      }
      return false;
    }
  }

  public long getFoundCount() {
    return m_foundCount;
  }

  public long getReplacedCount() {
    return m_replacedCount;
  }

  public int getRow() {
    return m_row;
  }

  public int getCol() {
    return m_col;
  }

  public int getSheet() {
    return m_sheetNr;
  }

  /**
   * Option bits; kInValues and kByRows are zero and mean the kInFormulas or kByColumns bit is
   * clear.
   */
  public static final int kInValues = 0;
  public static final int kInFormulas = 8;

  public static final int kByRows = 0;
  public static final int kByColumns = 4;

  public static final int kReplaceAll = 16;

  public static final int kMatchCase = 1;
  public static final int kMatchEntireCells = 2;
  public static final int kMatchWidth = 32;

  /**
   * Each search resumes just past the inserted text, so inserted text is not searched again:
   * buffer aXaXa with X replaced by YY gives aYYaXa, then aYYaYYa, and the search from offset 6
   * fails. An empty find text is replaced once, as len ends the loop.
   */
  public void replace() throws F1Exception {
    int len = m_findWhat.getLength();
    do {
      m_valueBuffer.replace(m_foundAt, m_foundLength[0], m_replaceWith);
    }
    while (len > 0 && equalsCell(m_foundAt + m_replaceWith.getLength()));
    // Array formula cells are re-entered only from the top-left anchor, which enters the edited
    // formula over the whole array range; other array cells are left unchanged but still counted.
    if (m_arrayFormula) {
      int r1 = m_formula.getArrayRow1();
      int c1 = m_formula.getArrayCol1();
      if (m_row == r1 && m_col == c1) {
        m_sheet.enterArrayFormula(null, r1, c1, m_formula.getArrayRow2(),
                                  m_formula.getArrayCol2(),
                                  m_valueBuffer);
      }
    }
    else {
      m_sheet.enter(null, m_book.getGroup().getBasicLocaleInfo(), m_row, m_col,
                    m_valueBuffer);
    }

    m_replacedCount++;
  }

  TArea m_tArea = new TArea();
  BookImpl m_book;
  SheetImpl m_sheet;
  Cell m_cell;
  CalcFormula m_formula;
  boolean m_arrayFormula;
  int m_sheetNr;
  int m_row;
  int m_col;
  /**
   * Last used row and column of the current sheet, at least 0; a step past them moves on to the
   * next row, column or rectangle.
   */
  int m_lastActiveRow;
  int m_lastActiveCol;
  int m_startSheet;
  int m_startRow;
  int m_startCol;
  /**
   * Set once the start cell is visited, so reaching it again ends the walk.
   */
  boolean m_lookedInStart;
  int m_flags;
  int m_curSheetIndex;
  SheetImpl[] m_sheetList;
  int m_curRectIndex;
  long m_foundCount;
  long m_replacedCount;
  /**
   * Offset and length of the last match in m_valueBuffer; findWildcard fills the one-element
   * length array, since a wildcard match can differ in length from the pattern.
   */
  int m_foundAt;
  int[] m_foundLength = new int[1];
  FormatBuffer m_valueBuffer = new FormatBuffer();
  CharBuffer m_findWhat = new CharBuffer();
  CharBuffer m_replaceWith = new CharBuffer();

  Rect m_bounds = new Rect();

  /**
   * Returns true at the next non-empty cell, or false on reaching the visited start cell again. By
   * rows, in a rectangle with left 0 and right 3, a step from column 2 goes to column 0 of the
   * next row; past the last row comes the next rectangle, then the next sheet, wrapping to the
   * first.
   */
  boolean nextCell() {
    int nrRects = getNrRects();
    if ( (m_flags & kByColumns) == 0) { // by rows, default
      for (; ; ) {
        Rect r = getRect(m_curRectIndex);
        m_col++;
        if (m_col >= r.right || m_col > m_lastActiveCol) {
          m_col = r.left;
          m_row++;
          if (m_row >= r.bottom || m_row > m_lastActiveRow) {
            m_curRectIndex++;
            if (m_curRectIndex == nrRects) {
              m_curRectIndex = 0;
              m_curSheetIndex++;
              if (m_curSheetIndex == m_sheetList.length) {
                m_curSheetIndex = 0;
              }
              setSheet(m_curSheetIndex);
            }
            r = getRect(m_curRectIndex);
            m_row = r.top;
            m_col = r.left;
          }
        }
        if (m_row == m_startRow && m_col == m_startCol &&
            m_sheetNr == m_startSheet && m_lookedInStart) {
          return false;
        }
        if (getCurrentCell()) {
          return true;
        }
      }
    }
    else { // by columns
      for (; ; ) {
        Rect r = getRect(m_curRectIndex);
        m_row++;
        if (m_row >= r.bottom || m_row > m_lastActiveRow) {
          m_row = r.top;
          m_col++;
          if (m_col >= r.right || m_col > m_lastActiveCol) {
            m_curRectIndex++;
            if (m_curRectIndex == nrRects) {
              m_curRectIndex = 0;
              m_curSheetIndex++;
              if (m_curSheetIndex == m_sheetList.length) {
                m_curSheetIndex = 0;
              }
              setSheet(m_curSheetIndex);
            }
            r = getRect(m_curRectIndex);
            m_row = r.top;
            m_col = r.left;
          }
        }
        if (m_row == m_startRow && m_col == m_startCol &&
            m_sheetNr == m_startSheet && m_lookedInStart) {
          return false;
        }
        if (getCurrentCell()) {
          return true;
        }
      }
    }
  }

  /**
   * Returns false when there is nothing to search; an empty cell counts only in formula mode when
   * it has a formula. Formula mode reads the cell's entry text, value mode its formatted text.
   */
  boolean getCurrentCell() {
    if (m_row == m_startRow && m_col == m_startCol &&
        m_sheetNr == m_startSheet) {
      // Marked before the emptiness test so an empty start cell still counts as visited.
      m_lookedInStart = true;
    }
    m_cell = m_sheet.getCell(m_row, m_col);
    m_formula = null;
    m_arrayFormula = false;
    boolean inFormulas = ( (m_flags & kInFormulas) == kInFormulas);
    if (m_cell == null ||
        m_cell.isEmpty() && ! (inFormulas && m_cell.getFormula() != null)) {
      return false;
    }
    if (inFormulas) {
      m_formula = m_cell.getFormula();
      if (m_formula != null) {
        m_arrayFormula = m_formula.isArrayFormula();
      }
      m_sheet.getCellText(m_row, m_col, false, m_valueBuffer);
    }
    else {
      m_sheet.getFormattedText(m_row, m_col, false, m_valueBuffer);
    }
    return true;
  }

  /**
   * Because nextCell does not step past the last active row and column, a start cell beyond them
   * on the start sheet is pulled back inside them. It is then kept no higher or further left than
   * its rectangle's top-left corner, so the walk can reach it and stop.
   */
  void setSheet(int sheetListIndex) {
    m_curSheetIndex = sheetListIndex;
    m_sheet = m_sheetList[sheetListIndex];
    m_sheetNr = m_sheet.getSheetNumber();
    m_sheet.getActiveRange(m_tArea);
    m_lastActiveRow = m_tArea.getRow2();
    // adjust for worksheets with no cells
    if (m_lastActiveRow < 0) {
      m_lastActiveRow = 0;
    }
    m_lastActiveCol = m_tArea.getCol2();
    if (m_lastActiveCol < 0) {
      m_lastActiveCol = 0;
    }
    // adjust search rectangle to last active cell
    if (m_sheetNr == m_startSheet &&
        (m_startRow > m_lastActiveRow || m_startCol > m_lastActiveCol)) {
      for (int i = 0; i != getNrRects(); ++i) {
        Rect r = getRect(i);
        if (r.contains(m_startCol, m_startRow)) {
          if (m_startRow > m_lastActiveRow) {
            m_startRow = m_lastActiveRow;
          }
          if (m_startCol > m_lastActiveCol) {
            m_startCol = m_lastActiveCol;
          }
          if (m_startRow < r.top) {
            m_startRow = r.top;
          }
          if (m_startCol < r.left) {
            m_startCol = r.left;
          }
          return;
        }
      }
      assert(false);
      Rect r = getRect(getNrRects());
      m_startRow = r.top;
      m_startCol = r.left;
    }
  }

  /**
   * Matching ignores case unless kMatchCase is set and ignores width unless kMatchWidth is set,
   * using the book's weight table. With kMatchEntireCells the hit must start at 0 and cover the
   * whole buffer, so ab does not match cell abc.
   */
  boolean equalsCell(int start) {
    int flags = m_flags;
    if (m_findWhat.getLength() == 0) {
      // string is empty, all strings contain this,
      // we consider all cells with value buffer empty a match
      if (m_valueBuffer.getLength() == 0) {
        m_foundLength[0] = 0;
        m_foundAt = 0;
        return true;
      }
      return false;
    }
    // find m_findWhat in value strings
    m_foundAt = m_valueBuffer.findWildcard(
        WeightTable.getWeightTable(m_book.getGroup()),
        start, m_findWhat, 0, (flags & kMatchCase) == 0,
        (flags & kMatchWidth) == 0, m_foundLength);
    if (m_foundAt < 0) {
      return false;
    }
    if ( (flags & kMatchEntireCells) != 0) {
      // match entire, check at == 0 and matched chars were entire buffer
      return m_foundAt == 0 && m_foundLength[0] == m_valueBuffer.getLength();
    }
    return true;
  }

  FindReplaceInfo find() {
    do {
      if (equalsCell(0)) {
        ++m_foundCount;
        return this;
      }
    }
    while (nextCell());
    return null;
  }

}
