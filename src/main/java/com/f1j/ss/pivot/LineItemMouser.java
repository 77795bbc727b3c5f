package com.f1j.ss.pivot;

import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;

/**
 * Mouser for clicking the edge of an item label in the row or column area: the left quarter of a
 * row item's cell, or the upper 0.4 of a column item's cell, selects the lines of that item; with
 * Control held it adds them to, or takes them from, an item selection.
 */
class LineItemMouser extends Mouser
{
    private final short m_eArea;
    private RCArea m_area;
    private int m_nLine;
    private int m_nIndex;

    LineItemMouser(Controller controller, short eArea)
    {
        super(controller, eArea == 1 ? (short)26 : (short)27, UIEvent.eContextPivotRange);
        m_eArea = eArea;
    }

    public boolean hit()
    {
        if (isSelectionEnabled())
        {
            SheetImpl sheet = m_controller.getSSController().getSheet();
            int r = m_helper.getRow();
            int c = m_helper.getCol();
            boolean onEdge = m_eArea == 1 ? m_helper.getColEx() - c <= 0.25
                                          : m_helper.getRowEx() - r <= 0.4;

            if (onEdge)
            {
                // Ranges are searched last to first, so a later range wins where ranges overlap.
                for (int i = sheet.getPivotRangeCount(); i-- > 0; )
                {
                    m_area = (RCArea)sheet.getPivotRangeImpl(i).getArea(m_eArea);
                    TAreaConst selectionArea = m_area.getSelectionArea();
                    TArea cell = new TArea(r, c, r, c);

                    if (m_area.getFieldCount() > 0 && selectionArea.contains(r, c)
                            && m_area.iterationIntersects(cell) && !m_area.isFieldTitle(cell))
                    {
                        m_nLine = m_area.getFirstLineItem(cell);
                        m_nIndex = m_area.getFirstFieldIndex(cell);
                        if (m_nLine < m_area.getNumLineItems()
                                && m_nIndex < m_area.getLineItem(m_nLine).getNumElements())
                        {
                            return true;
                        }
                    }
                }
            }
        }

        // On a miss m_area is cleared, since the loop may have left it set.
        m_area = null;
        return false;
    }

    public boolean down()
    {
        // Change the pivot selection unless another button was pressed inside the current sheet
        // selection.
        if (getButton() == 1 || !getSSView().getSelection().contains(m_helper.getRow(), m_helper.getCol()))
        {
            Selection selection = m_controller.getPivotView().getSelection();
            if (isControlDown() && selection.isPivotItemSelection())
                selection.toggleLineItemSelection(m_area, m_nLine, m_nIndex);
            else
                selection.setLineItemSelection(m_area, m_nLine, m_nIndex);
        }

        super.down();
        return true;
    }
}
