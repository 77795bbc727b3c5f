package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Polyline;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;

/**
 * Layout, hit-testing and drawing of the data label of one data point. The series info places
 * the label for its chart type: centred on a point, beside it, or, for pies, around the pie. The
 * automatic centre of the label is m_iDefaultX, m_iDefaultY; a moved label keeps its offset from
 * there. A label away from its point may draw a line to it, m_polyline. The pie layout links the
 * labels of a series in the order it places them, through m_prev and m_next.
 */
public class DataLabelInfo extends LocationInfo
{
    public DataPointInfo m_dataPointInfo;
    public DataLabelImpl m_dataLabel;
    /**
     * The line from the point to the label; null when the chart draws no data label lines.
     */
    public Polyline m_polyline;
    public DataLabelInfo m_prev;
    public DataLabelInfo m_next;
    /**
     * The automatic centre of the label.
     */
    public int m_iDefaultX;
    public int m_iDefaultY;

    /**
     * A label info that only serves API selection; it has no painter.
     */
    DataLabelInfo()
    {
        super(null);
    }

    public DataLabelInfo(final Painter painter, final DataPointInfo dataPointInfo)
    {
        super(painter);
        m_dataPointInfo = dataPointInfo;
    }

    void init(final DataPointInfo dataPointInfo, final DataLabel dataLabel)
    {
        m_dataPointInfo = dataPointInfo;
        m_dataLabel = (DataLabelImpl) dataLabel;
    }

    /**
     * The line is made while the chart draws data label lines and dropped otherwise. An info made
     * for API selection lays nothing out.
     */
    void init(final DataLabel dataLabel, final boolean bInit4APISelection)
    {
        m_dataLabel = (DataLabelImpl) dataLabel;
        m_prev = null;
        m_next = null;
        if (!bInit4APISelection && m_painter.getPlot().doDataLabelLines())
        {
            if (m_polyline == null)
                m_polyline = createPolyline();
        }
        else
            m_polyline = null;
    }

    public Polyline createPolyline()
    {
        return new Polyline();
    }

    public SeriesInfo getSeriesInfo()
    {
        return m_dataPointInfo.m_seriesInfo;
    }

    protected BackDrop getBackDrop()
    {
        return m_dataLabel.getLabelImpl();
    }

    protected Label getLabel()
    {
        return m_dataLabel.getLabel();
    }

    protected Location getModelLocation()
    {
        return getLabel().getLocation();
    }

    public boolean isVisible()
    {
        return m_dataLabel != null && m_dataLabel.isVisible();
    }

    /**
     * The text is the data label's own, made from the value of its point.
     */
    FormatBuffer getLabelBuffer()
    {
        return m_dataLabel.valueToBuffer(m_painter.getGlobalBuffer());
    }

    /**
     * The position of the label, with the default of the chart type resolved.
     */
    public short getCurrentPosition()
    {
        return m_dataLabel.getStyleImpl().getPosition();
    }

    public boolean isAutoLocation()
    {
        return getModelLocation().isAutoLocation();
    }

    public boolean isPolyline()
    {
        return m_polyline != null;
    }

    /**
     * The angle the label was laid out at; only pie labels lie at an angle.
     */
    public double getAngle()
    {
        return 0;
    }

    /**
     * The point the label belongs to and its line runs to.
     */
    public int getPointX()
    {
        return m_iDefaultX;
    }

    public int getPointY()
    {
        return m_iDefaultY;
    }

    // ---------------------------------------------------------------- layout

    void computeSize(final DC dc)
    {
        computeSize(dc, false);
    }

    /**
     * Sizes the text within half the painter's width and a quarter of its height. With
     * bCurrentFonts the fonts are taken as the font manager left them.
     */
    void computeSize(final DC dc, final boolean bCurrentFonts)
    {
        if (!bCurrentFonts)
            initFontHeightLayout();
        sizeLabel(dc, m_painter.width / 2, m_painter.height / 4, getFontHeightLayout(), false, true);
    }

    /**
     * Centres the label on the point, or keeps its offset from there.
     */
    public void layoutCentered(final DC dc, final int xCenter, final int yCenter)
    {
        if (isVisible())
        {
            computeSize(dc);
            x = xCenter - halfWidth();
            y = yCenter - halfHeight();
            place(xCenter, yCenter);
        }
    }

    /**
     * Places the label beside the point at the label's position: above, below, left, right or
     * centred, iRadius away from the point's centre. Right is the default.
     */
    void layout4Point(final DC dc, final int xPoint, final int yPoint, final int iRadius)
    {
        if (isVisible())
        {
            computeSize(dc);
            final int gap = iRadius + m_painter.m_iX36;
            switch (getCurrentPosition())
            {
            case 3:
                x = xPoint - halfWidth();
                y = yPoint - halfHeight();
                break;
            case 5:
                x = xPoint - halfWidth();
                y = yPoint - gap - height;
                break;
            case 6:
                x = xPoint - halfWidth();
                y = yPoint + gap;
                break;
            case 7:
                x = xPoint - gap - width;
                y = yPoint - halfHeight();
                break;
            default:
                x = xPoint + gap;
                y = yPoint - halfHeight();
                break;
            }
            place(xPoint, yPoint);
        }
    }

    /**
     * The automatic place is kept as the default; a moved label goes to its offset from there. The
     * line then runs from the point to the label.
     */
    private void place(final int xPoint, final int yPoint)
    {
        m_iDefaultX = midX();
        m_iDefaultY = midY();
        if (isAutoLocation())
            view2Model(false);
        else
            model2View();
        layoutLine(xPoint, yPoint);
    }

    /**
     * A line from the point to the nearer side of the label; none while the label covers the
     * point.
     */
    public void layoutLine(final int xPoint, final int yPoint)
    {
        if (isPolyline())
        {
            m_polyline.npoints = 0;
            if (!contains(xPoint, yPoint))
            {
                final int xRoot = xPoint < x ? x : xPoint > right() ? right() : xPoint;
                final int yRoot = yPoint < y ? y : yPoint > bottom() ? bottom() : yPoint;
                m_polyline.setFirstSegment(xPoint, yPoint, xRoot, yRoot);
            }
        }
    }

    /**
     * Pie labels lay out around the pie; the other labels are placed by their series.
     */
    public void layout4PieBestFit(final Rectangle rect, final boolean bIsRight)
    {
    }

    public void reset(final Rectangle rect)
    {
    }

    public void layoutLine4BestFit(final boolean bIsRight)
    {
    }

    public void layoutLine4Stacked(final boolean bIsRight, final int iTop, final int iBottom,
        final Polyline polylineList)
    {
    }

    // ---------------------------------------------------------------- drawing

    public void draw(final DC dc)
    {
        if (isVisible() && m_painter.clipIntersects(this))
            drawLabel(dc);
    }

    // ---------------------------------------------------------------- Selectable

    public void getAPISelectionParams(final int[] params)
    {
        m_dataPointInfo.getAPISelectionParams(params);
    }

    public Format getSelectedFormat()
        throws F1Exception
    {
        return m_dataLabel.getFormat();
    }

    public Object getSelectedItem()
    {
        return m_dataLabel;
    }

    public String getSelectedTip()
    {
        return m_dataPointInfo.getSelectedTip(false);
    }

    public short getSelectedType()
    {
        return 12;
    }

    public boolean isSelectionDraggable()
    {
        return true;
    }

    public void setSelectedFormat(final Format format)
        throws F1Exception
    {
        m_dataLabel.setFormat(format);
    }

    public void delete()
    {
        m_dataLabel.delete();
    }
}
