/*
 * Lays out one or more pies inside the plot rectangle held by m_plotInfo, which it resizes in
 * place. tile() picks a rows-by-columns grid, and getTile() then gives each series delegate its
 * rectangle: either the whole plot for a single tile, or one grid cell. Each rectangle is then
 * shrunk to leave room for data labels and can be scaled by the series total. init() must run
 * before isPaintable() or getTile(), because both depend on the largest series total.
 * preLayoutAutoLast() must capture m_outerRect before auto positioning or label fitting measure
 * against it.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rectangle;

public class PiePlotInfoDelegate {

    private PlotInfo m_plotInfo;
    /**
     * Grid size set by tile(); both stay zero until tile() runs or when no grid gives cells of
     * positive size.
     */
    private int m_iRows, m_iCols;
    /**
     * Largest absolute Y total over all series, set by init(); it is the divisor for pie weighting
     * and 0 when there are no series.
     */
    private double m_dMaxAbsoluteSeriesYValueTotal;
    /**
     * Snapshot of the plot bounds taken in preLayoutAutoLast(); single-tile auto layout restarts
     * from it, and stacked label fitting measures free space against it.
     */
    private Rectangle m_outerRect;
    /**
     * Cached label position of the first point of the first series; -1 means not read yet, and
     * init() resets it so each layout pass reads it again.
     */
    private short m_labelPosition = -1;

    public PiePlotInfoDelegate(PlotInfo plotInfo) {
        m_plotInfo = plotInfo;
        m_outerRect = new Rectangle();
    }

    /**
     * The rectangle is squared only for chart types 6 and 7, and only when the plot is not 3D.
     */
    public void checkSquareRect(Rectangle rect) {
        if ((m_plotInfo.getChartType() == 6
                || m_plotInfo.getChartType() == 7)
                && !getPlot().do3Dimensional()) {

            Painter.checkSquareRect(rect);
        }
    }

    public int getSeriesInfoCount() {
        return m_plotInfo.getSize();
    }

    public PieSeriesInfoDelegate getPieSeriesInfoDelegate(int i) {
        SeriesInfo seriesInfo = m_plotInfo.getSeriesInfo(i);
        PieSeriesInfoDelegate del = seriesInfo.getPieDelegate();

        return del;
    }

    public void getSingleTile(PieSeriesInfoDelegate seriesInfoDelegate) {
        com.f1j.impl.paint.Rectangle rect = seriesInfoDelegate.m_rect;

        checkBopPop();
        // One pixel is taken off each dimension, after checkBopPop() may have resized the plot.
        rect.setBounds(m_plotInfo.x, m_plotInfo.y, m_plotInfo.width - 1, m_plotInfo.height - 1);

        checkSquareRect(rect);
    }

    public void getTile(PieSeriesInfoDelegate seriesInfoDelegate, DC dc) {
        Painter painter = getPainter();

        if (isSingleTile()) {
            if (painter.m_bAutoLayout) {
                checkInitialAutoPosition();

                if (m_plotInfo.getPrimaryPlotGroup().doFixedPieWidth()) {
                    // Half the gap between the fixed pie width in device units and the plot width;
                    // for example, fixed 300 against width 400 gives -50.
                    int offset = (dc.twips2DeviceX(m_plotInfo.getPrimaryPlotGroup().getFixedPieWidth()) - m_plotInfo.width) / 2;
                    // A positive offset is ignored, so a fixed width can shrink the plot but never
                    // enlarge it.
                    if (offset < 0) {
                        m_plotInfo.grow(offset, offset);
                    }
                } else {
                    adjustForLabels(seriesInfoDelegate, m_plotInfo, dc);
                }
            }

            getSingleTile(seriesInfoDelegate);

        } else {

            Rectangle rect = seriesInfoDelegate.m_rect;

            int x144 = painter.m_iX144, y144 = painter.m_iY144;
            // Each cell spans one spacing plus its pie, so w and h add one spacing back before
            // dividing; for example, width 1000, spacing 10 and 3 columns give a shrunk width of
            // 980, w = 330 and pies 320 wide.
            m_plotInfo.grow(-x144, -y144);

            int iLayoutIndex = seriesInfoDelegate.getLayoutIndex();

            int w = (m_plotInfo.width + x144) / m_iCols;
            int h = (m_plotInfo.height + y144) / m_iRows;

            // Layout indexes fill the grid row by row.
            int iRow = iLayoutIndex / m_iCols;
            int iCol = iLayoutIndex - m_iCols * iRow;

            rect.x = m_plotInfo.x + iCol * w;
            rect.y = m_plotInfo.y + iRow * h;
            rect.width = w - x144;
            rect.height = h - y144;

            int iSize = getSeriesInfoCount();
            // A partly filled last row is centred by shifting it half the width of the empty
            // cells; for example, 5 series in a 2x3 grid shift the last row by half a cell.
            if (iRow + 1 == m_iRows && (iSize % m_iCols) != 0) {
                rect.x += ((m_iRows * m_iCols) - iSize) * w / 2;
            }

            checkSquareRect(rect);
            // The spacing inset is undone before label fitting, which uses the full plot.
            m_plotInfo.grow(x144, y144);

            adjustForLabels(seriesInfoDelegate, rect, dc);

            if (getPlot().getPrimaryPlotGroup().isPieWeighting()) {
                double dPercent = seriesInfoDelegate.m_dAbsoluteSeriesYValueTotal / m_dMaxAbsoluteSeriesYValueTotal;
                // The pie is scaled by its total relative to the largest total; width 200 at ratio
                // 0.5 gives 50 to shrink on each side, leaving 100.
                int iAmountToShrink = (int) ((rect.width - dPercent * rect.width) / 2);
                rect.grow(-iAmountToShrink, -iAmountToShrink);
            }
        }
    }

    public void init() {
        m_dMaxAbsoluteSeriesYValueTotal = getMaxAbsoluteSeriesYValueTotal();

        m_labelPosition = -1;
    }

    public boolean isPaintable() {
        Painter painter = getPainter();

        int x144 = painter.m_iX144;
        int y144 = painter.m_iY144;

        // A pie can be painted only with a positive largest total, and either a grid already
        // chosen or a plot wider and taller than two spacings.
        return m_dMaxAbsoluteSeriesYValueTotal > 0
                && (m_iRows > 0 && m_iCols > 0
                || (m_plotInfo.width > x144 * 2 && m_plotInfo.height > y144 * 2));
    }

    public void preLayoutAutoLast() {
        m_outerRect.setBounds(m_plotInfo);
        checkInitialAutoPosition();
    }

    public void tile() {

        if (isSingleTile()) {

            m_iCols = m_iRows = 1;

        } else {

            Painter painter = getPainter();
            // w & h store the width/height of the plotgroup, decrease here to
            // accommodate spacing between pies.
            int x144 = painter.m_iX144, y144 = painter.m_iY144;

            m_plotInfo.grow(-x144, -y144);

            int iUnplacedChartCount = getSeriesInfoCount();

            m_iRows = 0;
            m_iCols = 0;

            int maxRectSizeFound, iRows, iCols, sizeY, sizeX;
            int w = m_plotInfo.width + x144;
            int h = m_plotInfo.height + y144;

            maxRectSizeFound = 0;
            // Every row count from 1 to the series count is tried, with columns rounded up, and
            // the grid whose cells have the largest smaller side wins; a strict comparison keeps
            // the fewer rows on ties. For example, 4 pies in 400x400 with no spacing score 100
            // (1x4), 200 (2x2), 133 (3x2) and 100 (4x1), so 2x2 is chosen.
            for (iRows = 1; iRows <= iUnplacedChartCount; iRows++) {
                iCols = iUnplacedChartCount / iRows;

                if (iUnplacedChartCount % iRows > 0) {
                    iCols++;
                }

                sizeX = w / iCols - x144;
                sizeY = h / iRows - y144;

                int currentSize = sizeX < sizeY ? sizeX : sizeY;

                if (maxRectSizeFound < currentSize) {
                    maxRectSizeFound = currentSize;
                    m_iRows = iRows;
                    m_iCols = iCols;
                }
            }

            // Restores the spacing inset taken above.
            m_plotInfo.grow(+x144, +y144);
        }
    }

    private void adjustForLabels(PieSeriesInfoDelegate seriesInfo, Rectangle rect, DC dc) {

        int iMaxWidthOfLabels = 0;

        int iNumDataPoints = seriesInfo.getDataPointInfoCount();

        // With stacked labels, the pie may shrink by the smaller of the free space above it and
        // the free space to its left after the widest label.
        if (isStackedLabels()) {

            for (int iPoint = 0; iPoint < iNumDataPoints; iPoint++) {
                DataLabelInfo dataLabelInfo = seriesInfo.m_seriesInfo.getPointLabelInfo(iPoint);

                int width = 0;
                if (dataLabelInfo.isVisible() && (dataLabelInfo.isAutoLocation())) {
                    width = dataLabelInfo.width;
                }

                iMaxWidthOfLabels = Math.max(iMaxWidthOfLabels, width);
            }

            int iGrowAmount = Math.min(rect.y - m_outerRect.y - m_plotInfo.m_painter.m_iX144,
                    rect.x - (m_outerRect.x + iMaxWidthOfLabels) - m_plotInfo.m_painter.m_iX360);

            // Shrinking is capped at the maximum shrink percent of the width; for example, width
            // 400 at 20% allows at most -80. Only a negative amount is applied, and in 3D only
            // horizontally.
            iGrowAmount = Math.max(iGrowAmount, -rect.width * m_plotInfo.getPrimaryPlotGroup().getMaxPieShrinkPercent() / 100);

            if (iGrowAmount < 0) {
                if (m_plotInfo.do3Dimensional()) {
                    rect.grow(iGrowAmount, 0);
                } else {
                    rect.grow(iGrowAmount, iGrowAmount);
                }
            }

        } else {

            boolean fFlipDims = false;
            // When the outer rectangle is taller than wide, labels are measured by their width;
            // otherwise by their height.
            if (m_outerRect.height > m_outerRect.width) {
                fFlipDims = true;
            }

            for (int iPoint = 0; iPoint < iNumDataPoints; iPoint++) {

                DataLabelInfo dataLabelInfo = seriesInfo.m_seriesInfo.getPointLabelInfo(iPoint);

                int iWidth = 0;
                // Labels in positions 2 and 3 add no room.
                if (dataLabelInfo.isVisible() && dataLabelInfo.getCurrentPosition() != 2
                        && dataLabelInfo.getCurrentPosition() != 3) {
                    if (dataLabelInfo.isAutoLocation()) {
                        iWidth = fFlipDims ? dataLabelInfo.width : dataLabelInfo.height;
                        if (isBopPop()) {
                            // leave room for the longer label lines
                            iWidth += ((PieDataLabelInfo) dataLabelInfo).getOffset(dc) / 2;
                        }
                    } else {
                        iWidth = fFlipDims ? dataLabelInfo.width : dataLabelInfo.height;
                    }
                }

                iMaxWidthOfLabels = Math.max(iMaxWidthOfLabels, iWidth);
            }

            // The shrink is the largest label extent, capped at the maximum shrink percent of the
            // width.
            int iShrinkAmount = Math.min(iMaxWidthOfLabels, rect.width * m_plotInfo.getPrimaryPlotGroup().getMaxPieShrinkPercent() / 100);
            if (m_plotInfo.do3Dimensional()) {
                rect.grow(-iShrinkAmount, 0);
            } else {
                rect.grow(-iShrinkAmount, -iShrinkAmount);
            }
        }
    }

    private void checkBopPop() {

        if (isBopPop() && m_plotInfo.width > 0 && m_plotInfo.height > 0) {
            PlotGroup plotGroup = m_plotInfo.getSeriesInfo(0).getPlotGroup();

            int iBopPopGapRatio = plotGroup.getBOPPOPGapRatio();
            int iBopPopSizePercent = plotGroup.getBOPPOPSizePercent();
            boolean fSizePctApplyViaHeight = plotGroup.isBOPPOPTypeBar();
            double dBopPopGapRatio = fSizePctApplyViaHeight ? 400 : 200;
            double dBopPopSizePct = fSizePctApplyViaHeight ? 200 : 100;
            // The pie diameter the current width implies, once the gap and second-chart
            // proportions are taken out; for example, a non-bar type with gap 100 and size 100
            // gives a divisor of 2.5, so width 500 yields 200.
            double dOldWidth = m_plotInfo.width / (1 + iBopPopGapRatio / dBopPopGapRatio + iBopPopSizePercent / dBopPopSizePct);

            // If that diameter is taller than the plot, the width is cut to fit the height;
            // otherwise the height is cut to the diameter, so 500x300 with diameter 200 becomes
            // 200 high.
            if (dOldWidth > m_plotInfo.height) {
                double dNewWidth = m_plotInfo.height * (1 + iBopPopGapRatio / dBopPopGapRatio + iBopPopSizePercent / dBopPopSizePct);
                if (iBopPopSizePercent > 100) {
                    // Sizes over 100 percent shrink the width further so the enlarged second chart
                    // still fits.
                    dNewWidth /= iBopPopSizePercent / 100.;
                }

                int iGrowAmount = ((int) dNewWidth - m_plotInfo.width) / 2;

                m_plotInfo.grow(iGrowAmount, 0);
            } else {
                double dNewWidth = m_plotInfo.width;
                if (iBopPopSizePercent > 100) {
                    dOldWidth *= iBopPopSizePercent / 100.;
                    if (dOldWidth > m_plotInfo.height) {
                        // clip at container boundary
                        dOldWidth = m_plotInfo.height;
                        // The diameter is held to the plot height and the width is recomputed from
                        // it.
                        dNewWidth = m_plotInfo.height / (iBopPopSizePercent / 100.) * (1 + iBopPopGapRatio / dBopPopGapRatio + iBopPopSizePercent / dBopPopSizePct);
                    }

                }

                int iGrowWidth = ((int) dNewWidth - m_plotInfo.width) / 2;
                int iGrowHeight = ((int) dOldWidth - m_plotInfo.height) / 2;

                m_plotInfo.grow(iGrowWidth, iGrowHeight);
            }
        }
    }

    private void checkInitialAutoPosition() {
        // Only a single tile is reset to the saved bounds, trimmed 6% per side unless labels are
        // stacked, then squared.
        if (isSingleTile()) {
            m_plotInfo.setBounds(m_outerRect);
            if (!isStackedLabels()) {
                // We shrink the pie a bit on the theory that we'll wind up having to make more
                // room for labels eventually and this avoids growing the plot later
                m_plotInfo.grow(-m_plotInfo.width * 6 / 100, -m_plotInfo.height * 6 / 100);
            }

            checkSquareRect(m_plotInfo);
        }
    }

    private double getMaxAbsoluteSeriesYValueTotal() {
        double maxVlaue = Double.NEGATIVE_INFINITY;

        int seriesSize = getSeriesInfoCount();
        double absoluteSeriesYValueTotal;
        for (int i = 0; i < seriesSize; i++) {
            absoluteSeriesYValueTotal = getPieSeriesInfoDelegate(i).m_dAbsoluteSeriesYValueTotal;
            maxVlaue = Math.max(absoluteSeriesYValueTotal, maxVlaue);
        }

        // With no series the value stays negative infinity and becomes 0, so isPaintable() returns
        // false.
        if (Double.isInfinite(maxVlaue)) {
            maxVlaue = 0.0d;
        }

        return maxVlaue;
    }

    private Painter getPainter() {
        return m_plotInfo.m_painter;
    }

    private Plot getPlot() {
        return m_plotInfo.getPlot();
    }

    private boolean isBopPop() {
        return m_plotInfo.getChartType() == 10;
    }

    private boolean isDoughnut() {
        return m_plotInfo.getChartType() == 7;
    }

    private boolean isStackedLabels() {
        // Doughnuts never stack labels. Otherwise the first series' first label decides, and
        // position 11 counts as stacked; a missing label returns false without caching, so it is
        // read again next time.
        if (!isDoughnut()) {
            if (m_labelPosition == -1) {
                PieSeriesInfoDelegate seriesInfoDelegate = getPieSeriesInfoDelegate(0);
                DataLabelInfo dataLabelInfo = seriesInfoDelegate.m_seriesInfo.getPointLabelInfo(0);
                if (dataLabelInfo == null) {
                    return false;
                }
                m_labelPosition = dataLabelInfo.getCurrentPosition();
            }
            return m_labelPosition == 11;
        }
        return false;
    }

    public Rectangle getOriginalPlotRectangle() {
        return m_outerRect;
    }

    public boolean isSingleTile() {
        // A single tile is used for chart type 7 or when there is exactly one series.
        return m_plotInfo.getChartType() == 7 || getSeriesInfoCount() == 1;
    }

    public boolean isAutoLayout() {
        return getPainter().m_bAutoLayout;
    }

    public boolean allowsMultiplePies() {
        // Only chart type 6 consults the chart's compatibility mode; every other type allows
        // multiple pies.
        return m_plotInfo.getChartType() == 6
                ? Compatibility.allowsMultiplePies(m_plotInfo.getChart().getCompatibilityMode())
                : true;
    }
}
