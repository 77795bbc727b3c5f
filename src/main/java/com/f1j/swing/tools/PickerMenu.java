package com.f1j.swing.tools;

import javax.swing.JPopupMenu;

/**
 * Popup menu that holds pickers dropped down from a tool button. A picker inside one finds it by
 * walking up its parents and hides it once a choice is made.
 */
public class PickerMenu extends JPopupMenu
{
	public static final long serialVersionUID = 1L;

	public PickerMenu()
	{
	}
}
