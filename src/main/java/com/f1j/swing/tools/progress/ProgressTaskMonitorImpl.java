package com.f1j.swing.tools.progress;

import com.f1j.util.Group;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Runs a progress task on a thread of its own. If the task is still running after a moment, a
 * dialog over the parent shows the message and a bar that moves while the task runs, with a
 * Cancel button when the task may be cancelled. The lock of the group is given up while the task
 * runs, so that the task can take it.
 */
public class ProgressTaskMonitorImpl implements ProgressTaskMonitor, ProgressNotifier
{
	private static final int kMillisToDecideToPopup = 500;
	private static final int kMillisToPopup = 500;

	private final Component m_parent;
	private final Group m_group;
	private final boolean m_bCancelable;

	/**
	 * @param parent the component the dialog is shown over
	 * @param group the group whose lock the task may take
	 * @param bCancelable whether the user may cancel the task
	 */
	public ProgressTaskMonitorImpl(Component parent, Group group, boolean bCancelable)
	{
		m_parent = parent;
		m_group = group;
		m_bCancelable = bCancelable;
	}

	public void startTask(ProgressTask task, String title, String message)
	{
		startTask(task, title, message, kMillisToDecideToPopup, kMillisToPopup);
	}

	public void startTask(final ProgressTask task, String title, String message, int millisToDecideToPopup, int millisToPopup)
	{
		task.updateUIBefore();

		final JDialog dialog = createDialog(task, title, message);
		final Timer timer = new Timer(millisToDecideToPopup + millisToPopup, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(true);
			}
		});
		timer.setRepeats(false);

		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				Exception error = null;
				try
				{
					task.execute(ProgressTaskMonitorImpl.this);
				}
				catch (Exception e)
				{
					error = e;
				}
				final Exception result = error;
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						timer.stop();
						dialog.dispose();
						if (task.isCanceled())
							task.updateUIAfterCancel();
						else if (result != null)
							task.updatedUIAfterError(result);
						else
							task.updateUIAfterComplete();
					}
				});
			}
		}, "ProgressTask");
		thread.setDaemon(true);

		// The task may need the lock, which this thread holds while the user interface runs.
		int lockCount = m_group == null || !m_group.hasLock() ? 0 : m_group.unwindLock();
		try
		{
			thread.start();
			timer.start();
		}
		finally
		{
			if (lockCount > 0)
				m_group.rewindLock(lockCount);
		}
	}

	private JDialog createDialog(final ProgressTask task, String title, String message)
	{
		Window owner = m_parent instanceof Window ? (Window)m_parent
			: m_parent == null ? null : SwingUtilities.getWindowAncestor(m_parent);
		final JDialog dialog = owner instanceof Dialog ? new JDialog((Dialog)owner, title, true)
			: new JDialog((Frame)(owner instanceof Frame ? owner : null), title, true);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(new JLabel(message), BorderLayout.NORTH);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		panel.add(bar, BorderLayout.CENTER);
		if (m_bCancelable)
		{
			final JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
			cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					cancel.setEnabled(false);
					task.cancel();
				}
			});
			JPanel buttons = new JPanel();
			buttons.add(cancel);
			panel.add(buttons, BorderLayout.SOUTH);
		}
		dialog.getContentPane().add(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(m_parent);
		return dialog;
	}
}
