package com.f1j.chart;

import com.f1j.util.F1Exception;

/**
 * The background of a chart part: its fill, its outline and the format that holds both.
 */
public interface BackDrop {

    Fill getFill();

    Format getFormat();

    LineStyle getLineStyle();

    void setFormat(Format format) throws F1Exception;
}
