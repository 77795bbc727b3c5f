package com.f1j.ss.report;

import java.util.EventListener;

/**
 * Notified by a report range around its mode changes, when a run has finished, and when the
 * range changes or is deleted.
 */
public interface ReportRangeListener extends EventListener
{
    public void beforeDesignModeInvoked(ReportRangeEvent event);
    public void afterDesignModeInvoked(ReportRangeEvent event);
    public void beforeRunModeInvoked(ReportRangeEvent event);
    public void afterRunModeInvoked(ReportRangeEvent event);
    /** The range has been filled with its data. */
    public void afterEndRange(ReportRangeEvent event);
    public void reportRangeChanged(ReportRangeEvent event);
    public void reportRangeDeleted(ReportRangeEvent event);
}
