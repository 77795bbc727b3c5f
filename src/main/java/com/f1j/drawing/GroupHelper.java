package com.f1j.drawing;

import com.f1j.impl.paint.LRect;

/**
 * Collects the bounds, in EMUs, of the shapes that are put into a group one by one.
 */
public class GroupHelper
{
    private final LRect m_bounds = new LRect();
    private boolean m_bEmpty = true;

    public GroupHelper()
    {
    }

    /**
     * Grows the bounds to cover the rectangle.
     */
    public void add(LRect rc)
    {
        if (m_bEmpty)
        {
            m_bounds.left = rc.left;
            m_bounds.top = rc.top;
            m_bounds.right = rc.right;
            m_bounds.bottom = rc.bottom;
            m_bEmpty = false;
        }
        else
        {
            m_bounds.left = Math.min(m_bounds.left, rc.left);
            m_bounds.top = Math.min(m_bounds.top, rc.top);
            m_bounds.right = Math.max(m_bounds.right, rc.right);
            m_bounds.bottom = Math.max(m_bounds.bottom, rc.bottom);
        }
    }

    public LRect getBounds()
    {
        return m_bounds;
    }
}
