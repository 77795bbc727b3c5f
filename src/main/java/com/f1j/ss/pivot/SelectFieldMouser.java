/*
 * Recognises mouse presses on pivot field labels and selects the field under the pointer. hit()
 * walks the sheet's pivot ranges from last to first, and each area's field label regions from last
 * to first. On a match it leaves m_pivotRange and m_nFieldIndex pointing at that label. down()
 * reads both fields, so it needs a preceding successful hit().
 */
package com.f1j.ss.pivot;

import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TAreaConst;

class SelectFieldMouser extends Mouser {

  private PivotRangeImpl m_pivotRange;
  private short m_eArea;
  private int m_nFieldIndex;

  SelectFieldMouser(Controller ctrl, short type) {
    // The second argument depends on whether the area type is 3, the same test hit() uses to
    // choose between the column edge and the row edge.
    super(ctrl, (type == 3) ? (short) 26 : (short) 27, com.f1j.ss.UIEvent.eContextPivotRange);
    m_eArea = type;
  }

  @Override
  public boolean hit() {
    if (isSelectionEnabled()) {
      final SheetImpl sheet = m_controller.getSSController().getSheet();
      int i = sheet.getPivotRangeCount();
      while (i-- > 0) {
        m_pivotRange = sheet.getPivotRangeImpl(i);
        final Region fieldLabels = m_pivotRange.getArea(m_eArea).getFieldLabels();
        m_nFieldIndex = fieldLabels.getAreaCount();
        while (m_nFieldIndex-- > 0) {
          final TAreaConst area = fieldLabels.getArea(m_nFieldIndex);
          if (area.contains(m_helper.getRow(), m_helper.getCol())) {
            // only a hit near the leading edge of the label cell counts
            if (m_eArea == 3) {
              // Example: a label starting at column 4 accepts colEx up to 4.25, while 4.3 falls
              // through and the scan continues with the next label.
              if (m_helper.getColEx() <= area.getCol1() + 0.25) {
                return true;
              }
            } else {
              if (m_helper.getRowEx() <= area.getRow1() + 0.4) {
                return true;
              }
            }
          }
        }
      }
    }
    m_pivotRange = null;
    return false;
  }

  @Override
  public boolean down() {
    final com.f1j.ss.Selection ssSelection = getSSView().getSelection();
    final Selection selection = m_controller.getPivotView().getSelection();
    final PivotField field = m_pivotRange.getArea(m_eArea).getField(m_nFieldIndex);
    // for a right-click if the field or data is in the selection leave it alone else select it
    if ((getButton() == 1) || (!ssSelection.contains(m_helper.getRow(), m_helper.getCol())
        && !selection.isFieldDataSelection(field))) {
      selection.toggleField(field);
    }
    super.down();
    return true;
  }

}
