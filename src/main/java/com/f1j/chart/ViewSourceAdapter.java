package com.f1j.chart;

/**
 * The view source of a chart view that has no host: there is nothing to delete the chart or its
 * parts from, and the chart holds no shapes.
 */
public class ViewSourceAdapter implements ViewSource {

    public void deleteChart() {
    }

    public void deleteSeries(int seriesIndex) {
    }

    public void deleteTitle() {
    }

    public boolean isDrawingClient() {
        return false;
    }
}
