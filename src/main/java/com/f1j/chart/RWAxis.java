package com.f1j.chart;

/**
 * An axis is itself a chart element and a line, so its line formatting is set directly on it.
 */
public interface RWAxis extends RWChartElement, RWLine
{
	/** Returns the ID of this axis. */
	int getID();

	/**
	 * Returns the scale for an axis, determines how data
	 * is represented, series or value.
	 * 
	 * @return the axis scale.
	 */
	public RWScale getScale();

	/**
	 * Returns the series scale for this axis.
	 * If the axis does not use a series scale
	 * <code>null</code> is returned.
	 * 
	 * @return the series scale.
	 */
	public RWSeriesScale getSeriesScale();

	/**
	 * Returns the category scale for this axis.
	 * If the axis does not use a category scale
	 * <code>null</code> is returned.
	 * 
	 * @return the category scale.
	 */
	public RWCategoryScale getCategoryScale();

	/**
	 * Returns the value scale for this axis.
	 * If the axis does not use a value scale
	 * <code>null</code> is returned.
	 * 
	 * @return the value scale.
	 */
	public RWValueScale getValueScale();

	/**
	 * Returns the date scale for this axis.
	 * If the axis does not use a date scale
	 * <code>null</code> is returned.
	 * 
	 * @return the date scale.
	 */
	public RWTimeScale getTimeScale();

	/**
	 * Each typed scale getter returns null unless the scale is of that kind.
	 */
	public void setScaleType(short nType);

	public boolean isVertical();

	/**
	 * Returns the major grid lines for this axis.
	 * 
	 * @return the RWLine, or <code>null</code>
	 * if major grid lines don't exist for this axis.
	 */
	public RWLine getMajorGridlines();

	/**
	 * Returns the minor grid lines for this axis.
	 * 
	 * @return the RWLine, or <code>null</code>
	 * if minor grid lines don't exist for this axis.
	 */
	public RWLine getMinorGridlines();

	public void setMajorTickStyle(short tickStyle);

	public short getMajorTickStyle();

	public void setMinorTickStyle(short tickStyle);

	public short getMinorTickStyle();

	public void setTickLabelPosition(short tickPos);

	public short getTickLabelPosition();

	public RWAxes getAxes();

	public RWTitle getTitle();

	public short getType();

	/**
	 * These report whether the tick and label settings still hold their defaults.
	 */
	public boolean isDefaultMajorTickStyle();

	public boolean isDefaultMinorTickStyle();

	public boolean isDefaultTickLabelPosition();

	/**
	 * Generated title text, as against a title set through getTitle.
	 */
	public String getAutoTitleText();

	/**
	 * Visibility of the axis as a whole, separate from the isVisible inherited from RWLine.
	 */
	boolean isVisible();

	void setVisible(boolean cfg);

} // interface RWAxis
