package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;

/**
	* <p> Title: Legend dialog box. </p>
	* <p> Description:
	* Tabbed dialog for the patterns, font and placement of the chart legend.
	 * </p>
	 */

public class LegendDlg extends TabDialog
{
    public LegendDlg(Panel parent, ChartModel model)
		throws F1Exception
	{
		super(parent, model, true, 1073741861);
		checkSelection();
		addTabPatterns(TabPatterns.eBasicFillWithShadow);
		// Add the font tab
		addTabFont();
		// Add the placement tab
		addTabLegend(false);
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
	 * Only selection type 4 is accepted.
	 */
	protected boolean checkSelection(short selectType)
	{
		switch (selectType)
		{
			case 4:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Static, so the default tab index is shared by every LegendDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
