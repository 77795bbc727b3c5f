package com.f1j.chart;

import com.f1j.util.F1Exception;

/**
 * The error bars of one type on a series: their direction, where their amount comes from, the
 * amount, and the tee at their ends.
 */
public interface ErrorBar {

    /**
     * Returns the values the bars are drawn from, one per data point.
     */
    PlotValues getPlotValues();

    Series getSeries();

    short getSource();

    /**
     * Returns the width of a tee, in twips.
     */
    int getTeeTopSize();

    short getType();

    double getValue();

    boolean isTeeTop();

    boolean isVisible();

    /**
     * Returns true if the bars run along the X axis.
     */
    boolean isXDirection();

    void setSource(short source) throws F1Exception;

    void setTeeTop(boolean bTeeTop);

    void setValue(double value) throws F1Exception;

    void setVisible(boolean bVisible);
}
