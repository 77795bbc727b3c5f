/*
 * Maps category positions to pixels on a category axis, delegating the division arithmetic to
 * CategoryAxisInfoDelegate. When m_bCrossBetween is set, values and single labels land midway
 * between division lines; otherwise they land on them.
 */
package com.f1j.chart;

class CategoryAxisInfo extends AxisInfo {

    CategoryAxisInfo(AxesInfo axesInfo) {
        super(axesInfo);
    }

    @Override
    public boolean checkType(short axisType) {
        // Accepts axis type codes 0 or 2 only.
        return axisType == 0 || axisType == 2;
    }

    @Override
    public AxisInfoDelegate createDelegate() {
        return new CategoryAxisInfoDelegate(this);
    }

    // Auto orientation by default.
    @Override
    public boolean isCalculateAutoOrientation() {
        // Orientation is computed only for axes whose tick labels are not vertical.
        return !m_bVerticalForTickLabels;
    }

    @Override
    int getLengthOfDivision(double dOnX) {
        // Pixel distance from category dOnX to the next category.
        return getCategoryAxisInfoDelegate().getLengthOfDivisions2D(dOnX, 1);
    }

    @Override
    int getNumTrendLinePoints() {
        // Uses one trend-line point per pixel of a category division.
        return getLengthOfDivision(0);
    }

    @Override
    int getPointOfDivision(double dOnX) {
        return getCategoryAxisInfoDelegate().getPointOfDivision2D(dOnX);
    }

    @Override
    int getPointOfIntersection() {
        return getPointOfDivision(m_scale.getIntersectionForLayout());
    }

    @Override
    int getPointOfValue(double dOnX, boolean bForGridLines) {
        if (m_bCrossBetween) {
            // Center of labels is on the dividing line between values
            return getMidPointOfDivisions(dOnX, 1);
        }
        return getPointOfDivision(dOnX);
    }

    @Override
    int getPointOfValueForLabel(int nSlice, int totalSlices) {
        // A single slice is positioned like a value; multi-slice labels span totalSlices divisions
        // and require cross-between.
        if (totalSlices == 1) {
            return getPointOfValue(nSlice, true);
        } else {
            assert (m_bCrossBetween);
            return getMidPointOfDivisions(nSlice, totalSlices);
        }
    }

    @Override
    int getPointOfValueForTick(int nSlice, boolean forAxis) {
        assert (forAxis);
        return getPointOfDivision(nSlice);
    }

    @Override
    int getPointOfValueForAxisLine(double dOnX) {
        if (m_bCrossBetween) {
            // Only exact half positions are centered; for example, 2.5 becomes the midpoint of
            // divisions 2 and 3, while 2.0 or 2.3 map straight through getPointOfDivision.
            int dOnX1 = (int)dOnX;
            if ((double) dOnX1 + .5 == dOnX)
                return getMidPointOfDivisions(dOnX1, 1);
        }
        return getPointOfDivision(dOnX);
    }

    private CategoryAxisInfoDelegate getCategoryAxisInfoDelegate() {
        return (CategoryAxisInfoDelegate)m_delegate;
    }

    private int getMidPointOfDivisions(double nSlice, int totalSlices) {
        // Adding one pixel before halving rounds up; for example, 100 and 131 give (100 + 131 +
        // 1)/2 = 116.
        int gap = m_bVerticalForTickLabels ? m_painter.getOnePixelY() : m_painter.getOnePixelX();
        // Round
        int iPt = (getPointOfDivision(nSlice) + getPointOfDivision(nSlice + totalSlices) + gap) / 2;
        return iPt;
    }

}
