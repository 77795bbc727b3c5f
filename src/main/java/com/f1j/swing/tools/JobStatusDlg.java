/*
 * Status dialog for a JobStatus. Once it becomes displayable it registers itself with the job, and
 * any action on it cancels the job.
 */
package com.f1j.swing.tools;

import com.f1j.mvc.Adapter;

import java.awt.event.ActionEvent;

public class JobStatusDlg extends OptionPane
  {
  protected JobStatus m_job;

  public JobStatusDlg(JobStatus job, final String title, final String status, final Adapter adapter)
    {
    super(((com.f1j.swing.common.Adapter) adapter).getParentFrame(job.getOwner()), title, status,
    -1, 1000);
    m_job = job;
    }

  @Override
  public void addNotify()
    {
    super.addNotify();
    m_job.onDialogValidated(this);
    }

  @Override
  public void actionPerformed(ActionEvent e)
    {
    super.actionPerformed(e);
    // Every action, after the default handling, cancels the job and closes the dialog.
    m_job.cancelled();
    }
  }
