package com.f1j.ss.filter;

import com.f1j.ss.ClientAnchorImpl;
import com.f1j.ss.ComboBoxHandler;
import com.f1j.ss.FcComboBox;
import com.f1j.ss.Resources;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;

/**
 * The items and selection of an AutoFilter drop-down: (All), (Top 10...), (Custom...), the
 * distinct values of the column, then (Blanks) and (NonBlanks) where the column has blanks. Picking
 * All, a value, Blanks or NonBlanks filters the column at once; Top 10 and Custom only mark the
 * selection, as their criteria are asked for apart. The selection is kept by the combo box's
 * model, so it is saved with it; nothing selected counts as All. It is written with the combo box
 * as type 3.
 */
public class FilterComboBoxHandler extends ComboBoxHandler
{
  static final short kType = 3;
  private static final int kAll = 0;
  private static final int kTopTen = 1;
  private static final int kCustom = 2;
  private static final int kFirstValue = 3;

  private FilterImpl m_filter;
  private int m_column = -1;

  public FilterComboBoxHandler(FcComboBox.Model model)
  {
    super(model);
    setType(kType);
  }

  FilterComboBoxHandler(FilterImpl filter)
  {
    super(null);
    m_filter = filter;
    setType(kType);
  }

  protected FilterComboBoxHandler(FilterComboBoxHandler src, CopyInfo info)
  {
    super(src, info);
  }

  public Mutable newInstance(CopyInfo info)
  {
    return new FilterComboBoxHandler(this, info);
  }

  public void copy(Const c, CopyInfo info)
  {
    super.copy(c, info);
    final FilterComboBoxHandler src = (FilterComboBoxHandler)c;
    m_filter = Helpers.getDstCopy(src.m_filter, info);
    m_column = src.m_column;
  }

  void setAutoFilter(FilterImpl filter)
  {
    m_filter = filter;
  }

  /**
   * The sheet column filtered; until it is set, that of the combo box's cell.
   */
  int getColumn()
  {
    if(m_column < 0 && getModel() != null)
    {
      return ((ClientAnchorImpl)getModel().getFormControl().getClientAnchorReadOnly()).getCol1();
    }
    return m_column;
  }

  void setColumn(int column)
  {
    m_column = column;
  }

  /**
   * The selection as an index into the distinct values: the fixed items before them give -3 to -1.
   */
  int getAdjustedSelection()
  {
    return getSelection() - kFirstValue;
  }

  /**
   * Selects a distinct value, or an item after them, by the index getAdjustedSelection gives; -1
   * leaves nothing selected.
   */
  void adjustSelection(int index)
  {
    select(index < 0 ? -1 : index + kFirstValue, false);
  }

  boolean isShowAllSelected()
  {
    return getSelection() <= kAll;
  }

  /**
   * Selects the item that stands for the filter's loaded state.
   */
  void syncWithFilter()
  {
    select(m_filter.isShowAll() ? kAll : m_filter.isTopTenFilter() ? kTopTen : kCustom, false);
  }

  private Group getGroup()
  {
    return getModel().getFormControl().getSheet().m_book.getGroup();
  }

  private int getNumValues()
  {
    return m_filter == null ? 0 : m_filter.getNumUniqueValues();
  }

  private boolean hasBlanks()
  {
    return m_filter != null && m_filter.hasBlankEntries();
  }

  /**
   * Without a combo box nothing is selected.
   */
  public int getSelection()
  {
    return getModel() == null ? -1 : super.getSelection();
  }

  private void select(int index, boolean bClamp)
  {
    if(getModel() != null) super.setSelection(index, bClamp);
  }

  public CharBuffer getItemText(int index, boolean bFormatted)
  {
    final int nValues = getNumValues();
    final Resources rsc = Resources.getResources(getGroup());
    if(index == kAll) return new CharBuffer(rsc.getString(Resources.rscAutoFilterAll));
    if(index == kTopTen) return new CharBuffer(rsc.getString(Resources.rscAutoFilterTop10));
    if(index == kCustom) return new CharBuffer(rsc.getString(Resources.rscAutoFilterCustom));
    if(index < kFirstValue + nValues)
    {
      final FormatBuffer fb = new FormatBuffer();
      m_filter.getValue(index - kFirstValue).getFormattedText(fb, getGroup());
      return fb;
    }
    return new CharBuffer(rsc.getString(index == kFirstValue + nValues ? Resources.rscAutoFilterBlanks : Resources.rscAutoFilterNonBlanks));
  }

  public int getNumItems()
  {
    return kFirstValue + getNumValues() + (hasBlanks() ? 2 : 0);
  }

  /**
   * With bNotify, as when the user picks an item, the column is filtered on it.
   */
  public void setSelection(int index, boolean bNotify)
  {
    select(index, false);
    if(!bNotify || m_filter == null) return;
    try
    {
      final int nValues = getNumValues();
      if(index == kAll)
      {
        m_filter.showAll();
      }
      else if(index >= kFirstValue && index < kFirstValue + nValues)
      {
        final FormatBuffer fb = new FormatBuffer();
        m_filter.getValue(index - kFirstValue).getFormattedText(fb, getGroup());
        m_filter.setFilterCriteria((short)2, fb.toString());
      }
      else if(index == kFirstValue + nValues)
      {
        m_filter.setFilterCriteria((short)2, null); // blanks
      }
      else if(index == kFirstValue + nValues + 1)
      {
        m_filter.setFilterCriteria((short)5, null); // non-blanks
      }
    }
    catch(F1Exception e)
    {
      assert logExceptionAndAssert(e);
    }
  }
}
