package com.f1j.chart;

import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Size;
import com.f1j.util.Array;

/**
 * The field buttons of one area of the pivot table behind a pivot chart, laid out in a row at
 * their preferred sizes, a small gap apart. The rectangle is the room the row takes.
 */
class PivotFieldsInfo extends RectangleInfo
{
    private final Painter m_painter;
    private final int m_iArea;

    PivotFieldsInfo(final Painter painter, final int area)
    {
        m_painter = painter;
        m_iArea = area;
    }

    private Array getButtons()
    {
        return ((ChartImpl)m_painter.getChart()).getPivotGraphImpl().getFieldButtons(m_iArea);
    }

    /**
     * Sizes the row from the buttons' preferred sizes; an area without buttons takes no room.
     */
    void size(final DC dc)
    {
        final Array buttons = getButtons();
        final Size size = m_painter.getGlobalSize();
        int cx = 0;
        int cy = 0;
        for (int i = 0, n = buttons.getSize(); i < n; i++)
        {
            final ShapeImpl button = (ShapeImpl)buttons.getObject(i);
            if (button == null)
                continue;
            m_painter.getView().getViewSource().getPreferredSize(dc, button, size);
            cx += (cx > 0 ? m_painter.m_iX72 / 2 : 0) + size.cx;
            cy = Math.max(cy, size.cy);
        }
        m_painter.releaseGlobalSize();
        width = cx;
        height = cy;
    }

    /**
     * Places the row with its top-left corner at x, y and moves each button's anchor, which holds
     * view coordinates relative to the chart, to its place in the row.
     */
    void place(final DC dc, final int xLeft, final int yTop)
    {
        x = xLeft;
        y = yTop;
        final Array buttons = getButtons();
        final Size size = m_painter.getGlobalSize();
        int xButton = x;
        for (int i = 0, n = buttons.getSize(); i < n; i++)
        {
            final ShapeImpl button = (ShapeImpl)buttons.getObject(i);
            if (button == null)
                continue;
            m_painter.getView().getViewSource().getPreferredSize(dc, button, size);
            final ClientAnchorImpl anchor = (ClientAnchorImpl)button.getClientAnchor();
            try
            {
                anchor.left = xButton - m_painter.x;
                anchor.top = y - m_painter.y;
                anchor.right = anchor.left + size.cx;
                anchor.bottom = anchor.top + size.cy;
            }
            finally
            {
                button.releaseClientAnchor();
            }
            xButton += size.cx + m_painter.m_iX72 / 2;
        }
        m_painter.releaseGlobalSize();
    }
}
