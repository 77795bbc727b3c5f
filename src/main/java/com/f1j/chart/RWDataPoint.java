package com.f1j.chart;

import com.f1j.drawing.RWShapeProperties;

/**
 * Defines a data point of interest.
 * A data point contains the attributes that separate one point from another.
 * The attributes are marker, drawing shape and explosion.
 */
public interface RWDataPoint extends RWShapeProperties
{
	// -----------------------------------------------------------------------------------
	// Explosion is used for moving a chart shape (pie slice) off of a plot.
	// -----------------------------------------------------------------------------------

	public void setExplosion(int explosion);

	/**
	 * An explosion only moves a shape such as a pie slice off the plot.
	 */
	public int getExplosion();

	/**
	 * Tells whether this point carries its own explosion, apart from the value getExplosion
	 * reports.
	 */
	public boolean hasExplosion();

	// -----------------------------------------------------------------------------------
	// Invert Negative values.
	// -----------------------------------------------------------------------------------
	public void setInvertNegative(boolean cfg);

	public boolean isInvertNegative();

	/**
	 * Tells whether this point carries its own invert-negative setting.
	 */
	public boolean hasInvertNegative();

	// -----------------------------------------------------------------------------------
	// Marker
	// -----------------------------------------------------------------------------------
	public RWMarker getMarker();

	//--------------------------------------------------
	public RWMarker createMarker();

	/**
	 * createMarker makes a marker; hasMarker tells whether one exists.
	 */
	public boolean hasMarker();
	
	/**
	 * Drops this point's own formatting.
	 */
	public void clearFormat();

} // interface RWDataPoint
