package com.f1j.chart;

import com.f1j.drawing.RWShapeProperties;

/**
 * Error bar formatting plus visibility, value type, value and end cap. getValue is read according
 * to getValueType.
 */
public interface RWErrorBar extends RWShapeProperties
{
	//-----------------------------------------------

	/**
	 * Sets the visible state of this error bar.
	 * 
	 * @param cfg
	 * Visible state.
	 */
	public void setVisible(boolean cfg);

	/**
	 * Returns the visible state of this error bar.
	 * 
	 * @return visible state
	 */
	boolean isVisible();

	/**
	 * Sets the value type of this error bar.
	 * 
	 * @param valueType
	 * Value type.
	 */
	public void setValueType(short valueType);

	//-----------------------------------------------

	/**
	 * Returns the value type of this error bar.
	 * 
	 * @return value type
	 */
	public short getValueType();

	/**
	 * Sets the EndCap property.
	 * 
	 * @param cfg
	 * New property value.
	 */
	public void setShowEndCap(boolean cfg); // false removes T-cap

	/**
	 * Returns the EndCap property.
	 * 
	 * @return the EndCap property
	 */
	boolean isShowEndCap();

	/**
	 * Sets the error bar value.
	 * 
	 * @param value
	 * Value.
	 */
	public void setValue(double value);

	/**
	 * Returns the error bar value.
	 * 
	 * @return value
	 */
	public double getValue();


} // interface RWErrorBar
