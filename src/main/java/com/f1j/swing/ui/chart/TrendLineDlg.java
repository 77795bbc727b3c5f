package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;

/**
	* <p> Title: Trend line dialog box. </p>
	* <p> Description:
	* Tabbed dialog for the patterns and options of a chart trend line.
	 * </p>
	 */

public class TrendLineDlg extends TabDialog
{
    public TrendLineDlg(Panel parent, ChartModel model)
		throws F1Exception
	{
		super(parent, model, true, 1073741868);
		checkSelection();
		addTabPatterns((short) 2);
		addTab(new TabTrendLine(this));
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
	 * Only selection type 19 is accepted.
	 */
	protected boolean checkSelection(short selectType)
	{
		switch (selectType)
		{
			case 19:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Static, so the default tab index is shared by every TrendLineDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
