package com.f1j.chart;

//------------------------------------------------------------------------
public interface RWLocation
{
	/**
	 * These tell whether position and size are still chosen automatically. forceAuto returns them
	 * to automatic.
	 */
	public boolean isAutoLocation();

	public boolean isAutoSize();

	public void forceAuto();

	//Position. These are virtual top/left

	public void setX(double xPos);

	/**
	 * A virtual top/left position.
	 */
	public double getX();

	public void setY(double yPos);

	public double getY();

	//The size of the object
	public void setHeight(double value);

	public double getHeight();

	public void setWidth(double value);

	public double getWidth();

	/**
	 * setRight and setBottom have no getters. Read them back through the X/Y and width/height
	 * getters.
	 */
	public void setRight(double value);

	public void setBottom(double value);

	// The distance that the shape top/left is away from the attached point
	// This is ONLY valid for and Title/DataLabel that are attached to a point
	public void setXOffset(double value);

	/**
	 * Offsets apply only to titles and data labels attached to a point.
	 */
	public double getXOffset();

	public void setYOffset(double value);

	public double getYOffset();

	public boolean usesOffset();

	public boolean isInner();

	public void setInner(boolean cfg);

} // interface RWLocation
