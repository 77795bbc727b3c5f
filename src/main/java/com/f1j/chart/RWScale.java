package com.f1j.chart;

/**
 * Scale behind an axis: ordering, where the opposite axis crosses, and the type getType reports.
 */
public interface RWScale
{
	/**
	 * This is how the Axis will cross its opposite.
	 */
	public enum Crosses
	{
		/**
		 * The chart chooses the crossing point itself.
		 */
		auto,
		max,
		min
	};

	/**
	 * Whether to display this axis labels in reverse order or not.
	 * 
	 * @param cfg
	 * true : reverse order.
	 */
	public void setReverseOrder(boolean cfg);

	/**
	 * Whether to display this axis labels in reverse order or not.
	 * 
	 * @return true if reverse order, else false.
	 */
	public boolean isReverseOrder();

	/**
	 * Set where the other axis crosses this one.
	 * 
	 * @param cross crossing point of axes.  
	 * @see Crosses
	 */
	public void setCrosses(Crosses cross);

	public Crosses getCrosses();

	/**
	 * Sets a numeric crossing point rather than one of the Crosses choices.
	 */
	public void setCrossesAt(double value);

	/**
	 * Returns the value from setCrossesAt.
	 */
	public double getCrossesAt();

	/**
	 * Returns the scale type.
	 */

	public short getType();

	//------------------------------------------------------------
	// Finish up the scaling.

	//--------------------------------------------------
	public void finish();

} // interface RWScale
