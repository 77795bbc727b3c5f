package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Dataset Preview" task.
 */
public interface IDatasetPreviewTask extends ITask
{
}
