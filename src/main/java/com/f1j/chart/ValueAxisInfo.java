package com.f1j.chart;

/**
 * A 2-D value axis: a value stands at its percent of the scale along the axis segment, counted
 * from the bottom of a vertical axis and from the left of a horizontal one, or from the other end
 * when the axis is reversed. Ticks and labels stand on the scale's major values.
 */
class ValueAxisInfo extends AxisInfo {

    ValueAxisInfo(AxesInfo axesInfo) {
        super(axesInfo);
    }

    @Override
    public boolean checkType(short axisType) {
        return axisType == 1;
    }

    @Override
    public AxisInfoDelegate createDelegate() {
        return new ValueAxisInfoDelegate(this);
    }

    /**
     * The length of one major unit along the axis.
     */
    @Override
    int getLengthOfDivision(double dDivision) {
        return Math.abs(getLength2D()) / Math.max(1, m_scale.getMajorDivisionsForLayout());
    }

    /**
     * A trend line over a value axis takes a point for each device unit of its length.
     */
    @Override
    int getNumTrendLinePoints() {
        return Math.abs(getLength2D());
    }

    /**
     * A division is a major value of the scale; the argument is its index.
     */
    @Override
    int getPointOfDivision(double dDivision) {
        return getPointOfValueForTick((int)dDivision, true);
    }

    @Override
    int getPointOfIntersection() {
        return getPointOfValue(m_scale.getIntersectionForLayout(), true);
    }

    /**
     * A value outside the scale is kept on the axis when bClipped is set. For example, on a
     * vertical axis from y 50 to y 250, a value at 25% of the scale stands at y 200, or at y 100
     * when the axis is reversed.
     */
    @Override
    int getPointOfValue(double dValue, boolean bClipped) {
        int iPos = (int) Math.round(m_scale.getPercentOfValue(dValue, bClipped) * Math.abs(getLength2D()));

        if (m_bVertical) {
            return m_bReversed ? m_segment.y1 + iPos : m_segment.y2 - iPos;
        }
        return m_bReversed ? m_segment.x2 - iPos : m_segment.x1 + iPos;
    }

    /**
     * A label stands on its major value; the number of slices does not apply.
     */
    @Override
    int getPointOfValueForLabel(int nIndexValue, int totalSlices) {
        return getPointOfValueForTick(nIndexValue, true);
    }

    /**
     * Major ticks stand on the scale's values, minor ticks on its minor values.
     */
    @Override
    int getPointOfValueForTick(int nIndex, boolean bMajor) {
        double value = bMajor
            ? m_scale.getValue(0, nIndex).getNumber()
            : m_scale.getMinorValues().getValue(nIndex);
        return getPointOfValue(value, true);
    }

    @Override
    int getPointOfValueForAxisLine(double dValue) {
        return getPointOfValue(dValue, true);
    }
}
