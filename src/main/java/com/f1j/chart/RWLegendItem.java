package com.f1j.chart;

/**
 * Defines the legend items for a chart.
 */
public interface RWLegendItem extends RWChartElement
{
	//---------------------------------------------------
	public void setVisible(boolean cfg);
	/**
	 * Legend item visibility is set per item, separately from the legend's own visibility.
	 */
	public boolean isVisible();

	//---------------------------------------------------
	public void createLabel();

	//---------------------------------------------------
	public boolean hasLabel();


} // interface RWLegendItem
