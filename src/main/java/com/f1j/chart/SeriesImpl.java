/*
 * Models one chart series. It owns the series' data points, trend lines, four error bars, data
 * label, backdrop, marker and legend item, and it links to a plot group that supplies its chart
 * type and axes. Data enters through updateData, which reads the name, visibility and point count
 * from the chart's data source and then refreshes each point, trend line and error bar. Points and
 * trend lines are created on demand when an index past the end is asked for. Setters report
 * changes by firing a series-changed event on the chart with an invalidation code. The inner
 * RWSeriesImpl forwards its calls to the enclosing series.
 */
package com.f1j.chart;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObj;
import com.f1j.util.Value;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Display order is this series' position in the plot's series array. m_iIndex is the index used
 * with the data source and in change events. The two can differ after setDisplayOrder.
 */
public class SeriesImpl
    extends SharedObj
    implements Series
{
    /**
     * Creates the owned parts but leaves default settings such as top ratio and side count to
     * init(). m_plotValues and m_bVisible are set by their field initializers before this body
     * runs.
     */
    SeriesImpl(ChartImpl chart, int iIndex)
    {
        m_iIndex = iIndex;
        m_marker = new Marker(chart);
        m_backDrop = new BackDropImpl(chart);
        m_dataLabel = new DataLabelImpl(this);
        m_datapoints = new Array(DataPointImpl.class);
        m_trendLines = new Array(TrendLineImpl.class);
        m_errorBars = new Array(ErrorBarImpl.class);
        // Four slots are made before they are filled. Slot i holds the error bar of type i + 1, so
        // slot 0 holds type 1, and getErrorBarsImplFromType relies on this layout when it
        // subtracts one.
        m_errorBars.setSize(4, true);
        for(int i = 0; i < 4; i++)
            m_errorBars.setObject(i, new ErrorBarImpl(this, (short)(i + 1)));

        m_legendItem = new LegendItemSeriesImpl(this);
    }

    /**
     * Sets no fields itself apart from what the superclass does; sharedCopy fills in this series'
     * own state.
     */
    protected SeriesImpl(SeriesImpl original, CopyInfo copyinfo)
    {
        super(original, copyinfo);
    }

    protected Mutable sharedNewInstance(CopyInfo copyinfo)
    {
        return new SeriesImpl(this, copyinfo);
    }

    /**
     * Owned child objects are cloned through Helpers with the same CopyInfo, and scalar settings
     * are copied by value. The plot group is not cloned; getDstCopy resolves it through copyinfo.
     * Cached plot values are reset at the end so they are rebuilt from the copied state rather
     * than reused.
     */
    protected void sharedCopy(Const const1, CopyInfo copyinfo)
    {
        SeriesImpl seriesimpl = (SeriesImpl)const1;

        m_datapoints = Helpers.clone(seriesimpl.m_datapoints, copyinfo);
        m_trendLines = Helpers.clone(seriesimpl.m_trendLines, copyinfo);
        m_errorBars = Helpers.clone(seriesimpl.m_errorBars, copyinfo);
        m_dataLabel = Helpers.clone(seriesimpl.m_dataLabel, copyinfo);
        m_backDrop = Helpers.clone(seriesimpl.m_backDrop, copyinfo);
        m_marker = Helpers.clone(seriesimpl.m_marker, copyinfo);
        m_legendItem = (LegendItemSeriesImpl)Helpers.clone(seriesimpl.m_legendItem, copyinfo);

        m_iTopRatio = seriesimpl.m_iTopRatio;
        m_iNumSides = seriesimpl.m_iNumSides;
        m_iIndex = seriesimpl.m_iIndex;
        m_bBarAsLine  = seriesimpl.m_bBarAsLine;

        super.sharedCopy(const1, copyinfo);

        m_group = Helpers.getDstCopy(seriesimpl.m_group, copyinfo);

        invalidatePlotValues(false);
    }

    /**
     * Orders series by plot display order, or by data-source index when the CollateInfo asks to
     * sort by index. Two distinct series are expected never to tie, so equal keys only trip the
     * assertion. This method never returns 0: with assertions off, a tie gives 1. Example: orders
     * 2 and 5 give -1.
     */
    public int compare(Const const1, com.f1j.util.CollateInfo collateinfo)
    {
        SeriesImpl seriesimpl = (SeriesImpl)const1;
        int iDisplayOrder;
        int iOtherDisplayOrder;
        if(collateinfo == null || !((CollateInfo)collateinfo).isSortSeriesByIndex())
        {
            iDisplayOrder = getDisplayOrder();
            iOtherDisplayOrder = seriesimpl.getDisplayOrder();
        } else
        {
            iDisplayOrder = m_iIndex;
            iOtherDisplayOrder = seriesimpl.m_iIndex;
        }
        assert iDisplayOrder != iOtherDisplayOrder;
        return iDisplayOrder >= iOtherDisplayOrder ? 1 : -1;
    }

    /**
     * Returns -1 without any change when the plot group does not use trend lines. It throws once
     * 255 trend lines exist, and otherwise appends one and returns its index.
     */
    public int addTrendLine()
        throws F1Exception
    {
        if(!getPlotGroupImpl().usesTrendLines())
        {
            assert actraceSimple("SeriesImpl.addTrendLine() not doing anything on chart");
            return -1;
        }
        if(getTrendLineCount() >= 255)
            throwF1General();
        return addTrendLineNoCheck();
    }

    /**
     * Skips the group and limit checks, so callers must keep the count below 255 themselves. After
     * the append, the axis scales, legend and chart are refreshed. The result is count minus one,
     * e.g. 2 after growing from two lines to three.
     */
    public int addTrendLineNoCheck()
    {
        assert getTrendLineCount() < 255;
        TrendLineImpl trendlineimpl = createTrendLineImpl();
        m_trendLines.add(trendlineimpl);
        m_trendLines.shrink();
        updateAxisScales();
        updateLegend();
        invalidateAll(true);
        return getTrendLineCount() - 1;
    }

    /**
     * A type change is accepted only in combination charts, and only for a type that Helpers
     * allows in them.
     */
    public boolean checkType(short sType)
    {
        return getChart().isCombination() && Helpers.checkValidCombinationType(sType);
    }

    /**
     * Every new point is init()-ed before use. setDataPointCount creates points only through this
     * method.
     */
    public DataPointImpl createDataPointImpl(int iPoint)
    {
        DataPointImpl datapointimpl = new DataPointImpl(this, iPoint);
        datapointimpl.init();
        return datapointimpl;
    }

    public TrendLineImpl createTrendLineImpl()
    {
        TrendLineImpl trendlineimpl = new TrendLineImpl(this);
        trendlineimpl.init();
        return trendlineimpl;
    }

    public double getAbsoluteYValueTotal(boolean stacked)
    {
        return m_plotValues.getTotalY(stacked);
    }

    public int getAxesIndex()
    {
        return getAxes().getIndex();
    }

    /**
     * Fixed auto line width. getFormat uses it, and getRWSeries uses the same 15 as the weight for
     * an auto line.
     */
    public int getAutoLineWidth()
    {
        return 15;
    }

    public int getAutoPaletteIndex()
    {
        // The result depends on both the series index and whether the group draws as lines.
        return Helpers.getSeriesAutoPaletteIndex(getIndex(), usesLineDisplay());
    }

    public BackDrop getBackDrop()
    {
        return m_backDrop;
    }

    public DataLabel getDataLabel()
    {
        return m_dataLabel;
    }

    public Array getDataPointArray()
    {
        return m_datapoints;
    }

    public DataPoint getDataPoint(int iPoint)
    {
        return getDataPointImpl(iPoint);
    }

    /**
     * Grows on demand. Asking for index 7 on a 5-point series first grows it to 8 points, so a
     * read past the end creates points instead of failing.
     */
    public DataPointImpl getDataPointImpl(int iPoint)
    {
        if(iPoint >= getDataPointCount())
            setDataPointCount(iPoint + 1);
        return (DataPointImpl)m_datapoints.getObject(iPoint);
    }

    /**
     * Tests an index without the side effect of getDataPointImpl, which would grow the series.
     */
    public boolean hasDataPoint(int iPoint)
    {
        return iPoint >= 0 && iPoint < getDataPointCount();
    }

    public int getDataPointCount()
    {
        return m_datapoints.getSize();
    }

    public String[] getDataPointNames()
    {
        assert actraceSimple("SeriesImpl.getDataPointNames() - Call from API only");
        // Every name is read through getDataPointImpl. This cannot grow the array here, because i
        // stays below the count taken first.
        int iCount = getDataPointCount();
        String astring[] = new String[iCount];
        for(int i = 0; i < iCount; i++)
            astring[i] = getDataPointImpl(i).getName();

        return astring;
    }

    public int getDefaultFillColorPaletteIndex()
    {
        // Line-style groups take the auto palette index for the pen and fixed index 65 for the
        // fill. Other groups swap these roles: the fill is automatic and the pen is fixed at 64.
        return !usesLineDisplay() ? getAutoPaletteIndex() : 65;
    }

    public int getDefaultPenColorPaletteIndex()
    {
        return !usesLineDisplay() ? 64 : getAutoPaletteIndex();
    }

    public Array getErrorBarsArray()
    {
        return m_errorBars;
    }

    public ErrorBar getErrorBarsFromType(short sType)
        throws F1Exception
    {
        // Types are one-based. Helpers validates the type before it is turned into a slot index.
        if(!Helpers.checkErrorBarType(sType))
            throwF1BadArgument();
        return getErrorBarsImplFromType(sType);
    }

    public ErrorBarImpl getErrorBarsImpl(int iIndex)
    {
        return (ErrorBarImpl)m_errorBars.getObject(iIndex);
    }

    public ErrorBarImpl getErrorBarsImplFromType(short sType)
    {
        // Maps type 1..4 to slot 0..3 with no range check of its own.
        return getErrorBarsImpl(sType - 1);
    }

    /**
     * Returns the smallest font-height reduction among points that have their own label. If no
     * point has one, the series label's value is used. Example: point labels with 3 and 1 give 1.
     * A series with no points trips the assertion and yields 0.
     */
    public int getDataLabelFontHeightMinReduce()
    {
        int iCount = getDataPointCount();
        if(iCount > 0)
        {
            int iMinReduce = Integer.MAX_VALUE;
            for(int j = 0; j < iCount; j++)
            {
                DataLabelImpl datalabelimpl = getDataPointImpl(j).m_dataLabel;
                if(datalabelimpl.hasLabel())
                    iMinReduce = Math.min(iMinReduce, datalabelimpl.getLabelImpl().getFontHeightMinReduce());
            }

            if(iMinReduce == Integer.MAX_VALUE)
                iMinReduce = m_dataLabel.getLabelImpl().getFontHeightMinReduce();
            return iMinReduce;
        } else
        {
            assert false;
            return 0;
        }
    }

    /**
     * Builds a new FormatImpl snapshot in three steps. First come the data-label styles from the
     * points and the series. Then come the backdrop values, using this series' default fill and
     * pen palette indexes and its auto line width. Last come the marker values for this series
     * index.
     */
    public Format getFormat()
        throws F1Exception
    {
        FormatImpl formatimpl = new FormatImpl(getChart());
        addFormatDataLabelStyle(formatimpl);
        m_backDrop.getFormatBackDrop(formatimpl, getDefaultFillColorPaletteIndex(), 9, getDefaultPenColorPaletteIndex(), getAutoLineWidth());
        m_marker.getFormatValues(formatimpl, getIndex());
        return formatimpl;
    }

    public int getIndex()
    {
        return m_iIndex;
    }

    public String getName()
    {
        // Formats m_name into the chart's shared buffer and returns the text as a String.
        return valueToBuffer(getChart().getGlobalBuffer()).toString();
    }

    public int getNumSides()
    {
        return m_iNumSides;
    }

    public int getDisplayOrder()
    {
        // Searches the plot's whole series array, not the plot group, so the result is not
        // m_iIndex.
        return getPlot().getSeriesArray().find(this);
    }

    public PlotGroup getPlotGroup()
    {
        return getPlotGroupImpl();
    }

    public PlotGroupImpl getPlotGroupImpl()
    {
        // Requires setPlotGroup to have run first; hasPlotGroup tests this without asserting.
        assert hasPlotGroup() : "Series has null plot group";
        return m_group;
    }

    /**
     * Gives this series' position among the visible series of its group. Each hidden series ahead
     * of it lowers the index by one. Example: group index 3 with one hidden series before it gives
     * 2. Visibility here is m_bVisible, which updateData sets.
     */
    public int getPlottablePlotGroupIndex()
    {
        int iGroupIndex = getPlotGroupIndex();
        int iPlottableIndex = iGroupIndex;
        for(int k = 0; k < iGroupIndex; k++)
            if(!getPlotGroupImpl().getSeriesImpl(k).m_bVisible)
                iPlottableIndex--;

        return iPlottableIndex;
    }

    public int getPlotGroupIndex()
    {
        return getPlotGroupImpl().getSeriesArray().find(this);
    }

    public short getType()
    {
        return getPlotGroupImpl().getType();
    }

    public Array getTrendLineDataPoints()
    {
        // Trend lines use points that pass the trend-line test and have no secondary value.
        return getUsableDataPoints(true, true);
    }

    public Array getPlottableDataPoints(boolean bIncludeHiddenPoints)
    {
        // The flag is passed on as bPrimary. True keeps points without a secondary value, and
        // false keeps those with one.
        return getUsableDataPoints(bIncludeHiddenPoints, false);
    }

    private Array getUsableDataPoints(boolean bPrimary, boolean bForTrendLine)
    {
        // The array comes from the chart rather than being allocated per call, so it is shared
        // storage, not a private result.
        Array array = getChart().getGlobalDataPointArray();
        int iCount = getDataPointCount();
        array.preAllocate(iCount);
        for(int j = 0; j < iCount; j++)
        {
            DataPointImpl datapointimpl = getDataPointImpl(j);
            // bForTrendLine picks the filter: true uses the trend-line test, false uses the
            // plottable test. bPrimary then keeps either the primary points (true) or the
            // secondary-value points (false).
            if(bForTrendLine ? datapointimpl.useForTrendLine() : datapointimpl.isPlottable())
            {
                boolean bSecondary = datapointimpl.doSecondaryValue();
                if(bPrimary)
                {
                    if(!bSecondary)
                        array.add(datapointimpl);
                } else
                if(bSecondary)
                    array.add(datapointimpl);
            }
        }

        // Points are sorted only when the chart uses scale types and the X axis is a time or value
        // scale. Otherwise they stay in point order.
        if(getChart().usesScaleType())
        {
            XAxisImpl xaxisimpl = getXAxisImpl();
            if(xaxisimpl.isTimeScale() || xaxisimpl.isValueScale())
                array.sort();
        }
        return array;
    }

    public Array getPlottableErrorBars()
    {
        // Uses the chart's shared error-bar array, emptied with setSize(0) and then refilled with
        // the visible bars in slot order.
        Array array = getChart().getGlobalErrorBarsArray();
        array.setSize(0, false);
        for(short index = 0; index < 4; index++)
        {
            ErrorBarImpl errorbarimpl = getErrorBarsImpl(index);
            if(errorbarimpl.isVisible())
                array.add(errorbarimpl);
        }

        return array;
    }

    public PlotValues getPlotValues()
    {
        return getPlotValues(true);
    }

    public PlotValues getPlotValues(boolean bWithFilter)
    {
        // With bWithFilter false, the cache is asked for its values without the filter.
        return m_plotValues.getPlotValues(bWithFilter);
    }

    public int getTopRatio()
    {
        return m_iTopRatio;
    }

    public Array getTrendLineArray()
    {
        return m_trendLines;
    }

    public TrendLine getTrendLine(int iIndex)
    {
        return getTrendLineImpl(iIndex);
    }

    /**
     * Grows like getDataPointImpl: an index at or past the count creates trend lines up to it.
     * RWSeriesImpl.addTrendline relies on this by asking for index count.
     */
    public TrendLineImpl getTrendLineImpl(int iIndex)
    {
        if(iIndex >= getTrendLineCount())
        {
            assert actraceSimple("SeriesImpl.getTrendLineImpl() creating trendline: Index=" + iIndex);
            setTrendLineCount(iIndex + 1);
        }
        return (TrendLineImpl)m_trendLines.getObject(iIndex);
    }

    public int getTrendLineCount()
    {
        // Checks that trend lines exist only in a group that supports them. Before a group is set,
        // the check passes.
        assert !isTrendLines() || !hasPlotGroup() || getPlotGroupImpl().usesTrendLines();
        return m_trendLines.getSize();
    }

    public int getYAxisIndex()
    {
        return getAxesIndex();
    }

    public boolean isBarAsLine()
    {
        return m_bBarAsLine;
    }

    public boolean getCompatibleBarAsLine()
    {
        // The stored flag counts only when the chart's compatibility mode allows bars to be shown
        // as lines.
        return allowsShowBarAsLine() && m_bBarAsLine;
    }

    public boolean isCylinder()
    {
        // Cylinder means a non-default side count in a 3D column or bar group.
        return !isDefaultNumSides() && getPlotGroupImpl().isColumnOrBar() && getPlotGroupImpl().do3Dimensional();
    }

    public boolean isDefaultFormat()
    {
        // Side count and top ratio are compared only in 3D groups, and explosion only when the
        // chart has no axes. Any other setting away from its default makes the format non-default.
        return isDefaultBackDrop() && isDefaultMarker() && isDefaultDataLabel() && !m_bBarAsLine && (!getPlotGroupImpl().do3Dimensional() || isDefaultNumSides() && isDefaultTopRatio()) && (getChart().usesAxes() || isDefaultExplosion());
    }

    public final boolean isDefaultBackDrop()
    {
        return m_backDrop.isDefaultBackDropFormat(false);
    }

    public final boolean isDefaultDataLabel()
    {
        // A data-label style type of 0 counts as the default.
        return m_dataLabel.getStyleImpl().m_sType == 0;
    }

    public final boolean isDefaultMarker()
    {
        return m_marker.isDefaultFormat(m_iIndex);
    }

    public final boolean isDefaultNumSides()
    {
        return m_iNumSides == 4;
    }

    public boolean isDefaultExplosion()
    {
        // Explosion is stored on the plot, so this value is shared by all series.
        return getPlot().m_iExplosion == 0;
    }

    public final boolean isDefaultTopRatio()
    {
        return m_iTopRatio == 100;
    }

    public boolean isInvertNegative()
    {
        // The invert-negative flag is kept on the backdrop fill, not on the series.
        return m_backDrop.m_fill.isInvertNegative();
    }

    public boolean isTrendLines()
    {
        return m_trendLines.getSize() > 0;
    }

    public FormatBuffer getLegendBuffer(FormatBuffer formatbuffer)
    {
        return valueToBuffer(formatbuffer);
    }

    public FormatBuffer valueToBuffer(FormatBuffer formatbuffer)
    {
        return getChart().valueToBuffer(m_name, null, formatbuffer);
    }

    public void removeTrendLine(int iTrendLineIndex)
        throws F1Exception
    {
        // Throws a bad-argument error for any index outside 0..count-1 before anything is removed.
        if(iTrendLineIndex < 0 || iTrendLineIndex >= getTrendLineCount())
            throwF1BadArgument();
        removeTrendLineNoCheck(iTrendLineIndex);
    }

    /**
     * After the delete, the chart checks whether it can clear its trend-line objects. Then the
     * scales, legend and chart are refreshed, as when a line is added.
     */
    public void removeTrendLineNoCheck(int iTrendLineIndex)
    {
        m_trendLines.delete(iTrendLineIndex, 1);
        m_trendLines.shrink();
        getChart().checkClearTrendLineObjects();
        updateAxisScales();
        updateLegend();
        invalidateAll(true);
    }

    public void setBarAsLine(boolean bAsLine)
    {
        // Only a real change fires an event, using the series-only code without reinit.
        if(m_bBarAsLine != bAsLine)
        {
            m_bBarAsLine = bAsLine;
            invalidate(false);
        }
    }

    /**
     * Shrinking just truncates. Growing creates a new point for each added index, so no slot stays
     * empty. The assertions reject counts outside 0..the chart maximum and only log traces for 0
     * or more than 100 points.
     */
    public void setDataPointCount(int iCount)
    {
        int iOldCount = getDataPointCount();
        if(iOldCount != iCount)
        {
            assert iCount >= 0 && iCount <= getChart().getMaxDataPointCountAllowed();
            assert iCount >= 1 || actraceSimple("Chart creating 0 datapoints");
            assert iCount <= 100 || actraceSimple("----------EXPENSIVE----------");
            assert iCount <= 100 || actraceSimple("Chart creating more than 100 datapoints: Count=" + iCount);
            assert iCount <= 100 || actraceSimple("----------EXPENSIVE----------");
            m_datapoints.setSize(iCount, true);
            for(int j = iOldCount; j < iCount; j++)
                m_datapoints.setObject(j, createDataPointImpl(j));

        }
    }

    /**
     * Throws for an order outside 0..seriesCount-1. A move removes this series, opens a slot at
     * the target and stores the series there. Example: moving from order 4 to 1 shifts the series
     * at 1..3 up by one. The group's array is then sorted and its plot values reset.
     */
    public void setDisplayOrder(int iDisplayOrder)
        throws F1Exception
    {
        PlotImpl plotimpl = getPlot();
        if(iDisplayOrder < 0 || iDisplayOrder >= plotimpl.getSeriesCount())
            throwF1BadArgument();
        if(getDisplayOrder() != iDisplayOrder)
        {
            Array array = plotimpl.getSeriesArray();
            array.remove(this);
            array.insert(iDisplayOrder, 1);
            array.setObject(iDisplayOrder, this);
            array.shrink();
            PlotGroupImpl plotgroupimpl = getPlotGroupImpl();
            plotgroupimpl.getSeriesArray().sort();
            plotgroupimpl.invalidatePlotValues(false);
            updateLegend();
            invalidateAll(true);
        }
    }

    /**
     * values2Indexes runs first so the three setters read index form. Each part is applied only if
     * the format defines it, and applying it clears the matching per-point overrides.
     */
    public void setFormat(Format format)
        throws F1Exception
    {
        FormatImpl formatimpl = (FormatImpl)format;
        formatimpl.values2Indexes();
        setFormatBackDrop(formatimpl);
        setFormatMarker(formatimpl);
        setFormatDataLabelStyle(formatimpl);
        updateLegendForSingleSeries();
        invalidateAll(true);
    }

    public void setIndex(int iIndex)
    {
        m_iIndex = iIndex;
    }

    public void setInvertNegative(boolean bInvertNegative)
    {
        m_backDrop.m_fill.setInvertNegative(bInvertNegative);
        invalidate(false);
    }

    public void setNumSides(int iNumSides)
    {
        // The side count changes 3D geometry, so the event carries the reinit bit.
        if(m_iNumSides != iNumSides)
        {
            m_iNumSides = iNumSides;
            invalidate(true);
        }
    }

    /**
     * Mirrors setDataPointCount: shrinking truncates, and growing fills each new slot with an
     * init()-ed trend line.
     */
    public void setTrendLineCount(int iCount)
    {
        int iOldCount = getTrendLineCount();
        if(iOldCount != iCount)
        {
            m_trendLines.setSize(iCount, true);
            for(int j = iOldCount; j < iCount; j++)
                m_trendLines.setObject(j, createTrendLineImpl());

        }
    }

    public void setType(short sType)
    {
        // Nothing happens unless swapType moved the series to another group. Then the legend, the
        // value scales of the axes it now uses, and the chart are refreshed.
        if(swapType(sType, true))
        {
            updateLegend();
            getAxes().updateValueScales();
            invalidateAll(true);
        }
    }

    public void setTopRatio(int iTopRatio)
    {
        if(m_iTopRatio != iTopRatio)
        {
            m_iTopRatio = iTopRatio;
            invalidate(true);
        }
    }

    /**
     * Checks the index with Helpers, then acts only if it differs and the chart supports multiple
     * axes. An index past the current axis count grows the axes first; e.g. index 2 with two axes
     * raises the count to 3. Only then does the series move to the group on those axes.
     */
    public void setYAxisIndex(int iYAxis)
        throws F1Exception
    {
        if(!Helpers.checkSeriesYAxisIndex(iYAxis))
            throwF1BadArgument();
        if(getYAxisIndex() != iYAxis)
            if(getChart().usesMultipleAxes())
            {
                if(iYAxis >= getPlot().getYAxisCount())
                    getPlot().setAxesCountExtended(iYAxis + 1, false);
                swapAxes(iYAxis, true);
                updateLegend();
                getPlot().updateAllValueScales();
                invalidateAll(true);
            } else
            {
                assert actraceSimple("SeriesImpl.setYAxisIndex() not doing anything");
            }
    }

    public String toString()
    {
        // The base toString is the value returned when assertions are off.
        final IndirectValue result = new IndirectValue(super.toString());
        // The detailed description is only built when assertions are enabled
        assert (new Debug.AssertBlock() {

            protected void run()
            {
                String description = "Series index=" + SeriesImpl.this.getIndex();
                description = description + " displayorder=" + SeriesImpl.this.getDisplayOrder();
                result.set(description);
            }

        }
).result();
        return (String)result.get();
    }

    public boolean usesLineDisplay()
    {
        return getPlotGroupImpl().usesLineDisplay();
    }

    /**
     * Trend lines without plot values are skipped.
     */
    public double getTrendLineLimit(boolean bMin, boolean bYValues)
    {
        // Starts from Helpers.initLimit and folds in every X or Y value of each trend line whose
        // getPlotValues(20) is not null. Example: with bMin, Y values 4 and -2 give -2. With no
        // values at all, the initial limit comes back unchanged.
        double dLimit = Helpers.initLimit(bMin);
        int iCount = getTrendLineCount();
        for(int j = 0; j < iCount; j++)
        {
            PlotValues plotvalues = getTrendLineImpl(j).getPlotValues(20);
            if(plotvalues == null)
                continue;
            int iValueCount = plotvalues.getValueCount();
            for(int k = 0; k < iValueCount; k++)
            {
                PlotValue plotvalue = plotvalues.getValue(k);
                double dValue = bYValues ? plotvalue.getYValue() : plotvalue.getXValue();
                dLimit = bMin ? Math.min(dValue, dLimit) : Math.max(dValue, dLimit);
            }

        }

        return dLimit;
    }

    /**
     * Only the visible bar whose type matches is used. For the minimum, bYValues picks type 4 over
     * 2. For the maximum, it picks 3 over 1. Values come from getExtraValue().
     */
    public double getErrorBarsLimit(boolean bMin, boolean bYValues)
    {
        // Starts from Helpers.initLimit. With no visible bar of the wanted type, the initial limit
        // is returned unchanged. Example: a maximum over extra values 1.5 and 3 returns 3.
        double dLimit = Helpers.initLimit(bMin);
        Array array = getPlottableErrorBars();
        int iCount = array.getSize();
        for(int j = 0; j < iCount; j++)
        {
            ErrorBarImpl errorbarimpl = (ErrorBarImpl)array.getObject(j);
            short sType;
            if(bMin)
                sType = bYValues ? (short)4 : (short)2;
            else
                sType = bYValues ? (short)3 : (short)1;
            if(sType == errorbarimpl.m_sType)
            {
                PlotValues plotvalues = errorbarimpl.getPlotValues();
                int iValueCount = plotvalues.getValueCount();
                for(int k = 0; k < iValueCount; k++)
                {
                    double dValue = plotvalues.getValue(k).getExtraValue();
                    dLimit = bMin ? Math.min(dValue, dLimit) : Math.max(dValue, dLimit);
                }

            }
        }

        return dLimit;
    }

    void addLegendItem(ArrayList<LegendItemImpl> arraylist)
    {
        // Adds the series' own legend item, one entry per series.
        arraylist.add(m_legendItem);
    }

    void addTrendLineLegendItems(ArrayList<LegendItemImpl> arraylist)
    {
        int iCount = getTrendLineCount();
        for(int j = 0; j < iCount; j++)
            arraylist.add(getTrendLineImpl(j).m_legendItem);

    }

    void addDataPointLegendItems(ArrayList<LegendItemImpl> arraylist)
    {
        // Uses the actual count, so the extra last point of a BopPop group gets no legend item.
        int iCount = getActualDataPointCount();
        for(int j = 0; j < iCount; j++)
            arraylist.add(getDataPointImpl(j).m_legendItem);

    }

    void addFont(TreeSet<Font> treeset)
    {
        // Collects fonts from the series label, the legend item, every point and every trend line.
        m_dataLabel.addFont(treeset);
        m_legendItem.addFont(treeset);
        int iCount = getDataPointCount();
        for(int j = 0; j < iCount; j++)
            getDataPointImpl(j).addFont(treeset);

        iCount = getTrendLineCount();
        for(int k = 0; k < iCount; k++)
            getTrendLineImpl(k).addFont(treeset);

    }

    void autoScaleFont()
    {
        // Scales fonts for the same set of owners that addFont collects from.
        m_dataLabel.autoScaleFont();
        m_legendItem.autoScaleFont();
        int iCount = getDataPointCount();
        for(int j = 0; j < iCount; j++)
            getDataPointImpl(j).autoScaleFont();

        iCount = getTrendLineCount();
        for(int k = 0; k < iCount; k++)
            getTrendLineImpl(k).autoScaleFont();

    }

    /**
     * Hides only the bars of one direction. The slots stay in place, so all four bars still exist.
     */
    void clearErrorBars(boolean bXDirection)
    {
        for(short index = 0; index < 4; index++)
        {
            ErrorBarImpl errorbarimpl = getErrorBarsImpl(index);
            if(bXDirection)
            {
                if(errorbarimpl.isXDirection())
                    errorbarimpl.setHidden();
            } else
            if(errorbarimpl.isYDirection())
                errorbarimpl.setHidden();
        }

    }

    void clearTrendLines()
    {
        // Clears only when lines exist, so the chart check runs only after a real removal.
        if(isTrendLines())
        {
            m_trendLines.clear();
            getChart().checkClearTrendLineObjects();
        }
    }

    int getActualDataPointCount()
    {
        int iCount = getDataPointCount();
        // A BopPop group keeps one extra point at the end, which updateData sizes in. The count of
        // real points is therefore one less, e.g. 6 stored points give 5.
        return getPlotGroupImpl().isBopPop() ? iCount - 1 : iCount;
    }

    final AxesImpl getAxes()
    {
        return getPlotGroupImpl().getAxes();
    }

    final ChartImpl getChart()
    {
        // The chart is reached through the backdrop, which the constructor gives the chart.
        return m_backDrop.m_chart;
    }

    private final DataSource getDataSource()
    {
        return getChart().getDataSource();
    }

    DataPointImpl getFirstDataPoint()
    {
        // With assertions off, an empty series would get a point created by this call, since
        // getDataPointImpl grows.
        assert getDataPointCount() > 0;
        return getDataPointImpl(0);
    }

    DataPointImpl getLastDataPoint()
    {
        assert getDataPointCount() > 0;
        return getDataPointImpl(getDataPointCount() - 1);
    }

    final LegendImpl getLegend()
    {
        return getChart().m_legend;
    }

    final PlotImpl getPlot()
    {
        return getChart().m_plot;
    }

    private XAxisImpl getXAxisImpl()
    {
        return getAxes().getXAxisImpl();
    }

    YAxisImpl getYAxisImpl()
    {
        return getAxes().getYAxisImpl();
    }

    boolean hasPlotGroup()
    {
        return m_group != null;
    }

    /**
     * Restores the defaults: top ratio 100 and four sides, which isDefaultTopRatio and
     * isDefaultNumSides test. It also empties the trend lines and re-inits each error bar, the
     * marker, backdrop, label and legend item. Data points are left as they are.
     */
    void init()
    {
        invalidatePlotValues(false);
        m_iTopRatio = 100;
        m_iNumSides = 4;
        m_bBarAsLine = false;
        m_trendLines.setSize(0, true);
        for(int i = 0; i < 4; i++)
            getErrorBarsImpl(i).init();

        m_marker.init(m_iIndex);
        m_backDrop.init(false);
        m_dataLabel.init();
        m_legendItem.init();
    }

    void initLegendItems()
    {
        // Re-inits the series legend item, each point's item and each trend line's item.
        m_legendItem.init();
        int iCount = getDataPointCount();
        for(int j = 0; j < iCount; j++)
            getDataPointImpl(j).m_legendItem.init();

        iCount = getTrendLineCount();
        for(int k = 0; k < iCount; k++)
            getTrendLineImpl(k).m_legendItem.init();

    }

    /**
     * Code 48 is used for changes that affect only this series' look, and 1536 by invalidateAll().
     * bReinit adds bit 0x800 to either code.
     */
    private void invalidate(boolean bReinit)
    {
        invalidate(48, bReinit);
    }

    void invalidateAll(boolean bReinit)
    {
        invalidate(1536, bReinit);
    }

    /**
     * Example: invalidateAll(true) sends 1536 | 0x800 = 3584, and invalidate(true) sends 48 |
     * 0x800 = 2096. The event also carries m_iIndex, not the display order.
     */
    private void invalidate(int iCode, boolean bReinit)
    {
        if(bReinit)
            iCode |= 0x800;
        getChart().fireSeriesChanged(iCode, m_iIndex);
    }

    /**
     * bExtraOnly true resets only the extra values. false resets all cached values.
     */
    void invalidatePlotValues(boolean bExtraOnly)
    {
        if(bExtraOnly)
            m_plotValues.invalidateExtra();
        else
            m_plotValues.invalidate();
    }

    /**
     * Walks the points from last to first and adds each point's own style. The series style is
     * added too when there are no points or at least one point lacks a style. Example: with 3
     * points of which 2 are styled, the format holds 3 styles. A rejected style is only logged
     * through the assertion.
     */
    void addFormatDataLabelStyle(FormatImpl formatimpl)
    {
        try
        {
            int iStyled = 0;
            int iCount = getDataPointCount();
            for(int k = iCount; k-- > 0;)
            {
                DataLabelImpl datalabelimpl = getDataPointImpl(k).m_dataLabel;
                if(datalabelimpl.hasStyle())
                {
                    formatimpl.m_dataLabel.add(datalabelimpl.getStyleImpl());
                    iStyled++;
                }
            }

            if(iCount == 0 || iStyled != iCount)
                formatimpl.m_dataLabel.add(m_dataLabel.getStyleImpl());
        }
        catch(InvalidArgumentException e)
        {
            assert logExceptionAndAssert(e);
        }
    }

    boolean removeFromPlotGroup()
    {
        // Returns the group's result, which swapPlotGroup asserts is true.
        return getPlotGroupImpl().removeSeries(this);
    }

    void setFormatBackDrop(FormatImpl formatimpl)
    {
        // Fill or line in the format triggers the change. Setting the series backdrop then clears
        // each point's own backdrop, so the series value shows on every point.
        if(formatimpl.fill().isDefined() || formatimpl.line().isDefined())
        {
            m_backDrop.setFormatBackDrop(formatimpl);
            int i = getDataPointCount();
            while(i-- > 0) 
                getDataPointImpl(i).clearBackDrop();
        }
    }

    void setFormatMarker(FormatImpl formatimpl)
    {
        // As with the backdrop, a defined marker is set on the series, and the point-level markers
        // are cleared.
        if(formatimpl.marker().isDefined())
        {
            m_marker.setFormatValues(formatimpl);
            int i = getDataPointCount();
            while(i-- > 0) 
                getDataPointImpl(i).clearMarker();
        }
    }

    void setFormatDataLabelStyle(FormatImpl formatimpl)
    {
        // A defined data-label style replaces the series style and clears each point's style.
        if(formatimpl.dataLabel().isDefined())
        {
            m_dataLabel.setFormatStyle(formatimpl);
            int i = getDataPointCount();
            while(i-- > 0) 
                getDataPointImpl(i).m_dataLabel.clearStyle();
        }
    }

    void setFormatLegendItems(FormatImpl formatimpl)
    {
        // Only a defined font triggers the change. It is then applied to the series, point and
        // trend-line legend items alike.
        if(formatimpl.font().isDefined())
        {
            m_legendItem.setFormatValues(formatimpl, true);
            int iCount = getDataPointCount();
            for(int j = 0; j < iCount; j++)
                getDataPointImpl(j).m_legendItem.setFormatValues(formatimpl, true);

            iCount = getTrendLineCount();
            for(int k = 0; k < iCount; k++)
                getTrendLineImpl(k).m_legendItem.setFormatValues(formatimpl, true);

        }
    }

    void setPlotGroup(PlotGroupImpl plotgroupimpl)
    {
        m_group = plotgroupimpl;
    }

    void fillColor2DataLabelFont()
    {
        // The color is the auto palette index when the fill is automatic, or the fill's foreground
        // color otherwise. It goes to the series label and to those points that already have a
        // label; no point label is created.
        Fill fill = m_backDrop.m_fill;
        int iColor = fill.isAuto() ? getAutoPaletteIndex() : fill.getForeColor();
        m_dataLabel.getLabelImpl().setFontColorIndex(iColor);
        int j = getDataPointCount();
        while(j-- > 0) 
        {
            DataLabelImpl datalabelimpl = getDataPointImpl(j).m_dataLabel;
            if(datalabelimpl.hasLabel())
                datalabelimpl.getLabelImpl().setFontColorIndex(iColor);
        }
    }

    void fillColor2LegendItemFont()
    {
        // Uses the same color choice as fillColor2DataLabelFont. createLabelImpl is used, so the
        // legend item's label exists afterwards.
        Fill fill = m_backDrop.m_fill;
        int iColor = fill.isAuto() ? getAutoPaletteIndex() : fill.getForeColor();
        m_legendItem.createLabelImpl().setFontColorIndex(iColor);
    }

    void font2Default()
    {
        // Resets fonts on the same owners that addFont visits.
        m_dataLabel.font2Default();
        m_legendItem.font2Default();
        int iCount = getDataPointCount();
        for(int j = 0; j < iCount; j++)
            getDataPointImpl(j).font2Default();

        iCount = getTrendLineCount();
        for(int k = 0; k < iCount; k++)
            getTrendLineImpl(k).font2Default();

    }

    void setFontsAsUsed()
    {
        m_dataLabel.setFontsAsUsed();
        m_legendItem.setFontsAsUsed();
        int iCount = getDataPointCount();
        for(int j = 0; j < iCount; j++)
            getDataPointImpl(j).setFontsAsUsed();

        iCount = getTrendLineCount();
        for(int k = 0; k < iCount; k++)
            getTrendLineImpl(k).setFontsAsUsed();

    }

    void setValueFormatsAsUsed()
    {
        // Trend lines are not visited here, unlike the font walks.
        m_dataLabel.setValueFormatsAsUsed();
        int iCount = getDataPointCount();
        for(int j = 0; j < iCount; j++)
            getDataPointImpl(j).setValueFormatsAsUsed();

    }

    boolean swapAxes(int iYAxis, boolean bRemoveEmptyGroups)
    {
        // Returns true only when the axes index differs. The series keeps its current type.
        if(getAxesIndex() != iYAxis)
        {
            swapPlotGroup(iYAxis, getType(), bRemoveEmptyGroups);
            return true;
        } else
        {
            return false;
        }
    }

    boolean swapType(short sType, boolean bRemoveEmptyGroups)
    {
        // The type must pass checkType and differ from the current one; the series stays on its
        // current axes.
        if(checkType(sType) && getType() != sType)
        {
            swapPlotGroup(getAxesIndex(), sType, bRemoveEmptyGroups);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The series must be in its current group. It is then added to the group for the given axes
     * and type.
     */
    private void swapPlotGroup(int iYAxis, short sType, boolean bRemoveEmptyGroups)
    {
        boolean bRemoved = removeFromPlotGroup();
        // With assertions off, the add runs even if the removal failed.
        assert bRemoved;
        getPlot().getAxesImpl(iYAxis).addSeriesToPlotGroup(this, sType);
        // When requested, groups left empty, such as the old group if this was its last series,
        // are removed from the plot.
        if(bRemoveEmptyGroups)
            getPlot().removeEmptyPlotGroups();
    }

    void update4ChartType(short sOldType, short sNewType, boolean twoAxes)
    {
        // Updates the series label and each point's label. Trend lines and error bars are not
        // visited.
        m_dataLabel.update4ChartType(sOldType, sNewType, twoAxes);
        int iCount = getDataPointCount();
        for(int j = 0; j < iCount; j++)
            getDataPointImpl(j).update4ChartType(sOldType, sNewType, twoAxes);

    }

    void updateAxisScales()
    {
        // Does nothing before a group is set, since the axes come from the group.
        if(m_group != null)
        {
            getYAxisImpl().m_scale.updateData();
            getXAxisImpl().m_scale.updateData();
        }
    }

    void updateData()
    {
        // Cached values are reset first. A BopPop group gets one more point than the source
        // supplies, e.g. 5 source points give 6. The group's extra point is updated only when this
        // series is first among visible series in display order. Trend lines and all four error
        // bars are refreshed after the points.
        invalidatePlotValues(false);
        DataSource datasource = getDataSource();
        PlotGroupImpl plotgroupimpl = getPlotGroupImpl();
        m_name = datasource.getSeriesNameValue(m_iIndex);
        m_bVisible = datasource.isDataSeriesVisible(m_iIndex);
        int iCount = datasource.getDataPointCount(m_iIndex);
        boolean bBopPop = plotgroupimpl.isBopPop();
        setDataPointCount(bBopPop ? iCount + 1 : iCount);
        boolean bOneValue = plotgroupimpl.usesEmptyValues(false);
        boolean bTrendLine = plotgroupimpl.usesEmptyValues(true);
        // Only the first iCount points take values from the data source. The extra point at the
        // end of such a group is filled by the group's m_boppop.
        for(int j = iCount; j-- > 0;)
            getDataPointImpl(j).updateData(bOneValue, bTrendLine);

        if(bBopPop && getPlottableDisplayOrder() == 0)
            plotgroupimpl.m_boppop.updateData();
        for(int k = getTrendLineCount(); k-- > 0;)
            getTrendLineImpl(k).updateData();

        for(int l = 0; l < 4; l++)
            getErrorBarsImpl(l).updateData();

    }

    /**
     * Unlike getPlottablePlotGroupIndex, this counts over the whole plot and asks the data source
     * for visibility instead of reading m_bVisible. Example: display order 2 with one hidden
     * series ahead gives 1.
     */
    private int getPlottableDisplayOrder()
    {
        int iDisplayOrder = getPlot().getSeriesArray().find(this);
        int iPlottableOrder = iDisplayOrder;
        DataSource datasource = getDataSource();
        for(int k = 0; k < iDisplayOrder; k++)
            if(!datasource.isDataSeriesVisible(((SeriesImpl)getPlot().getSeriesArray().getObject(k)).getIndex()))
                iPlottableOrder--;

        return iPlottableOrder;
    }

    /**
     * Resizes the chart's shared series array to this series' plottable group index and fills it
     * with the visible group series before this one. Example: plottable index 2 gives the first
     * two visible series.
     */
    Array getPreviousPlottableSeries()
    {
        int iCount = getPlottablePlotGroupIndex();
        Array array = getChart().getGlobalSeriesArray();
        array.setSize(iCount, false);
        for(int j = 0; j < iCount; j++)
            array.setObject(j, getPlotGroupImpl().getPlottableSeriesImpl(j));

        return array;
    }

    private void updateLegend()
    {
        getPlot().updateLegend();
    }

    void updateLegendForSingleSeries()
    {
        getPlot().updateLegendForSingleSeries();
    }

    void updateDataPointValueCount()
    {
        // Updates each point's value count, last point first.
        for(int i = getDataPointCount(); i-- > 0;)
            getDataPointImpl(i).updateValueCount();

    }

    private boolean allowsShowBarAsLine()
    {
        return Compatibility.allowsShowBarAsLine(getChart().getCompatibilityMode());
    }

    static SeriesImpl fromRWSeries(RWSeries rwseries)
    {
        // The cast assumes rwseries was created by a SeriesImpl.
        return ((RWSeriesImpl)rwseries).getSeries();
    }

    /**
     * Line-style groups with an auto line get a fresh LineStyle colored with the auto palette
     * index; otherwise the backdrop's own fill and line are wrapped. Other groups replace an auto
     * fill with a solid fill of the auto palette index and 64, and an auto line with weight 15.
     * The backdrop itself is not changed.
     */
    public RWSeries getRWSeries(RWBase rwbase)
    {
        if(usesLineDisplay())
        {
            if(m_backDrop.m_line.isAuto())
            {
                LineStyle linestyle = new LineStyle();
                linestyle.setColor(getAutoPaletteIndex());
                return new RWSeriesImpl(rwbase, linestyle);
            } else
            {
                return new RWSeriesImpl(rwbase);
            }
        } else
        {
            Fill fill = m_backDrop.getFill();
            LineStyle linestyle1 = m_backDrop.getLineStyle();
            if(fill.isAuto())
            {
                fill = new Fill(getChart());
                fill.setSolid(getAutoPaletteIndex(), 64);
            }
            if(linestyle1.isAuto())
            {
                linestyle1 = new LineStyle();
                linestyle1.setWeight(15);
            }
            return new RWSeriesImpl(rwbase, fill, linestyle1);
        }
    }

    public RWSeries createRWSeries(RWBase rwbase)
    {
        // Wraps the backdrop's current fill and line as they are.
        return new RWSeriesImpl(rwbase);
    }

    /**
     * Top ratio, 100 after init. isDefaultTopRatio treats 100 as default and isPyramid treats
     * other values as a pyramid in 3D column or bar groups.
     */
    public int m_iTopRatio;
    /**
     * Side count, 4 after init. isCylinder treats other values as a cylinder in 3D column or bar
     * groups.
     */
    public int m_iNumSides;
    private int m_iIndex;
    private Array m_datapoints;
    private Array m_errorBars;
    private Array m_trendLines;
    private Value m_name;
    private PlotGroupImpl m_group;
    /**
     * Set by updateData from the data source. Plottable-index counting reads it.
     */
    public boolean m_bVisible = true;
    public boolean m_bBarAsLine;
    /**
     * Caches computed plot values. invalidatePlotValues resets it, and getPlotValues and
     * getAbsoluteYValueTotal read from it.
     */
    SeriesPlotValues m_plotValues = new SeriesPlotValues(this);
    public BackDropImpl m_backDrop;
    public DataLabelImpl m_dataLabel;
    public Marker m_marker;
    public LegendItemImpl m_legendItem;

    /**
     * Forwards calls to the enclosing series. Its constructors choose which fill and line it
     * exposes, defaulting to the backdrop's own.
     */
    private final class RWSeriesImpl
        extends RWShapePropertiesImpl
        implements RWSeries
    {

        public void setIndex(int iIndex)
        {
            SeriesImpl.this.setIndex(iIndex);
        }

        public void setDisplayOrder(int iOrder)
            throws F1Exception
        {
            SeriesImpl.this.setDisplayOrder(iOrder);
        }

        public RWDataLabel getDataLabel()
        {
            return SeriesImpl.this.m_dataLabel.getRWDataLabel(this);
        }

        public RWDataLabel getDataLabel(int iPoint)
        {
            return SeriesImpl.this.getDataPointImpl(iPoint).m_dataLabel.getRWDataLabel(this);
        }

        public RWDataLabel createDataLabel()
        {
            return SeriesImpl.this.m_dataLabel.createRWDataLabel(this);
        }

        public RWDataLabel createDataLabel(int iPoint)
        {
            return SeriesImpl.this.getDataPointImpl(iPoint).m_dataLabel.createRWDataLabel(this);
        }

        public int getDisplayOrder()
        {
            return SeriesImpl.this.getDisplayOrder();
        }

        public int getIndex()
        {
            return SeriesImpl.this.getIndex();
        }

        public short getType()
        {
            return SeriesImpl.this.getType();
        }

        public int getDataPointCount()
        {
            return SeriesImpl.this.getDataPointCount();
        }

        public void setYAxisIndex(int iYAxis)
            throws F1Exception
        {
            SeriesImpl.this.setYAxisIndex(iYAxis);
        }

        public RWErrorBar getErrorBar(short sErrorBarType)
        {
            // The type is one-based and goes straight to getErrorBarsImplFromType, without the
            // check that getErrorBarsFromType makes.
            return SeriesImpl.this.getErrorBarsImplFromType(sErrorBarType).getRWErrorBar(this);
        }

        public RWTrendLine addTrendline()
        {
            // Asking for index count grows the list by one, so this creates a new trend line,
            // skipping the group and 255-line checks of addTrendLine.
            return SeriesImpl.this.getTrendLineImpl(SeriesImpl.this.getTrendLineCount()).createRWTrendLine(this);
        }

        public RWTrendLine getTrendline(int iTrendLineIndex)
        {
            return SeriesImpl.this.getTrendLineImpl(iTrendLineIndex).getRWTrendLine(this);
        }

        public int getTrendlineCount()
        {
            return SeriesImpl.this.getTrendLineCount();
        }

        public void setInvertNegative(boolean bInvertNegative)
        {
            SeriesImpl.this.setInvertNegative(bInvertNegative);

        }

        public boolean isInvertNegative()
        {
            return SeriesImpl.this.isInvertNegative();
        }

        public RWMarker getMarker()
        {
            return SeriesImpl.this.m_marker.getRWMarker(this, SeriesImpl.this.getIndex());
        }

        public boolean isDefaultMarker()
        {
            return SeriesImpl.this.isDefaultMarker();
        }

        public void setExplosion(int iExplosion)
        {
            // Writes the plot-wide field, so every series sees the new explosion. No change event
            // is fired.
            SeriesImpl.this.getPlot().m_iExplosion = iExplosion;
        }

        public int getExplosion()
        {
            return SeriesImpl.this.getPlot().m_iExplosion;
        }

        public boolean hasExplosion()
        {
            return !SeriesImpl.this.isDefaultExplosion();
        }

        public RWDataPoint createDataPoint(int iPoint)
        {
            return SeriesImpl.this.getDataPointImpl(iPoint).createRWDataPoint(this);
        }

        public RWDataPoint getDataPoint(int iPoint)
        {
            return SeriesImpl.this.getDataPointImpl(iPoint).getRWDataPoint(this);
        }

        public void setTopRatio(int iTopRatio)
        {
            // Writes the field directly, with no change event, unlike SeriesImpl.setTopRatio.
            SeriesImpl.this.m_iTopRatio = iTopRatio;
        }

        public void setNumSides(int iNumSides)
        {
            SeriesImpl.this.m_iNumSides = iNumSides;
        }

        public boolean isPyramid()
        {
            // Pyramid means a non-default top ratio in a 3D column or bar group.
            return !SeriesImpl.this.isDefaultTopRatio() && SeriesImpl.this.getPlotGroupImpl().isColumnOrBar() && SeriesImpl.this.getPlotGroupImpl().do3Dimensional();
        }

        public boolean isCylinder()
        {
            return SeriesImpl.this.isCylinder();
        }

        public void setExcel2007ShapePropertiesDefaults()
        {
            // Only the pen changes; the fill stays as it is.
            getPen().setTransparent();
        }

        private SeriesImpl getSeries()
        {
            return SeriesImpl.this;
        }

        private RWSeriesImpl(RWBase rwbase, Fill fill)
        {
            // Uses the backdrop's line with the given fill.
            this(rwbase, fill, SeriesImpl.this.m_backDrop.m_line);
        }

        private RWSeriesImpl(RWBase rwbase, LineStyle linestyle)
        {
            super(SeriesImpl.this.m_backDrop.m_chart, SeriesImpl.this.m_backDrop.m_fill, linestyle, rwbase);
        }

        private RWSeriesImpl(RWBase rwbase, Fill fill, LineStyle linestyle)
        {
            super(SeriesImpl.this.m_backDrop.m_chart, fill, linestyle, rwbase);
        }

        private RWSeriesImpl(RWBase rwbase)
        {
            // Reached from createRWSeries: uses the backdrop's fill, and through the chained
            // constructor, its line.
            this(rwbase, SeriesImpl.this.m_backDrop.m_fill);
        }

    }

}
