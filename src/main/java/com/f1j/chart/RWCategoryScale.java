package com.f1j.chart;

/**
 * Adds only the cross-between setting to a series scale.
 */
public interface RWCategoryScale extends RWSeriesScale
{
	
	/**
	 * Sets whether the scale is crossed between category scale points.
	 * 
	 * @param cfg
	 * true to cross between category scale points, else false.
	 */
	public void setCrossBetween(boolean cfg);

	/**
	 * Is the scale crossed between category scale points or not.
	 * @return true if the scale is crossed between category scale points
	 */
	public boolean isCrossBetween();

} // interface RWCategoryScale
