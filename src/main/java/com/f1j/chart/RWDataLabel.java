package com.f1j.chart;

/**
 * RWDataLabel defines the labeling information for a given series.
 */
public interface RWDataLabel extends RWChartElement
{
	/**
	 * Delete the dataLabel on a DataPoint or other labeled elements (eg. a Trendline)
	 * Caution this clears everything, including the Position.
	 */
	public void delete();

	// -----------------------------------------------------------------
	// LeaderLines
	// -----------------------------------------------------------------
	public RWLine getLeaderLines();

	// -----------------------------------------------------------------
	// Position
	// -----------------------------------------------------------------
	public void setPosition(short dataLabelPosition);

	/**
	 * getDefaultPosition gives the position used when none has been set.
	 */
	public short getPosition();

	public short getDefaultPosition();

	// -----------------------------------------------------------------
	// Separator
	// -----------------------------------------------------------------
	public void setSeparator(String separator);

	/**
	 * Separator placed between the parts a label shows.
	 */
	public String getSeparator();

	// -----------------------------------------------------------------------------------
	// Show Type area (what the labels show)
	// -----------------------------------------------------------------------------------
	void addShowType(short dlst);

	/**
	 * addShowType adds to the set. The shown interface has no single-type remover; delete clears
	 * everything.
	 */
	short getShowTypes();

	// -----------------------------------------------------------------

	//! is the label auto-text?
	public boolean isAutoText();

	//! does the label exist?
	public boolean hasLabel();

	//! does the label have a style?
	public boolean hasStyle();

} // interface RWDataLabel
