package com.f1j.swing.ui.ss.report;

import javax.swing.JComboBox;

/**
 * A combo box that is used in the table
 */

public class TableComboBox extends JComboBox
{
	/**
	 * Constructor for a combo box with string items
	 * @param items	the string items
	 * @param bEditable indicates if the combo box is editable
	 */
	public TableComboBox (String[] items, boolean bEditable)
	{
		// Strings are trimmed by default.
		this(items, bEditable, true);
	} 
	
	public TableComboBox(String[] items, boolean bEditable, boolean bTrimStrings)
	{
		super ();
		m_trimStrings = bTrimStrings;
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				addItem (items[i]);
			}
		}
		// The combo is only ever switched to editable here, never back.
		if (bEditable)
		{
			setEditable (true);
		}
	}

	/**
	 * Set an item active in the combo box
	 */
	public void setSelectedItem (Object anObject)
	{
		// A model passed in is replaced by its text, so the combo matches and shows the value
		// string, which may be null.
		if (anObject instanceof TableComboBoxModel)
		{
			anObject = anObject.toString ();
		}
		super.setSelectedItem (anObject);
	}

	/**
	 * Adds a range of items to teh combo box
	 * @param items The items to add
	 * @param strValue The current value
	 */
	public void setItems (String[] items, String strValue)
	{
		removeAllItems ();
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				addItem (items[i]);
			}
		}
		// A null value selects the first item. With no items, JComboBox.setSelectedIndex(0) throws
		// IllegalArgumentException.
		if (strValue == null)
		{
			setSelectedIndex (0);
		}
		else
		{
			setSelectedItem (strValue);
		}
	}

	/**
	 * Test dialog information
	 */
	private int m_iRow = -1;
	private int m_iCol = -1;	
	private boolean m_trimStrings;
	
	/**
	 * Sets the edit position in the table
	 * @param iRow The current edit row
	 * @param iCol The current edit column
	 */
	public void setEditLocation (int iRow, int iCol)
	{
		// Both values stay -1 until an edit location is set.
		m_iRow = iRow;
		m_iCol = iCol;
	}
	
	/**
	 * Called from the test API to determine the combos
	 * current position in the table
	 * @return The edit row
	 */
	public int getEditRow ()
	{
		return m_iRow;
	}

	/**
	 * Called from the test API to determine the combos
	 * current position in the table
	 * @return The edit column
	 */
	public int getEditColumn ()
	{
		return m_iCol;
	}
	
	public boolean getTrimStrings()
	{
		return m_trimStrings;
	}
}
