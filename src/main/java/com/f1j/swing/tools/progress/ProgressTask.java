package com.f1j.swing.tools.progress;

/**
 * Work run by a progress monitor away from the event thread. The monitor calls updateUIBefore on
 * the event thread, then execute on a thread of its own, then, on the event thread again, one of
 * updateUIAfterComplete, updatedUIAfterError and updateUIAfterCancel. A task checks isCanceled
 * while it runs and stops early when the user cancelled it.
 */
public abstract class ProgressTask
{
	private volatile boolean m_bCanceled;

	public ProgressTask()
	{
	}

	public boolean isCanceled()
	{
		return m_bCanceled;
	}

	/**
	 * Asks the task to stop; it stops at its next check of isCanceled.
	 */
	void cancel()
	{
		m_bCanceled = true;
	}

	public void updateUIBefore()
	{
	}

	public abstract void execute(ProgressNotifier notifier) throws Exception;

	public void updateUIAfterComplete()
	{
	}

	public void updatedUIAfterError(Exception exception)
	{
	}

	public void updateUIAfterCancel()
	{
	}
}
