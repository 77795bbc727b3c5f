/*
 * Dialog that hosts a parameter panel for report parameters and hands init, set and the test-case
 * hooks to it. The panel is created only when the layout asks for the control with the matching
 * id. init, set and the test API therefore depend on that having happened first.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.TestCaseAPI;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

/** 
 * Dialog to edit the report parameters
 */
public class ParameterDlg extends Dialog
{
	private ParameterPanel m_paramPanel;
	
	public ParameterDlg(JBook book) throws Exception
	{
		super(book, 1073741888);
		throw new RuntimeException("I should never be used any more, I'm just here for reference. If the parameters project is done delete me, delete me");
	}

	@Override
	public JComponent createCustomControl(RscDialog dlg)
	{
		switch (dlg.m_nID)
		{
		    case 1073872967:
		        // This is the only place the panel is built; until this case runs, m_paramPanel is
		        // null.
		        m_paramPanel = new ParameterPanel(this, getJBook());
		        return m_paramPanel;
		}

	    return super.createCustomControl(dlg);
	}
	
	/**
	 * Create report parameter controls.
	 */
	@Override
	public void init()
	{
		try
		{
			m_paramPanel.init();
		}
		catch (Throwable e)
		{		
			// Inside the assert, the log call runs only when assertions are enabled; the error is
			// shown either way.
			assert Debug.logException(e);
			showError(e);
		}
	}

	/**
	 * Update the report parameters.
	 */
	public void set() throws Throwable
	{
		m_paramPanel.set();
	}
	
	@Override
	protected TestCaseAPI createTestCaseAPI()
	{
		return new TestCaseAPIImpl();
	}

	/**
	 * Test hooks forward to the panel's own test API, so counts and edits act on the panel's
	 * current rows.
	 */
	public class TestCaseAPIImpl extends com.f1j.swing.tools.Dialog.TestCaseAPIImpl
	{
		int getReportParametersCount(boolean incQuery)
		{
			return m_paramPanel.getTestCaseAPI().getReportParametersCount(incQuery);
		}

		void setReportParameter(boolean incQuery, String label, int typeId, String value, boolean cancelOnOverwrite)
		{
			m_paramPanel.getTestCaseAPI().setReportParameter(incQuery, label, typeId, value, cancelOnOverwrite);
		}
	}
}
