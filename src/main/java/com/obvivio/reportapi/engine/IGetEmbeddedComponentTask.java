package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Get Embedded Component" task.
 */
public interface IGetEmbeddedComponentTask extends IReportDocumentOperationTask
{
}
