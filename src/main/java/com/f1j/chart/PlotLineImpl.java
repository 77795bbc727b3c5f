package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * A line set that belongs to the plot: the data label leader lines, the series lines, and the drop
 * and high-low lines of stock charts.
 */
public class PlotLineImpl extends LineImpl
{
	PlotImpl m_plot;

	PlotLineImpl(PlotImpl plot)
	{
		m_plot = plot;
	}

	/**
	 * m_plot is not set here; sharedCopy points it at the destination copy of the source plot.
	 */
	protected PlotLineImpl(PlotLineImpl that, CopyInfo copyInfo)
	{
		super(that, copyInfo);
	}

	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		return new PlotLineImpl(this, copyInfo);
	}

	public void sharedCopy(Const that, CopyInfo copyInfo)
	{
		super.sharedCopy(that, copyInfo);
		m_plot = Helpers.getDstCopy(((PlotLineImpl) that).m_plot, copyInfo);
	}

	ChartImpl getChart()
	{
		return m_plot.m_chart;
	}

	void invalidate()
	{
		m_plot.invalidate(false);
	}
}
