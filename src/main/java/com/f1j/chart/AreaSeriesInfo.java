package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;

/**
 * Area series drawn as one polygon: the front half of its vertices traces the values from the
 * first point to the last, the back half traces their bases back again. An area has two vertices
 * per data point; a step series, which extends this, has four.
 */
class AreaSeriesInfo extends AxisSeriesInfo {
    Polygon m_polygon = new Polygon();

    AreaSeriesInfo(Painter painter) {
        super(painter);
    }

    @Override
    public boolean checkType(Series series) {
        return series.getType() == 2;
    }

    @Override
    public void draw(DC dc) {
        // The whole area takes the series' fill and outline.
        if (m_polygon.npoints > 2) {
            selectBrush(dc, m_series);
            m_painter.selectPen(dc, m_series.getBackDrop().getLineStyle(), m_series.getAutoPaletteIndex(),
                    m_series.getAutoLineWidth());
            dc.polygon(m_polygon);
        }
    }

    /**
     * A strip across the area at the point, from its value down to its base, grown sideways by
     * m_iX72 so that it can be hit.
     */
    @Override
    public Polygon getImageMapPolygon(int pointIndex) {
        Rectangle rectangle = m_painter.getGlobalRectangle();
        int x = m_polygon.xpoints[pointIndex];
        int top = m_polygon.ypoints[pointIndex];
        int bottom = m_polygon.ypoints[m_polygon.npoints - 1 - pointIndex];
        rectangle.setBounds(x, Math.min(top, bottom), 0, Math.abs(bottom - top));
        rectangle.grow(m_painter.m_iX72, 0);
        Polygon polygon = rectangle.createPolygon();
        m_painter.releaseGlobalRectangle();
        return polygon;
    }

    @Override
    public void init(Series series) {
        super.init(series);
        int nVertices = getSize() * getVerticesPerDataPoint();
        if (m_polygon.xpoints.length < nVertices) {
            m_polygon = new Polygon(nVertices);
        }
        m_polygon.npoints = nVertices;
    }

    @Override
    public void layout(DC dc) {
        AxisInfo xAxisInfo = getXAxisInfo();
        AxisInfo yAxisInfo = getYAxisInfo();
        PlotValues plotValues = getPlotValues();
        int nPoints = getSize();
        // For 3 points the values take vertices 0, 1 and 2 and the bases 5, 4 and 3.
        for (int i = 0, back = nPoints * 2 - 1; i < nPoints; i++, back--) {
            PlotValue plotValue = plotValues.getValue(i);
            int x = xAxisInfo.getPointOfValue(plotValue.getXValue(), false);
            int top = yAxisInfo.getPointOfValue(plotValue.getYValue(), false);
            int bottom = yAxisInfo.getPointOfValue(plotValue.getExtraValue(), false);
            m_polygon.xpoints[i] = x;
            m_polygon.ypoints[i] = top;
            m_polygon.xpoints[back] = x;
            m_polygon.ypoints[back] = bottom;
            getPointLabelInfo(i).layoutCentered(dc, x, (top + bottom) / 2);
        }
    }

    /**
     * A hit in the area compares the point nearest to it along the X axis.
     */
    @Override
    void checkGUISelection(SelectionInfo selInfo) {
        if (getSize() > 0 && m_polygon.contains(selInfo.m_x, selInfo.m_y)) {
            int nearest = 0;
            for (int i = 1; i < getSize(); i++) {
                if (Math.abs(getImageMapPolygon(i).getBounds().midX() - selInfo.m_x) < Math
                        .abs(getImageMapPolygon(nearest).getBounds().midX() - selInfo.m_x)) {
                    nearest = i;
                }
            }
            compareGUISelection(selInfo, getPointInfo(nearest));
        }
    }

    @Override
    public void getSelectionRgn(Rgn rgn) {
        SelectionInfo.getSelRgn4Polygon(rgn, m_polygon);
    }

    @Override
    public void getSelectionRgn4DataPoint(Rgn rgn, int pointIndex) {
        SelectionInfo.getSelRgn4Polygon(rgn, getImageMapPolygon(pointIndex));
    }

    short getVerticesPerDataPoint() {
        return 2;
    }
}
