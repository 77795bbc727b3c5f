package com.f1j.chart;

import com.f1j.util.F1Exception;

/**
 * A line of a chart, such as a grid line, series lines or a trend line: its format and line style, and its deletion.
 */
public interface Line {

    void delete();

    Format getFormat();

    LineStyle getLineStyle();

    boolean isVisible();

    void setFormat(Format format) throws F1Exception;

    void setVisible(boolean visible);

}
