package com.f1j.chart;

/**
 * The host of a chart view: it deletes the chart, its title or one of its series when the user
 * deletes them in the view, since the data behind them is the host's, and tells whether the chart
 * is a drawing client that holds shapes of its own.
 */
public interface ViewSource {

    void deleteChart();

    void deleteSeries(int seriesIndex);

    void deleteTitle();

    boolean isDrawingClient();
}
