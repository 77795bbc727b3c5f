/*
 * Handles the mouse over the top-left corner ruler of the pivot ranges on the current sheet. hit()
 * finds the pivot range under the pointer and picks one of two cursors, and down() toggles that
 * range's top-left selection. hit stores the matched range in m_pivotRange, so down acts on the
 * range found by the latest hit.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.SheetImpl;

/**
 * Mouser for handling clicking on the top-left pivot region ruler
 */
class TopLeftMouser extends Mouser
{
  /**
   * Set by hit to each range it checks; after a successful hit it is the matched range that down
   * uses.
   */
  private PivotRangeImpl m_pivotRange;
  private short m_cursor = 27;

  TopLeftMouser(Controller controller)
  {
    super(controller, (short)27, UIEvent.eContextPivotRange);
  }  // constructor

  public short getCursor()
  {
    return m_cursor;
  }  // getCursor()

  public boolean hit()
  {
    if(isSelectionEnabled())
    {
      SheetImpl sheet = m_controller.getSSController().getSheet();

      // Walks the pivot ranges from last to first and stops at the first one that matches.
      for(int i = sheet.getPivotRangeCount(); i-- > 0; )
      {
        m_pivotRange = sheet.getPivotRangeImpl(i);

        // Offset of the first data row below the top row, reduced by one when the row area has
        // fields; for bounds starting at row 4, data starting at row 7 and row fields present,
        // this gives 2, and only values above 0 are tested.
        int firstDataRow = m_pivotRange.getFirstDataRow() - m_pivotRange.getBounds().getRow1();
        if(m_pivotRange.getRowArea().getFieldCount() != 0)
          firstDataRow--;

        if(firstDataRow > 0) // row area exists
        {
          // The pointer must be on the top row, at or right of the left column and left of where
          // area 2's selection starts. Being within 0.4 of the row's top picks cursor 27,
          // otherwise being within 0.25 of the left column picks 26, and the row test is checked
          // first.
          if(m_helper.getRow() == m_pivotRange.getBounds().getRow1() &&
                  m_helper.getCol() >= m_pivotRange.getBounds().getCol1() &&
                  m_helper.getCol() < m_pivotRange.getArea((short)2).getSelectionArea().getCol1() &&
                  m_helper.getRowEx() <= (double)m_pivotRange.getBounds().getRow1() + 0.4)
          {
            m_cursor = 27;
            return true;
          }
          else if(m_helper.getRow() == m_pivotRange.getBounds().getRow1() &&
                  m_helper.getCol() >= m_pivotRange.getBounds().getCol1() &&
                  m_helper.getCol() < m_pivotRange.getArea((short)2).getSelectionArea().getCol1() &&
                  m_helper.getColEx() <= (double)m_pivotRange.getBounds().getCol1() + 0.25)
          {
            m_cursor = 26;
            return true;
          }
        }
      }
    }
    return false;
  }  // hit()

  public boolean down()
  {
    // Toggle unless a non-left click lands inside the current selection.
    if(getButton() == 1 ||
       !getSSView().getSelection().contains(m_helper.getRow(), m_helper.getCol()))
    {
      PivotView pivotView = m_controller.getPivotView();
      pivotView.getSelection().toggleTopLeft(m_pivotRange);
    }

    // The base handling always runs after any toggle, and the click is always reported as handled.
    super.down();
    return true;
  } // down()
}  // class TopLeftMouser
