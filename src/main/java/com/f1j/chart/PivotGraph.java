package com.f1j.chart;

/**
 * The pivot fields of a chart drawn from a pivot table, shown as field buttons on the chart.
 */
public interface PivotGraph {
}
