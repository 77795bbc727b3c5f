package com.f1j.swing.ui.ss.report;

/**
 * The value of a data table cell that is edited with a combo box: a list of items with one
 * selected. The text of the selection is given by toString.
 */
public abstract class AbstractDataTableComboBoxModel
{
	/**
	 * Whether the items or the value were set since the model was made
	 */
	private boolean m_bUpdated;

	/**
	 * Marks the model as updated or not
	 * @param bUpdated true if the items or value were set
	 */
	public void setUpdated (boolean bUpdated)
	{
		m_bUpdated = bUpdated;
	}

	/**
	 * Gets the index of the selected value in the items
	 * @return The index, or -1 if not found
	 */
	public abstract int getSelectedIndex ();

	/**
	 * Sets the index of the selected item
	 * @param index The index of the selected item
	 */
	public abstract void setSelectedIndex (int index);

	/**
	 * Selects an item
	 * @param anObject The item, its text or its index
	 */
	public abstract void setSelectedItem (Object anObject);
}
