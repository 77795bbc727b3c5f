package com.f1j.drawing;

import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.Reader;

/**
 * A shape that holds other shapes. The drawing's patriarch is a group with no parent. The children
 * of a group are placed by child anchors in the group's coordinate space; the children of the
 * patriarch have client anchors of their own.
 */
public class GroupShapeImpl extends ShapeImpl
{
    /**
     * The children in z order, back first.
     */
    final Array m_shapes = new Array(ShapeImpl.class);
    /**
     * The coordinate space of the child anchors, as left, top, right and bottom.
     */
    private final Rect m_coordSpace = new Rect(0, 0, 0x5460, 0x5460);

    protected GroupShapeImpl(GroupShapeImpl with, CopyInfo ci)
    {
        super(with, ci);
    }

    /**
     * A new group in the drawing's patriarch; its children are added with addShape.
     */
    public GroupShapeImpl(DrawingImpl dg)
    {
        super(dg, (short) 4);
    }

    /**
     * A group read from a file; a null parent makes it the drawing's patriarch.
     */
    public GroupShapeImpl(DrawingImpl dg, int nID, GroupShapeImpl parent, Reader rvrd) throws Exception
    {
        super(dg, nID, parent, (short) 4, rvrd);
    }

    /**
     * The patriarch of a new drawing.
     */
    GroupShapeImpl(DrawingImpl dg, int nID)
    {
        super(dg, nID, null, (short) 4);
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo ci)
    {
        return new GroupShapeImpl(this, ci);
    }

    @Override
    protected void sharedCopy(Const with, CopyInfo ci)
    {
        super.sharedCopy(with, ci);
        GroupShapeImpl that = (GroupShapeImpl) with;
        m_coordSpace.copy(that.m_coordSpace);
        m_shapes.clear();
        for (int i = 0; i < that.m_shapes.getSize(); i++)
            m_shapes.add(Helpers.getDstCopy((ShapeImpl) that.m_shapes.getObject(i), ci));
    }

    public int getShapeCount()
    {
        return m_shapes.getSize();
    }

    public ShapeImpl getShapeImpl(int index)
    {
        return (ShapeImpl) m_shapes.getObject(index);
    }

    /**
     * Returns the position of the child, or -1.
     */
    public int indexOf(ShapeImpl shape)
    {
        return m_shapes.find(shape);
    }

    public Rect getCoordinateSpaceReadOnly()
    {
        return m_coordSpace;
    }

    public void setCoordinateSpace(Rect rc)
    {
        m_coordSpace.copy(rc);
    }

    /**
     * Appends a shape that already names this group as its parent, at the front of the z order.
     * The client is told of every shape; with notify the drawing is marked modified.
     */
    public void addShape(ShapeImpl shape, boolean notify)
    {
        insertShape(shape, m_shapes.getSize(), notify);
    }

    void insertShape(ShapeImpl shape, int index, boolean notify)
    {
        shape.setParentGroupShape(this);
        m_shapes.insert(shape, index);
        m_dg.getClient().onAddShape(shape);
        if (notify)
            m_dg.setModified();
    }

    public void bringForward(ShapeImpl shape) throws AccessDeniedException
    {
        int index = indexOf(shape);
        moveShape(shape, index, Math.min(index + 1, getShapeCount() - 1));
    }

    public void bringToFront(ShapeImpl shape) throws AccessDeniedException
    {
        moveShape(shape, indexOf(shape), getShapeCount() - 1);
    }

    public void sendBackward(ShapeImpl shape) throws AccessDeniedException
    {
        int index = indexOf(shape);
        moveShape(shape, index, Math.max(index - 1, 0));
    }

    public void sendToBack(ShapeImpl shape) throws AccessDeniedException
    {
        moveShape(shape, indexOf(shape), 0);
    }

    /**
     * Moves a child to another z order position; a shape already there is left alone.
     */
    private void moveShape(ShapeImpl shape, int nFrom, int nTo) throws AccessDeniedException
    {
        if (nFrom < 0 || nFrom == nTo)
            return;
        m_dg.getClient().checkAllowChanges(shape);
        m_shapes.delete(nFrom, 1);
        m_shapes.insert(shape, nTo);
        m_dg.setModified();
        m_dg.invalidateObjLayout();
    }

    /**
     * Moves a top level shape into this new group. Its client anchor becomes a child anchor in
     * EMUs, and the group's client anchor and coordinate space grow to cover it.
     */
    public void addShape(ShapeImpl shape, GroupHelper helper) throws AccessDeniedException
    {
        LRect rc = new LRect();
        m_dg.getClient().getRectEMUs(shape.getClientAnchorReadOnly(), rc);
        helper.add(rc);

        if (getClientAnchorReadOnly() == null)
            initClientAnchor((ClientAnchor) shape.getClientAnchorReadOnly().clone(null));
        else
        {
            ClientAnchor ca = getClientAnchor(false);
            try
            {
                ca.union(shape.getClientAnchorReadOnly());
            }
            finally
            {
                releaseClientAnchor(false);
            }
        }

        LRect bounds = helper.getBounds();
        m_coordSpace.set((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);

        // The client takes the shape out of its index while the shape still has its client anchor.
        m_dg.getClient().onGroupShape(shape);
        shape.setChildAnchor((int) rc.left, (int) rc.top, (int) rc.right, (int) rc.bottom);
        shape.setParentGroupShape(this);
        m_shapes.add(shape);
    }

    /**
     * Puts the children back in the parent at this group's place, each with the client anchor of
     * its child anchor, and deletes the group. A regroup item records the children's regroup ID and
     * the group's own, so that the group can be built again.
     */
    @Override
    public void ungroupShapes(GroupHelper helper) throws AccessDeniedException, F1Exception
    {
        m_dg.getClient().checkAllowChanges(this);
        GroupShapeImpl parent = getParentGroupShape();
        int nInsert = parent.indexOf(this);

        LRect groupRect = new LRect();
        m_dg.getClient().getRectEMUs(getClientAnchorReadOnly(), groupRect);
        double scaleX = m_coordSpace.getWidth() == 0 ? 1 : groupRect.getWidth() / (double) m_coordSpace.getWidth();
        double scaleY = m_coordSpace.getHeight() == 0 ? 1 : groupRect.getHeight() / (double) m_coordSpace.getHeight();

        int nRegroupID = m_dg.newRegroupID();
        m_dg.addRegroupItem(new RegroupItem((short) nRegroupID, (short) getRegroupID()));

        parent.m_shapes.delete(nInsert, 1);
        for (int i = 0; i < m_shapes.getSize(); i++)
        {
            ShapeImpl child = getShapeImpl(i);
            Rectangle rc = child.getChildAnchorReadOnly();
            LRect childRect = new LRect();
            childRect.left = groupRect.left + (long) ((rc.x - m_coordSpace.left) * scaleX + 0.5);
            childRect.top = groupRect.top + (long) ((rc.y - m_coordSpace.top) * scaleY + 0.5);
            childRect.right = childRect.left + (long) (rc.width * scaleX + 0.5);
            childRect.bottom = childRect.top + (long) (rc.height * scaleY + 0.5);
            ClientAnchor ca = m_dg.getClient().getClientAnchor(childRect.left, childRect.top, childRect.right, childRect.bottom);
            child.getTransform().clearBounds();
            child.initClientAnchor(ca);
            child.setRegroupID(nRegroupID);
            // The client indexes the child once, on the ungroup notice rather than an add notice.
            child.setParentGroupShape(parent);
            parent.m_shapes.insert(child, nInsert + i);
            m_dg.getClient().onUngroupShape(child);
        }
        m_shapes.clear();
        m_dg.getClient().onDeleteShape(this);
        m_dg.setModified();
        m_dg.invalidateObjLayout();
    }

    @Override
    public boolean usesFillFormat()
    {
        return false;
    }

    @Override
    public boolean usesLineFormat()
    {
        return false;
    }

    @Override
    public String getDefaultName(int nInstance)
    {
        return Resources.getResources(getGroup()).getString(Resources.rscObject) + " " + nInstance;
    }
}
