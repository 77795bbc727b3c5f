package com.f1j.swing.ui.ss.report;

import com.f1j.data.OdaConnectionDesignModel;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.EPropertyEditorType;
import com.f1j.util.StringHelpers;

import java.awt.Component;
import java.util.Iterator;

/**
 * Properties dialog used to modify the bean properties of an
 * Open Data Access (ODA) Connection.
 */
public class ODAConnectionPropertiesDialog extends ODAPropertiesBaseDialog
{
	
	/**
	 * Returns the password editor type for the property named "Password",
	 * the text editor type otherwise.
	 * @param attribute the name of the attribute
	 * @return "Password" if attribute is "Password", otherwise "Text"
	 */
	private static EPropertyEditorType getEditorType(String attribute)
	{
		EPropertyEditorType type = EPropertyEditorType.ETextFieldString;
		// Exact, case-sensitive match: "password" or "PASSWORD" gets a plain text editor.
		if (attribute.equals("Password"))
		{
			type = EPropertyEditorType.EPassword;
		}
	
		return type;
	}

	private final OdaConnectionDesignModel m_designModel;

	public ODAConnectionPropertiesDialog(Component parent, JBook book, OdaConnectionDesignModel model)
	{
		super(parent, book, 1073742106);
		m_designModel = model;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init()
	{
		setTypeString(m_designModel.getTypeName());
		setNameString(m_designModel.getName());

		for (Iterator<String> iter = m_designModel.getPropertyNameIterator(); iter.hasNext();)
		{
			String strName = iter.next();
			
			// UseServerAuthId is not shown for AIS sources
			if (StringHelpers.equalsIgnoreCase(strName, "UseServerAuthId") && m_designModel.getSource() != null && m_designModel.getSource().isAIS())
			{
				continue;
			}
			String strValue = m_designModel.getPropertyValue(strName);
			addProperty(strName, getEditorType(strName), strValue, null);
		}
	}

	public void cancelClicked()
	{
		// Revert the model first so that edits made before cancel are discarded before the dialog
		// closes.
		m_designModel.revert();
		super.cancelClicked();
	}

	public void set() throws Exception
	{
		// The name and every property are written to the model first, and commit() runs last.
		m_designModel.setName(getNameString());

		int nCount = getPropertyCount();
		for (int i = 0; i < nCount; ++i)
		{
			String strName = getPropertyName(i);
			String strValue = getPropertyText(i);
			// Values are trimmed before they are stored.
			m_designModel.setProperty(strName, strValue != null ? strValue.trim() : null);
		}
		m_designModel.commit();
	}
}
