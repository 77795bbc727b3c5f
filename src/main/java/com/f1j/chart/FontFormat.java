package com.f1j.chart;

/**
 * The font format of a chart part: a drawing font format whose size may scale with the chart.
 */
public interface FontFormat extends com.f1j.drawing.paint.FontFormat {

    EProperty eAutoScale = new EProperty();

    boolean isAutoScale();

    void setAutoScale(boolean bAutoScale);
}
