/*
 * Declares the value-scale settings a file reader or writer gets and sets: bounds and units, each
 * with an automatic flag, and whether the scale is logarithmic.
 */
package com.f1j.chart;

/**
 * Read and write access to a value scale.
 */
public interface RWValueScale extends RWScale {

    double getMajorUnit();

    double getMaximum();

    double getMinimum();

    double getMinorUnit();

    boolean isAutoMajorUnit();

    boolean isAutoMaximum();

    boolean isAutoMinimum();

    boolean isAutoMinorUnit();

    boolean isLogarithmic();

    void setLogarithmic(boolean val);

    void setMajorUnit(double val);

    void setMaximum(double val);

    void setMinimum(double val);

    void setMinorUnit(double val);

}
