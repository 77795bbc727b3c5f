/*
 * Declares the scale of a chart axis: its range, units and divisions, where the opposite axis
 * crosses, the order of values and, for category and time scales, the levels of labels. ScaleImpl
 * implements the order, crossing and value levels itself. Its range, unit, frequency and logarithm
 * members throw a bad-argument F1Exception unless a subclass overrides them, so callers must know
 * the scale type before using them.
 */
package com.f1j.chart;

import com.f1j.util.DoubleArray;
import com.f1j.util.F1Exception;
import com.f1j.util.Value;

/**
 * The scale of an axis: its range and units, where the opposite axis crosses, its order and, for a category or time scale, the category grouping.
 */
public interface Scale {

    boolean doCrossBetween();

    boolean doOptimizeLabelFrequency();

    short getBaseUnit() throws F1Exception;

    int getBaseUnitInterval() throws F1Exception;

    double getIntersection();

    double getIntersectionForLayout();

    int getLabelCountForLayout();

    int getLabelFrequency() throws F1Exception;

    int getLevelCountForLayout();

    int getMajorDivisions() throws F1Exception;

    int getMajorDivisionsForLayout();

    double getMajorUnit() throws F1Exception;

    int getMajorUnitInterval() throws F1Exception;

    short getMajorUnitType() throws F1Exception;

    double getMaximum() throws F1Exception;

    double getMinimum() throws F1Exception;

    int getMinorDivisions() throws F1Exception;

    double getMinorUnit() throws F1Exception;

    int getMinorUnitInterval() throws F1Exception;

    DoubleArray getMinorValues();

    short getMinorUnitType() throws F1Exception;

    double getPercentOfValue(double value, boolean checkRange);

    int getTickCountForLayout(boolean major);

    int getTickFrequency() throws F1Exception;

    int getTickIndexFromLayoutIndex(int layoutIndex, boolean major);

    short getType();

    /**
     * In ScaleImpl this is the value at the index in the given level, level 0 being the main
     * level, or null when that level or index holds none.
     */
    Value getValue(int levelIndex, int valueIndex);

    /**
     * In ScaleImpl this counts the values of the main level only, giving 0 when no level is held.
     */
    int getValueCount();

    boolean isAutoBaseUnit() throws F1Exception;

    boolean isAutoIntersection() throws F1Exception;

    boolean isAutoLabelFrequency() throws F1Exception;

    boolean isAutoMajorUnit() throws F1Exception;

    boolean isAutoMaximum() throws F1Exception;

    boolean isAutoMinimum() throws F1Exception;

    boolean isAutoMinorUnit() throws F1Exception;

    boolean isAutomatic() throws F1Exception;

    /**
     * ScaleImpl answers this from doCrossBetween, which each subclass defines.
     */
    boolean isCrossBetween() throws F1Exception;

    boolean isCrossMax() throws F1Exception;

    boolean isLogarithmic() throws F1Exception;

    /**
     * True in ScaleImpl only when more than one level of values is held.
     */
    boolean isMultipleLevels() throws F1Exception;

    boolean isReverseOrder();

    void scaleLinear(int maxDivisions);

    void setAutoBaseUnit(boolean bAuto) throws F1Exception;

    void setAutoMajorUnit(boolean auto) throws F1Exception;

    void setAutoMaximum(boolean auto) throws F1Exception;

    void setAutoMinimum(boolean auto) throws F1Exception;

    void setAutoMinorUnit(boolean auto) throws F1Exception;

    void setAutomatic(boolean auto) throws F1Exception;

    void setBaseUnitAndInterval(short sUnit, int iInterval) throws F1Exception;

    void setCrossBetween(boolean bCrossBetween) throws F1Exception;

    /**
     * In ScaleImpl, setting this to true clears crossing at the minimum, and the axis is
     * invalidated only when the flag actually changes.
     */
    void setCrossMax(boolean bCrossMax) throws F1Exception;

    /**
     * With auto false, the value becomes the crossing and both end crossings are cleared. With
     * auto true, the stored value is kept as it was.
     */
    void setIntersection(double value, boolean auto) throws F1Exception;

    void setLabelFrequency(int frequency, boolean bAuto) throws F1Exception;

    void setLabelFrequency(int frequency) throws F1Exception;

    void setLogarithmic(boolean log) throws F1Exception;

    void setMajorDivisions(int numDivs) throws F1Exception;

    void setMajorUnit(double unit) throws F1Exception;

    void setMajorUnitAndInterval(short sUnit, int iInterval) throws F1Exception;

    void setMinAndMax(double min, double max) throws F1Exception;

    void setMinorDivisions(int numDivs) throws F1Exception;

    void setMinorUnit(double unit) throws F1Exception;

    void setMinorUnitAndInterval(short sUnit, int iInterval) throws F1Exception;

    void setReverseOrder(boolean bReverse) throws F1Exception;

    void setTickFrequency(int frequency) throws F1Exception;

    void updateValues();

}
