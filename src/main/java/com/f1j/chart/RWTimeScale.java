/*
 * Declares the time-scale settings a file reader or writer gets and sets beyond those of a
 * category scale. These are the units, major interval and bounds, most with an automatic flag.
 */
package com.f1j.chart;

/**
 * Read and write access to a time scale.
 */
public interface RWTimeScale extends RWCategoryScale {

    short getBaseUnit();

    short getMajorUnit();

    int getMajorUnitInterval();

    double getMaximum();

    double getMinimum();

    boolean isAutoBaseUnit();

    boolean isAutoMajorUnit();

    boolean isAutoMaximum();

    boolean isAutoMinimum();

    void setBaseUnit(short sBaseUnit);

    void setMajorUnit(short sMajorUnit);

    void setMajorUnitInterval(int iMajorUnitInterval);

    void setMaximum(double dMaximum);

    void setMinimum(double dMinimum);

    /**
     * The minor unit and interval can be set but are not read back through this interface.
     */
    void setMinorUnit(short sMinorUnit);

    void setMinorUnitInterval(int iMinorUnitInterval);

}
