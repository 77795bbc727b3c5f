package com.f1j.chart;

import com.f1j.drawing.RWShapeProperties;

/**
 * Marker size and style. isAuto reports whether the marker is still automatic.
 */
public interface RWMarker extends RWShapeProperties
{
	/**
	 * Sets this marker's size.
	 * 
	 * @param size
	 * The size of this marker.
	 */
	public void setSize(double size);

	/**
	 * Returns this marker's size.
	 * 
	 * @return The size of this marker.
	 */
	public double getSize();
	//--------------------------------------------------
	public void setStyle(short style);

	//--------------------------------------------------
	public short getStyle();

	//--------------------------------------------------
	public boolean isAuto();


} // interface RWMarker
