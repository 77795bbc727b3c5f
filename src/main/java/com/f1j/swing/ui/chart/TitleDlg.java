package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;

/**
	* <p> Title: Chart title dialog box. </p>
	* <p> Description:
	* Tabbed dialog for the patterns, font and alignment of a chart title.
	 * </p>
	 */

public class TitleDlg extends TabDialog
{
    public TitleDlg(Panel parent, ChartModel model)
		throws F1Exception
	{
		super(parent, model, true, 1073741867);
		checkSelection();
		addTabPatterns((short) 1);
		// Add the font tab
		addTabFont();
		// Add the alignment tab
		addTabAlignment(65214);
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
	 * Only selection types 2 and 6 are accepted.
	 */
	protected boolean checkSelection(short selectType)
	{
		switch (selectType)
		{
			case 2:
			case 6:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Static, so the default tab index is shared by every TitleDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
