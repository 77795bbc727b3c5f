package com.f1j.chart;

import com.f1j.paint.FillFormat;
import com.f1j.util.F1Exception;

/**
 * The format of a chart part: the properties of the general format by id, and the sub-formats of
 * its fill, line, marker, font, data labels and number format.
 */
public interface Format extends com.f1j.util.Format {

    DataLabelFormat dataLabel();

    FillFormat fill();

    FontFormat font();

    LineFormat line();

    MarkerFormat marker();

    NumberFormat number();

    /**
     * Sets the position of the data labels, one of the position codes 0 to 11.
     */
    void setDataLabelPosition(short position) throws F1Exception;
}
