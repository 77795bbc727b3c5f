package com.f1j.ss.filter;

import com.f1j.ss.Cell;
import com.f1j.ss.DataBase;
import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Obj;
import com.f1j.util.StringComparator;
import com.f1j.util.Value;

/**
 * A database region with its criteria and extract regions, as the advanced filter, the AutoFilter
 * and the database functions use it. The first row of the database and of the criteria holds the
 * field names. extract() selects the records that meet the criteria, through the calc engine's
 * FilterProducer, and hands their rows to done(); subclasses decide what is done with them.
 */
public class DatabaseImpl extends Obj implements DataBase
{
  /**
   * What one extract run filters on: the criteria region of the database, or the one or two
   * condition values of an AutoFilter column, each an optional operator followed by the value.
   */
  public static final class FilterInfo
  {
    /** true when every record is tested, hidden ones too */
    public final boolean m_bAllRows;
    /** true when a record equal to an earlier selected one is left out */
    public final boolean m_bUnique;
    /** the conditions, or null when the criteria region is used */
    public final Value m_condition1, m_condition2;
    /** the sheet column the conditions test */
    public final int m_column;
    /** true when both conditions must be met */
    public final boolean m_bJoin;

    private FilterInfo(boolean bAllRows, boolean bUnique, Value condition1, Value condition2, int column, boolean bJoin)
    {
      m_bAllRows = bAllRows;
      m_bUnique = bUnique;
      m_condition1 = condition1;
      m_condition2 = condition2;
      m_column = column;
      m_bJoin = bJoin;
    }

    public boolean hasConditions()
    {
      return m_condition1 != null;
    }
  }

  private final Region m_dbRegion = new Region();
  private final Region m_criteriaRegion = new Region();
  private final Region m_extractRegion = new Region();
  private final boolean m_bCopyRecords;
  private boolean m_bShowHiddenItems = true;
  private boolean m_bDataWasExtracted;
  private int m_indexColumn = -1;
  private StringComparator[] m_comparators;
  private int m_nComparatorsUsed;

  public DatabaseImpl()
  {
    this(false);
  }

  /**
   * With bCopyRecords the selected records are copied to the extract region, below its field
   * names.
   */
  public DatabaseImpl(boolean bCopyRecords)
  {
    m_bCopyRecords = bCopyRecords;
  }

  public Region getDBRegion()
  {
    return m_dbRegion;
  }

  public Region getCriteriaRegion()
  {
    return m_criteriaRegion;
  }

  public Region getExtractRegion()
  {
    return m_extractRegion;
  }

  /**
   * The reference is evaluated on the region's sheet; null, an empty reference or one that does
   * not evaluate to a region clears the region, which extract() then rejects.
   */
  private static void setRegion(Region region, String ref)
  {
    region.clearAreas();
    if(ref != null && ref.length() > 0 && region.m_sheet != null)
    {
      final SheetImpl sheet = region.m_sheet;
      try
      {
        final Region rgn = sheet.m_book.getRegion(ref, sheet.getSheetNumber(), 0, 0, sheet.m_book.getGroup().getBasicLocaleInfo());
        if(rgn != null && rgn.m_sheet == sheet)
        {
          region.copy(rgn);
        }
      }
      catch(F1Exception e)
      {
        region.clearAreas();
      }
    }
  }

  public void setDatabase(String ref)
  {
    setRegion(m_dbRegion, ref);
  }

  public void setDatabase(SheetImpl sheet, String ref)
  {
    m_dbRegion.m_sheet = sheet;
    setDatabase(ref);
  }

  public void setCriteria(String ref)
  {
    setRegion(m_criteriaRegion, ref);
  }

  public void setCriteria(SheetImpl sheet, String ref)
  {
    m_criteriaRegion.m_sheet = sheet;
    setCriteria(ref);
  }

  public void setExtract(SheetImpl sheet, String ref)
  {
    m_extractRegion.m_sheet = sheet;
    setRegion(m_extractRegion, ref);
  }

  /**
   * With false, hidden records are not tested and stay out of the selection.
   */
  public void setShowHiddenItems(boolean bShowHiddenItems)
  {
    m_bShowHiddenItems = bShowHiddenItems;
  }

  public boolean isShowHiddenItems()
  {
    return m_bShowHiddenItems;
  }

  /**
   * True when the last extract left records out.
   */
  public boolean dataWasExtracted()
  {
    return m_bDataWasExtracted;
  }

  public int getIndexColumn()
  {
    return m_indexColumn;
  }

  /**
   * Returns the column set.
   */
  public int setIndexColumn(int column)
  {
    m_indexColumn = column;
    return column;
  }

  /**
   * Returns the sheet column of the area whose field name, in its first row, equals the text
   * without regard to case; -1 when none does.
   */
  public int match(CharBuffer text, SheetImpl sheet, TArea area)
  {
    if(text == null) return -1;
    final CharBuffer name = new CharBuffer();
    for(int col = area.getCol1(); col <= area.getCol2(); col++)
    {
      final Cell cell = sheet.getCell(area.getRow1(), col);
      if(cell == null || cell.isEmpty()) continue;
      cell.getText(name, sheet.m_book.getGroup());
      if(name.equalsIgnoreCase(text)) return col;
    }
    return -1;
  }

  public int getNumComparators()
  {
    return m_comparators == null ? 0 : m_comparators.length;
  }

  public StringComparator[] getComparators()
  {
    return m_comparators;
  }

  public void setComparators(StringComparator[] comparators)
  {
    m_comparators = comparators;
  }

  public StringComparator getComparator(int index)
  {
    return m_comparators[index];
  }

  public int getNumComparatorsUsed()
  {
    return m_nComparatorsUsed;
  }

  public void setNumComparatorsUsed(int nComparatorsUsed)
  {
    m_nComparatorsUsed = nComparatorsUsed;
  }

  /**
   * Filters on the criteria region; with bAllRows hidden records are tested too.
   */
  public FilterInfo getFilterInfo(boolean bAllRows, boolean bUnique)
  {
    return new FilterInfo(bAllRows, bUnique, null, null, -1, true);
  }

  /**
   * Filters on the conditions of a column; an empty first condition selects every record.
   */
  public FilterInfo getFilterInfo(Value condition1, Value condition2, int column, boolean bJoin)
  {
    return new FilterInfo(false, false, condition1, condition2, column, bJoin);
  }

  /**
   * Tests each record below the field names and hands the rows of those selected to done(). The
   * comparators the criteria claim are given back afterwards.
   */
  public void extract(FilterInfo info) throws F1Exception
  {
    if(m_dbRegion.getAreaCount() == 0 || m_dbRegion.m_sheet == null)
      throw new com.f1j.util.SelectionException();
    final SheetImpl sheet = m_dbRegion.m_sheet;
    final TArea area = m_dbRegion.getArea(0);
    final int nComparatorsUsed = m_nComparatorsUsed;
    try
    {
      // an empty first condition, as a filter showing all has, selects every record
      final boolean bAll = info.hasConditions() && info.m_condition1.isEmpty();
      final FilterProducer producer = bAll ? null : sheet.m_book.getCalcEngine().createFilterProducer();
      if(producer != null) producer.init(this, info);
      final int[] rows = new int[Math.max(0, area.getRow2() - area.getRow1())];
      final int[] cols = info.m_bUnique ? copiedColumns(false) : null;
      int count = 0, nTested = 0;
      for(int row = area.getRow1() + 1; row <= area.getRow2(); row++)
      {
        if(!info.m_bAllRows && !m_bShowHiddenItems && sheet.isRowHidden(row)) continue;
        nTested++;
        if(producer != null && !producer.meetsCriteria(row)) continue;
        if(info.m_bUnique && isDuplicate(sheet, area, cols, rows, count, row)) continue;
        rows[count++] = row;
      }
      m_bDataWasExtracted = count < nTested;
      done(count, rows);
    }
    finally
    {
      m_nComparatorsUsed = nComparatorsUsed;
    }
  }

  /**
   * True when an earlier selected record holds the same values in every column of the area, or,
   * when records are copied, in every column copied (cols, -1 for none).
   */
  private static boolean isDuplicate(SheetImpl sheet, TArea area, int[] cols, int[] rows, int count, int row)
  {
    for(int i = 0; i < count; i++)
    {
      boolean bSame = true;
      for(int j = 0; bSame && j < (cols == null ? area.getNrCols() : cols.length); j++)
      {
        final int col = cols == null ? area.getCol1() + j : cols[j];
        if(col < 0) continue;
        final Cell a = sheet.getCell(rows[i], col);
        final Cell b = sheet.getCell(row, col);
        final boolean aEmpty = a == null || a.isEmpty(), bEmpty = b == null || b.isEmpty();
        bSame = aEmpty || bEmpty ? aEmpty == bEmpty : a.compare(sheet.m_book.getGroup(), b) == 0;
      }
      if(bSame) return true;
    }
    return false;
  }

  /**
   * The database column copied to each column of the extract region, -1 where none is, or null when
   * records are not copied. With bCopyNames a region that names no field receives the field names.
   */
  private int[] copiedColumns(boolean bCopyNames) throws F1Exception
  {
    if(!m_bCopyRecords || m_extractRegion.getAreaCount() == 0) return null;
    final SheetImpl sheet = m_dbRegion.m_sheet;
    final TArea area = m_dbRegion.getArea(0);
    final SheetImpl dstSheet = m_extractRegion.m_sheet;
    final TArea dst = m_extractRegion.getArea(0);
    final int nCols = dst.isSingleCell() ? area.getNrCols() : dst.getNrCols();
    final int[] srcCols = new int[nCols];
    boolean bNamed = false;
    final CharBuffer name = new CharBuffer();
    for(int i = 0; i < nCols; i++)
    {
      final Cell cell = dstSheet.getCell(dst.getRow1(), dst.getCol1() + i);
      srcCols[i] = -1;
      if(cell != null && !cell.isEmpty())
      {
        cell.getText(name, dstSheet.m_book.getGroup());
        srcCols[i] = match(name, sheet, area);
        bNamed |= srcCols[i] >= 0;
      }
    }
    if(!bNamed)
    {
      for(int i = 0; i < nCols; i++)
        srcCols[i] = i < area.getNrCols() ? area.getCol1() + i : -1;
      if(bCopyNames)
        dstSheet.copyRange(dst.getRow1(), dst.getCol1(), dst.getRow1(), dst.getCol1() + Math.min(nCols, area.getNrCols()) - 1,
          sheet, area.getRow1(), area.getCol1(), area.getRow1(), area.getCol1() + Math.min(nCols, area.getNrCols()) - 1, (short)7);
    }
    return srcCols;
  }

  /**
   * Receives the count and rows of the selected records. Unless records are copied, nothing is
   * done with them. A copy goes below the field names of the extract region: those that name a
   * database field take that field, and where none does the fields are copied in their order. A
   * single cell, or a single row, receives the field names first; a region of several rows takes
   * no more records than it has rows below its first.
   */
  public void done(int count, int[] rows) throws F1Exception
  {
    final int[] srcCols = copiedColumns(true);
    if(srcCols == null) return;
    final SheetImpl sheet = m_dbRegion.m_sheet;
    final TArea area = m_dbRegion.getArea(0);
    final SheetImpl dstSheet = m_extractRegion.m_sheet;
    final TArea dst = m_extractRegion.getArea(0);
    final int nCols = srcCols.length;
    final int nRecords = dst.isSingleRow() ? count : Math.min(count, dst.getNrRows() - 1);
    final int lastRow = dst.isSingleRow() ? dst.getRow1() + count : dst.getRow2();
    if(lastRow > dst.getRow1())
      dstSheet.clearRange(dst.getRow1() + 1, dst.getCol1(), lastRow, dst.getCol1() + nCols - 1, (short)3);
    for(int i = 0; i < nRecords; i++)
    {
      for(int j = 0; j < nCols; j++)
      {
        if(srcCols[j] < 0) continue;
        final int dstRow = dst.getRow1() + 1 + i;
        dstSheet.copyRange(dstRow, dst.getCol1() + j, dstRow, dst.getCol1() + j, sheet, rows[i], srcCols[j], rows[i], srcCols[j], (short)7);
      }
    }
  }
}
