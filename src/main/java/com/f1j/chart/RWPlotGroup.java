/*
 * Declares the contract for a group of series drawn together on one set of axes. It covers the
 * group's chart type, layout options such as stacking, clustering, percentages, gap width, gap
 * depth and overlap, the 3D flag, drop, series and high-low lines, up and down bars, bubble scale,
 * pie slice angle and hole size, and the split settings of pie-of-pie and bar-of-pie charts. The
 * interface holds no state and no logic, so storage, defaults and any checks on values are left to
 * implementers.
 */
package com.f1j.chart;

import com.f1j.drawing.RWShapeProperties;

/**
 * Most settings come as set and get or set and is pairs, while the drop, series and high-low lines
 * and the up and down bars are returned as RWLine or RWShapeProperties objects, so their
 * formatting is changed through those objects.
 */
public interface RWPlotGroup
{
	//--------------------------------------------------
	public short getType();

	//--------------------------------------------------
	public void setType(short type);

	//--------------------------------------------------
	public void setGapWidth(int width);

	//--------------------------------------------------
	public int getGapWidth();

	//--------------------------------------------------
	public void setStacked(boolean stacked);

	//--------------------------------------------------
	public boolean isStacked();

	//--------------------------------------------------
	public void setClustered(boolean cfg);

	//--------------------------------------------------
	public boolean isClustered();

	//--------------------------------------------------
	public void setPercent(boolean cfg);

	//--------------------------------------------------
	public boolean isPercent();

	/**
	 * Both setAxes here and RWAxes.addPlotGroup record the link between a group and its axes; the
	 * contract does not say that one call performs the other, so code building a group should not
	 * assume either side is updated for it.
	 */
	public RWAxes getAxes();

	//--------------------------------------------------
	public int getSeriesCount();

	//-------------------------------------------------
	public RWSeries getSeries(int index);

	// -----------------------------------------------------------------------------------
	// 3D support
	// -----------------------------------------------------------------------------------
	//--------------------------------------------------
	public void set3D(boolean cfg);

	//--------------------------------------------------
	public boolean is3D();

	/**
	 * Series are read back with getSeries and counted with getSeriesCount; the contract states
	 * nothing about null or repeated series, so callers should not rely on either being rejected.
	 */
	public void addSeries(RWSeries series);

	public void setAxes(RWAxes axes);

	/**
	 * Paired with isVaryColors below; the flag is a plain boolean with no default stated in this
	 * contract.
	 */
	public void setVaryColors(boolean cfg);

	public boolean isVaryColors();

	// ------------------------------------------------------------------------
	// DropLines (visible)
	// only valid for line and area
	// ------------------------------------------------------------------------
	public RWLine getDropLines();

	//--------------------------------------------------
	public void setGapDepth(int gap);

	//--------------------------------------------------
	public int getGapDepth();

	// ------------------------------------------------------------------------
	// Series Lines (type, colors, markers, etc)
	// only valid for stacked charts
	// ------------------------------------------------------------------------
	public RWLine getSeriesLines();

	//--------------------------------------------------
	public void setOverlap(int overlap);

	//--------------------------------------------------
	public int getOverlap();

	//--------------------------------------------------

	/**
	 * Set the relative size of the bubbles.
	 * 
	 * @param scale
	 * The relative size of the bubbles
	 */
	public void setBubbleScale(int scale);

	/**
	 * Returns the relative bubble size given to setBubbleScale; the contract states no unit or
	 * allowed range for it.
	 */
	public int getBubbleScale();

	// ------------------------------------------------------
	// 2d pie first slice angle
	// ------------------------------------------------------
	public void setFirstSliceAngle(int angle);

	//--------------------------------------------------
	public int getFirstSliceAngle();

	//--------------------------------------------------
	public void setHoleSize(int size);

	//--------------------------------------------------
	public int getHoleSize();

	// ---------------------------------------------------------
	public RWLine getHighLowLines();

	//---------------------------------------------------------
	public void setUpDownBarsVisible(boolean cfg);

	//---------------------------------------------------------
	public boolean isUpDownBarsVisible();

	//--------------------------------------------------

	/**
	 * This procedure turns a custom split On/Off.
	 * 
	 * @param type
	 * 0 = off otherwise custom split
	 */
	public void setCustomSplit(int type);

	//--------------------------------------------------
	public boolean isCustomSplit(int type);

	//--------------------------------------------------

	/**
	 * Sets whether this is a bar-of-pie rather than a pie-of-pie.
	 * 
	 * @param cfg
	 * Set to bar of pie.
	 */
	public void setBarOfPie(boolean cfg);

	//--------------------------------------------------
	public boolean isBarOfPie();

	//--------------------------------------------------
	public void setSecondPieSize(int size);

	//--------------------------------------------------
	public int getSecondPieSize();

	//--------------------------------------------------
	public void setSplitType(short autotype);

	//--------------------------------------------------
	public short getSplitType();

	//--------------------------------------------------
	public void setSplitValue(double value);

	//--------------------------------------------------
	public double getSplitValue();

	//--------------------------------------------------
	public void setSplitPercent(int percent);

	//--------------------------------------------------
	public int getSplitPercent();

	//--------------------------------------------------
	public void setSplitPosition(int position);

	//--------------------------------------------------
	public int getSplitPosition();

	//--------------------------------------------------
	public void setAutoSplit(boolean cfg);

	//--------------------------------------------------
	public boolean isAutoSplit();

	//--------------------------------------------------
	public void setStock();

	//--------------------------------------------------
	public boolean isStock();

	//--------------------------------------------------
	public RWShapeProperties getUpBars();

	//--------------------------------------------------
	public RWShapeProperties getDownBars();

	//--------------------------------------------------
	public void setExcel2007Defaults();


} // interface RWPlotGroup
