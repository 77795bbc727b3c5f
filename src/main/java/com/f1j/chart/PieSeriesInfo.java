package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.util.Array;

/**
 * Pie series layout: one PieSlice per data point, built from the delegate's rect and drawn as a
 * pie slice or as a polygon for the bar type.
 */
class PieSeriesInfo extends SeriesInfo {

    PieSeriesInfoDelegate m_delegate;
    private Array m_pieSlices = new Array(PieSlice.class);

    private DC m_labelDC;       // set only during layoutSlices(), used by relayoutLabels

    PieSeriesInfo(Painter painter) {
        this(painter, true);
    }

    PieSeriesInfo(Painter painter, boolean isPie) {
        super(painter);
        m_delegate = new PieSeriesInfoDelegate(this, isPie);
    }

    @Override
    public void add2PlotPaintRect(Rectangle rect) {
        super.add2PlotPaintRect(rect);

        Rectangle rectTmp;
        // Each slice is padded by m_iX18 for the union. The grow is reversed afterwards so that,
        // if getBounds returns the slice's own rect, the slice keeps its size.
        for (int iLoop = getSize(); iLoop-- > 0;) {
            rectTmp = getPieSlice(iLoop).getBounds();
            rectTmp.grow(m_painter.m_iX18, m_painter.m_iX18);
            rect.add(rectTmp);
            rectTmp.grow(-m_painter.m_iX18, -m_painter.m_iX18);
        }
    }

    @Override
    public boolean checkType(Series series) {
        return series.getType() == 6;
    }

    @Override
    public DataLabelInfo createDataPointLabelInfo(DataPointInfo dataPointInfo) {
        return new PieDataLabelInfo(m_painter, dataPointInfo);
    }

    @Override
    public void draw(DC dc) {
        for (int i = 0; i < getSize(); i++) {
            DataPoint dataPoint = getDataPoint(i);
            dc.setPen(dataPoint.getBackDrop().getLineStyle());
            selectBrush(dc, dataPoint);
            if (isBarOfPie()) {
                Painter.translateAndFillPolygon(dc, getPieSlice(i));
            } else {
                Painter.fillPieSlice(dc, getPieSlice(i));
            }
        }
    }

    public double getDataPointMidAngle(int Point) {
        return m_delegate.getDataPointMidAngle(Point);
    }

    public Polygon getDataPointPolygon(int point) {
        return getPieSlice(point);
    }

    @Override
    public Polygon getImageMapPolygon(int iIndex) {

        return getPieSlice(iIndex);
    }

    @Override
    public PieSeriesInfoDelegate getPieDelegate() {
        return m_delegate;
    }

    @Override
    public void init(Series series) {
        init(series, true);
    }

    @Override
    public void init(Series series, boolean isPrimary) {
        super.init(series, isPrimary);
        m_delegate.init(isPrimary);
        // Runs after super.init so getSize() reflects the new series.
        initPieSlices(m_pieSlices, getSize());
    }

    @Override
    public boolean isPaintable() {
        return m_delegate.isPaintable();
    }

    @Override
    public void layout(DC dc) {
        m_delegate.sizeLabels(dc);
        // Labels are sized first because getTile trims the rect by their size. getTile sets the
        // rect that layoutSlices reads.
        getPiePlotInfoDelegate().getTile(m_delegate, dc);
        layoutSlices(dc, true);
    }

    @Override
    public void relayoutLabels() {
        // Only valid while layoutSlices runs, the one span in which m_labelDC is set.
        assert m_labelDC != null;

        for (int i = 0; i < getSize(); i++) {
            PieDataLabelInfo dataLabelInfo = getPiePointLabelInfo(i);
            PieSlice pieSlice = getPieSlice(i);
            layoutLabel(m_labelDC, dataLabelInfo, pieSlice, (dataLabelInfo.getAngle()));
        }
    }

    protected boolean isBarOfPie() {
        return getPlotGroup().isBOPPOPTypeBar();
    }

    @Override
    void checkGUISelection(SelectionInfo selectionInfo) {
        for (int i = 0; i < getSize(); i++) {
            // The first slice containing the point wins.
            if (getPieSlice(i).contains(selectionInfo.m_x, selectionInfo.m_y)) {
                compareGUISelection(selectionInfo, getPointInfo(i));
                break;
            }
        }
    }

    PiePlotInfoDelegate getPiePlotInfoDelegate() {
        return ((PiePlotInfo) getPlotInfo()).m_delegate;
    }

    PieDataLabelInfo getPiePointLabelInfo(int point) {
        return (PieDataLabelInfo) getPointLabelInfo(point);
    }

    PieSlice getPieSlice(int point) {
        return (PieSlice) m_pieSlices.getObject(point);
    }

    /**
     * Keeps the existing slices and creates new ones only for the added indices.
     */
    void initPieSlices(Array pieSlices, int size) {

        int oldSize = pieSlices.getSize();

        if (oldSize != size) {
            pieSlices.setSize(size, true);

            for (int i = oldSize; i < size; i++) {
                pieSlices.setObject(i, new PieSlice());
            }
        }
    }

    void layoutLabel(DC dc, PieDataLabelInfo dataLabelInfo, PieSlice pieSlice, double dAngle) {
        dataLabelInfo.layout4Pie(dc, pieSlice.m_rect, dAngle);
    }

    /**
     * Each slice sweeps 360 * value / absolute total, starting where the previous one ended, e.g.
     * values 1 and 3 give 90 and 270 degrees.
     */
    void layoutSlices(DC dc, boolean fIncludeAll) {

        Plot plot = getPlot();

        double dAngle, dStartAngle = getStartAngleForLayout();
        int iMaxExplosionOnPlot = 0;
        int iPlotExplosion = plot.getExplosionForLayout();
        PlotValues plotValues = getPlotValues(fIncludeAll);
        Rectangle rect = m_delegate.m_rect;

        m_delegate.m_centerX = rect.midX();
        m_delegate.m_centerY = rect.midY();
        m_delegate.m_majorAxis = m_delegate.m_minorAxis = rect.halfWidth();
        double dAbsoluteTotal = m_delegate.m_dAbsoluteSeriesYValueTotal;

        boolean fStackedLabels = false;

        // stacked labels are decided by the current position of the first label
        if (getSize() > 0) {
            PieDataLabelInfo di = getPiePointLabelInfo(0);

            if (di.getCurrentPosition() == 11) {
                fStackedLabels = true;
            }
        }

        // Shrink every slice for the largest point explosion when labels are stacked, pies are
        // tiled, or text may not intersect.
        if (fStackedLabels || !getPiePlotInfoDelegate().isSingleTile() || !getChart().getExtendedFeatures().isAllowTextIntersect()) {
            // take the 'pessimistic' approach and reduce the size
            // of the pie to take into account the largest point explosion
            for (int i = 0; i < getSize(); i++) {
                iMaxExplosionOnPlot = Math.max(iMaxExplosionOnPlot, getDataPoint(i).getExplosionForLayout());
            }
        }

        // Lets relayoutLabels work during this layout; it is cleared at the end.
        m_labelDC = dc;

        for (int i = 0; i < getSize(); i++) {
            if (dAbsoluteTotal > 0.0) {
                dAngle = 360.0 * (plotValues.getValue(i).getYValue() / dAbsoluteTotal);
            } else {
                // if no values anywhere then always draw a full and empty pie
                dAngle = 360.0;
            }

            PieSlice pieSlice = getPieSlice(i);
            int iPointExplosion = getDataPoint(i).getExplosionForLayout();

            pieSlice.m_dStartAngle = dStartAngle;
            pieSlice.m_dAngle = dAngle;
            pieSlice.m_rect.copy(rect);

            wedge(pieSlice, iPlotExplosion, iPointExplosion, iMaxExplosionOnPlot);
            PieDataLabelInfo dataLabelInfo = getPiePointLabelInfo(i);
            // The label is placed at the slice's middle angle.
            layoutLabel(dc, dataLabelInfo, pieSlice, (dStartAngle + dAngle / 2.0));

            if (fStackedLabels) {
                m_delegate.checkPrevAndNextLabels(dataLabelInfo, i, false, false);
            } else {
                m_delegate.checkPrevAndNextLabels(dataLabelInfo, i, ((dataLabelInfo.getCurrentPosition() != 9) || iPointExplosion > 0 || iPlotExplosion > 0));
            }
            dStartAngle += dAngle;
        }

        if (fStackedLabels) {
            m_delegate.adjustLabels4Stacked(getPiePlotInfoDelegate().getOriginalPlotRectangle(), dc);
        } else {
            m_delegate.adjustLabels4BestFit();
        }

        m_labelDC = null;
    }

    @Override
    void saveClip(DC dc) {
        // empty
    }

    @Override
    void restoreClip(DC dc) {
        // empty
    }

    // Lays out a slice with no initial inset, allowing explosion and rect fixing.
    void wedge(PieSlice pieSlice, int iPlotExplosion, int iPointExplosion, int iMaxExplosionOnPlot) {
        wedge(pieSlice, iPlotExplosion, iPointExplosion, 0, iMaxExplosionOnPlot, true, true);
    }

    /*  Layout a slice of the pie.  The rect of the slice is first shrunk to accommodate the
     plot explosion (or the maximum point explosion when the plot has none), then translated
     along the middle angle of the slice by the explosion offset, and finally inset by the
     initial inset amount before the wedge is built from it.
     */
    void wedge(PieSlice pieSlice, int iPlotExplosion, int iPointExplosion, int iInitialInsetAmount, int iMaxExplosionOnPlot, boolean fShouldExplode, boolean fShouldFixRect) {
        // these values are set in the "if" below and then used to readjust the
        // pie slice if the points don't explode the same
        int srcCenterX = 0,
                srcCenterY = 0;

        double dAngle, dStartAngle;

        int iRectExplosion;
        Rectangle rect = pieSlice.m_rect;

        boolean fDrawingBarNonEqualSliceSlop = false;

        dAngle = pieSlice.m_dAngle;
        dStartAngle = pieSlice.m_dStartAngle;

        if (iPlotExplosion > 0 || iPointExplosion > 0 || iMaxExplosionOnPlot > 0) {

            srcCenterX = rect.midX();
            srcCenterY = rect.midY();

            // this point's explosion differs from the plot's explosion
            if (iPointExplosion > -1 && iPointExplosion != iPlotExplosion) {
                fDrawingBarNonEqualSliceSlop = true;
            }

            // Half width is the radius. Shrinking by e*r/(100+e) keeps the exploded slice inside:
            // r 100, e 25 gives a radius of 80 moved out by 20.
            int iRadius = rect.halfWidth();
            // At plot explosion 1000, only points exploding less than the plot count as differing.
            if (iPlotExplosion == 1000) {
                if (iPointExplosion > -1) {
                    fDrawingBarNonEqualSliceSlop = (iPointExplosion < iPlotExplosion);
                }
            }

            // First we shrink the rect to accommodate the plot's explosion amount
            iRectExplosion = (iPlotExplosion * iRadius) / (100 + iPlotExplosion);

            if (!fDrawingBarNonEqualSliceSlop || iPlotExplosion != 0) {
                rect.grow(-iRectExplosion, -iRectExplosion);
            }

            // Without a plot explosion, re-scale the pie for the largest point explosion
            if (iMaxExplosionOnPlot != 0 && iPlotExplosion == 0) {
                iRectExplosion = (iMaxExplosionOnPlot * iRadius) / (100 + iMaxExplosionOnPlot);
                rect.grow(-iRectExplosion, -iRectExplosion);

                // With only point explosions, a slice moves only if its own explosion differs from
                // the plot's.
                fShouldExplode = fShouldExplode && (fDrawingBarNonEqualSliceSlop || iPlotExplosion > 0);
            }

            if (fShouldExplode) {
                if (fDrawingBarNonEqualSliceSlop) {
                    if (iMaxExplosionOnPlot == 0) {
                        // Without a maximum to rescale for, the offset is a plain percentage of
                        // the radius: 100 * 30 / 100 = 30.
                        iRectExplosion = iRadius * iPointExplosion / 100;
                    } else {
                        iRectExplosion = (iPointExplosion * iRadius) / (iPointExplosion + 100);
                    }
                }
                // move it along the middle
                double dMiddleAngle = dStartAngle + (dAngle / 2);
                double dDX = com.f1j.math.Math.cos(dMiddleAngle);
                double dDY = com.f1j.math.Math.sin(dMiddleAngle);
                // Adding .5 before the int cast rounds the offset to whole units.
                int iX = (int) ((iRectExplosion * dDX) + .5);
                int iY = (int) ((iRectExplosion * dDY) + .5);
                rect.translate(iX, iY);
            }
        }

        rect.grow(-iInitialInsetAmount, -iInitialInsetAmount);
        PolarInfo.wedge(pieSlice, rect, dStartAngle, dAngle, fShouldFixRect);

        // Now let's check to see if our rect is a little too close to the center point.
        if (fDrawingBarNonEqualSliceSlop) {

            // If the center moved straight up or down, the double division gives an infinite slope
            // instead of throwing.
            double dSlope = (double) (srcCenterY - rect.midY()) / (double) (srcCenterX - rect.midX());
            // The wedge is rebuilt from rect when checkWedgeBounds returns true.
            if (m_painter.checkWedgeBounds(dSlope, pieSlice.getBounds(), rect)) {
                PolarInfo.wedge(pieSlice, rect, dStartAngle, dAngle, fShouldFixRect);
            }
        }

    }

    @Override
    public Draggable createSelectionDraggable(Mouser mouser, DataPointInfo dataPointInfo) {
        return new DragPieSlice(mouser, dataPointInfo);
    }

    @Override
    public void getSelectionRgn(Rgn regionFrame) {
        for (int i = getSize(); i-- > 0;) {
            // Create a region that is the pie slice, which implies calculating
            // some points for creating the arc that doesn't get added to the rect
            // per the polygon class.
            SelectionInfo.getSelRgn4MidPieSlice(regionFrame, getDataPointPolygon(i));
        }
    }

    @Override
    public void getSelectionRgn4DataPoint(Rgn regionFrame, int dataPointIdx) {
        SelectionInfo.getSelRgn4PieSlice(regionFrame, getDataPointPolygon(dataPointIdx));
    }

    @Override
    public boolean isDataPointSelectionDraggable() {
        // A single pie always allows dragging; tiled pies only when the plot has no explosion.
        if (getPiePlotInfoDelegate().isSingleTile()) {
            return true;
        }
        return getPlot().getExplosionForLayout() == 0;
    }
}
