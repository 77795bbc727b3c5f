/*
 * Edits the expression of an existing calculated field, or adds a new named field to a data query.
 * The choice depends on which public constructor is used. When editing, init hides the name
 * controls and preloads the expression. set creates the field from the typed name only when none
 * exists yet, then writes the expression. After the first set the new field is kept, so a second
 * set updates that field instead of adding another.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.data.query.CalculatedField;
import com.f1j.data.query.DataQuery;
import com.f1j.stdgui.ui.ss.matrix.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;

import javax.swing.JTextField;

public class CalculatedFieldDlg extends com.f1j.swing.tools.Dialog
{

	public CalculatedFieldDlg(JBook jBook, CalculatedField calculatedField)
	{
		this(jBook, calculatedField, null);
	}

	public CalculatedFieldDlg(JBook jBook, DataQuery dataQuery)
	{
		this(jBook, null, dataQuery);
	}

	protected CalculatedFieldDlg(JBook jBook, CalculatedField calculatedField, DataQuery dataQuery)
	{
		super(jBook, jBook.getAdapter(), Resources.lockAndGetResources(jBook.getAdapter().getGroup()), true, 0x4000001f, 0x4000001f);
		m_query = dataQuery;
		m_calcField = calculatedField;
	}

	protected void initLayout()
	{
		super.initLayout();
		m_calcNameLabel = getLabel(1073872896);
		m_calcNameField = getJTextField(1073872897);
		m_calcExpField = getJTextField(1073872902);
	}

	public void init()
		throws Throwable
	{
		super.init();
		// In edit mode the name cannot be changed here, so only the expression field stays
		// visible.
		if(m_calcField != null)
		{
			m_calcNameLabel.setVisible(false);
			m_calcNameField.setVisible(false);
			m_calcExpField.setText(m_calcField.getExpression());
		}
	}

	public void set()
		throws Throwable
	{
		super.set();
		// m_query is read only on this path. The edit constructor leaves it null and supplies a
		// field, so this branch is skipped there.
		if(m_calcField == null)
			m_calcField = m_query.addCalculatedField(m_calcNameField.getText());
		m_calcField.setExpression(m_calcExpField.getText());
	}

	private final DataQuery m_query;
	private javax.swing.JTextField m_calcNameField;
	private Label m_calcNameLabel;
	private javax.swing.JTextField m_calcExpField;
	private CalculatedField m_calcField;
}
