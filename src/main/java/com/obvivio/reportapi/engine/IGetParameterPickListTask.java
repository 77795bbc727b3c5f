package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Get Parameter Pick List" task.
 */
public interface IGetParameterPickListTask extends ITask
{
}
