/*
 * Tracks one job's cancel callback and its status dialog. start shows a JobStatusDlg only when the
 * owner has a parent frame. The dialog reports back through onDialogValidated, which records it
 * and wakes any thread waiting on the job listener's monitor. Both ended, on the event dispatch
 * thread, and cancelled, from the dialog, close the dialog through cleanup.
 */
package com.f1j.swing.tools;

import com.f1j.mvc.Adapter;
import com.f1j.util.JobStatusCallback;
import com.f1j.util.Obj;

import java.awt.Component;

import javax.swing.SwingUtilities;

public class JobStatus extends Obj
  {
  final com.f1j.util.JobListener m_jobListener;
  final JobStatusCallback m_callback;
  final Component m_owner;
  final Adapter m_adapter;
  private JobStatusDlg m_dlg;

  public JobStatus(com.f1j.util.JobListener jobListener, final JobStatusCallback callback, final Component owner, final
  Adapter adapter)
    {
    m_jobListener = jobListener;
    m_callback = callback;
    m_owner = owner;
    m_adapter = adapter;
    }

  public Component getOwner()
    {
    return m_owner;
    }

  public Adapter getAdapter()
    {
    return m_adapter;
    }

  public void start(final String title, final String status)
    {
    // The adapter must be a com.f1j.swing.common.Adapter for this cast; without an owner or parent
    // frame no dialog is shown.
    if (null != getOwner() && null != ((com.f1j.swing.common.Adapter) m_adapter).getParentFrame(getOwner()))
      new JobStatusDlg(this, title, status, getAdapter()).showDialog();
    }

  public void ended()
    {
    assert SwingUtilities.isEventDispatchThread();
    assert actrace("JobStatus ended() invoked on thread:" + Thread.currentThread().getName());

    // job probably completed gracefully -- dialog maybe visible
    cleanup();
    }

  public void cancelled()
    {
    try
      {
      // Exceptions from cancel are ignored so that the dialog is still closed.
      m_callback.cancel();
      }
    catch (Exception ignore)
      { }

    cleanup();
    }

  /**
   * Synchronized, and nulling m_dlg makes a repeated call do nothing, so the dialog is closed at
   * most once.
   */
  protected synchronized void cleanup()
    {
    if (null != m_dlg)
      {
      m_dlg.closeDialog();
      m_dlg = null;
      }
    }

  /**
   * Records the shown dialog and notifies the job listener.
   *
   * @param jobStatusDlg the status dialog
   */
  public void onDialogValidated(JobStatusDlg jobStatusDlg)
    {
    // Only the first dialog to report is recorded and triggers the notify.
    if (null == m_dlg)
      {
      m_dlg = jobStatusDlg;

      assert actrace("JobStatus ABOUT TO NOTIFY the JobListener");

      // notify needs the listener's monitor to be held, or it throws IllegalMonitorStateException.
      synchronized (m_jobListener)
        {
        m_jobListener.notify();
        }

      assert actrace("JobStatus DID NOTIFY the JobListener");
      }
    }
  }
