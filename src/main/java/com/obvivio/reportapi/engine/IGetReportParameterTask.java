package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Get Report Parameter" task.
 */
public interface IGetReportParameterTask extends IReportDocumentOperationTask
{
}
