/*
 * Declares the API of a series trend line on top of Line, with getters and setters for its
 * regression settings, label text and format. The setters of forecasts, format, order, period and
 * type are declared to throw F1Exception, while the display, intercept and name setters are not.
 */
package com.f1j.chart;

import com.f1j.util.F1Exception;

/**
 * A trend line of a series: its regression type, order or period, forecasts, intercept and the equation and R-squared shown in its label.
 */
public interface TrendLine extends Line {


    void delete();

    double getForecastBackward();

    double getForecastForward();

    Format getFormat();

    double getIntercept();

    String getName();

    int getOrder();

    int getPeriod();

    PlotValues getPlotValues(int pointsPerStep);

    int getSeriesIndex();

    short getType();

    boolean isAutoIntercept();

    boolean isAutoText();

    boolean isDisplayEquation();

    boolean isDisplayRSquared();

    void setDisplayEquation(boolean bDisplay);

    void setDisplayRSquared(boolean bDisplay);

    void setForecastBackward(double dForecastBackward) throws F1Exception;

    void setForecastForward(double dForecastForward) throws F1Exception;

    void setFormat(Format format) throws F1Exception;

    void setIntercept(double dIntercept, boolean bAuto, boolean bUpdate);

    void setName(String name, boolean bAuto, boolean bValidate);

    void setOrder(int nOrder) throws F1Exception;

    void setPeriod(int nPeriod) throws F1Exception;

    void setType(short sType) throws F1Exception;

    boolean usesMultipleXValues();
    /**
     * TrendLineInfo reports this index beside the series' index to identify a selected trend line.
     */
    int getIndex();

}
