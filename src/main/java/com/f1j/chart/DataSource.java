/*
 * Declares the data contract a chart reads and writes: a title, per-axis titles and scale values,
 * and series, each with a name and with points addressed by series, point and value index.
 * Implementations report whether data can be set and whether a series is visible, and they may
 * reject randomizeData or setSeriesCount by throwing. getRWDataSource returns a read/write view
 * tied to an RWBase.
 */
package com.f1j.chart;

import com.f1j.office.CompatibilityMode;
import com.f1j.util.Array;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.Value;

public interface DataSource extends Mutable
{
    void           deleteAxisTitle(final short axisType, final int axisIdx);
    void           deleteSeries(final int nSeriesID);
    void           deleteTitle();
    Array          getAxisScaleValues(final short axisType, final int axisIdx, final Array values);
    Value          getAxisTitleValue(final short axisType, final int axisIdx);
    /**
     * nValue selects which of a point's values is wanted; DataSourceAdapter.randomData uses
     * indexes 0 to 2.
     */
    Value          getDataPointValue(final int nSeries, final int nPoint, final int nValue);
    int            getDataPointCount(final int nSeries);
    int            getSeriesCount();
    Value          getSeriesNameValue(final int nSeriesID);
    Value          getTitleValue();
    boolean        isDataSettable();
    boolean        isDataSeriesVisible(final int nSeriesID);
    /**
     * The argument pairs bound the series, point and value ranges; DataSourceAdapter always throws
     * UnsupportedOperationException here.
     */
    void           randomizeData(final int nSeries1, final int nSeries2, final int nPoint1, final int nPoint2,
                                 final int nValue1, final int nValue2) throws InvalidArgumentException, UnsupportedOperationException;
    void           setAxisScaleValue( final short axisType, final int axisIdx, final int dimension, final int index, final Value value);
    void           setAxisTitleValue(final short axisType, final int axisIdx, final Value val);
    void           setDataPointCount(final int nSeries, final int count);
    void           setDataPointValue(final int nSeries, final int nPoint, final int nValue, final Value val);
    void           setSeriesCount(final int nSeries) throws InvalidArgumentException;
    void           setSeriesNameValue(final int nSeries, final Value val);
    void           setTitleValue(final Value val);
    /**
     * DataSourceAdapter implements this as a no-op.
     */
    void           validateData();

    CompatibilityMode getCompatibilityMode();
    RWDataSource      getRWDataSource(final RWBase rwBase);
}
