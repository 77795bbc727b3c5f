package com.obvivio.reportapi.engine;

/**
 * Handles the events of a task and lets a task wait for the one it depends on.
 */
public interface ITaskEventHandler
{
	/**
	 * @param eventType the event
	 * @param eventData the id of the task
	 */
	public void onEvent( int eventType, int eventData );

	/**
	 * Blocks until the task this one depends on is done.
	 */
	public void waitForDependentTask( );
}
