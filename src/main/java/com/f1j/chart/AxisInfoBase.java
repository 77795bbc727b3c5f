package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.impl.paint.Segment;
import com.f1j.util.F1Exception;
import com.f1j.util.ObjectArray;

/**
 * Info class for axes.
 * <p>
 * The m_segment field contains the area of the axis which is responsible for
 * the axis selection.
 * @see AxisInfoDelegate
 * @see Axis
 * @see Scale
 * 
 */
public abstract class AxisInfoBase implements Selectable
{

	/**
	 * Inits the object and stores a backward pointer to the painter.
	 * @param p
	 *            the painter.
	 */
	public AxisInfoBase(Painter p)
	{
		// The painter is stored first, so the factory methods below can reach it. Those are
		// abstract methods called from the constructor, so subclass field initializers have not
		// yet run when they execute.
		m_painter = p;
		m_labelLevels = new ObjectArray(AxisLabelLevelInfo.class);
		m_segment = createSegment();
		m_delegate = createDelegate();
		m_titleInfo = createTitleInfo();

		m_majorTickInfo = new LineArrayInfo(m_painter);
		m_majorTickInfo.setSelectable(this, false);

		m_minorTickInfo = new LineArrayInfo(m_painter);
		m_minorTickInfo.setSelectable(this, false);

		m_majorGridInfo = new LineArrayInfo(
			m_painter,
			1073741842,
			(short) 7,
			false,
			true);
		m_majorGridInfo.setSelectable(this, true);

		m_minorGridInfo = new LineArrayInfo(
			m_painter,
			1073741843,
			(short) 8,
			false,
			true);
		m_minorGridInfo.setSelectable(this, true);
	}

	/**
	 * Checks for axis type.
	 * @param aType the axis type.
	 * @return true if the given axis type is the same.
	 */
	public abstract boolean checkType(short aType);

	/**
	 * Creates the delegate object.
	 * @return the delegate object.
	 */
	public abstract AxisInfoDelegate createDelegate();

	/**
	 * Creates the title info object.
	 * @return the title info object.
	 */
	public abstract AxisTitleInfo createTitleInfo();

	/**
	 * Creates the segment object.
	 * @return the segment object.
	 */
	public abstract Segment createSegment();

	/** Computes the coordinates of the axis to plot the axis lines.
	 * @param aDestPt potentially changed to the destination point.
	 * @param aSrcPt potentially changed to the source point.
	 * @param aPlotValue the plot value.
	 * @param aPlotOnTop true for the coordinates inside the opposite axis.
	 */
	public abstract void getAxisLineCoordinates(
		Point aDestPt,
		Point aSrcPt,
		double aPlotValue,
		boolean aPlotOnTop);

	/**
	 * Computes the coordinates of the grid lines.
	 * @param aDestPt potentially changed to the destination point.
	 * @param aSrcPt potentially changed to the source point.
	 * @param aTickIndex
	 *            the tick index of the analyzable scale in the range 0..(ticks
	 *            count-1).
	 * @param aInside true if the line inside the other parallel axis.
	 * @param isMajor true if the line belongs to a major grid.
	 */
	public abstract void getGridCoordinates(
		Point aDestPt,
		Point aSrcPt,
		int aTickIndex,
		boolean aInside,
		boolean isMajor);

	/**
	 * Computes the coordinates of the labels.
	 * @param aDstPt
	 *            destination point.
	 * @param aTickIndex
	 *            the tick index of the analyzable scale in the range 0..(ticks
	 *            count-1).
	 * @param aSlices
	 *            the number of slices the label spans.
	 */
	public abstract void getLabelCoordinates(
		Point aDstPt,
		int aTickIndex,
		int aSlices);

	/**
	 * Computes the coordinates of the ticks.
	 * @param aDestPt potentially changed to the destination point.
	 * @param aSrcPt potentially changed to the source point.
	 * @param aTickIndex
	 *            the tick index of the analyzable scale in the range 0..(ticks
	 *            count-1).
	 * @param aTickLength
	 *            the tick length.
	 * @param aTickStyle
	 *            the tick style.
	 * @param isMajor
	 *            true for major tick, false - otherwise.
	 */
	public abstract void getTickCoordinates(
		Point aDestPt,
		Point aSrcPt,
		int aTickIndex,
		int aTickLength,
		short aTickStyle,
		boolean isMajor);

	/**
	 * Computes the coordinates of the titles.
	 * @param aDC the DC being used.
	 * @param aTranslation the translation point.
	 */
	public abstract void getTitleCoordinates(
		DC aDC,
		Point aTranslation);

	/**
	 * Returns the "cross between" flag for the init method.
	 * @return true if the axis crosses between categories.
	 */
	public abstract boolean isCrossBetweenForInit();

	/**
	 * Returns the labels switch flag for the init method.
	 * @return true if the labels are switched.
	 */
	public abstract boolean isLabelsSwitchedForInit();

	/**
	 * Returns the reverse order flag for the init method.
	 * @return true if the axis is reversed.
	 */
	public abstract boolean isReverseOrderForInit();

	/**
	 * Returns the tick switch flag for the init method.
	 * @return true if the ticks are switched.
	 */
	public abstract boolean isTickSwitchedForInit();
  	
	/**
	 * Checks whether the title rectangle should be included into the plot area 
	 * rectangle.
	 * @return true if the title rectangle should be included.
	 */
	public abstract boolean isTitleViewable();

	/**
	 * Returns the orientation flag for the init method.
	 * @return true if the axis is vertical.
	 */
	public abstract boolean isVerticalForInit();

	/**
	 * Returns the orientation flag of the tick labels for the init method.
	 * @return true if the tick labels are vertical.
	 */
	public abstract boolean isVerticalForTickLabelsForInit();

	/**
	 * Returns the visible flag for the init method.
	 * @return true if the axis is visible.
	 */
	public abstract boolean isVisibleForInit();

	/**
	 * Adds the axis segments to the 2D region for plot area calculation.
	 * @param aPlotPaintRect
	 *            the paint rectangle.
	 */
	public void add2PlotPaintRect(Rectangle aPlotPaintRect)
	{
		// add shape & labels
		if (m_bVisible)
		{
			if (m_bLabelsVisible)
			{
				int nLevels = getAxisLabelLevelCount();
				while (nLevels-- > 0)
				{
					// Levels are added from the last to the first; the order does not affect the
					// result.
					getAxisLabelLevelInfo(nLevels).add2PlotPaintRect(aPlotPaintRect);
				}
			}
		}

		// add title
		if (isTitleInfo())
		{
			m_titleInfo.add2PlotPaintRect(aPlotPaintRect);
		}
	}

	/**
	 * Modifies the insets for intersection with the zero line.
	 * @param aSize an insets value to be modified.
	 * @return the modified value.
	 */
	public int adjustInsetsForIntersection(int aSize)
	{
		// The identity here is a hook for subclasses, applied by getInsets to the inset across the
		// axis.
		return aSize;
	}

	/**
	 * Draws the axis line and its ticks, or hit-tests them when no DC is given.
	 * @param aDC the DC being used.
	 * @param aSelectionInfo
	 *            the selection info object.
	 */
	public void drawAxis(
		DC aDC,
		SelectionInfo aSelectionInfo)
	{
		if (aDC == null)
		{
			// A null DC means hit-testing. API selection bypasses the visible and paintable
			// checks.
			if (aSelectionInfo.isAPIMode())
			{
				// for API selection
				aSelectionInfo.checkAPISelection(this);
			}
			else if (m_bVisible && m_bPaintable)
			{
				if (m_segment.contains(aSelectionInfo.m_x, aSelectionInfo.m_y))
				{
					// selection
					aSelectionInfo.setNewSelectable(this);
				}
				else
				{
					m_minorTickInfo.draw(aDC, aSelectionInfo);
					m_majorTickInfo.draw(aDC, aSelectionInfo);
				}
			}
		}
		// paint shape
		else if (m_bVisible && m_bPaintable)
		{
			// get the axis line style
			LineStyle lineStyle = m_axis.getLineStyle();
			aDC.setPen(lineStyle);

			aDC.drawSegment(m_segment);

			// Minor ticks are painted first, so major ticks end up on top.
			m_minorTickInfo.draw(aDC, aSelectionInfo);
			m_majorTickInfo.draw(aDC, aSelectionInfo);
		}
	}

	/**
	 * Draws the axis lines lying on the given side of the points.
	 * @param aDC
	 *            the DC being used.
	 * @param aSelectionInfo
	 *            the selection info object.
	 * @param behindPoints
	 *            <code>true</code> - if painting behind the points,
	 *            <code>false</code> - otherwise.
	 */
	public void drawAxisLines(
		DC aDC,
		SelectionInfo aSelectionInfo,
		boolean behindPoints)
	{
		int nLines = getAxisLineInfoCount();
		for (int lineIndex = 0; lineIndex < nLines; lineIndex++)
		{
			AxisLineInfo lineInfo = getAxisLineInfo(lineIndex);
			// Each line is drawn only in the pass matching its own behind-points setting. Calling
			// this once with true and once with false draws every line exactly once.
			if (behindPoints == lineInfo.m_axisLine.isBehindPoints())
			{
				lineInfo.draw(aDC, aSelectionInfo);
			}
		}
	}

	/**
	 * Draws the minor and major grid lines.
	 * @param aDC
	 *            the DC being used.
	 * @param aSelectionInfo
	 *            the selection info object.
	 */
	public void drawGrid(
		DC aDC,
		SelectionInfo aSelectionInfo)
	{
		// The grid is gated only by m_bPaintable, not m_bVisible. Grid visibility is applied
		// through the segment counts set in initGridAndTicks, so a hidden axis can still show its
		// grid.
		if (m_bPaintable)
		{
			// Minor grid is painted first, so the major grid ends up on top.
			m_minorGridInfo.draw(aDC, aSelectionInfo);
			m_majorGridInfo.draw(aDC, aSelectionInfo);
		}

	}

	/**
	 * Draws the labels and the title.
	 * @param aDC
	 *            the DC being used.
	 * @param aSelectionInfo
	 *            the selection info object.
	 */
	public void drawLabels(
		DC aDC,
		SelectionInfo aSelectionInfo)
	{
		if (m_bVisible && m_bLabelsVisible && m_bLabelsPaintable)
		{
			int nLevels = getAxisLabelLevelCount();
			for (int iLevel = 0; iLevel < nLevels; iLevel++)
			{
				getAxisLabelLevelInfo(iLevel).draw(aDC, aSelectionInfo);
			}
		}

		// paint title
		if (isTitleInfo())
		{
			m_titleInfo.draw(aDC, aSelectionInfo);
		}
	}

	/**
	 * Returns the axis label level info with the given index.
	 * @param index
	 *            the index of the level info to return.
	 * @return the axis label level info with the given index.
	 */
	public AxisLabelLevelInfo getAxisLabelLevelInfo(int index)
	{
		// Checked only when assertions are enabled; otherwise a bad index goes straight to the
		// array.
		assert (index>=0 && index<getAxisLabelLevelCount());
		return ((AxisLabelLevelInfo)m_labelLevels.getObject(index));
	}

	/**
	 * Returns the count of label levels which produced during the last
	 * layout.
	 * @return count of label levels after the last layout.
	 */
	public int getAxisLabelLevelCount()
	{
		return m_labelLevels.getSize();
	}

	/**
	 * Returns the ordinate axis line info object at the specified index.
	 * @param index
	 *            the index.
	 * @return the ordinate axis line info object.
	 */
	AxisLineInfo getAxisLineInfo(int index)
	{
		return ((AxisLineInfo)m_axisLineInfos.getObject(index));
	}

	/**
	 * Returns the number of axis line info objects which produced during the
	 * last layout.
	 * @return the number of axis line info objects.
	 */
	int getAxisLineInfoCount()
	{
		// m_axisLineInfos is null whenever the axis has no axis lines.
		return m_axisLineInfos == null ? 0 : m_axisLineInfos.getSize();
	}

	/**
	 * Returns the height of the labels in twips.
	 * @return the height of the labels in twips.
	 */
	public int getFontHeight()
	{
		return getLabels().getFont().getHeightTwips();
	}

	/**
	 * Adjusts the insets rectangle.
	 * @param aDC
	 *            the DC being used.
	 * @param labelRegion
	 *            the insets rectangle to be adjusted.
	 */
	public void getInsets(
		DC aDC,
		Rect labelRegion)
	{
		if (m_bVisible && m_bLabelsVisible)
		{
			int offset = getLabelOffset(aDC);
			if (m_bVerticalForTickLabels)
			{
				int dx = 0;
				int dy = 0;
				int levels = getAxisLabelLevelCount();
				while (levels-- > 0)
				{
					Point pt = getAxisLabelLevelInfo(levels).m_maxSize;
					// Vertical labels stack their levels side by side, so widths add up with one
					// offset per level. Example: sizes (40,12) and (30,10) with offset 8 give
					// dx=86, dy=22.
					dx += pt.x + offset;
					dy += pt.y;
				}
				int insets = dx;
				insets = adjustInsetsForIntersection(insets);
				int vertInsets = dy;
				vertInsets = m_delegate.adjustInsetsForVertical(vertInsets);
				// labelRegion holds inset sizes, not coordinates. Math.max keeps the largest
				// demand when several axes share the same rectangle.
				if (m_bLabelsSwitched)
				{
					labelRegion.right = Math.max(
						labelRegion.right,
						insets);
				}
				else
				{
					labelRegion.left = Math.max(
						labelRegion.left,
						insets);
				}
				labelRegion.top = Math.max(labelRegion.top, vertInsets);
				labelRegion.bottom = Math.max(
					labelRegion.bottom,
					vertInsets);
			}
			else
			{
				int dx = 0;
				int dy = 0;
				int levels = getAxisLabelLevelCount();
				while (levels-- > 0)
				{
					Point pt = getAxisLabelLevelInfo(levels).m_maxSize;
					// Horizontal labels stack their levels top to bottom, so heights add up with
					// one offset per level.
					dx += pt.x;
					dy += pt.y + offset;
				}
				int insets = dy;
				insets = adjustInsetsForIntersection(insets);
				int horzInsets = dx;
				horzInsets = m_delegate.adjustInsetsForHorizontal(horzInsets);
				if (m_bLabelsSwitched)
				{
					labelRegion.top = Math.max(
						labelRegion.top,
						insets);
				}
				else
				{
					labelRegion.bottom = Math.max(
						labelRegion.bottom,
						insets);
				}
				labelRegion.left = Math.max(labelRegion.left, horzInsets);
				labelRegion.right = Math.max(
					labelRegion.right,
					horzInsets);
			}
		}
	}

	/**
	 * Returns the offset from the label contents and the axis.
	 * @param aDC
	 *            the DC being used.
	 * @return the offset from the label contents and the axis.
	 */
	public int getLabelOffset(DC aDC)
	{
		int fontHeight = getFontHeight();
		int labelOffset;
		if (m_bVerticalForTickLabels)
		{
			// shorter offset for vertical labels
			fontHeight = (fontHeight * 65) / 100;
		}
		else
		{
			fontHeight = (fontHeight * 80) / 100;
		}
		labelOffset = aDC.twips2DeviceY(fontHeight);
		return labelOffset;
	}

	/**
	 * Returns the tick label position of the axis.
	 * @return the tick label position of the axis
	 */
	public short getLabelPositionType()
	{
		return m_axis.getMajorTick().getLabelPosition();
	}

	/**
	 * Computes the label position for outside placement.
	 * @param aDstPt the destination point.
	 */
	public void getLabelPositionOuter(Point aDstPt)
	{
		// must be overridden in appropriate sub-class
		assert(false);
	}

	/**
	 * Returns the axis's labels object.
	 * @return the axis's labels.
	 */
	public Label getLabels()
	{
		return m_axis.getLabels();
	}

	/**
	 * Returns the last axis label level info object from the array.
	 * @return the last axis label level info object from the array.
	 */
	public AxisLabelLevelInfo getLastAxisLabelLevelInfo()
	{
		// Requires at least one level; with none the index becomes -1.
		return getAxisLabelLevelInfo(getAxisLabelLevelCount() - 1);
	}

	/**
	 * Returns the axis length in 2D units.
	 * @return the axis length in 2D units.
	 */
	public int getLength2D()
	{
		if (m_bVerticalForTickLabels)
		{
			// The orientation comes from m_bVerticalForTickLabels; the sign follows the order of
			// the segment endpoints.
			return m_segment.y2 - m_segment.y1;
		}

		return m_segment.x2 - m_segment.x1;
	}

	/**
	 * Returns the main axis label info object from the collection, which is
	 * the first label level.
	 * @return the main axis label info object.
	 */
	public AxisLabelLevelInfo getMainAxisLabelLevelInfo()
	{
		// Requires at least one label level.
		return getAxisLabelLevelInfo(0);
	}

	/**
	 * Returns the count of the major grid.
	 * @return the count of the major grid.
	 */
	public int getMajorGridCount()
	{
		return m_majorGridInfo.getSegmentCount();
	}

	/**
	 * Returns a segment of the major grid.
	 * @param aSegIndex
	 *            the segment index.
	 * @return a segment of the major grid.
	 */
	public Segment getMajorGridSegment(int aSegIndex)
	{
		return m_majorGridInfo.getSegment(aSegIndex);
	}

	/**
	 * Returns the count of the major ticks.
	 * @return the count of the major ticks.
	 */
	public int getMajorTickCount()
	{
		return m_majorTickInfo.getSegmentCount();
	}

	/**
	 * Returns a segment of the major axis ticks.
	 * @param aSegIndex
	 *            the segment index.
	 * @return a segment of the major ticks.
	 */
	public Segment getMajorTickSegment(int aSegIndex)
	{
		return m_majorTickInfo.getSegment(aSegIndex);
	}

	/**
	 * Returns the count of the minor grid.
	 * @return the count of the minor grid.
	 */
	public int getMinorGridCount()
	{
		return m_minorGridInfo.getSegmentCount();
	}

	/**
	 * Returns a segment of the minor grid.
	 * @param aSegIndex
	 *            the segment index.
	 * @return a segment of the minor grid.
	 */
	public Segment getMinorGridSegment(int aSegIndex)
	{
		return m_minorGridInfo.getSegment(aSegIndex);
	}

	/**
	 * Returns the count of the minor ticks.
	 * @return the count of the minor ticks.
	 */
	public int getMinorTickCount()
	{
		return m_minorTickInfo.getSegmentCount();
	}

	/**
	 * Returns a segment of the minor axis ticks.
	 * @param aSegIndex
	 *            the segment index.
	 * @return a segment of the minor ticks.
	 */
	public Segment getMinorTickSegment(int aSegIndex)
	{
		return m_minorTickInfo.getSegment(aSegIndex);
	}

	/**
	 * Returns the number of segments per grid line.
	 * @return the number of segments per grid line.
	 */
	public int getNumSegmentsPerGridLine()
	{
		return 1;
	}

	/**
	 * Computes tick coordinates for cartesian axes.
	 * @param aTickPt
	 *            the start point.
	 * @param aLabelPt
	 *            the end point.
	 * @param aTickIndex
	 *            the index of the tick.
	 * @param aTickLen
	 *            the length of the tick.
	 * @param aTickStyle
	 *            the style of the tick.
	 */
	public void getTickCoordinatesCartesian(
		Point aTickPt,
		Point aLabelPt,
		int aTickIndex,
		int aTickLen,
		short aTickStyle)
	{
		// help vars
		int startX = aTickPt.x;
		int startY = aTickPt.y;
		int endX = startX;
		int endY = startY;

		if (m_bVerticalForTickLabels)
		{
			// ticks and labels are vertical
			switch (aTickStyle)
			{
				case 2 :
					if (m_bTickSwitched)
					{
						endX += aTickLen;
					}
					else
					{
						startX -= aTickLen;
					}
					break;

				case 1 :
					if (m_bTickSwitched)
					{
						startX -= aTickLen;
					}
					else
					{
						endX += aTickLen;
					}
					break;

				case 3 :

					startX -= aTickLen;
					endX += aTickLen;
					break;

				default :
					// nothing to do
			}
		}
		else
		{
			// ticks and labels are horizontal
			switch (aTickStyle)
			{
				case 2 :
					if (m_bTickSwitched)
					{
						endY -= aTickLen;
					}
					else
					{
						startY += aTickLen;
					}
					break;

				case 1 :
					if (m_bTickSwitched)
					{
						startY += aTickLen;
					}
					else
					{
						endY -= aTickLen;
					}
					break;

				case 3 :

					endY -= aTickLen;
					startY += aTickLen;
					break;

				default :
					// nothing to do
			}
		}

		// output points
		aTickPt.set(startX, endY);
		aLabelPt.set(endX, startY);

		if (m_bVisible && m_bLabelsVisible && isMultipleLevels())
		{
			// compute coordinates of the tick label 
			int labelPos = getLabelPositionType();
			int labelLevel;
			// Index 0, and any index past m_lineItems, falls back to the last label level.
			// m_lineItems is non-null here only if initLabels ran after the current level count
			// was set, because isMultipleLevels() allocates it there.
			if (aTickIndex != 0 && aTickIndex < m_lineItems.length)
			{
				labelLevel = m_lineItems[aTickIndex];
			}
			else
			{
				labelLevel = getAxisLabelLevelCount() - 1;
			}
			AxisLabelLevelInfo labelLevelInfo =
				getAxisLabelLevelInfo(labelLevel);
			// Position 0 never reaches this switch, because isLabelsVisibleForInit turns 0 into
			// m_bLabelsVisible=false.
			switch (labelPos)
			{
				// Both points are first moved to the outer position. The adjustment is then
				// measured from the already moved aTickPt and uses the labels-switched flag, while
				// case 3 measures from the unmoved start point and uses the tick-switched flag.
				case 1 :
				case 2 :

					// switch to outer position
					getLabelPositionOuter(aTickPt);
					getLabelPositionOuter(aLabelPt);
					labelLevelInfo.adjustMultipleLevelTickCoordinates(
						aTickPt,
						aLabelPt,
						aTickPt.x,
						aTickPt.y,
						m_bLabelsSwitched);
					break;

				case 3 :

					// adjust relative to the original tick point
					labelLevelInfo.adjustMultipleLevelTickCoordinates(
						aTickPt,
						aLabelPt,
						startX,
						startY,
						m_bTickSwitched);
					break;

				default :

					assert false;
					break;
			}
		}
	}

	/**
	 * Returns the length of ticks in device units.
	 * @param aDC
	 *            the DC being used.
	 * @param aMajorTick
	 *            true if major tick, false - otherwise.
	 * @return the length of ticks in device units.
	 */
	public int getTickLength(
		DC aDC,
		boolean aMajorTick)
	{
		// tick length is fontsize*20%|30%
		int fontHeight = getFontHeight();
		int tickLen;
		if (aMajorTick)
		{
			// A 200-twip font gives 60 twips for major ticks and 40 twips for minor ticks before
			// conversion to device units.
			tickLen = (fontHeight * 30) / 100;
		}
		else
		{
			tickLen = (fontHeight * 20) / 100;
		}
		return aDC.twips2DeviceY(tickLen);
	}

	/**
	 * Initializes the axis flags.
	 */
	public void init()
	{
		// preInit must run before this, because isLabelsVisibleForInit reads m_axis. The other
		// flags depend on the subclass implementations.
		m_bVisible = isVisibleForInit();
		m_bPaintable = isPaintableForInit();

		m_bLabelsVisible = isLabelsVisibleForInit();

		m_bReversed = isReverseOrderForInit();

		m_bVertical = isVerticalForInit();
		m_bVerticalForTickLabels = isVerticalForTickLabelsForInit();

		m_bTickSwitched = isTickSwitchedForInit();
		m_bLabelsSwitched = isLabelsSwitchedForInit();

		m_bLabelsPaintable = isLabelsPaintableForInit();
		m_bCrossBetween = isCrossBetweenForInit();
	}

	/**
	 * Called before layout considering initializing format scale labels font.
	 * @param aDC
	 *            the DC being used.
	 */
	public void initScale(DC aDC)
	{
		// The label font is selected before the delegate initializes the scale, so the delegate
		// runs with that font active.
		m_painter.selectFontForLayout(aDC, getLabels());
		m_delegate.initScale(aDC);
	}

	/**
	 * Checks auto orientation.
	 * @return true if auto orientation is used.
	 */
	public boolean isCalculateAutoOrientation()
	{
		return false;
	}

	/**
	 * Returns paintable flag for the init method.
	 * @return true if the labels are paintable.
	 */
	public boolean isLabelsPaintableForInit()
	{
		return true;
	}

	/**
	 * Returns visible flag for the init method.
	 * @return true if the labels are visible.
	 */
	public boolean isLabelsVisibleForInit()
	{
		return getLabelPositionType() != 0;
	}

	/**
	 * Returns multiple levels status
	 * @return true if the axis has multiple label level 
	 */
	public boolean isMultipleLevels()
	{
		return getAxisLabelLevelCount() > 1;
	}

	/**
	 * Returns paintable flag for the init method.
	 * @return true if the axis is paintable.
	 */
	public boolean isPaintableForInit()
	{
		return true;
	}

	/**
	 * Indicates whether or not ticks should be visible. Considers whether the
	 * axis itself is visible or not.
	 * @param aMajor
	 *            <code>true</code> to query major tick marks, and
	 *            <code>false</code> to query minor tick marks.
	 * @return <code>true</code> to indicate that tick marks should be
	 *         visible.
	 */
	public boolean isTicksVisible(boolean aMajor)
	{

		Tick tick = aMajor
			? m_axis.getMajorTick()
			: m_axis.getMinorTick();
		return m_bVisible && tick.isVisible();
	}

	/**
	 * Layouts the axis.
	 * @param aDC
	 *            the DC being used.
	 */
	public void layout(DC aDC)
	{
		// Grid, tick and label layout depend on the counts prepared by initGridAndTicks and
		// initLabels.
		layoutAxisLines(aDC);
		layoutMajorGridAndTicks(aDC);
		layoutMinorGridAndTicks(aDC);
		layoutLabels(aDC, false);
		if (isTitleInfo())
		{
			m_titleInfo.layout(aDC);
		}
	}

	/**
	 * Layouts labels of all label levels.
	 * @param aDC
	 *            the DC being used.
	 * @param aLayoutDataOnly
	 *            true if layout data only might be done.
	 */
	public void layoutLabels(
		DC aDC,
		boolean aLayoutDataOnly)
	{
		if (m_bVisible && m_bLabelsVisible)
		{

			// set selected font
			m_painter.selectFontForLayout(aDC, getLabels());

			int nLevels = getAxisLabelLevelCount();
			for (int iLevel = 0; iLevel < nLevels; iLevel++)
			{
				getAxisLabelLevelInfo(iLevel).layout(aDC, aLayoutDataOnly);
			}
		}
	}

	/**
	 * Called during initialization to free the old axis info dependent data for
	 * reuse.
	 * @param aAxis
	 *            the new parent axis.
	 */
	public void preInit(Axis aAxis)
	{
		// m_axis and m_scale must be set before the grid, tick and axis-line infos are rebound,
		// since initAxisLines reads m_axis.
		m_axis = aAxis;
		m_scale = m_axis.getScale();

		// init grid and ticks
		m_majorGridInfo.preInit(m_axis.getMajorGrid());
		m_majorTickInfo.preInit(m_axis);
		m_minorGridInfo.preInit(m_axis.getMinorGrid());
		m_minorTickInfo.preInit(m_axis);

		// init axisline
		initAxisLines();
	}

	/**
	 * Verification of axis line info objects count.
	 */
	void initAxisLines()
	{
		int axisLineCount = m_axis.getAxisLineCount();
		if (axisLineCount > 0)
		{
			if (m_axisLineInfos == null)
			{
				m_axisLineInfos = new ObjectArray(AxisLineInfo.class);
			}

			// ensure the number of axis line info objects is correct
			int oldCount = getAxisLineInfoCount();
			if (oldCount != axisLineCount)
			{
				// Existing info objects keep their indexes, and only the newly added slots get
				// fresh objects. Every remaining object is then rebound to the current axis line
				// by preInit.
				m_axisLineInfos.setSize(axisLineCount, true);
				for (int axisLineIndex = oldCount; axisLineIndex < axisLineCount; axisLineIndex++)
				{
					m_axisLineInfos.setObject(axisLineIndex, new AxisLineInfo(this));
				}
			}
			for (int axisLineIndex = 0; axisLineIndex < axisLineCount; axisLineIndex++)
			{
				getAxisLineInfo(axisLineIndex).preInit(
					m_axis.getAxisLine(axisLineIndex));
			}
		}
		else if (m_axisLineInfos != null)
		{
			// With no axis lines the array is dropped, and getAxisLineInfoCount then reports 0
			// through its null check.
			m_axisLineInfos.clear();
			m_axisLineInfos = null;
		}
	}

	/**
	 * Initializes grid and ticks. Amount and location of ticks is preset
	 * before layout!
	 */
	void initGridAndTicks()
	{
		int majCount = m_scale.getTickCountForLayout(true);
		int minCount = m_scale.getTickCountForLayout(false);

		// init grid & tick
		int nSegmentsPerGridLine = getNumSegmentsPerGridLine();

		// init major grid
		boolean visible = m_axis.getMajorGrid().isVisible();
		// Hidden grids or ticks get zero segments, which the layout and draw code treat as nothing
		// to do. Example: 5 major ticks with 2 segments per line give 10 major grid segments.
		m_majorGridInfo.init(visible ? majCount * nSegmentsPerGridLine : 0);

		// init major ticks
		visible = isTicksVisible(true);
		m_majorTickInfo.init(visible ? majCount : 0);

		// init minor grid
		visible = m_axis.getMinorGrid().isVisible();
		m_minorGridInfo.init(
			visible ? minCount * nSegmentsPerGridLine : 0);

		// init minor ticks
		visible = isTicksVisible(false);
		m_minorTickInfo.init(visible ? minCount : 0);
	}

	/**
	 * Initializes the label levels from the layout counts of the scale.
	 */
	void initLabels()
	{
		int nLevels = m_scale.getLevelCountForLayout();
		// The level count is still set when the labels are hidden; each level is then initialized
		// with zero labels.
		int nLabels = (m_bVisible && m_bLabelsVisible)
			? m_scale.getLabelCountForLayout()
			: 0;

		setAxisLabelLevelCount(nLevels);
		
		// memory labels array if multiple levels labels
		boolean bMultipleLevels = isMultipleLevels();
		if (bMultipleLevels)
		{
			// A reused array keeps its old contents; it is only reallocated when the label count
			// changes.
			if (m_lineItems == null || m_lineItems.length != nLabels)
			{
				m_lineItems = new int[nLabels];
			}
		}
		else
		{
			m_lineItems = null;
		}
		
		for (int iLevel = 0; iLevel < nLevels; iLevel++)
		{
			getAxisLabelLevelInfo(iLevel).init(iLevel, nLabels);
		}

		if (bMultipleLevels)
		{
			// initialize division spans
			for (int iLevel = 1; iLevel < nLevels; iLevel++)
			{
				getAxisLabelLevelInfo(iLevel).initMultipleLevelDivisionSpan();
			}
		}
	}

	/**
	 * Sets the new label levels count.
	 * @param nLevels
	 *            the new label levels count.
	 */
	void setAxisLabelLevelCount(int nLevels)
	{
		int nOldLevels = getAxisLabelLevelCount();
		if (nOldLevels != nLevels)
		{
			m_labelLevels.setSize(nLevels, true);
			// Existing level objects are kept, and only new slots get fresh objects.
			for (int iLevel = nOldLevels; iLevel < nLevels; iLevel++)
			{
				m_labelLevels.setObject(iLevel, new AxisLabelLevelInfo(this));
			}
		}
	}

	/**
	 * Indicates whether or not to use the label gap.
	 * @return true to indicate that to use the label gap.
	 */
	boolean usesLabelGap()
	{
		return true;
	}

	/**
	 * Checks whether the axis has the title or not.
	 * @return true if the title exists.
	 */
	private boolean isTitleInfo()
	{
		return m_titleInfo != null;
	}

	/**
	 * Layouts major grid and ticks.
	 * @param aDC
	 *            the DC being used.
	 */
	private void layoutMajorGridAndTicks(DC aDC)
	{
		int nSegmentsPerGridLine = getNumSegmentsPerGridLine();

		// Grid segment counts include every segment of a line, so dividing gives the number of
		// lines.
		int nGridCount = getMajorGridCount() / nSegmentsPerGridLine;
		int nTickCount = getMajorTickCount();

		// The loop writes indexes up to the larger count into every enabled array. When both grid
		// and ticks are on, they must hold the same number of lines, which initGridAndTicks
		// ensures by sizing both from the same tick count.
		boolean bGrid = nGridCount > 0;
		boolean bTick = nTickCount > 0;
		boolean bDoubleSegment = nSegmentsPerGridLine == 2;

		if (bGrid || bTick)
		{
			Tick tick = m_axis.getMajorTick();

			// claim two global points
			Point pt1 = m_painter.getGlobalPoint();
			Point pt2 = m_painter.getGlobalPoint();

			// get tick length
			int tickLen = getTickLength(aDC, true);
			short tickStyle = tick.getStyle();

			int nCount = Math.max(nGridCount, nTickCount);

			// grid & ticks coordinates
			for (int i = 0; i < nCount; i++)
			{
				int iTick = m_scale.getTickIndexFromLayoutIndex(i, true);
				if (bGrid)
				{
					getGridCoordinates(pt1, pt2, iTick, true, true);
					getMajorGridSegment(i).set(pt1, pt2);
					if (bDoubleSegment)
					{
						// get coordinates outside the opposite axis
						getGridCoordinates(pt1, pt2, iTick, false, true);
						// With two segments per line, the outside segments sit after all inside
						// ones. With 5 lines, inside segments go to 0..4 and outside to 5..9.
						getMajorGridSegment(nGridCount + i).set(pt1, pt2);
					}
				}

				if (bTick)
				{
					getTickCoordinates(pt1, pt2, iTick, tickLen, tickStyle, true);
					getMajorTickSegment(i).set(pt1, pt2);
				}
			}

			// release two global points
			m_painter.releaseGlobalPoints(2);
		}
	}

	/**
	 * Layouts minor grid and ticks.
	 * @param aDC
	 *            the DC being used.
	 */
	private void layoutMinorGridAndTicks(DC aDC)
	{
		int nSegmentsPerGridLine = getNumSegmentsPerGridLine();

		int nGridCount = getMinorGridCount() / nSegmentsPerGridLine;
		int nTickCount = getMinorTickCount();

		boolean bGrid = nGridCount > 0;
		boolean bTick = nTickCount > 0;
		boolean bDoubleSegment = nSegmentsPerGridLine == 2;

		if (bTick || bGrid)
		{
			Tick tick = m_axis.getMinorTick();

			// claim two global points
			Point pt1 = m_painter.getGlobalPoint();
			Point pt2 = m_painter.getGlobalPoint();

			// get tick length
			int tickLen = getTickLength(aDC, false);
			short tickStyle = tick.getStyle();

			int nCount = Math.max(nGridCount, nTickCount);

			// grid & ticks coordinates
			for (int i = 0; i < nCount; i++)
			{
				int iTick = m_scale.getTickIndexFromLayoutIndex(i, false);
				if (bGrid)
				{
					getGridCoordinates(pt1, pt2, iTick, true, false);
					getMinorGridSegment(i).set(pt1, pt2);
					if (bDoubleSegment)
					{
						// get coordinates outside the opposite axis
						getGridCoordinates(pt1, pt2, iTick, false, false);
						// Outside minor grid segments follow all inside ones, as in the major
						// layout.
						getMinorGridSegment(nGridCount + i).set(pt1, pt2);
					}
				}

				if (bTick)
				{
					getTickCoordinates(pt1, pt2, iTick, tickLen, tickStyle, false);

					// set segment
					getMinorTickSegment(i).set(pt1, pt2);
				}
			}

			// release two global points
			m_painter.releaseGlobalPoints(2);
		}
	}

	/**
	 * Layouts ordinate axis lines.
	 * @param aDC
	 *            the DC being used.
	 */
	private void layoutAxisLines(DC aDC)
	{
		int nLines = getAxisLineInfoCount();
		if (nLines > 0)
		{
			// init axis line info
			int nSegmentsPerGridLine = getNumSegmentsPerGridLine();
			boolean bDoubleSegment = nSegmentsPerGridLine == 2;

			// claim two global points
			Point pt1 = m_painter.getGlobalPoint();
			Point pt2 = m_painter.getGlobalPoint();

			for (int iLine = 0; iLine < nLines; iLine++)
			{
				// obtain axisLineInfo object
				AxisLineInfo lineInfo = getAxisLineInfo(iLine);
				// Each line gets one segment, or two when an outside part is also laid out.
				lineInfo.init(nSegmentsPerGridLine);
				double plotValue = lineInfo.m_axisLine.getPlotValue();
				
				// get coordinates inside the opposite axis
				getAxisLineCoordinates(pt1, pt2, plotValue, true);
				lineInfo.getSegment(0).set(pt1, pt2);
				if (bDoubleSegment)
				{
					// get coordinates outside the opposite axis
					getAxisLineCoordinates(pt1, pt2, plotValue, false);
					lineInfo.getSegment(1).set(pt1, pt2);
				}
			}

			// release two global points
			m_painter.releaseGlobalPoints(2);
		}
	}

	/** {@inheritDoc}
	 */
	public Draggable createSelectionDraggable(Mouser aMouser)
	{
		// no dragging
		return null;
	}

	/** {@inheritDoc}
	 */
	public void delete()
	{
		m_axis.delete();
	}

	/** {@inheritDoc}
	 */
	public void getAPISelectionParams(int[] aParams)
	{
		aParams[0] = m_axis.getType();
		aParams[1] = m_axis.getIndex();
	}

	/** {@inheritDoc}
	 */
	public Format getSelectedFormat()
	{
		return m_axis.getFormat();
	}

	/** {@inheritDoc}
	 */
	public Object getSelectedItem()
	{
		return m_axis;
	}

	/** {@inheritDoc}
	 */
	public String getSelectedTip()
	{
		return m_delegate.getSelectedTip();
	}

	/** {@inheritDoc}
	 */
	public short getSelectedType()
	{
		return 5;
	}

	/** {@inheritDoc}
	 */
	public void getSelectionRgn(Rgn aRgn)
	{
		SelectionInfo.getSelRgn4Line(aRgn, m_segment, true, true);
	}

	/** {@inheritDoc}
	 */
	public boolean isSelectionDraggable()
	{
		return false;
	}

	/** {@inheritDoc}
	 */
	public boolean isSelectionPaintable()
	{
		return m_bVisible;
	}

	/** {@inheritDoc}
	 */
	public void setSelectedFormat(Format aFormat) throws F1Exception
	{
		m_axis.setFormat(aFormat);
	}

	/** Pointer to the axis object in model. */
	public Axis m_axis;

	/** The scale reading axis data. */
	public Scale m_scale;

	/** The painter object. */
	public Painter m_painter;

	/** The delegate. */
	public AxisInfoDelegate m_delegate;

	/** The title info object used to paint the axis title. */
	public AxisTitleInfo m_titleInfo;

	/** The area which is responsible for the axis selection. */
	public Segment m_segment;

	/** Visibility flag of the axis. */
	public boolean m_bVisible;

	/** Paintable flag of the axis. */
	public boolean m_bPaintable;

	/** Reverse flag of the axis. */
	public boolean m_bReversed;

	/** Switch flag of tick marks. */
	public boolean m_bTickSwitched;

	/** Switch flag of tick labels. */
	public boolean m_bLabelsSwitched;

	/** Visibility flag of the labels. */
	public boolean m_bLabelsVisible;

	/** Paintable flag of the labels. */
	public boolean m_bLabelsPaintable;

	/** Orientation flag of the axis. */
	public boolean m_bVertical;

	/** Orientation flag of the tick labels. */
	public boolean m_bVerticalForTickLabels;

	/** "Cross between" flag of the axis. */
	public boolean m_bCrossBetween;

	/** Helper array for translating tick index into level index. */
	int[] m_lineItems;

	/** The major grid info object. */
	private LineArrayInfo m_majorGridInfo;

	/** The minor grid info object. */
	private LineArrayInfo m_minorGridInfo;

	/** The major tick info object. */
	private LineArrayInfo m_majorTickInfo;

	/** The minor tick info object. */
	private LineArrayInfo m_minorTickInfo;

	/** The array of label info objects. */
	private ObjectArray m_labelLevels;

	/** The array of ordinate axis line info objects. */
	private ObjectArray m_axisLineInfos;
}
