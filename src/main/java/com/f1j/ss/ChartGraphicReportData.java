package com.f1j.ss;

import com.obvivio.util.Debug;
import com.f1j.chart.ChartImpl;
import com.f1j.chart.DataSourceAdapter;
import com.f1j.chart.RWDataSource;
import com.f1j.data.DataRange;
import com.f1j.office.CompatibilityMode;
import com.f1j.ss.report.GroupingLevel;
import com.f1j.ss.report.LevelNode;
import com.f1j.ss.report.ReportRangeImpl;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.RWBase;
import com.f1j.util.Value;
import com.f1j.util.ValueArray;

/**
 * A data source for a graphic object containing a chart connected to a
 * report range.
 */
public class ChartGraphicReportData
    extends DataSourceAdapter
{
    /**
     * Creates a new ChartGraphicReportData instance.
     *
     * @param ssData    the <code>ChartGraphicRangeData</code> instance from
     *                  which all non-report-related data is retrieved
     */
    ChartGraphicReportData(ChartGraphicRangeData ssData)
    {
        super(ssData.m_chartGraphic);
        m_ssData = ssData;
        // The substitute array starts empty, so runtime reads use the actual series until
        // substitutes are built.
        m_substituteRuntimeSeriesData   = new Array(ChartGraphicRangeData.SeriesData.class);
        // Default simulated data: 1 series of 4 points with values from 0 to 100, fixed.
        m_iSimulatedFixedNumSeries      = 1;
        m_iSimulatedFixedNumPoints      = 4;
        m_dSimulatedFixedDataMin        = 0.0;
        m_dSimulatedFixedDataMax        = 100.0;
        m_bSimulatedDataFixed           = true;
        m_bNeedsValidated               = true;
        m_bNeedsSeriesEvaluation        = true;
    }

    /**
     * Constructs a clone of this object.
     *
     * @param src   the object to clone
     * @param info  the structure maintaining point-to-object relation for copied objects
     */
    protected ChartGraphicReportData(ChartGraphicReportData src, com.f1j.util.CopyInfo info)
    {
        super(src, info);
    }

    /**
     * Returns a new ChartGraphicReportData instance which is a copy of this instance.
     *
     * @param info  the structure maintaining point-to-object relation for copied objects
     */
    public Mutable sharedNewInstance(com.f1j.util.CopyInfo info)
    {
        return new ChartGraphicReportData(this, info);
    }

    /**
     * @see Mutable#sharedCopy(Const, CopyInfo)
     * @param src   the object to clone
     * @param info  the structure maintaining point-to-object relation for copied objects
     */
    public void sharedCopy(Const src, com.f1j.util.CopyInfo info)
    {
        ChartGraphicReportData source = (ChartGraphicReportData) src;
        setReportRangeName(source.getReportRangeName());
        m_substituteRuntimeSeriesData = Helpers.clone(source.m_substituteRuntimeSeriesData, info);
        m_iSimulatedFixedNumSeries    = source.m_iSimulatedFixedNumSeries;
        m_iSimulatedFixedNumPoints    = source.m_iSimulatedFixedNumPoints;
        m_dSimulatedFixedDataMin      = source.m_dSimulatedFixedDataMin;
        m_dSimulatedFixedDataMax      = source.m_dSimulatedFixedDataMax;
        m_bSimulatedDataFixed         = source.m_bSimulatedDataFixed;
        super.sharedCopy(src, info);

        // m_ssData is remapped to the destination copy of the source's range data. The copy
        // therefore reads the copied range data, not the source's. The report range itself is
        // carried over only by name at the top of this method. The copy resolves it again on its
        // next validateData.
        m_ssData = Helpers.getDstCopy(source.m_ssData, info);

        // Both flags are forced on so the copy rebuilds its simulated and runtime data rather than
        // trusting state carried over from the source.
        m_bNeedsValidated = true;
        m_bNeedsSeriesEvaluation = true;
    }

    /**
     * Clears the underlying data.
     *
     * Note: Does not effect underlying chart definition.
     */
    public void clear()
    {
        super.clear();
        // Also drops substitute series, so runtime reads fall back to the actual series.
        m_substituteRuntimeSeriesData.clear();
        // Detaches the range and its name; it is not looked up again by name afterwards.
        clearReportRange();
    }

    /**
     * Gets the underlying <code>ChartGraphicData</code> which maintains the
     * chart definition and all non-report related data.
     *
     * @return  the <code>ChartGraphicData</code> for the underlying graphic
     */
    public ChartGraphicData getActualSSData()
    {
        return m_ssData;
    }

    /**
     * Gets the name of the report range attached to the data source.
     *
     * @return  the name of the report range
     */
    public String getReportRangeName()
    {
        // After setReportRange the stored name is null, so the name comes from the attached range
        // itself.
        return hasReportRange()? m_reportRange.getName() : m_strReportRange;
    }

    /**
     * Gets the <code>SeriesData</code> for the specified series
     * based on the current design/runtime status of the attached report range.
     * If the report is in design-time, this is the <code>SeriesData</code>
     * associated with the current calculation. If the report is in
     * runtime, this is the specified series index within the currently
     * active runtime <code>SeriesData</code> array.
     *
     * @param   seriesIndex the series index
     *
     * @return  the <code>SeriesData</code> for the specified series index
     */
    public ChartGraphicRangeData.SeriesData getSeriesDataForMode(int seriesIndex)
    {
        // isDesignMode dereferences m_reportRange, so a range must be attached before this call.
        assert hasReportRange();
        return isDesignMode()?
            getActualSeriesData(seriesIndex) : getRuntimeSeriesData(seriesIndex);
    }

    /**
     * Gets the fixed simulated data maximum for the underlying chart.
     *
     * @return  the fixed simulated data maximum
     */
    public double getSimulatedFixedDataMax()
    {
        return m_dSimulatedFixedDataMax;
    }

    /**
     * Gets the fixed simulated data minimum for the underlying chart.
     *
     * @return  the fixed simulated data minimum
     */
    public double getSimulatedFixedDataMin()
    {
        return m_dSimulatedFixedDataMin;
    }

    /**
     * Gets the number of points to use for the default simulated series.
     *
     * @return  the number of points to use for the default simulated series
     */
    public int getSimulatedNumPoints()
    {
        return m_iSimulatedFixedNumPoints;
    }

    /**
     * Gets the number of series to use for the default simulated data.
     *
     * @return  the number of series to use for the default simulated series 
     */
    public int getSimulatedNumSeries()
    {
        return m_iSimulatedFixedNumSeries;
    }

    /**
     * Returns the design-time status of the attached report range.
     *
     * @return  the design time status
     */
    public boolean isDesignMode()
    {
        // Requires an attached report range. Callers check hasReportRange first.
        return m_reportRange.isDesignMode();
    }

    /**
     * Returns whether a report range is attached to the
     * <code>ChartGraphicReportData</code> instance.
     *
     * @return  <code>true</code> when a report range is fully attached to the
     *          data source, <code>false</code> otherwise
     */
    public boolean hasReportRange()
    {
        // A name alone does not count. Only a resolved ReportRangeImpl makes this true.
        return m_reportRange != null;
    }

    /**
     * Gets the fixed simulated data property for the underlying chart.
     *
     * @return  the fixed simulated data property for the underlying chart
     */
    public boolean isSimulatedDataFixed()
    {
        return m_bSimulatedDataFixed;
    }

    /**
     * Fully attaches a report range to the data source.
     * A report range is fully attached when a pointer to the actual
     * ReportRangeImpl instance is obtained.
     *
     * @param   reportRange the report range to attach
     *
     * @see     ReportRangeImpl
     */
    public void setReportRange(ReportRangeImpl reportRange)
    {
        // Clearing first also drops any pending name, so the range and a stale name never coexist.
        clearReportRange();
        m_reportRange = reportRange;
    }

    /**
     * Attaches the specified report range by name to the data source.
     * The report range is not yet fully attached (<code>hasReportRange()</code>
     * returns <code>false</code>) until the ReportRangeImpl instance can be fully resolved.
     *
     * @param reportRangeName   the report range name
     */
    public void setReportRangeName(String reportRangeName)
    {
        // The pointer is cleared, so hasReportRange returns false until checkReportRange resolves
        // this name.
        clearReportRange();
        m_strReportRange = reportRangeName;
    }

    /**
     * Clears the report range from the
     * <code>ChartGraphicReportData</code> instance.
     * Note: After calling this method, <code>hasReportRange()</code> will return
     * <code>false</code>.
     *
     * @see     #hasReportRange
     */
    public void clearReportRange()
    {
        // Both the pointer and the name are cleared, so findReportRange finds nothing afterwards.
        m_reportRange     = null;
        m_strReportRange  = null;
    }

    /**
     * Notifies the <code>ChartGraphicReportData</code> that the specified range
     * is being deleted.
     * If that range is the currently attached report range, then only its name
     * is kept, until such time as the report range is potentially reattached.
     *
     * @param   rangeDeleted    the data range to check
     * @see     #setReportRangeName
     */
    public void reportRangeDeleted(ReportRangeImpl rangeDeleted)
    {
        if (m_reportRange == rangeDeleted) {
            // The name is read before setReportRangeName runs, while m_reportRange is still
            // attached and can supply it. setReportRangeName then clears the pointer and keeps
            // only that name, so a later checkReportRange can look the range up again by name.
            setReportRangeName(getReportRangeName());
            invalidate();
        }
    }

    /**
     * Sets the simulated data parameters for the "fixed" simulated-data case,
     * i.e. the case where the data, both values and categories, do not vary
     * when the chart is resized.
     *
     * @param numSeries    the number of series in the data set
     * @param numPoints    the number of points in each series
     * @param dataMin      the minimum for the range of values in the series
     * @param dataMax      the maximum for the range of values in the series
     * @param fixed        whether the data is fixed or not
     */
    public void setSimulatedData(int numSeries, int numPoints, double dataMin,
                                 double dataMax, boolean fixed) throws F1Exception
    {
        // The lock belongs to the range data. The finally block releases it even when the argument
        // check throws.
        m_ssData.getLock();    // this operation handled by the SS data
        try {
            // Both counts must be 1 to 100 inclusive. dataMin and dataMax are stored without any
            // check.
            if (numSeries < 1 || numSeries > 100 || numPoints < 1 || numPoints > 100) {
                throwF1BadArgument();
            }
            m_iSimulatedFixedNumSeries = numSeries;
            m_iSimulatedFixedNumPoints = numPoints;
            m_dSimulatedFixedDataMin   = dataMin;
            m_dSimulatedFixedDataMax   = dataMax;
            m_bSimulatedDataFixed      = fixed;
            // Marks this source and the chart data stale, so the next validateData rebuilds the
            // simulated series.
            invalidate();
        } finally {
            m_ssData.releaseLock();    // this operation handled by the SS data
        }
    }

    /**
     * Validates the report chart graphic data source.
     */
    public void validateData()
    {
        // validate the underlying report range that is attached to this data source
        checkReportRange();

        // validate design mode data (if needed)
        validateDesignData();

        // validate the runtime series group instances (if needed)
        validateRuntimeSeries();

        // validate individual data series used in the chart itself
        validateRunTimeData();
    }

    /**
     * Deletes the specified series from the underlying chart data source.
     * Uses the report range data source properties and current design/runtime
     * state to perform correct actions on the internal data structures.
     *
     * @param seriesIndex   the series to delete
     */
    public void deleteSeries(int seriesIndex)
    {
        if (hasReportRange()) {
            if (isDesignMode()) {
                // In design mode only the simulated count shrinks. The actual series are untouched
                // and rebuilt on the next validation.
                m_iSimulatedFixedNumSeries--;
                invalidate();
            } else {
                // Runtime reads use the substitute array while it is non-empty. Deleting from the
                // actual data would therefore not remove the displayed series.
                assert !isSubstituteRuntimeSeriesData();
                m_ssData.deleteSeries(seriesIndex);
            }
        } else {
            m_ssData.deleteSeries(seriesIndex);
        }
    }

    /**
     * Returns the axis scale values Array for the specified axis type and index.
     *
     * @param function  the axis function
     * @param index     the axis index (used in case of multiple value axes)
     * @param xValues   the array representing the axis scale values
     *
     * @return      the Array representing axis scale values
     */
    public Array getAxisScaleValues(short function, int index, Array xValues)
    {
        if (hasReportRange()) {
            if (isDesignMode()) {
                // in design mode, the simulated scale values are used
                return super.getAxisScaleValues(function, index, xValues);
            } else {
                m_ssData.getAxisScaleValues(function, index, xValues);
            }
        }
        // Runtime and unattached cases both end here, answering from the range data.
        return m_ssData.getAxisScaleValues(function, index, xValues);
    }

    /**
     * Returns the value of the specified data point.
     *
     * @param seriesIndex   the data series index
     * @param pointIdx      the data point index
     * @param valueIdx      the value index within the data point
     *
     * @return      the Value of the data point
     */
    public Value getDataPointValue(int seriesIndex, int pointIdx, int valueIdx)
    {
        if (hasReportRange()) {
            if (isDesignMode()) {
                return super.getDataPointValue(seriesIndex, pointIdx, valueIdx);
            } else {
                // Slot 0 of a SeriesData holds the series name, slot 1 its values and slot 2 its
                // categories (see parseReportRange). Value index 0 of the chart therefore maps to
                // slot 1.
                return getRuntimeSeriesData(seriesIndex).getDataPointValue(pointIdx, valueIdx + 1);
            }
        } else {
            return m_ssData.getDataPointValue(seriesIndex, pointIdx, valueIdx);
        }
    }

    /**
     * Returns the number of data points in the requested series.
     *
     * @param seriesIndex   the data series index
     *
     * @return the number of data points in the series
     */
    public int getDataPointCount(int seriesIndex)
    {
        if (hasReportRange()) {
            if (isDesignMode()) {
                return super.getDataPointCount(seriesIndex);
            } else {
                // Point count comes from slot 1, the values formula, of the active runtime series.
                return getRuntimeSeriesData(seriesIndex).getDataPointCount(1);
            }
        } else {
            return m_ssData.getDataPointCount(seriesIndex);
        }
    }

    /**
     * Returns the number of series.
     *
     * @return the number of series
     */
    public int getSeriesCount()
    {
        if (hasReportRange()) {
            if (isDesignMode()) {
                return super.getSeriesCount();
            } else {
                // At runtime the series count is the size of whichever array is active. While
                // substitute series exist, this is their count and not the actual series count.
                return getRuntimeSeriesDataArray().getSize();
            }
        } else {
            return m_ssData.getSeriesCount();
        }
    }

    /**
     * Returns the series name as a Value object.
     *
     * @param seriesIndex   the data series index
     *
     * @return the series name Value
     */
    public Value getSeriesNameValue(int seriesIndex)
    {
        if (hasReportRange()) {
            if (isDesignMode()) {
                return super.getSeriesNameValue(seriesIndex);
            } else {
                return getRuntimeSeriesData(seriesIndex).getNameValue();
            }
        } else {
            return m_ssData.getSeriesNameValue(seriesIndex);
        }
    }

    /**
     * Returns the visibility flag of the data series.
     *
     * @param seriesIndex   the series index
     *
     * @return the visibility flag of the data series
     */
    public boolean isDataSeriesVisible(int seriesIndex)
    {
        if (hasReportRange()) {
            if (isDesignMode()) {
                return super.isDataSeriesVisible(seriesIndex);
            } else {
                return getRuntimeSeriesData(seriesIndex).isDataVisible();
            }
        } else {
            return m_ssData.isDataSeriesVisible(seriesIndex);
        }
    }

    /**
     * Removes the axis title.
     *
     * @param function  the axis function
     * @param index     the axis index (used in case of multiple value axes)
     */
    public void deleteAxisTitle(short function, int index)
    {
        m_ssData.deleteAxisTitle(function, index);
    }

    /**
     * Removes the chart title.
     */
    public void deleteTitle()
    {
        m_ssData.deleteTitle();
    }

    /**
     * Returns the axis title as a Value object.
     *
     * @param function  the axis function
     * @param index     the axis index
     *
     * @return the Value object representing the axis title
     */
    public Value getAxisTitleValue(short function, int index)
    {
        return m_ssData.getAxisTitleValue(function, index);
    }

    /**
     * Returns the chart title as a Value object.
     *
     * @return the Value object representing the chart tille
     */
    public Value getTitleValue()
    {
        return m_ssData.getTitleValue();
    }

    /**
     * Returns whether the user is allowed to modify the data.
     *
     * @return <code>true</code> if the user is allowed to modify the data, and
     *                 <code>false</code> otherwise
     */
    public boolean isDataSettable()
    {
        return m_ssData.isDataSettable();
    }
    
    /**
     * Returns the book associated with this data source.
     * 
     * @return the associated book
     */
    private BookImpl book()
    {
        return m_ssData.book();
    }

    /**
     * Returns the chart definition associated with this data source.
     *
     * @return the associated chart
     */
    private ChartImpl chart()
    {
        return m_ssData.chart();
    }

    /**
     * Returns the sheet containing the actual chart graphic associated with
     * this data source.
     *
     * @return the associated sheet
     */
    private SheetImpl sheet()
    {
        return m_ssData.sheet();
    }

    /**
     * If there isn't a currently attached report range, attempt to locate the
     * report range by name (if the name is available).
     *
     * @see #findReportRange
     * @see #setReportRangeName
     */
    private void checkReportRange()
    {
        // An already attached range is kept, even if a range with the same name appears elsewhere.
        if (!hasReportRange()) {
            ReportRangeImpl reportRange = findReportRange();
            if (reportRange != null) {
                setReportRange(reportRange);
            }
        }
    }

    /**
     * Returns the ReportRangeImpl instance represented by the name of the attached
     * report range. The chart's own sheet is searched first, then the other
     * sheets of the book.
     *
     * Note: returns null if there is no attached report range name.
     *
     * @return  the reference to the ReportRangeImpl instance corresponding to
     *          the report range name, or <code>null</code>
     */
    private ReportRangeImpl findReportRange()
    {
        // The chart's own sheet is searched first. Other sheets follow in book order, skipping the
        // own sheet, and the first match wins.
        if (hasReportRangeName()) {
            SheetImpl sheet = sheet();
            ReportRangeImpl reportRange = findReportRange(sheet);
            if (reportRange != null) {
                return reportRange;
            } else {
                BookImpl book = book();
                int nSheets = book.getSheetCount();
                for (int nSheet = 0; nSheet < nSheets; nSheet++) {
                    SheetImpl sheet1 = book.getSheetImpl(nSheet);
                    if (sheet1 != sheet) {
                        reportRange = findReportRange(sheet1);
                        if (reportRange != null) {
                            return reportRange;
                        }
                    }
                }
            }
        }

        // Reached only on failure, since every match returns above.
        assert actraceSimple("FcChartReportData.findReportRange FAILED name=" + m_strReportRange);

        // the specified report range wasn't found, or there is no name
        return null;
    }

    /**
     * Returns the ReportRangeImpl instance with the name of the attached
     * report range in the specified sheet.
     *
     * @param sheet the sheet containing the report range
     *
     * @return the ReportRangeImpl instance corresponding to the report range,
     *         or <code>null</code> if not found
     */
    private ReportRangeImpl findReportRange(SheetImpl sheet)
    {
        // Uses m_strReportRange, so callers must have checked hasReportRangeName. A data range
        // with that name that is not a report range is ignored.
        DataRange dataRange = sheet.getDataRangeCollection().find(m_strReportRange);
        if (dataRange != null && dataRange.isReportRange()) {
            assert actraceSimple("FcChartReportData.findReportRange SUCCESS!");
            return (ReportRangeImpl) dataRange;
        } else {
            return null;
        }
    }

    /**
     * Returns the first <code>SeriesData</code> instance (at index 0) used in the
     * associated <code>ChartGraphicRangeData</code>.
     *
     * @return  the first <code>SeriesData</code> instance
     *
     * @see     #getActualSeriesData
     * @see     #getActualSeriesDataArray
     * @see     #getRuntimeSeriesData
     * @see     #getRuntimeSeriesDataArray
     */
    private ChartGraphicRangeData.SeriesData getActualFirstSeriesData()
    {
        return m_ssData.getFirstSeriesData();
    }

    /**
     * Returns the specified <code>SeriesData</code> instance from the
     * collection of series data in in the associated <code>ChartGraphicRangeData</code>.
     *
     * @param nSeries   the chart series data index
     *
     * @return  the specified <code>SeriesData</code> instance
     *
     * @see     #getActualFirstSeriesData
     * @see     #getActualSeriesDataArray
     * @see     #getRuntimeSeriesData
     * @see     #getRuntimeSeriesDataArray
     */
    private ChartGraphicRangeData.SeriesData getActualSeriesData(int nSeries)
    {
        return m_ssData.getSeriesData(nSeries);
    }

    /**
     * Returns the full <code>SeriesData</code> array maintained in the associated
     * <code>ChartGraphicRangeData</code> instance.
     *
     * @return  the <code>Array</code> of <code>SeriesData</code>
     *
     * @see     #getActualFirstSeriesData
     * @see     #getActualSeriesData
     * @see     #getRuntimeSeriesData
     * @see     #getRuntimeSeriesDataArray
     */
    private Array getActualSeriesDataArray()
    {
        return m_ssData.getSeriesDataArray();
    }

    /**
     * Returns the first runtime <code>SeriesData</code> instance.
     * Asserts if there is no series at index 0.
     *
     * @return  the fist runtime <code>SeriesData</code> instance
     *
     * @see     #getRuntimeSeriesData
     * @see     #getRuntimeSeriesDataArray
     * @see     #getActualFirstSeriesData
     * @see     #getActualSeriesData
     * @see     #getActualSeriesDataArray
     */
    private ChartGraphicRangeData.SeriesData getRuntimeFirstSeriesData()
    {
        // In runtime mode getSeriesCount is the size of the active runtime array, so index 0
        // exists when it is positive.
        assert getSeriesCount() > 0;
        return getRuntimeSeriesData(0);
    }

    /**
     * Returns the specified index from the currently active runtime
     * <code>SeriesData</code> array (i.e. the substitute runtime
     * series data array, or the actual series data array depending on whether
     * substitute series exist).
     *
     * @param nSeries   the series index
     *
     * @return  the specified <code>SeriesData</code> instance from the
     *          runtime array
     *
     * @see     #getRuntimeSeriesDataArray
     * @see     #getRuntimeFirstSeriesData
     * @see     #getActualFirstSeriesData
     * @see     #getActualSeriesData
     */
    private ChartGraphicRangeData.SeriesData getRuntimeSeriesData(int nSeries)
    {
        return (ChartGraphicRangeData.SeriesData) getRuntimeSeriesDataArray().getObject(nSeries);
    }

    /**
     * Returns the currently active runtime <code>SeriesData</code> array (i.e.
     * the substitute runtime series data array, or the actual series data 
     * array depending on whether substitute series exist).
     *
     * @return  the currently active runtime <code>SeriesData</code> array
     *
     * @see     #getRuntimeSeriesData
     * @see     #getRuntimeFirstSeriesData
     * @see     #getActualFirstSeriesData
     * @see     #getActualSeriesData
     */
    private Array getRuntimeSeriesDataArray()
    {
        // Substitutes replace the actual series whenever at least one exists.
        return isSubstituteRuntimeSeriesData()?
            m_substituteRuntimeSeriesData : getActualSeriesDataArray();
    }

    /**
     * Invalidates both this instance, and the associated <code>ChartImpl</code>
     * instance.
     *
     * @see     ChartImpl#invalidateData
     */
    private void invalidate()
    {
        // Only the simulated-data flag is set here. Runtime series evaluation is governed
        // separately by m_bNeedsSeriesEvaluation.
        m_bNeedsValidated = true;
        chart().invalidateData();
    }

    /**
     * Returns whether or not we currently have a report range name.
     *
     * @return  <code>true</code> if a name has been specified, <code>false</code>
     *          otherwise
     */
    private boolean hasReportRangeName()
    {
        return m_strReportRange != null;
    }

    /**
     * Returns whether we currently have run-time series data substituted for
     * the real series data.
     *
     * @return <code>true</code> if there is at least one substitute runtime
     * series, <br>
     * <code>false</code>otherwise.
     */
    private boolean isSubstituteRuntimeSeriesData()
    {
        return m_substituteRuntimeSeriesData.getSize() > 0;
    }

    /**
     * Handles the validation of data in design mode.
     */
    private void validateDesignData()
    {
        // Runs only in design mode with an attached range, and only once per invalidation. The
        // flag is cleared even when the data is not fixed.
        if (hasReportRange() && isDesignMode() && m_bNeedsValidated) {
            if (isSimulatedDataFixed()) {
                ChartImpl chart = chart();
                // The series count is set before the loop so every index up to
                // m_iSimulatedFixedNumSeries - 1 exists when points and names are set.
                setSeriesCount(m_iSimulatedFixedNumSeries);
                for (int nSeries = 0; nSeries < m_iSimulatedFixedNumSeries; nSeries++) {
                    setDataPointCount(nSeries, m_iSimulatedFixedNumPoints);

                    // The name Value is created only when missing and is otherwise reused. Each
                    // rebuild overwrites it with the chart's default name for that index.
                    Value pName = super.getSeriesNameValue(nSeries);
                    if (pName == null) {
                        pName = new Value();
                        super.setSeriesNameValue(nSeries, pName);
                    }
                    pName.setValue(chart.getDefaultSeriesName(nSeries));
                }

                randomData(m_dSimulatedFixedDataMin, m_dSimulatedFixedDataMax);
                // One axis scale value per simulated point, e.g. 4 points give 4 default category
                // values on axis function 0, index 0.
                int nNumValues = m_iSimulatedFixedNumPoints;   //equal to numpoints
                setAxisScaleValueCount((short) 0, 0, nNumValues);
                for (int nValue = 0; nValue < nNumValues; nValue++) {
                    setAxisScaleValue((short) 0, 0, 0, nValue, 
                                      chart.getDefaultValue(nValue));
                }
            }
            m_bNeedsValidated = false;
        }
    }

    /**
     * Validates the data of the underlying range data, recalculating the
     * substitute runtime series first when there are any.
     */
    private void validateRunTimeData()
    {
        // Substitute series are recalculated first, while the range data is still flagged as
        // needing validation. This flag is the only gate for this method.
        if (m_ssData.m_bNeedsValidated) {
            // The substitute array is recalculated only while a report range is attached. Without
            // one, plain range data is validated alone.
            if (hasReportRange() && isSubstituteRuntimeSeriesData()) {
                m_ssData.recalcSeriesData(m_substituteRuntimeSeriesData, true);
            }

            m_ssData.validateData();
        }
    }

    /**
     * Parses the specified range of report region, and converts it to formulas,
     * and stores them in the series data.
     */
    void parseReportRange(AbstractRegion reportRegion)
    {
        try {
            // the result series formula Region
            Region seriesFormulas = new Region();

            // the category area and the series name area
            TArea tAxis1 = null;
            TArea tAxis2 = null;
            Array reportCells = new Array(TCell.class);

            // collect the non-empty cells of all reference areas
            int nRefAreas = reportRegion.getAreaCount();
            // Collects every non-empty cell of every area. Duplicates across overlapping areas are
            // dropped, and the result is ordered by row, then column.
            for (int nArea = 0; nArea < nRefAreas; nArea++) {
                TAreaConst area = reportRegion.getAreaConst(nArea);
                int nrRows = area.getNrRows();
                for (int nRow = 0; nRow < nrRows; nRow++) {
                    int nrCols = area.getNrCols();
                    for (int nCol = 0; nCol < nrCols; nCol++) {
                        // Cell coordinates are absolute: the area origin plus the offset within
                        // the area.
                        TCell reportCell = new TCell(area.getRow1() + nRow,
                                                     area.getCol1() + nCol);
                        insertCell(reportCells, reportCell);
                    }
                }
            }

            // the collected cells are sorted by row, then by column
            // NOTE: these cells might not be contiguous
            int nCells = reportCells.getSize();

            // With no non-empty cells, no series are created and the method adds nothing.
            if (nCells > 0) {
                Array groups = new Array(LevelNode.class);

                // insert the grouping levels, sorted from outermost to innermost
                for (int nCell = 0; nCell < nCells; nCell++) {
                    TCell cell = (TCell) reportCells.getObject(nCell);
                    GroupingLevel level = getGroupingLevel(cell);
                    if (level != null) {
                        insertGroupingLevel(groups, level);
                    }
                }

                // certainly, we have at least 1 group
                int nGroups = groups.getSize();
                // Cells with no grouping level are skipped above, so this holds only if at least
                // one cell lies in a level.
                assert nGroups > 0;

                // Trace output only; the block runs only when assertions are enabled.
                assert new Debug.AssertBlock()
                {
                    protected void run()
                    {
                        // for all cells in levels
                        for (int cell = 0; cell < nCells; cell++) {
                            Debug.actraceSimpleIndent(reportCells.getObject(cell).toString());
                        }
                        for (int group1 = 0; group1 < nGroups; group1++) {
                            GroupingLevel level = (GroupingLevel) groups.getObject(group1);
                            Debug.actraceSimple("");
                            Debug.actraceSimple("GROUPING LEVEL FOUND");
                            Debug.actraceSimpleIndent("NAME=" + level.getName());
                            Debug.actraceSimpleIndent("RANGE GROUP=" + level.isRangeGroup());
                            Debug.actraceSimpleIndent("FIRST GROUP=" + level.isFirstGroup());
                            Debug.actraceSimpleIndent("ROW GROUP=" + level.isRowGroup());
                            Debug.actraceSimple("");
                        }
                    }
                }.result();

                // cells of the innermost level and cells of the outermost level
                Region levelCells1 = new Region();
                Region levelCells2 = new Region();

                // groups is sorted outermost first, so the last entry is the innermost level.
                GroupingLevel innerLevel = (GroupingLevel) groups.getObject(nGroups - 1);
                // With a single level there is no separate outer level, and firstLevel stays null.
                GroupingLevel firstLevel = nGroups > 1? (GroupingLevel) groups.getObject(0) : null;

                for (int nCell = 0; nCell < nCells; nCell++) {
                    TCell cell = (TCell) reportCells.getObject(nCell);
                    GroupingLevel level = getGroupingLevel(cell);
                    if (level == innerLevel) {
                        levelCells1.add(cell);
                    } else if (level == firstLevel) {
                        levelCells2.add(cell);
                    }
                }

                // check the levels which make up the series:
                // discern between the cases where we have a single area
                // and multiple areas
                if (levelCells1.isSingleArea()) {
                    // A single innermost area becomes one series covering the whole area, with no
                    // category link.
                    seriesFormulas.add(levelCells1.getArea(0));
                } else {
                    // Several innermost areas are split into single cells: the first cell becomes
                    // the categories and every other cell its own series.
                    tAxis1 = createCategoryAndSeriesCells(levelCells1, seriesFormulas);
                }

                // Series names are linked only when there is exactly one series and outer-level
                // cells exist. The first outer area supplies the name.
                if (seriesFormulas.isSingleArea() && levelCells2.hasArea()) {
                    tAxis2 = levelCells2.getArea(0);
                }
            }

            // now, we know what are the series that we have
            int nSeries = seriesFormulas.getAreaCount();
            // Series are appended to the actual series array in the order of seriesFormulas.
            // Nothing here removes series already in that array.
            for (int i = 0; i < nSeries; i++) {
                // set the calculations
                String seriesName = "Series" + (i + 1) + "_";
                ChartGraphicRangeData.SeriesData seriesData = m_ssData.createSeriesData();

                // now, we correctly set up the SeriesData
                getActualSeriesDataArray().add(seriesData);

                // set up the formulas and link
                TArea formulas = seriesFormulas.getArea(i);
                // For the second series this gives "Series2_Values", and its name link
                // "Series2_Name".
                String rangeName = seriesName + "Values";

                // set the series formulas link
                seriesData.getCalcData(1).createReportRangeLink(formulas, rangeName, false);
                if (tAxis1 != null) {
                    // Only the first series gets the categories link. Later series copy its
                    // formula, so all series share one category source.
                    if (i == 0) {
                        seriesData.getCalcData(2).createReportRangeLink(tAxis1, "Categories", false);
                    } else {
                        seriesData.setCalcFormula(2, getActualFirstSeriesData().getCalcFormula(2));
                    }
                }
                if (tAxis2 != null) {
                    assert seriesFormulas.isSingleArea();
                    // the series name region
                    String rangeName1 = seriesName + "Name";
                    seriesData.getCalcData(0).createReportRangeLink(tAxis2, rangeName1, false);
                }
            }
        } catch (Throwable err) {
            // Any failure is swallowed. Series created before the failure stay in the actual
            // array, and the error is reported only when assertions are enabled.
            assert dumpDebugInfo(err, "Why is this happening?");
        }
    }

    /**
     * Splits the specified multi-area region: the first cell of the first area
     * becomes the category area, and every remaining cell is added to
     * <code>seriesFormulas</code> as a single-cell series area.
     * Note: can be null
     * @exclude
     */
    private TArea createCategoryAndSeriesCells(Region seperate, Region seriesFormulas)
    {
        TArea result1 = null;
        int nAreas2 = seperate.getAreaCount();
        // Callers pass a region with more than one area; a single area is handled without
        // splitting.
        assert nAreas2 > 1;

        for (int nArea = 0; nArea < nAreas2; nArea++) {
            TArea area = seperate.getArea(nArea);
            int offset = 0;

            // for the first area, we generate an additional result
            if (nArea == 0) {
                // Only the first row of each area is read, one cell per column. Example: areas at
                // row 5 columns 2 to 4 and row 6 columns 2 to 3 give categories (5,2) and series
                // (5,3), (5,4), (6,2), (6,3).
                result1 = new TArea(area.getRow1(), area.getCol1());
                offset = 1;
            }

            // generate the series formulas for the rest of the cells
            int nCols = area.getNrCols();
            for (int nCol = offset; nCol < nCols; nCol++) {
                seriesFormulas.add(new TArea(area.getRow1(), area.getCol1() + nCol));
            }
        }
        return result1;
    }

    /**
     * Returns the grouping level corresponding to a cell. NULL if not found.
     *
     * @param cell  the cell for which to find the grouping level
     *
     * @return the grouping level associated with the specified cell,
     *          or <code>null</code> if not found
     */
    private GroupingLevel getGroupingLevel(TCell cell)
    {
        return m_reportRange.getGroupingLevel(cell.m_nRow, cell.m_nCol);
    }

    /**
     * Inserts a given range cell to the list of such cells.
     */
    private void insertCell(Array array, TCell cell)
    {
        // 2nd time insertion
        if (array.containsCopy(cell)) {
            return;
        }

        // for any cell, if it is empty, do not insert
        Cell realCell = sheet().getCell(cell.m_nRow, cell.m_nCol);
        // Empty or absent cells are never collected, so they never produce a series or a grouping
        // level.
        if (realCell == null || realCell.isEmpty()) {
            return;
        }

        // find the sorted insert position (by row, then by column)
        int where = 0;
        // Insertion sort: position is the count of leading cells before this one by row, then
        // column. Example: inserting (2,5) into (1,1), (2,3), (2,7) gives position 2.
        for (int nIndex = 0, nCells = array.getSize(); nIndex < nCells; nIndex++) {
            TCell currCell = (TCell) array.getObject(nIndex);
            if (cell.m_nRow > currCell.m_nRow) where++;
            else if ((cell.m_nRow == currCell.m_nRow) && (cell.m_nCol > currCell.m_nCol)) where++;
            else break;
        }

        if (where != -1) {
            array.insert(where, 1);
            array.setObject(where, cell);
        }
    }

    /**
     * Insert a grouping level in order from outermost to innermost
     */
    private void insertGroupingLevel(Array groups, GroupingLevel level)
    {
        // A level already present is not inserted again.
        if (!groups.contains((Obj) level)) {
            int where = 0;

            for (int nIndex = 0, nGroups = groups.getSize(); nIndex < nGroups; nIndex++) {
                GroupingLevel currLevel = (GroupingLevel) groups.getObject(nIndex);
                // The new level goes after every level it is inner to, which keeps the array
                // ordered outermost first.
                if (level.isInnerTo(currLevel)) {
                    where++;
                } else {
                    break;
                }
            }

            groups.insert(where, 1);
            groups.setObject(where, (Obj) level);
        }
    }

    /**
     * Checks to see if the specified refers to a formula, and puts the region in the
     * specified region variable.
     */
    private boolean checkLinkRegion(int idx, Region region)
    {
        // Reads the first actual series, so at least one actual series must exist.
        ChartGraphicRangeData.CalcData data = getActualFirstSeriesData().getCalcData(idx);
        boolean result = false;
        if (data.isFormula()) {
            CalcValue calc = m_ssData.evaluate(data.m_calcFormula);
            // Only a formula that evaluates to a region counts. Other formulas and literal data
            // return false and leave region unfilled.
            if (calc.isRegion()) {
                calc.getRegion(region);
                result = true;
            }
        }
        return result;
    }

    //
    // The reference areas that will be used when we determine how to populate
    // the runtime series data objects
    //
    private Region m_rgnSeriesNames = new Region();
    private Region m_rgnSeriesValues = new Region();
    private Region m_rgnSubsValues = new Region();

    /**
     * Builds substitute runtime series from the name and value regions of the
     * first actual series: one substitute series per series name area, with
     * formulas referring to the matching values.
     *
     * @see #m_substituteRuntimeSeriesData
     */
    private void evaluateRuntimeSeries()
    {
        // note that we don't evaluate the substitute formulas directly into
        // our cache variables and then assign the SeriesData CalcValues,
        // as they could be dependent upon each other,
        // so we simply form the formulas.

        m_substituteRuntimeSeriesData.setSize(0, true); // truncate

        // The substitute array has just been emptied. Any early return therefore leaves runtime
        // reads on the actual series array.
        if (m_ssData.isXValueScale()) {
            // evaluating names and points becomes too complex to map
            // when we have data points [x,y] pairs.
            return;
        }
        // Substitution needs exactly one actual series whose name (slot 0) and values (slot 1)
        // both evaluate to regions. checkLinkRegion fills m_rgnSeriesNames and m_rgnSeriesValues
        // only when it returns true.
        if ((getActualSeriesDataArray().getSize() != 1) || !checkLinkRegion(0, m_rgnSeriesNames) ||
            !checkLinkRegion(1, m_rgnSeriesValues)) {
            // we do not have links for names and values in our 1st series,
            // or there are multiple series, which cannot be substituted
        } else {
            // At this point, we have a single series associated with the bound
            // chart,and that series has links for values and names.

            // later use
            ChartGraphicRangeData.SeriesData data1 = getActualFirstSeriesData();
            // Both formulas below are built against the sheet of the names region, and the values
            // region is assumed to be on the same sheet.
            SheetImpl sheet = m_rgnSeriesNames.m_sheet;

            // iterate over and assign separately
            int nAreas = m_rgnSeriesNames.getAreaCount();
            for (int nArea = 0; nArea < nAreas; nArea++) {
                // what is the series values region?
                TArea tArea = m_rgnSeriesNames.getArea(nArea);
                // The next name area bounds this series' values. The last name area has no bound
                // and takes every value area at or below its row.
                TArea tAreas = nArea < nAreas - 1? m_rgnSeriesNames.getArea(nArea + 1) : null;

                // Example: names at rows 3 and 7, value areas starting at rows 3, 4, 7 and 8. The
                // first substitute gets rows 3 and 4, the second rows 7 and 8. This relies on the
                // name areas being in ascending row order.
                findSubstituteSeriesRegion(tArea, tAreas, m_rgnSeriesValues, m_rgnSubsValues);

                // now, we generate a series data
                ChartGraphicRangeData.SeriesData data = m_ssData.createSeriesData();
                m_substituteRuntimeSeriesData.add(data);

                // set the values and the name references
                data.setCalcFormula(1,
                                    m_ssData.region2Formula(sheet, m_rgnSubsValues));
                // Each substitute is named by its single name area. All substitutes share the
                // first actual series' category formula.
                data.setCalcFormula(0,
                                    m_ssData.range2Formula(sheet, tArea));

                // set the category as well
                data.setCalcFormula(2,
                                    data1.getCalcFormula(2));
            }

            assert actraceSimple("\r\nFcChartReportData.evaluateSeries creating substitute series nSeries=" + m_substituteRuntimeSeriesData.getSize() + ".\r\n");
        }
    }

    /**
     * @exclude
     * Collects into <code>subs</code> the areas of <code>data</code> which start
     * at or below the row of <code>tName</code> and above the row of
     * <code>tNextName</code> (if any).
     */
    private void findSubstituteSeriesRegion(TArea tName, TArea tNextName, Region data, Region subs)
    {
        int nAreas = data.getAreaCount();
        // subs is emptied first, so it never carries areas from the previous name.
        subs.clearAreas();
        for (int nArea = 0; nArea < nAreas; nArea++) {
            TArea valueArea = data.getArea(nArea);
            int valueRow = valueArea.getRow1();
            // Only the first row of each value area is compared. An area starting inside a name's
            // band belongs wholly to that name, even if it extends past the next name.
            if (valueRow >= tName.getRow1()) {
                if ((tNextName == null) || (valueRow < tNextName.getRow1())) {
                    subs.add(valueArea);
                }
            }
        }
    }

    /**
     * Handles conditional update of runtime data series.
     */
    private void validateRuntimeSeries()
    {
        // Runtime series are evaluated only with an attached range outside design mode.
        if ((m_bNeedsSeriesEvaluation) && hasReportRange() && !isDesignMode()) {
            evaluateRuntimeSeries();
        }
    }

    /**
     * @return the compatibility mode
     */
    public CompatibilityMode getCompatibilityMode() {
        return m_ssData.getCompatibilityMode();
    }

    /**
     * Create and return an implementation of the RWDataSource that should be
     * used with this DataSource.
     * <p>
     * While IDataSource provides functionality to the low-level chart rendering
     * engine, RWDataSource is intended as an extended interface that allows one
     * to set and retrieve chart source data in a more high-level manner, i.e.
     * in a way that makes explicit the concept of a "source".
     *
     * @param parent
     *        the parent for the data source object
     *
     * @return the created data source object
     */
    public RWDataSource getRWDataSource(RWBase parent)
    {
        return new RWDataSourceImpl(parent);
    }

    // Private class for implementing the RWDataSource functionality.
    // Most of the functionality is delegated to the
    // inner-class ChartGraphicRangeData.RWDataSourceImpl
    private final class RWDataSourceImpl
            extends RWBase
            implements RWDataSource
    {
        // Private data

        // The inner-class ChartGraphicRangeData.RWDataSourceImpl field
        private final ChartGraphicRangeData.RWDataSourceImpl m_rangeDataRWDataSource;

        // Constructors

        // Ctor
        private RWDataSourceImpl(RWBase parent)
        {
            super(parent);

            // Create the imbedded RWDataSourceImpl object from the range data
            m_rangeDataRWDataSource = m_ssData.getRWDataSourceImpl(parent);
        }

        // Public methods

        // Stub Get/Set methods

        public void setValueFormula(int seriesIndex, SeriesValueType valueType,
                String formula)
        {
            // With assertions disabled every setter here does nothing.
            assert false : "Set methods should never be called on the " +
                    "ChartGraphicReportData's implementation of RWDataSource";
        }

        public void setValueText(int seriesIndex, SeriesValueType valueType,
                String formula)
        {
            assert false : "Set methods should never be called on the " +
                    "ChartGraphicReportData's implementation of RWDataSource";
        }

        public void setValueArray(int seriesIndex, SeriesValueType valueType,
                ValueArray valueArray)
            throws F1Exception
        {
            assert false : "Set methods should never be called on the " +
                    "ChartGraphicReportData's implementation of RWDataSource";
        }

        public void setTitle(String title)
        {
            assert false : "Set methods should never be called on the " +
                    "ChartGraphicReportData's implementation of RWDataSource";
        }

        public void setTitleAsFormula(String title)
        {
            assert false : "Set methods should never be called on the " +
                    "ChartGraphicReportData's implementation of RWDataSource";
        }

        public void setAxisTitle(AxisType axisType, int axisId, String title)
        {
            assert false : "Set methods should never be called on the " +
                    "ChartGraphicReportData's implementation of RWDataSource";
        }

        public void setAxisTitleAsFormula(AxisType axisType, int axisId,
                String title)
        {
            assert false : "Set methods should never be called on the " +
                    "ChartGraphicReportData's implementation of RWDataSource";
        }

        // "Delete" methods

        public void deleteNullSeries()
        {
            assert false : "deleteNullSeries() should never be called on the " +
                    "ChartGraphicReportData's implementation of RWDataSource";
        }

        public void deleteTitle()
        {
            assert false : "deleteTitle() should never be called on the " +
                    "ChartGraphicReportData's implementation of RWDataSource";
        }

        // Straight-forward Get methods

        public DataType getValueDataType(int seriesIndex,
                SeriesValueType valueType)
        {
            return m_rangeDataRWDataSource.getValueDataType(getSeriesData(seriesIndex), valueType);
        }

        public String  getValueFormula(int seriesIndex,
                SeriesValueType valueType)
        {
            return m_rangeDataRWDataSource.getValueFormula(getSeriesData(seriesIndex), valueType);
        }

        public String  getValueText(int seriesIndex,
                SeriesValueType valueType)
        {
            // The index is passed on as well as the SeriesData, since the text form uses both.
            return m_rangeDataRWDataSource.getValueText(getSeriesData(seriesIndex), seriesIndex, valueType);
        }

        public ValueArray getValueArray(int seriesIndex,
                SeriesValueType valueType)
        {
            return m_rangeDataRWDataSource.getValueArray(getSeriesData(seriesIndex), valueType);
        }

        public boolean isMultiLevelFormula(int seriesIndex,
                SeriesValueType valueType)
        {
            return m_rangeDataRWDataSource.isMultiLevelFormula(getSeriesData(seriesIndex), valueType);
        }

        public Group getGroup()
        {
            return m_rangeDataRWDataSource.getGroup();
        }

        public String getTitle()
        {
            return m_rangeDataRWDataSource.getTitle();
        }

        public String getTitleAsFormula()
        {
            return m_rangeDataRWDataSource.getTitleAsFormula();
        }

        public String getAxisTitle(AxisType axisType, int axisId)
        {
            return m_rangeDataRWDataSource.getAxisTitle(axisType, axisId);
        }

        public String getAxisTitleAsFormula(AxisType axisType,
                int axisId)
        {
            return m_rangeDataRWDataSource.getAxisTitleAsFormula(axisType, axisId);
        }

        // Private methods

        private ChartGraphicRangeData.SeriesData getSeriesData(int seriesIndex)
        {
            ChartGraphicRangeData.SeriesData seriesData;

            // With a range attached, the series follows design or runtime mode; otherwise it is
            // the actual series at that index.
            if(hasReportRange()) {
                seriesData = getSeriesDataForMode(seriesIndex);
            } else {
                seriesData = getActualSeriesData(seriesIndex);
            }

            return seriesData;
        }
    }

    // Private data

    // Internal SS engine data
    private ChartGraphicRangeData m_ssData;

    // Array containing SeriesData that are based on the runtime report range
    private Array m_substituteRuntimeSeriesData;

    // Simulated number of series to display if the data is fixed
    int m_iSimulatedFixedNumSeries;

    // Simulated number of points to display if the data is fixed
    int m_iSimulatedFixedNumPoints;

    // Minimum simulated data value if the data is fixed
    double m_dSimulatedFixedDataMin;

    // Maximum  simulated data value if the data is fixed
    double m_dSimulatedFixedDataMax;

    // Whether the simulated data is fixed
    boolean m_bSimulatedDataFixed;

    // If the simulated values need to be recalculated
    private boolean m_bNeedsValidated;

    // If the runtime series data needs to be regenerated
    private boolean m_bNeedsSeriesEvaluation;

    // The name of the attached report range
    private String m_strReportRange;

    // The actual attached report range - this will be null when the report range
    // isn't attached/available, or if there is no report range
    private ReportRangeImpl m_reportRange;

} // End class ChartGraphicReportData
