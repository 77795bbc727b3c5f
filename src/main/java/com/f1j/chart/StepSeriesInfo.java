/*
 * Builds and hit-tests the outline of a stepped area series. layout fills the shared m_polygon
 * with four vertices per data point, and getImageMapPolygon later reads the top-edge vertices back
 * from it, so layout must run before any image-map lookup. Each point becomes a flat step: its
 * left edge meets the previous step's right edge, its top is at the Y value and its bottom is at
 * the extra value.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;

class StepSeriesInfo extends AreaSeriesInfo {
    StepSeriesInfo(Painter paint) {
        super(paint);
    }

    @Override
    public boolean checkType(Series series) {
        return series.getType() == 3;
    }

    @Override
    public Polygon getImageMapPolygon(int pointIndex) {
        // The top edge of point i sits at indices 2i and 2i+1, so a zero-height rectangle across
        // that step, grown vertically by m_iY72, gives a clickable band; the shared rectangle is
        // released only after the polygon has been built from it.
        Rectangle rectangle1 = this.m_painter.getGlobalRectangle();
        int startX = this.m_polygon.xpoints[2 * pointIndex + 0];
        int endX = this.m_polygon.xpoints[2 * pointIndex + 1];
        int topY = this.m_polygon.ypoints[2 * pointIndex + 0];
        rectangle1.setBounds(Math.min(startX, endX), topY, Math.abs(endX - startX), 0);
        rectangle1.grow(0, this.m_painter.m_iY72);
        Polygon polygon1 = rectangle1.createPolygon();
        this.m_painter.releaseGlobalRectangle();
        return polygon1;
    }

    @Override
    public void layout(DC dC) {
        AxisInfo xAxisInfo = getXAxisInfo();
        AxisInfo yAxisInfo = getYAxisInfo();
        PlotValues plotValues = getPlotValues();
        // There are two front vertices per point, and back starts at the last index, 4n-1; with 2
        // points front fills 0..3 left to right and back fills 7,6 then 5,4, so the outline runs
        // along the tops and returns along the bottoms.
        int frontCount = getSize() * 2;
        int pointIndex = 0;
        // the front indices trace the top edge, the back indices trace the bottom edge in reverse
        int back = frontCount * 2 - 1;
        int previousRight = 0;
        boolean xValueScale = getChart().isXValueScale();

        for (int front = 0; front < frontCount; front += 2) {
            PlotValue plotValue = plotValues.getValue(pointIndex);
            double xValue = plotValue.getXValue();
            int left;
            int right;
            if (xValueScale) {
                // On a value scale the first step starts at the division for 0.0, and each later
                // step starts where the previous one ended.
                left = pointIndex == 0 ? xAxisInfo.getPointOfDivision(0.0) : previousRight;
                right = xAxisInfo.getPointOfValue(xValue, false);
            } else {
                // On a category scale each step spans one division, from xValue to xValue + 1.
                left = pointIndex == 0 ? xAxisInfo.getPointOfDivision(xValue) : previousRight;
                right = xAxisInfo.getPointOfDivision(xValue + 1.0);
            }
            int labelX = (left + right) * 50 / 100;

            int top = yAxisInfo.getPointOfValue(plotValue.getYValue(), false);
            int bottom = yAxisInfo.getPointOfValue(plotValue.getExtraValue(), false);

            int labelY = (top + bottom) * 50 / 100;
            this.m_polygon.xpoints[front + 0] = left;
            this.m_polygon.xpoints[back - 0] = left;
            this.m_polygon.xpoints[front + 1] = right;
            this.m_polygon.xpoints[back - 1] = right;
            this.m_polygon.ypoints[front + 0] = top;
            this.m_polygon.ypoints[front + 1] = top;
            this.m_polygon.ypoints[back - 0] = bottom;
            this.m_polygon.ypoints[back - 1] = bottom;
            getPointLabelInfo(pointIndex).layoutCentered(dC, labelX, labelY);
            previousRight = right;
            back -= 2;
            pointIndex++;
        }
    }

    @Override
    short getVerticesPerDataPoint() {
        return 4;
    }
}
