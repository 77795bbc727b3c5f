package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;

/**
 * A series of a radar chart. Its points stand on the spokes of the radar plot; a radar (type 11)
 * joins them with lines and marks them, the last line leading back into the first point, and a
 * filled radar (type 12) fills the polygon through them.
 */
class RadarSeriesInfo extends LineSeriesInfo {
    private final boolean m_bFilled;
    private Polygon m_polygon = new Polygon();

    RadarSeriesInfo(Painter painter, boolean bFilled) {
        super(painter);
        m_bFilled = bFilled;
    }

    @Override
    public boolean checkType(Series series) {
        return series.getType() == (m_bFilled ? 12 : 11);
    }

    @Override
    public void init(Series series) {
        super.init(series);
        int nPoints = getSize();
        if (m_polygon.xpoints.length < nPoints) {
            m_polygon = new Polygon(nPoints);
        }
        m_polygon.npoints = nPoints;
    }

    /**
     * The category of a point sets its spoke, its value its distance from the centre.
     */
    @Override
    public void layout(DC dc) {
        RadarPlotInfo plotInfo = (RadarPlotInfo) getPlotInfo();
        PlotValues plotValues = getPlotValues();
        Point point = m_painter.getGlobalPoint();
        for (int i = 0, nPoints = getSize(); i < nPoints; i++) {
            PlotValue value = plotValues.getValue(i);
            plotInfo.getPointOfValue(value.getXValue(), value.getYValue(), point);
            m_polygon.xpoints[i] = point.x;
            m_polygon.ypoints[i] = point.y;
            layoutMarker(dc, i, point.x, point.y);
            getPointLabelInfo(i).layout4Point(dc, point.x, point.y, 0);
        }
        m_painter.releaseGlobalPoint();
    }

    /**
     * The line into the first point comes from the last one, which closes the radar.
     */
    @Override
    Rectangle getStartRect(boolean bSkipPoints) {
        int nPoints = getSize();
        return nPoints > 2 ? getRect(nPoints - 1) : null;
    }

    @Override
    public void draw(DC dc) {
        if (!m_bFilled) {
            super.draw(dc);
        } else if (m_polygon.npoints > 2) {
            selectBrush(dc, m_series);
            m_painter.selectPen(dc, m_series.getBackDrop().getLineStyle(), m_series.getAutoPaletteIndex(),
                    m_series.getAutoLineWidth());
            dc.polygon(m_polygon);
        }
    }

    /**
     * A filled radar has no markers.
     */
    @Override
    void drawMarkers(DC dc) {
        if (!m_bFilled) {
            super.drawMarkers(dc);
        }
    }

    @Override
    void checkGUISelectionMarkers(SelectionInfo selInfo) {
        if (!m_bFilled) {
            super.checkGUISelectionMarkers(selInfo);
        }
    }

    /**
     * A hit in a filled radar selects the point nearest to it.
     */
    @Override
    void checkGUISelection(SelectionInfo selInfo) {
        if (!m_bFilled) {
            super.checkGUISelection(selInfo);
        } else if (getSize() > 0 && m_polygon.contains(selInfo.m_x, selInfo.m_y)) {
            int nearest = 0;
            long nearestDistance = Long.MAX_VALUE;
            for (int i = 0; i < getSize(); i++) {
                long dx = m_polygon.xpoints[i] - selInfo.m_x;
                long dy = m_polygon.ypoints[i] - selInfo.m_y;
                if (dx * dx + dy * dy < nearestDistance) {
                    nearestDistance = dx * dx + dy * dy;
                    nearest = i;
                }
            }
            compareGUISelection(selInfo, getPointInfo(nearest));
        }
    }

    @Override
    public void getSelectionRgn(Rgn rgn) {
        if (m_bFilled) {
            SelectionInfo.getSelRgn4Polygon(rgn, m_polygon);
        } else {
            super.getSelectionRgn(rgn);
        }
    }
}
