package com.obvivio.reportapi.engine;

/**
 * Event handler of a report generation task, through which viewing tasks wait for the pages
 * they need.
 */
public interface IReportGenTaskEventHandler extends ITaskEventHandler
{
}
