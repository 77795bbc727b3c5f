package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Get Result Set Meta Data" task.
 */
public interface IGetResultSetMetaDataTask extends IReportDocumentOperationTask
{
}
