package com.f1j.swing.ui.ss.report;

import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.swing.tools.EPropertyEditorType;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.PropertiesPanel;
import com.f1j.util.RscDialog;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * This is a base dialog class used to handle the type, name and properties
 * controls of an ODA properties dialog. Connection properties dialog and query
 * properties dialog both share this base class.
 *
 * @see ODAQueryPropertiesDialog
 * @see ODAConnectionPropertiesDialog
 */
public class ODAPropertiesBaseDialog extends Dialog
{
	private final PropertiesPanel m_pnlProperties;
	private Label m_lblType;
	private JTextField m_edtName;
	
	public ODAPropertiesBaseDialog(Component parent, JBook book, int templateId)
	{
		super(parent, book, templateId);

		// Built in the constructor, before layout, because createCustomControl must return it when
		// the resource layout is created. Its column headings come from a tokenized resource
		// string.
		m_pnlProperties = new PropertiesPanel(book, DialogResourceManager.tokenize(getImplString(1073742109)));
	}
	
	@Override
	public void initLayout()
	{
		super.initLayout();
		
		// Assigned only during layout, so setTypeString and setNameString must not be called
		// before initLayout.
		m_lblType = getLabel(1073873049);
		m_edtName = getJTextField(1073872902);
	}

	/**
	 * Set the displayed type name.
	 * 
	 * @param strType the type name
	 */
	protected void setTypeString(String strType)
	{
		m_lblType.setText(strType);
	}
	
	/**
	 * Set the displayed name.
	 * 
	 * @param strName the displayed name
	 */
	protected void setNameString(String strName)
	{
		m_edtName.setText(strName);
	}
	
	/**
	 * Get the displayed name.
	 * 
	 * @return the displayed name
	 */
	protected String getNameString()
	{
		return TabDialog.getText(m_edtName);
	}

	/**
	 * Add a property to the panel.
	 * 
	 * @param strName the property name
	 * @param type the type of editor to use for editing the property
	 * @param value the value, may be null
	 * @param candidateValues null or candidate values used to build an editor for the property
	 * 
	 * @see #getPropertyCount()
	 * @see #getPropertyName(int index)
	 * @see #getPropertyText(int index)
	 * @see #clearProperties()
	 */
	protected void addProperty(String strName, EPropertyEditorType type, String value, String[] candidateValues)
	{
		m_pnlProperties.addItem(strName, type, value, candidateValues);
	}

	/**
	 * Clear all properties and values.
	 * 
	 * @see #addProperty(String, EPropertyEditorType, String, String[])
	 */
	protected void clearProperties()
	{
		m_pnlProperties.clear();
	}

	/**
	 * Get the number of properties.
	 * 
	 * @return the number of properties
	 * 
	 * @see #addProperty(String, EPropertyEditorType, String, String[])
	 */
	protected int getPropertyCount()
	{
		return m_pnlProperties.getPropertyCount();
	}

	/**
	 * Get the value for the property with the given index.
	 * 
	 * @param index the property index
	 * @return the property value
	 * @see #getPropertyCount()
	 * @see #getPropertyName(int)
	 */
	protected String getPropertyText(int index)
	{
		String text = m_pnlProperties.getItemText(index);
		// Callers never get null: an item with no text reads as an empty string.
		return text != null ? text : "";
	}

	/**
	 * Get the name for the property with the given index.
	 * 
	 * @param index the property index
	 * @return the property name
	 * @see #getPropertyCount()
	 * @see #getPropertyText(int)
	 */
	protected String getPropertyName(int index)
	{
		// Index i of getPropertyName and getPropertyText refers to the same row. Valid indexes run
		// from 0 to getPropertyCount() - 1.
		return m_pnlProperties.getItemNode(index);
	}

	@Override
	public JComponent createCustomControl(RscDialog dlg)
	{
		// Only this control ID is replaced by the shared properties panel. Every other ID is built
		// by the superclass.
		switch (dlg.m_nID)
		{
			case 1073873041 :
				return m_pnlProperties;
		}
		
		return super.createCustomControl(dlg);
	}
}
