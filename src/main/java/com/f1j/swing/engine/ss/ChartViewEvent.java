package com.f1j.swing.engine.ss;

import com.f1j.swing.engine.chart.JChart;

import java.util.EventObject;

/**
 *  Sent when the selection or the view of a chart in a JBook changed. The source is a JChart on
 *  the chart.
 */
public class ChartViewEvent extends EventObject
{
	public static final long serialVersionUID = 1L;

	public ChartViewEvent( JChart source )
	{
		super( source );
	}

	public JChart getJChart()
	{
		return (JChart)getSource();
	}
}
