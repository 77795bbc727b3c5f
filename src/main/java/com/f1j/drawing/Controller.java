package com.f1j.drawing;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * The controller of a drawing view. It picks the mouser for the pointer: drawing a new shape in
 * the drawing mode, otherwise sizing, rotating or selecting and moving the shapes. Clicks and
 * drags inside a graphic frame are reported to it by the frame's view.
 */
public class Controller extends com.f1j.mvc.Controller
{
    /**
     * Drawing mode types, the codes of ShapeTypes: none, an auto shape, a form control.
     */
    static final short kDrawNone = 0;
    static final short kDrawAutoShape = 1;
    static final short kDrawFormControl = 2;

    private final ClientController m_clientController;
    private final View m_view;
    private final SizeMouser m_sizeMouser;
    private final RotateMouser m_rotateMouser;
    private final SelectMoveMouser m_selectMoveMouser;
    private final DrawShapeMouser m_drawShapeMouser;

    private short m_eDrawingModeType = kDrawNone;
    private short m_eDrawingModeShape = -1;
    private FormControlFactory m_formControlFactory;

    /**
     * The last position a graphic frame reported while it is dragged, or null.
     */
    private Point m_ptUserMove;

    public Controller(ClientController clientController, View view)
    {
        super(view);
        m_clientController = clientController;
        m_view = view;
        m_sizeMouser = new SizeMouser(this);
        m_rotateMouser = new RotateMouser(this);
        m_selectMoveMouser = new SelectMoveMouser(this);
        m_drawShapeMouser = new DrawShapeMouser(this);
    }

    @Override
    protected final Mutable sharedNewInstance(CopyInfo cpi)
    {
        // Shared copying is not supported for this controller, and any attempt throws.
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void sharedCopy(Const src, CopyInfo cpi)
    {
        throw new UnsupportedOperationException();
    }

    public ClientController getClientController()
    {
        return m_clientController;
    }

    public View getDrawingView()
    {
        return m_view;
    }

    /**
     * In the drawing mode only the drawing mouser is offered; otherwise the sizing handles, then
     * the rotation handle, then the shapes themselves.
     */
    @Override
    protected boolean pickMouser(com.f1j.mvc.Mouser[] results)
    {
        boolean handled = super.pickMouser(results);
        if (!handled)
        {
            handled = true;
            if (isDrawingMode())
            {
                if (m_drawShapeMouser.hit())
                    results[0] = m_drawShapeMouser;
                else
                    handled = false;
            }
            else if (m_sizeMouser.hit())
                results[0] = m_sizeMouser;
            else if (m_rotateMouser.hit())
                results[0] = m_rotateMouser;
            else if (m_selectMoveMouser.hit())
                results[0] = m_selectMoveMouser;
            else
                handled = false;
        }
        return handled;
    }

    // ****************************************************************************
    // Drawing mode
    // ****************************************************************************

    /**
     * The next drag draws an auto shape of the given type.
     */
    public void drawShape(short nAutoShapeType)
    {
        m_eDrawingModeType = kDrawAutoShape;
        m_eDrawingModeShape = nAutoShapeType;
        m_formControlFactory = null;
    }

    /**
     * The next drag draws a form control made by the factory.
     */
    public void drawFormControl(FormControlFactory factory)
    {
        m_eDrawingModeType = kDrawFormControl;
        m_eDrawingModeShape = -1;
        m_formControlFactory = factory;
    }

    public void cancelDrawingMode()
    {
        m_eDrawingModeType = kDrawNone;
        m_eDrawingModeShape = -1;
        m_formControlFactory = null;
    }

    public boolean isDrawingMode()
    {
        return m_eDrawingModeType != kDrawNone;
    }

    public short getDrawingModeType()
    {
        return m_eDrawingModeType;
    }

    /**
     * The auto shape type the drawing mode draws, or -1.
     */
    public short getDrawingModeShape()
    {
        return m_eDrawingModeShape;
    }

    public FormControlFactory getDrawingModeFormControlFactory()
    {
        return m_formControlFactory;
    }

    // ****************************************************************************
    // Graphic frames
    // ****************************************************************************

    /**
     * A click inside a graphic frame selects the frame. Returns whether it was selected.
     */
    public boolean userClick(ShapeView sv)
    {
        m_ptUserMove = null;
        Selection selection = m_view.getSelection();
        ShapeImpl shape = sv.getShape();
        if (selection == null || !shape.isAllowSelection())
            return false;
        try
        {
            if (!selection.isSelected(shape))
                selection.setSelection(shape, (short) 0);
        }
        catch (AccessDeniedException e)
        {
            return false;
        }
        m_view.invalidateSelection();
        return true;
    }

    /**
     * A drag inside a selected graphic frame moves the selected shapes along with the pointer.
     */
    public void userMove(ShapeView sv, int x, int y)
    {
        if (!sv.isSelected())
            return;
        if (m_ptUserMove == null)
        {
            m_ptUserMove = new Point(x, y);
            return;
        }
        int nPane = m_view.getPane(x, y);
        if (nPane < 0)
            return;
        Point ptOffset = new Point(x - m_ptUserMove.x, y - m_ptUserMove.y);
        m_ptUserMove.set(x, y);
        try
        {
            m_view.moveSelection(nPane, ptOffset);
        }
        catch (AccessDeniedException e)
        {
            // a protected shape stays where it is
            m_ptUserMove = null;
        }
    }

    /**
     * Draws a new shape of the drawing mode over the rectangle the pointer is dragged across.
     */
    static class DrawShapeMouser extends PlacementMouser
    {
        private final Controller m_controller;

        DrawShapeMouser(Controller controller)
        {
            // the crosshair cursor
            super(controller, (short) 9, true, UIEvent.eContextShape);
            m_controller = controller;
        }

        @Override
        public boolean hit()
        {
            return super.hit() && m_nPane >= 0;
        }

        @Override
        protected void calculateMinimumSize(Point point)
        {
            super.calculateMinimumSize(point);
            if (m_controller.m_formControlFactory != null)
                m_controller.m_formControlFactory.getMinimumSize(point);
        }

        @Override
        protected void calculateSnapSize(Point point)
        {
            super.calculateSnapSize(point);
            if (m_controller.m_formControlFactory != null)
                m_controller.m_formControlFactory.getSnapSize(point);
        }

        @Override
        protected void invert(DC dc, Point startPoint, Point lastPoint)
        {
            short eType = m_controller.m_eDrawingModeType == kDrawFormControl ? (short) 2 : (short) 1;
            ((View) getView()).getPainter(m_nPane, View.kCheckClip).invertOutline(dc, startPoint, lastPoint,
                eType, m_controller.m_eDrawingModeShape, false, false);
        }

        @Override
        protected boolean restrictMovement()
        {
            return false;
        }

        @Override
        protected void finishPlacement() throws AccessDeniedException
        {
            View view = (View) getView();
            DrawingImpl drawing = view.m_client.getActiveDrawing();
            ClientAnchor anchor = view.getClientPainter(m_nPane).getClientAnchor(null,
                Math.min(m_startPos.x, m_lastPos.x), Math.min(m_startPos.y, m_lastPos.y),
                Math.max(m_startPos.x, m_lastPos.x), Math.max(m_startPos.y, m_lastPos.y));

            UndoableEdit undoableEdit = null;
            if (m_controller.wantsUndoableEdit())
                undoableEdit = UndoableEdit.getInsDelShapeEdit(view,
                    Resources.getResources(view.getGroup()).getString(Resources.rscInsertAutoShape));

            ShapeImpl shape;
            if (m_controller.m_eDrawingModeType == kDrawFormControl)
            {
                shape = drawing.addFormControl(m_controller.m_formControlFactory, anchor);
            }
            else
            {
                drawing.getClient().checkAllowNewShapes();
                AutoShapeImpl autoShape = new AutoShapeImpl(drawing, anchor, m_controller.m_eDrawingModeShape);
                autoShape.initProperties();
                drawing.getClient().initNewShape(autoShape);
                drawing.addShape(autoShape);
                shape = autoShape;
            }
            m_controller.cancelDrawingMode();

            Selection selection = view.getSelection();
            if (selection != null)
                selection.setSelection(shape, (short) 0);
            view.invalidateSelection();

            if (undoableEdit != null)
                m_controller.fireUndoableEdit(undoableEdit);
        }
    }
}
