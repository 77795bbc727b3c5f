package com.f1j.chart;

import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;

/**
 * The data label settings of a series or a data point: their style and their format.
 */
public interface DataLabel {

    /**
     * Gives the data label its own label settings, starting from those it inherits.
     */
    Label createLabel();

    DataLabelStyle createStyle();

    void delete();

    Format getFormat();

    Label getLabel();

    short getSeriesType();

    DataLabelStyle getStyle();

    /**
     * A label that shows no part is hidden.
     */
    boolean isVisible();

    void setFormat(Format format) throws F1Exception;

    FormatBuffer valueToBuffer(FormatBuffer buffer);
}
