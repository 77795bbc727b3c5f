package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rectangle;

/**
 * Drags a label, the title or the legend to another place, or, from a handle, to another size.
 * The box follows the mouse; at the end the part is no longer placed automatically and its model
 * location takes the box.
 */
class DragLocationInfo extends DragBase
{
    private LocationInfo m_locationInfo;
    private Rectangle m_curRect = new Rectangle();
    private Rectangle m_lastRect = new Rectangle();
    private boolean m_bSized;

    DragLocationInfo(final Mouser mouser, final LocationInfo locationInfo)
    {
        super(mouser);
        m_locationInfo = locationInfo;
    }

    public void startDrag(final int x, final int y)
    {
        m_curRect.setBounds(m_locationInfo);
        m_lastRect.setBounds(m_curRect);
        m_bSized = false;
        super.startDrag(x, y);
    }

    public void copyCurrent()
    {
        m_lastRect.setBounds(m_curRect);
    }

    public boolean doInvalidateAfterOnScreenDrag()
    {
        return m_locationInfo.doInvalidateAfterOnScreenDrag();
    }

    public Rectangle getCurPaintRect(final Rectangle r)
    {
        r.setBounds(m_curRect);
        return r;
    }

    public void invalidateView(final boolean bNow)
    {
        if (bNow)
            invalidateAll();
        else
            invalidatePaintRect();
    }

    public void invertCurrent(final DC dc)
    {
        dc.frameRect(m_curRect.x, m_curRect.y, m_curRect.width, m_curRect.height);
    }

    public void invertLast(final DC dc)
    {
        dc.frameRect(m_lastRect.x, m_lastRect.y, m_lastRect.width, m_lastRect.height);
    }

    public boolean isNewPosition()
    {
        return !m_lastRect.equals(m_curRect);
    }

    /**
     * The box keeps its size and moves by the way the mouse went since the drag started.
     */
    public void move(final int x, final int y)
    {
        m_curRect.x = m_locationInfo.x + x - m_iCurX;
        m_curRect.y = m_locationInfo.y + y - m_iCurY;
    }

    /**
     * The box keeps its top-left corner; its bottom-right corner follows the mouse, at least a
     * pixel from the other.
     */
    public void size(final int x, final int y)
    {
        m_curRect.width = Math.max(1, m_locationInfo.width + x - m_iCurX);
        m_curRect.height = Math.max(1, m_locationInfo.height + y - m_iCurY);
        m_bSized = true;
    }

    public void view2Model()
    {
        if (m_curRect.equals(m_locationInfo))
            return;
        m_locationInfo.setAutoLocation(false);
        if (m_bSized)
            m_locationInfo.setAutoSize(false);
        m_locationInfo.setBounds(m_curRect);
        m_locationInfo.view2Model(true);
    }
}
