/*
 * Mirrors a group shape as a chain of child views linked through getNext and getPrev, back first,
 * which syncChildren rebuilds from the group's shapes and the view's selection. Invalidation and
 * validation run on the group before its children, teardown on the children first, and scale
 * changes go only to the children. Painting walks the chain from the back and hit testing from the
 * front. The outline methods draw outlines only for selected children while a drag moves, scales
 * or rotates them.
 */
package com.f1j.drawing;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Transform;

/**
 * The view of a group: it holds a view for each child, in z order from the back, and paints, lays
 * out and hit tests them.
 */
public class GroupShapeView extends ShapeView
{
    /**
     * Head of the child chain: the back most child, so it is painted first and hit tested last.
     */
    private ShapeView m_svFirst;

    public GroupShapeView()
    {
    }

    @Override
    public boolean isGroupView()
    {
        return true;
    }

    public ShapeView getFirstShapeView()
    {
        return m_svFirst;
    }

    @Override
    public void init(ShapeImpl sp, boolean bSelected, Painter p, GroupShapeView svgrParent)
    {
        super.init(sp, bSelected, p, svgrParent);
        // Builds the child views as soon as the group's own view is set up.
        syncChildren();
    }

    /**
     * Makes the child views match the group's children: views of shapes still there are kept, in
     * the group's order, and views of removed shapes are dropped.
     */
    void syncChildren()
    {
        GroupShapeImpl group = (GroupShapeImpl) getShape();
        View view = getPainter().m_view;
        ShapeView svPrev = null;
        // The old chain is detached so that each view found for a child can be lifted out of it;
        // whatever remains after the loop belongs to shapes no longer in the group.
        ShapeView svOld = m_svFirst;
        m_svFirst = null;
        for (int i = 0; i < group.getShapeCount(); i++)
        {
            ShapeImpl child = group.getShapeImpl(i);
            ShapeView sv = findInList(svOld, child);
            if (sv != null)
            {
                // A kept view only has its selection refreshed from the view's current state.
                svOld = sv.removeFromList(svOld);
                sv.setSelected(view.isSelected(child));
            }
            else
            {
                sv = view.newShapeView(child);
                sv.init(child, view.isSelected(child), getPainter(), this);
                // A new graphic frame view gets its adapter bound after its own init.
                if (sv.isGraphicFrame() && sv.getView() != null)
                    ((GraphicFrameAdapter) sv.getView().getAdapter()).init(sv);
            }
            // Appending after svPrev rebuilds the chain in the group's order, from the back.
            m_svFirst = sv.addToList(m_svFirst, svPrev);
            svPrev = sv;
            // Kept group views are synced as well, so changes inside nested groups reach their
            // views.
            if (sv.isGroupView())
                ((GroupShapeView) sv).syncChildren();
        }
        // Views still in the old chain belong to removed shapes and are torn down.
        while (svOld != null)
        {
            ShapeView sv = svOld;
            svOld = sv.removeFromList(svOld);
            sv.uninit();
        }
    }

    @Override
    public void invalidateView()
    {
        super.invalidateView();
        for (ShapeView sv = m_svFirst; sv != null; sv = sv.getNext())
            sv.invalidateView();
    }

    /**
     * Validates this view and then its children, which are placed in its rectangle.
     */
    @Override
    public void validateView()
    {
        super.validateView();
        for (ShapeView sv = m_svFirst; sv != null; sv = sv.getNext())
            sv.validateView();
    }

    @Override
    public void uninit()
    {
        // Children are torn down before the group's own view.
        while (m_svFirst != null)
        {
            ShapeView sv = m_svFirst;
            m_svFirst = sv.removeFromList(m_svFirst);
            sv.uninit();
        }
        super.uninit();
    }

    @Override
    public void viewScaleChanged()
    {
        for (ShapeView sv = m_svFirst; sv != null; sv = sv.getNext())
            sv.viewScaleChanged();
    }

    /**
     * Paints the children that meet the rectangle, from the back.
     */
    void paintChildren(DC dc, Rect rcUpdate)
    {
        for (ShapeView sv = m_svFirst; sv != null; sv = sv.getNext())
        {
            // A nested group is painted only through its children; a null rcUpdate paints every
            // child.
            if (sv.isGroupView())
                ((GroupShapeView) sv).paintChildren(dc, rcUpdate);
            else if (rcUpdate == null || intersects(sv.getRCInvalidate(), rcUpdate))
                sv.getShapePainter().paint(dc, sv);
        }
    }

    static boolean intersects(Rect a, Rect b)
    {
        // Edges are exclusive: (0,0,10,10) and (10,0,20,10) only touch, and they fail the test
        // because 10 < 10 is false.
        return a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom;
    }

    /**
     * Returns the view of the front most child at the point, or null.
     */
    ShapeView hitChild(int x, int y)
    {
        // Walks to the front most child so the search can run from front to back.
        ShapeView svLast = m_svFirst;
        while (svLast != null && svLast.getNext() != null)
            svLast = svLast.getNext();
        for (ShapeView sv = svLast; sv != null; sv = sv.getPrev())
        {
            if (sv.isGroupView())
            {
                // A hit inside a nested group returns that group's view, not the child view that
                // was hit.
                if (((GroupShapeView) sv).hitChild(x, y) != null)
                    return sv;
            }
            else if (sv.hit(x, y))
                return sv;
        }
        return null;
    }

    @Override
    public Object getAPIObject(Object parentAPIObject)
    {
        // Returns the first non-null API object, searching from the back of the chain.
        for (ShapeView sv = m_svFirst; sv != null; sv = sv.getNext())
        {
            Object obj = sv.getAPIObject(parentAPIObject);
            if (obj != null)
                return obj;
        }
        return null;
    }

    // ****************************************************************************
    // Outlines of the selected shapes while they are dragged
    // ****************************************************************************

    void invertMoveOutline(DC dc, ShapeView view, Point ptOffset)
    {
        for (ShapeView sv = m_svFirst; sv != null; sv = sv.getNext())
        {
            if (!sv.isSelected())
                continue;
            Transform transform = null;
            if (sv.needsTransform())
            {
                transform = sv.getTmpTransform();
                sv.initMoveTransform(transform, ptOffset);
            }
            try
            {
                sv.invertMoveOutline(dc, ptOffset, transform);
            }
            finally
            {
                // The shared temporary transform is reset even if drawing throws, so the next use
                // starts from identity.
                if (transform != null)
                    transform.setToIdentity();
            }
        }
    }

    void invertScaleOutline(DC dc, ShapeView view, short dragHandle, double[] scaleFactor)
    {
        for (ShapeView sv = m_svFirst; sv != null; sv = sv.getNext())
        {
            if (!sv.isSelected())
                continue;
            // The anchor is the sizer four places on in a ring of eight indexed 1 to 8: logical
            // cursor 1 anchors sizer 5, and cursor 6 anchors (5 + 4) % 8 + 1 = 2.
            Point ptAnchor = sv.getSizers()[(sv.getLogicalCursor(dragHandle) - 1 + 4) % 8 + 1];
            sv.invertScaleOutline(dc, dragHandle, scaleFactor, ptAnchor);
        }
    }

    void invertRotateOutline(DC dc, ShapeView view, double angle)
    {
        for (ShapeView sv = m_svFirst; sv != null; sv = sv.getNext())
        {
            // Unselected shapes and shapes that do not allow transforms get no outline.
            if (!sv.isSelected() || !sv.getShape().isAllowTransform())
                continue;
            Transform transform = sv.getTmpTransform();
            Rect rc = sv.getClientPainterRect();
            // The outline is turned by the shape's rotation plus the drag angle, so a rotation of
            // 30 dragged by 15 is drawn at 45.
            initTransform(transform, rc.left, rc.top, rc.getWidth(), rc.getHeight(),
                sv.isFlipH(), sv.isFlipV(), sv.getRotation() + angle);
            try
            {
                sv.invertRotateOutline(dc, angle, transform);
            }
            finally
            {
                transform.setToIdentity();
            }
        }
    }
}
