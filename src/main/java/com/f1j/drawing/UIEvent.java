package com.f1j.drawing;

/**
 * An event a drawing view reports to its UI listeners, such as a click on a shape.
 */
public class UIEvent extends com.f1j.ui.mvc.UIEvent
{
    /** The event context for the shapes of a drawing. */
    public static final EContext eContextShape = new EContext();

    public UIEvent(com.f1j.mvc.Mouser source, EAction action)
    {
        super(source, action);
    }
}
