package com.f1j.ss.report;

/**
 * What is selected in the banding guide: a group of a report range's banding model.
 */
public interface BandingGuideSelection
{
    /** The report range whose guide it is. */
    public ReportRange getReportRange();

    public BandingModel getBandingModel();

    public BandingModel.Group getBandingModelGroup();
}
