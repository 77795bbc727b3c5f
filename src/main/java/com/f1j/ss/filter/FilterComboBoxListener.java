package com.f1j.ss.filter;

import com.f1j.ss.FcComboBox;
import com.f1j.ss.FormComboBoxListener;

/**
 * Opens the drop-down of an AutoFilter column, unless the sheet's protection forbids the use of
 * AutoFilters. The items and the filtering on a pick come from the filter's handler.
 */
class FilterComboBoxListener extends FormComboBoxListener
{
  private final FilterImpl m_filter;

  FilterComboBoxListener(FilterImpl filter, FcComboBox.View view)
  {
    super(view);
    m_filter = filter;
  }

  protected boolean isAllowPopup()
  {
    return m_filter.isAllowUseAutoFilter();
  }
}
