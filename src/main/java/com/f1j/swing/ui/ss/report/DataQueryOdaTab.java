/*
 * Base tab for the ODA query dialog; keeps the owning dialog so subclasses reach its design model.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.impl.data.oda.OdaDesignModel;

public class DataQueryOdaTab extends Tab
{
	private final DataQueryOdaDlg m_dlg;

	public DataQueryOdaTab(DataQueryOdaDlg dlg, int titleID)
	{
		super(dlg, titleID);
		m_dlg = dlg;
	}

	protected OdaDesignModel getDesignModel()
	{
		return m_dlg.getDesignModel();
	}
}
