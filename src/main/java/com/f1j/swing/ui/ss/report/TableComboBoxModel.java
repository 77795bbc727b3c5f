package com.f1j.swing.ui.ss.report;

/**
 * A model used to display the text for the static select list.
 */

public class TableComboBoxModel extends AbstractDataTableComboBoxModel
{
	/**
	 * The combo box values
	 */
	private String[] m_strItems;

	/**
	 * The value of the selection
	 */
	private String m_strValue;

	/**
	 * Constructor
	 * @param items	the display text items
	 * @param strValue the current value
	 */
	public TableComboBoxModel (String[] items, String strValue)
	{
		set (items, strValue);
		// Construction calls set(), which marks the model updated, so the flag is reset here to
		// leave a fresh model unchanged.
		setUpdated (false);
	}

	/**
	 * Initializes the model with a new set of items and value
	 * @param items The list items
	 * @param strValue The current value
	 */
	public void set (String[] items, String strValue)
	{
		setUpdated (true);
		m_strItems = items;
		// A null value is stored as "". Only an out-of-range index in setSelectedItem stores null.
		m_strValue = (strValue == null ? "" : strValue);
	}


	/**
	 * Implement the SetSelectedItem method
	 */
	public void setSelectedItem (Object anObject)
	{
		if (anObject == null)
		{
			m_strValue = "";
		}
		else if (anObject instanceof String)
		{
			m_strValue = (String) anObject;
		}
		else if (anObject instanceof Number)
		{
			// A Number is taken as an index. Out of range gives a null value instead of an
			// exception.
			int i = ((Number) anObject).intValue ();
			m_strValue = (i < 0 || i >= m_strItems.length ? null : m_strItems[i]);
		}
		else if (anObject instanceof TableComboBoxModel)
		{
			m_strValue = ((TableComboBoxModel) anObject).getSelectedItem ();
		}
	}

	/**
	 * Gets the list items
	 * @return The items
	 */
	public String [] getItems ()
	{
		return m_strItems;
	}

	/**
	 * Gets the selected value
	 * @return The selected value
	 */
	public String getSelectedItem ()
	{
		return m_strValue;
	}

	/**
	 * Gets the index of the selected value in the items
	 * @return The index, or -1 if not found
	 */
	public int getSelectedIndex ()
	{
		// Returns -1 for a null value, null items, or a value with no exact, case-sensitive match.
		if (m_strValue != null && m_strItems != null)
		{
			for (int i = 0; i < m_strItems.length; i++)
			{
				if (m_strValue.equals (m_strItems[i]))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Sets the index of the selected item in the combo box
	 * @param index The index of the selected item
	 */
	public void setSelectedIndex (int index)
	{
		// No bounds check: a bad index throws ArrayIndexOutOfBoundsException.
		m_strValue = m_strItems[index];
	}	


	/**
	 * Converts this object vo a string
	 * @return The string
	 */
	public String toString ()
	{
		// Returns the value, so the model displays as its text and TableComboBox.setSelectedItem
		// can convert it. The result may be null.
		return m_strValue;
	}
}
