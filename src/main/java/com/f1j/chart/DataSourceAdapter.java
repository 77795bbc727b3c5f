/*
 * Keeps chart data in memory for a ModelSource: series in SeriesData objects, x and z axis scale
 * values in flat arrays, y axis scale values and titles per axis index, and single title values.
 * Methods that take a series index grow the series list on demand. Axis, title, series-count and
 * delete changes call invalidate, which tells the model's chart that its data changed.
 * getAxisScaleValues reshapes the stored values into the array-of-arrays form that the caller
 * passes in. Copying goes through sharedCopy, which clones each stored array and value and remaps
 * the model source, and sharedNewInstance is not supported.
 */
package com.f1j.chart;

import com.f1j.office.CompatibilityMode;
import com.f1j.office.GroupCompatibilityOptions;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObj;
import com.f1j.util.Value;

public class DataSourceAdapter extends SharedObj implements DataSource
{
    //===============================================================
    // Instance variables:

    private Array       m_seriesData;
    /**
     * One Value per x position, indexed from 0.
     */
    private Array       m_xAxisValues;
    private Array       m_zAxisValues;
    /**
     * Holds one Array of Value per y axis index; getYAxisValues creates entries when they are
     * first used.
     */
    private Array       m_yAxisValues;
    /**
     * Indexed by y axis index and grown by setAxisTitleValue.
     */
    private Array       m_yAxisTitles;
    private Value       m_title;
    private Value       m_xAxisTitle;
    private Value       m_zAxisTitle;
    /**
     * Gives getChart, and so invalidate, access to the chart; sharedCopy remaps it.
     */
    private ModelSource m_modelSource;

    //===============================================================
    public DataSourceAdapter(final ModelSource modelSource)
    {
        m_modelSource = modelSource;
        m_seriesData  = new Array<>(SeriesData.class);
        m_xAxisValues = new Array<>(Value.class);
        m_zAxisValues = new Array<>(Value.class);
        m_yAxisValues = new Array<>(Array.class);
        m_yAxisTitles = new Array<>(Value.class);
    }

    //===============================================================
    protected DataSourceAdapter(final DataSourceAdapter src, final CopyInfo copyInfo)
    {
        // This constructor sets no fields itself.
        super(src, copyInfo);
    }

    //===============================================================
    @Override
    public Mutable sharedNewInstance(final CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }

    //===============================================================
    @Override
    public void sharedCopy(final Const src, final CopyInfo copyInfo)
    {
        final DataSourceAdapter srcData = (DataSourceAdapter)src;

        m_seriesData  = Helpers.clone(srcData.m_seriesData,  copyInfo);
        m_xAxisValues = Helpers.clone(srcData.m_xAxisValues, copyInfo);
        m_yAxisValues = Helpers.clone(srcData.m_yAxisValues, copyInfo);
        m_zAxisValues = Helpers.clone(srcData.m_zAxisValues, copyInfo);
        m_yAxisTitles = Helpers.clone(srcData.m_yAxisTitles, copyInfo);
        m_title       = Helpers.clone(srcData.m_title,       copyInfo);
        m_xAxisTitle  = Helpers.clone(srcData.m_xAxisTitle,  copyInfo);
        m_zAxisTitle  = Helpers.clone(srcData.m_zAxisTitle,  copyInfo);

        super.sharedCopy(src, copyInfo);

        // The model source is looked up in copyInfo as the destination copy of the source's model
        // source instead of being cloned.
        m_modelSource = Helpers.getDstCopy(srcData.m_modelSource, copyInfo);
    }

    //===============================================================
    @Override
    public void clear()
    {
        m_seriesData .clear();
        m_xAxisValues.clear();
        m_yAxisValues.clear();
        m_zAxisValues.clear();
        m_yAxisTitles.clear();

        // m_modelSource is kept, and this method does not call invalidate.
        m_title = m_xAxisTitle = m_zAxisTitle = null;
    }

    //===============================================================
    public void randomData(final double d1, final double d2)
    {
        // Fills value indexes 0 to 2 of every point with d2 minus a random integer below d2 - d1,
        // reusing the existing Value object when there is one. Example: d1 = 10 and d2 = 50 give
        // values from 11 to 50.
        final int nSeries = getSeriesCount();
        for (int s = 0; s < nSeries; ++s)
        {
            final int nPoint = getDataPointCount(s);
            for (int p = 0; p < nPoint; ++p)
            {
                for (int axis = 0; axis < 3; ++axis)
                {
                    Value val = getDataPointValue(s, p, axis);

                    if (val == null)
                        val = new Value();

                    val.setValue(d2 - randomInt(d2 - d1));

                    setDataPointValue(s, p, axis, val);
                }
            }
        }
    }

    //===============================================================
    private int randomInt(final double value)
    {
        // The cast truncates toward zero, so for a positive bound the result is at least 0 and
        // below the bound.
        return (int)(Math.random() * value);
    }

    //===============================================================
    @Override
    public void deleteAxisTitle(final short nAxis, final int i)
    {
        setAxisTitleValue(nAxis, i, null);
    }

    //===============================================================
    @Override
    public void deleteSeries(final int nSeriesID)
    {
        // Removing the slot shifts later series down one index; the plot is then told to remove
        // the series with that ID.
        m_seriesData.delete(nSeriesID, 1);
        m_seriesData.shrink();
        getChart().m_plot.removeSeriesFromID(nSeriesID);
        invalidate();
    }

    //===============================================================
    @Override
    public void deleteTitle()
    {
        setTitleValue(null);
    }

    //===============================================================
    @Override
    public Array getAxisScaleValues(final short nAxis, final int i, final Array axisRawValues)
    {
        // Fills axisRawValues with nSizeDimension2 rows of nSizeDimension1 values each and returns
        // the same array.
        switch (nAxis)
        {
        // x Axis
        case 0:
        {
            int nSizeDimension1, nSizeDimension2;

            // On a value-scale x axis only the stored values count, and an empty store yields no
            // rows; otherwise the chart's category display count sets the length and one row is
            // always made, even for 0 categories.
            if (getChart().isXValueScale())
            {
                nSizeDimension1 = m_xAxisValues.getSize();
                nSizeDimension2 = (nSizeDimension1 > 0) ? 1 : 0;
            }
            else
            {
                nSizeDimension1 = getChart().getCategoryDisplayValueCount();
                nSizeDimension2 = 1;
            }

            fillAxisScaleValues(axisRawValues, m_xAxisValues, nSizeDimension2, nSizeDimension1);
        }
        break;

        // y Axis
        case 1:
        {
            final Array yValues = (Array)m_yAxisValues.getObject(i);

            // A null array for this y axis index gives zero rows.
            final int nSizeDimension1 = (yValues == null) ? 0 : yValues.getSize();
            final int nSizeDimension2 = (nSizeDimension1 > 0) ? 1 : 0;

            fillAxisScaleValues(axisRawValues, yValues, nSizeDimension2, nSizeDimension1);
        }
        break;

        // z Axis
        case 2:
        {
            // The z axis gets one value per series, so its length follows the series count rather
            // than the number of stored z values.
            final int nSizeDimension1 = getSeriesCount();
            final int nSizeDimension2 = 1;

            fillAxisScaleValues(axisRawValues, m_zAxisValues, nSizeDimension2, nSizeDimension1);
        }
        break;

        default:
            assert false;
        break;
        }

        return axisRawValues;
    }

    //===============================================================
    @Override
    public Value getAxisTitleValue(final short nAxis, final int nAxisIndex)
    {
        // The x and z titles are single values, while the y titles are looked up by axis index.
        Value val = null;

        switch (nAxis)
        {
        case 0:
            val = m_xAxisTitle;
            break;

        case 1:
            val = (Value)m_yAxisTitles.getObject(nAxisIndex);
            break;

        case 2:
            val = m_zAxisTitle;
            break;

        default:
            assert false;
        }
        return val;
    }

    //===============================================================
    @Override
    public Value getDataPointValue(final int nSeries, final int nPoint, final int nValue)
    {
        // A series index past the current count grows the series list first (see getSeriesData).
        return getSeriesData(nSeries).getDataPointValue(nPoint, nValue);
    }

    //===============================================================
    @Override
    public int getDataPointCount(final int nSeries)
    {
        return getSeriesData(nSeries).getDataPointCount();
    }

    //===============================================================
    @Override
    public int getSeriesCount()
    {
        return m_seriesData.getSize();
    }

    //===============================================================
    @Override
    public Value getSeriesNameValue(final int nSeries)
    {
        return getSeriesData(nSeries).getName();
    }

    //===============================================================
    @Override
    public Value getTitleValue()
    {
        return m_title;
    }

    //===============================================================
    @Override
    public boolean isDataSettable()
    {
        return true;
    }

    //===============================================================
    @Override
    public boolean isDataSeriesVisible(final int nSeries)
    {
        return true;
    }

    //===============================================================
    @Override
    public void randomizeData(final int nSeries1, final int nSeries2, final int nPoint1, final int nPoint2,
                              final int nValue1, final int nValue2)
                              throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    //===============================================================
    @Override
    public void setAxisScaleValue(final short axisType, final int axisIdx, final int dimension, final int nIndex, final Value value)
    {
        switch (axisType)
        {
        case 2:
            // Writing past the end grows the store to nIndex + 1 first. Example: with 3 stored
            // values and nIndex 5 the store becomes 6 long before slot 5 is set;
            // setAxisScaleValueCount also calls invalidate.
            if (nIndex >= m_zAxisValues.getSize()) setAxisScaleValueCount(axisType, axisIdx, nIndex + 1);
            m_zAxisValues.setObject(nIndex, value);
            break;

        case 0:
            if (nIndex >= m_xAxisValues.getSize()) setAxisScaleValueCount(axisType, axisIdx, nIndex + 1);
            m_xAxisValues.setObject(nIndex, value);
            break;

        case 1:
        {
            // getYAxisValues creates the per-axis array on first use, so yValues is never null
            // here.
            final Array yValues = getYAxisValues(axisIdx);
            if (nIndex >= yValues.getSize()) setAxisScaleValueCount(axisType, axisIdx, nIndex + 1);
            yValues.setObject(nIndex, value);
        }
        break;

        default:
            break;
        }

        invalidate();
    }

    //===============================================================
    public void setAxisScaleValueCount(final short axisType, final int axisIdx, final int nSize)
    {
        // Sets the store length for the given axis; for the y axis the per-axis array is created
        // first if needed.
        switch (axisType)
        {
        case 2:
            m_zAxisValues.setSize(nSize, true);
            break;

        case 0:
            m_xAxisValues.setSize(nSize, true);
            break;

        case 1:
            getYAxisValues(axisIdx).setSize(nSize, true);
            break;

        default:
            break;
        }

        invalidate();
    }

    //===============================================================
    @Override
    public void setAxisTitleValue(final short nAxis, final int nAxisIndex, final Value title)
    {
        switch (nAxis)
        {
        case 0:
            m_xAxisTitle = title;
            break;

        case 1:
            // Y titles are stored per index and grow to nAxisIndex + 1 as needed.
            if (nAxisIndex >= m_yAxisTitles.getSize()) m_yAxisTitles.setSize(nAxisIndex + 1, true);
            m_yAxisTitles.setObject(nAxisIndex, title);
            break;

        case 2:
            m_zAxisTitle = title;
            break;

        default:
            break;
        }

        invalidate();
    }

    //===============================================================
    @Override
    public void setDataPointCount(final int nSeries, final int nPointCount)
    {
        // This method makes no invalidate call.
        getSeriesData(nSeries).setDataPointCount(nPointCount);
    }

    //===============================================================
    @Override
    public void setDataPointValue(final int nSeries, final int nPoint, final int nValue, final Value val)
    {
        getSeriesData(nSeries).setDataPointValue(nPoint, nValue, val);
    }

    //===============================================================
    @Override
    public void setSeriesCount(final int c)
    {
        // New slots from size up to c get fresh SeriesData objects bound to this adapter, and a
        // smaller c creates none. Example: 2 series and c = 4 add series 2 and 3. An unchanged
        // count does nothing, not even invalidate.
        final int size = getSeriesCount();
        if (size != c)
        {
            m_seriesData.setSize(c, true);

            for (int i = size; i < c; ++i)
                m_seriesData.setObject(i, new SeriesData(this));

            invalidate();
        }
    }

    //===============================================================
    @Override
    public void setSeriesNameValue(final int nSeries, final Value val)
    {
        getSeriesData(nSeries).setName(val);
    }

    //===============================================================
    @Override
    public void setTitleValue(final Value val)
    {
        m_title = val;
        invalidate();
    }

    //===============================================================
    @Override
    public void validateData()
    {
    }

    //===============================================================
    void invalidate()
    {
        // Marks the model chart's data as changed.
        getChart().invalidateData();
    }

    //===============================================================
    private ChartImpl getChart()
    {
        return m_modelSource.getChart();
    }

    //===============================================================
    private void fillAxisScaleValues(final Array results, final Array source, final int nSizeDimension2, final int nSizeDimension1)
    {
        // Each of the nSizeDimension2 rows gets the first nSizeDimension1 entries of source,
        // stored by reference.
        setArrayOfArrays(results, Value.class, nSizeDimension2);

        for (int i = 0; i < nSizeDimension2; ++i)
        {
            final Array targetAxisSeries = (Array)results.getObject(i);

            targetAxisSeries.setSize(nSizeDimension1, true);

            for (int k = 0; k < nSizeDimension1; ++k)
            {
                targetAxisSeries.setObject(k, source.getObject(k));
            }
        }
    }

    //===============================================================
    private SeriesData getSeriesData(final int nSeries)
    {
        // Grows the series list so index nSeries exists, which means reads as well as writes can
        // add series and trigger invalidate.
        if (nSeries >= getSeriesCount()) setSeriesCount(nSeries + 1);

        return (SeriesData)m_seriesData.getObject(nSeries);
    }

    //===============================================================
    private Array getYAxisValues(final int axisIdx)
    {
        // Adds any missing slots and creates the nested Value array on first use, so callers
        // always receive a non-null array.
        if (axisIdx >= m_yAxisValues.getSize())
        {
            m_yAxisValues.setSize(axisIdx + 1, true);
        }

        if (m_yAxisValues.getObject(axisIdx) == null)
        {
            m_yAxisValues.setObject(axisIdx, new Array(Value.class));
        }

        return (Array)m_yAxisValues.getObject(axisIdx);
    }

    //===============================================================
    @Override
    public CompatibilityMode getCompatibilityMode()
    {
        // The mode comes from the compatibility options of the chart's group.
        return GroupCompatibilityOptions.getInstance(getChart().getGroup()).getCompatibilityMode();
    }

    //===============================================================
    @Override
    public RWDataSource getRWDataSource(final RWBase rwbase)
    {
        assert false : "DataSourceAdapter.getRWDataSource not supported";
        return null;
    }

} // DataSourceAdapter
