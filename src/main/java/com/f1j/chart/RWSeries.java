/*
 * Declares what a file reader or writer can read and set on one series. This covers its data
 * points and their labels, trend lines, error bars, marker, explosion, display order and the
 * cylinder, pyramid, side count and top ratio of its shape.
 */
package com.f1j.chart;

import com.f1j.drawing.RWShapeProperties;
import com.f1j.util.F1Exception;

/**
 * Read and write access to a series for the file readers and writers.
 */
public interface RWSeries extends RWShapeProperties {

    RWTrendLine addTrendline();

    /**
     * Takes a point index, unlike the overload below, which takes none.
     */
    RWDataLabel createDataLabel(int iPoint);

    RWDataLabel createDataLabel();

    RWDataPoint createDataPoint(int iPoint);

    RWDataLabel getDataLabel(int iPoint);

    RWDataLabel getDataLabel();

    RWDataPoint getDataPoint(int iPoint);

    int getDataPointCount();

    int getDisplayOrder();

    /**
     * The error bar is picked by a short type code.
     */
    RWErrorBar getErrorBar(short sErrorBarType);

    int getExplosion();

    int getIndex();

    RWMarker getMarker();

    RWTrendLine getTrendline(int iTrendLineIndex);

    int getTrendlineCount();

    short getType();

    boolean hasExplosion();

    boolean isCylinder();

    boolean isDefaultMarker();

    boolean isInvertNegative();

    boolean isPyramid();

    /**
     * The only setter here declared to throw F1Exception, so callers must catch or pass it on.
     */
    void setDisplayOrder(int iOrder) throws F1Exception;

    void setExplosion(int iExplosion);

    void setIndex(int iIndex);

    void setInvertNegative(boolean bInvertNegative);

    void setNumSides(int iNumSides);

    void setTopRatio(int iTopRatio);

}
