package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Get Data Extraction Formats" task.
 */
public interface IGetDataExtractionFormatsTask extends ITask
{
}
