/*
 * Lays out and paints a bubble series, keeping for each point a bounding square in m_rects and a
 * circle-approximating polygon in m_polygons. init sizes both arrays to the point count. layout
 * centers each bubble on its x/y values, with a diameter scaled by the point's extra value, and
 * places the labels. draw fills the true oval when antialiasing is on and the polygon otherwise;
 * hit testing uses the polygons and selection marks use the rectangle centers.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.util.Array;

class BubbleSeriesInfo extends AxisSeriesInfo {
    private Array m_polygons = new Array<>(Polygon.class); // of Polygon
    private Array m_rects = new Array<>(Rectangle.class); // of Rectangle

    BubbleSeriesInfo(Painter painter) {
        super(painter);
    }

    @Override
    public boolean checkType(Series series) {
        short type = series.getType();
        // Accepts series whose type code is 9 only.
        return type == 9;
    }

    @Override
    public void draw(DC dc) {
        for (int i = 0; i < getSize(); i++) {
            DataPoint dataPoint = getDataPoint(i);

            dc.setPen(dataPoint.getBackDrop().getLineStyle());

            selectBrush(dc, dataPoint);

            // With antialiasing, draw a true oval instead of the polygon.
            if ( dc.isAntialiasingOn() ) {
                Rectangle rect = getRect(i);
                dc.oval(rect.x, rect.y, rect.width, rect.height);
            }
            else {
                m_painter.translateAndFillPolygon(dc, getPolygon(i));
            }
        }
    }

    @Override
    public Polygon getImageMapPolygon(int i) {
        return getPolygon(i);
    }

    @Override
    public void init(Series series) {
        super.init(series);
        initPolygons(m_polygons, getSize());
        m_painter.initRects(m_rects, getSize());
    }

    @Override
    public void layout(DC dc) {
        final AxisInfo xAxisInfo = getXAxisInfo();
        final AxisInfo yAxisInfo = getYAxisInfo();
        final PlotValues plotValues = getPlotValues();

        final PlotGroup plotGroup = getPlotGroup();

        getPlot();
        double dBubbleSize = plotGroup.getBubbleSize() / 100.0;
        // Bubble size is a percentage of the shorter axis length.
        int iMaxDiameter = Math.min(xAxisInfo.getLength2D(), yAxisInfo.getLength2D());

        // Layout the bubbles...
        for (int i = 0; i < getSize(); i++) {
            PlotValue pv = plotValues.getValue(i);

            final int x = xAxisInfo.getPointOfValue(pv.getXValue(), false);
            final int y = yAxisInfo.getPointOfValue(pv.getYValue(), false);

            // Worked example: axes of 400 and 300 give a maximum of 300; with bubble size 100 and
            // extra value 2, the diameter is 300*2/4 = 150 and the radius is 75. Both values are
            // truncated to ints.
            final int iDiameter = (int) (iMaxDiameter * (dBubbleSize * pv.getExtraValue()) / 4.0);
            final int iRadius = iDiameter/2;

            Rectangle innerRect = getRect(i);
            // The square is centered on the data point; with an odd diameter the extra pixel falls
            // on the right and bottom.
            innerRect.setBounds(x - iRadius, y - iRadius, iDiameter, iDiameter);
            Polygon polygon = getPolygon(i);
            // A full 360-degree wedge starting at -90 turns the square into a closed polygon that
            // hit testing and image maps use.
            PolarInfo.wedge(polygon, innerRect, -90.0, 360.0, false);

            // Create labels
            DataLabelInfo labelInfo = getPointLabelInfo(i);
            // Labels are placed around the center point, using the radius.
            labelInfo.layout4Point(dc, x, y, iRadius);
        }
    }

    @Override
    void checkGUISelection(SelectionInfo selInfo) {
        for (int i = getSize(); i-- > 0;) {
            Polygon polygon = getPolygon(i);
            // Only the topmost bubble containing the point, in reverse drawing order, is compared.
            if (polygon.contains(selInfo.m_x, selInfo.m_y)) {
                compareGUISelection(selInfo, getPointInfo(i));
                break;
            }
        }
    }

    Polygon getPolygon(int i) {
        return (Polygon) m_polygons.getObject(i);
    }

    Rectangle getRect(int i) {
        return (Rectangle) m_rects.getObject(i);
    }

    @Override
    public void getSelectionRgn(Rgn region) {
        // The selection marks go at the center of every bubble's square.
        for (int i = getSize(); i-- > 0;) {
            Rectangle r = getRect(i);
            SelectionInfo.getSelRgn4RectCenter(region, r);
        }
    }

    @Override
    public void getSelectionRgn4DataPoint(Rgn region, int layoutIndex) {
        Rectangle r = getRect(layoutIndex);
        SelectionInfo.getSelRgn4RectCenter(region, r);
    }
}
