package com.f1j.chart;

import java.util.ArrayList;

/**
 * RWLegend is an explanation of the series that are plotted
 * on the chart, made up of legend items.
 */
public interface RWLegend extends RWChartElement
{
	/**
	 * Sets the Legend's placement.
	 *
	 * @param nPlacement the enumeration that represents the
	 * location for the legend.
	 *
	 */
	public void setPlacement(short nPlacement);

	/**
	 * Returns the position of the legend.
	 *
	 * @return the LegendPlacement enum.
	 */
	public short getPlacement();

	/**
	 * Sets the Legend's visible property.
	 *
	 * @param cfg bool
	 */
	public void setVisible(boolean cfg);

	//--------------------------------------------------
	public boolean isVisible();

	//--------------------------------------------------
	public ArrayList<RWLegendItem> getLegendItems();



} // interface RWLegend
