/*
 * Coordinates a report generation task with the view and print tasks that depend on it, using two
 * monitors. Threads waiting for output block on reportGenEvent in waitForGeneration or resumeWait.
 * They are woken when notifyPageDone sees enough pages or a finished status, or when
 * notifyReportFinished fires. Dependent tasks wait on the inherited waitForDependentTaskObject,
 * which notifyWaitingTask releases. setBlockingPageNumber sets the page to wait for and the
 * timeout in seconds.
 */
package com.obvivio.reportapi.engine;

/**
 * Base class for report generation task event handler implementations.
 * 
 * 
 */
public abstract class ReportGenTaskBaseEventHandler extends TaskEventHandler
			implements IReportGenTaskEventHandler
{
	protected IReportGenerationTask genTask = null;
	protected IViewReportTask viewTask = null;
	protected IViewReportTask printTask = null;
	/**
	 * Zero makes waitForGeneration return at once.
	 */
	protected long blockingPageNum = 0;
	protected long timeout = 0;
	protected boolean reportGenNotified = false;
	/**
	 * Lock and wait object guarding reportGenNotified; nothing here resets that flag once it is
	 * set.
	 */
	protected Object reportGenEvent = new Object();
	protected boolean viewTaskDone = true;
	protected boolean printTaskDone = true;

	public ReportGenTaskBaseEventHandler( IReportGenerationTask genTask )
	{
		super( genTask );
		this.genTask = genTask;
	}
	
	public ReportGenTaskBaseEventHandler( IReportGenerationTask genTask,
					IViewReportTask viewTask, IViewReportTask printTask )
	{
		super( genTask );
		this.genTask = genTask;
		this.viewTask = viewTask;
		this.printTask = printTask;
		// With a generation task present, the dependent flag is cleared and each given view or
		// print task is marked through setHasRequiredTask(true); notifyWaitingTask later sets the
		// flag back.
		if ( this.genTask != null )
			this.dependentTaskDone = false;
		if ( viewTask != null )
		{
			viewTaskDone = false;
			if ( this.genTask != null )
				viewTask.setHasRequiredTask( true );
		}
		if ( printTask != null )
		{
			printTaskDone = false;
			if ( this.genTask != null )
				printTask.setHasRequiredTask( true );
		}
	}
	
	public IReportGenerationTask getRepGenTask()
	{
		return this.genTask;
	}
	
	public IViewReportTask getViewRepTask()
	{
		return this.viewTask;
	}
	
	public IViewReportTask getViewForPrintTask()
	{
		return this.printTask;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IReportGenTaskEventHandler#waitForGeneration()
	 */
	public void waitForGeneration()
	{
		if ( this.blockingPageNum > 0 && !reportGenNotified )
		{
			synchronized ( reportGenEvent )
			{
				// Checked again under the lock, so a notification sent since the check above is
				// not missed.
				if ( !reportGenNotified )
				{
					try
					{
						// The timeout is in seconds; a timeout of 0 means Object.wait(0), which
						// waits with no limit. An interrupt ends the wait and is not rethrown.
						reportGenEvent.wait( timeout * 1000 );
					}
					catch  ( InterruptedException ie )
					{
					}
				}
			}
		}
	}

	/**
	 * @see com.obvivio.reportapi.engine.IReportGenTaskEventHandler#resumeWait()
	 */
	public void resumeWait()
	{
		synchronized ( reportGenEvent )
		{
			try
			{
				// Waits once, with no timeout, while generation is below DONE and either not
				// progressive or short of the blocking page. Example: progressive, blocking page
				// 3, current page 2, status PENDING (1) waits; at page 3 notifyPageDone wakes it.
				if ( genTask.getExecutionStatus() < IReportGenerationTask.EXE_STATUS_DONE
							&& ( !genTask.getIsProgressive()
								|| genTask.getCurrentPageNumber() < blockingPageNum ) )
					reportGenEvent.wait();
			}
			catch ( InterruptedException ie )
			{
			}
		}
	}

	protected void notifyPageDone()
	{
		// Mirrors the condition in resumeWait; since DONE, FAILED and CANCELLED are 2, 3 and 4,
		// any of them counts as finished.
		if ( genTask.getExecutionStatus() >= IReportGenerationTask.EXE_STATUS_DONE
					|| ( genTask.getIsProgressive()
						&& genTask.getCurrentPageNumber() >= blockingPageNum ) )
			synchronized ( reportGenEvent )
			{
				reportGenNotified = true;
				reportGenEvent.notifyAll();
			}
	}

	protected void notifyReportFinished()
	{
		synchronized ( reportGenEvent )
		{
			reportGenNotified = true;
			reportGenEvent.notifyAll();
		}
		// Also releases tasks waiting on the dependent-task monitor, which notifyPageDone never
		// does.
		notifyWaitingTask();
	}
	
	protected void notifyWaitingTask()
	{
		synchronized ( waitForDependentTaskObject )
		{
			this.dependentTaskDone = true;
			waitForDependentTaskObject.notifyAll();
		}
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IReportGenTaskEventHandler#setBlockingPageNumber(long, long)
	 */
	public void setBlockingPageNumber( long pageNumber, long timeout )
	{
		blockingPageNum = pageNumber;
		this.timeout = timeout;
	}
}
