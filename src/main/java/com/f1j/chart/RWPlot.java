package com.f1j.chart;

/**
 * This class stores the information for plotting including
 * the axes and the actual plots.
 */
public interface RWPlot extends RWChartElement
{
	//--------------------------------------------------
	public RWPlotGroup getPlotGroup(int nIndex, short nPlotGroupType);

	//--------------------------------------------------
	public RWSeries createSeries();

	//--------------------------------------------------
	public void reorderSeriesIndexes();

	//--------------------------------------------------
	public int getPlotGroupCount();

	//--------------------------------------------------
	public RWPlotGroup getPlotGroup(int PlotGroupIndex);

	//--------------------------------------------------
	public RWAxes createAxes();

	//--------------------------------------------------
	public void setAxes(RWAxes axisSet, int AxisGroupNum);

	//--------------------------------------------------
	public RWAxes getAxes(int axesIndex);

	//--------------------------------------------------
	public int getAxesCount();

	// 3d support
	//--------------------------------------------------
	public RWThreeD getThreeD();

	//--------------------------------------------------
	public short getType();

	//-------------------------------------------------
	// is3D
	//-------------------------------------------------
	public boolean is3D();

	//--------------------------------------------------
	public void setFontToDefault();

} // interface RWPlot
