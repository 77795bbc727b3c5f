/*
 * Wizard page that lists the ODA connection's property names in an editable grid and writes the
 * entered values back to the wizard's connection design model. update rebuilds the grid from the
 * model's property names with empty values, and set copies each row back. testConnection calls set
 * before testing, so the test sees the current entries.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.OdaConnectionDesignModel;
import com.f1j.ss.BookImpl;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.swing.tools.EPropertyEditorType;
import com.f1j.swing.tools.PropertiesPanel;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;

import java.util.Iterator;

import javax.swing.JComponent;

class OdaPanel extends DataSourceWizardPropPagePanel 
{
	private PropertiesPanel m_propPanel;
	
	public OdaPanel(DataSourceWizardPropPage dialog, RscBase rscBase, JBook book)
	{
		super(dialog, rscBase, 1073742161);
	  
		// Column headers come from a tokenized resource string; the grid reaches the page layout
		// through createCustomControl.
		m_propPanel = new PropertiesPanel(book, DialogResourceManager.tokenize(getImplString(1073742109)));
		m_propPanel.setVisibleRowCount(12);
	}

	@Override
	public void set() throws Throwable
	{
		OdaConnectionDesignModel model = m_wizData.getOdaSourceDesignModel();
		for(int i = 0; i < m_propPanel.getPropertyCount(); i++)
		{
			String s = m_propPanel.getValueAt(i);
			// Values are trimmed, so " abc " is stored as "abc"; null stays null.
			model.setProperty(m_propPanel.getItemNode(i), s != null ? s.trim() : null);
		}		
	}
	
	@Override
	public JComponent createCustomControl(RscDialog dlg)
	{
		switch (dlg.m_nID)
		{
			case 1073873202 :
				return m_propPanel;
		}
		return super.createCustomControl(dlg);
	}

	@SuppressWarnings("unchecked")
	public void update()
	{
		// Clearing first keeps repeated calls from duplicating rows; every value starts as null,
		// so earlier entries are not shown again.
		m_propPanel.clear();
		Iterator<String> i = m_wizData.getOdaSourceDesignModel().getPropertyNameIterator();
		while (i.hasNext())
		{
			String s = i.next();
			m_propPanel.addItem(s, getEditorType(s), null, null);
		}			
	}

	@Override
	void testConnection()
	{
		try
		{
			set();
			OdaConnectionDesignModel model = m_wizData.getOdaSourceDesignModel();
			// The boolean result picks one of two resource messages; any Throwable, including one
			// from set, goes to the error display.
			boolean b = model.test((BookImpl) m_wizData.getJBook().getBook());
			if (b)
				showMessage(getResources().getString(1073742136));
			else
				showMessage(getResources().getString(1073742135));
		}
		catch (Throwable e)
		{
			showError(e);
		}
	}

	/**
	 * Returns the password editor type for the property named "Password",
	 * the text editor type otherwise.
	 * @param attribute the name of the attribute
	 * @return "Password" if attribute is "Password", otherwise "Text"
	 */
	private static EPropertyEditorType getEditorType(String attribute)
	{
		EPropertyEditorType type = EPropertyEditorType.ETextFieldString;
		// Case-sensitive match: only "Password" gets a masked editor, while "password" gets a
		// plain text field.
		if (attribute.equals("Password"))
		{
			type = EPropertyEditorType.EPassword;
		}
	
		return type;
	}	
	
}
