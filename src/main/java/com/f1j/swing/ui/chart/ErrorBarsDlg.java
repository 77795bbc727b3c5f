package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;

/**
	* <p> Title: Error bars dialog box. </p>
	* <p> Description:
	* Tabbed dialog for the patterns and options of the selected X or Y error bars.
	 * </p>
	 */

public class ErrorBarsDlg extends TabDialog
{
    public ErrorBarsDlg(Panel parent, ChartModel model)
		throws F1Exception
	{
		super(parent, model, true, 1073741860);
		checkSelection();
		addTabPatterns(TabPatterns.eBasicLine);
		// Error bar types 1 and 2 are the X error bars, 3 and 4 the Y error bars.
		short sType = model.getErrorBarsType();
		addTabErrorBars(sType == 1 || sType == 2);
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
	 * Only selection type 23 is accepted.
	 */
	protected boolean checkSelection(short selectType)
	{
		switch (selectType)
		{
			case 23:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Static, so the default tab index is shared by every ErrorBarsDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
