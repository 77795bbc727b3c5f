package com.f1j.ss.report;

import com.f1j.impl.paint.Rect;

/**
 * Report range UI event.
 */
public class UIEvent extends com.f1j.ui.mvc.UIEvent
{
    /** The event context for a report range. */
    public static final EContext eContextReportRange = new EContext();
    /** The event context for the banding guide of a report range. */
    public static final EContext eContextBandingGuide = new EContext();

    public UIEvent(Object source, EAction action, EContext context, int x, int y, Rect area)
    {
        super(source, action, context, x, y, area);
    }
}
