package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Get Page Number" task.
 */
public interface IGetPageNumber extends IReportDocumentOperationTask
{
}
