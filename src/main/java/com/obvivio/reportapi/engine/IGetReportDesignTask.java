package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Get Report Design" task.
 */
public interface IGetReportDesignTask extends IReportDocumentOperationTask
{
}
