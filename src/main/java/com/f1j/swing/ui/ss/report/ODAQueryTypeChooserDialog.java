package com.f1j.swing.ui.ss.report;

import com.f1j.mvc.Adapter;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.StringArray;

import java.awt.Component;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for choosing the type of an ODA query.
 */
public class ODAQueryTypeChooserDialog extends Dialog implements ListSelectionListener
{

	/** The list that the user selects a type from */
	private ScrollList<String> m_lstTypes;
	private StringArray m_saNames = new StringArray(null, false, false, true);
	private StringArray m_saDisplayNames = new StringArray(null, false, false, true);
	/** The name of the selected ODA Type */	
	private String m_strSelectedType = null;
	
	public ODAQueryTypeChooserDialog(Component parent, Adapter adapter, List<String> names, List<String> displayNames)
	{
		super(parent, adapter, 1073742111, 1073742111);
		// Copies in reverse order, keeping names and display names at matching indexes.
		// displayNames must have at least as many entries as names.
		for(int i = names.size() - 1; i >= 0; --i)
		{
			m_saNames.add(names.get(i));
			m_saDisplayNames.add(displayNames.get(i));
		}

	}
	
	@Override
	public void initLayout()
	{
		super.initLayout();
	
		m_lstTypes = getScrollList(String.class, 1073873176);
		m_lstTypes.addListSelectionListener(this);
		
		// disable ok button
		getOkButton().setEnabled(false);
	}

	@Override
	public void init()
	{
		// Only the displayed list is sorted. m_saDisplayNames keeps its order so that an index
		// found in it still matches m_saNames.
		StringArray sa = new StringArray(m_saDisplayNames.getArray(), true, false, true); //sorted copy
		String[] sorted = sa.getArray();
		for(int i = 0; i < sorted.length; ++i)
		{
			m_lstTypes.addItem(sorted[i]);
		}
	}

	@Override
	public void dispose()
	{
		// Detach the listener so the list no longer calls back into this disposed dialog.
		m_lstTypes.removeListSelectionListener(this);
		super.dispose();
	}
	
	/**
	 * Set the selected type.
	 */
	@Override
	public void set()
	{
		String selectedItem = m_lstTypes.getSelectedItem();
		// Maps a display name back to a type name through a shared index. Equal display names
		// cannot be told apart.
		m_strSelectedType = m_saNames.getString(m_saDisplayNames.find(selectedItem));
	}

	/**
	 * Return the selected type. Will return null if no type is selected
	 * or if the dialog was canceled.
	 * 
	 * @return the name of the ODA type or null
	 */
	public String getType_2()
	{
		// Null after cancel, even if a type was set.
		return wasCanceled() ? null : m_strSelectedType;
	}

	// event methods
	
	/* (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	@Override
	public void valueChanged(ListSelectionEvent event)
	{
		boolean bButtonState = false;
		if(m_lstTypes.getSelectedItem() != null)
		{
			bButtonState = true;
		}
		getOkButton().setEnabled(bButtonState);
	}
}
