package com.f1j.chart;

/**
 * Read and write access to a series or category scale: how many categories go between two tick
 * marks and between two labels.
 */
public interface RWSeriesScale extends RWScale {

    int getTickFrequency();

    int getTickLabelFrequency();

    void setTickFrequency(int frequency);

    void setTickLabelFrequency(int frequency);
}
