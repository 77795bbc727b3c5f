/*
 * Handles mouse presses on a page field's value cell and sets the pivot selection to that field's
 * page item. hit() finds the field under the pointer and stores its area and index. down() then
 * uses those stored values, so it depends on a successful hit() beforehand.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TAreaConst;

class PageItemMouser extends Mouser
{
    private PageArea m_area;
    private int m_nField;
    private boolean m_bAdd;

    ////////////////////////////////////////////////////////

    /// Constructor ///

    PageItemMouser(Controller s)
    {
        super (s, (short)26, com.f1j.ss.UIEvent.eContextPivotRange);
    }


    ////////////////////////////////////////////////////////

    public boolean hit()
    {
        if(isSelectionEnabled())
        {
            // With Control held and pivot items already selected, the press adds to the selection
            // instead of replacing it.
            m_bAdd = (isControlDown() && 
                m_controller.getPivotView().getSelection().isPivotItemSelection());

            SheetImpl s = m_controller.getSSController().getSheet();
            int r = m_helper.getRow();
            int c = m_helper.getCol();

            // Without add mode, the press only counts when Control is up and the fractional column
            // offset within the cell is at most 0.25.
            if (m_bAdd || (m_helper.getColEx() - c <= 0.25 && !isControlDown())) {
                int nPivot = s.getPivotRangeCount();
                // Pivot ranges are scanned from last to first, and the first value cell (label
                // column + 1) on the pressed row wins.
                while (nPivot-- > 0)  {
                    PivotRangeImpl pr = s.getPivotRangeImpl(nPivot);
                    m_area = pr.getPageArea();
                    Region fl = m_area.getFieldLabels();

                    m_nField = -1;
                    int z = fl.getAreaCount();
                    while (z-- > 0)  {
                        TAreaConst a = fl.getAreaConst(z);

                        if (r == a.getRow1() && c == a.getCol1() + 1)   {
                            m_nField = z;
                            return true;
                        }
                    }
                }
            }
        }

        m_area = null;
        return false;
    }


    public boolean down()
    {
        com.f1j.ss.Selection ss = getSSView().getSelection();
        Selection sp = m_controller.getPivotView().getSelection();

        int r = m_helper.getRow(), c = m_helper.getCol();
        FieldImpl f = (FieldImpl)m_area.getField(m_nField);

        // change the pivot selection unless another button
        // was pressed inside the current sheet selection

        if (getButton() == 1 || !ss.contains(r, c))   {
            if (m_bAdd)
                sp.addPageItemSelection(f);
            else
                sp.setPageItemSelection(f);
        }

        super.down();
        return true;
    }
}
