/*
 * Positions a value axis of a 3-D chart on x or y, depending on whether the axis is vertical. A
 * value is mapped to a percentage of the axis's 3-D length, measured from the min end or, when
 * reversed, back from the max end, and then kept within the axis. Divisions, ticks and labels all
 * pass through that mapping via the scale's values, and any label position that has been set
 * collapses to a single type.
 */
package com.f1j.chart.threed;

import com.f1j.chart.AxisInfoDelegate;
import com.f1j.chart.ValueAxisInfoDelegate;
import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.Facet;
import com.f1j.chart.threed.paint.Point;

class ValueAxisInfo extends AxisInfo {

    ValueAxisInfo(AxisPlotInfo axisPlotInfo) {
        super(axisPlotInfo);
    }

    public boolean checkType(short nAxisInfoType)
    {
        // Accepts only axis type code 1.
        return nAxisInfoType == 1;
    }

    public AxisInfoDelegate createDelegate()
    {
        return new ValueAxisInfoDelegate(this);
    }

    /**
     * @return Returns the labelPositionType.
     */
    public short getLabelPositionType()
    {
        // Zero passes through unchanged; every non-zero position type becomes 3.
        short labelPositionType = super.getLabelPositionType();
        // any set position type is mapped to 3 for 3-D
        return (labelPositionType != 0
            ? (short) 3
            : labelPositionType);
    }

    public boolean isTitleViewable()
    {
        return m_bVisible;
    }

    public boolean isVerticalForTickLabelsForInit()
    {
        // Tick label orientation at init follows the underlying axis's own vertical flag.
        return m_axis.isVertical();
    }

    void adjustParallelPosition(Point point, float parallelPosition)
    {
        // A vertical axis writes y; any other axis writes x.
        if (m_bVertical)
            point.y = parallelPosition;

        else
            point.x = parallelPosition;
    }

    void afterWorldPosition(boolean bRestorePosition)
    {
        // Applies only when restoring the position under perspective; if the labels are not
        // computed as vertical, labels and ticks are both switched exactly when the elevation is
        // negative and both cleared otherwise.
        if (bRestorePosition)

            if (isUsePerspective())
            {
                assert(m_bVertical);

                // switch ticks and labels when viewed from below
                if (!computeVerticalForTickLabels())
                    m_bLabelsSwitched = m_bTickSwitched = (getElevation() < 0);

            }
    }

    void checkIntersection(DC dc)
    {
    }

    Point getGridVertex2(Facet facet, boolean bOpposite)
    {
        // not sure this is correct
        return (!bOpposite && m_bVertical
                ? facet.getVertex(1)
                : facet.getVertex(3));
    }

    float getLengthOfDivision(double div)
    {
        // temp!!! not necessary
        assert(false);
        return 0;
    }

    float getMin()
    {
        Point min = getMinVertex();
        return (m_bVertical ? min.y : min.x);
    }

    float getMax()
    {
        Point max = getMaxVertex();
        return (m_bVertical ? max.y : max.x);
    }

    float getPointOfDivision(double div)
    {
        // The division is truncated to an int and treated as a major tick index.
        return getPointOfValueForTick((int)div, true);
    }

    float getPointOfIntersection()
    {
        return getPointOfValue(m_scale.getIntersectionForLayout(), true);
    }

    /**
     * @param dValue
     * @param bClipped
     * @return float
     */
    float getPointOfValue(double dValue, boolean bClipped)
    {
        // With min 0, max 200 and 25 percent, the length is 50, which gives 50, or 150 when
        // reversed; 120 percent gives 240, which bound limits to 200.
        float length = (float)(m_scale.getPercentOfValue(dValue, true) * getLength3D());

        float min = getMin();
        float max = getMax();

        length = (m_bReversed ? max - length : min + length);

        // always clipped, regardless of bClipped
        length = (float)com.f1j.math.Math.bound(min, length, max);
        return length;
    }

    float getPointOfValueForLabel(int value, int dummy)
    {
        return getPointOfValueForTick(value, true);
    }

    /**
     * getPointOfValueForTick
     * @param div (in Number() units)
     * @return
     */
    float getPointOfValueForTick(int div, boolean bMajor)
    {
        // Major ticks read the number at index div from the scale's values; minor ticks read index
        // div from the minor value list.
        double value =

            (bMajor ? m_scale.getValue(0, div).getNumber()

                : m_scale.getMinorValues().getValue(div));

        return getPointOfValue(value, true);
    }

    float getPointOfValueForAxisLine(double dValue)
    {
        return getPointOfValue(dValue, true);
    }

}
