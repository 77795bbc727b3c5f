/*
 * Lets other threads block until a task has been prepared or has finished, and onEvent turns
 * incoming event codes into those two signals. Each condition pairs a lock object with a boolean
 * flag. The flag is set under the lock before notifyAll, so a thread that starts waiting after the
 * signal sees the flag and returns at once. A third pair covers a dependent task; its flag starts
 * true, so waitForDependentTask returns immediately unless something clears it.
 */
package com.obvivio.reportapi.engine;

import java.util.logging.Logger;

/**
 * Implements ITaskEventHandler Interface
 *
 */
public class TaskEventHandler implements ITaskEventHandler
{
	private static Logger logger = Logger.getLogger( TaskEventHandler.class.getName( ) );
	protected ITask task = null;
	protected Object event = new Object( );
	protected boolean notified = false;
	protected Object waitForDependentTaskObject = new Object( );
	protected boolean dependentTaskDone = true; // default is no dependent task
	protected Object waitForPreparationObject = new Object( );
	protected boolean preparationDone = false;

	/**
	 * Constructor
	 * 
	 * @param task
	 */
	public TaskEventHandler( ITask task )
	{
		this.task = task;
	}

	public ITask getTask( )
	{
		return task;
	}

	public void onEvent( int eventType, int eventData )
	{
		logger.finest( "Received event : " + eventType + " for task: "
				+ task.getTaskID( ) );
		// Codes 4, 5 and 6 fall through into case 2, so they release callers of both
		// waitForExecution and waitForPreparation. Code 2 releases only preparation waiters, and
		// any other code is ignored.
		switch ( eventType )
		{
			// a finished task also counts as prepared
			case 4 :
			case 5 :
			case 6 :
				notifyTaskFinished( );
			case 2 :
				notifyTaskPrepared( );
			default :
				break;
		}
	}

	protected void notifyTaskPrepared( )
	{
		synchronized ( waitForPreparationObject )
		{
			preparationDone = true;
			waitForPreparationObject.notifyAll( );
		}
	}

	public void notifyTaskFinished( )
	{
		synchronized ( event )
		{
			notified = true;
			event.notifyAll( );
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.reportapi.engine.ITaskEventHandler#waitForExecution()
	 */
	public void waitForExecution( )
	{
		synchronized ( event )
		{
			if ( !notified )
			{
				try
				{
					// Waits only once. If interrupted, the interrupt flag is restored and the
					// method returns even though notifyTaskFinished may not have run.
					event.wait( );
				}
				catch ( InterruptedException ie )
				{
					Thread.currentThread( ).interrupt( );
				}
			}
		}
	}

	public void waitForDependentTask( )
	{
		if ( dependentTaskDone == false )
		{
			synchronized ( waitForDependentTaskObject )
			{
				if ( dependentTaskDone == false )
				{
					try
					{
						waitForDependentTaskObject.wait( );
					}
					catch ( InterruptedException ie )
					{
					}
				}
			}
		}
	}

	public void waitForPreparation( )
	{
		if ( preparationDone == false )
		{
			synchronized ( waitForPreparationObject )
			{
				if ( preparationDone == false )
				{
					try
					{
						waitForPreparationObject.wait( );
					}
					catch ( InterruptedException ie )
					{
						Thread.currentThread( ).interrupt( );
					}
				}
			}
		}
	}
}
