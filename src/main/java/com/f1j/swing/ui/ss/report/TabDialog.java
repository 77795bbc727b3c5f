package com.f1j.swing.ui.ss.report;

import com.f1j.mvc.UndoableEdit;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.swing.tools.FileChooser;
import com.f1j.swing.tools.FileFilter;
import com.f1j.swing.tools.ScrollText;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.awt.Component;
import java.awt.event.WindowEvent;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * A tabbed dialog working on a JBook.
 *
 */

public class TabDialog extends com.f1j.swing.tools.TabDialog {

	private JBook m_jBook;
	/**
	 * The current default index
	 */
	private int m_iDefIndex = 0;
	private Resources m_rsc;

	/**
	 * Creates a dialog
	 * @param jbook	The book in which to create the dialog
	 * @param iID	The proxy dialog id
	 */
	TabDialog (JBook jbook, int iID)
	{ 
		// The book itself is the parent component.
		this (jbook, jbook, iID);
	}

	/**
	 * Creates a dialog
	 * @param jbook	The book in which to create the dialog
	 * @param iParentID	The parent dialog id
	 * @param iID	The proxy dialog id
	 */
	TabDialog (JBook jbook, int iParentID, int iID)
	{
		this (jbook, jbook, iParentID, iID);
	}

	TabDialog (Component comp, JBook jbook, int iID) 
	{
		// The title is resource iID, taken from the same group resources that m_rsc holds.
		super (comp, jbook.getAdapter (), true, Resources.lockAndGetResources(jbook.getBook().getGroup()).getString (iID));
		m_rsc = com.f1j.stdgui.ui.ss.report.Resources.lockAndGetResources(jbook.getBook().getGroup());
		m_jBook = jbook;
		// The adapter is told a child is active at construction and again on every window
		// activation.
		childIsActive ();
	}
	
	TabDialog (Component comp, JBook jbook, int iParentID, int iID)
	{
		super(comp, jbook.getAdapter(), jbook.getBook().getGroup(), true, Resources.lockAndGetResources(jbook.getBook().getGroup()), iParentID, iID, iID);
		m_rsc = com.f1j.stdgui.ui.ss.report.Resources.lockAndGetResources(jbook.getBook().getGroup());
		m_jBook = jbook;
		childIsActive ();
	}

	
	/**
	 * Tells the book's adapter that a child dialog is active
	 */
	private void childIsActive ()
	{
		if (m_jBook != null)
		{
			// The adapter call runs under the dialog lock. The lock is released in finally, so an
			// exception cannot leave it held.
			getLock ();
			try
			{
				m_jBook.getAdapter ().childIsActive ();
			}
			finally
			{
				releaseLock ();
			}
		}
	}


	public void windowActivated (WindowEvent ev)
	{
		childIsActive ();
	}
	
/**
 * Gets a dialog specific string
 * @return The string
 */
public String getImplString(int id) {
    return m_rsc.getString(id);
}

	JBook getJBook ()
	{
		return m_jBook;
	}

	
	/**
	 * Method createUndoableEdit. Override createUndoableEdit to return null. 
	 * @return Command
	 * @see com.f1j.swing.tools.Dialog#createUndoableEdit()
	 */
	protected UndoableEdit createUndoableEdit () throws F1Exception
	{
		return null;
	}
	
	/**
	 * Gets the current default index
	 * @return The current default index
	 */
	protected int getDefaultIndex ()
	{
		return m_iDefIndex;
	}


	/**
	 * Sets the current default index
	 * @param	iDefIndex	the new value for the default index 
	 */
	protected void setDefaultIndex (int iDefIndex)
	{
		m_iDefIndex = iDefIndex;
	}
	
	/**
	 * Gets the text from a JTextField
	 * @param jtf The field from which to get the text
	 * @return The text from the field, or null if the field is not in use
	 */
	static String getText (JTextField jtf)
	{
		// A disabled field yields null whatever it contains. An enabled field's text is normalised
		// by toNullIfPossible with trimming on.
		if (jtf.isEnabled ())
		{
			String strText = jtf.getText ();
			return StringHelpers.toNullIfPossible(strText, true);
		}
		else
		{
			return null;
		}
	}
	
	
	/**
	 * Gets the text from a ScrollText
	 * @param stx The field from which to get the text
	 * @return The text from the field, or null if the field is not in use
	 */
	static String getText (ScrollText stx)
	{
		if (stx.isEnabled ())
		{
			String strText = stx.getText ();
			return StringHelpers.toNullIfPossible(strText, true);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Converts an Object to a String.
	 * @param o The Object to convert.
	 * @return A String representation of the Object.
	 */
	private static String getString (Object o)
	{
		return (o == null) ? null : o.toString ();
	}

	/**
	 * Gets the currently selected string from a combo box
	 * @param jcb The combo box from which to extract the string
	 * @return The current text
	 */
	static String getText (JComboBox jcb)
	{
		String strSelection = null;
		
		if (jcb.isEnabled ())
		{
			// For an editable combo the typed editor text wins. If it is empty, the selected item
			// is used instead and copied back into the editor.
			if (jcb.isEditable ())
			{
				strSelection = getString (jcb.getEditor ().getItem ());
				if (StringHelpers.isNullOrEmpty(strSelection))
				{
					strSelection = getString (jcb.getSelectedItem ());
		
					if (!StringHelpers.isNullOrEmpty (strSelection))
					{
						try
						{
							jcb.getEditor ().setItem (strSelection);
						}
						catch (IllegalStateException ise)
						{
							/* expected */
						}
					}
				}
			}
			else
			{
				strSelection = getString (jcb.getSelectedItem ());
			}		
			// Other combo boxes are always trimmed. A TableComboBox can turn trimming off through
			// getTrimStrings.
			strSelection = StringHelpers.toNullIfPossible(strSelection, (!((jcb instanceof TableComboBox)) || ((TableComboBox)jcb).getTrimStrings()));
		}
		return strSelection;
	}

	private String m_defaultFilePath = null;
	
	/**
	 * Returs the default file path for all browse dialogs opened within this dialog.
	 * @return The default file path as string
	 */
	protected String getDefaultFilePath() {
		return m_defaultFilePath;
	}

	/**
	 * Sets the default path for open and save dialogs.
	 * @param path A string value with a path.
	 */
	public void setDefaultFilePath(String path) {
		m_defaultFilePath = path;
	}

	/**
	 * Opens a browse dialog.
	 * @param title The title of the browser dialog.
	 * @param filters An array containing the file types.
	 * @param ix index of the preferred type
	 * @return Selected path.
	 */
	protected String browse (String title, FileFilter[] filters, int ix) {
		// m_defaultFilePath is null until setDefaultFilePath is called.
		return FileChooser.browse(this, getGroup(), title, m_defaultFilePath, filters, ix);
	}
	
	
	/**
	 * Creates a file filter.
	 * @param exts An array containing the extentions of a file type.
	 * @param description The description index for the string.
	 * @param def The preferred type flag.
	 * @return Created file filter
	 */
	protected FileFilter createFilter(String[] exts, int description, short def) {
		return new FileFilter (exts, getToolsString (description), def); 
	}

	/**
	 * Creates a file filter.
	 * @param ext A extention of a file type.
	 * @param description The description index for the string.
	 * @param def The preferred type flag.
	 * @return Created file filter
	 */
	protected FileFilter createFilter(String ext, int description, short def) {
		return FileChooser.createFilter(ext, getToolsString (description), def); 
	}
	
	/**
	 * Fits a string array to the expected size.
	 * If we translated a resource string array and
	 * one of the items contains a , then fixUpEmptyStrings can
	 * be used to fix up the internal array so it has the correct number of items
	 * @param items The current arrray
	 * @param iCount	The expected number of items in the array
	 * @param iEmpty	The index of the empty string
	 * @return The translated array
	 */
	public static String [] fixUpEmptyStrings (String[] items, int iCount, int iEmpty)
	{
		// Acts only when the array is short and the slot at iEmpty is not blank, which means the
		// empty item was lost. It inserts "" at iEmpty and shifts later items right: {"a","b"},
		// iCount 3, iEmpty 0 gives {"","a","b"}. It adds one item at most, and iEmpty must be
		// below items.length.
		if (items.length < iCount && items[iEmpty].trim ().length () > 0)
		{
			String [] newItems = new String [items.length + 1];
			int iItem = 0;
			for (int i = 0; i < newItems.length; i++)
			{
				if (i == iEmpty)
				{
					newItems[i] = "";
				}
				else
				{
					newItems[i] = items [iItem++];
				}
			}
			items = newItems;	
		}
		return items;

	}
	
/**
 * Splits a string into an array of token strings
 * @param str The string to split
 * @param iCount The expected number of items
 * @return An array of tokens
 */
static String [] tokenize (String str, int iCount)
{
    String [] astr = DialogResourceManager.tokenize (str);
	// iCount <= 0 skips the check. A mismatch pads with "" or truncates: {"a"} with iCount 3 gives
	// {"a","",""}, and {"a","b","c"} with iCount 2 gives {"a","b"}.
	if (iCount > 0 && astr.length != iCount)
	{
		/* Something is messed up with the
		 * resources if we ever get here. 
		*/
		assert false : "Translation error : " + str + " contains " + astr.length + " instead of " + iCount;
		String [] fix = new String [iCount];
		/* Build a a string conditionally padded with ""'s.
		*/
		for (int i = astr.length; i < iCount; i++)
		{
			fix [i] = "";
		}
		System.arraycopy (astr, 0, fix, 0, Math.min (iCount, astr.length));
		astr = fix;
	}
	return astr;
}

}
