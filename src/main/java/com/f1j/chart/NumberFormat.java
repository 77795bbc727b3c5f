package com.f1j.chart;

/**
 * The number format part of a chart format: a value format, or the link to the number format of
 * the data the chart part shows.
 */
public interface NumberFormat extends com.f1j.util.NumberFormat {

    EProperty eLinked = new EProperty();

    boolean isLinkedToDataSource();

    void setLinkedToDataSource(boolean bLinked);
}
