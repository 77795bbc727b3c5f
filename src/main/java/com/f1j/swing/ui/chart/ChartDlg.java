package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;

/**
	* <p> Title: Chart area dialog box. </p>
	* <p> Description:
	* Tabbed dialog for the patterns and font of the chart area.
	 * </p>
	 */

public class ChartDlg extends TabDialog
{
    public ChartDlg(Panel parent, ChartModel model)
		throws F1Exception
	{
		super(parent, model, true, 1073741855);
		checkSelection();
		addTabPatterns(TabPatterns.eBasicFillWithShadow);
		// Add the font tab
		addTabFont();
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
	 * Only selection type 1 is accepted.
	 */
	protected boolean checkSelection(short selectType)
	{
		switch (selectType)
		{
			case 1:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Static, so the default tab index is shared by every ChartDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
