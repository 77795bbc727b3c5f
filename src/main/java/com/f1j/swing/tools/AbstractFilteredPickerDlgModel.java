package com.f1j.swing.tools;

/**
 * Base of the models of a FilteredPickerDlg that only list items: OK keeps the item chosen, which
 * getSelection then gives, and cancel keeps the one chosen before. Subclasses load the items.
 */
public abstract class AbstractFilteredPickerDlgModel implements FilteredPickerModel
{
	public boolean onOK(Object selection)
	{
		m_selection = selection;
		return true;
	}

	public void onCancel()
	{
	}

	public Object getSelection()
	{
		return m_selection;
	}

	private Object m_selection;
}
