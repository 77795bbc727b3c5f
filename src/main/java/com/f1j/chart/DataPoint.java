package com.f1j.chart;

import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;

/**
 * A data point of a series: its value, its backdrop, marker and data label, and the explosion of a
 * pie slice.
 */
public interface DataPoint {

    boolean doInvertNegative();

    int getAutoLineWidth();

    int getAutoMarkerIndex();

    int getAutoPaletteIndex();

    BackDrop getBackDrop();

    DataLabel getDataLabel();

    int getExplosion();

    /**
     * Clamps to the range -1 to 32767. For example, 40000 becomes 32767 and -5 becomes -1.
     */
    int getExplosionForLayout();

    Format getFormat() throws F1Exception;

    int getIndex();

    Marker getMarker();

    PlotGroup getPlotGroup();

    PlotValue getPlotValue();

    int getSeriesIndex();

    short getSeriesType();

    double getYValue();

    double getYValueAbsolute();

    boolean isInterpolatedPlotValue();

    boolean isInvertNegative();

    boolean isPlottable();

    boolean isSecondaryValue();

    void setExplosion(int explosion);

    void setFormat(Format format) throws F1Exception;

    void setInvertNegative(boolean yes);

    FormatBuffer valueToBuffer(FormatBuffer buffer);

    FormatBuffer xValueToBuffer(FormatBuffer buffer);
}
