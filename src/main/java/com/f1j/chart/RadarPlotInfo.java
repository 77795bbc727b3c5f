package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.FormatBuffer;

/**
 * Plot info for radar charts (type 11) and filled radar charts (type 12). The categories stand on
 * spokes around the centre of the axes rectangle, clockwise from the top; a value stands on its
 * category's spoke at its percent of the value scale, from the centre out. The value grid is drawn
 * as a web of polygons through the major values, the value labels up the first spoke and the
 * category labels beyond the spokes' ends.
 * <p>
 * The axes areas are laid out as in any axis plot, which fits the scales and leaves room for the
 * value labels; the radar is drawn in the main area, less room for the category labels.
 */
class RadarPlotInfo extends AxisPlotInfo {

    /** The text of each category label. */
    private FormatBuffer[] m_categoryTexts = new FormatBuffer[0];

    /** The box of each category label. */
    private Rectangle[] m_categoryRects = new Rectangle[0];

    private int m_nCategoryLabels;

    /** The largest category label: width in x, height in y. */
    private final Point m_categoryLabelMax = new Point();

    RadarPlotInfo(Painter painter) {
        super(painter);
    }

    @Override
    public boolean checkType(short type) {
        return (type == 11 || type == 12) && !do3Dimensional();
    }

    @Override
    public SeriesInfo createSeriesInfo(short type) {
        return new RadarSeriesInfo(m_painter, type == 12);
    }

    // ---------------------------------------------------------------- geometry

    private Axis getCategoryAxis() {
        return getPlot().getXAxis(0);
    }

    private Axis getValueAxis() {
        return getPlot().getYAxis(0);
    }

    /**
     * The number of spokes: a category a spoke, at least one.
     */
    int getCategoryCount() {
        return Math.max(1, Math.max(getCategoryAxis().getScale().getValueCount(), getChart().getMaxDataPointCount()));
    }

    int getCenterX() {
        return getPlotAreaAdjusted().midX();
    }

    int getCenterY() {
        return getPlotAreaAdjusted().midY();
    }

    /**
     * The radius of the web: half the smaller side of the main axes area, less the room the
     * category labels take beyond the spokes.
     */
    int getRadius() {
        Rectangle area = getPlotAreaAdjusted();
        int room = isCategoryLabelsVisible()
            ? Math.max(m_categoryLabelMax.x, m_categoryLabelMax.y) + getLabelOffset()
            : 0;
        return Math.max(0, Math.min(area.width, area.height) / 2 - room);
    }

    /**
     * The fraction of the radius at which the value stands, measured from the centre, or from the
     * rim when the value scale is reversed.
     */
    private double getPercentOfValue(double value) {
        Scale scale = getValueAxis().getScale();
        double percent = scale.getPercentOfValue(value, true);
        return scale.isReverseOrder() ? 1 - percent : percent;
    }

    /**
     * The angle of the spoke of a category, in radians: the first category straight up, the
     * others clockwise.
     */
    private double getAngle(double category) {
        return 2 * Math.PI * category / getCategoryCount() - Math.PI / 2;
    }

    /**
     * The point at the given distance from the centre on the spoke of the category.
     */
    private void getPointOnSpoke(double category, double radius, Point point) {
        double angle = getAngle(category);
        point.x = getCenterX() + (int) Math.round(radius * Math.cos(angle));
        point.y = getCenterY() + (int) Math.round(radius * Math.sin(angle));
    }

    /**
     * The point of a value of the category.
     */
    void getPointOfValue(double category, double value, Point point) {
        getPointOnSpoke(category, getRadius() * getPercentOfValue(value), point);
    }

    private int getLabelOffset() {
        return m_painter.m_iY72;
    }

    // ---------------------------------------------------------------- layout

    /**
     * The category labels are measured before the axis layout, since the radius of the series
     * leaves room for them, and placed after it.
     */
    @Override
    public void layout(DC dc) {
        measureCategoryLabels(dc);
        super.layout(dc);
        placeCategoryLabels();
    }

    private boolean isCategoryLabelsVisible() {
        Axis axis = getCategoryAxis();
        return axis.isVisible() && axis.getMajorTick().getLabelPosition() != 0
            && ((PlotGroupImpl)getPrimaryPlotGroup()).isRadarAxisLabels();
    }

    private boolean isValueLabelsVisible() {
        Axis axis = getValueAxis();
        return axis.isVisible() && axis.getMajorTick().getLabelPosition() != 0;
    }

    private void measureCategoryLabels(DC dc) {
        m_categoryLabelMax.set(0, 0);
        m_nCategoryLabels = isCategoryLabelsVisible() ? getCategoryAxis().getScale().getValueCount() : 0;
        if (m_categoryRects.length < m_nCategoryLabels) {
            m_categoryRects = new Rectangle[m_nCategoryLabels];
            m_categoryTexts = new FormatBuffer[m_nCategoryLabels];
            for (int i = 0; i < m_nCategoryLabels; i++) {
                m_categoryRects[i] = new Rectangle();
                m_categoryTexts[i] = new FormatBuffer();
            }
        }

        ScaleImpl scale = (ScaleImpl)getCategoryAxis().getScale();
        Label labels = getCategoryAxis().getLabels();
        for (int i = 0; i < m_nCategoryLabels; i++) {
            FormatBuffer text = m_categoryTexts[i];
            text.clear();
            scale.valueToBuffer(0, i, text);
            Rectangle rect = m_categoryRects[i];
            rect.setBounds(0, 0, 0, 0);
            // a label takes at most a quarter of the plot each way
            m_painter.sizeLabel(dc, labels, rect, text, quarterWidth(), quarterHeight(), -1, false, true);
            m_categoryLabelMax.x = Math.max(m_categoryLabelMax.x, rect.width);
            m_categoryLabelMax.y = Math.max(m_categoryLabelMax.y, rect.height);
        }
    }

    /**
     * Each category label stands beyond the end of its spoke, the side nearest the spoke touching
     * the point an offset past the rim.
     */
    private void placeCategoryLabels() {
        Point anchor = m_painter.getGlobalPoint();
        double radius = getRadius() + getLabelOffset();
        for (int i = 0; i < m_nCategoryLabels; i++) {
            Rectangle rect = m_categoryRects[i];
            double angle = getAngle(i);
            getPointOnSpoke(i, radius, anchor);
            rect.x = anchor.x - rect.width / 2 + (int) Math.round(Math.cos(angle) * rect.width / 2);
            rect.y = anchor.y - rect.height / 2 + (int) Math.round(Math.sin(angle) * rect.height / 2);
        }
        m_painter.releaseGlobalPoint();
    }

    @Override
    public void add2PlotPaintRect(Rectangle paintRect) {
        super.add2PlotPaintRect(paintRect);
        for (int i = 0; i < m_nCategoryLabels; i++) {
            if (!m_categoryRects[i].isEmpty())
                paintRect.add(m_categoryRects[i]);
        }
    }

    // ---------------------------------------------------------------- drawing

    /**
     * The web lies under the series, the labels over them.
     */
    @Override
    public void drawElements(DC dc, SelectionInfo selection) {
        if (dc != null)
            drawWeb(dc);
        drawSeries(dc, selection);
        drawMarkers(dc, selection);
        drawDataLabelLines(dc, selection);
        drawDataPointLabels(dc, selection);
        if (dc != null) {
            drawValueLabels(dc);
            drawCategoryLabels(dc);
        }
    }

    /**
     * Fills the polygon through the spokes' ends with the plot's backdrop, then draws the major
     * grid of the value axis through each major value, the spokes with the category axis's line,
     * and the value axis up the first spoke.
     */
    private void drawWeb(DC dc) {
        int nCategories = getCategoryCount();
        int radius = getRadius();
        Point point = m_painter.getGlobalPoint();
        Polygon web = new Polygon(nCategories);
        web.npoints = nCategories;

        setWeb(web, radius, point);
        dc.setNullPen();
        dc.setFill(getBackDrop().getFill().getBrush());
        dc.polygon(web);
        dc.setNullFill();

        Axis valueAxis = getValueAxis();
        Scale valueScale = valueAxis.getScale();
        Line grid = valueAxis.getMajorGrid();
        if (grid.isVisible()) {
            dc.setPen(grid.getLineStyle());
            for (int i = 0, n = valueScale.getValueCount(); i < n; i++) {
                setWeb(web, radius * getPercentOfValue(valueScale.getValue(0, i).getNumber()), point);
                dc.polygon(web);
            }
        }

        Axis categoryAxis = getCategoryAxis();
        if (categoryAxis.isVisible()) {
            dc.setPen(categoryAxis.getLineStyle());
            for (int i = 0; i < nCategories; i++) {
                getPointOnSpoke(i, radius, point);
                dc.drawLine(getCenterX(), getCenterY(), point.x, point.y);
            }
        }

        if (valueAxis.isVisible()) {
            dc.setPen(valueAxis.getLineStyle());
            getPointOnSpoke(0, radius, point);
            dc.drawLine(getCenterX(), getCenterY(), point.x, point.y);
        }
        m_painter.releaseGlobalPoint();
    }

    private void setWeb(Polygon web, double radius, Point point) {
        for (int i = 0, n = web.npoints; i < n; i++) {
            getPointOnSpoke(i, radius, point);
            web.xpoints[i] = point.x;
            web.ypoints[i] = point.y;
        }
    }

    /**
     * Each major value's label stands left of the first spoke, centred on its value; a label that
     * would overlap the one drawn before it is left out.
     */
    private void drawValueLabels(DC dc) {
        if (!isValueLabelsVisible())
            return;
        Axis valueAxis = getValueAxis();
        ScaleImpl scale = (ScaleImpl)valueAxis.getScale();
        Label labels = valueAxis.getLabels();
        Point point = m_painter.getGlobalPoint();
        Rectangle rect = m_painter.getGlobalRectangle();
        FormatBuffer text = new FormatBuffer();
        Rectangle last = null;
        for (int i = 0, n = scale.getValueCount(); i < n; i++) {
            text.clear();
            scale.valueToBufferForLayout(0, i, text);
            rect.setBounds(0, 0, 0, 0);
            m_painter.sizeLabel(dc, labels, rect, text, quarterWidth(), quarterHeight(), -1, false, true);
            getPointOfValue(0, scale.getValue(0, i).getNumber(), point);
            rect.setLocation(point.x - getLabelOffset() - rect.width, point.y - rect.height / 2);
            if (last != null && last.intersects(rect)) {
                continue;
            }
            m_painter.selectFontForPaint(dc, labels);
            dc.drawText(text, rect, labels.getTextStyle());
            if (last == null) {
                last = new Rectangle();
            }
            last.setBounds(rect);
        }
        m_painter.releaseGlobalRectangle();
        m_painter.releaseGlobalPoint();
    }

    private void drawCategoryLabels(DC dc) {
        if (m_nCategoryLabels == 0)
            return;
        Label labels = getCategoryAxis().getLabels();
        m_painter.selectFontForPaint(dc, labels);
        for (int i = 0; i < m_nCategoryLabels; i++) {
            if (m_categoryTexts[i].getLength() > 0)
                dc.drawText(m_categoryTexts[i], m_categoryRects[i], labels.getTextStyle());
        }
    }
}
