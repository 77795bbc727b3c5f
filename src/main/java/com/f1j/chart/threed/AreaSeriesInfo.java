package com.f1j.chart.threed;

import com.f1j.chart.Painter;
import com.f1j.chart.PlotValue;
import com.f1j.chart.PlotValues;
import com.f1j.chart.SelectionInfo;
import com.f1j.chart.Series;
import com.f1j.chart.threed.paint.Area;
import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.Point;
import com.f1j.chart.threed.paint.Solid;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rgn;

/**
 * Lays out a 3-D area series as one block: its outline runs forward along the values and back
 * along their bases, and is extruded over the series' depth.
 */
class AreaSeriesInfo extends AxisSeriesInfo {
    AreaSeriesInfo(Painter painter) {
        super(painter);
    }

    public boolean checkType(Series series)
    {
        return series.getType() == 2;
    }

    public Polygon getImageMapPolygon(int nIndex)
    {
        return getSolid(0).getFirstViewableDevicePolygon();
    }

    public int getImageMapPolygonCount()
    {
        // the whole area is one polygon
        return 1;
    }

    public boolean isImageMapForDataPoints()
    {
        return false;
    }

    public void layout(DC dc)
    {
        AxisInfo xAxisInfo = getXAxisInfo();
        AxisInfo yAxisInfo = getYAxisInfo();
        PlotValues values = getPlotValues();
        final int nSize = getSize();

        AreaPoints areaPoints = getAxisPlotInfo().getAreaPoints();
        // Two vertices per point: one on the value edge, one on the base edge.
        areaPoints.init(nSize * getVerticesPerDataPoint(), true);
        Point position = areaPoints.getZCoordinates();
        computeZCoordinates(position);

        boolean bLabels = false;
        // value edge forwards from 0, base edge backwards from 2n-1
        for (int j = 0, k = nSize * 2 - 1; j < nSize; j++, k--)
        {
            PlotValue value = values.getValue(j);
            float x = xAxisInfo.getPointOfValue(value.getXValue(), false);
            float y = yAxisInfo.getPointOfValue(value.getYValue(), false);
            float yBase = yAxisInfo.getPointOfValue(value.getExtraValue(), false);
            areaPoints.setPoint(j, x, y);
            areaPoints.setPoint(k, x, yBase);
            bLabels |= layoutAreaLabel(dc, position, x, (y + yBase) / 2, j);
        }

        if (xAxisInfo.m_bReversed)
            areaPoints.finish(false);
        areaPoints.createBlock(true);
        finishLayout(dc, areaPoints, bLabels);
    }

    Solid createSolid()
    {
        return new Area();
    }

    /**
     * Builds the area block from the outline, places it in the draw order and, if any label was
     * laid out, the labels in front of it.
     */
    void finishLayout(DC dc, AreaPoints areaPoints, boolean bLabels)
    {
        Area area = (Area) getSolid(0);
        area.set(dc, areaPoints.getPointArray(), areaPoints.getPointCount(), areaPoints.getBlock());
        area.calculateViewDistance(dc, (short) 0);
        getAxisPlotInfo().addToDrawOrder(area);
        finishLayoutAreaLabels(area, bLabels);
    }

    int getNumSolidsPerSeries()
    {
        return 1;
    }

    short getVerticesPerDataPoint()
    {
        return 2;
    }

    public void getSelectionRgn(Rgn rgn)
    {
        getSelectionRgn4DataPoint(rgn, 0);
    }

    public void getSelectionRgn4DataPoint(Rgn rgn, int pointIndex)
    {
        // the whole area stands for each of its points
        Polygon poly = getSolid(0).getFirstViewableDevicePolygon();
        if (poly != null)
            SelectionInfo.getSelRgn4Polygon(rgn, poly);
    }
}
