/*
 * Keeps the screen segments of one chart line, paints them with the line's pen, hit-tests them and
 * serves as the line's Selectable. preInit must supply the Line before drawing or querying
 * visibility, since those read it through getLine. Each layout pass calls init with the segment
 * count and then set for each index from 0 upward; in polyline mode set also appends points, so
 * the polyline matches the segments only when that order holds. Selection answers come from an
 * optional delegate Selectable when one is installed, and otherwise from this object with its
 * resource tip ID and selection type.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Polyline;
import com.f1j.impl.paint.Rgn;
import com.f1j.impl.paint.Segment;
import com.f1j.util.F1Exception;
import com.f1j.util.ObjectArray;

public class LineArrayInfo implements Selectable
{

	public Painter m_painter;

	private Line m_line;

	/**
	 * Receives getAPISelectionParams calls; every setSelectable call sets it, unlike m_selectable.
	 */
	private Selectable m_selectable4Params;

	private Selectable m_selectable;

	private short m_sSelectionType;

	protected boolean m_bSelectMiddle;

	protected boolean m_bSelectEnds;

	private int m_iResourceTipID;

	protected ObjectArray m_segments;

	/**
	 * Non-null only in polyline mode; isPaintAsPolyline tests this field rather than a separate
	 * flag.
	 */
	private Polyline m_polyLine;

	public LineArrayInfo(Painter painter)
	{
		this(painter, Segment.class);
	}

	public LineArrayInfo(Painter painter, Class segmentsClass)
	{
		m_painter = painter;
		m_segments = new ObjectArray(segmentsClass);
	}

	public LineArrayInfo(Painter painter, int resourceTipID, short selectionType,
			boolean selectMiddle, boolean selectEnds)
	{
		this(painter, Segment.class, resourceTipID, selectionType, selectMiddle, selectEnds);
	}

	public LineArrayInfo(Painter painter, Class segmentClass, int resourceTipID, short selectionType,
			boolean selectMiddle, boolean selectEnds)
	{
		this(painter, segmentClass);
		m_iResourceTipID = resourceTipID;
		m_sSelectionType = selectionType;
		m_bSelectMiddle = selectMiddle;
		m_bSelectEnds = selectEnds;
	}

	public Segment getSegment(int index)
	{
		return (Segment) m_segments.getObject(index);
	}

	public void selectPen(DC dc)
	{
		dc.setPen(getLine().getLineStyle());
	}

	public int getSegmentCount()
	{
		return m_segments.getSize();
	}

	public void clear()
	{
		m_segments.clear();
	}

	void checkSelectionAPI(SelectionInfo selInfo)
	{
		selInfo.checkAPISelection(getSelectable());
	}

	/**
	 * A null DC means hit-testing rather than painting: in API mode the check is delegated,
	 * otherwise the first segment containing the point at selInfo.m_x, m_y wins and the search
	 * stops.
	 */
	void draw(DC dc, SelectionInfo selInfo)
	{
		if (dc == null)
		{
			if (selInfo.isAPIMode())
				checkSelectionAPI(selInfo);
			else if (isVisible())
			{
				for (int i = 0, size = getSegmentCount(); i < size; i++)
				{
					if (getSegment(i).contains(selInfo.m_x, selInfo.m_y))
					{
						selInfo.setNewSelectable(getSelectable());
						return;
					}
				}
			}
		}
		else if (isVisible())
		{
			selectPen(dc);
			// Polyline mode draws the points gathered by set in one call; otherwise each segment
			// is drawn on its own.
			if (isPaintAsPolyline())
			{
				dc.polyLine(m_polyLine.xpoints, m_polyLine.ypoints, m_polyLine.npoints);
			}
			else
			{
				for (int i = 0, size = getSegmentCount(); i < size; i++)
					dc.drawSegment(getSegment(i));
			}
		}
	}

	Line getLine()
	{
		return m_line;
	}

	/**
	 * With forParamsOnly true only the parameter source changes, so tip, type and getSelectable
	 * still answer from this object.
	 */
	void setSelectable(Selectable selectable, boolean forParamsOnly)
	{
		m_selectable4Params = selectable;
		if (!forParamsOnly)
			m_selectable = selectable;
	}

	void preInit(Line line)
	{
		m_line = line;
	}

	void init(int newSegmentCount)
	{
		int segmentCount = getSegmentCount();
		if (segmentCount != newSegmentCount)
		{
			// Growing keeps the existing segments and fills only the new slots from the old count
			// upward; shrinking leaves the remaining objects in place.
			m_segments.setSize(newSegmentCount, true);
			for (int i = segmentCount; i < newSegmentCount; i++)
				m_segments.setObject(i, new Segment());
		}
		// Resets the point count so the following set calls rebuild the polyline from the start.
		if (isPaintAsPolyline())
			m_polyLine.npoints = 0;
	}

	boolean isVisible()
	{
		return getLine().isVisible();
	}

	void set(int index, int x1, int y1, int x2, int y2)
	{
		getSegment(index).set(x1, y1, x2, y2);
		if (isPaintAsPolyline())
		{
			// Only the first segment adds its start point and every segment adds its end, so
			// segments 0 to 2 yield four points, which matches the segments when consecutive ones
			// share endpoints.
			if (index == 0)
				m_polyLine.addPoint(x1, y1);
			m_polyLine.addPoint(x2, y2);
		}
	}

	/**
	 * Turning the mode on keeps an existing Polyline and its points; turning it off drops it.
	 */
	protected void setPaintAsPolyline(boolean paintAsPolyline)
	{
		if (paintAsPolyline)
		{
			if (m_polyLine == null)
				m_polyLine = new Polyline();
		}
		else
			m_polyLine = null;
	}

	private final boolean isPaintAsPolyline()
	{
		return m_polyLine != null;
	}

	protected Selectable getSelectable()
	{
		return (m_selectable != null) ? m_selectable : this;
	}

	/*
	 * ---------------------------- Selectable methods
	 * ---------------------------------------
	 */

	public Draggable createSelectionDraggable(Mouser mouser)
	{
		return null;
	}

	public void delete()
	{
		getLine().delete();
	}

	public void getAPISelectionParams(int[] params)
	{
		if (m_selectable4Params != null)
			m_selectable4Params.getAPISelectionParams(params);
	}

	/**
	 * Adds each segment's selection region to rgn, last segment first, using the middle and end
	 * flags given at construction.
	 */
	public void getSelectionRgn(Rgn rgn)
	{
		for (int i = getSegmentCount(); i-- > 0;)
		{
			SelectionInfo.getSelRgn4Line(rgn, getSegment(i), m_bSelectMiddle, m_bSelectEnds);
		}
	}

	public Format getSelectedFormat()
	{
		return getLine().getFormat();
	}

	public Object getSelectedItem()
	{
		return getLine();
	}

	public String getSelectedTip()
	{
		return (m_selectable == null) ? m_painter.getRscString(m_iResourceTipID) : m_selectable
				.getSelectedTip();
	}

	public short getSelectedType()
	{
		return (m_selectable == null) ? m_sSelectionType : m_selectable.getSelectedType();
	}

	public boolean isSelectionDraggable()
	{
		return false;
	}

	public boolean isSelectionPaintable()
	{
		return isVisible();
	}

	public void setSelectedFormat(Format format)
		throws F1Exception
	{
		getLine().setFormat(format);
	}
}
