package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Save Transient Report" task.
 */
public interface ISaveTransientReportTask extends IReportDocumentOperationTask
{
}
