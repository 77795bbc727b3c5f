package com.f1j.ss.report;

import java.util.EventObject;

/**
 * Tells a ReportRangeListener which report range changed mode, finished or was deleted.
 */
public class ReportRangeEvent extends EventObject
{
    public ReportRangeEvent(ReportRange source)
    {
        super(source);
    }
}
