package com.f1j.swing.tools.progress;

/**
 * Runs progress tasks, showing the user a message while a task runs.
 */
public interface ProgressTaskMonitor
{
	public void startTask(ProgressTask task, String title, String message);

	/**
	 * @param millisToDecideToPopup how long the task runs before the monitor decides whether to
	 *        show its message
	 * @param millisToPopup how long the task must still run for the message to be shown
	 */
	public void startTask(ProgressTask task, String title, String message, int millisToDecideToPopup, int millisToPopup);
}
