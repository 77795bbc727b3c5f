/*
 * Computes the 2D pixel geometry of one axis within an axes group. Subclasses map values and
 * categories to positions along the axis, and this class turns those positions into endpoints for
 * ticks, grid lines and axis lines and into anchor points for labels and the title. Grid and axis
 * lines span the adjacent axis's segment, found through the shared AxesInfo, while ticks and
 * on-axis labels start from this axis's own segment. The ForInit methods read settings from the
 * axis and scale during layout setup, and a Y2 axis counts its ticks or labels as paintable only
 * when they are switched differently from the Y axis.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Segment;

abstract class AxisInfo extends AxisInfoBase {

    /**
     * Owning group layout. It supplies the axes rectangle, the adjacent axis and this axis's role
     * as X, Y or Y2.
     */
    AxesInfo m_axesInfo;

    AxisInfo(AxesInfo axesInfo) {
        super(axesInfo.m_painter);
        m_axesInfo = axesInfo;
    }

    /**
     * The inset moves only for label position type 3 on a non-Y2 axis. It shifts by the gap
     * between an end of the adjacent segment and the intersection point, and which end is used
     * depends on orientation and tick switching. For example, a vertical axis that is not
     * switched, with inset 20, adjacent x1 of 100 and intersection 160, gives 20 + (100 - 160) =
     * -40.
     */
    public int adjustInsetsForIntersection(int nInset) {
        switch (this.getLabelPositionType()) {
            case 3:
                if (!m_axesInfo.isY2Info(this)) {
                    AxisInfo adjacentAxisInfo = this.getAdjacentAxisInfo();
                    int nPointOfIntersection = adjacentAxisInfo.getPointOfIntersection();
                    if (m_bVertical)
                        if (m_bTickSwitched)
                            nInset = nPointOfIntersection - (adjacentAxisInfo.m_segment.x2 - nInset);
                        else
                            nInset += adjacentAxisInfo.m_segment.x1 - nPointOfIntersection;
                    else if (m_bTickSwitched)
                        nInset += adjacentAxisInfo.m_segment.y1 - nPointOfIntersection;
                    else
                        nInset = nPointOfIntersection - (adjacentAxisInfo.m_segment.y2 - nInset);
                }
                break;
        }
        return nInset;
    }

    public Segment createSegment() {
        return new Segment();
    }

    public AxisTitleInfo createTitleInfo() {
        return new AxisTitleInfo(this);
    }

    /**
     * An axis line at a value is placed like a grid line: the value becomes a point on this axis,
     * and the line spans across the adjacent axis's segment.
     */
    public void getAxisLineCoordinates(Point start, Point end, double dAxisLineValue, boolean bFront3D) {
        assert (bFront3D);
        int nPointOfAxisLine = this.getPointOfValueForAxisLine(dAxisLineValue);
        this.getGridCoordinates(start, end, nPointOfAxisLine);
    }

    public void getGridCoordinates(Point start, Point end, int nIndexCat, boolean bFront3D, boolean bGetAdjacent) {
        assert (bFront3D);
        int nPoint = this.getPointOfValueForTick(nIndexCat, bGetAdjacent);
        this.getGridCoordinates(start, end, nPoint);
    }

    /**
     * For a vertical axis the line is horizontal at y = nPoint, running from the adjacent
     * segment's x1 to x2. For a horizontal axis it is vertical at x = nPoint, running from y1 to
     * y2.
     */
    private void getGridCoordinates(Point start, Point end, int nPoint) {
        Segment segment;
        segment = this.getAdjacentSegment();
        if (m_bVertical) {
            start.x = segment.x1;
            end.x = segment.x2;
            end.y = nPoint;
            start.y = nPoint;
        } else {
            end.x = nPoint;
            start.x = nPoint;
            start.y = segment.y1;
            end.y = segment.y2;
        }
    }

    /**
     * The coordinate along the axis comes from the label position. The cross coordinate is the
     * outer edge of the axes rectangle for types 1 and 2, or the axis line itself for type 3. Any
     * other type trips the assertion and leaves the cross coordinate as passed in.
     */
    public void getLabelCoordinates(Point labelAnchorPoint, int nIndexCat, int totalSlices) {
        int nPoint = this.getPointOfValueForLabel(nIndexCat, totalSlices);
        if (m_bVertical)
            labelAnchorPoint.y = nPoint;
        else labelAnchorPoint.x = nPoint;
        switch (this.getLabelPositionType()) {
            case 1:
            case 2:
                this.getLabelPositionOuter(labelAnchorPoint);
                break;
            case 3:
                if (m_bVertical)
                    labelAnchorPoint.x = m_segment.x1;
                else labelAnchorPoint.y = m_segment.y1;
                break;
            default:
                assert (false);
                break;
        }
    }

    /**
     * Vertical axes put labels at the left edge, or at the right when labels are switched.
     * Horizontal axes put them at the bottom, or at the top when switched.
     */
    public void getLabelPositionOuter(Point labelAnchorPoint) {
        Rectangle axesRect = m_axesInfo.m_axesRect;
        if (m_bVertical)
            labelAnchorPoint.x = m_bLabelsSwitched ? axesRect.right() : axesRect.x;
        else labelAnchorPoint.y = m_bLabelsSwitched ? axesRect.y : axesRect.bottom();
    }

    /**
     * The tick starts on this axis's line at the tick's point, and getTickCoordinatesCartesian
     * then sets the end from the length and style.
     */
    public void getTickCoordinates(Point start, Point end, int nIndexCat, int nLength, short sStyle, boolean bFront3D) {
        int nPoint = this.getPointOfValueForTick(nIndexCat, bFront3D);
        if (m_bVertical) {
            start.x = m_segment.x1;
            start.y = nPoint;
        } else {
            start.x = nPoint;
            start.y = m_segment.y1;
        }
        this.getTickCoordinatesCartesian(start, end, nIndexCat, nLength, sStyle);
    }

    /**
     * The title sits nSpace outside the axes group's bounds on the tick side and is centred along
     * the axis. For example, a vertical axis with y1 of 50 and a 2D length of 300 gets y = 50 +
     * 150 = 200.
     */
    public void getTitleCoordinates(DC dc, Point titleAnchorPoint) {
        int nSpace = m_titleInfo.getOffsetFromLabels(dc);
        if (m_bVertical) {
            titleAnchorPoint.x = m_bTickSwitched ? m_axesInfo.right() + nSpace : m_axesInfo.x - nSpace;
            titleAnchorPoint.y = m_segment.y1 + this.getLength2D() / 2;
        } else {
            titleAnchorPoint.x = m_segment.x1 + this.getLength2D() / 2;
            titleAnchorPoint.y = m_bTickSwitched ? m_axesInfo.y - nSpace : m_axesInfo.bottom() + nSpace;
        }
    }

    public boolean isCrossBetweenForInit() {
        return m_scale.doCrossBetween();
    }

    /**
     * A Y2 axis paints its labels only when they are switched differently from the Y axis labels,
     * so labels on the same side leave the Y2 labels out. Every other axis paints them.
     */
    public boolean isLabelsPaintableForInit() {
        if (m_axesInfo.isY2Info(this))
            return this.isLabelsSwitchedForInit() != m_axesInfo.m_infoY.isLabelsSwitchedForInit();
        else return true;
    }

    public boolean isLabelsSwitchedForInit() {
        return m_axesInfo.isLabelsSwitched(this);
    }

    /**
     * The same side rule as for labels, applied to tick switching.
     */
    public boolean isPaintableForInit() {
        if (m_axesInfo.isY2Info(this))
            return this.isTickSwitchedForInit() != m_axesInfo.m_infoY.isTickSwitchedForInit();
        else return true;
    }

    public boolean isReverseOrderForInit() {
        return m_scale.isReverseOrder();
    }

    public boolean isTickSwitchedForInit() {
        return m_axesInfo.isTickSwitched(this);
    }

    /**
     * With several axes groups, only the outer X axes show a title: the first group's when its
     * ticks are switched, the last group's when they are not, and middle groups never. A single
     * group, or a non-X axis, always shows it.
     */
    public boolean isTitleViewable() {
        if (m_axesInfo.isXInfo(this)) {
            AxisPlotInfo axisPlotInfo = this.getAxisPlotInfo();
            int nNumAxesInfo = axisPlotInfo.getAxesInfoCount();
            if (nNumAxesInfo > 1) {
                int i = m_axesInfo.getIndex();
                if (i == 0) {
                    if (this.m_bTickSwitched)
                        return true;
                    {
                        return false;
                    }
                }
                if (i == nNumAxesInfo - 1) {
                    if (this.m_bTickSwitched)
                        return false;
                    {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    public boolean isVerticalForInit() {
        return m_axis.isVertical();
    }

    public boolean isVerticalForTickLabelsForInit() {
        return m_axis.isVertical();
    }

    /**
     * An X axis also needs the adjacent axis's isShowAdjacentForLayout to be true.
     */
    public boolean isVisibleForInit() {
        boolean isVisible = m_axis.isVisible();
        if (isVisible && m_axesInfo.isXInfo(this))
            isVisible = this.getAdjacentAxisInfo().m_axis.isShowAdjacentForLayout();
        return isVisible;
    }

    abstract int getLengthOfDivision(double dDivision);

    abstract int getNumTrendLinePoints();

    abstract int getPointOfDivision(double dDivision);

    abstract int getPointOfIntersection();

    abstract int getPointOfValue(double dLabel, boolean bAdjacent);

    abstract int getPointOfValueForLabel(int nIndexCat, int totalSlices);

    abstract int getPointOfValueForTick(int nIndexCategory, boolean bAdjacent);

    abstract int getPointOfValueForAxisLine(double dValue);

    AxisPlotInfo getAxisPlotInfo() {
        return m_axesInfo.getAxisPlotInfo();
    }

    private AxisInfo getAdjacentAxisInfo() {
        return m_axesInfo.getAdjacentAxisInfo(this);
    }

    private Segment getAdjacentSegment() {
        AxisInfo adjacentAxisInfo = this.getAdjacentAxisInfo();
        return adjacentAxisInfo.m_segment;
    }
}
