package com.f1j.ss;

import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.GroupShapeView;
import com.f1j.drawing.ShapeImpl;
import com.f1j.drawing.ShapeView;
import com.f1j.mvc.Adapter;

/**
 * The view of a shape on a sheet that shows a view of its own, such as a chart or a form control.
 * The drawing paints and sends the mouse to the inner view and controller through getView and
 * getController.
 */
public class GraphicFrameView extends ShapeView
{
    protected final View m_ssView;
    protected final Adapter m_adapter;
    protected com.f1j.mvc.View m_view;
    protected com.f1j.mvc.Controller m_controller;

    public GraphicFrameView(View view, Adapter adapter)
    {
        m_ssView = view;
        m_adapter = adapter;
    }

    /**
     * The adapter of the sheet view the frame is shown in.
     */
    public Adapter getAdapter()
    {
        return m_adapter;
    }

    @Override
    public void init(ShapeImpl shape, boolean bSelected, com.f1j.drawing.Painter painter, GroupShapeView parent)
    {
        super.init(shape, bSelected, painter, parent);
        init(shape);
    }

    /**
     * Makes the inner view and its controller for the frame, the view first.
     */
    protected void init(ShapeImpl shape)
    {
        GraphicFrameImpl frame = (GraphicFrameImpl) shape;
        m_view = createView(frame);
        m_controller = createController(frame);
    }

    /**
     * Subclasses showing a graphic frame must override this. The base version asserts and returns
     * null.
     */
    com.f1j.mvc.View createView(GraphicFrameImpl frame)
    {
        assert false;
        return null;
    }

    com.f1j.mvc.Controller createController(GraphicFrameImpl frame)
    {
        assert false;
        return null;
    }

    @Override
    public com.f1j.mvc.View getView()
    {
        return m_view;
    }

    @Override
    public com.f1j.mvc.Controller getController()
    {
        return m_controller;
    }

    /**
     * The platform adapter behind this view's adapter.
     */
    public com.f1j.ss.mvc.Adapter getClientAdapter()
    {
        return (com.f1j.ss.mvc.Adapter) m_adapter.getClient();
    }
}
