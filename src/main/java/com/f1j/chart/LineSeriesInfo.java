/*
 * Lays out, draws and hit-tests a line series as a chain of marker rectangles held in m_markers,
 * one per laid-out point. init sizes that array and layout fills each rectangle from the axis
 * mapping of the point's values. draw, drawMarkers, the selection checks, the image-map polygons
 * and the position queries all read the rectangles back through getRect, so init and layout must
 * run before them. Lines join the centers of consecutive rectangles; when doSkipPoints holds, the
 * walk goes over the model's data points and a non-plottable point breaks the chain, leaving a
 * gap.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.util.Array;

class LineSeriesInfo extends AxisSeriesInfo {
    /**
     * One marker Rectangle per laid-out point; these entries are the stored layout, so any
     * temporary change to one must be undone.
     */
    private Array m_markers = new Array(Rectangle.class);

    LineSeriesInfo(Painter p) {
        super(p);
    }

    public void add2PlotPaintRect(Rectangle rect) {
        super.add2PlotPaintRect(rect);
        int iX = m_painter.m_iX18;
        int iY = m_painter.m_iY18;

        Rectangle rPlotArea = getPlotArea();
        for (int i = getSize(); i-- > 0;) {
            Rectangle mrc = getRect(i);
            if (!mrc.intersects(rPlotArea)) {
                continue;
            }
            // Grow by the painter's margin only long enough to merge into rect, then shrink back,
            // since mrc is the stored marker and would otherwise stay enlarged for drawing and
            // hit-testing.
            mrc.grow(iX, iY);
            rect.add(mrc);
            mrc.grow(-iX, -iY);
        }
    }

    public boolean checkType(com.f1j.chart.Series s) {
        switch (s.getType()) {
        case 1:
        case 8:
            return true;
        }
        return false;
    }

    public void draw(com.f1j.impl.drawing.paint.DC dc) {
        if (doSkipPoints()) {
            int iIndex = 0;
            int nPoints = m_series.getDataPointCount();
            Rectangle rPrev = getStartRect(true);
            for (int i = 0; i < nPoints; i++) {
                DataPoint p = getDataPointFromModel(i);
                if (p.isPlottable()) {
                    rPrev = checkTypeAndDrawLine2NextRect(dc, rPrev, iIndex++);
                } else {
                    // Example with points plottable, missing, plottable: the first becomes rPrev,
                    // the missing one sets rPrev to null, and the third takes layout index 1 with
                    // no line drawn into it.
                    rPrev = null;
                }
            }
        } else {
            Rectangle rPrev = getStartRect(false);
            for (int i = 0, nPoints = getSize(); i < nPoints; i++) {
                rPrev = checkTypeAndDrawLine2NextRect(dc, rPrev, i);
            }
        }
    }

    public Polygon getImageMapPolygon(int iIndex) {
        Rectangle r = m_painter.getGlobalRectangle(getRect(iIndex));
        // Grow by half the shortfall against m_iX144/m_iY144, clamped at zero: width 8 against 20
        // gives diffX 12 and a grow of 6 on x, while a wider marker gets 0.
        int diffX = m_painter.m_iX144 - r.width;
        int diffY = m_painter.m_iY144 - r.height;
        r.grow(Math.max(diffX / 2, 0),
                Math.max(diffY / 2, 0));
        Polygon polygon = r.createPolygon();
        // The rectangle came from getGlobalRectangle, so it is released only after the polygon has
        // been built from it.
        m_painter.releaseGlobalRectangle();
        return polygon;
    }

    public Polygon getImageMapPolygon() {
        Polygon polygon = new Polygon(getSize() * 2);
        // Slots 0..n-1 take the upper edge left to right and slots 2n-1 down to n take the lower
        // edge in reverse, so the outline is one closed loop; with 3 points, i = 0, 1, 2 pair with
        // idx 5, 4, 3.
        int idx = getSize() * 2 - 1;
        for (int i = 0, nPoints = getSize(); i < nPoints; i++, idx--) {
            Rectangle rect = getRect(i);
            int x = rect.midX();
            int y1 = rect.midY() - m_painter.m_iY72;
            int y2 = rect.midY() + m_painter.m_iY72;
            polygon.xpoints[i] = x;
            polygon.xpoints[idx] = x;
            polygon.ypoints[i] = y1;
            polygon.ypoints[idx] = y2;
        }
        return polygon;
    }

    public void init(com.f1j.chart.Series s) {
        super.init(s);
        int nPoints = getSize();
        // Gives m_markers one rectangle for each point counted by getSize() once the base init has
        // run.
        Painter.initRects(m_markers, nPoints);

    }

    public void layout(com.f1j.impl.drawing.paint.DC dc) {
        AxisInfo xInfo = getXAxisInfo();
        AxisInfo yInfo = getYAxisInfo();
        PlotValues pv = getPlotValues();
        for (int i = 0, nPoints = getSize(); i < nPoints; i++) {
            PlotValue v = pv.getValue(i);
            int iX = xInfo.getPointOfValue(v.getXValue(), false);
            int iY = yInfo.getPointOfValue(v.getYValue(), false);
            layoutMarker(dc, i, iX, iY);
            DataLabelInfo plinfo = getPointLabelInfo(i);
            plinfo.layout4Point(dc, iX, iY, 0);
        }
    }

    public void layoutMarker(com.f1j.impl.drawing.paint.DC dc, int iIndex,
            int iX, int iY) {
        Rectangle r = getRect(iIndex);
        DataPoint p = getDataPoint(iIndex);
        // Interpolated points still get a rectangle at (iX, iY), so lines can pass through its
        // center, but it is sized empty, and drawMarkers skips them as well.
        if (p.isInterpolatedPlotValue()) {
            MarkerPainter.sizeEmpty(r, iX, iY);
        } else {
            MarkerPainter.size(dc, p.getMarker(), r, p.getAutoMarkerIndex(), iX,
                    iY, -1);
        }
    }

    void checkGUISelection(SelectionInfo selInfo) {
        if (!doSkipPoints()) {
            Rectangle rRectPrev = getStartRect(false);
            for (int i = 0, nPoints = getSize(); i < nPoints; i++) {
                rRectPrev = checkGUISelection2NextRect(selInfo, rRectPrev, i);
                // The helper returns null only on a hit, so the first segment hit ends the search.
                if (rRectPrev == null) {
                    break;
                }
            }
        } else {
            int iIndex = 0;
            int nPoints = m_series.getDataPointCount();
            Rectangle rPrev = getStartRect(true);
            for (int i = 0; i < nPoints; i++) {
                DataPoint p = getDataPointFromModel(i);
                if (p.isPlottable()) {
                    rPrev = checkGUISelection2NextRect(selInfo, rPrev,
                            iIndex++);
                    if (rPrev == null) {
                        break;
                    }
                } else {
                    // A missing point resets the chain without ending the walk, because the break
                    // is checked only after a helper call.
                    rPrev = null;
                }
            }
        }
    }

    void checkGUISelectionMarkers(SelectionInfo selInfo) {
        for (int i = 0, nPoints = getSize(); i < nPoints; i++) {
            Rectangle mrc = getRect(i);
            // Only the first, lowest-index marker containing the point is reported.
            if (mrc.contains(selInfo.m_x, selInfo.m_y)) {
                compareGUISelection(selInfo, getPointInfo(i));
                break;
            }
        }
    }

    void drawMarkers(com.f1j.impl.drawing.paint.DC dc) {
        Rectangle rPlotArea = getPlotArea();
        MarkerPainter mp = m_painter.getGlobalMarkerPainter();
        for (int i = 0, nPoints = getSize(); i < nPoints; i++) {
            Rectangle mrc = getRect(i);
            if (!mrc.intersects(rPlotArea)) {
                continue;
            }
            DataPoint p = getDataPoint(i);
            if (!p.isInterpolatedPlotValue()) {
                mp.draw(dc, p.getMarker(), mrc, p.getAutoMarkerIndex());
            }
        }
    }

    Rectangle getRect(int iIndex) {
        return (Rectangle) m_markers.getObject(iIndex);
    }

    Rectangle getStartRect(boolean bSkipPoints) {
        // Null here, so the first point has no segment leading into it.
        return null;
    }

    int getYPositionAtCategory(int catIdx) {
        int index = getLayoutIndexOfDataPointAtCategory(catIdx);
        // -1 when no laid-out point falls in the category, otherwise the center y of that point's
        // marker.
        return index == -1 ? index : getRect(index).midY();
    }

    int getYPositionAtIndex(int idx) {
        return (idx < getSize()) ? getRect(idx).midY() : -1;
    }

    int getXPositionAtIndex(int idx) {
        return (idx < getSize()) ? getRect(idx).midX() : -1;
    }

    private Rectangle checkGUISelection2NextRect(SelectionInfo selInfo,
            Rectangle rRectPrev, int iCurIndex) {
        // Tests the segment from the previous center to this one and credits a hit to the current
        // point; null tells the caller a hit was found.
        Rectangle rRect = getRect(iCurIndex);
        if (rRectPrev != null) {
            if (com.f1j.math.Math.isPointOnLine(rRectPrev.midX(), rRectPrev.midY(),
                    rRect.midX(), rRect.midY(), selInfo.m_x, selInfo.m_y)) {
                compareGUISelection(selInfo, getPointInfo(iCurIndex));
                rRect = null;
            }
        }
        return rRect;
    }

    private boolean doSkipPoints() {
        // Gaps are left only when the plot's empty-values type is 0 and the series actually has
        // missing points.
        return getPlot().getEmptyValuesType() == 0
                && isMissingDataPoints();
    }

    private Rectangle checkTypeAndDrawLine2NextRect(
            com.f1j.impl.drawing.paint.DC dc, Rectangle rRectPrev,
            int iCurIndex) {
        Rectangle rRect = getRect(iCurIndex);
        if (rRectPrev != null) {
            // The pen is chosen from the destination point, so each segment takes the style of the
            // point it ends at.
            selectPen(dc, getDataPoint(iCurIndex));
            dc.drawLine(rRectPrev.midX(), rRectPrev.midY(), rRect.midX(),
                    rRect.midY());
        }
        return rRect;
    }

    public void getSelectionRgn(Rgn rgn) {
        SelectionInfo.getSelRgn4RectsCenter(rgn, m_markers);
    }

    public void getSelectionRgn4DataPoint(Rgn rgn, int idx) {
        SelectionInfo.getSelRgn4RectCenter(rgn, getRect(idx));
    }
}
