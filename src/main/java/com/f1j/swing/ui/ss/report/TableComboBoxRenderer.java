package com.f1j.swing.ui.ss.report;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * The renderer for the table combo box
 */

public class TableComboBoxRenderer implements TableCellRenderer
{
	/**
	 * The table cell renderers
	 */
	private TableComboBox [] m_cbx;

	/**
	 * Parallel to m_cbx: the same index pairs a combo box with its column.
	 */
	private int [] m_iCols;

	/**
	 * Adds a new combobox
	 * @param cbx the new combo box
	 * @param iColumn the column it renders
	 */
	public void add (TableComboBox cbx, int iColumn)
	{
		// Both arrays grow by one per add, keeping their order. If a column is added twice,
		// getComboBox returns the first entry.
		if (m_cbx == null)
		{
			m_cbx = new TableComboBox [1];
			m_cbx[0] = cbx;
			m_iCols = new int [1];
			m_iCols [0] = iColumn;
		}
		else
		{
			TableComboBox [] cbx1 = new TableComboBox [m_cbx.length + 1];
			System.arraycopy (m_cbx, 0, cbx1, 0, m_cbx.length);
			cbx1[m_cbx.length] = cbx;
			m_cbx = cbx1;
			int [] ai = new int [m_iCols.length + 1];
			System.arraycopy (m_iCols, 0, ai, 0, m_iCols.length);
			ai[m_iCols.length] = iColumn;
			m_iCols = ai;
		}
	}

	/**
	 * Gets the combo box for a column
	 * @param iColumn	The column to test
	 */
	private TableComboBox getComboBox (int iColumn)
	{
		// Returns null for a column with no combo box. Requires at least one add before any
		// rendering.
		for (int i = 0; i < m_cbx.length; i++)
		{
			if (iColumn == m_iCols [i])
				return m_cbx[i];
		}
		return null;
	}
	
	/**
	 * Implement the renderer method
	 * @see TableCellRenderer#getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent (JTable table,
 													Object value,
 													boolean bSelected,
 													boolean bFocus,
 													int iRow,
 													int iColumn)
	{
		TableComboBox cbx = getComboBox (iColumn);
		// One combo box is reused for every cell of its column. A null value leaves the selection
		// from the last cell rendered.
		if (value != null)
		{		
			if (value instanceof TableComboBoxModel)
			{
				cbx.setSelectedItem (((TableComboBoxModel)value).getSelectedItem ());
			}
			else if (cbx.isEditable ())
			{
				cbx.setSelectedItem ("");
			}
			else
			{
				cbx.setSelectedIndex (0);
			}
		}
		// The combo box looks enabled only where the model allows editing.
		cbx.setEnabled (table.getModel ().isCellEditable (iRow, iColumn));
		return cbx;
	}
}
