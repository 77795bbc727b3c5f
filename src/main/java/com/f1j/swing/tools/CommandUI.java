package com.f1j.swing.tools;

import java.awt.Color;

import javax.swing.Icon;

/**
 * The state of one command of a menu or a toolbar, filled in by a CommandListener's
 * updateCommandUI. The caller sets m_nID and the defaults of every other field before each
 * query, and applies what the listener leaves in them.
 */
public class CommandUI
{
	/** The command asked about. */
	public int m_nID;
	/** The text shown, or null to keep the item's own. */
	public String m_strText;
	public char m_chMnemonic;
	/** Alternative texts of the command, of which the listener picks one; may be null. */
	public String[] m_multiText;
	public boolean m_bEnabled;
	public boolean m_bVisible;
	public boolean m_bChecked;
	public Icon m_icon;
	/** The selected entry of a list command; negative for none. */
	public int m_nIndex;
	public Color m_background;
}
