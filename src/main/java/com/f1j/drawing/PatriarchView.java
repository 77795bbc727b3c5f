package com.f1j.drawing;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rect;

/**
 * The root of a painter's view tree: the view of the drawing's patriarch group. It keeps the views
 * in step with the drawing's shapes, laying them out again when the drawing changed.
 */
public class PatriarchView extends GroupShapeView
{
    private boolean m_bObjLayoutInvalid = true;
    private final Rect m_rcUpdate = new Rect();

    public PatriarchView()
    {
    }

    /**
     * The patriarch has no rectangle of its own; its top level children place themselves through
     * their client anchors.
     */
    @Override
    public void validateView()
    {
        for (ShapeView sv = getFirstShapeView(); sv != null; sv = sv.getNext())
            sv.validateView();
    }

    @Override
    public boolean hit(int iX, int iY)
    {
        return false;
    }

    void invalidateObjLayout()
    {
        m_bObjLayoutInvalid = true;
    }

    void checkObjLayout()
    {
        if (m_bObjLayoutInvalid)
            layoutObjects();
    }

    /**
     * Brings the views in step with the drawing's shapes and the selection, and places them.
     */
    void layoutObjects()
    {
        m_bObjLayoutInvalid = false;
        syncChildren();
        super.invalidateView();
        validateView();
    }

    /**
     * Paints the shapes that meet the given area of the painter's dc, then the handles of the
     * selected ones.
     */
    void paint(int width, int height, int top, int left)
    {
        checkObjLayout();
        DC dc = getPainter().m_dc;
        if (dc == null)
            return;
        m_rcUpdate.set(left, top, left + width, top + height);
        Rect rcClip = getPainter().getClipRect();
        dc.saveClip(rcClip);
        try
        {
            paintChildren(dc, m_rcUpdate);
            for (ShapeView sv = getFirstShapeView(); sv != null; sv = sv.getNext())
                if (sv.isSelected() && !sv.isPrivateState())
                    sv.getShapePainter().paintHandles(dc, sv);
        }
        finally
        {
            dc.restoreClip();
        }
    }
}
