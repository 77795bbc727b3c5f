/*
 * Wraps a form control shape in a graphic frame view and hands its drawing and input to an inner
 * view that each subclass builds in createView.
 */
package com.f1j.ss;

import com.f1j.drawing.ShapeImpl;
import com.f1j.mvc.Adapter;

public class FormControlView extends GraphicFrameView
{
    protected FormControlImpl m_fc;

    public FormControlView(View parent, Adapter controller)
    {
        super(parent, controller);
    }

    @Override
    protected void init(ShapeImpl shape)
    {
        m_fc = (FormControlImpl) shape;

        // The inner view must already carry a controller, because this frame view adopts that
        // controller as its own.
        m_view = createView(m_fc);
        assert m_view.getController() != null; // subclass probably forgot to create controllers
        m_controller = m_view.getController();
    }

    /**
     * Subclasses must override this; the base version fails the assertion and returns null.
     */
    protected com.f1j.mvc.View createView(FormControlImpl fc)
    {
        assert false;
        return null;
    }

    @Override
    public void viewScaleChanged()
    {
        super.viewScaleChanged();

        com.f1j.mvc.View view = getView();
        // Only inner views of type FormControlImpl.View are told that the scale changed.
        if (view instanceof FormControlImpl.View)
        {
            ((FormControlImpl.View) view).onViewScaleChanged();
        }
    }
}
