package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;

/**
	* <p> Title: Page setup dialog box. </p>
	* <p> Description:
	* Tabbed dialog for the paper, the margins and the print options of a chart.
	 * </p>
	 */

public class PageSetupDlg extends TabDialog
{
    public PageSetupDlg(Panel parent, ChartModel model)
	{
		super(parent, model, true, 1073741864);
		addTab(new TabPage(this));
		addTab(new TabMargins(this));
		addTab(new TabPrint(this));
	}
	protected int getDefaultIndex()
	{
		return m_iDefaultIndex;
	}
	protected void setDefaultIndex(int index)
	{
		m_iDefaultIndex = index;
	}

	/**
	 * Static, so the default tab index is shared by every PageSetupDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
