package com.f1j.chart;

/**
 * Listener adapter. This adapter class can be used to register
 * an object as both a chart listener and a view listener.
 *
 * @see ChartListener
 * @see ViewListener
 *
 */
public class ListenerAdapter implements ChartListener, ViewListener {
    /**
     * Every callback is a no-op, so a subclass overrides only the events it cares about.
     */
    public void axisChanged(ChartEvent e) {
    }

    public void chartChanged(ChartEvent e) {
    }

    public void dataChanged(ChartEvent e) {
    }

    public void dataPointChanged(ChartEvent e) {
    }

    public void legendChanged(ChartEvent e) {
    }

    public void modified() {
    }

    public void plotChanged(ChartEvent e) {
    }

    public void seriesChanged(ChartEvent e) {
    }

    public void titleChanged(ChartEvent e) {
    }

    public void viewChanged(ViewEvent e) {
    }

    public void selectionChanged(ViewEvent e) {
    }
    public void drawingCreated() {
    }


}
