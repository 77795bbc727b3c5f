package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;

/**
 * Base of the mousers of a chart view. It reaches the chart view and its painter, and tells by
 * its cursor whether a drag moves (the default cursor) or sizes.
 */
public class Mouser extends com.f1j.mvc.Mouser<DC>
{
    protected Mouser(com.f1j.mvc.Controller controller, short cursor, boolean bScrollable)
    {
        super(controller, cursor, bScrollable);
    }

    public View getChartView()
    {
        return (View) getView();
    }

    public Painter getPainter()
    {
        return getChartView().getPainter();
    }

    /**
     * Cursor 0 is the default arrow.
     */
    public boolean isDefaultCursor()
    {
        return cursor == 0;
    }
}
