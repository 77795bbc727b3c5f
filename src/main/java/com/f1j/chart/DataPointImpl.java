/*
 * Models one point of a chart series: up to three numeric values (Y, X and size) loaded from the
 * chart's data source, plus an optional backdrop, marker and explosion that fall back to the
 * series or plot settings when unset, and its own data label and legend item. updateValueCount
 * sizes the value slots from the chart's axis mode, then updateData reads the values and decides
 * whether the point is plottable. Value getters return 0 when the X-axis scale reports the point's
 * index as not plottable. Format and property changes create point-level overrides, drop any
 * override that ends up equal to the series', and report the change through the chart's
 * data-point-changed event. The inner read/write view draws its fill and line from the point's
 * backdrop or from explicit overrides.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObj;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

import java.util.TreeSet;

public class DataPointImpl extends SharedObj implements DataPoint
{
    // Inner Classes

    private final class RWDataPointImpl extends RWShapePropertiesImpl implements RWDataPoint
    {
        /**
         * Uses the point's existing backdrop, which may be null, without creating one.
         */
        private RWDataPointImpl( RWBase rwParent )
        {
            this( rwParent, false );
        }

        private RWDataPointImpl( RWBase rwParent, boolean bCreate )
        {
            this( rwParent, bCreate, null, null );
        }

        private RWDataPointImpl( RWBase rwParent, boolean bCreate, Fill fill, LineStyle lineStyle )
        {
            // With bCreate, createBackDrop gives the point its own backdrop seeded from the
            // series, so edits through this view stay on the point and do not reach the shared
            // series backdrop.
            this( bCreate ? DataPointImpl.this.createBackDrop() : DataPointImpl.this.m_backDrop, fill, lineStyle, rwParent );
        }

        private RWDataPointImpl( RWBase rwParent, Fill fill )
        {
            this( rwParent, false, fill, null );
        }

        private RWDataPointImpl( RWBase rwParent, LineStyle lineStyle )
        {
            this( rwParent, false, null, lineStyle );
        }

        private RWDataPointImpl( BackDropImpl backDrop, Fill fill, LineStyle lineStyle, RWBase rwParent )
        {
            // An explicit fill or line wins; otherwise the backdrop's part is used, and with no
            // backdrop the superclass receives null for that part.
            super( DataPointImpl.this.getChart(),
                   fill == null ? backDrop == null ? null : backDrop.m_fill : fill,
                   lineStyle == null ? backDrop == null ? null : backDrop.m_line : lineStyle,
                   rwParent );
        }

        public void setExplosion( int explosion )
        {
            // Writes the outer point's field directly, bypassing the folding to -1 and the change
            // event that DataPointImpl.setExplosion performs.
            m_iExplosion = explosion;
        }

        public int getExplosion()
        {
            return m_iExplosion;
        }

        public boolean hasExplosion()
        {
            // Counts only an explosion that is set and differs from the plot's default.
            return hasUniqueExplosion();
        }

        public void setInvertNegative( boolean yes )
        {
            DataPointImpl.this.setInvertNegative( yes );
        }

        public boolean isInvertNegative()
        {
            return DataPointImpl.this.isInvertNegative();
        }

        public boolean hasInvertNegative()
        {
            // True only when the point has its own backdrop that differs from the series and its
            // invert-negative flag also differs from the series fill's flag.
            return hasUniqueBackDrop() && getBackDropImpl().m_fill.isInvertNegative() != m_series.getBackDrop()
                                                                                                 .getFill()
                                                                                                 .isInvertNegative();
        }

        public RWMarker getMarker()
        {
            // m_marker is set only by createMarker or by copying, so callers must check hasMarker
            // before calling this.
            assert m_marker != null;
            return m_marker.getRWMarker( this, m_series.getIndex() );
        }

        public RWMarker createMarker()
        {
            // Creates a point marker seeded from the series marker if none exists, then wraps it
            // for the series index.
            return DataPointImpl.this.createMarker().getRWMarker( this, m_series.getIndex() );
        }

        public boolean hasMarker()
        {
            return hasUniqueMarker();
        }

        public void clearFormat()
        {
            // Resets only the backdrop; marker and explosion overrides are kept.
            clearBackDrop();
        }
    }

    public LegendItemImpl m_legendItem;

    // Fields

    public DataLabelImpl m_dataLabel;
    SeriesImpl m_series;
    /**
     * Has an effect only when the plot group uses secondary data point values; see
     * doSecondaryValue.
     */
    boolean m_bSecondaryValue;
    private BackDropImpl m_backDrop;
    private Marker m_marker;
    /**
     * -1 means no override, so the plot's explosion applies.
     */
    private int m_iExplosion;
    /**
     * Position of the point in its series; used as the category index source and as the
     * tie-breaker in compare.
     */
    private int m_iIndex;
    /**
     * Number of live value slots, 1 to 3; slots at or beyond this count are null.
     */
    private int m_iValueCount;
    private DataPointValue m_yValue;
    private DataPointValue m_xValue;
    private DataPointValue m_SizeValue;
    /**
     * Slot indices; updateData also passes them to the data source as the value index.
     */
    static final short eYValue = 0;
    static final short eXValue = 1;
    static final short eSizeValue = 2;
    /**
     * False after updateData when any value failed to load, unless the caller asked for
     * single-value handling.
     */
    boolean m_plottableValue;
    private boolean m_useForTrendLines;
    /**
     * Created lazily by checkCreatePlotValue; its extra value holds the percentage read by compare
     * and getYValuePercent.
     */
    private PlotValue m_plotValue;

    // Constructors

    DataPointImpl( SeriesImpl series, int iIndex )
    {
        // Value slots stay empty until updateValueCount runs; the label and legend item are bound
        // to this point.
        m_series = series;
        m_iIndex = iIndex;
        m_dataLabel = new DataLabelImpl( this );
        m_legendItem = new LegendItemDataPointImpl( this );
    }

    protected DataPointImpl( DataPointImpl src, CopyInfo copyInfo )
    {
        super( src, copyInfo );
    }

    protected Mutable sharedNewInstance( CopyInfo copyInfo )
    {
        // Copies for the SharedObj mechanism go through the copy constructor; field contents are
        // filled by sharedCopy.
        return new DataPointImpl( this, copyInfo );
    }

    protected void sharedCopy( Const src, CopyInfo copyInfo )
    {
        DataPointImpl dataPointSrc = (DataPointImpl) src;

        // Each override and value slot is cloned through copyInfo, so the copy never shares them
        // with the source.
        m_backDrop = Helpers.clone( dataPointSrc.m_backDrop, copyInfo );
        m_marker = Helpers.clone( dataPointSrc.m_marker, copyInfo );
        m_dataLabel = Helpers.clone( dataPointSrc.m_dataLabel, copyInfo );
        m_legendItem = (LegendItemDataPointImpl) Helpers.clone( dataPointSrc.m_legendItem, copyInfo );

        m_yValue = Helpers.clone( dataPointSrc.m_yValue, copyInfo );
        m_xValue = Helpers.clone( dataPointSrc.m_xValue, copyInfo );
        m_SizeValue = Helpers.clone( dataPointSrc.m_SizeValue, copyInfo );
        
        // The count is copied along with the slots so it matches which slots are non-null.
        m_iValueCount = dataPointSrc.m_iValueCount;
        m_iIndex = dataPointSrc.m_iIndex;
        m_iExplosion = dataPointSrc.m_iExplosion;
        m_bSecondaryValue = dataPointSrc.m_bSecondaryValue;
        // The superclass copy runs after this class's fields are in place.
        super.sharedCopy( src, copyInfo );
        // The series is set last.
        m_series = Helpers.getDstCopy( dataPointSrc.m_series, copyInfo );
    }

    public void clearBackDrop()
    {
        m_backDrop = null;
    }

    public void clearExplosion()
    {
        // -1 is the sentinel for inheriting the plot explosion.
        m_iExplosion = -1;
    }

    public void clearMarker()
    {
        m_marker = null;
    }

    public BackDropImpl createBackDrop()
    {
        // Created once and seeded from the series backdrop, so the first edit starts from the
        // series' look; later calls return the same object.
        if ( m_backDrop == null )
        {
            m_backDrop = new BackDropImpl( getChart() );
            m_backDrop.init( m_series.m_backDrop );
        }
        return m_backDrop;
    }

    public Marker createMarker()
    {
        // Same lazy, series-seeded creation as createBackDrop.
        if ( m_marker == null )
        {
            m_marker = new Marker( getChart() );
            m_marker.init( m_series.m_marker );
        }
        return m_marker;
    }

    public boolean hasBackDrop()
    {
        return m_backDrop != null;
    }

    public boolean hasMarker()
    {
        return m_marker != null;
    }

    public boolean hasExplosion()
    {
        return m_iExplosion != -1;
    }

    public boolean hasUniqueBackDrop()
    {
        // An override that equals the series backdrop counts as not unique.
        return hasBackDrop() && !m_backDrop.equals( m_series.m_backDrop );
    }

    public boolean hasUniqueMarker()
    {
        return hasMarker() && !m_marker.equals( m_series.m_marker );
    }

    public boolean hasUniqueDataLabelType()
    {
        // Without its own style the label inherits, so only a differing style type counts.
        return m_dataLabel.hasStyle() && m_dataLabel.getStyleImpl().m_sType != m_series.m_dataLabel.getStyleImpl()
                                                                                                   .m_sType;
    }

    public boolean hasUniqueExplosion()
    {
        return hasExplosion() && m_iExplosion != getPlot().getExplosion();
    }

    public int compare( Const y, com.f1j.util.CollateInfo collateInfo )
    {
        DataPointImpl dpY = (DataPointImpl) y;

        // Percent sorting orders by the plot value's extra value, largest first: 30 against 20
        // returns -1. Both points must already have a PlotValue.
        if ( collateInfo != null && ( (CollateInfo) collateInfo ).isSortDataPointByPercentValue() )
        {
            double percentDataPointX = m_plotValue.getExtraValue();
            double percentDataPointY = dpY.m_plotValue.getExtraValue();

            if ( percentDataPointX > percentDataPointY )
                return -1;
            else if ( percentDataPointX < percentDataPointY ) return 1;
        }
        else
        {
            // Otherwise points order by ascending X value, which is the category index when there
            // is no X slot.
            double xValue = getXValue();
            double xValueY = dpY.getXValue();

            if ( xValue < xValueY )
                return -1;
            else if ( xValue > xValueY ) return 1;
        }

        // Equal sort keys fall back to the point index, so distinct points always get a non-zero
        // order.
        if ( m_iIndex < dpY.m_iIndex )
            return -1;
        else if ( m_iIndex > dpY.m_iIndex ) return 1;

        assert ( false );
        return 0;
    }

    public boolean do3Dimensional()
    {
        return getPlotGroupImpl().do3Dimensional();
    }

    public boolean doInvertNegative()
    {
        // Needs the fill flag, a column or bar group and a negative Y; an unplottable point reads
        // Y as 0 and so never inverts.
        return isInvertNegative() && isColumnOrBar() && getYValue() < 0;
    }

    public boolean doSecondaryValue()
    {
        return m_bSecondaryValue && getPlotGroupImpl().usesSecondaryDataPointValues();
    }

    public int getAutoIndex()
    {
        // When the group varies colors each point uses its own index, otherwise the series index:
        // point 3 of series 1 gives 3 or 1.
        return getPlotGroupImpl().doVaryColors() ? getIndex() : getSeriesIndex();
    }

    public int getAutoLineWidth()
    {
        // Fixed automatic line weight, also used by getFormat and getRWDataPoint.
        return 15;
    }

    public int getAutoMarkerIndex()
    {
        return getAutoIndex();
    }

    public int getAutoPaletteIndex()
    {
        return Helpers.getSeriesAutoPaletteIndex( getAutoIndex(), m_series.usesLineDisplay() );
    }

    public BackDrop getBackDrop()
    {
        return getBackDropImpl();
    }

    public BackDropImpl getBackDropImpl()
    {
        // Effective backdrop: the point's override, else the series backdrop.
        return m_backDrop == null ? m_series.m_backDrop : m_backDrop;
    }

    public int getCategoryIndex()
    {
        // Converts the point index into the X-axis scale's index space.
        return getXAxisScale().dataPointIndex2ScaleIndex( m_iIndex );
    }

    public DataLabel getDataLabel()
    {
        return m_dataLabel;
    }

    public int getExplosion()
    {
        return m_iExplosion;
    }

    public int getExplosionForLayout()
    {
        // Clamps into -1..32767; for example 40000 becomes 32767 and -5 becomes -1.
        return com.f1j.math.Math.bound( -1, m_iExplosion, 32767 );
    }

    public Format getFormat() throws F1Exception
    {
        // Builds a new format from the effective backdrop and marker plus the data label style,
        // using the series' default palette indexes for auto colors.
        FormatImpl format = new FormatImpl( getChart() );

        getBackDropImpl().getFormatBackDrop( format, m_series.getDefaultFillColorPaletteIndex(),
                                             9,
                                             m_series.getDefaultPenColorPaletteIndex(),
                                             getAutoLineWidth() );
        getMarker().getFormatValues( format, getSeriesIndex() );
        m_dataLabel.getFormatStyle( format );
        return format;
    }

    public int getIndex()
    {
        return m_iIndex;
    }

    public Marker getMarker()
    {
        // Effective marker: the point's override, else the series marker.
        return m_marker == null ? m_series.m_marker : m_marker;
    }

    public String getName()
    {
        // Uses the chart's shared buffer and converts it to a String at once, before anything else
        // can reuse the buffer.
        return xValueToBuffer( getChart().getGlobalBuffer() ).toString();
    }

    public PlotGroup getPlotGroup()
    {
        return getPlotGroupImpl();
    }

    public PlotValue getPlotValue()
    {
        return m_plotValue;
    }

    public short getSeriesType()
    {
        return m_series.getType();
    }

    public int getSeriesIndex()
    {
        return m_series.getIndex();
    }

    public final boolean isColumnOrBar()
    {
        return getPlotGroupImpl().isColumnOrBar();
    }

    public boolean isInvertNegative()
    {
        return getBackDropImpl().m_fill.isInvertNegative();
    }

    public FormatBuffer getLegendBuffer( FormatBuffer buffer )
    {
        return xValueToBuffer( buffer );
    }

    public boolean isPlottable()
    {
        // Needs both a successful load in updateData and the X scale accepting this index.
        return m_plottableValue && isPlottableOnScale();
    }

    public boolean useForTrendLine()
    {
        return m_useForTrendLines;
    }

    public boolean isInterpolatedPlotValue()
    {
        // An empty Y is treated as interpolated only when the group does true interpolation.
        return isYValueEmpty() && getPlotGroupImpl().doTrueInterpolation();
    }

    public boolean isSecondaryValue()
    {
        return m_bSecondaryValue;
    }

    public void setExplosion( int explosion )
    {
        // A value equal to the plot default is stored as -1, so the point follows later changes to
        // the default; with default 10, setting 10 stores -1.
        if ( explosion == getPlot().getExplosion() )
            explosion = -1;
        // Fires the change event only when the stored value actually changes.
        if ( m_iExplosion != explosion )
        {
            m_iExplosion = explosion;
            invalidate();
        }
    }

    public void setExplosionDirect( int explosion )
    {
        // No folding to -1 and no change event.
        m_iExplosion = explosion;
    }

    public void setExplosionFromLayout( int explosion )
    {
        // Folds like setExplosion but fires no change event.
        if ( explosion == getPlot().getExplosion() )
            explosion = -1;
        m_iExplosion = explosion;
    }
    
    public void setFormat( Format format ) throws F1Exception
    {
        FormatImpl formatImpl = (FormatImpl) format;
        // Converts format values to indexes before they are compared with or stored into backdrop
        // and marker.
        formatImpl.values2Indexes();
        if ( format.fill().isDefined() || format.line().isDefined() )
        {
            // Applies the format to a point override, then drops the override if it matches the
            // series so hasUniqueBackDrop stays accurate.
            createBackDrop().setFormatBackDrop( formatImpl );
            if ( m_backDrop.equals( m_series.m_backDrop ) )
                clearBackDrop();
        }
        if ( format.marker().isDefined() )
        {
            // Same apply-then-drop handling for the marker.
            createMarker().setFormatValues( formatImpl );
            if ( m_marker.equals( m_series.m_marker ) )
                clearMarker();
        }
        m_dataLabel.setFormatStyle( formatImpl );
        m_series.updateLegendForSingleSeries();
        // With a single series the point's format can affect the whole chart, so the wider
        // invalidation is used.
        if ( getPlot().getSeriesCount() == 1 )
            invalidateAll();
        else
            invalidate();
    }

    public void setInvertNegative( boolean yes )
    {
        // Acts only on a real change and writes into a point override, so the series fill is left
        // unchanged.
        if ( isInvertNegative() != yes )
        {
            createBackDrop().m_fill.setInvertNegative( yes );
            repaint();
        }
    }

    public FormatBuffer valueToBuffer( FormatBuffer buffer )
    {
        ChartImpl chart = getChart();

        // Series types 8 and 9 print "X, Y" and type 9 appends ", size"; other types print Y,
        // followed by its stacked percentage in parentheses when the chart has no axes.
        switch ( getSeriesType() )
        {
        case 8:
        case 9:
            buffer.append( getValueBuffer( eXValue, chart.getGlobalBuffer() ) );
            buffer.append( ", " );
            buffer.append( getValueBuffer( eYValue, chart.getGlobalBuffer() ) );
            if ( getSeriesType() == 9 )
            {
                buffer.append( ", " );
                buffer.append( getValueBuffer( eSizeValue, chart.getGlobalBuffer() ) );
            }
            break;
        default:
            buffer.append( getValueBuffer( eYValue, chart.getGlobalBuffer() ) );
            if ( !chart.usesAxes() )
            {
                buffer.append( " (" );
                buffer.append( getYValuePercentBuffer() );
                buffer.append( ")" );
            }
            break;
        }
        return buffer;
    }

    public FormatBuffer xValueToBuffer( FormatBuffer buffer )
    {
        XAxisImpl xAxis = getXAxisImpl();

        // On a value X axis an empty X gives an empty buffer; otherwise the text is the scale's
        // label for this point index.
        if ( xAxis.isValueScale() )
        {
            if ( isXValueEmpty() )
            {
                buffer.clear();
                return buffer;
            }
            return getValueBuffer( eXValue, buffer );
        }
        else
        {
            return xAxis.m_scale.baseValueToBuffer( 0, m_iIndex, buffer );
        }
    }

    void addFont( TreeSet<Font> treeSetFont )
    {
        m_dataLabel.addFont( treeSetFont );
        m_legendItem.addFont( treeSetFont );
    }

    void autoScaleFont()
    {
        m_dataLabel.autoScaleFont();
        m_legendItem.autoScaleFont();
    }

    void fillColor2DataLabelFont()
    {
        Fill fill = getBackDropImpl().m_fill;
        // The label font takes the point's visible color: the auto palette index when the fill is
        // automatic, otherwise the fill's fore color.
        int iColor = fill.isAuto() ? getAutoPaletteIndex() : fill.getForeColor();
        m_dataLabel.createLabelImpl().setFontColorIndex( iColor );
    }

    void fillColor2LegendItemFont()
    {
        Fill fill = getBackDropImpl().m_fill;
        // Same color rule applied to the legend item's font.
        int iColor = fill.isAuto() ? getAutoPaletteIndex() : fill.getForeColor();
        m_legendItem.createLabelImpl().setFontColorIndex( iColor );
    }

    void font2Default()
    {
        m_dataLabel.font2Default();
        m_legendItem.font2Default();
    }

    final ChartImpl getChart()
    {
        return m_series.getChart();
    }

    final DataSource getDataSource()
    {
        return getChart().getDataSource();
    }

    final LegendImpl getLegend()
    {
        return getChart().m_legend;
    }

    final PlotImpl getPlot()
    {
        return getChart().m_plot;
    }

    final PlotGroupImpl getPlotGroupImpl()
    {
        return m_series.getPlotGroupImpl();
    }

    ValueFormat getXValueFormat()
    {
        return getValueFormat( eXValue );
    }

    ValueFormat getYValueFormat()
    {
        return getValueFormat( eYValue );
    }

    ValueFormat getSizeValueFormat()
    {
        return getValueFormat( eSizeValue );
    }

    ValueFormat getValueFormat( int dataPointValueType )
    {
        Value value = getValue( dataPointValueType );

        return value != null ? value.getValueFormat() : null;
    }

    ValueFormat getLinkedValueFormat( short link )
    {
        ValueFormat valueFormat = null;

        // Bit 8 selects the percent format ahead of everything else; a link equal to exactly 2
        // selects the X format (value axis) or the category label format; anything else uses Y.
        if ( ( link & 8 ) != 0 )
            valueFormat = getChart().getGlobalPercentValueFormat();
        else if ( link == 2 )
        {
            XAxisImpl xAxis = getXAxisImpl();
            if ( xAxis.isValueScale() )
                valueFormat = getXValueFormat();
            else
                valueFormat = xAxis.m_scale.getLinkedBaseValueFormat( getIndex() );
        }
        else
            valueFormat = getYValueFormat();
        return valueFormat;
    }

    Value getSampleValue( short link )
    {
        // Bit 0x10 picks the size value first; bit 2 picks X only on a value X axis; otherwise the
        // Y value is used.
        if ( ( link & 0x10 ) != 0 )
            return getValue( eSizeValue );
        if ( ( link & 2 ) != 0 && getXAxisImpl().isValueScale() )
            return getValue( eXValue );
        return getValue( eYValue );
    }

    void invalidate()
    {
        invalidate( 2240 );
    }

    void invalidateAll()
    {
        invalidate( 3584 );
    }

    void invalidate( int s )
    {
        // Fires the chart's data-point-changed event with the given flags and this point's series
        // and index.
        getChart().fireDataPointChanged( s, m_series.getIndex(), m_iIndex );
    }

    void init()
    {
        // Returns the point to inheriting everything from the series and plot, then resizes the
        // value slots for the current axis mode.
        clearBackDrop();
        clearExplosion();
        clearMarker();
        m_dataLabel.clearAll();
        m_legendItem.init();
        m_bSecondaryValue = false;
        updateValueCount();
    }

    void repaint()
    {
        getChart().fireDataPointChanged( 64, m_series.getIndex(), m_iIndex );
    }

    void setFontsAsUsed()
    {
        m_dataLabel.setFontsAsUsed();
        m_legendItem.setFontsAsUsed();
    }

    void setValueFormatsAsUsed()
    {
        m_dataLabel.setValueFormatsAsUsed();
    }

    void update4ChartType( short oldChartType, short newChartType, boolean bApplyDefaults )
    {
        m_dataLabel.update4ChartType( oldChartType, newChartType, bApplyDefaults );
    }

    void updateData( boolean bOneValue, boolean bTrendLine )
    {
        int iSeries = m_series.getIndex();
        DataSource dataSource = getDataSource();

        m_plottableValue = true;
        // Walks the slots from last to first; the result of each setValue is ANDed in, so one
        // failed value makes the point unplottable.
        for ( int iSeriesDataPointValue = m_iValueCount; iSeriesDataPointValue-- > 0; )
        {
            DataPointValue dataPointValue = getDataPointValue( iSeriesDataPointValue );
            m_plottableValue &= dataPointValue.setValue( dataSource.getDataPointValue( iSeries, m_iIndex,
                                                                                       iSeriesDataPointValue ) );
        }
        // Trend-line use is decided before bOneValue forces plottability.
        m_useForTrendLines = bTrendLine || m_plottableValue;
        if ( bOneValue )
            m_plottableValue = true;
              
        // Zero all values of a data point that is not plottable.
        if (!m_plottableValue) {
            // With count 2, a good X and a failed Y, both slots are zeroed so later reads return 0
            // and not stale data.
            int iSeriesDataPointValue = m_iValueCount;          
            while (iSeriesDataPointValue-- > 0) {
                getDataPointValue(iSeriesDataPointValue).setDoubleValue(0);
            }
        }
    }

    void updateValueCount()
    {
        int numDataPointValues = 1;
        ChartImpl chart = getChart();
        // A category X axis needs only Y; a value X scale adds X, and size values add a third
        // slot.
        if ( chart.isXValueScale() )
            numDataPointValues = chart.usesSizeValues() ? 3 : 2;
        setDataPointValueCount( numDataPointValues );
    }

    DataPointValue getDataPointValue( int dataPointValueIndex )
    {
        // Returns null for a slot that is out of range or currently unallocated.
        switch ( dataPointValueIndex )
        {
        case eYValue:
            return m_yValue;
        case eXValue:
            return m_xValue;
        case eSizeValue:
            return m_SizeValue;
        }
        assert ( false );
        return null;
    }

    int getDataPointValueCount()
    {
        return m_iValueCount;
    }

    private void setDataPointValueCount( int numDataPointValues )
    {
        // Runs only when the count changes; existing slots are reused, so their values survive
        // when the count grows, and dropped slots become null.
        if ( m_iValueCount != numDataPointValues )
        {
            m_iValueCount = numDataPointValues;
            switch ( m_iValueCount )
            {
            case 1:
                m_yValue = createDataPointValue( m_yValue );
                m_SizeValue = m_xValue = null;
                break;
            case 2:
                m_yValue = createDataPointValue( m_yValue );
                m_xValue = createDataPointValue( m_xValue );
                m_SizeValue = null;
                break;
            case 3:
                m_yValue = createDataPointValue( m_yValue );
                m_xValue = createDataPointValue( m_xValue );
                m_SizeValue = createDataPointValue( m_SizeValue );
                break;
            }
        }
    }

    private DataPointValue createDataPointValue( DataPointValue dataPointValue )
    {
        if ( dataPointValue == null )
            dataPointValue = new DataPointValue();
        return dataPointValue;
    }

    PlotValue checkCreatePlotValue()
    {
        // Created once and then reused.
        if ( m_plotValue == null )
            m_plotValue = new PlotValue( 3 );
        return getPlotValue();
    }

    PlotValue checkValidatePlotValue()
    {
        // Validates the series plot values first so the returned extra value is current.
        m_series.m_plotValues.validate();
        return m_plotValue;
    }

    double getXValue()
    {
        // With an X slot the X value is used; otherwise the category index stands as X.
        return m_iValueCount > 1 ? getDoubleCheckScale( eXValue ) : getCategoryIndex();
    }

    double getXValueNotCheckScale()
    {
        return m_iValueCount > 1 ? getDouble( eXValue ) : getCategoryIndex();
    }

    public double getYValue()
    {
        return getDoubleCheckScale( eYValue );
    }

    public double getYValueAbsolute()
    {
        return Math.abs( getYValue() );
    }

    public double getYValue( boolean doPositiveValue )
    {
        return doPositiveValue ? getYValueAbsolute() : getYValue();
    }

    double getYValueNotCheckScale()
    {
        return getDouble( eYValue );
    }

    double getYValuePercent( boolean stacked )
    {
        // Stacked mode turns the stored percent into a fraction, e.g. 25 gives 0.25; otherwise |Y|
        // is divided by the series' absolute total, e.g. 5 / 20 = 0.25, and a zero total follows
        // Java double division.
        return ( stacked ? checkValidatePlotValue().getExtraValue() / 100.0 : getYValueAbsolute()
                / m_series.getAbsoluteYValueTotal( true ) );
    }

    double getSizeValue()
    {
        return getDouble( eSizeValue );
    }

    double getSizeValueAbsolute()
    {
        return Math.abs( getSizeValue() );
    }

    boolean isXValueEmpty()
    {
        // Requires an X slot, that is a value count of at least 2.
        return getDataPointValue( eXValue ).isEmptyValue();
    }

    boolean isYValueEmpty()
    {
        return getDataPointValue( eYValue ).isEmptyValue();
    }

    Value getValue( int dataPointValueIndex )
    {
        DataPointValue dataPointValue = getDataPointValue( dataPointValueIndex );
        return dataPointValue != null ? dataPointValue.getValue() : null;
    }

    private FormatBuffer getValueBuffer( int dataPointValueIndex, FormatBuffer buffer )
    {
        ChartImpl chart = getChart();
        // Uses the scale-checked value, so an unplottable point prints 0; a null format leaves the
        // choice to the chart.
        return chart.valueToBuffer( chart.getGlobalValue( getDoubleCheckScale( dataPointValueIndex ) ), null, buffer );
    }

    private FormatBuffer getYValuePercentBuffer()
    {
        ChartImpl chart = getChart();
        return chart.valueToBuffer( chart.getGlobalValue( getYValuePercent( true ) ),
                                    chart.getGlobalPercentValueFormat(), chart.getGlobalBuffer() );
    }

    private final double getDouble( int dataPointValueIndex )
    {
        return getDataPointValue( dataPointValueIndex ).getDoubleValue();
    }

    private final double getDoubleCheckScale( int dataPointValueIndex )
    {
        return isPlottableOnScale() ? getDouble( dataPointValueIndex ) : 0;
    }

    private final boolean isPlottableOnScale()
    {
        return getXAxisScale().isDataPointPlottable( m_iIndex );
    }

    private final XAxisImpl getXAxisImpl()
    {
        return getPlotGroupImpl().getAxes().getXAxisImpl();
    }

    private final ScaleImpl getXAxisScale()
    {
        return getPlotGroupImpl().getAxes().getXAxisScale();
    }

    public RWDataPoint createRWDataPoint( RWBase rwParent )
    {
        // The create variant gives the point its own backdrop before wrapping it.
        return new RWDataPointImpl( rwParent, true );
    }

    public RWDataPoint getRWDataPoint( RWBase rwParent )
    {
        // Add the correct auto (default) colors to new RWDataPoint instance.
        if ( getPlotGroupImpl().doVaryColors() )
        {
            if ( !m_series.usesLineDisplay() )
            {
                // Non-line series need both a fill and a line; the point's own backdrop is used
                // when present.
                Fill fillBackDrop = m_backDrop == null ? m_series.getBackDrop().getFill() : m_backDrop.getFill();
                LineStyle lsBackDrop = m_backDrop == null ? m_series.getBackDrop().getLineStyle() : m_backDrop.getLineStyle();
                if ( fillBackDrop.isAuto() )
                {
                    fillBackDrop = new Fill( getChart() );
                    fillBackDrop.setSolid( getAutoPaletteIndex(), 64 );
                }
                if ( lsBackDrop.isAuto() )
                {
                    lsBackDrop = new LineStyle();
                    lsBackDrop.setWeight( getAutoLineWidth() );
                }
                return new RWDataPointImpl( rwParent, false, fillBackDrop, lsBackDrop );
            }
            // Line series get only a line whose color comes from the point's auto palette index.
            LineStyle lsBackDrop = m_backDrop == null ? m_series.getBackDrop().getLineStyle() : m_backDrop.getLineStyle();
            if ( lsBackDrop.isAuto() )
            {
                LineStyle ls = new LineStyle();
                ls.setColor( getAutoPaletteIndex() );
                return new RWDataPointImpl( rwParent, ls );
            }
        }
        // Without varied colors, or with no auto line on a line series, the view uses the point's
        // backdrop as it stands.
        return new RWDataPointImpl( rwParent );
    }
}
