package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;

/**
	* <p> Title: Legend entry dialog box. </p>
	* <p> Description:
	* Tabbed dialog for the font of a legend entry.
	 * </p>
	 */

public class LegendItemDlg extends TabDialog
{
    public LegendItemDlg(Panel parent, ChartModel model)
		throws F1Exception
	{
		super(parent, model, true, 1073741862);
		checkSelection();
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
	 * Only selection type 22 is accepted.
	 */
	protected boolean checkSelection(short selectType)
	{
		switch (selectType)
		{
			case 22:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Static, so the default tab index is shared by every LegendItemDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
