package com.f1j.drawing;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.mvc.OverlayPrinter;
import com.f1j.mvc.OverlayView;
import com.f1j.mvc.PrintInfo;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;

/**
 * The view of the active drawing of a client view, such as a sheet's view. It keeps a painter for
 * each pane of the client, works out which shape is under the mouse, and moves, sizes and deletes
 * the selected shapes. It is an overlay of the client's view and shares its adapter; its model is
 * the drawing group.
 */
public class View extends OverlayView<DC>
{
    /**
     * Number of panes a client view can have.
     */
    static final int kMaxPanes = 4;

    /**
     * Painter flags: make sure the painter's clip rectangle and its view layout are current.
     */
    static final int kCheckClip = 1;
    static final int kCheckLayout = 2;

    public ClientView<DC> m_client;
    private final Painter[] m_painters = new Painter[kMaxPanes];
    private final ShapePainter m_shapePainter = new ShapePainter(this);
    private final ShapePainter m_graphicFramePainter = new GraphicFramePainter(this);
    private final ShapePainter m_formControlPainter = new FormControlPainter(this);
    private final Rect m_tmpRect = new Rect();

    public View(DrawingGroupImpl root, ClientView<DC> clientView)
    {
        super(clientView.getAdapter().getView());
        m_model = root;
        m_client = clientView;
    }

    public PaletteImpl getPalette()
    {
        return m_client.getPalette();
    }

    public ClientController getClientController()
    {
        return m_client.getClientController();
    }

    public ClientPainter<DC> getClientPainter(int nPane)
    {
        return m_client.getClientPainter(nPane);
    }

    public Selection getSelection()
    {
        return m_client.getDrawingSelection();
    }

    boolean isSelected(ShapeImpl shape)
    {
        Selection selection = getSelection();
        return selection != null && selection.isSelected(shape);
    }

    public int getViewScale()
    {
        return m_client.getViewScale();
    }

    // ****************************************************************************
    // Panes and painters
    // ****************************************************************************

    public boolean isVisiblePane(int nPane)
    {
        return nPane >= 0 && nPane < kMaxPanes && m_client.isVisiblePane(nPane);
    }

    public void setActivePane(int nPane)
    {
        m_client.setActivePane(nPane);
    }

    /**
     * Returns the visible pane that holds the point, or -1.
     */
    public int getPane(int x, int y)
    {
        for (int i = 0; i < kMaxPanes; i++)
        {
            if (!isVisiblePane(i))
                continue;
            m_client.getPaneBounds(i, m_tmpRect);
            if (m_tmpRect.contains(x, y))
                return i;
        }
        return -1;
    }

    /**
     * Returns the painter of a pane; the flags ask for its clip rectangle (kCheckClip) and the
     * layout of its shape views (kCheckLayout) to be made current.
     */
    public Painter getPainter(int nPane, int flags)
    {
        if (m_painters[nPane] == null)
            m_painters[nPane] = new Painter(this, nPane);
        Painter painter = m_painters[nPane];
        if ((flags & kCheckClip) != 0)
            painter.invalidateClipRect();
        if ((flags & kCheckLayout) != 0)
            painter.checkObjLayout();
        return painter;
    }

    ShapePainter getShapePainter(ShapeImpl shape)
    {
        return getShapePainter(shape.m_eType, shape.m_eShape);
    }

    ShapePainter getShapePainter(short eType, short eShape)
    {
        switch (eType)
        {
            case 5:
                return m_graphicFramePainter;
            case 2:
                return m_formControlPainter;
            default:
                return m_shapePainter;
        }
    }

    /**
     * Makes the view of a shape: groups get a group view, graphic frames and form controls the
     * client's view of them, shown through an adapter of their own, other shapes a plain shape
     * view.
     */
    ShapeView newShapeView(ShapeImpl shape)
    {
        if (shape.isGroup())
            return new GroupShapeView();
        if (shape.m_eType == 5 || shape.m_eType == 2)
        {
            ShapeView sv = m_client.newShapeView(shape, new GraphicFrameAdapter(getAdapter()));
            if (sv != null)
                return sv;
        }
        return new ShapeView();
    }

    /**
     * Returns the view of the front most top level shape at the point, or null.
     */
    public ShapeView getShapeView(int x, int y)
    {
        int nPane = getPane(x, y);
        if (nPane < 0)
            return null;
        Painter painter = getPainter(nPane, kCheckClip | kCheckLayout);
        return painter.m_gsvPatriarch.hitChild(x, y);
    }

    // ****************************************************************************
    // Painting and invalidation
    // ****************************************************************************

    /**
     * Paints the shapes of every visible pane that meet the area.
     */
    @Override
    public void paint(DC dc, int x, int y, int cx, int cy)
    {
        for (int i = 0; i < kMaxPanes; i++)
        {
            if (!isVisiblePane(i))
                continue;
            Painter painter = getPainter(i, kCheckClip);
            painter.init(dc);
            try
            {
                painter.paint(cx, cy, y, x);
            }
            finally
            {
                painter.unInit();
            }
        }
        super.paint(dc, x, y, cx, cy);
    }

    /**
     * The shapes or the selection changed: the views are laid out again before the next paint.
     */
    public void invalidateSelection()
    {
        for (Painter painter : m_painters)
        {
            if (painter == null)
                continue;
            for (ShapeView sv = painter.getFirstShapeView(); sv != null; sv = sv.getNext())
                if (sv.isSelected())
                    sv.invalidate();
            painter.invalidateObjLayout();
        }
    }

    /**
     * Prints the shapes over the pages the client prints.
     */
    @Override
    public OverlayPrinter createPrinter(PrintInfo printInfo, boolean aligning, Object lock, com.f1j.mvc.ClientPrinter clientPrinter)
    {
        return new Printer(this, printInfo, aligning, lock, clientPrinter);
    }

    /**
     * Tells the views of the selected shapes to bring their own state, such as a chart's
     * selection, in line with the selection.
     */
    public void updatePrivateState()
    {
        for (int i = 0; i < kMaxPanes; i++)
        {
            if (!isVisiblePane(i))
                continue;
            Painter painter = getPainter(i, kCheckLayout);
            for (ShapeView sv = painter.getFirstShapeView(); sv != null; sv = sv.getNext())
                if (sv.isSelected())
                    sv.updatePrivateState();
        }
    }

    public void viewScaleChanged()
    {
        for (Painter painter : m_painters)
        {
            if (painter == null)
                continue;
            painter.invalidateClipRect();
            painter.viewScaleChanged();
            painter.invalidatePainter();
        }
    }

    // ****************************************************************************
    // Changing the selected shapes
    // ****************************************************************************

    /**
     * Moves the selected top level shapes by the offset, in the pixels of the pane.
     */
    public void moveSelection(int nPane, Point ptOffset) throws AccessDeniedException
    {
        Painter painter = getPainter(nPane, kCheckClip | kCheckLayout);
        ClientPainter<DC> clientPainter = painter.getClientPainter();
        LRect lrc = new LRect();
        for (ShapeView sv = painter.getFirstShapeView(); sv != null; sv = sv.getNext())
        {
            if (!sv.isSelected())
                continue;
            ShapeImpl shape = sv.getShape();
            clientPainter.getRect(shape.getClientAnchorReadOnly(), lrc);
            ClientAnchor anchor = clientPainter.getClientAnchor(null,
                lrc.left + ptOffset.x, lrc.top + ptOffset.y, lrc.right + ptOffset.x, lrc.bottom + ptOffset.y);
            shape.setClientAnchor(anchor);
            shape.m_dg.setModified();
        }
        invalidateSelection();
    }

    /**
     * Sizes the selected top level shapes by the scale factors, dragging the given handle.
     */
    public void sizeSelection(int nPane, short cursor, double[] scale) throws AccessDeniedException
    {
        Painter painter = getPainter(nPane, kCheckClip | kCheckLayout);
        for (ShapeView sv = painter.getFirstShapeView(); sv != null; sv = sv.getNext())
        {
            if (sv.isSelected())
            {
                sv.getShape().m_dg.getClient().checkAllowChanges(sv.getShape());
                sv.scale(cursor, scale);
            }
        }
        invalidateSelection();
    }

    /**
     * Deletes the selected shapes.
     */
    public void deleteSelection() throws F1Exception
    {
        Selection selection = getSelection();
        if (selection == null)
            return;
        for (int i = selection.getSelectionCount(); i-- > 0;)
            selection.getSelection(i).delete();
        selection.clearSelection();
        invalidateSelection();
    }
}
