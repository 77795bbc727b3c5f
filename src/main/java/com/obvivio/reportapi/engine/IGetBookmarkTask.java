package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Get Bookmark" task.
 */
public interface IGetBookmarkTask extends IReportDocumentOperationTask
{
}
