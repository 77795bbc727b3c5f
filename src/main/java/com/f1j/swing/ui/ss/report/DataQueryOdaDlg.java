/*
 * Tabbed dialog that edits one OdaDesignModel through a configure tab and a parameter tab. Both
 * tabs reach the model via getDesignModel(). The configure tab calls updateParameters() to refresh
 * the parameter tab after the builder reports a change.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.impl.data.oda.OdaDesignModel;
import com.f1j.swing.engine.ss.JBook;

import java.awt.Component;

public class DataQueryOdaDlg extends TabDialog 
{
	private OdaDesignModel m_designModel = null;
	private DataQueryOdaParameterTab m_parameterTab;
	
	public DataQueryOdaDlg(Component c, JBook book, OdaDesignModel designModel)
	{
		super(c,book,1073741937);
		m_designModel = designModel;
		addTab(new DataQueryOdaConfigureTab(this));
		m_parameterTab = new  DataQueryOdaParameterTab(this);
		addTab(m_parameterTab);
		setResizable(true);
		setSaveSize(true);
		setSaveLocation(true);
	}
	
	/**
	 * this lets the configure tab refresh the parameter tab.
	 */
	public void updateParameters()
	{
		m_parameterTab.updateParameters();
	}
	
	OdaDesignModel getDesignModel()
	{
		return m_designModel;
	}
	
	@Override
    protected void afterSetTabs()
	{
		try
		{
			// Commits the model once the tabs have been set; a failure is shown to the user rather
			// than thrown.
			m_designModel.commit();
		}
		catch (Exception x)
		{
			showError(x);
		}
	}


}
