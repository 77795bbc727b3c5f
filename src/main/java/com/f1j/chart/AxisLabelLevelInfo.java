package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.FormatBuffer;

/**
 * Layout, hit-testing and drawing of one level of an axis's tick labels.
 * <p>
 * The main level (0) has a label for each layout index of the scale. A further level groups the
 * main labels: a group starts where the scale holds a value on that level, and its label is
 * centred on the divisions it spans. Levels stack outward from the axis, each one label offset
 * beyond the one inside it.
 * @see AxisInfoBase
 */
public class AxisLabelLevelInfo
{

	/**
	 * Inits the object for the given axis info.
	 * @param axisInfo the axis info the labels belong to.
	 */
	public AxisLabelLevelInfo(AxisInfoBase axisInfo)
	{
		m_axisInfo = axisInfo;
		m_maxSize = new Point();
	}

	/**
	 * Sets the level up for a layout.
	 * @param level the index of the level.
	 * @param nLabels the number of labels on the main level.
	 */
	void init(int level, int nLabels)
	{
		m_level = level;
		m_nLayoutLabels = nLabels;
		m_maxSize.set(0, 0);

		// the spans of a further level are counted by initMultipleLevelDivisionSpan
		setLabelCount(level == 0 ? nLabels : 0);
		for (int i = 0; i < m_nLabels; i++)
		{
			m_start[i] = i;
			m_span[i] = 1;
		}
	}

	/**
	 * Groups the main labels into the labels of this further level, and marks on the axis the
	 * layout index where each group starts, so its tick reaches out to this level.
	 */
	void initMultipleLevelDivisionSpan()
	{
		int[] lineItems = m_axisInfo.m_lineItems;
		if (m_level == 1)
		{
			// the array is kept from the last layout
			for (int i = 0; i < lineItems.length; i++)
				lineItems[i] = 0;
		}

		int count = 0;
		for (int i = 0; i < m_nLayoutLabels; i++)
		{
			if (isGroupStart(i))
				count++;
		}
		setLabelCount(count);

		int label = -1;
		for (int i = 0; i < m_nLayoutLabels; i++)
		{
			if (isGroupStart(i))
			{
				label++;
				m_start[label] = i;
				m_span[label] = 0;
				lineItems[i] = Math.max(lineItems[i], m_level);
			}
			m_span[label]++;
		}
	}

	/**
	 * Measures the labels of the level and places them beside the axis.
	 * @param aDC the DC being used; the label font is selected.
	 * @param aLayoutDataOnly true if only the sizes are wanted, to fit the scale.
	 */
	void layout(DC aDC, boolean aLayoutDataOnly)
	{
		ScaleImpl scale = (ScaleImpl)m_axisInfo.m_scale;
		AxisInfoDelegate delegate = m_axisInfo.m_delegate;
		Painter painter = m_axisInfo.m_painter;

		TextStyleInfo textStyleInfo = new TextStyleInfo(m_axisInfo.getLabels().getTextStyle());
		delegate.initTextStyleInfo(textStyleInfo);

		m_maxSize.set(0, 0);
		m_offset = getOffsetFromAxis(aDC);

		Point anchor = painter.getGlobalPoint();
		Rectangle maxRect = painter.getGlobalRectangle();
		for (int i = 0; i < m_nLabels; i++)
		{
			int valueIndex = scale.getLabelIndexFromLayoutIndex(m_start[i]);
			int valueSpan = getValueSpan(scale, i, valueIndex);

			FormatBuffer text = m_texts[i];
			text.clear();
			scale.valueToBufferForLayout(m_level, valueIndex, text);

			// the text's own size, then kept within the room the label may take
			Rectangle rect = m_rects[i];
			rect.setBounds(0, 0, 0, 0);
			if (text.getLength() > 0)
			{
				delegate.getLabelSize(aDC, rect, valueIndex, valueSpan, textStyleInfo, text);
				delegate.sizeLabelMax(maxRect, rect, valueIndex, valueSpan);
				rect.width = Math.min(rect.width, maxRect.width);
				rect.height = Math.min(rect.height, maxRect.height);
			}
			m_maxSize.x = Math.max(m_maxSize.x, rect.width);
			m_maxSize.y = Math.max(m_maxSize.y, rect.height);

			// a label of the main level stands at its value, a group label across its span
			m_axisInfo.getLabelCoordinates(anchor, valueIndex, m_level == 0 ? 1 : valueSpan);
			place(rect, anchor);
		}
		painter.releaseGlobalRectangle();
		painter.releaseGlobalPoint();
	}

	/**
	 * Draws the labels, or hit-tests them when no DC is given; a hit selects the axis.
	 * @param aDC the DC being used.
	 * @param aSelectionInfo the selection info object.
	 */
	void draw(DC aDC, SelectionInfo aSelectionInfo)
	{
		if (aDC == null)
		{
			// the axis answers an API selection itself
			if (!aSelectionInfo.isAPIMode() && contains(aSelectionInfo.m_x, aSelectionInfo.m_y))
				aSelectionInfo.setNewSelectable(m_axisInfo);
			return;
		}

		Label labels = m_axisInfo.getLabels();
		m_axisInfo.m_painter.selectFontForPaint(aDC, labels);
		for (int i = 0; i < m_nLabels; i++)
		{
			if (m_texts[i].getLength() > 0)
				aDC.drawText(m_texts[i], m_rects[i], labels.getTextStyle());
		}
	}

	/**
	 * Adds the labels to the rectangle the plot paints.
	 * @param aPlotPaintRect the paint rectangle.
	 */
	void add2PlotPaintRect(Rectangle aPlotPaintRect)
	{
		for (int i = 0; i < m_nLabels; i++)
		{
			if (!m_rects[i].isEmpty())
				aPlotPaintRect.add(m_rects[i]);
		}
	}

	/**
	 * Makes a tick between two groups of this level reach from the reference point across the
	 * labels out to the outer edge of this level.
	 * @param aTickPt the start of the tick.
	 * @param aLabelPt the end of the tick.
	 * @param x the reference point's x.
	 * @param y the reference point's y.
	 * @param aSwitched true if the labels stand on the other side.
	 */
	void adjustMultipleLevelTickCoordinates(
		Point aTickPt,
		Point aLabelPt,
		int x,
		int y,
		boolean aSwitched)
	{
		if (m_axisInfo.m_bVerticalForTickLabels)
		{
			int extent = m_offset + m_maxSize.x;
			aTickPt.x = x;
			aLabelPt.x = aSwitched ? x + extent : x - extent;
		}
		else
		{
			int extent = m_offset + m_maxSize.y;
			aTickPt.y = y;
			aLabelPt.y = aSwitched ? y - extent : y + extent;
		}
	}

	/**
	 * Returns the smallest gap along the axis between two neighbouring labels of the last layout.
	 * @return the smallest gap, negative where labels overlap, or Integer.MAX_VALUE with fewer
	 *         than two labels.
	 */
	int getMinLabelGap()
	{
		int gap = Integer.MAX_VALUE;
		Rectangle last = null;
		for (int i = 0; i < m_nLabels; i++)
		{
			Rectangle rect = m_rects[i];
			if (m_texts[i].getLength() == 0)
				continue;
			if (last != null)
			{
				gap = Math.min(gap, m_axisInfo.m_bVerticalForTickLabels
					? rect.getYDistanceFromRectangle(last)
					: rect.getXDistanceFromRectangle(last));
			}
			last = rect;
		}
		return gap;
	}

	/**
	 * Checks whether a label of the level holds the point.
	 */
	private boolean contains(int x, int y)
	{
		for (int i = 0; i < m_nLabels; i++)
		{
			if (m_texts[i].getLength() > 0 && m_rects[i].contains(x, y))
				return true;
		}
		return false;
	}

	/**
	 * The distance from the anchor on the axis to this level's labels: a label offset for each
	 * level out to this one, and the size across the axis of each level inside it.
	 */
	private int getOffsetFromAxis(DC aDC)
	{
		int labelOffset = m_axisInfo.getLabelOffset(aDC);
		int offset = labelOffset;
		for (int iLevel = 0; iLevel < m_level; iLevel++)
		{
			Point size = m_axisInfo.getAxisLabelLevelInfo(iLevel).m_maxSize;
			offset += labelOffset + (m_axisInfo.m_bVerticalForTickLabels ? size.x : size.y);
		}
		return offset;
	}

	/**
	 * The number of scale values from the label to the next label of the level, at least one.
	 */
	private int getValueSpan(ScaleImpl scale, int label, int valueIndex)
	{
		int end = m_start[label] + m_span[label];
		int endIndex = end < m_nLayoutLabels
			? scale.getLabelIndexFromLayoutIndex(end)
			: valueIndex + (m_level == 0 ? 1 : m_span[label]);
		return Math.max(1, endIndex - valueIndex);
	}

	/**
	 * A group of a further level starts on the first label and wherever the level holds a value.
	 */
	private boolean isGroupStart(int layoutIndex)
	{
		ScaleImpl scale = (ScaleImpl)m_axisInfo.m_scale;
		return layoutIndex == 0
			|| scale.getValue(m_level, scale.getLabelIndexFromLayoutIndex(layoutIndex)) != null;
	}

	/**
	 * Places the label beside the anchor, on the side of the labels: centred along the axis, the
	 * level's offset away from it.
	 */
	private void place(Rectangle rect, Point anchor)
	{
		if (m_axisInfo.m_bVerticalForTickLabels)
		{
			rect.x = m_axisInfo.m_bLabelsSwitched
				? anchor.x + m_offset
				: anchor.x - m_offset - rect.width;
			rect.y = anchor.y - rect.height / 2;
		}
		else
		{
			rect.x = anchor.x - rect.width / 2;
			rect.y = m_axisInfo.m_bLabelsSwitched
				? anchor.y - m_offset - rect.height
				: anchor.y + m_offset;
		}
	}

	/**
	 * Makes room for the given number of labels, keeping the objects already made.
	 */
	private void setLabelCount(int nLabels)
	{
		if (m_rects.length < nLabels)
		{
			Rectangle[] rects = new Rectangle[nLabels];
			FormatBuffer[] texts = new FormatBuffer[nLabels];
			System.arraycopy(m_rects, 0, rects, 0, m_rects.length);
			System.arraycopy(m_texts, 0, texts, 0, m_texts.length);
			for (int i = m_rects.length; i < nLabels; i++)
			{
				rects[i] = new Rectangle();
				texts[i] = new FormatBuffer();
			}
			m_rects = rects;
			m_texts = texts;
			m_start = new int[nLabels];
			m_span = new int[nLabels];
		}
		for (int i = 0; i < nLabels; i++)
		{
			m_rects[i].setBounds(0, 0, 0, 0);
			m_texts[i].clear();
		}
		m_nLabels = nLabels;
	}

	/** The largest label of the level in the last layout: width in x, height in y. */
	public Point m_maxSize;

	/** The axis info the labels belong to. */
	private AxisInfoBase m_axisInfo;

	/** The index of the level; 0 is the main level next to the axis. */
	private int m_level;

	/** The number of labels of the level. */
	private int m_nLabels;

	/** The number of labels of the main level. */
	private int m_nLayoutLabels;

	/** The distance of the labels from their anchor in the last layout. */
	private int m_offset;

	/** The box of each label. */
	private Rectangle[] m_rects = new Rectangle[0];

	/** The text of each label. */
	private FormatBuffer[] m_texts = new FormatBuffer[0];

	/** The layout index of the main level where each label starts. */
	private int[] m_start = new int[0];

	/** The number of main labels each label spans. */
	private int[] m_span = new int[0];
}
