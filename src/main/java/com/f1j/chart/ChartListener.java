package com.f1j.chart;

/**
 * Listens to the changes of a chart. Each method is told the part that changed, and modified is
 * called on any change.
 */
public interface ChartListener {

    void axisChanged(ChartEvent e);

    void chartChanged(ChartEvent e);

    void dataChanged(ChartEvent e);

    void dataPointChanged(ChartEvent e);

    void legendChanged(ChartEvent e);

    void modified();

    void plotChanged(ChartEvent e);

    void seriesChanged(ChartEvent e);

    void titleChanged(ChartEvent e);
}
