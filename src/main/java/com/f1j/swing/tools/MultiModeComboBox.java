package com.f1j.swing.tools;

import com.f1j.util.Group;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * Combo box whose editor is a MultiModeTextField, so that typing is limited to a decimal number in
 * decimal mode. The allowed strings stay selectable in either mode.
 */
public class MultiModeComboBox extends JComboBox
{
	public static final long serialVersionUID = 1L;

	/**
	 * Decimal mode uses the decimal separator of the group's locale.
	 */
	public MultiModeComboBox(Group group)
	{
		m_field = new MultiModeTextField(group.getBasicLocaleInfo().m_ctDecimalSeparator.m_ch);
		setEditor(new BasicComboBoxEditor()
		{
			protected javax.swing.JTextField createEditorComponent()
			{
				m_field.setBorder(null);
				return m_field;
			}
		});
	}

	public void setMode(MultiModeTextField.FieldMode mode)
	{
		m_field.setMode(mode);
	}

	public void setAllowedStrings(Object[] allowed)
	{
		m_field.setAllowedStrings(allowed);
	}

	private final MultiModeTextField m_field;
}
