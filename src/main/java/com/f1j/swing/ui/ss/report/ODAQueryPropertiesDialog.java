/*
 * Dialog that edits an ODA query's name and properties, loading them from the design model in init
 * and writing them back in set. Committing can fail because the data source builder gave no
 * response. In that case set asks the user and, on confirmation, runs the builder and retries the
 * commit. invokeBuilder first pushes the panel's edits into the model and reloads the panel when
 * the builder reports a change. The Edit button runs the same builder path directly.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.InvalidStateException;
import com.f1j.data.OdaDataSourceDesignModel;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.EPropertyEditorType;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JButton;

/**
 * Dialog for modifying the query properties for an Open Data Access
 * (ODA) Query.
 */
public class ODAQueryPropertiesDialog extends ODAPropertiesBaseDialog
{

	private JButton m_btnEdit;
	final OdaDataSourceDesignModel m_designModel;

	public ODAQueryPropertiesDialog(Component parent, JBook jbook, OdaDataSourceDesignModel model)
	{
		super(parent, jbook, 1073742108);
		
		m_designModel = model;
	}
	
	@Override
	public void initLayout()
	{
		super.initLayout();
		
		m_btnEdit = getJButton(1073873128);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init()
	{
		// The title is the type name followed by a resource suffix.
		setTitle(m_designModel.getTypeName() + getImplString(1073742110));
		setTypeString(m_designModel.getTypeName());
		setNameString(m_designModel.getName());

		for (Iterator<String> iter = m_designModel.getPropertyNameIterator(); iter.hasNext();)
		{
			String strName = iter.next();
			String strValue = m_designModel.getPropertyValue(strName);
			addProperty(strName, EPropertyEditorType.ETextFieldString, strValue, null);
		}
	}

	@Override
	protected void cancelClicked()
	{
		// Reverts before the base cancel so that property edits invokeBuilder already pushed into
		// the model are undone.
		m_designModel.revert();
		super.cancelClicked();
	}

	@Override
	public void set() throws Exception
	{
		m_designModel.setName(getNameString());
		setProps();
		
		// Loops until commit succeeds; each confirmed retry runs the builder again, and the loop
		// ends only on success or when the user declines.
		while (true)
		{
			try
			{
				m_designModel.commit();
				break;
			}
			catch (InvalidStateException e)
			{
				if (e.getType() != InvalidStateException.eNoOdaDataSourceBuilderResponse)
				{
					// Throw any exception other than eNoOdaDataSourceBuilderResponse
					throw e;
				}
				// Button id 0 counts as confirmation; any other answer rethrows the original
				// exception.
				int btnId = showConfirm(getImplString(1073742121), 0);
				if (btnId == 0)
				{
					invokeBuilder();
					continue;
				}
				throw e;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void initProps()
	{
		clearProperties();

		for (Iterator<String> iter = m_designModel.getPropertyNameIterator(); iter.hasNext();)
		{
			String strName = iter.next();
			String strValue = m_designModel.getPropertyValue(strName);
			addProperty(strName, EPropertyEditorType.ETextFieldString, strValue, null);
		}
	}

	private void setProps()
	{
		// The model is cleared first so that names no longer in the panel are dropped. Values are
		// written untrimmed, and null text arrives as an empty string through getPropertyText.
		m_designModel.clearProperties();

		int nCount = getPropertyCount();
		for (int i = 0; i < nCount; ++i)
		{
			m_designModel.setProperty(getPropertyName(i), getPropertyText(i));
		}
	}

	private void invokeBuilder() throws InvalidStateException
	{
		setProps();

		// The panel is rebuilt only when the builder returns true; otherwise the user's edits stay
		// on screen.
		if (m_designModel.invokeBuilder())
		{
			initProps();
		}
	}	

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		if( evt.getSource() == m_btnEdit)
		{
			try
			{
				invokeBuilder();
			}
			catch (InvalidStateException e)
			{
				showError(e);
			}
		}
		// Every event is passed on, Edit clicks included, so the base dialog's handling still
		// runs.
		super.actionPerformed(evt);
	}
}
