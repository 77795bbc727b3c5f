package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;

/**
	* <p> Title: Axis dialog box. </p>
	* <p> Description:
	* Tabbed dialog for the patterns, styles, scale, font and number format of a chart axis.
	 * </p>
	 */

public class AxisDlg extends TabDialog
{
    public AxisDlg(Panel parent, ChartModel model)
		throws F1Exception
	{
		super(parent, model, true, 1073741854);
		checkSelection();
		addTabPatterns(TabPatterns.eBasicLine);
		addTab(new TabAxis(this));
		// The scale tab follows the type of the axis scale: 0 category, 1 value, 2 time. A series
		// scale gets none.
		switch (model.getAxisScaleType())
		{
			case 0:
				addTab(new TabCatScale(this));
				break;
			case 1:
				addTab(new TabValScale(this));
				break;
			case 2:
				addTab(new TabTimeScale(this));
				break;
			default:
				break;
		}
		// Add the font tab
		addTabFont();
		// Add the number tab
		addTabNumber();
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
	 * Only selection type 5 is accepted.
	 */
	protected boolean checkSelection(short selectType)
	{
		switch (selectType)
		{
			case 5:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Static, so the default tab index is shared by every AxisDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
