package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Cube Extraction" task.
 */
public interface ICubeExtractionTask extends IReportDocumentOperationTask
{
}
