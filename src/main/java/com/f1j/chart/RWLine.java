package com.f1j.chart;

import com.f1j.drawing.RWShapeProperties;

/**
 * Defines the visual display attributes of a line.
 */
public interface RWLine extends RWShapeProperties
{
	/**
	 * Sets whether the line is visible or not.
	 * 
	 * @param cfg
	 * Visible state: true = visible, false = hidden.
	 */
	public void setVisible(boolean cfg);

	/**
	 * Returns whether the line is visible or not.
	 * 
	 * @return true, false
	 * true = visible; false = hidden. 
	 */
	boolean isVisible();

} // interface RWLine
