package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Datamart Data Extraction" task.
 */
public interface IDatamartDataExtractionTask extends IReportDocumentOperationTask
{
}
