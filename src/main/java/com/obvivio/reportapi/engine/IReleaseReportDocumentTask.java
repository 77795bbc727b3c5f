package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Release Report Document" task.
 */
public interface IReleaseReportDocumentTask extends ITask
{
}
