package com.f1j.chart;

/**
 * The user interface events of a chart view, such as a double click on a part of the chart, are
 * reported in this context.
 */
public class UIEvent extends com.f1j.ui.mvc.UIEvent
{
    /** The event context for the parts of a chart. */
    public static final EContext eContextChart = new EContext();

    public UIEvent(com.f1j.mvc.Mouser source, EAction action)
    {
        super(source, action);
    }
}
