package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.Array;

/**
 * One axes area of a 2-D axis plot: an X axis, a Y axis and, in the first area, the Y2 axis, laid
 * out together. Its bounds are the room the plot gives the area; the axes rectangle inside them is
 * what the tick labels leave, and the axes, grid lines and series are drawn in it. The titles
 * stand outside the bounds.
 * <p>
 * In a vertical plot the X axis runs across and the areas stack from top to bottom; all of them
 * share the left and right edges of their axes rectangles, so their X axes line up. A horizontal
 * plot turns this by a right angle.
 */
class AxesInfo extends RectangleInfo {

    Painter m_painter;

    /** The rectangle the axes enclose. */
    Rectangle m_axesRect;

    AxisInfo m_infoX;
    AxisInfo m_infoY;

    /** The second Y axis of the first area, or null. */
    AxisInfo m_infoY2;

    private StockOptionsInfo m_stockOptionsInfo;

    AxesInfo(Painter painter) {
        m_painter = painter;
        m_axesRect = new Rectangle();
    }

    // ---------------------------------------------------------------- init

    /**
     * Makes or drops the Y2 axis info; the first area shows the plot's second Y axis.
     */
    void createY2(boolean bCreate) {
        if (!bCreate)
            m_infoY2 = null;
        else if (m_infoY2 == null)
            m_infoY2 = new ValueAxisInfo(this);
    }

    /**
     * Binds the axis infos to the plot's first X axis and the given Y axis, making new ones where
     * the scale type changed, then sets their flags. All are bound before any flags are set, since
     * the flags of an axis depend on the axis it crosses.
     */
    void init(Axis axisY) {
        Plot plot = getAxisPlotInfo().getPlot();
        Axis axisX = plot.getXAxis(0);

        if (m_infoX == null || !m_infoX.checkType(axisX.getScaleType()))
            m_infoX = createAxisInfo(axisX.getScaleType());
        if (m_infoY == null || !m_infoY.checkType(axisY.getScaleType())) {
            m_infoY = createAxisInfo(axisY.getScaleType());
            m_stockOptionsInfo = null;
        }
        if (m_stockOptionsInfo == null)
            m_stockOptionsInfo = new StockOptionsInfo(m_infoY);

        m_infoX.preInit(axisX);
        m_infoY.preInit(axisY);
        if (m_infoY2 != null)
            m_infoY2.preInit(plot.getYAxis(1));

        m_infoX.init();
        m_infoY.init();
        if (m_infoY2 != null)
            m_infoY2.init();

        m_stockOptionsInfo.init();
    }

    private AxisInfo createAxisInfo(short scaleType) {
        return scaleType == 1 ? (AxisInfo)new ValueAxisInfo(this) : new CategoryAxisInfo(this);
    }

    // ---------------------------------------------------------------- questions of the axis infos

    AxisPlotInfo getAxisPlotInfo() {
        return (AxisPlotInfo)m_painter.getPlotInfo();
    }

    int getIndex() {
        return getAxisPlotInfo().getAxesInfoIndex(this);
    }

    boolean isXInfo(AxisInfo axisInfo) {
        return axisInfo == m_infoX;
    }

    boolean isY2Info(AxisInfo axisInfo) {
        return axisInfo != null && axisInfo == m_infoY2;
    }

    /**
     * The X axis crosses the Y axes; a Y axis crosses the X axis.
     */
    AxisInfo getAdjacentAxisInfo(AxisInfo axisInfo) {
        return isXInfo(axisInfo) ? m_infoY : m_infoX;
    }

    /**
     * An axis stands on the far side, right or top, where the axis it crosses crosses it at its
     * maximum, or at its minimum when that axis is reversed. The Y2 axis stands opposite the Y
     * axis.
     */
    boolean isTickSwitched(AxisInfo axisInfo) {
        if (isY2Info(axisInfo))
            return !isTickSwitched(m_infoY);
        ScaleImpl adjacentScale = (ScaleImpl)getAdjacentAxisInfo(axisInfo).m_scale;
        return adjacentScale.isCrossMax() != adjacentScale.isReverseOrder();
    }

    /**
     * Low labels (1) stand at the minimum end of the crossing axis, high labels (2) at its
     * maximum end, and labels next to the axis (3) on the side of its ticks.
     */
    boolean isLabelsSwitched(AxisInfo axisInfo) {
        boolean bReversed = getAdjacentAxisInfo(axisInfo).m_scale.isReverseOrder();
        switch (axisInfo.getLabelPositionType()) {
            case 1:
                return bReversed;
            case 2:
                return !bReversed;
            default:
                return isTickSwitched(axisInfo);
        }
    }

    boolean isPaintable() {
        return !m_axesRect.isEmpty();
    }

    // ---------------------------------------------------------------- layout

    /**
     * Fits the axes into the area, leaving room for their labels, and narrows the extent the areas
     * share along the X axis (x to y in ptOrigin) to this area's.
     */
    void layoutAxesPrimary(DC dc, Point ptOrigin) {
        m_axesRect.setBounds(this);
        positionAxes();
        initScales(dc);

        Rect insets = m_painter.getGlobalRect();
        getLabelInsets(dc, insets);
        m_axesRect.inset(insets);
        m_painter.releaseGlobalRect();
        m_axesRect.setSize(Math.max(0, m_axesRect.width), Math.max(0, m_axesRect.height));

        positionAxes();
        initScales(dc);

        if (getAxisPlotInfo().m_bVertical) {
            ptOrigin.x = Math.max(ptOrigin.x, m_axesRect.x);
            ptOrigin.y = Math.min(ptOrigin.y, m_axesRect.right());
        } else {
            ptOrigin.x = Math.max(ptOrigin.x, m_axesRect.y);
            ptOrigin.y = Math.min(ptOrigin.y, m_axesRect.bottom());
        }
    }

    /**
     * Gives the axes rectangle the extent all areas share along the X axis, and fits the scales to
     * it.
     */
    void layoutAxesSecondary(DC dc, Point ptOrigin) {
        int length = Math.max(0, ptOrigin.y - ptOrigin.x);
        if (getAxisPlotInfo().m_bVertical) {
            m_axesRect.x = ptOrigin.x;
            m_axesRect.width = length;
        } else {
            m_axesRect.y = ptOrigin.x;
            m_axesRect.height = length;
        }
        positionAxes();
        initScales(dc);
        // the crossings follow the scales as now fitted
        positionAxes();
    }

    /**
     * Lays out the grid, ticks, labels and titles once the series are laid out, and the stock
     * options, which read the series.
     */
    void layout(DC dc) {
        m_infoX.layout(dc);
        m_infoY.layout(dc);
        if (m_infoY2 != null)
            m_infoY2.layout(dc);
        m_stockOptionsInfo.layout(dc);
    }

    /**
     * Sets the axis segments in the axes rectangle: each axis first along its edge, then where the
     * other crosses it. The Y2 axis stands on its side's edge.
     */
    private void positionAxes() {
        Rectangle r = m_axesRect;
        boolean bXVertical = m_infoX.m_bVertical;

        if (bXVertical) {
            m_infoX.m_segment.set(r.x, r.y, r.x, r.bottom());
            m_infoY.m_segment.set(r.x, r.bottom(), r.right(), r.bottom());
        } else {
            m_infoX.m_segment.set(r.x, r.bottom(), r.right(), r.bottom());
            m_infoY.m_segment.set(r.x, r.y, r.x, r.bottom());
        }

        int iOnX = m_infoX.getPointOfIntersection();
        int iOnY = m_infoY.getPointOfIntersection();
        if (bXVertical) {
            m_infoX.m_segment.set(iOnY, r.y, iOnY, r.bottom());
            m_infoY.m_segment.set(r.x, iOnX, r.right(), iOnX);
        } else {
            m_infoX.m_segment.set(r.x, iOnY, r.right(), iOnY);
            m_infoY.m_segment.set(iOnX, r.y, iOnX, r.bottom());
        }

        if (m_infoY2 != null) {
            boolean bSwitched = m_infoY2.m_bTickSwitched;
            if (bXVertical) {
                int y = bSwitched ? r.y : r.bottom();
                m_infoY2.m_segment.set(r.x, y, r.right(), y);
            } else {
                int x = bSwitched ? r.right() : r.x;
                m_infoY2.m_segment.set(x, r.y, x, r.bottom());
            }
        }
    }

    private void initScales(DC dc) {
        m_infoX.initScale(dc);
        m_infoY.initScale(dc);
        if (m_infoY2 != null)
            m_infoY2.initScale(dc);
    }

    private void getLabelInsets(DC dc, Rect insets) {
        m_infoX.getInsets(dc, insets);
        m_infoY.getInsets(dc, insets);
        if (m_infoY2 != null)
            m_infoY2.getInsets(dc, insets);
    }

    /**
     * Sizes the titles the area shows and adds the room they take beside it to the insets; an
     * inset several areas share takes the largest.
     */
    void getTitleInsets(DC dc, Rect insets) {
        Rect own = m_painter.getGlobalRect();
        addTitleInsets(dc, m_infoX, own);
        addTitleInsets(dc, m_infoY, own);
        if (m_infoY2 != null)
            addTitleInsets(dc, m_infoY2, own);
        insets.left = Math.max(insets.left, own.left);
        insets.top = Math.max(insets.top, own.top);
        insets.right = Math.max(insets.right, own.right);
        insets.bottom = Math.max(insets.bottom, own.bottom);
        m_painter.releaseGlobalRect();
    }

    private void addTitleInsets(DC dc, AxisInfo axisInfo, Rect insets) {
        if (axisInfo.isTitleViewable()) {
            axisInfo.m_titleInfo.preLayout(dc);
            axisInfo.m_titleInfo.getInsets(dc, insets);
        }
    }

    /**
     * Adds the visible titles of the X axis, or else of the Y axes, to the array, for the check
     * that titles do not overlap.
     */
    void addVisibleTitle(Array titles, boolean bX) {
        if (bX) {
            addVisibleTitle(titles, m_infoX);
        } else {
            addVisibleTitle(titles, m_infoY);
            if (m_infoY2 != null)
                addVisibleTitle(titles, m_infoY2);
        }
    }

    private void addVisibleTitle(Array titles, AxisInfo axisInfo) {
        if (axisInfo.isTitleViewable() && axisInfo.m_titleInfo.isVisible())
            titles.add(axisInfo.m_titleInfo);
    }

    void add2PlotPaintRect(Rectangle paintRect) {
        m_infoX.add2PlotPaintRect(paintRect);
        m_infoY.add2PlotPaintRect(paintRect);
        if (m_infoY2 != null)
            m_infoY2.add2PlotPaintRect(paintRect);
    }

    // ---------------------------------------------------------------- drawing

    /**
     * The plot's backdrop fills the axes rectangle; the grid lines lie on it.
     */
    void drawBackDropAndGrid(DC dc, SelectionInfo selection) {
        if (dc != null)
            getAxisPlotInfo().drawBackDrop(dc, m_axesRect);
        m_infoX.drawGrid(dc, selection);
        m_infoY.drawGrid(dc, selection);
        if (m_infoY2 != null)
            m_infoY2.drawGrid(dc, selection);
    }

    void drawAxisLines(DC dc, SelectionInfo selection, boolean behindPoints) {
        m_infoX.drawAxisLines(dc, selection, behindPoints);
        m_infoY.drawAxisLines(dc, selection, behindPoints);
        if (m_infoY2 != null)
            m_infoY2.drawAxisLines(dc, selection, behindPoints);
    }

    void drawAxisAndTicks(DC dc, SelectionInfo selection) {
        m_infoX.drawAxis(dc, selection);
        m_infoY.drawAxis(dc, selection);
        if (m_infoY2 != null)
            m_infoY2.drawAxis(dc, selection);
    }

    void drawAxisLabels(DC dc, SelectionInfo selection) {
        m_infoX.drawLabels(dc, selection);
        m_infoY.drawLabels(dc, selection);
        if (m_infoY2 != null)
            m_infoY2.drawLabels(dc, selection);
    }

    void drawStockOptions(DC dc, SelectionInfo selection) {
        m_stockOptionsInfo.draw(dc, selection);
    }
}
