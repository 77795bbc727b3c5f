package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;

public class PieSeriesInfoDelegate
{
	// Data members
	public Rectangle      m_rect;  // Plot rectangle of the pie
	/**
	 * Selects which plot values the angles are computed from.
	 */
	private boolean m_bPrimary;
	public int m_centerX; 			// Location of the center of the pie.
	public int m_centerY; 		  	// Location of the center of the pie.
	public int m_majorAxis;         // Major axis length
	public int m_minorAxis;         // Minor axis length
	/**
	 * Set by init. The slice angles divide by this value.
	 */
	public double m_dAbsoluteSeriesYValueTotal;  // Sum of the absolute Y values. (A positive value)

	// Constants
	private final static int kLabelMargin = 1;
	private final static short eLabelsFit     = 0;
	private final static short eLabelsTooTall = 1;
	private final static short eLabelsTooWide = 2;
	private static final int kFontDecrement = 5;

	// Relationships
	SeriesInfo m_seriesInfo;

	public PieSeriesInfoDelegate(SeriesInfo seriesInfo)
	{
		this(seriesInfo, true);
	}

	public PieSeriesInfoDelegate(SeriesInfo seriesInfo, boolean bPrimary)
	{
		m_seriesInfo = seriesInfo;
		m_rect = new Rectangle();
		m_centerX = 0;
		m_centerY = 0;
		m_majorAxis = 0;
		m_minorAxis = 0;
		m_bPrimary = bPrimary;
	}

	public void adjustLabels4BestFit()
	{
		adjustLabels4BestFit(false);
	}

	public void adjustLabels4BestFit(boolean bForPieInfoWith1Value)
	{
		//labels must be sized before getting here
		DataLabelInfo startLabel       = null;  //1st label to be passed to adjustLabels4BestFit
		DataLabelInfo endLabel         = null;  //Last label to be passed to adjustLabels4BestFit
		DataLabelInfo startTopLabel    = null;  //1st label to be passed to adjustLabels4BestFit
		DataLabelInfo endTopLabel      = null;  //Last label to be passed to adjustLabels4BestFit
		DataLabelInfo firstPos4Upper   = null; //1st label with a non-negative angle
		DataLabelInfo firstNeg4Lower   = null; //label before the 1st non-negative angle
		DataLabelInfo endLower6Reverse = null; // last element of lower side that should reverse its loop
		DataLabelInfo last90to180      = null; // last label below 180 before the 1st label at 180+
		DataLabelInfo perfectIfRoom1   = null; //1st label in upper half with angle >90
		DataLabelInfo perfectIfRoom2   = null; //1st label with angle of 180 or more
		double dAngle                  = 0;
		double minAngle                = 360.0;
		DataLabelInfo labelInfo1      = null; // 1st label encountered when walking around the pie whose angle has the lowest
												//value on the pie (UI element)         
		DataLabelInfo currentPosLabel = null; //current label in the upper portion of the pie (UI element)
		int i;

		//Find the label with the lowest angle
		for (i = 0; i < m_seriesInfo.getSize(); ++i)
		{
			DataLabelInfo dataLabelInfo = m_seriesInfo.getPointLabelInfo(i);

			// Only best fit labels that checkPrevAndNextLabels has linked take part. An unlinked
			// label, with m_prev null, is left where it is.
			if (shouldBestFit(dataLabelInfo, i) && dataLabelInfo.m_prev != null)
			{
				dAngle = dataLabelInfo.getAngle();
				if (dAngle < minAngle)
				{
					minAngle = dAngle;
					labelInfo1 = dataLabelInfo;
				}
			}
		}

		if (labelInfo1 != null)  //was a visible (and in best fit position) label found in the pie series ?
		{
			currentPosLabel = labelInfo1;
			// The walk follows m_next from the lowest-angle label until it comes back to it, so
			// the m_next links must form a closed ring through labelInfo1. Each branch records
			// only the first label that crosses a boundary, and the minAngle tests skip boundaries
			// below the lowest angle present. Angles in this walk lie between -90 and 270.
			do
			{
				if (currentPosLabel.getAngle() >= 0.0 && firstPos4Upper == null && minAngle < 90.0)
				{
					firstPos4Upper = currentPosLabel;
					if (currentPosLabel.m_prev.getAngle() < 0.0 && firstNeg4Lower == null && minAngle < 0.0)
					{
						firstNeg4Lower = currentPosLabel.m_prev;
					}
				}
				else if (currentPosLabel.getAngle() >= 90.0 && perfectIfRoom1 == null && minAngle < 180.0)
				{
					perfectIfRoom1 = currentPosLabel;
					if (currentPosLabel.m_prev.getAngle() < 90.0 && startTopLabel == null && minAngle < 90.0)
					{
						startTopLabel = currentPosLabel.m_prev;
					}
				}
				else if (currentPosLabel.getAngle() >= 180.0 && perfectIfRoom2 == null)
				{
					perfectIfRoom2 = currentPosLabel;
					if (currentPosLabel.m_prev.getAngle() < 180.0 && last90to180 == null && minAngle < 180.0)
					{
						last90to180 = currentPosLabel.m_prev;
					}

				}
				else if (currentPosLabel.getAngle() >= -90.0 && endLower6Reverse == null)
				{
					if (minAngle < 0.0)
					{
						endLower6Reverse = currentPosLabel;
					}
					if (currentPosLabel.m_prev.getAngle() < 270.0 && endTopLabel == null)
					{
						endTopLabel = currentPosLabel.m_prev;
					}
				}
				else if (currentPosLabel.getAngle() <= 180.0 && currentPosLabel.getAngle() >= 90.0
					 && last90to180 == null)
				{
					last90to180 = currentPosLabel;
				}
				currentPosLabel = currentPosLabel.m_next;
			} while (currentPosLabel != labelInfo1);

			startLabel = endLower6Reverse;
			endLabel   = firstNeg4Lower;

			// With a single value, the last point's label starts the upper range when its angle is
			// positive, and the two passes over the upper half are skipped.
			if (bForPieInfoWith1Value)
			{
				DataLabelInfo lastDataLabelInfo = m_seriesInfo.getPointLabelInfo(m_seriesInfo.getSize()-1);
				if(lastDataLabelInfo.getAngle() > 0 )
				{
					startTopLabel = lastDataLabelInfo;
				}
			}
			// Four passes, one per quadrant boundary pair. The first two passes work the
			// lower-left and upper-right ranges. The last two start from the labels past 90 and
			// past 180 and work back toward the top and bottom.
			adjustLabels4BestFit(startLabel, endLabel, true, true);
			adjustLabels4BestFit(startTopLabel, firstPos4Upper, false, true);

			if(!bForPieInfoWith1Value)
			{
				adjustLabels4BestFit(perfectIfRoom1, last90to180, false, false);
				adjustLabels4BestFit(endTopLabel, perfectIfRoom2, true, false);
			}
		}
	}

	public void adjustLabels4Stacked(Rectangle plotRect, DC dc)
	{
		DataLabelInfo labelInfo1 = null;           // 1st label encountered when walking around the pie whose angle has the lowest
														//value on the pie (UI element)

		DataLabelInfo currentPosLabel = null; 		//current label in the upper portion of the pie (UI element)
		DataLabelInfo startLabel = null;  			//1st label to be passed to adjustLabels
		DataLabelInfo endLabel = null;  			//Last label to be passed to adjustLabels
		DataLabelInfo startTopLabel = null;  	//1st label to be passed to adjustLabels
		DataLabelInfo endTopLabel = null;  	//Last label to be passed to adjustLabels

		double dAngle;
		double minAngle = 360.0;

		// Find the label with the lowest angle
		for (int x = 0; x < m_seriesInfo.getSize(); x++)
		{
			DataLabelInfo dataLabelInfo = m_seriesInfo.getPointLabelInfo(x);

			if (dataLabelInfo.isVisible() && dataLabelInfo.m_prev != null)
			{
				dAngle = dataLabelInfo.getAngle();
				if (dAngle < minAngle)
				{
					minAngle = dAngle;
					labelInfo1 = dataLabelInfo;
				}
			}
		}

		if (labelInfo1 != null)  // Was a label found
		{
			currentPosLabel = labelInfo1;
			do    // Go through all data labels to find the boundary labels of each side
			{
				if (currentPosLabel.getAngle() >= 90 && endTopLabel == null && minAngle < 180)
				{
					endTopLabel = currentPosLabel;  // Found the point at the top of the graph
					if (currentPosLabel.m_prev.getAngle() < 90.0 && startTopLabel == null && minAngle < 90.0)
					{
						startTopLabel = currentPosLabel.m_prev;
					}
				}
				else if (currentPosLabel.getAngle() >= -90 && startLabel == null)
				{
					if (minAngle < 0)
					{
						startLabel = currentPosLabel;
					}
					if (currentPosLabel.m_prev.getAngle() < 270 && endLabel == null)
					{
						endLabel = currentPosLabel.m_prev;
					}
				}
				currentPosLabel = currentPosLabel.m_next;
			} while (currentPosLabel != labelInfo1);

			// When no label crossed -90, the side starts just after the label found before it.
			if ((startLabel == null) && (endLabel != null))
			{
				startLabel = endLabel.m_next;
			}

			// Both start as too tall so the loop checks at least once. It ends when both sides
			// fit, or when the fonts cannot shrink any further.
			short topError = eLabelsTooTall;
			short bottomError = eLabelsTooTall;
			boolean textTooSmall;
			boolean bDidAnything = false;

			//Check the sizes as long as the text is too high or wide.
			while ((topError != eLabelsFit) || (bottomError != eLabelsFit))
			{
				// Check whether the labels on each side fit
				topError = checkLabels4Stacked(startLabel, startTopLabel, true, plotRect);
				bottomError = checkLabels4Stacked(endLabel, endTopLabel, false, plotRect);

				if ((topError != eLabelsFit) || (bottomError != eLabelsFit))
				{
					// Every reduction resizes the labels. The loop then checks again with the
					// smaller sizes.
					textTooSmall = !reduceFonts(dc);
					if (textTooSmall)
					{
						break;
					}
					else
					{
						bDidAnything = true;
					}
				}
			}

			// Labels are laid out again only when a font actually changed.
			if (bDidAnything)
			{
				m_seriesInfo.relayoutLabels();
			}

			try
			{
				// Dropping uses the last error from the loop, so a side that still does not fit
				// loses labels instead of overflowing.
				dropLabels4Stacked(topError, startLabel, startTopLabel, true, plotRect);
				dropLabels4Stacked(bottomError, endLabel, endTopLabel, false, plotRect);
			}
			catch (Exception e)
			{
				// The exception is logged only when assertions are enabled. Either way, layout
				// continues.
				assert Debug.logExceptionAndAssert(e);
			}
		}
	}

	public void checkPrevAndNextLabels(DataLabelInfo dataLabelInfo, int x, boolean bForBestFitLabels)
	{
		checkPrevAndNextLabels(dataLabelInfo, x, bForBestFitLabels, true);
	}

	public void checkPrevAndNextLabels(DataLabelInfo dataLabelInfo
									 , int x
									 , boolean bForBestFitLabels
									 , boolean bCheckNeighborsForBestFit)
	{
		int i;
		int y;
		int z;

		// Links are cleared first. For best fit labels, or a series of one point, they stay null,
		// and the walks that require m_prev skip the label.
		dataLabelInfo.m_next = null;
		dataLabelInfo.m_prev = null;

		if (!bForBestFitLabels && m_seriesInfo.getSize() > 1)
		{
			// Check next label.
			y = (x == 0)                      ? m_seriesInfo.getSize()-1 : x-1;
			z = (x == m_seriesInfo.getSize()-1) ? 0                      : x+1;
			// Search forward from x+1, wrapping past the end, and stop after checking y, the index
			// just before x. For example, with 4 points and x = 0 it checks 1, 2, 3. x itself is
			// never a candidate, so a label with no qualifying neighbour keeps null links.
			for (i = z; ; i = (i == m_seriesInfo.getSize()-1) ? 0:i+1)
			{
				DataLabelInfo labelToCheck = m_seriesInfo.getPointLabelInfo(i);
				if (bCheckNeighborsForBestFit ? shouldBestFit(labelToCheck, i) : labelToCheck.isVisible())
				{
					dataLabelInfo.m_next = labelToCheck;
					break;
				}
				else if(i == y)
				{
					break;
				}
			}

			// Check previous label.
			y = (x == m_seriesInfo.getSize()-1) ? 0                      : x+1;
			// Same search backward from x-1, wrapping to the end and stopping at x+1. With 4
			// points and x = 0 it checks 3, 2, 1.
			z = (x == 0)                      ? m_seriesInfo.getSize()-1 : x-1;
			for (i = z; ; i = (i == 0) ? m_seriesInfo.getSize()-1:i-1)
			{
				DataLabelInfo labelToCheck = m_seriesInfo.getPointLabelInfo(i);
				if (bCheckNeighborsForBestFit ? shouldBestFit(labelToCheck, i) : labelToCheck.isVisible())
				{
					dataLabelInfo.m_prev = labelToCheck;
					break;
				}
				else if(i == y)
				{
					break;
				}
			}
		}
	}

	public int getDataPointInfoCount()
	{
		return m_seriesInfo.getSize();
	}

	public int getLayoutIndex()
	{
		return m_seriesInfo.getLayoutIndex();
	}

	public double getDataPointMidAngle(int nIndex)
	{
		double dSlice = 0.0;
		double dAngle = m_seriesInfo.getStartAngleForLayout();
		int nDataPointCount = getDataPointInfoCount();
		int i;

		PlotValues values = m_seriesInfo.getPlotValues(m_bPrimary);
		for (i = 0; i < nDataPointCount; ++i)
		{
			// A slice is its signed Y value's share of 360 degrees over the absolute total. Values
			// 1 and 3 give 90 and 270. Starting at 0, index 1 has mid angle 90 + 135 = 225.
			dSlice = (360 * (values.getValue(i).getYValue() / m_dAbsoluteSeriesYValueTotal));
			if (i == nIndex)
			{
				break;
			}
			dAngle += dSlice;
		}
		// Adjust for half slice to get the midpoint
		dAngle += (dSlice / 2);

		return dAngle;
	}

	public void init(boolean bPrimary)
	{
		m_dAbsoluteSeriesYValueTotal = m_seriesInfo.m_series.getAbsoluteYValueTotal(bPrimary);
	}

	/**
	 * A series whose absolute total is zero is not painted. This also keeps the slice division
	 * above from running with a zero total.
	 */
	public boolean isPaintable()
	{
		return m_dAbsoluteSeriesYValueTotal > 0.0;
	}

	public void sizeLabels(DC dc)
	{
		sizeLabels(dc, false);
	}

	public void sizeLabels(DC dc, boolean bLayout)
	{
		DataLabelInfo dataLabelInfo;

		int nDataPointCount = getDataPointInfoCount();
		int i = 0;
		for( ; i < nDataPointCount; ++i)
		{
			dataLabelInfo = m_seriesInfo.getPointLabelInfo(i);
			if (dataLabelInfo.isVisible())
			{
				// computeSize receives the inverse of bLayout. The font reduction path passes
				// true.
				dataLabelInfo.computeSize(dc, !bLayout);
			}
		}
	}

	/**
	 * Shifts the labels after startLabel up to and including endLabel by the gap between startLabel
	 * and its neighbour. Returns false as soon as a label leaves the best fit bounds.
	 **/
	private boolean adjustLabels(DataLabelInfo startLabel
		, DataLabelInfo endLabel
		, boolean fromTopToBottom
		, boolean top)
	{
		// A range of one label needs no shift.
		if (startLabel == endLabel)
		{
			return true;
		}

		if (!m_seriesInfo.m_painter.checkBestFitBounds(startLabel))
		{
			return false;
		}

		DataLabelInfo currentLabel = fromTopToBottom ? startLabel.m_prev : startLabel.m_next;
		// The shift closes the gap between startLabel and its neighbour, plus one pixel. For
		// example, with a neighbour bottom of 50 and a start y of 40, an upper range moves by -11.
		int deltaY = top ? -(Math.abs(currentLabel.bottom() - startLabel.y) + 1) 
						: Math.abs(currentLabel.y - startLabel.bottom()) + 1;
		for ( ; currentLabel != endLabel; currentLabel = fromTopToBottom ? currentLabel.m_prev : currentLabel.m_next)
		{
			currentLabel.y += deltaY;
			if (!m_seriesInfo.m_painter.checkBestFitBounds(currentLabel))
			{
				return false;
			}
		}

		endLabel.y += deltaY;

		if (!m_seriesInfo.m_painter.checkBestFitBounds(endLabel))
		{
			return false;
		}
		// if fall through then all labels fit within the graph
		return true;
	}

	/**
	 *  Ensure stacked labels do not intersect and are reasonably positioned on the graph
	 **/
	private void adjustLabels4Stacked(DataLabelInfo startLabel, DataLabelInfo endLabel, boolean fromBottomToTop, Rectangle graphRect)
	{
		DataLabelInfo currentLabel;
		DataLabelInfo nextLabel;
		int deltaY;
		int outOfBounds;

		// stopLabel is one past endLabel in the walk direction, so the walks below include
		// endLabel.
		DataLabelInfo stopLabel = fromBottomToTop ? endLabel.m_next : endLabel.m_prev;

		// 1st step, ensure labels next to each other are not intersecting
		for (currentLabel = startLabel; currentLabel != endLabel; currentLabel = fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev)
		{
			nextLabel = fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev;
			// Labels overlap when the next one starts at or before this one's bottom plus one. The
			// fix then carries along the chain as long as the overlap continues.
			if (currentLabel.bottom() >= (nextLabel.y - 1))
			{
				// Labels currently intersect by this much 
				deltaY = currentLabel.bottom() - nextLabel.y + 1;

				// Try moving down first
				if (shouldAdjustDown(startLabel, endLabel, currentLabel, deltaY, graphRect))
				{
					// Down was good - shift this and following labels down together appropriately
					for (; nextLabel != stopLabel; )
					{
						nextLabel.y += deltaY;
						DataLabelInfo followingLabel = fromBottomToTop ? nextLabel.m_next : nextLabel.m_prev;
						if (nextLabel.bottom() > followingLabel.y - 1)
						{
							deltaY = nextLabel.bottom() - followingLabel.y + 1;
							nextLabel = followingLabel;
						}
						else
						{
							break;
						}
					}
				}
				else
				{                     
					// Go back up
					DataLabelInfo prev = fromBottomToTop ? startLabel.m_prev : startLabel.m_next;
					// Moving up pushes back toward the start, and stops before passing startLabel.
					for (DataLabelInfo scanLabel = currentLabel; scanLabel != prev; )
					{
						scanLabel.y -= deltaY;
						DataLabelInfo nextScanLabel = fromBottomToTop ? scanLabel.m_prev : scanLabel.m_next;
						if (scanLabel.y < (nextScanLabel.bottom() + 1))
						{
							deltaY = nextScanLabel.bottom() - scanLabel.y + 1;
							scanLabel = nextScanLabel;
						}
						else
						{
							break;
						}
					}
				}
			}
		}

		// 2nd step, ensure labels all fit the graph

		// First, do top to bottom labels
		if (currentLabel.bottom() >= (graphRect.bottom() - 1))
		{
			// Need to shift up from the bottom
			DataLabelInfo prev = fromBottomToTop ? startLabel.m_prev : startLabel.m_next;
			outOfBounds = currentLabel.bottom() - graphRect.bottom() + 1;
			for (DataLabelInfo scanLabel = currentLabel; scanLabel != prev; )
			{
				scanLabel.y -= outOfBounds;
				DataLabelInfo nextScanLabel = fromBottomToTop ? scanLabel.m_prev : scanLabel.m_next;
				if (scanLabel.y < (nextScanLabel.bottom() + 1))
				{
					outOfBounds = nextScanLabel.bottom() - scanLabel.y + 1;
					scanLabel = nextScanLabel;
				}
				else
				{
					break;
				}
			}
		}

		// Next, do bottom to top labels
		if (startLabel.y <= (graphRect.y + 1))
		{
			// Need to shift down from the top
			outOfBounds = graphRect.y - startLabel.y + 1;
			// Any overflow at the top is fixed last, so the top edge wins over the bottom.
			for (currentLabel = startLabel; currentLabel != stopLabel; )
			{
				currentLabel.y += outOfBounds;
				nextLabel = fromBottomToTop ? currentLabel.m_next :  currentLabel.m_prev;
				if (currentLabel.bottom() > nextLabel.y - 1)
				{
					outOfBounds = currentLabel.bottom() - nextLabel.y + 1;
					currentLabel = nextLabel;
				}
				else
				{
					break;
				}
			}
		}

		// Final step: layout the horizontal line on the appropriate side
		int lineEndX;
		// Labels on the right start at the line end, and labels on the left end at it.
		if (fromBottomToTop)
		{
			lineEndX = m_rect.right() + m_seriesInfo.m_painter.m_iX360;
		}
		else
		{
			lineEndX = m_rect.x - m_seriesInfo.m_painter.m_iX360;
		}

		for (currentLabel = startLabel; currentLabel != stopLabel; currentLabel = fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev)
		{
			if (fromBottomToTop)
			{
				currentLabel.x = lineEndX;
			}
			else
			{
				currentLabel.x = lineEndX - currentLabel.width;
			}
		}

		layoutLines4Stacked(startLabel, endLabel, fromBottomToTop, graphRect);
	}

	/**
	 * Returns eLabelsFit when either end is missing. Otherwise it checks width before height, so
	 * too wide wins when both fail.
	 */
	private short checkLabels4Stacked(DataLabelInfo startLabel, DataLabelInfo endLabel, boolean fromBottomToTop
			, Rectangle graphRect)
	{
		if ((startLabel != null) && (endLabel != null))
		{
			if (graphRect.width < 0)
			{
				return eLabelsTooWide;
			}
			else if (graphRect.height < 0)
			{
				return eLabelsTooTall;
			}
			else
			{
				DataLabelInfo currentLabel = startLabel;
				DataLabelInfo stopLabel = fromBottomToTop ? endLabel.m_next : endLabel.m_prev;

				// Check all labels are not too wide
				int lineEndX;
				if (fromBottomToTop)
				{
					lineEndX = m_rect.right() + m_seriesInfo.m_painter.m_iX360;
				}
				else
				{
					lineEndX = m_rect.x - m_seriesInfo.m_painter.m_iX360;
				}

				// A negative line end means the left side has no room at all.
				if (lineEndX < 0)
				{
					return eLabelsTooWide;
				}

				for (; currentLabel != stopLabel; currentLabel = fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev)
				{
					if ((fromBottomToTop && ((lineEndX + currentLabel.width) > graphRect.right())) ||
						(!fromBottomToTop && ((lineEndX - currentLabel.width) < graphRect.x)))
					{
						return eLabelsTooWide;
					}
				}

				// Check all labels are not too tall in total (edge case)
				currentLabel = startLabel;
				int totalHeight = 0;
				for ( ; currentLabel != stopLabel; currentLabel = fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev)
				{
					// One pixel of gap per label. For example, three labels 10 high need 33.
					totalHeight += (currentLabel.height + 1);
				}

				if (totalHeight > (graphRect.bottom() - graphRect.y))
				{
					return eLabelsTooTall;
				}
				else
				{
					return eLabelsFit;
				}
			}
		}
		else
		{
			return eLabelsFit;
		}
	}

	/**
	 * Drops labels from a side until what is left fits, then stacks the rest. Dropped labels are
	 * unlinked from the ring, and the ends of the range move inward.
	 */
	private void dropLabels4Stacked(short sideError, DataLabelInfo startLabel, DataLabelInfo endLabel, boolean fromBottomToTop, Rectangle graphRect)
			throws F1Exception
	{                        
		if ((startLabel != null) && (endLabel != null))
		{
			DataLabelInfo currentLabel;
			DataLabelInfo stopLabel = fromBottomToTop ? endLabel.m_next : endLabel.m_prev;

			// When the graph has a negative size, every label on the side is dropped.
			if (graphRect.width < 0 || graphRect.height < 0)
			{
				for (currentLabel = startLabel; currentLabel != stopLabel; currentLabel = fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev)
				{
					currentLabel.m_dataLabel.createStyle().setType((short) 0);
				}
			}
			else
			{
				boolean bAllDroppedForSize = false;
				// Repeats until the remaining labels have been stacked, or the last one has been
				// dropped.
				while (!bAllDroppedForSize)
				{
					switch (sideError)
					{
						case eLabelsFit :
							adjustLabels4Stacked(startLabel, endLabel, fromBottomToTop, graphRect);
							// processing completed....
							bAllDroppedForSize = true;
							break;

						case eLabelsTooTall :
							while (sideError == eLabelsTooTall)
							{
								// Drop the smallest label
								DataLabelInfo smallestLabel = startLabel;
								currentLabel = fromBottomToTop ? startLabel.m_next : startLabel.m_prev;
								// The label with the smallest Y value goes first. On a tie the
								// earlier label in walk order is kept as the candidate, because
								// the test is strict.
								double minValue = smallestLabel.m_dataPointInfo.m_dataPoint.getYValue();
								double nextValue;

								for (; currentLabel != stopLabel; currentLabel = (fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev))
								{
									nextValue = currentLabel.m_dataPointInfo.m_dataPoint.getYValue();
									if (nextValue < minValue)
									{
										minValue = nextValue;
										smallestLabel = currentLabel;
									}
								}

								smallestLabel.m_dataLabel.createStyle().setType((short) 0);                        

								// The last label of the range is dropped without unlinking, and
								// the loop ends.
								if (startLabel == endLabel)
								{
									// break out of while loop
									bAllDroppedForSize = true;
									break;
								}

								// Splice the dropped label out so later walks and neighbour checks
								// no longer see it.
								smallestLabel.m_next.m_prev = smallestLabel.m_prev;
								smallestLabel.m_prev.m_next = smallestLabel.m_next;
								// Check for collision
								if (smallestLabel == startLabel)
								{
									startLabel = fromBottomToTop ? smallestLabel.m_next : smallestLabel.m_prev;
								}
								if (smallestLabel == endLabel)
								{
									endLabel = fromBottomToTop ? smallestLabel.m_prev : smallestLabel.m_next;
								}
								// Check again after each drop. A result of too wide leaves this
								// loop, and the outer switch handles it.
								sideError = checkLabels4Stacked(startLabel, endLabel, fromBottomToTop, graphRect);

								assert(Debug.actraceSimple("label dropped because stacked labels were too high"));
							} // while  
							break;
						case eLabelsTooWide :
							currentLabel = startLabel;
							int startX;

							startX = fromBottomToTop ? m_rect.right() + m_seriesInfo.m_painter.m_iX360
														: m_rect.x - m_seriesInfo.m_painter.m_iX360;

							// Each label that does not fit beside the line end is dropped and
							// spliced out. The fit is checked again after every step, and the
							// outer loop then handles the new state.
							while (currentLabel != stopLabel)
							{
								if ((startX < 0) ||
									(fromBottomToTop && ((startX + currentLabel.width) > graphRect.right())) ||
									(!fromBottomToTop && ((startX - currentLabel.width) < graphRect.x)))
								{
									currentLabel.m_dataLabel.createStyle().setType((short) 0);

									if (startLabel == endLabel)
									{
										// break out of while loop
										bAllDroppedForSize = true;
										break;
									}
									currentLabel.m_next.m_prev = currentLabel.m_prev;
									currentLabel.m_prev.m_next = currentLabel.m_next;
									// Check for collision
									if (currentLabel == startLabel)
									{
										startLabel = fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev;
									}

									if (currentLabel == endLabel)
									{
										endLabel = fromBottomToTop ? currentLabel.m_prev : currentLabel.m_next;
									}

									assert(Debug.actraceSimple("label dropped because too wide"));
								}
								currentLabel = fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev;
								sideError = checkLabels4Stacked(startLabel, endLabel, fromBottomToTop, graphRect); 
							}  
							break;  
					}
				}
			}
		}    
	}

	/**
	 * A helper method for layout4Stacked which lays out the short lines sticking out from
	 * the label to the point.
	 **/
	private void layoutLines4Stacked(DataLabelInfo startLabel, DataLabelInfo endLabel,
		boolean fromBottomToTop, Rectangle graphRect)
	{
		// Labels whose anchor points are equal share one polyline, so only one leader line reaches
		// the point.
		DataLabelInfo currentLabel = startLabel;
		DataLabelInfo firstLabel   = startLabel;
		DataLabelInfo lastLabel    = fromBottomToTop ? endLabel.m_next : endLabel.m_prev;
		DataLabelInfo nextLabel;
		DataLabelInfo stopLabel;
		DataLabelInfo upToLabel;
		boolean bLayoutContinuous = false;

		do
		{
			int nPointY = currentLabel.getPointY();
			// Screen y grows downward, so this is the upper half of the pie. There, the last label
			// of a group draws its own line, and the earlier ones reuse it.
			if (nPointY <= m_centerY)
			{
				nextLabel = fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev;
				bLayoutContinuous = false;
				stopLabel = null;

				while (currentLabel.getPointX() == nextLabel.getPointX() && currentLabel.getPointY() == nextLabel.getPointY())
				{
					stopLabel = nextLabel;
					nextLabel = fromBottomToTop ? nextLabel.m_next : nextLabel.m_prev;

					// Every label points at the same point. Stopping here keeps the inner loop
					// from circling forever.
					if (currentLabel == nextLabel)
					{
						// wrapped around: all labels point at the same point
						stopLabel = currentLabel;
						break;
					}
				}
				if (stopLabel != null)
				{
					//multiple labels point at this point
					stopLabel.layoutLine4Stacked(fromBottomToTop, graphRect.y, graphRect.bottom(), null);
					while (currentLabel != stopLabel)
					{
						currentLabel.layoutLine4Stacked(fromBottomToTop, graphRect.y, graphRect.bottom(), stopLabel.m_polyline);
						currentLabel = fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev;
						bLayoutContinuous = true;
					}
					currentLabel = fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev;
				}
			}
			else
			{
				nextLabel = fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev;
				bLayoutContinuous = false;
				stopLabel = null;

				while (currentLabel.getPointX() == nextLabel.getPointX() && currentLabel.getPointY() == nextLabel.getPointY())
				{
					stopLabel   = nextLabel;
					nextLabel    = fromBottomToTop ? nextLabel.m_next: nextLabel.m_prev;

					if (currentLabel == nextLabel)
					{
						// wrapped around: all labels point at the same point
						break;
					}
				}

				// In the lower half, the first label of a group draws its own line, and the rest
				// reuse it.
				if (stopLabel != null)
				{
					//multiple labels point at this point
					currentLabel.layoutLine4Stacked(fromBottomToTop, graphRect.y, graphRect.bottom(), null);
					upToLabel = currentLabel;
					currentLabel = fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev;
					nextLabel  = fromBottomToTop ? stopLabel.m_next : stopLabel.m_prev;
					while (currentLabel != nextLabel)
					{
						currentLabel.layoutLine4Stacked(fromBottomToTop, graphRect.y, graphRect.bottom(), upToLabel.m_polyline);
						currentLabel = fromBottomToTop ? currentLabel.m_next: currentLabel.m_prev;
						bLayoutContinuous = true;
					}
				}
			}
			// A single label, not part of a group, gets its own line and the walk moves on.
			if (!bLayoutContinuous)
			{
				currentLabel.layoutLine4Stacked(fromBottomToTop, graphRect.y, graphRect.bottom(), null);
				currentLabel = fromBottomToTop ? currentLabel.m_next : currentLabel.m_prev;
			}
		}
		while ((currentLabel != firstLabel) && (currentLabel != lastLabel));
	}

	/**
	 * A stacked label should be shifted down only if it is on the upper part of the pie (no part is on
	 * the lower) and the top of the first label will not be moved off the top of the
	 * graph or the bottom of the last label moved off the bottom of the graph.
	 **/
	private boolean shouldAdjustDown(DataLabelInfo startLabel, DataLabelInfo endLabel, DataLabelInfo currentLabel,
		int yMove, Rectangle graphRect)
	{
		// In the top quadrant the chain moves down only when moving it up by yMove would carry the
		// first label above the graph. Elsewhere it moves down unless the last label would pass
		// the bottom.
		if (PolarInfo.inTopQuadrant(currentLabel.getAngle()))
		{
			// check if stacked label is occupying the top of the plot area    
			if (startLabel.y - yMove < graphRect.y)
			{
				return true;
			}
			else
			{
				return false;
			} 
		}
		else
		{
			//check if label would occupy the bottom of the plot area
			if (endLabel.bottom() + yMove > graphRect.bottom())
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}

	/**
	 * Moves intersecting best fit labels between startLabel and endLabel apart, resetting them
	 * when they cannot be fitted.
	 **/
	private void adjustLabels4BestFit(DataLabelInfo startLabel, DataLabelInfo endLabel, boolean fromTopToBottom
		, boolean top)
	{
		DataLabelInfo currentLabel;
		DataLabelInfo otherLabel;
		DataLabelInfo nextLabel;
		DataLabelInfo labelInfoToMove;
		DataLabelInfo adjustedLabel;
		boolean bAdjusted = false;
		boolean forward;

		if ((startLabel != null) && (endLabel != null))
		{
			// forward is true when fromTopToBottom equals top, and it sets the walk direction over
			// m_next or m_prev.
			forward = (fromTopToBottom && top) || (!fromTopToBottom && !top);

			for (currentLabel = startLabel; currentLabel != (forward ? endLabel.m_next: endLabel.m_prev)
						; currentLabel = forward ? currentLabel.m_next : currentLabel.m_prev)
			{
				otherLabel = currentLabel;
				labelInfoToMove = null;

				// 9 is the best fit position
				while ((currentLabel.getCurrentPosition() == 9) && (currentLabel
					!= endLabel) && (currentLabel.intersects(currentLabel.m_next) || currentLabel.intersects(currentLabel.m_prev)))
				{
					currentLabel.layout4PieBestFit(m_rect, top);
					currentLabel.layoutLine4BestFit(top);

					nextLabel = forward ? currentLabel.m_next : currentLabel.m_prev;

					if (!nextLabel.intersects(nextLabel.m_prev) && !nextLabel.intersects(nextLabel.m_next))
					{
						break;
					}

					labelInfoToMove = nextLabel;
					currentLabel = labelInfoToMove;
				}
				// The inner loop stops before endLabel, so an endLabel still overlapping in best
				// fit is handled here.
				if ((currentLabel == endLabel) && (endLabel.getCurrentPosition() == 9)
						&& (endLabel.intersects(endLabel.m_prev) || endLabel.intersects(endLabel.m_next)))
				{
					labelInfoToMove = endLabel;
				}

				if (labelInfoToMove != null)
				{
					// currentLabel was intersecting a neighbor ...
					labelInfoToMove.layout4PieBestFit(m_rect, top);
					nextLabel = forward ? labelInfoToMove.m_next : labelInfoToMove.m_prev;
					if (labelInfoToMove.intersects(nextLabel))
					{
						// It is so try to fix this
						labelInfoToMove.y += (!fromTopToBottom) ? (nextLabel.bottom() - labelInfoToMove.y + 1)
							: -(labelInfoToMove.bottom() - nextLabel.y + 1);
						// The shifted label is kept only inside the best fit bounds. Otherwise it
						// goes back to its reset position.
						if (m_seriesInfo.m_painter.checkBestFitBounds(labelInfoToMove))
						{
							labelInfoToMove.view2Model(false);
						}
						else
						{
							labelInfoToMove.reset(m_rect);
						}
					}

					adjustedLabel = labelInfoToMove;
					bAdjusted = false;
					while (true)
					{
						// Shift the labels between the moved label and otherLabel. Each success
						// steps one label toward otherLabel until the range is covered.
						if (adjustLabels(adjustedLabel, otherLabel, forward, fromTopToBottom))
						{
							adjustedLabel.layoutLine4BestFit(top);
							adjustedLabel = forward ? adjustedLabel.m_prev : adjustedLabel.m_next;
							bAdjusted = true;
							if (adjustedLabel != (forward ? otherLabel.m_prev : otherLabel.m_next))
							{
								continue;
							}
							if (otherLabel.intersects(adjustedLabel))
							{
								// If the overlap remains and the label is still in best fit, the
								// range grows by one label and the shift is tried again.
								if (adjustedLabel.getCurrentPosition() == 9)
								{
									// widen the range by one label and try again
									adjustedLabel = otherLabel;
									otherLabel = forward ? otherLabel.m_prev : otherLabel.m_next;
									otherLabel.layout4PieBestFit(m_rect, top);
									continue;
								}
								// When the labels cannot be fitted, the whole range goes back to
								// its reset positions and nothing is written to the model.
								resetLabels(otherLabel, labelInfoToMove, !forward);
								bAdjusted = false;
							}
						}
						// Could not fit the labels so reset position
						else
						{
							resetLabels(otherLabel, labelInfoToMove, !forward);
						}
						//update label Layout info to label Model info
						if (bAdjusted)
						{
							updateView2Model(otherLabel, labelInfoToMove, !forward);
						}
						break;
					}
					currentLabel = labelInfoToMove;
				}
			}

			// On these two passes the first label of the range may still overlap its successor, so
			// it is fitted separately.
			if ((fromTopToBottom && !top) || (!fromTopToBottom && top))
			{
				if (startLabel.getCurrentPosition() == 9 && startLabel.intersects(startLabel.m_next))
				{
					startLabel.layout4PieBestFit(m_rect, top);

					// Now try to ensure that this adjusted label does not overlap its previous label
					if (startLabel.intersects(startLabel.m_prev))
					{
						startLabel.y += top ? (startLabel.m_prev.bottom() - startLabel.y + 1)
							: -(startLabel.bottom() - startLabel.m_prev.y + 1);
					}
					startLabel.layoutLine4BestFit(top);

					// Keep the new position only if it is within the best fit bounds
					if (m_seriesInfo.m_painter.checkBestFitBounds(startLabel))
					{
						startLabel.view2Model(false);
					}
					else
					{
						startLabel.reset(m_rect);
					}
				}
			}
		}
	}

	/**
	 * Is this data label intended for a best fit alignment mode data label
	 */
	private boolean shouldBestFit     (DataLabelInfo dataLabelInfo, int nDataPointsInfoIndex)
	{
		// Best fit applies only to visible labels in position 9 whose point is not exploded.
		return dataLabelInfo.isVisible() &&
			dataLabelInfo.getCurrentPosition() == 9 && 
			m_seriesInfo.getDataPoint(nDataPointsInfoIndex).getExplosionForLayout() <= 0;
	}

	private boolean reduceFonts(DC dc)
	{
		// Only the first point's label decides whether fonts may shrink, and that decision covers
		// every label.
		if (m_seriesInfo.getPointLabelInfo(0).m_dataLabel.getLabel().doReduceFont())
		{  
			//Reduce the font one layout at a time.
			if (reduceFonts())
			{
				sizeLabels(dc, true);
				return true;
			}
			else
			{
				// Reached the minimum so no possible relayout
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Resets the labels to their layout pos and layout height from startLabel through endLabel
	 * @param startLabel first label to reset
	 * @param endLabel last label to reset
	 */
	private void resetLabels(DataLabelInfo startLabel, DataLabelInfo endLabel, boolean forward)
	{
		DataLabelInfo currentLabel = startLabel;
		// Inclusive at both ends, walking by m_prev when forward is true. startLabel is always
		// processed.
		do
		{
			currentLabel.reset(m_rect);
			currentLabel = forward ? currentLabel.m_prev : currentLabel.m_next;
		}
		while (currentLabel != (forward ? endLabel.m_prev : endLabel.m_next));
	}

	/**
	 * Updates any labelmodel to match the layout labels that have been shifted
	 * @param startLabel first label to update
	 * @param endLabel last label to update
	 */
	private void updateView2Model(DataLabelInfo startLabel, DataLabelInfo endLabel, boolean forward)
	{
		DataLabelInfo currentLabel = startLabel;
		// Inclusive at both ends, like resetLabels.
		do
		{
			currentLabel.view2Model(false);
			currentLabel = forward ? currentLabel.m_prev : currentLabel.m_next;
		}
		while (currentLabel != (forward ? endLabel.m_prev : endLabel.m_next));
	}

	//       DataPointInfo method translation needed by generic processing.
	public LocationInfo getFontItem(int x)
	{
		return m_seriesInfo.getPointLabelInfo(x);
	}

	public int getFontItemCount()
	{
		return m_seriesInfo.getPointCount();
	}

	public int getFontItemHeightMin()
	{
		int nResult = 0;
		int nItems  = getFontItemCount();
		if (nItems > 0)
		{
			// Start at the largest int so the first label sets the minimum. An empty series
			// returns 0.
			nResult = Integer.MAX_VALUE;
			for (int x = 0; x < nItems; x++)
			{
				nResult = Math.min(nResult, m_seriesInfo.getPointInfo(x).m_dataLabelInfo.getFontHeightLayout());
			}
		}
		else
		{
			assert false;
		}
		return nResult;
	}

	/**
	 * Shrinks every label only when the step below the current smallest height stays at or above
	 * the series minimum. Each height is clamped at that minimum.
	 */
	private boolean reduceFonts()
	{
		boolean bResult = false;
		int nMinFontHeight = getFontItemHeightMin();
		int nDataLabelFontHeightMinReduce = m_seriesInfo.m_series.getDataLabelFontHeightMinReduce();

		//is there another app specified font height for this font item?
		if (getNextFontHeight(nMinFontHeight) >= nDataLabelFontHeightMinReduce)
		{
			int nItems = getFontItemCount();
			for (int x = 0; x < nItems; x++)
			{
				LocationInfo li = getFontItem(x);
				li.setFontHeightLayout(Math.max(getNextFontHeight(li.getFontHeightLayout()), nDataLabelFontHeightMinReduce));
			}
			bResult = true;
		}
		return bResult;
	}

	/**
	 * One kFontDecrement step below nHeight, passed through round5.
	 */
	private int getNextFontHeight(int nHeight)
	{
		return com.f1j.math.Math.round5(nHeight - kFontDecrement);
	}
}
