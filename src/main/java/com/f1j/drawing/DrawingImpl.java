package com.f1j.drawing;

import com.f1j.util.AccessDeniedException;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.InvalidNameException;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;
import com.f1j.util.SharedObj;

/**
 * The shapes of one client, such as a sheet or a chart, held under the drawing's patriarch group
 * in z order. The drawing belongs to a drawing group, which holds what its drawings share: the
 * images, the textures and the group's lock.
 */
public class DrawingImpl extends SharedObj
{
    private DrawingClient m_client;
    public DrawingGroupImpl m_dgg;
    private GroupShapeImpl m_spgrPatriarch;
    /**
     * Levels of ungrouped groups that can be regrouped.
     */
    private final Array m_regroupItems = new Array(RegroupItem.class);
    private final ShapeIDFactory m_shapeIDFactory;
    private boolean m_bTransient;
    private API m_API;

    public DrawingImpl(DrawingClient drawingClient, DrawingGroupImpl drawingGroupImpl)
    {
        m_client = drawingClient;
        m_dgg = drawingGroupImpl;
        m_shapeIDFactory = new ShapeIDFactory();
        m_spgrPatriarch = new GroupShapeImpl(this, m_shapeIDFactory.newShapeID());
    }

    /**
     * A drawing being read; the reader sets its patriarch with setPatriarch.
     */
    public DrawingImpl(DrawingClient drawingClient, DrawingGroupImpl drawingGroupImpl, int nBaseId, Reader rdr)
    {
        m_client = drawingClient;
        m_dgg = drawingGroupImpl;
        m_shapeIDFactory = new ShapeIDFactory();
    }

    protected DrawingImpl(DrawingImpl that, CopyInfo copyInfo)
    {
        super(that, copyInfo);
        m_shapeIDFactory = new ShapeIDFactory();
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new DrawingImpl(this, copyInfo);
    }

    @Override
    protected void sharedCopy(Const constPartner, CopyInfo copyInfo)
    {
        DrawingImpl that = (DrawingImpl) constPartner;
        m_client = Helpers.getDstCopy(that.m_client, copyInfo);
        m_dgg = Helpers.getDstCopy(that.m_dgg, copyInfo);
        m_bTransient = that.m_bTransient;
        m_shapeIDFactory.m_nLastID = that.m_shapeIDFactory.m_nLastID;
        m_spgrPatriarch = Helpers.clone(that.m_spgrPatriarch, copyInfo);
        m_regroupItems.clear();
        for (int i = 0; i < that.m_regroupItems.getSize(); i++)
            m_regroupItems.add(Helpers.clone((RegroupItem) that.m_regroupItems.getObject(i), copyInfo));
    }

    public DrawingClient getClient()
    {
        return m_client;
    }

    public DrawingGroupImpl getDrawingGroup()
    {
        return m_dgg;
    }

    public Group getGroup()
    {
        return m_dgg.getGroup();
    }

    public void getLock()
    {
        getGroup().getLock();
    }

    public void releaseLock()
    {
        getGroup().releaseLock();
    }

    public boolean isTransient()
    {
        return m_bTransient;
    }

    /**
     * A transient drawing is not written to files.
     */
    public void setTransient(boolean bTransient)
    {
        m_bTransient = bTransient;
    }

    public void setModified()
    {
        m_client.setModified();
    }

    public ShapeIDFactory getShapeIDFactory()
    {
        return m_shapeIDFactory;
    }

    // ****************************************************************************
    // Shapes
    // ****************************************************************************

    public GroupShapeImpl getPatriarchGroupShape()
    {
        return m_spgrPatriarch;
    }

    public void setPatriarch(GroupShapeImpl spgr, EscherReader reader)
    {
        m_spgrPatriarch = spgr;
    }

    /**
     * Number of top level shapes.
     */
    public int getShapeCount()
    {
        return m_spgrPatriarch == null ? 0 : m_spgrPatriarch.getShapeCount();
    }

    public ShapeImpl getShapeImpl(int index)
    {
        return m_spgrPatriarch.getShapeImpl(index);
    }

    /**
     * Appends a top level shape at the front of the z order.
     */
    public void addShape(ShapeImpl shape)
    {
        addShape(shape, getShapeCount());
    }

    /**
     * A fresh shape, one without client data, first gets its client data and ID from the client.
     */
    public void addShape(ShapeImpl shape, int index)
    {
        if (shape.m_cd == null)
            m_client.initNewShape(shape);
        m_spgrPatriarch.insertShape(shape, index, true);
        invalidateObjLayout();
    }

    /**
     * Makes an auto shape of the given AutoShapeTypes code at the anchor and adds it at the front.
     */
    public ShapeImpl addAutoShape(short nAutoShapeType, ClientAnchor anchor) throws AccessDeniedException
    {
        m_client.checkAllowNewShapes();
        AutoShapeImpl autoShape = new AutoShapeImpl(this, anchor, nAutoShapeType);
        autoShape.initProperties();
        m_client.initNewShape(autoShape);
        addShape(autoShape);
        return autoShape;
    }

    /**
     * Makes a picture without an image at the anchor, as an old picture object is made, and adds
     * it at the front; the caller sets the image afterwards.
     */
    public ShapeImpl addOldPicture(ClientAnchor anchor) throws AccessDeniedException
    {
        m_client.checkAllowNewShapes();
        PictureImpl picture = new PictureImpl(this, anchor);
        picture.initProperties();
        m_client.initNewShape(picture);
        addShape(picture);
        return picture;
    }

    /**
     * Makes a form control at the anchor with the factory and adds it at the front.
     */
    public ShapeImpl addFormControl(FormControlFactory factory, ClientAnchor anchor) throws AccessDeniedException
    {
        m_client.checkAllowNewShapes();
        FormControl formControl = factory.createFormControl(anchor);
        addShape(formControl);
        return formControl;
    }

    /**
     * Makes a graphic frame at the anchor with the factory and adds it at the front.
     */
    public ShapeImpl addGraphicFrame(GraphicFrameFactory factory, ClientAnchor anchor) throws AccessDeniedException
    {
        m_client.checkAllowNewShapes();
        GraphicFrameImpl graphicFrame = factory.createGraphicFrame(anchor);
        addShape(graphicFrame);
        return graphicFrame;
    }

    /**
     * Removes a shape from its group and tells the client. A group that is left empty is deleted
     * as well. A shape that its group does not hold is refused.
     */
    public void deleteShape(ShapeImpl shape) throws InvalidArgumentException
    {
        GroupShapeImpl parent = shape.getParentGroupShape();
        if (parent != null)
        {
            int index = parent.indexOf(shape);
            if (index < 0)
                throw new InvalidArgumentException();
            parent.m_shapes.delete(index, 1);
            if (parent.getShapeCount() == 0 && !parent.isPatriarchGroup())
                deleteShape(parent);
        }
        m_client.onDeleteShape(shape);
        setModified();
        invalidateObjLayout();
    }

    /**
     * Returns the shape with the given ID at any depth, or null.
     */
    public ShapeImpl findShape(int nID)
    {
        return m_spgrPatriarch == null ? null : findShape(m_spgrPatriarch, nID);
    }

    private static ShapeImpl findShape(GroupShapeImpl group, int nID)
    {
        for (int i = 0; i < group.getShapeCount(); i++)
        {
            ShapeImpl shape = group.getShapeImpl(i);
            if (shape.getID() == nID)
                return shape;
            if (shape.isGroup())
            {
                ShapeImpl found = findShape((GroupShapeImpl) shape, nID);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Returns the top level shape with the given name, ignoring case, or null.
     */
    public ShapeImpl findShape(String name)
    {
        for (int i = 0; i < getShapeCount(); i++)
        {
            ShapeImpl shape = getShapeImpl(i);
            if (name != null && name.equalsIgnoreCase(shape.getName()))
                return shape;
        }
        return null;
    }

    /**
     * The position of the top level shape that is or holds the given shape, 0 being the back, or
     * -1.
     */
    public int getZOrderPosition(ShapeImpl shape)
    {
        while (shape != null && !shape.isTopLevel())
            shape = shape.getParentGroupShape();
        return shape == null || shape.isPatriarchGroup() ? -1 : m_spgrPatriarch.indexOf(shape);
    }

    /**
     * Tells the views of every shape that their layout must be worked out again.
     */
    public void invalidateObjLayout()
    {
        if (m_spgrPatriarch != null)
            invalidate(m_spgrPatriarch);
    }

    private static void invalidate(GroupShapeImpl group)
    {
        for (int i = 0; i < group.getShapeCount(); i++)
        {
            ShapeImpl shape = group.getShapeImpl(i);
            shape.invalidate();
            if (shape.isGroup())
                invalidate((GroupShapeImpl) shape);
        }
    }

    // ****************************************************************************
    // Regroup items
    // ****************************************************************************

    public boolean hasRegroupItems()
    {
        return m_regroupItems.getSize() > 0;
    }

    public Array getRegroupItems()
    {
        return m_regroupItems;
    }

    public void addRegroupItem(RegroupItem item)
    {
        m_regroupItems.add(item);
    }

    public void addRegroupItem(RegroupItem item, EscherReader reader)
    {
        addRegroupItem(item);
    }

    /**
     * Returns the item whose new regroup ID is the given one, or null.
     */
    public RegroupItem getRegroupItem(int nRegroupID)
    {
        for (int i = m_regroupItems.getSize(); i-- > 0;)
        {
            RegroupItem item = (RegroupItem) m_regroupItems.getObject(i);
            if (item.m_fridNew == nRegroupID)
                return item;
        }
        return null;
    }

    public void removeRegroupItem(RegroupItem item)
    {
        m_regroupItems.remove(item);
    }

    /**
     * Returns a regroup ID that no regroup item uses yet.
     */
    int newRegroupID()
    {
        int nID = 1;
        for (int i = 0; i < m_regroupItems.getSize(); i++)
            nID = Math.max(nID, ((RegroupItem) m_regroupItems.getObject(i)).m_fridNew + 1);
        return nID;
    }

    // ****************************************************************************
    // API
    // ****************************************************************************

    protected API createAPI()
    {
        return new API();
    }

    public Drawing getAPI()
    {
        if (m_API == null)
            m_API = createAPI();
        return m_API;
    }

    /**
     * Public view of the drawing. Each call holds the drawing's lock.
     */
    public class API implements Drawing
    {
        public DrawingImpl getDrawingImpl()
        {
            return DrawingImpl.this;
        }

        public void getLock()
        {
            DrawingImpl.this.getLock();
        }

        public void releaseLock()
        {
            DrawingImpl.this.releaseLock();
        }

        public int getShapeCount()
        {
            getLock();
            try
            {
                return DrawingImpl.this.getShapeCount();
            }
            finally
            {
                releaseLock();
            }
        }

        public Shape getShape(int index)
        {
            getLock();
            try
            {
                return getShapeImpl(index).getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public Shape findShape(String name) throws F1Exception
        {
            getLock();
            try
            {
                ShapeImpl shape = DrawingImpl.this.findShape(name);
                if (shape == null)
                    throw new InvalidNameException();
                return shape.getAPI();
            }
            finally
            {
                releaseLock();
            }
        }
    }

    // ****************************************************************************
    // Reading and writing
    // ****************************************************************************

    public RWDrawing getRWDrawing(RWBase base)
    {
        return new RWDrawingImpl(base);
    }

    /**
     * The file formats' view of the drawing.
     */
    public class RWDrawingImpl extends RWBase implements RWDrawing
    {
        protected RWDrawingImpl(RWBase rwBase)
        {
            super(rwBase);
        }

        public int getShapeCount()
        {
            return DrawingImpl.this.getShapeCount();
        }

        public RWShape getShape(int index)
        {
            return getShapeImpl(index).getRWShape(this);
        }

        /**
         * The shape is a rectangle until the reader sets its type; it is added to the drawing when
         * the reader calls addToDrawing.
         */
        public RWShape makeAutoShape(int nID) throws AccessDeniedException
        {
            m_client.checkAllowNewShapes();
            AutoShapeImpl shape = new AutoShapeImpl(DrawingImpl.this, nID, m_spgrPatriarch, (short) 0);
            shape.m_cd = makeClientData(shape);
            m_shapeIDFactory.useShapeID(nID);
            return shape.getRWShape(this);
        }

        public RWGraphicFrame makeGraphicFrame(RWGraphic graphic, int nID) throws AccessDeniedException
        {
            m_client.checkAllowNewShapes();
            GraphicImpl graphicImpl = ((GraphicImpl.RWGraphicImpl) graphic).getGraphicImpl();
            GraphicFrameImpl frame = new GraphicFrameImpl(DrawingImpl.this, nID, m_spgrPatriarch, graphicImpl);
            frame.m_cd = makeClientData(frame);
            m_shapeIDFactory.useShapeID(nID);
            return (RWGraphicFrame) frame.getRWShape(this);
        }

        /**
         * The client's data for a shape a reader makes; none by default.
         */
        protected ClientData makeClientData(ShapeImpl impl)
        {
            return null;
        }
    }

    /**
     * Hands out the IDs of new shapes. IDs are unique within the drawing; the patriarch has the
     * first.
     */
    public static class ShapeIDFactory
    {
        int m_nLastID;

        public int newShapeID()
        {
            return ++m_nLastID;
        }

        /**
         * Makes sure later IDs follow the given one.
         */
        public void useShapeID(int nID)
        {
            m_nLastID = Math.max(m_nLastID, nID);
        }

        /**
         * After a drawing is read, later IDs follow the largest one read.
         */
        public void initMRUShapeID(EscherReader reader)
        {
            DrawingImpl dg = reader.m_dg;
            if (dg.m_spgrPatriarch != null)
                scan(dg.m_spgrPatriarch);
        }

        private void scan(GroupShapeImpl group)
        {
            useShapeID(group.getID());
            for (int i = 0; i < group.getShapeCount(); i++)
            {
                ShapeImpl shape = group.getShapeImpl(i);
                if (shape.isGroup())
                    scan((GroupShapeImpl) shape);
                else
                    useShapeID(shape.getID());
            }
        }
    }
}
