package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Data Extraction" task.
 */
public interface IDataExtractionTask extends IReportDocumentOperationTask
{
}
