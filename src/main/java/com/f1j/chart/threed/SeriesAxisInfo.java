/*
 * Positions the depth (series) axis of a 3-D chart along z. Its major divisions are spread evenly
 * over the axis's 3-D length, counted down from the max end, or up from the min end when the axis
 * is reversed. With cross-between, values fall midway between adjacent divisions. Any label
 * position that has been set collapses to a single type.
 */
package com.f1j.chart.threed;

import com.f1j.chart.AxisInfoDelegate;
import com.f1j.chart.CategoryAxisInfoDelegate;
import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.Facet;
import com.f1j.chart.threed.paint.Point;

class SeriesAxisInfo extends AxisInfo {

    SeriesAxisInfo(AxisPlotInfo axisPlotInfo) {
        super(axisPlotInfo);
    }

    public boolean checkType(short axisType)
    {

        // Accepts only axis type code 3.
        return axisType == 3;
    }

    public AxisInfoDelegate createDelegate()
    {
        return new CategoryAxisInfoDelegate(this);
    }

    /**
     * @return Returns the labelPositionType.
     */
    public short getLabelPositionType()
    {
        // Zero passes through unchanged; every non-zero position type becomes 1.
        short labelPositionType = super.getLabelPositionType();
        // any set position type is mapped to 1 for 3-D
        return (labelPositionType != 0
            ? (short) 1
            : labelPositionType);
    }

    public boolean isCalculateAutoOrientation()
    {
        // Auto orientation is used only when the chart enables auto-rotated 3-D axis labels, and
        // then only for labels that are not vertical.
        if (m_axisPlotInfo.getChart().getExtendedFeatures()
            .isAllowAutoRotateAxisLabels3D())
            return !m_bVerticalForTickLabels;
        return false;
    }

    public boolean isTitleViewable()
    {
        // The title counts as viewable only when both the axis and its labels are visible.
        return m_bVisible && m_bLabelsVisible;
    }

    public boolean isVerticalForTickLabelsForInit()
    {
        return true;
    }

    void adjustParallelPosition(Point point, float parallelPosition)
    {

        // Only z is written, because this axis runs along depth.
        point.z = parallelPosition;

    }

    void afterWorldPosition(boolean bRestorePosition)
    {
        if (bRestorePosition)
            if (isUsePerspective())
            {
            }
    }

    void checkIntersection(DC dc)
    {
    }

    Point getGridVertex2(Facet facet, boolean bOpposite)
    {
        return (bOpposite ? facet.getVertex(1) : facet.getVertex(3));
    }

    float getMin()
    {
        return getMinVertex().z;
    }

    float getMax()
    {
        return getMaxVertex().z;
    }

    /**
     * @param div
     * @return float
     */
    float getDivisionOffset(double div)
    {
        // Offset is the fraction div / divisions of the 3-D length; with 4 divisions and a length
        // of 100, div 1 gives 25. The division is done in double, so a zero division count yields
        // an infinite or NaN offset rather than an exception.
        int div2 = m_scale.getMajorDivisionsForLayout();
        return (float)(div * getLength3D() / div2);
    }

    float getLengthOfDivision(double div)
    {
        float point1 = getPointOfDivision(div);
        float point2 = getPointOfDivision(div + 1);
        // The absolute value keeps the length positive whether the axis is reversed or not.
        return java.lang.Math.abs(point2 - point1);
    }

    float getPointOfDivision(double div)
    {
        float offset = getDivisionOffset(div);
        // With min 0, max 100 and an offset of 25, the point is 75 when not reversed and 25 when
        // reversed.
        return (m_bReversed ? getMin() + offset : getMax() - offset);
    }

    /**
     * @return intersection
     */
    float getPointOfIntersection()
    {
        assert(false); // sholdn't be called
        return 0;
    }

    float getPointOfValue(double dValue, boolean bClipped)
    {
        // With cross-between, value 2 on a 4-division axis from 0 to 100 lies midway between
        // division 2 (50) and division 3 (25), which is 37.5.
        if (m_bCrossBetween)
            return getMidPointOfDivisions(dValue, 1);
        else
            return getPointOfDivision(dValue);
    }

    /**
     * getPointOfValueForLabel
     * @param div (in Number() units)
     * @param divs
     * @return
     */
    float getPointOfValueForLabel(int div, int divs)
    {
        // A single division uses the normal value mapping; wider labels are centred across divs
        // divisions.
        if (divs == 1)
            return getPointOfValue(div, true);
        // temp!!! not sure left middle right works, check
        assert(m_bCrossBetween);
        return getMidPointOfDivisions(div, divs);
    }

    float getPointOfValueForTick(int index, boolean bMajor)
    {
        // not reversed here
        assert(bMajor);
        return getPointOfDivision(index);
    }

    float getPointOfValueForAxisLine(double dValue)
    {
        if (m_bCrossBetween)
            if (((int)dValue) + .5 == dValue)
                return getMidPointOfDivisions((int)dValue, 1);
        return getPointOfDivision(dValue);
    }

    private float getMidPointOfDivisions(double value, int divisions)
    {
        float div1 = getPointOfDivision(value);
        float div2 = getPointOfDivision(value + divisions);
        return (div1 + div2) / 2.0F;
    }
}
