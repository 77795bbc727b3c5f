package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "List Report Resources" task.
 */
public interface IListReportResourcesTask extends ITask
{
}
