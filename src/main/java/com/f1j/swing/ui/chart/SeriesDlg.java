package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.swing.common.Panel;
import com.f1j.util.F1Exception;

/**
	* <p> Title: Series dialog box. </p>
	* <p> Description:
	* Tabbed dialog for a data series: patterns, axis, error bars, data labels,
	* series order and the options of its series type.
	 * </p>
	 */

public class SeriesDlg extends TabDialog
{
    public SeriesDlg(Panel parent, ChartModel model)
		throws F1Exception
	{
		super(parent, model, true, 1073741866);
		checkSelection();
		addSeriesDataPointCommonTabs();

		// Series types: 0 column, 1 line, 2 area, 3 step, 4 bar, 6 pie, 7 doughnut, 8 scatter,
		// 9 bubble, 10 bar or pie of pie, 11 radar.
		short sType = model.getSeriesType();
		boolean bPie = sType == 6 || sType == 7 || sType == 10;
		boolean bXY = sType == 8 || sType == 9;

		// A second value axis exists only for 2D charts with axes.
		if (model.usesAxes() && !is3D() && !bPie)
			addTab(new TabSeriesAxis(this));
		// Error bars are drawn on 2D column, line, area, bar, scatter and bubble series; only
		// scatter and bubble series have X error bars.
		if (!is3D() && (sType == 0 || sType == 1 || sType == 2 || sType == 4 || bXY))
		{
			if (bXY)
				addTabErrorBars(true);
			addTabErrorBars(false);
		}
		addTab(new TabDataLabel(this));
		if (!bPie && !bXY)
			addTab(new TabSeriesOrder(this));
		addOptionsTab(sType);
		// 3D columns and bars have a shape.
		if (is3D() && (sType == 0 || sType == 4))
			addTab(new TabBarShape(this));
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
	 * Only selection type 9 is accepted.
	 */
	protected boolean checkSelection(short selectType)
	{
		switch (selectType)
		{
			case 9:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Adds the option tab of the series type.
	 */
	private void addOptionsTab(short sType)
	{
		switch (sType)
		{
			case 0:
			case 4:
				addTab(new TabSeriesBarColumn(this));
				break;
			case 1:
				addTab(new TabSeriesLine(this));
				break;
			case 2:
			case 3:
				addTab(new TabSeriesAreaStep(this));
				break;
			case 6:
			case 7:
				addTab(new TabSeriesPieDoughnut(this));
				break;
			case 8:
				addTab(new TabSeriesScatter(this));
				break;
			case 9:
				addTab(new TabSeriesBubble(this));
				break;
			case 10:
				addTab(new TabSeriesBopPop(this));
				break;
			case 11:
				addTab(new TabSeriesRadar(this));
				break;
			default:
				break;
		}
	}

	/**
	 * Static, so the default tab index is shared by every SeriesDlg and kept between openings.
	 */
	private static int m_iDefaultIndex;
}
