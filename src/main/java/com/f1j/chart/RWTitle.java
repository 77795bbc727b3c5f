package com.f1j.chart;

import com.f1j.util.CharBuffer;

/**
 * Read and write access to a chart or axis title. A reader appends the title's text, or sets a
 * formula, into the buffer and then hands the buffer on to the data source.
 */
public interface RWTitle extends RWChartElement {

    CharBuffer getBuffer();

    boolean isFormulaBuffer();

    boolean isVisible();
}
