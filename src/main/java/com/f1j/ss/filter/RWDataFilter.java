package com.f1j.ss.filter;

import com.f1j.ss.TArea;
import com.f1j.util.Disposable;

/**
 * Reader/Writer interface for the AutoFilter of a worksheet.
 */
public interface RWDataFilter extends Disposable
{
  /**
   * Creates one filter per column of the area; the sheet must have none yet.
   */
  public void createAutoFilters(TArea tArea);

  /**
   * Returns the filtered range, or null when the sheet defines no database.
   */
  public TArea getAutoFilterRef();

  /**
   * Returns the filter of a column, indexed from zero within the range.
   */
  public RWFilter getAutoFilter(int index);

  public int getAutoFilterCount();
}
