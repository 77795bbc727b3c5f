package com.f1j.swing.tools.progress;

import com.f1j.util.Group;
import com.f1j.util.JobListener;
import com.f1j.util.JobStatusCallback;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Shows a job that runs elsewhere, such as a report being run, in a progress dialog from the
 * moment it starts until it ends. Cancelling the dialog cancels the job.
 */
public class JobListenerProgressImpl implements JobListener
{
	private final ProgressTaskMonitor m_monitor;
	private final String m_title;
	private final String m_message;
	private final Object m_lock = new Object();
	private boolean m_bEnded;

	public JobListenerProgressImpl(Component parent, Group group, String title, String message)
	{
		m_monitor = new ProgressTaskMonitorImpl(parent, group, true);
		m_title = title;
		m_message = message;
	}

	public void onJobStarted(final JobStatusCallback callback)
	{
		synchronized (m_lock)
		{
			m_bEnded = false;
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				m_monitor.startTask(new ProgressTask()
				{
					public void execute(ProgressNotifier notifier) throws Exception
					{
						synchronized (m_lock)
						{
							while (!m_bEnded && !isCanceled())
								m_lock.wait(100);
						}
						if (isCanceled())
							callback.cancel();
					}
				}, m_title, m_message);
			}
		});
	}

	public void onJobEnded()
	{
		synchronized (m_lock)
		{
			m_bEnded = true;
			m_lock.notifyAll();
		}
	}
}
