package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;

/**
	* <p> Title: Data label dialog box. </p>
	* <p> Description:
	* Tabbed dialog for the patterns, font, number format and text of data labels.
	 * </p>
	 */

public class DataLabelDlg extends TabDialog
{
    public DataLabelDlg(Panel parent, ChartModel model)
		throws F1Exception
	{
		super(parent, model, true, 1073741858);
		checkSelection();
		addTabPatterns(TabPatterns.eBasicFillWithShadow);
		// Add the font tab
		addTabFont();
		// Add the number tab
		addTabNumber();
		addTab(new TabDataLabel(this));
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
	 * Only selection types 10 and 12 are accepted.
	 */
	protected boolean checkSelection(short selectType)
	{
		switch (selectType)
		{
			case 10:
			case 12:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Static, so the default tab index is shared by every DataLabelDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
