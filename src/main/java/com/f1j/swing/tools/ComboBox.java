package com.f1j.swing.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * A combo box of the dialogs. An editable one may type its values in a field of the dialogs, such
 * as a number field, which then checks what is typed.
 */
public class ComboBox extends JComboBox
{
	public static final long serialVersionUID = 1L;

	private final JTextField m_field;
	private int m_nWidth = -1;

	public ComboBox()
	{
		m_field = null;
	}

	/**
	 * An editable combo box that types its values in the field.
	 *
	 * @param value the value shown first, or null
	 * @param vals the values to choose from, or null
	 */
	public ComboBox(final JTextField field, String value, String[] vals)
	{
		m_field = field;
		if (vals != null)
			for (int i = 0; i < vals.length; i++)
				addItem(vals[i]);
		setEditable(true);
		setEditor(new ComboBoxEditor()
		{
			public Component getEditorComponent()
			{
				return field;
			}

			public void setItem(Object item)
			{
				field.setText(item == null ? "" : item.toString());
			}

			public Object getItem()
			{
				return field.getText();
			}

			public void selectAll()
			{
				field.selectAll();
			}

			public void addActionListener(ActionListener l)
			{
				field.addActionListener(l);
			}

			public void removeActionListener(ActionListener l)
			{
				field.removeActionListener(l);
			}
		});
		if (value != null)
			setSelectedItem(value);
	}

	/**
	 * The width of the combo box, in pixels; -1 for its own.
	 */
	public void setWidth(int nWidth)
	{
		m_nWidth = nWidth;
		revalidate();
	}

	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		if (m_nWidth >= 0)
			size.width = m_nWidth;
		return size;
	}

	/**
	 * The value typed or chosen, checked by the field it is typed in: a number for a number
	 * field, a date serial for a date field, else the text.
	 */
	public Object getValue() throws DialogDataException
	{
		if (m_field instanceof NumberTextField)
			return Double.valueOf(((NumberTextField)m_field).getDouble());
		if (m_field instanceof DateTimeTextField)
			return Double.valueOf(((DateTimeTextField)m_field).getValue());
		Object item = isEditable() ? getEditor().getItem() : getSelectedItem();
		return item == null ? null : item.toString();
	}
}
