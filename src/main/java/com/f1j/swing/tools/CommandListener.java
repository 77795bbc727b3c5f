package com.f1j.swing.tools;

import java.awt.Component;

/**
 * Handles the commands of menus and toolbars: it tells their state for each command before they
 * are shown, and runs a command when it is chosen.
 */
public interface CommandListener
{
	/**
	 * Fills in the state of the command commandUI.m_nID; returns whether the command is handled
	 * here.
	 */
	public boolean updateCommandUI(CommandUI commandUI, Component comp);

	/**
	 * Called before the commands of the menu or toolbar nID are updated.
	 */
	public void beforeUpdateCommandUI(int nID);

	public void afterUpdateCommandUI(int nID);

	/**
	 * The number of entries of a list command, such as a list of recent files.
	 */
	public int getCommandListCount(int nID);

	/**
	 * Runs the command; nIndex is the entry chosen of a list command. Returns whether it was
	 * handled.
	 */
	public boolean onCommand(int nID, int nIndex, Component comp);

	/**
	 * Accelerators that change while the application runs, or null.
	 */
	public RscAccelerator getDynamicAccelerators();
}
