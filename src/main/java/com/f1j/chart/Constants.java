package com.f1j.chart;

/**
 * Marks the classes that share the chart constants; it declares none of its own.
 */
public interface Constants {
}
