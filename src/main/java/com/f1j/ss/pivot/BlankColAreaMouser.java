package com.f1j.ss.pivot;

import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;

/**
 * Mouser for clicking the blank column header of a pivot range: the first row of the column area
 * to the right of the column field buttons, when the area has more than one row. A click in the
 * upper 0.4 of the row selects that header.
 */
class BlankColAreaMouser extends Mouser
{
    /**
     * This is set by hit(), and down() selects the header of the range it holds.
     */
    private PivotRangeImpl m_pivotRange;

    BlankColAreaMouser(Controller controller)
    {
        super(controller, (short)27, UIEvent.eContextPivotRange);
    }

    public boolean hit()
    {
        if (isSelectionEnabled())
        {
            SheetImpl sheet = m_controller.getSSController().getSheet();
            int r = m_helper.getRow();
            int c = m_helper.getCol();

            if (m_helper.getRowEx() - r <= 0.4)
            {
                // Ranges are scanned from last to first, so a later range wins where ranges
                // overlap.
                for (int i = sheet.getPivotRangeCount(); i-- > 0; )
                {
                    m_pivotRange = sheet.getPivotRangeImpl(i);
                    RCArea area = m_pivotRange.getColumnArea();
                    TArea t = area.getSelectionArea();

                    if (t.getNrRows() > 1 && area.getFieldCount() < t.getNrCols()
                            && r == t.getRow1() && c >= t.getCol1() + area.getFieldCount()
                            && c <= t.getCol2())
                    {
                        return true;
                    }
                }
            }
        }
        m_pivotRange = null;
        return false;
    }

    public boolean down()
    {
        // Select unless a non-left click lands inside the current selection.
        if (getButton() == 1 ||
            !getSSView().getSelection().contains(m_helper.getRow(), m_helper.getCol()))
        {
            m_controller.getPivotView().getSelection().setBlankColumnArea(m_pivotRange, false);
        }

        // The base handling always runs and the press is always consumed.
        super.down();
        return true;
    }
}
