package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Get Instance Id" task.
 */
public interface IGetInstanceIdTask extends ITask
{
}
