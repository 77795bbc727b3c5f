package com.f1j.swing.tools;

import java.awt.Component;

/**
 * A menu bar, menu or popup menu built from a menu resource: items and sub-menus are added to it
 * in order, and its items are walked to update their state from a command listener.
 */
public interface Menu
{
	public JMenu addMenu(JMenu menu);

	public javax.swing.JMenuItem addMenuItem(javax.swing.JMenuItem menuItem);

	public void addSeparator();

	/**
	 * The number of items, separators included; getItem gives null for those.
	 */
	public int getItemCount();

	public javax.swing.JMenuItem getItem(int index);

	public int getMenuComponentCount();

	public Component getMenuComponent(int index);

	/**
	 * The resource id of the menu.
	 */
	public int getID();
}
