package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;

/**
	* <p> Title: Plot area dialog box. </p>
	* <p> Description:
	* Tabbed dialog for the patterns of the plot area.
	 * </p>
	 */

public class PlotDlg extends TabDialog
{
    public PlotDlg(Panel parent, ChartModel model)
		throws F1Exception
	{
		super(parent, model, true, 1073741865);
		checkSelection();
		addTabPatterns(TabPatterns.eBasicFill);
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
	 * Only selection type 3 is accepted.
	 */
	protected boolean checkSelection(short selectType)
	{
		switch (selectType)
		{
			case 3:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Static, so the default tab index is shared by every PlotDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
