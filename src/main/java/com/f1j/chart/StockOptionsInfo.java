/*
 * Lays out and draws stock decorations for one Y axis: drop lines, high-low lines and up/down
 * open-close bars over the line series plotted against that axis. init must run first. It collects
 * the qualifying series, reads the styles from the plot group of the first of them and sets the
 * three m_bUse flags. layout then computes one line or bar per data point from those series, and
 * draw paints the active decorations clipped to the axes rectangle.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.ObjectArray;

class StockOptionsInfo {
    private LineArrayInfo m_highLowLinesInfo;
    private LineArrayInfo m_dropLinesInfo;
    private AxisInfo m_infoY;
    private OpenCloseBarInfo m_upBarsInfo;
    private OpenCloseBarInfo m_downBarsInfo;
    private boolean m_bUseDropLines;
    private boolean m_bUseHighLowLines;
    private boolean m_bUseOpenCloseBars;
    private ObjectArray m_lineSeriesInfos;

    StockOptionsInfo(AxisInfo axisInfoY) {
        this.m_infoY = axisInfoY;
        this.m_lineSeriesInfos = new ObjectArray<>(LineSeriesInfo.class);
        // Each line and bar info is created once here and reused; init and layout only refill or
        // clear them.
        this.m_dropLinesInfo = new LineArrayInfo(this.m_infoY.m_painter, 1073741839, (short) 16, true, false);
        this.m_highLowLinesInfo = new LineArrayInfo(this.m_infoY.m_painter, 1073741841, (short) 14, true, false);
        this.m_upBarsInfo = new OpenCloseBarInfo(this, (short) 17);
        this.m_downBarsInfo = new OpenCloseBarInfo(this, (short) 18);
    }

    void draw(DC theDC, SelectionInfo selInfo) {
        // No decoration is active until init sets a flag, so draw does nothing before then.
        if (!this.isStockOptions())
            return;

        // The clip is narrowed to the axes rectangle and restored after all decorations are drawn;
        // a null DC skips clipping but is still passed to each draw call.
        this.saveClip(theDC);
        if (this.m_bUseDropLines)
            this.m_dropLinesInfo.draw(theDC, selInfo);
        if (this.m_bUseHighLowLines)
            this.m_highLowLinesInfo.draw(theDC, selInfo);
        if (this.m_bUseOpenCloseBars) {
            this.m_upBarsInfo.draw(theDC, selInfo);
            this.m_downBarsInfo.draw(theDC, selInfo);
        }
        this.restoreClip(theDC);
    }

    Painter getPainter() {
        return this.m_infoY.m_painter;
    }

    PlotGroup getPlotGroup() {
        return this.getFirstStockSeriesInfo().getPlotGroup();
    }

    void init() {
        // The flags are cleared first so every call recomputes them, and decorations left from a
        // previous pass are cleared below.
        this.m_bUseOpenCloseBars = false;
        this.m_bUseHighLowLines = false;
        this.m_bUseDropLines = false;
        if (this.m_infoY.m_axis.doStockOptions()) {
            this.findStockSeriesInfos();
            int lineSeriesCount = this.getLineSeriesInfoCount();
            // With no qualifying series there is no plot group to read styles from, so every
            // decoration stays off.
            if (lineSeriesCount > 0) {
                PlotGroup plotGroup = this.getPlotGroup();
                Line dropLines = plotGroup.getStockDropLines();
                Line highLowLines = plotGroup.getStockHighLowLines();
                BackDrop upBars = plotGroup.getStockUpBars();
                BackDrop downBars = plotGroup.getStockDownBars();
                // All four styles are pre-initialised even when they are not visible.
                this.m_dropLinesInfo.preInit(dropLines);
                this.m_highLowLinesInfo.preInit(highLowLines);
                this.m_upBarsInfo.preInit(upBars);
                this.m_downBarsInfo.preInit(downBars);
                int stockDataPointCount = this.getStockDataPointCount();
                if (dropLines.isVisible()) {
                    this.m_dropLinesInfo.init(stockDataPointCount);
                    this.m_bUseDropLines = true;
                }

                // Drop lines need only one series, while high-low lines and open-close bars need
                // at least two, since they join values from different series at the same point.
                if (lineSeriesCount > 1) {
                    if (highLowLines.isVisible()) {
                        this.m_highLowLinesInfo.init(stockDataPointCount);
                        this.m_bUseHighLowLines = true;
                    }

                    this.m_bUseOpenCloseBars = plotGroup.isStockOpenCloseBarsVisible();
                }
            }
        }

        if (!this.m_bUseDropLines)
            this.m_dropLinesInfo.clear();
        if (!this.m_bUseHighLowLines)
            this.m_highLowLinesInfo.clear();
        if (!this.m_bUseOpenCloseBars) {
            this.m_upBarsInfo.clear();
            this.m_downBarsInfo.clear();
        }
        // When nothing is active, the collected series are dropped as well.
        if (!this.isStockOptions())
            this.m_lineSeriesInfos.clear();
    }

    void layout(DC theDC) {
        if (this.isStockOptions()) {
            if (this.m_bUseOpenCloseBars) {
                // The bar lists are refilled on each layout before any points are added.
                this.m_upBarsInfo.init();
                this.m_downBarsInfo.init();
            }

            int stockDataPointCount = this.getStockDataPointCount();
            int pointOfIntersection = this.m_infoY.getPointOfIntersection();

            for (int i = 0; i < stockDataPointCount; ++i) {
                // Both high-low ends start at the axis intersection and stay there if no series
                // has a value at this point.
                int highLowY1 = pointOfIntersection;
                int highLowY2 = pointOfIntersection;
                int nStartOCBarY = -1;
                int nEndOCBarY = -1;
                boolean bDirtyBit = true;
                int lineSeriesCount = this.getLineSeriesInfoCount();

                // Series are scanned in order, and -1 means no position. The first series with a
                // value sets the bar start and both high-low ends, later ones widen the high-low
                // range, and the last one sets the bar end. For example, positions 120, 80 and 100
                // give high-low 80..120, bar start 120 and bar end 100.
                for (int seriesCounter = 0; seriesCounter < lineSeriesCount; ++seriesCounter) {
                    int nStockYPosition = this.getStockYPosition(seriesCounter, i);
                    if (nStockYPosition != -1) {
                        nEndOCBarY = nStockYPosition;
                        if (bDirtyBit) {
                            nStartOCBarY = nStockYPosition;
                            highLowY1 = highLowY2 = nStockYPosition;
                            bDirtyBit = false;
                        } else {
                            highLowY1 = Math.min(highLowY1, nStockYPosition);
                            highLowY2 = Math.max(highLowY2, nStockYPosition);
                        }
                    }
                }

                int nStockXPosition = this.getStockXPosition(i);
                // Drop lines run from the axis intersection to the far end of the high-low range;
                // with intersection 200 and range 80..120 the line spans 80..200.
                if (this.m_bUseDropLines)
                    this.m_dropLinesInfo.set(i, nStockXPosition, Math.min(highLowY1, Math.min(highLowY2, pointOfIntersection)), nStockXPosition, Math.max(highLowY1, Math.max(highLowY2, pointOfIntersection)));

                if (this.m_bUseHighLowLines)
                    this.m_highLowLinesInfo.set(i, nStockXPosition, highLowY1, nStockXPosition, highLowY2);

                // A bar needs at least one series value at this point; with a single value, start
                // and end are equal and the bar has height 0.
                if (this.m_bUseOpenCloseBars && nStartOCBarY != -1 && nEndOCBarY != -1) {
                    double dWidth = this.getStockOpenCloseBarWidth(theDC, i);
                    // The bar is centred on the point's X position, and its height is taken before
                    // the swap below, so reversal does not change it.
                    int nLeft = (int) ((double) nStockXPosition - dWidth / 2.0D);
                    int nShadowHeight = Math.abs(nEndOCBarY - nStartOCBarY);
                    // On a reversed axis, start and end are swapped before choosing between up and
                    // down bars.
                    if (this.m_infoY.m_bReversed) {
                        int temp = nStartOCBarY;
                        nStartOCBarY = nEndOCBarY;
                        nEndOCBarY = temp;
                    }

                    Rectangle rectShadowRect;
                    // A start greater than the end goes to the up bars with its top at the end,
                    // otherwise to the down bars with its top at the start; in the example, 120 >
                    // 100 gives an up bar at 100 with height 20.
                    if (nStartOCBarY > nEndOCBarY) {
                        rectShadowRect = this.m_upBarsInfo.add(nLeft, nEndOCBarY, (int) dWidth, nShadowHeight);
                    } else {
                        rectShadowRect = this.m_downBarsInfo.add(nLeft, nStartOCBarY, (int) dWidth, nShadowHeight);
                    }

                    // keep the bar inside the axes rectangle horizontally
                    Rectangle rectAxesRect = this.getAxesRect();
                    // A bar past the left edge is shifted right to start at the axes' left edge,
                    // and a bar past the right edge is narrowed by the overhang plus one.
                    int nXShift = rectAxesRect.x - rectShadowRect.x;
                    if (nXShift > 0) {
                        rectShadowRect.moveX(nXShift);
                    }

                    nXShift = rectShadowRect.right() - rectAxesRect.right() + 1;
                    if (nXShift > 0) {
                        rectShadowRect.width -= nXShift;
                    }
                }
            }

        }
    }

    private void findStockSeriesInfos() {
        // Empties the list, then adds in plot order every series with type code 1 whose Y axis
        // info is this axis; init calls this on every pass.
        this.m_lineSeriesInfos.setSize(0, false);
        AxisPlotInfo axisPlotInfo = this.getAxisPlotInfo();
        int axisPlotInfoSeriesInfoCount = axisPlotInfo.getSize();

        for (int i = 0; i < axisPlotInfoSeriesInfoCount; ++i) {
            AxisSeriesInfo axisSeriesInfo = axisPlotInfo.getAxisSeriesInfo(i);
            Series series = axisSeriesInfo.m_series;
            if (series.getType() == 1 && axisPlotInfo.getYAxisInfo4Series(series) == this.m_infoY)
                this.m_lineSeriesInfos.add(axisSeriesInfo);
        }

    }

    private AxesInfo getAxesInfo() {
        return this.m_infoY.m_axesInfo;
    }

    private Rectangle getAxesRect() {
        return this.getAxesInfo().m_axesRect;
    }

    private AxisPlotInfo getAxisPlotInfo() {
        return this.m_infoY.getAxisPlotInfo();
    }

    private AxisInfo getInfoX() {
        return this.getAxesInfo().m_infoX;
    }

    private LineSeriesInfo getFirstStockSeriesInfo() {
        return this.getStockSeriesInfo(0);
    }

    private int getStockDataPointCount() {
        // On a value X scale the count is the first series' size; otherwise it is the number of
        // values on the X scale.
        return this.isXValueScale() ? this.getFirstStockSeriesInfo().getSize() : this.getInfoX().m_scale.getValueCount();
    }

    private double getStockOpenCloseBarWidth(DC dc, int nPoint) {
        // A value X scale uses the fixed painter width m_iX144. Otherwise the division length is
        // divided by 1 plus the gap ratio as a fraction, so a 60-pixel division with a gap ratio
        // of 50 gives a 40-pixel bar.
        return this.isXValueScale() ? (double) this.getPainter().m_iX144 : (double) this.getInfoX().getLengthOfDivision(nPoint) / (1.0D + (double) this.getPlotGroup().getXGapRatio() / 100.0D);
    }

    private int getLineSeriesInfoCount() {
        return this.m_lineSeriesInfos.getSize();
    }

    private LineSeriesInfo getStockSeriesInfo(int nSeriesIndex) {
        // Valid only after init has found at least one series; getPlotGroup and the position
        // helpers depend on this.
        assert this.getLineSeriesInfoCount() > 0;

        return (LineSeriesInfo) this.m_lineSeriesInfos.getObject(nSeriesIndex);
    }

    private int getStockXPosition(int nPoint) {
        // On a value scale positions come from the first series by point index; otherwise the
        // point index is passed to the X axis as a category value.
        return this.isXValueScale() ? this.getFirstStockSeriesInfo().getXPositionAtIndex(nPoint) : this.getInfoX().getPointOfValue(nPoint, false);
    }

    private int getStockYPosition(int nSeriesIndex, int nPoint) {
        return this.isXValueScale() ? this.getStockSeriesInfo(nSeriesIndex).getYPositionAtIndex(nPoint) : this.getStockSeriesInfo(nSeriesIndex).getYPositionAtCategory(nPoint);
    }

    private boolean isStockOptions() {
        return this.m_bUseDropLines || this.m_bUseHighLowLines || this.m_bUseOpenCloseBars;
    }

    private boolean isXValueScale() {
        return this.getInfoX().m_axis.isValueScale();
    }

    private void restoreClip(DC theDC) {
        if (theDC != null) {
            theDC.restoreClip();
        }
    }

    private void saveClip(DC theDC) {
        // The clip is saved before it is narrowed, so restoreClip undoes exactly this change.
        if (theDC != null) {
            theDC.saveClip();
            theDC.clip(this.getAxesRect());
        }
    }
}
