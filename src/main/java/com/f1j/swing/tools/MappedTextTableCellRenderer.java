package com.f1j.swing.tools;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that shows each value as the text paired with it by position. A value not
 * among them is shown as its own text.
 */
public class MappedTextTableCellRenderer extends DefaultTableCellRenderer
{
	public static final long serialVersionUID = 1L;

	public MappedTextTableCellRenderer(Object[] values, String[] texts)
	{
		m_values = values;
		m_texts = texts;
	}

	protected void setValue(Object value)
	{
		for (int i = 0; i < m_values.length; i++)
		{
			if (m_values[i] == null ? value == null : m_values[i].equals(value))
			{
				setText(m_texts[i]);
				return;
			}
		}
		super.setValue(value);
	}

	private final Object[] m_values;
	private final String[] m_texts;
}
