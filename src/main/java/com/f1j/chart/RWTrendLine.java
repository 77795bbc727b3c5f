/*
 * Declares the trend line settings a file reader or writer gets and sets beyond those of a line.
 * These are the type, order, period, forecasts, intercept, name, and whether the equation and
 * R-squared are displayed.
 */
package com.f1j.chart;

/**
 * Read and write access to a trend line.
 */
public interface RWTrendLine extends RWLine {

    double getForecastBackward();

    double getForecastForward();

    double getIntercept();

    String getName();

    int getOrder();

    int getPeriod();

    int getType();

    boolean hasName();

    boolean isAutoIntercept();

    boolean isDisplayEquation();

    boolean isDisplayRSquared();

    void setDisplayEquation(boolean bDisplay);

    void setDisplayRSquared(boolean bDisplay);

    void setForecastBackward(double dForecast);

    void setForecastForward(double dForecast);

    void setIntercept(double dIntercept);

    void setName(String name);

    void setOrder(int nPoly);

    void setPeriod(int nPeriod);

    /**
     * Takes a short, while getType returns an int.
     */
    void setType(short sType);

}
