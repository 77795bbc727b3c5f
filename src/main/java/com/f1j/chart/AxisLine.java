package com.f1j.chart;

/**
 * A line drawn across the plot at a value of an axis.
 */
public interface AxisLine extends Line {
}
