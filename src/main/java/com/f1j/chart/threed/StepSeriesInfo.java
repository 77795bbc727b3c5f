/*
 * Lays out a 3-D step series as one area outline with four vertices per data point. Each point
 * contributes a flat step from startX to endX at both its lower and upper y coordinates. The upper
 * and lower edges are written into opposite ends of the shared AreaPoints buffer, and that buffer
 * is then turned into a block. An area label is placed at the centre of each step.
 */
package com.f1j.chart.threed;

import com.f1j.chart.Painter;
import com.f1j.chart.PlotValue;
import com.f1j.chart.PlotValues;
import com.f1j.chart.Series;
import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.Point;

class StepSeriesInfo extends AreaSeriesInfo {

    StepSeriesInfo(Painter painter) {
        super(painter);
    }

    public boolean checkType(Series series)
    {
        // Accepts only series type code 3.
        return series.getType() == 3;
    }

    public void layout(DC dc)
    {
        AxisInfo xAxisInfo = getXAxisInfo();
        AxisInfo yAxisInfo = getYAxisInfo();
        PlotValues values = getPlotValues();

        // update axis points
        AreaPoints areaPoints = getAxisPlotInfo().getAreaPoints();

        // Reserves getSize() * 4 vertices, which is exactly the number the loop below fills.
        areaPoints.init(getSize() * getVerticesPerDataPoint(), true);
        Point position = areaPoints.getZCoordinates();
        computeZCoordinates(position);

        boolean bLabels = false;

        float middleX = 0;
        float endX = 0;
        float startX = 0;
        float minY = 0;
        float maxY = 0;

        boolean bValues = getChart().isXValueScale();

        float middleY = 0;
        // With 2 points, pointsTimesTwo is 4 and k starts at 7: point 0 writes slots 0, 1, 7 and
        // 6, and point 1 writes 2, 3, 5 and 4, so all 8 slots are filled.
        int pointsTimesTwo = getSize() * 2;
        // upper edge filled forwards from i, lower edge backwards from k
        for (int i = 0, j = 0, k = pointsTimesTwo * 2 - 1; i < pointsTimesTwo; i += 2, j++, k -= 2)
        {
            PlotValue value = values.getValue(j);

            double xValue = value.getXValue();

            // Each step after the first starts where the previous one ended, so the steps join
            // without gaps; only the first step's start comes from a division.
            if (bValues)
            {
                // update start and end once
                if (j == 0)
                    startX = xAxisInfo.getPointOfDivision(0);

                else
                    startX = endX;
                endX = xAxisInfo.getPointOfValue(xValue, false);
            }
            else
            {
                if (j == 0)
                    startX = xAxisInfo.getPointOfDivision(xValue);

                else
                    startX = endX;
                endX = xAxisInfo.getPointOfDivision(xValue + 1);
            }

            // Multiplying by 50 and dividing by 100 halves the sum, giving the step's midpoint.
            middleX = (startX + endX) * 50.0F / 100.0F;

            minY = yAxisInfo.getPointOfValue(value.getYValue(), false);
            maxY = yAxisInfo.getPointOfValue(value.getExtraValue(), false);

            // After the swap, minY holds the larger coordinate; equal values are nudged by 1E-07
            // so the step does not collapse to zero height.
            if (maxY > minY)
            {
                float temp = minY;
                minY = maxY;
                maxY = temp;
            }
            else if (maxY == minY)
                minY += 1E-07F;
            middleY = (minY + maxY) * 50.0F / 100.0F;

            areaPoints.setPoint(i, startX, minY);
            areaPoints.setPoint(i + 1, endX, minY);

            areaPoints.setPoint(k, startX, maxY);
            areaPoints.setPoint(k - 1, endX, maxY);

            bLabels |= layoutAreaLabel(dc, position, middleX,
                middleY, j);
        }
        if (xAxisInfo.m_bReversed)
            areaPoints.finish(false);

        areaPoints.createBlock(true);

        finishLayout(dc, areaPoints, bLabels);
    }

    short getVerticesPerDataPoint()
    {
        return 4;
    }
}
