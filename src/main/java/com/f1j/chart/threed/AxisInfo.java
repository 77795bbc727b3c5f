/*
 * Positions a 3D chart axis on one edge of the plot's world box and projects it, and points along
 * it, to 2D device coordinates for drawing tick marks, grid lines, labels and the title.
 * Subclasses supply the abstract methods that turn values, tick indexes and label indexes into
 * positions along the axis and shift a 3D point to such a position. segment2World sets the axis's
 * 3D segment from the world bounds and rotation quadrant. The coordinate methods then start from
 * that segment's first vertex or from a wall facet, shift along the axis and project through
 * m_axisPlotInfo. That object also supplies the walls, the world bounds and scratch points.
 */
package com.f1j.chart.threed;

import com.f1j.chart.AxisInfoBase;
import com.f1j.chart.PolarInfo;
import com.f1j.chart.threed.paint.Facet;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Segment;

public abstract class AxisInfo extends AxisInfoBase {

    //
    // Abstract methods and default implementations
    //

    abstract void adjustParallelPosition(com.f1j.chart.threed.paint.Point point, float division);
    /**
     * Called last in segment2World, after the 3D segment has been projected to the device.
     */
    abstract void afterWorldPosition(boolean clampHorizontal);
    abstract void checkIntersection(com.f1j.chart.threed.paint.DC dc);
    abstract com.f1j.chart.threed.paint.Point getGridVertex2(Facet topFacet, boolean doWall);
    abstract float getLengthOfDivision(double division);
    abstract float getMin();
    abstract float getMax();
    /**
     * The getPointOf* methods return positions along this axis, which axisPos3DTo2D passes to
     * adjustParallelPosition as its division argument.
     */
    abstract float getPointOfDivision(double division);
    abstract float getPointOfIntersection();
    abstract float getPointOfValue(double value, boolean clampValue);
    abstract float getPointOfValueForLabel(int index, int divisions);
    abstract float getPointOfValueForTick(int index, boolean bMajor);
    abstract float getPointOfValueForAxisLine(double value);

    @Override
    public void getAxisLineCoordinates(Point p1, Point p2, double value, boolean doWall) {
        // An axis line is drawn the same way as a grid line: the value becomes a position along
        // the axis and the shared helper spans a wall at that position.
        float pointOfValue = getPointOfValueForAxisLine(value);
        getGridCoordinates(p1, p2, pointOfValue, doWall);
    }
    @Override
    public void getGridCoordinates(Point p1, Point p2, int i, boolean doWall, boolean bMajor) {
        float pointOfValue = getPointOfValueForTick(i, bMajor);
        getGridCoordinates(p1, p2, pointOfValue, doWall);
    }
    /**
     * Both endpoints reuse one scratch point: p1 is projected before the point is overwritten with
     * the second vertex. With doWall the line starts on the primary wall's top facet, otherwise on
     * the secondary wall's front facet.
     */
    private void getGridCoordinates(Point p1, Point p2, float pointOfValue, boolean doWall)
    {
        com.f1j.chart.threed.paint.Point point = m_axisPlotInfo.getGlobalPoint();
        Facet facet = doWall ? getPrimaryWall().getTopFacet() : getSecondaryWall().getFrontFacet();

        point.set(facet.getFirstVertex());
        axisPos3DTo2D(point, p1, pointOfValue);

        com.f1j.chart.threed.paint.Point vertex2 = getGridVertex2(facet, doWall);
        point.set(vertex2);
        axisPos3DTo2D(point, p2, pointOfValue);
    }
    @Override
    public void getLabelCoordinates(Point p, int index, int divisions) {
        float pointOfValue = getPointOfValueForLabel(index, divisions);
        // Labels start from the axis's min vertex, not from a wall.
        com.f1j.chart.threed.paint.Point point = copyMinVertex();
        // Position type 1 moves the label onto the world-min edge across the axis; type 3 keeps it
        // on the axis line; when assertions are enabled, any other type fails.
        if (getLabelPositionType() == 1)
            adjustPerpendicularPositionLow(point);
        else
            assert getLabelPositionType() == 3;
        axisPos3DTo2D(point, p, pointOfValue);
    }
    @Override
    public int getLabelOffset(DC dc) {
        // The offset is the longer visible tick plus the font-based pad, so labels clear the
        // ticks.
        return (getTickOffsetFromAxis(dc) +
                getLabelOffsetFromAxis(dc));
    }
    @Override
    public void getLabelPositionOuter(Point gpt) {
        // Only one coordinate of gpt is written: x for a vertical axis, y for a horizontal one.
        // The other keeps whatever the caller put there.
        assert(isMultipleLevels() && !isUsePerspective());
        Point dpt = m_painter.getGlobalPoint();
        com.f1j.chart.threed.paint.Point point = copyMinVertex();
        adjustPerpendicularPositionLow(point);
        // only the x or y value of this point is used
        toDevice(point, dpt);
        if (m_bVertical)
            gpt.x = dpt.x;
        else
            gpt.y = dpt.y;
        m_painter.releaseGlobalPoint();
    }
    @Override
    public void getTickCoordinates(Point p1, Point p2, int i, int tickLength, short tickStyle, boolean bMajor) {
        axisPos3DTo2D(copyMinVertex(), p1, getPointOfValueForTick(i, bMajor));
        getTickCoordinatesCartesian(p1, p2, i, tickLength, tickStyle);
    }
    @Override
    public int getTickLength(DC dc, boolean bMajor) {
        // The tick length is a fixed 50 twips whether the ticks are major or minor.
        return dc.twips2DeviceX(50);
    }
    @Override
    public void getTitleCoordinates(DC dc, Point titleAnchorPoint) {
        // Borrows the painter's scratch rect and rectangle and releases both at the end.
        Rect insets = m_painter.getGlobalRect();
        Rectangle rw = m_painter.getGlobalRectangle();

        super.getInsets(dc, insets);
        m_axisPlotInfo.calculateWorldBounds(rw);

        int totalOffsetFromAxisLabels = m_titleInfo.getOffsetFromLabels(dc);

        // For labels beside the axis, the title goes outside the world bounds, on the left or on
        // the right when switched, centred on the segment's y. Example: rw.x 100, offset 20, inset
        // 5 gives x 75.
        if (m_bVerticalForTickLabels) {
            if (m_bLabelsSwitched)
                titleAnchorPoint.x = rw.right() + totalOffsetFromAxisLabels + insets.right;
            else
                titleAnchorPoint.x = rw.x - totalOffsetFromAxisLabels - insets.left;
            titleAnchorPoint.y = (m_segment.y1 + m_segment.y2) / 2;
        } else {
            // For labels below or above the axis, the title is centred on the segment's x and
            // placed past the bottom, or past the top when switched.
            titleAnchorPoint.x = (m_segment.x1 + m_segment.x2) / 2;
            if (m_bLabelsSwitched)
                titleAnchorPoint.y = rw.y - totalOffsetFromAxisLabels - insets.top;
            else
                titleAnchorPoint.y = rw.bottom() + totalOffsetFromAxisLabels + insets.bottom;
        }
        m_painter.releaseGlobalRect();
        m_painter.releaseGlobalRectangle();
    }


    //
    // Constants and virtual methods
    //

    @Override
    public int getLength2D() {
        // Taking the magnitude keeps the length non-negative whichever way the projected segment
        // runs.
        return Math.abs(super.getLength2D());
    }
    @Override
    public int getNumSegmentsPerGridLine() {
        return 2;
    }
    @Override
    public boolean isCrossBetweenForInit() {
        return m_scale.doCrossBetween();
    }
    @Override
    public boolean isLabelsSwitchedForInit() {
        // Whether labels and ticks are switched is decided by the plot info for each axis, not by
        // the axis.
        return m_axisPlotInfo.isLabelsSwitched(this);
    }
    @Override
    public boolean isReverseOrderForInit() {
        return m_scale.isReverseOrder();
    }
    @Override
    public boolean isTickSwitchedForInit() {
        return m_axisPlotInfo.isTickSwitched(this);
    }
    @Override
    public boolean isVerticalForInit() {
        return m_axis.isVertical();
    }
    @Override
    public boolean isVisibleForInit() {
        return m_axis.isVisible();
    }


    //
    // Package-private methods
    //

    boolean computeVerticalForTickLabels() {
        // The angle of the projected segment is rounded by adding 0.5 and truncating the absolute
        // value. Example: -90 becomes 89. Angles from 34 to 146 make labels sit beside the axis.
        int rotation = (int) Math.abs(PolarInfo.getAngle(m_segment.x2, m_segment.y2, m_segment.x1, m_segment.y1) + 0.5);
        m_bVerticalForTickLabels = (rotation > 33 && rotation < 147);
        assert(rotation <= 180);
        return m_bVerticalForTickLabels;
    }
    int getElevation() {
        return m_axisPlotInfo.getElevation();
    }
    float getPointBound(float pt) {
        // Bounds pt by the axis range from getMin to getMax.
        return (float) com.f1j.math.Math.bound(getMin(), pt, getMax());
    }
    int getLabelOffsetFromAxis(DC dc) {
        // The font height is in twips, as the conversion shows. The pad is 20% of it beside a
        // vertical-label axis and 30% above or below. Example: 240 gives 48 or 72 twips, truncated
        // by integer division.
        int fontHeight = getFontHeight();

        // left/right
        if (m_bVerticalForTickLabels) { // Add some pad between the labels and the axis
            fontHeight = (fontHeight * 20) / 100;
            return dc.twips2DeviceY(fontHeight);
        } else { // Top/Bottom
            fontHeight = (fontHeight * 30) / 100;
            return dc.twips2DeviceY(fontHeight);
        }
    }
    int getTickOffsetFromAxis(DC dc) {
        // Zero when neither tick kind is visible. With this class's getTickLength, both kinds are
        // 50 twips.
        return Math.max(
                isTicksVisible(true) ? getTickLength(dc, true) : 0,
                        isTicksVisible(false) ? getTickLength(dc, false) : 0);
    }
    float getLength3D() {
        final float max = getMax();
        final float min = getMin();
        // The absolute value keeps the length positive when max is below min.
        final float len = Math.abs(max - min);
        return len;
    }
    /**
     * The min vertex is the segment's first point and the max vertex is the second, as
     * segment2World sets them.
     */
    com.f1j.chart.threed.paint.Point getMinVertex() {
        return getSegment3D().getPoint1();
    }
    com.f1j.chart.threed.paint.Point getMaxVertex() {
        return getSegment3D().getPoint2();
    }
    WallInfo getPrimaryWall() {
        return m_axisPlotInfo.getPrimaryWall(this);
    }
    short getRotationQuadrant(boolean clampHorizontal) {
        return m_axisPlotInfo.getRotationQuadrant(clampHorizontal);
    }
    WallInfo getSecondaryWall() {
        return m_axisPlotInfo.getSecondaryWall(this);
    }
    com.f1j.chart.threed.paint.Segment getSegment3D() {
        // The cast relies on m_segment being the 3D Segment that createSegment returns.
        return (com.f1j.chart.threed.paint.Segment) m_segment;
    }
    boolean isUsePerspective() {
        return m_axisPlotInfo.isUsePerspective();
    }
    void segment2World(com.f1j.chart.threed.paint.DC dc, boolean clampHorizontal) {
        com.f1j.chart.threed.paint.Point min = m_axisPlotInfo.getWorldMin();
        com.f1j.chart.threed.paint.Point max = m_axisPlotInfo.getWorldMax();
        // The quadrant is always fetched with clamping on. clampHorizontal only reaches
        // afterWorldPosition.
        short rotationQuadrant = getRotationQuadrant(true);
        float x1 = 0.0f;
        float y1 = 0.0f;
        float z1 = 0.0f;
        float x2 = 0.0f;
        float y2 = 0.0f;
        float z2 = 0.0f;

        // special case for the z-axis
        if (m_axisPlotInfo.isZInfo(this)) {
            // The z axis runs from min.z to max.z at min.y. For a vertical plot it sits on max.x
            // in quadrants up to 4 and on min.x above 4.
            if (m_axisPlotInfo.m_bVertical) {
                x1 = x2 = (rotationQuadrant > 4) ? min.x : max.x;
                y1 = y2 = min.y;
            } else {
                x1 = x2 = min.x;
                y1 = y2 = min.y;
            }
            z1 = min.z;
            z2 = max.z;
        } else if (m_bVertical) { // this is the x or y axis
            // A vertical axis runs from min.y to max.y. The quadrant picks the corner: 1 or 6
            // gives (min.x, max.z), 2 or 5 gives (max.x, min.z), 3 or 8 gives (max.x, max.z), and
            // any other gives (min.x, min.z).
            y1 = min.y;
            y2 = max.y;
            switch (rotationQuadrant) {
            case 1:
            case 6:
                x1 = x2 = min.x;
                z1 = z2 = max.z;
                break;
            case 2:
            case 5:
                x1 = x2 = max.x;
                z1 = z2 = min.z;
                break;
            case 3:
            case 8:
                x1 = x2 = max.x;
                z1 = z2 = max.z;
                break;
            default:
                x1 = x2 = min.x;
                z1 = z2 = min.z;
                break;
            }
        } else {
            x1 = min.x;
            x2 = max.x;
            y1 = y2 = min.y;
            // A horizontal axis runs from min.x to max.x at min.y, at min.z for quadrants 3 to 6
            // and at max.z otherwise. For example, quadrant 2 puts it at max.z.
            if ((rotationQuadrant >= 3) && (rotationQuadrant <= 6))
                z1 = z2 = min.z;
            else
                z1 = z2 = max.z;
        }

        com.f1j.chart.threed.paint.Segment seg = getSegment3D();
        seg.set(x1, y1, z1, x2, y2, z2);

        seg.toDevice(dc);
        afterWorldPosition(clampHorizontal);
    }

    //
    // Private methods
    //

    private void adjustPerpendicularPositionLow(
            com.f1j.chart.threed.paint.Point point) {
        // The assertion excludes the z axis. The coordinate across the axis is set to the world
        // minimum: x for a vertical axis, y for a horizontal one.
        assert(!m_axisPlotInfo.isZInfo(this));
        // we know it's the x or y axis
        com.f1j.chart.threed.paint.Point min = m_axisPlotInfo.getWorldMin();
        if (m_bVertical)
            point.x = min.x;
        else
            point.y = min.y;
    }
    private void axisPos3DTo2D(com.f1j.chart.threed.paint.Point point, Point p, float division) {
        // The point is moved along the axis before projection, so the 2D result reflects the
        // shifted 3D position.
        adjustParallelPosition(point, division);
        toDevice(point, p);
    }
    private com.f1j.chart.threed.paint.Point copyMinVertex()
    {
        return m_axisPlotInfo.getGlobalPoint(getMinVertex());
    }
    private void toDevice(com.f1j.chart.threed.paint.Point point, Point p) {
        m_axisPlotInfo.toDevice(point, p);
    }


    //
    // Constructor
    //

    AxisPlotInfo m_axisPlotInfo;

    AxisInfo(AxisPlotInfo axisPlotInfo) {
        super(axisPlotInfo.m_painter); 
        m_axisPlotInfo = axisPlotInfo;
    }

    @Override
    public Segment createSegment()
    {
        // This is the 3D segment type that getSegment3D casts m_segment to.
        return new com.f1j.chart.threed.paint.Segment();
    }
    @Override
    public com.f1j.chart.AxisTitleInfo createTitleInfo()
    {
        // With no import of the base package's class, the simple name AxisTitleInfo resolves to
        // the class in this package.
        return new AxisTitleInfo(this);
    }

}
