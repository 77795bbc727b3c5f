package com.f1j.swing.tools;

import java.awt.Component;

/**
 * Swing JMenuBar.
 */
public class JMenuBar extends javax.swing.JMenuBar
	implements Menu
{
	/**
	 * Adds a pull down menu to this menu.
	 * @param menu Pull down menu to add.
	 * @return Returns the pull down menu for construction purposes.
	 */
	public JMenu addMenu(JMenu menu)
	{
		// Implements Menu so the bar and drop-down menus can be built by the same code; the bar's
		// items are its menus.
		return (JMenu)add(menu);
	}

	/**
	 * Not valid for JMenuBar.
	 */
	public javax.swing.JMenuItem addMenuItem(javax.swing.JMenuItem menuItem)
	{
		// With assertions disabled this returns null and nothing is added.
		assert(false) : "Menu.addMenuItem not valid for JMenuBar";
		return null;
	}

	/**
	 * Not valid for JMenuBar.
	 */
	public void addSeparator()
	{
		// With assertions disabled this does nothing.
		assert(false) : "Menu.addSeparator not valid for JMenuBar";
	}

	/**
	 * Returns the number of menus attached to this menu bar.
	 * @return Number of menus attached to this menu bar.
	 */
	public int getItemCount()
	{
		return getMenuCount();
	}

	/**
	 * Returns the menu attached to this menu bar at the specified position.
	 * @param index Index of menu to return. The index begins at zero.
	 * @return Menu attached to this menu bar at the specified position.
	 */
	public javax.swing.JMenuItem getItem(int index)
	{
		// Returns a JMenu, which is also a JMenuItem.
		return getMenu(index);
	}

	/** 
	 * Returns the number of components on this menu
	 * @return The number of components on this menu
	 */
	public int getMenuComponentCount()
	{
		return getComponentCount();
	}

	/** 
	 * Returns the component that is at the indicated position.
	 * @return The component at the indicated position.
	 */
	public Component getMenuComponent(int index)
	{
		return getComponent(index);
	}

    /**
	 * Not valid for JMenuBar.
     * @return Not valid for JMenuBar.
     */
	public int getID()
	{
		// With assertions disabled this returns -1.
		assert(false) : "Menu.getID not valid for JMenuBar";
		return -1;
	}
}

// End Class JMenuBar
