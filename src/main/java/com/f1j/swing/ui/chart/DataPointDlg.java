package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;

/**
	* <p> Title: Data point dialog box. </p>
	* <p> Description:
	* Tabbed dialog for the patterns of a data point.
	 * </p>
	 */

public class DataPointDlg extends TabDialog
{
    public DataPointDlg(Panel parent, ChartModel model)
		throws F1Exception
	{
		super(parent, model, true, 1073741859);
		checkSelection();
		addSeriesDataPointCommonTabs();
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
	 * Only selection type 11 is accepted.
	 */
	protected boolean checkSelection(short selectType)
	{
		switch (selectType)
		{
			case 11:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Static, so the default tab index is shared by every DataPointDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
