/*
 * Handles presses inside a pivot area's selection region, adjusting the pivot rule selection
 * before passing the press on to the spreadsheet select mouser. hit() refuses when the sheet does
 * not allow 8192 or the cell lies on a field label. Otherwise it accepts only inside the first
 * matching range's selection area, and only when drilldown is enabled. It leaves m_pivotRange set
 * for down().
 */
package com.f1j.ss.pivot;

import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;

class SelectMouser extends com.f1j.ss.SelectMouser {

  private Controller m_controller;
  private short m_eArea;
  private PivotRangeImpl m_pivotRange;

  SelectMouser(Controller ctrl, short eArea) {
    super(ctrl.getSSController(), (short) 22, false);
    m_controller = ctrl;
    m_eArea = eArea;
  }

  @Override
  public boolean hit() {
    if (!m_controller.getSSController().getSheet().isAllowed(8192)) {
      return false;
    }
    final SheetImpl sheet = m_controller.getSSController().getSheet();

    int i = sheet.getPivotRangeCount();
    while (i-- > 0) {
      m_pivotRange = sheet.getPivotRangeImpl(i);
      final AreaImpl area = m_pivotRange.getArea(m_eArea);

      final Region fieldLabels = area.getFieldLabels();

      // a click on a field label is not handled here
      int nField = fieldLabels.getAreaCount();
      while (nField-- > 0) {
        if (fieldLabels.getArea(nField).contains(m_helper.getRow(), m_helper.getCol())) {
          return false;
        }
      }

      if (area.getSelectionArea().contains(m_helper.getRow(), m_helper.getCol())) {
        // is drilldown enabled?
        return m_pivotRange.isDrilldownEnabled();
      }
    }
    // no pivot range contains the clicked cell
    return false;
  }

  @Override
  public boolean down() {
    final Selection selection = m_controller.getPivotView().getSelection();
    final boolean ssCellsSelected = getSSView().getSelection().contains(m_helper.getRow(), m_helper.getCol());
    final int button = getButton();
    // Rules are cleared on button 1, or on button 3 outside the current sheet selection; a button
    // 3 press inside that selection keeps them.
    if (button == 1 || (button == 3 && !ssCellsSelected)) {
      selection.clearRules();
    }
    // Both branches call super.down(). For area type 2 outside the selection, the rules are first
    // replaced by a blank column header rule that includes the data area.
    if (m_eArea == 2 && !ssCellsSelected) {
      selection.setBlankColumnArea(m_pivotRange, true);
      super.down();
    } else {
      super.down();
    }
    return true;
  }

  @Override
  public boolean dblClk() {
    eContext = com.f1j.ss.UIEvent.eContextPivotRange;
    return fireUIEvent(com.f1j.ui.mvc.UIEvent.eActionDblClick);
  }

}
