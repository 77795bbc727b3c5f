package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Get Document Conversion Options" task.
 */
public interface IGetDocumentConversionOptionsTask extends ITask
{
}
