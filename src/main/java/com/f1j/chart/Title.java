package com.f1j.chart;

/**
 * The title of a chart or of an axis: a label whose text comes from the chart's data source. It
 * shows while it has text.
 */
public interface Title extends Label {

    void delete();
}
