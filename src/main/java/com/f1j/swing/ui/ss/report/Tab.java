package com.f1j.swing.ui.ss.report;

import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Container;

/**
 * A class that wraps com.f1j.swing.tools.Tab, 
 * so that it may be used with com.f1j.swing.ui.ss.report.TabDialog
 *
 */

public class Tab extends com.f1j.swing.tools.Tab
{
	/**
	 * The dialog containing this tab
	 */
	private final TabDialog m_dialog;
	
	/**
	 * The title of the tab
	 */
	private String m_strTitle = null; 

	/**
	 * The resource id of the title of the tab
	 */
	private int m_iTitle = -1; 

	/**
	 * Creates a tab
	 * @param container The container of the tab
	 * @param iID	The id of the tab
	 */
	public Tab (Container container, int iID)
	{
		// -1 means no title resource, so initLayout leaves the title as the base class set it.
		this (container, iID, -1);
	}
	
	/**
	 * Creates a tab
	 * @param container The container of the tab
	 * @param iID	The id of the tab
	 * @param strTitle the Title
	 */
	public Tab (Container container, int iID, String strTitle)
	{
		// Chains with -1, so in initLayout the string title is used and the resource id is never
		// consulted.
		this (container, iID, -1);
		m_strTitle = strTitle;
	}

	/**
	 * Creates a tab
	 * @param container The container of the tab
	 * @param iID	The id of the tab
	 * @param iTitle The resource id of the title
	 */
	public Tab (Container container, int iID, int iTitle)
	{
		super (container, Resources.lockAndGetResources(container.getGroup()), iID, iID);
		// The container's dialog must be a TabDialog, or this cast throws ClassCastException while
		// the tab is built.
		m_dialog = (TabDialog) getDialog ();
		m_iTitle = iTitle;
	}


	/**
	 * Gets the dialog containing this tab
	 * @return The dialog
	 */
	protected TabDialog getTabDialog ()
	{
		return m_dialog;
	}
	
	protected void initLayout ()
	{
		super.initLayout ();
		// A string title takes precedence over a resource id. With neither, setTitle is not
		// called.
		if (m_strTitle != null)
		{
			setTitle (m_strTitle);
		}
		else if (m_iTitle != -1)
		{
			setTitle (getImplString (m_iTitle));
		}
	}


	public void init () throws Throwable
	{
	}
	
	public void set ()throws Throwable
	{
	}
	
	protected JBook getJBook () {
	    return m_dialog.getJBook();
	}

	protected TabDialog getTabDlg () {
	    return m_dialog;
	}
	
}
