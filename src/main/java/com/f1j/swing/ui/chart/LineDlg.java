package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;

/**
	* <p> Title: Line dialog box. </p>
	* <p> Description:
	* Tabbed dialog for the patterns of a chart line, such as gridlines and drop lines.
	 * </p>
	 */

public class LineDlg extends TabDialog
{
    public LineDlg(Panel parent, ChartModel model)
		throws F1Exception
	{
		super(parent, model, true, 1073741863);
		checkSelection();
		addTabPatterns(TabPatterns.eBasicLine);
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
	 * Only selection types 7, 8, 13, 14, 15 and 16 are accepted.
	 */
	protected boolean checkSelection(short selectType)
	{
		switch (selectType)
		{
			case 7:
			case 8:
			case 13:
			case 14:
			case 15:
			case 16:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Static, so the default tab index is shared by every LineDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
