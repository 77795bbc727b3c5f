package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;

/**
	* <p> Title: Area dialog box. </p>
	* <p> Description:
	* Tabbed dialog for the patterns of a chart area such as the walls, the floor and the up and down bars.
	 * </p>
	 */

public class AreaDlg extends TabDialog
{
    public AreaDlg(Panel parent, ChartModel model)
		throws F1Exception
	{
		super(parent, model, true, 1073741853);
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
	 * Only selection types 17, 18, 20 and 21 are accepted.
	 */
	protected boolean checkSelection(short selectType)
	{
		switch (selectType)
		{
			case 17:
			case 18:
			case 20:
			case 21:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Static, so the default tab index is shared by every AreaDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
