package com.f1j.swing.tools.progress;

/**
 * Handed to a progress task while it runs, by the monitor that runs it; a task passes it on to
 * the work it calls, which can tell through it that progress is being watched.
 */
public interface ProgressNotifier
{
}
