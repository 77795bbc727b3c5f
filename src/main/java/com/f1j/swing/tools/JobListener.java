/*
 * Connects a job's start and end events to a JobStatus that shows a status dialog. onJobStarted
 * creates the JobStatus through the overridable createJobStatus and starts it with the stored
 * title and status text. onJobEnded runs run() on the event dispatch thread, waiting for it when
 * called from another thread, and run ends the job and drops it. onJobEnded therefore has to
 * follow onJobStarted, because run dereferences m_job. The JobStatus also calls notify on this
 * object's monitor once its dialog is shown.
 */
package com.f1j.swing.tools;

import com.f1j.mvc.Adapter;
import com.f1j.util.Debug;
import com.f1j.util.JobStatusCallback;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class JobListener implements com.f1j.util.JobListener, Runnable
  {
  /**
   * Job currently in progress; null before onJobStarted and after run.
   */
  private JobStatus m_job;
  private final Component m_owner;
  private final Adapter m_adapter;
  private String m_strTitle;
  private String m_strStatus;
  
  public JobListener(Component owner, Adapter adapter, final String title,
                     final String status)
    {
    m_owner = owner;
    m_adapter = adapter;
    m_strTitle = title;
    m_strStatus = status;
    }

  public Adapter getAdapter()
    {
    return m_adapter;
    }

  public Component getOwner()
    {
    return m_owner;
    }

  public String getRscTitle()
    {
    return m_strTitle;
    }

  public void setRscTitle(String strNewTitle)
    {
    m_strTitle = strNewTitle;
    }

  public String getRscStatusText()
    {
    return m_strStatus;
    }

  public void setRscStatusText(String strNewStatusText)
    {
    m_strStatus = strNewStatusText;
    }

  /**
   * @see com.f1j.util.JobListener#onJobStarted(com.f1j.util.JobStatusCallback)
   */
  @Override
  public void onJobStarted(JobStatusCallback callback)
    {
    assert Debug.actrace("JobListener jobStarted() called on thread=" + Thread.currentThread().getName());

    m_job = createJobStatus(callback);

    m_job.start(getRscTitle(), getRscStatusText());
    }

  /**
   * Subclasses can override this to supply a different JobStatus.
   */
  protected JobStatus createJobStatus(JobStatusCallback callback)
    {
    return new JobStatus(this, callback, getOwner(), getAdapter());
    }

  /**
   * Ends the job on the event dispatch thread, waiting for it if called
   * from another thread.
   *
   * @see com.f1j.util.JobListener#onJobEnded()
   */
  @Override
  public void onJobEnded()
    {
    assert Debug.actrace("JobListener onJobEnded() called on thread:" + Thread.currentThread().getName());

    Exception ex = null;
    if (SwingUtilities.isEventDispatchThread())
      run();
    else
      {
      try
        {
        // Blocks the calling thread until run has finished on the event dispatch thread.
        SwingUtilities.invokeAndWait(this);
        }
      catch (InterruptedException e)
        {
        ex = e;
        }
      catch (InvocationTargetException e)
        {
        ex = e;
        }
      }

    // The caught exception is dumped only when assertions are enabled; otherwise it is dropped
    // silently.
    assert null == ex || Debug.dumpException(ex);
    }

  @Override
  public void run()
    {
    assert Debug.actrace("JobListener run() invoked on thread:" + Thread.currentThread().getName());

    m_job.ended();

    // Cleared so the next onJobStarted begins with a fresh JobStatus.
    m_job = null;
    }
  }
