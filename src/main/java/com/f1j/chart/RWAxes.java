package com.f1j.chart;

/**
 * X, Y and Z axes shared by plot groups. A set is marked primary or secondary through
 * isPrimary/setPrimary. Plot groups are created with createPlotGroup and registered with
 * addPlotGroup.
 */
public interface RWAxes
{
	/**
	 * Returns the X Axis (Category Axis) for this set of axes.
	 *
	 * @return the X Axis.
	 */
	public RWAxis getXAxis();

	/**
	 * Returns the Y Axis (first Value Axis) for this set of axes.
	 *
	 * @return the Y Axis.
	 */
	public RWAxis getYAxis();

	/**
	 * Returns the Z Axis for this set of axes.
	 *
	 * @return the Z Axis.
	 */
	public RWAxis getZAxis();

	/**
	 * Swap Y Axis values between two sets of primary/secondary
	 * axis coordinates.
	 * 
	 * @param pSecondary Primary and secondary Axes coordinates to swap
	 */
	public void swapValueAxis(RWAxes pSecondary);

	/**
	 * Returns true if this set of axes is connected to the primary
	 * Y axis, false otherwise.
	 * 
	 * @return boolean primary or secondary axis
	 */
	public boolean isPrimary();

	/**
	 * Mark whether this set of axes is connected
	 * to the primary Y axis, or the secondary one.
	 * 
	 * @param isPrim Set the axes to primary or secondary.
	 */
	public void setPrimary(boolean isPrim);

	/**
	 * Factory to create RWPlotGroup.
	 * 
	 * @param dwType The plot group type.
	 * @return RWPlotGroup
	 */
	public RWPlotGroup createPlotGroup(short dwType);

	/**
	 * Adds a constructed plotgroup to the interested Axes
	 * @param rwPlotGroup RWPlotGroup
	 */
	public void addPlotGroup(RWPlotGroup rwPlotGroup);

	/**
	 * Tells whether the z axis is used for a 3D chart
	 * of type surface plot.
	 * 
	 * @return boolean
	 */
	public boolean usesZAxis();

} // interface RWAxes
