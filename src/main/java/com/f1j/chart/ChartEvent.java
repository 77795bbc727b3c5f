package com.f1j.chart;

import java.util.EventObject;

/**
 * Tells chart listeners what changed and what must be laid out or repainted. The event id is a
 * bit mask: for each part, the low bit of its pair asks for a repaint and the high bit for a new
 * layout, and 0x800 asks for the plot layout to be initialized again. A series or data point
 * event also carries the index of the series and point.
 */
public class ChartEvent extends EventObject {

    private static final int kRepaintPlot = 0x1;
    private static final int kLayoutPlot = 0x2;
    private static final int kRepaintLegend = 0x4;
    private static final int kLayoutLegend = 0x8;
    private static final int kRepaintSeries = 0x10;
    private static final int kLayoutSeries = 0x20;
    private static final int kRepaintDataPoint = 0x40;
    private static final int kLayoutDataPoint = 0x80;
    private static final int kRepaintTitle = 0x100;
    private static final int kRepaintChart = 0x200;
    private static final int kLayoutChart = 0x400;
    private static final int kInitPlotLayout = 0x800;

    private int m_iEventID;
    private int m_iSeriesIndex = -1;
    private int m_iPointIndex = -1;

    public ChartEvent(Chart chart) {
        super(chart);
    }

    public int getPointIndex() {
        return m_iPointIndex;
    }

    public int getSeriesIndex() {
        return m_iSeriesIndex;
    }

    /**
     * Readies the event for another change; it then carries no series or point.
     */
    public void init(int eventID) {
        m_iEventID = eventID;
        m_iSeriesIndex = -1;
        m_iPointIndex = -1;
    }

    public void init4Point(int seriesIndex, int pointIndex) {
        m_iSeriesIndex = seriesIndex;
        m_iPointIndex = pointIndex;
    }

    public void init4Series(int seriesIndex) {
        m_iSeriesIndex = seriesIndex;
    }

    public boolean isInitPlotLayout() {
        return is(kInitPlotLayout);
    }

    public boolean isLayoutChart() {
        return is(kLayoutChart);
    }

    public boolean isLayoutDataPoint() {
        return is(kLayoutDataPoint);
    }

    public boolean isLayoutLegend() {
        return is(kLayoutLegend);
    }

    public boolean isLayoutPlot() {
        return is(kLayoutPlot);
    }

    public boolean isLayoutSeries() {
        return is(kLayoutSeries);
    }

    public boolean isRepaintChart() {
        return is(kRepaintChart);
    }

    public boolean isRepaintDataPoint() {
        return is(kRepaintDataPoint);
    }

    public boolean isRepaintLegend() {
        return is(kRepaintLegend);
    }

    public boolean isRepaintPlot() {
        return is(kRepaintPlot);
    }

    public boolean isRepaintSeries() {
        return is(kRepaintSeries);
    }

    public boolean isRepaintTitle() {
        return is(kRepaintTitle);
    }

    private boolean is(int flag) {
        return (m_iEventID & flag) != 0;
    }
}
