package com.f1j.swing.tools;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Table cell editor choosing among values by the texts paired with them by position: the combo
 * box lists the texts, and the cell gets the value of the chosen one.
 */
public class ComboBoxCellEditor extends DefaultCellEditor
{
	public static final long serialVersionUID = 1L;

	public ComboBoxCellEditor(Object[] values, String[] texts)
	{
		super(new JComboBox(texts));
		m_values = values;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		JComboBox combo = (JComboBox)super.getTableCellEditorComponent(table, value, isSelected, row, column);
		combo.setSelectedIndex(indexOf(value));
		return combo;
	}

	public Object getCellEditorValue()
	{
		int index = ((JComboBox)getComponent()).getSelectedIndex();
		return index < 0 ? null : m_values[index];
	}

	private int indexOf(Object value)
	{
		for (int i = 0; i < m_values.length; i++)
			if (m_values[i] == null ? value == null : m_values[i].equals(value))
				return i;
		return -1;
	}

	private final Object[] m_values;
}
