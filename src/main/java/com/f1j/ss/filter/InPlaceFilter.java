package com.f1j.ss.filter;

import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.F1Exception;

/**
 * Filters a database where it stands: the records selected are shown and the others hidden. With
 * hidden items not shown, records already hidden are not tested and stay hidden, so the filters of
 * an AutoFilter narrow one another.
 */
class InPlaceFilter extends DatabaseImpl
{
  InPlaceFilter()
  {
  }

  /**
   * The rows are in ascending order; every record between two selected ones is hidden.
   */
  public void done(int count, int[] rows) throws F1Exception
  {
    final SheetImpl sheet = getDBRegion().m_sheet;
    final TArea area = getDBRegion().getArea(0);
    int row = area.getRow1() + 1;
    for(int i = 0; i <= count; i++)
    {
      final int next = i < count ? rows[i] : area.getRow2() + 1;
      if(next > row)
      {
        sheet.setRowHiddenDirect(row, next - 1, true);
      }
      if(i < count && isShowHiddenItems())
      {
        sheet.setRowHiddenDirect(next, next, false);
      }
      row = next + 1;
    }
  }
}
