/*
 * Holds one chart's state: its type, label, title, legend, plot, print settings and size in twips.
 * The chart is tied to a model source that supplies its data, group, palette, theme and drawing
 * group. Methods ending in API assert the group lock and call validateData first; validateData
 * re-examines the data source only after something sets m_bDataSourceNeedsValidated, then pushes
 * the result into plot, legend and title. Changes go out through fire methods that reuse one
 * ChartEvent, notify each chart listener and then tell the model source the chart was modified. As
 * a drawing client it maps shape anchors, kept in 4000ths of the chart's inner area, to twips,
 * points and pixels, and passes most shape callbacks on to the model source.
 */
package com.f1j.chart;

import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.ClientTextbox;
import com.f1j.drawing.Drawing;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.DrawingImpl;
import com.f1j.drawing.GroupClient;
import com.f1j.drawing.RWShapeProperties;
import com.f1j.drawing.ShapeImpl;
import com.f1j.drawing.UndoClient;
import com.f1j.drawing.UndoableObject;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.LSize;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.mvc.ModelImpl;
import com.f1j.mvc.RWPrintInfo;
import com.f1j.office.CompatibilityMode;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.Array;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.InvalidStateException;
import com.f1j.util.Locale;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;
import com.f1j.util.StringParser;
import com.f1j.util.Value;
import com.f1j.util.ValueArray;
import com.f1j.util.ValueFormat;

import java.util.Comparator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Serves both as the chart model and as the client of its drawing layer; the part objects it holds
 * in public fields are also written directly, as chartWizard does with m_plot.m_threed.
 */
public class ChartImpl extends ModelImpl implements Chart, Constants, DrawingClient, GroupClient {

    // the chart's preferred initial dimensions
    private static final int kDefaultTwipsWidth = 13660;
    /**
     * Together with the width, used both as the starting m_twipsCoordinates and by
     * setTwipsDimensionsDefault, which applies them even when the model source is not resizable.
     */
    private static final int kDefaultTwipsHeight = 9340;

    // the chart's listeners

    private Vector m_chartListeners;
    /**
     * Both listener vectors are created on the first add and reset to null when the last listener
     * is removed, so a null vector means a count of zero.
     */
    private Vector m_viewListeners;
    // used for all events
    private ChartEvent m_chartEvent;
    // temporary point used in many places, allocated as needed
    private Point g_point;
    // temporary value used in many places, allocated as needed
    private Value g_value;
    // temporary buffer used in many places, allocated as needed
    private FormatBuffer g_buffer;
    // a temporary buffer to supplement the one above

    private FormatBuffer g_buffer2;
    // the percent value format, derived from the value format strings

    private ValueFormat g_percentValueFormat;
    // whether the ModelSource/DataSource needs to be revalidated
    // when the validateData() method is called (all data point values and series attributes
    // are re-examined when validated)
    public boolean m_bDataSourceNeedsValidated;

    /**
     * Set by init, sharedCopy, invalidateFontScale and an actual size change; only autoScaleFont
     * clears it, and only while font scaling is allowed.
     */
    boolean m_bFontScaleNeedsValidated;
    // this is a perpetual array that is cached
    private Array g_dataPointArray;
    // this is a perpetual array that is cached
    private Array g_seriesArray;
    // this is a perpetual array that is cached
    private Array g_plotGroupArray;
    // this is a perpetual array that is cached
    private Array g_errorBarsArray;
    // this represents the pivot graph data on the chart
    private PivotGraphImpl m_pivotGraph;
    /**
     * Created on the first getCollateInfo call and kept for the life of the chart; nothing here
     * resets it.
     */
    private CollateInfo m_collateInfo;
    // result of the last data validation
    private short m_sDataValidateType;
    // this chart's modelSource which supplies the data source
    private ModelSource m_modelSource;
    // default values used when there are no data points
    private Array m_defaultValues = new Array<Value>(Value.class);
    // default series names used when there are no series
    private Array m_defaultSeriesNames = new Array<CharBuffer>(CharBuffer.class);
    // whether users may make selections on the chart
    private boolean m_bAllowSelections = true;
    // whether fonts are scaled with the chart's dimensions
    private boolean m_bAllowFontScale = true;

    /**
     * Only stored and read here, through setForceAutoLayout or the reader/writer adapter's
     * forceAutoLayout; isAutoLayout does not consult it.
     */
    private boolean m_forceAutoLayout = false;

    /**
     * Beyond its own text, the label's line and format hold chart-wide settings:
     * setDefaultBackDrop, getFormat and setFormat all work on it, and the reader/writer adapter is
     * built on it.
     */
    public LabelImpl m_label = new ChartLabelImpl(this);
    public TitleImpl m_title = new TitleImpl(this);
    public LegendImpl m_legend = new LegendImpl(this);
    /**
     * Owns axes, series and plot groups; type-dependent conversion is handed to it through
     * update4ChartType.
     */
    public PlotImpl m_plot = new PlotImpl(this);
    public PrintInfo m_printInfo = new PrintInfo();
    // extra features
    public ExtendedFeatures m_xFeatures = new ExtendedFeatures();
    // how the chart draws
    public boolean m_bAntiAliasing;
    /**
     * Unlike m_bAntiAliasing, changing this flag through setOnScreenPainting fires no event; init
     * resets it to false.
     */
    public boolean m_bOnScreenPaint;
    // the chart's current dimensions
    public Rectangle m_twipsCoordinates = new Rectangle(0, 0, kDefaultTwipsWidth, kDefaultTwipsHeight);
    // which sort of chart we are
    private short m_sType;
    // for drawing objects
    public DrawingImpl m_drawing;
    // the margin in twips around the chart's inner area
    private static final int kTwipsMargin = 72;
    // the array of intermediary calculated values during trend line evaluation
    // it is allocated as needed and reused subsequently
    private ValueArray[] m_calcValues;
    // the number of arrays of intermediary calculated values during trend line evaluation
    private static final short kCalcStackSize = 6;


    /**
     * Leaves the model source null, so setModelSource must follow before anything reaches it, such
     * as getGroup, getDataSource or validateData.
     */
    public ChartImpl() {
        super();
    }


    public ChartImpl(ModelSource ms) {
        this();
        setModelSource(ms);
    }


    /**
     * The same listener may be added twice and is then notified twice; removeChartListener removes
     * one occurrence per call.
     */
    public void addChartListener(ChartListener l) {
        if (m_chartListeners == null) {
            m_chartListeners = new Vector();
        }
        m_chartListeners.addElement(l);
        assert actraceSimple("ChartImpl.addChartListener() called count=" + getChartListenerCount());
    }


    /**
     * Only stored and counted; no method here sends anything to view listeners.
     */
    public void addViewListener(ViewListener l) {
        if (m_viewListeners == null) {
            m_viewListeners = new Vector<ViewListener>();
        }
        m_viewListeners.addElement(l);
        assert actraceSimple("ChartImpl.addViewListener() called count=" + getViewListenerCount());
    }


    /**
     * Rebuilds the chart from a packed wizard code: the low byte is the new chart type and each
     * higher bit switches one option. A few exact codes demand exactly 3, 4 or 5 series. init,
     * update4ChartType and validateData run before the options so that the primary axes and a plot
     * group for the type exist when the flags write to them. For example, a code with bits 0x100
     * and 0x10000 set turns on stacking, sets the bar gap ratio to -100 and gives the x major grid
     * an automatic line.
     */
    public void chartWizard(int whichWizard) throws F1Exception {
        // Bits above the low byte never reach checkChartType, so a code of 0x104 asks for type 4
        // with the stacked bit.
        short newType = (short) (whichWizard & 0xff);
        if (!Helpers.checkChartWizard(whichWizard) || !Helpers.checkChartType(newType)) {
            throw new InvalidArgumentException(); // illegal chart wizard operation
        }
        // Read before init resets the chart, and reused later to pick the last series for stock
        // markers.
        int sc = getDataSource().getSeriesCount();
        switch (whichWizard) {
            case 1476609:
                if (sc != 3) {
                    throw new InvalidStateException(); // series count mismatch
                }
                break;
            case 3573761:
            case 5670913:
                if (sc != 4) {
                    throw new InvalidStateException(); // series count mismatch
                }
                break;
            case 7768065:
                if (sc != 5) {
                    throw new InvalidStateException(); // series count mismatch
                }
                break;
        }
        // the following are all the generic chart flags
        boolean bStacked = (whichWizard & 0x100) != 0;
        boolean bPercent = (whichWizard & 0x200) != 0;
        boolean bXCrossBetweenOff = (whichWizard & 0x400) != 0;
        boolean bMarkers = (whichWizard & 0x800) != 0;
        boolean bLogarithmic = (whichWizard & 0x1000) != 0;
        boolean bAlternateSeries = (whichWizard & 0x2000) != 0;
        boolean bExplosion = (whichWizard & 0x4000) != 0;
        boolean bBackDropSeries = (whichWizard & 0x8000) != 0;
        boolean bXMajorGridAuto = (whichWizard & 0x10000) != 0;
        boolean bYMajorGridAuto = (whichWizard & 0x20000) != 0;
        boolean bBackDrop = (whichWizard & 0x40000) != 0;
        boolean bVaryColors = (whichWizard & 0x80000) != 0;
        boolean bStock = (whichWizard & 0x100000) != 0;
        boolean bOpenClose = (whichWizard & 0x200000) != 0;
        boolean bThreeAxes = (whichWizard & 0x400000) != 0;
        boolean bThreeDim = (whichWizard & 0x800000) != 0;
        boolean bClustered = (whichWizard & 0x1000000) != 0;
        boolean bBarOfPie = (whichWizard & 0x2000000) != 0;
        boolean bSeriesLines = (whichWizard & 0x4000000) != 0;
        short oOldType = m_sType;
        // Resets every part to defaults for the new type and marks data and font scale for
        // revalidation; print info is left alone because bDefaults is false.
        init(false, newType);
        m_plot.update4ChartType(oOldType, newType, true, true);
        // Runs with the flag that init just set, so plot, legend and title are rebuilt from the
        // data source before the wizard options are applied on top.
        validateData();
        AxesImpl axes = m_plot.getPrimaryAxes();
        XAxisImpl xAxis = axes.getXAxisImpl();
        YAxisImpl yAxis = axes.getYAxisImpl();
        PlotGroupImpl pg = axes.makePlotGroup(newType);
        pg.m_bStacked = bStacked;
        pg.m_bPercent = bPercent;
        m_plot.set3Dimensional(bThreeDim, false);
        m_plot.m_threed.m_bClustered = bClustered;
        m_legend.m_bVisible = true;
        xAxis.m_majorTick.m_sStyle = 2;
        yAxis.m_majorTick.m_sStyle = 2;
        pg.m_bVaryColors = bVaryColors;
        pg.m_seriesLines.setVisible(bSeriesLines);
        if (bStacked || bPercent) {
            pg.m_iBarGapRatio = -100;
        }
        if (bBackDrop) {
            assert usesAxes();
            m_plot.setDefaultBackDrop();
        }
        if (bXMajorGridAuto) {
            xAxis.m_majorGrid.m_line.setAuto();
        }
        if (bYMajorGridAuto) {
            yAxis.m_majorGrid.m_line.setAuto();
        }
        if (bXCrossBetweenOff) {
            xAxis.getCategoryScaleImpl().m_bCrossBetween = false;
        }
        // A logarithmic y scale also turns on its minor ticks and minor grid; the x axis gets the
        // same treatment only when it is a value scale.
        if (bLogarithmic) {
            yAxis.getValueScaleImpl().m_bLogarithmic = true;
            yAxis.m_minorTick.m_sStyle = 2;
            yAxis.m_minorGrid.m_line.setAuto();
            if (isXValueScale()) {
                xAxis.getValueScaleImpl().m_bLogarithmic = true;
                xAxis.m_minorTick.m_sStyle = 2;
                xAxis.m_minorGrid.m_line.setAuto();
            }
        }
        // Alternating series types applies only to type 5, which isCombination treats as a
        // combination chart.
        if (newType == 5) {
            m_plot.alternateSeriesType(bAlternateSeries);
        }
        if (bMarkers) {
            FormatImpl fmt = new FormatImpl(this);
            fmt.setMarkerAuto(false);
            fmt.setMarkerStyle((short) 0);
            fmt.values2Indexes();
            m_plot.setFormatMarker(fmt);
        }
        if (bExplosion) {
            m_plot.setExplosion(20);
        }
        if (bBackDropSeries) {
            FormatImpl fmt = new FormatImpl(this);
            fmt.setLineStyle((short) 255);
            fmt.values2Indexes();
            m_plot.setFormatBackDropSeries(fmt);
        }
        // Stock options share one FormatImpl: without open-close bars it first carries marker
        // settings to the last series, then receives line settings for the high-low lines, and
        // values2Indexes runs after each round of setters.
        if (bStock) {
            FormatImpl fmt = new FormatImpl(this);
            if (!bOpenClose) {

                fmt.setMarkerAuto(false);
                fmt.setMarkerStyle((short) 6);
                fmt.setMarkerForegroundIndex(64);
                fmt.setMarkerBackgroundIndex(64);
                fmt.values2Indexes();
                m_plot.getSeriesImpl(sc - 1).setFormatMarker(fmt);
            }
            fmt.setLineStyle((short) 1);
            fmt.setLineColorIndex(64);
            fmt.values2Indexes();
            pg.m_stock.m_highLowLines.setFormatValues(fmt);
        }
        if (bOpenClose) {
            pg.m_iXGapRatio = 150;
            pg.m_stock.m_bOpenCloseBarsVisible = true;
        }
        // Three axes turns the chart into type 5 after the plot group was already made for
        // newType, moves the first series onto the third axes group as type 0, and sets y axis
        // length ratios of 4 and 3 while hiding the second group's y axis.
        if (bThreeAxes) {
            m_sType = 5;
            SeriesImpl series = m_plot.getFirstSeries();
            FormatImpl fmt = new FormatImpl(this);
            fmt.setLineAuto(true);
            fmt.setPatternAuto(true);
            fmt.values2Indexes();
            series.setFormatBackDrop(fmt);
            m_plot.setAxesCountExtended(3, false);
            series.swapType((short) 0, true);
            series.swapAxes(2, true);
            yAxis.m_bShowAdjacent = false;
            yAxis.m_iLengthRatio = 4;
            m_plot.getAxesImpl(1).getYAxisImpl().m_bVisible = false;
            m_plot.getAxesImpl(2).getYAxisImpl().m_iLengthRatio = 3;
        }
        if (bBarOfPie) {
            pg.m_boppop.m_bBarOfPie = true;
        }
        // Set again because the options above changed series and plot groups after validateData
        // ran; invalidate(true) then sends a chart-changed event with the reinit bit.
        m_bDataSourceNeedsValidated = true;
        invalidate(true);
    }


    /**
     * Clones the whole model source with a fresh CopyInfo and returns the chart the clone owns;
     * any Throwable is logged and the result is then null.
     */
    public Chart cloneWithModelSource() {
        Chart theNewChart = null;
        try {
            ModelSource newSource = (ModelSource) m_modelSource.clone(getCopyInfo());
            theNewChart = newSource.getChart();
        } catch (Throwable e) {
            logExceptionAndAssert(e);
        }
        return theNewChart;
    }


    /**
     * Copies the source chart's model source into this chart's model source instead of copying
     * chart fields; any Throwable is logged and swallowed.
     */
    public void copyWithModelSource(Chart theSource) {
        try {
            m_modelSource.copy(theSource.getModelSource(), getCopyInfo());
        } catch (Throwable e) {
            logExceptionAndAssert(e);
        }
    }


    /**
     * Hands a new CopyInfo to the base class copy.
     */
    public void copy(Chart o) {
        super.copy(o, getCopyInfo());
    }


    /**
     * Instances are not made through this path; cloneWithModelSource makes copies by cloning the
     * owning model source.
     */
    protected Mutable sharedNewInstance(CopyInfo ci) {
        throw new UnsupportedOperationException();
    }


    /**
     * Copies each part first, then the base state, and only afterwards marks data and font scale
     * for revalidation and fires a reinit event, so listeners see the finished copy. Listener
     * lists are not touched.
     */
    protected void sharedCopy(Const src, CopyInfo ci) {
        ci = getCopyInfo(ci);
        ChartImpl theSrc = (ChartImpl) src;
        m_plot.copy(theSrc.m_plot, ci);
        m_legend.copy(theSrc.m_legend, ci);
        m_label.copy(theSrc.m_label, ci);
        m_title.copy(theSrc.m_title, ci);
        m_printInfo.copy(theSrc.m_printInfo, ci);
        m_twipsCoordinates.copy(theSrc.m_twipsCoordinates, ci);
        m_xFeatures.copy(theSrc.m_xFeatures);
        m_bAntiAliasing = theSrc.m_bAntiAliasing;
        m_bOnScreenPaint = theSrc.m_bOnScreenPaint;
        m_sType = theSrc.m_sType;
        super.sharedCopy(src, ci);
        m_bDataSourceNeedsValidated = true;
        m_bFontScaleNeedsValidated = true;
        invalidate(true);
    }


    public CoordinateSystem createCoordinateSystem() {
        return new CoordinateSystem(this);
    }


    /**
     * Returns a format with every attribute marked used, unlike getFormat, which clears the number
     * and alignment parts.
     */
    public Format createFormat() {
        FormatImpl f = new FormatImpl(this);
        f.setAllUsed(true);
        return f;
    }


    public Templates createTemplates() throws F1Exception {
        return new Templates(this);
    }


    public com.f1j.mvc.UndoableEdit createUndoableEdit(String edit) {
        return new UndoableEdit(this, edit);
    }


    public boolean do3Dimensional() {
        return m_plot.do3Dimensional();
    }


    /**
     * Types 0 and 2 accept only index 0 and go to getXAxis and getZAxis; type 1 accepts any index
     * below the plot's y axis count. Anything else, including an unknown type, throws
     * InvalidArgumentException. getPlotAPI validates data first.
     */
    public Axis getAxisAPI(short type, int index) throws F1Exception {
        Plot plot = getPlotAPI();
        switch (type) {
            case 0:
                if (index == 0) {
                    return plot.getXAxis(index);
                }
                break;
            case 1:
                if (index >= 0 && index < plot.getYAxisCount()) {
                    return plot.getYAxis(index);
                }
                break;
            case 2:
                if (index == 0) {
                    return plot.getZAxis(index);
                }
                break;
        }
        throw new InvalidArgumentException(); // invalid axis parameter
    }


    /**
     * Adds the extra values reported by the first x axis's scale to the longest series; with
     * series of 5 and 8 points and 2 extended values it returns 10.
     */
    public int getCategoryDisplayValueCount() {
        return getMaxDataPointCount() + m_plot.getXAxisImpl(0).m_scale.getExtendedValueCount();
    }


    /**
     * Valid only for 0 <= i < getChartListenerCount(); with no listeners the vector is null.
     */
    public ChartListener getChartListener(int i) {
        return (ChartListener) m_chartListeners.elementAt(i);
    }


    public int getChartListenerCount() {
        return m_chartListeners == null ? 0 : m_chartListeners.size();
    }


    public ViewListener getViewListener(int i) {
        return (ViewListener) m_viewListeners.elementAt(i);
    }


    public int getViewListenerCount() {
        return m_viewListeners == null ? 0 : m_viewListeners.size();
    }


    public short getChartType() {
        return m_sType;
    }


    /**
     * Checked in two steps: getSeriesAPI rejects a bad series ID, then iPoint must be below that
     * series' point count.
     */
    public DataPoint getDataPointAPI(int iSeries, int iPoint) throws F1Exception {
        Series series = getSeriesAPI(iSeries);
        if (iPoint < 0 || iPoint >= series.getDataPointCount()) {
            throw new InvalidArgumentException(); // invalid dataPointID
        }
        return series.getDataPoint(iPoint);
    }


    public DataSource getDataSource() {
        return m_modelSource.getDataSource();
    }


    /**
     * Grows the cache up to index and fills every new slot with a resource-formatted name numbered
     * from 1; asking for index 2 on an empty cache creates names numbered 1, 2 and 3 and returns
     * the third. Names stay cached once made.
     */
    public CharBuffer getDefaultSeriesName(int index) {
        int size = m_defaultSeriesNames.getSize();
        if (index >= size) {
            int newSize = index + 1;
            m_defaultSeriesNames.setSize(newSize, true);
            for (int i = size; i < newSize; i++) {
                String s = Resources.getResources(getGroup()).formatString(1073741824, String.valueOf(i + 1));
                CharBuffer defName = new CharBuffer(s);
                m_defaultSeriesNames.setObject(i, defName);
            }
        }
        return (CharBuffer) m_defaultSeriesNames.getObject(index);
    }


    /**
     * Same growth as getDefaultSeriesName, holding i + 1 at slot i, so index 4 yields a Value of
     * 5. The cached object itself is returned, so changes a caller makes to it show up in later
     * calls.
     */
    public Value getDefaultValue(int index) {
        int size = m_defaultValues.getSize();
        if (index >= size) {
            int newSize = index + 1;
            m_defaultValues.setSize(newSize, true);
            for (int i = size; i < newSize; i++) {
                Value defValue = new Value();
                defValue.setValue(i + 1);
                m_defaultValues.setObject(i, defValue);
            }
        }
        return (Value) m_defaultValues.getObject(index);
    }


    /**
     * Calls getAPI on the result, so it needs either a model source or an existing drawing.
     */
    public Drawing getDrawing() {
        return getDrawingImpl().getAPI();
    }


    /**
     * No undoable object is offered; the result is always null.
     */
    public UndoableObject getUndoableObject() {
        return null;
    }


    /**
     * Creates the drawing lazily, only when a model source exists, registers it with the model
     * source's drawing group and then calls fireDrawingCreated, which does nothing. Without a
     * model source it returns m_drawing as it stands, which may be null.
     */
    public DrawingImpl getDrawingImpl() {
        if (m_modelSource != null) {
            assert m_modelSource.isDrawingClient();
            if (m_drawing == null) {
                assert actraceSimple("ChartImpl.getDrawingImpl() creating DrawingImpl.");
                DrawingGroupImpl dgi = m_modelSource.getDrawingGroupImpl();
                m_drawing = createDrawing(dgi);
                dgi.addDrawing(m_drawing);
                fireDrawingCreated();
            }
        }
        return m_drawing;
    }


    public ExtendedFeatures getExtendedFeatures() {
        return m_xFeatures;
    }


    /**
     * Fonts are ordered by indexer index, and the TreeSet treats two fonts with the same index as
     * one, so the first added is kept; label fonts go in first, then title, legend and plot.
     */
    public TreeSet<Font> getFonts() {
        assert actraceSimple("ChartImpl.getFonts() should only be called from BIFF code.");
        // set up a Comparator
        Comparator<Font> indexerIndexSorter = new Comparator<Font>() {
            public int compare(Font o1, Font o2) {
                return o1.getIndexerIndex() - o2.getIndexerIndex();
            }
        };


        TreeSet<Font> theFonts = new TreeSet<Font>(indexerIndexSorter);
        m_label.addFont(theFonts);
        m_title.addFont(theFonts);
        m_legend.addFont(theFonts);
        m_plot.addFont(theFonts);
        return theFonts;
    }


    /**
     * Reads the label's format values and the plot's data label style into a new format, then
     * marks its number and alignment parts unused so only the remaining attributes count as set.
     */
    public Format getFormat() {
        FormatImpl f = new FormatImpl(this);
        m_label.getFormatValues(f);
        getPlotImplAPI().getFormatDataLabelStyle(f);
        f.m_number.setAllUsed(false);
        f.m_align.setAllUsed(false);
        return f;
    }


    /**
     * Dereferences the model source; the three lock methods below depend on it through this call.
     */
    public Group getGroup() {
        return m_modelSource.getGroup();
    }


    /**
     * The chart's lock is its group's lock, so the chart shares it with its host.
     */
    public void getLock() {
        getGroup().getLock();
    }


    public boolean hasLock() {
        return getGroup().hasLock();
    }


    public void releaseLock() {
        getGroup().releaseLock();
    }


    public Label getLabel() {
        return m_label;
    }


    public Legend getLegend() {
        return m_legend;
    }


    /**
     * Asserts the lock, then validates data so the legend reflects the current series before the
     * caller gets it.
     */
    public Legend getLegendAPI() {
        assert hasLock();
        validateData();
        return m_legend;
    }


    /**
     * Also validates the legend itself so getItemCount counts current items; itemID must lie
     * between 0 and that count minus 1.
     */
    public LegendItem getLegendItemAPI(int itemID) throws F1Exception {
        Legend leg = getLegendAPI();
        leg.validate();
        if (itemID < 0 || itemID >= leg.getItemCount()) {
            throw new InvalidArgumentException(); // invalid legendItemID
        }
        return leg.getItem(itemID);
    }


    /**
     * Asks the data source for every series index, hidden ones included; returns 0 when there are
     * no series.
     */
    public int getMaxDataPointCount() {
        DataSource ds = getDataSource();
        int ret = 0;
        int i = ds.getSeriesCount();
        while (i-- > 0) {
            int c = ds.getDataPointCount(i);
            ret = Math.max(ret, c);
        }
        return ret;
    }


    /**
     * 3D charts allow at most 4000 points per series and 2D charts 32000; validateData compares
     * the longest series with this limit.
     */
    public int getMaxDataPointCountAllowed() {
        return do3Dimensional() ? 4000 : 32000;
    }


    public ModelSource getModelSource() {
        return m_modelSource;
    }


    public PaletteImpl getPalette() {
        return getModelSource().getPalette();
    }


    public Plot getPlot() {
        return m_plot;
    }


    public Plot getPlotAPI() {
        return getPlotImplAPI();
    }


    public PrintInfo getPrintInfo() {
        return m_printInfo;
    }


    public PivotGraph getPivotGraph() {
        return getPivotGraphImpl();
    }


    /**
     * Set only while validateData last saw a pivot-graph model source; the assert marks calls at
     * other times.
     */
    public PivotGraphImpl getPivotGraphImpl() {
        assert m_pivotGraph != null;
        return m_pivotGraph;
    }


    public PivotGraphSource getPivotGraphSource() {
        return m_modelSource.getPivotGraphSource();
    }


    public String getRscString(int id) {
        Resources rsc = Resources.getResources(getGroup());
        return rsc.getString(id);
    }


    /**
     * Validates data first through getPlotImplAPI, then accepts IDs from 0 to the series count
     * minus 1.
     */
    public Series getSeriesAPI(int seriesID) throws F1Exception {
        PlotImpl plot = getPlotImplAPI();
        if (seriesID < 0 || seriesID >= plot.getSeriesCount()) {
            throw new InvalidArgumentException(); // invalid seriesID
        }
        return plot.getSeriesFromID(seriesID);
    }


    /**
     * Throws instead of returning null when no series has the name.
     */
    public Series getSeriesAPI(String name) throws F1Exception {
        Series series = getPlotImplAPI().getSeriesFromName(name);
        if (series == null) {
            throw new InvalidArgumentException(); // invalid name
        }
        return series;
    }


    public Title getTitle() {
        return m_title;
    }


    public Title getTitleAPI() {
        assert hasLock();
        validateData();
        return m_title;
    }


    /**
     * lineID is checked against that series' trend line count after getSeriesAPI has checked the
     * series.
     */
    public TrendLine getTrendLineAPI(int seriesID, int lineID) throws F1Exception {
        Series series = getSeriesAPI(seriesID);
        if (lineID < 0 || lineID >= series.getTrendLineCount()) {
            throw new InvalidArgumentException(); // invalid lineID
        }
        return series.getTrendLine(lineID);
    }


    /**
     * Returns the live rectangle itself; getInnerSize and the coordinate conversions read the same
     * object.
     */
    public Rectangle getTwipsCoordinates() {
        return m_twipsCoordinates;
    }


    public String[] getValueFormats(int index, BasicLocaleInfo desiredLocale) {
        return m_modelSource.getValueFormats(index, desiredLocale);
    }


    public boolean hasDrawing() {
        return m_drawing != null;
    }


    /**
     * Starts the chart at type 0.
     */
    public void init(boolean bDefaults) {
        init(bDefaults, (short) 0);
    }


    /**
     * Resets flags and every part, including the label; setDefaultBackDrop then re-initialises the
     * label with other arguments and a line weight of 15, so that step has to stay after
     * m_label.init. Print info is reset only with bDefaults, using the group's locale. The trend
     * line calc stack is freed in every case.
     */
    public void init(boolean bDefaults, short type) {
        m_bDataSourceNeedsValidated = true;
        m_bFontScaleNeedsValidated = true;
        m_bAntiAliasing = true;
        m_bOnScreenPaint = false;
        m_sType = type;
        m_xFeatures.init();
        m_label.init(true, false);
        m_plot.init();
        m_legend.init();
        m_title.init(true, true);
        if (bDefaults) {
            m_printInfo.init(getGroup().getBasicLocaleInfo(), false);
        }
        setDefaultBackDrop();
        clearTrendLineObjects();
    }


    /**
     * Every chart-changed event carries 1536; bReinit adds 0x800, giving 3584, the same ID that
     * invalidateData passes to fireDataChanged.
     */
    public void invalidate(boolean bReinit) {
        int eventID = 1536;
        if (bReinit) {
            eventID |= 0x800;
        }
        fireChartChanged(eventID);
    }


    /**
     * Only marks the data for revalidation; the work waits for the next validateData, and
     * data-changed events do not call fireModified.
     */
    public void invalidateData() {
        m_bDataSourceNeedsValidated = true;
        fireDataChanged(3584);
    }


    /**
     * Marks fonts for rescaling; the rescale itself happens in autoScaleFont, reached for instance
     * from checkTwipsDimensions.
     */
    public void invalidateFontScale() {
        assert actraceSimple("ChartImpl.invalidateFontScale() called");
        m_bFontScaleNeedsValidated = true;
        fireChartChanged(1536);
    }


    public boolean isAllowSelections() {
        return m_bAllowSelections;
    }


    public boolean isAntialiasing() {
        return m_bAntiAliasing;
    }


    /**
     * A pivot graph always reports auto layout; otherwise legend, title and plot must all be auto,
     * since && binds tighter than ||.
     */
    public boolean isAutoLayout() {
        return isPivotGraph() || m_legend.m_location.isAuto() &&
                m_title.m_location.isAuto() && m_plot.isAutoLayout();
    }


    public boolean isOnScreenPainting() {
        return m_bOnScreenPaint;
    }


    public boolean isPivotGraph() {
        return m_modelSource.isPivotGraph();
    }


    /**
     * Field buttons count as displayed only on a pivot graph whose source does not hide them.
     */
    public boolean isPivotFieldsDisplayed() {
        return isPivotGraph() && !getPivotGraphSource().isHideFieldButtons();
    }


    /**
     * The type tests compare m_sType with fixed codes: isLine 1, isArea 2, isAreaOrStep 2 or 3,
     * isColumnOrBar 0 or 4, isBar 4, isCombination 5, isPie 6, isDoughnut 7, isBubble 9, isBopPop
     * 10, isRadar 11, isRadarArea 12, isSurface 13.
     */
    public final boolean isArea() {
        return m_sType == 2;
    }


    public final boolean isAreaOrStep() {
        return isArea() || m_sType == 3;
    }


    public final boolean isBar() {
        return m_sType == 4;
    }


    public final boolean isBopPop() {
        return m_sType == 10;
    }


    public final boolean isBubble() {
        return m_sType == 9;
    }


    public final boolean isColumnOrBar() {
        return m_sType == 0 || m_sType == 4;
    }


    public final boolean isCombination() {
        return m_sType == 5;
    }


    public final boolean isDoughnut() {
        return m_sType == 7;
    }


    public final boolean isLine() {
        return m_sType == 1;
    }


    public final boolean isPie() {
        return m_sType == 6;
    }


    public final boolean isRadar() {
        return m_sType == 11;
    }


    public final boolean isRadarArea() {
        return m_sType == 12;
    }


    public final boolean isSurface() {
        return m_sType == 13;
    }


    /**
     * Decided by the first x axis, so it follows plot state rather than m_sType.
     */
    public final boolean isXValueScale() {
        return m_plot.getXAxisImpl(0).isValueScale();
    }


    public GroupClient makeDrawingClipboardInstance(DrawingImpl drawing, CopyInfo ci) {
        throw new UnsupportedOperationException();
    }


    /**
     * Converts through twips and then divides by 15 twips per pixel, which matches 96 DPI, with
     * truncation; 3451 twips become 230 pixels.
     */
    public void modelCoordinatesToPixels(Rectangle m, Rectangle pix) {
        modelCoordinatesToTwips(m, pix);
        pix.x /= 15;
        pix.y /= 15;
        pix.width /= 15;
        pix.height /= 15;
    }


    /**
     * Divides twips by 20 per point with truncation; 3451 twips give 172 points.
     */
    public void modelCoordinatesToPoints(Rectangle m, Rectangle pts) {
        modelCoordinatesToTwips(m, pts);
        pts.x /= 20;
        pts.y /= 20;
        pts.width /= 20;
        pts.height /= 20;
    }


    /**
     * Adding half the divisor before dividing rounds to nearest: with an inner width of 13516
     * twips, m.x = 1000 gives (13516000 + 2000) / 4000 = 3379, plus the 72-twip margin, 3451.
     * Width and height get no margin added.
     */
    public void modelCoordinatesToTwips(Rectangle m, Rectangle twips) {
        Point innerSize = getGlobalPoint();
        getInnerSize(innerSize);
        int width = innerSize.x;
        int height = innerSize.y;
        // model coordinates are in 4000ths of the inner size
        twips.x = kTwipsMargin + (m.x * width + 2000) / 4000;
        twips.y = kTwipsMargin + (m.y * height + 2000) / 4000;
        twips.width = (m.width * width + 2000) / 4000;
        twips.height = (m.height * height + 2000) / 4000;
    }


    /**
     * Inverse of modelCoordinatesToTwips, rounding by adding half the inner size: 3451 twips with
     * width 13516 give (3379 * 4000 + 6758) / 13516 = 1000, so the round trip returns the start
     * value. The inner size must be non-zero.
     */
    public void twipsToModelCoordinates(Rectangle twips, Rectangle m) {
        Point p = getGlobalPoint();
        getInnerSize(p);
        int width = p.x;
        int height = p.y;
        m.x = ((twips.x - kTwipsMargin) * 4000 + width / 2) / width;
        m.y = ((twips.y - kTwipsMargin) * 4000 + height / 2) / height;
        m.width = (twips.width * 4000 + width / 2) / width;
        m.height = (twips.height * 4000 + height / 2) / height;
    }


    /**
     * Brings data and legend items up to date before the chart is written.
     */
    public void prepareForFile() {
        validateData();
        m_legend.validate();
    }


    /**
     * Dropping the last listener also drops the shared event, so initChartEvent allocates a fresh
     * one later.
     */
    public void removeChartListener(ChartListener l) {
        if (m_chartListeners != null) {
            m_chartListeners.removeElement(l);
            if (m_chartListeners.size() < 1) {
                m_chartListeners = null;
                m_chartEvent = null;
            }
        }
    }


    public void removeViewListener(ViewListener l) {
        if (m_viewListeners != null) {
            m_viewListeners.removeElement(l);
            if (m_viewListeners.size() < 1) {
                m_viewListeners = null;
            }
        }
    }


    public void setAllowFontScale(boolean x) {
        m_bAllowFontScale = x;
    }


    public void setAllowSelections(boolean x) {
        m_bAllowSelections = x;
    }


    /**
     * Fires only on a real change, and without the reinit bit.
     */
    public void setAntialiasing(boolean bAA) {
        if (m_bAntiAliasing != bAA) {
            m_bAntiAliasing = bAA;
            invalidate(false);
        }
    }


    /**
     * Compares against the combined state, so a mixed layout asked for true still sets all three
     * parts; on a pivot graph isAutoLayout is always true, so asking for true does nothing.
     */
    public void setAutoLayout(boolean yn) {
        if (isAutoLayout() != yn) {
            m_plot.setAutoLayout(yn);
            m_legend.setAutoLayout(yn);
            m_title.m_location.setAuto(yn);
            invalidate(false);
        }
    }


    /**
     * With updateData, data is validated under the old type, the default-backdrop state is
     * recorded before m_sType changes and reapplied after, the plot is converted, vary colors is
     * turned on exactly for types without axes, and a reinit event fires. Without it only the type
     * and plot change, with no event or revalidation; the reader/writer adapter's setType takes
     * this path.
     */
    public void setChartType(short type, boolean updateData, boolean plotChange) {
        if (m_sType != type) {
            short oOldType = m_sType;
            if (updateData) {
                validateData();
                boolean bDBackDrop = m_plot.isDefaultBackDrop();
                m_sType = type;
                if (bDBackDrop) {
                    m_plot.setDefaultBackDrop();
                }
                m_plot.update4ChartType(oOldType, type, updateData, plotChange);
                m_bDataSourceNeedsValidated = true;
                m_plot.setVaryColors(!usesAxes());
                invalidate(true);
            } else {
                m_sType = type;
                m_plot.update4ChartType(oOldType, type, updateData, plotChange);
            }
        }
    }


    public void setDataSource(DataSource theDataSource) {
        m_modelSource.setDataSource(theDataSource);
    }


    /**
     * Re-initialises only the label, with both flags false, and sets its line weight to 15.
     */
    public void setDefaultBackDrop() {
        m_label.init(false, false);
        m_label.m_line.setWeight(15);
    }


    /**
     * Scales the anchor of every shape in the drawing by the given factors; the assert expects a
     * drawing to exist, since getDrawingImpl would otherwise create an empty one.
     */
    public void fixupDrawingScale(double dxScale, double dyScale) {
        assert hasDrawing();
        DrawingImpl drawing = getDrawingImpl();
        int i = drawing.getShapeCount();
        while (i-- > 0) {
            ShapeImpl shape = drawing.getShapeImpl(i);
            ClientAnchorImpl client = (ClientAnchorImpl) shape.getClientAnchor();
            client.fixup(dxScale, dyScale);
        }
    }


    /**
     * Marks the fonts of the label, title, legend and plot as used.
     */
    public void setFontsAsUsed() {
        m_label.setFontsAsUsed();
        m_title.setFontsAsUsed();
        m_legend.setFontsAsUsed();
        m_plot.setFontsAsUsed();
    }


    /**
     * Converts the format's values to indexes first, then applies the same format to the label and
     * to the plot's data label style, and fires a chart-changed event without the reinit bit.
     */
    public void setFormat(Format f) throws F1Exception {
        FormatImpl atts = (FormatImpl) f;
        atts.values2Indexes();
        m_label.setFormatValues(atts);
        m_plot.setFormatDataLabelStyle(atts);
        invalidate(false);
    }


    public void setModelSource(ModelSource ms) {
        m_modelSource = ms;
    }


    public void setOnScreenPainting(boolean bOPaint) {
        m_bOnScreenPaint = bOPaint;
    }


    /**
     * A non-resizable model source keeps the current size, yet fonts are still rescaled if a
     * rescale is already pending.
     */
    public void setTwipsDimensions(int width, int height) {
        checkTwipsDimensions(width, height, m_modelSource.isResizable());
    }


    /**
     * Passes true for resizable, so the default size is applied whatever the model source says.
     */
    public void setTwipsDimensionsDefault() {
        checkTwipsDimensions(kDefaultTwipsWidth, kDefaultTwipsHeight, true);
    }


    public void setValueFormatsAsUsed() {
        m_plot.setValueFormatsAsUsed();
    }


    /**
     * True for the column/bar, area/step, line, pie and surface codes; other types such as
     * doughnut or radar return false.
     */
    public boolean uses3Dimensional() {
        return isColumnOrBar() || isAreaOrStep() || isLine() || isPie() || isSurface();
    }


    /**
     * Only meaningful for 3D charts, as asserted; those with axes use auto scaling.
     */
    public boolean uses3DAutoScaling() {
        assert do3Dimensional();
        return usesAxes();
    }


    public boolean uses3DClustering() {
        assert do3Dimensional();
        // column or bar on a category axis without stacking
        return isColumnOrBar() && !isXValueScale() && !m_plot.getPrimaryAxes().doStack();
    }


    public boolean uses3DPerspective() {
        assert do3Dimensional();
        if (usesAxes() && !isBar()) {
            // any chart with axes that is not a bar chart
            return true;
        }
        return false;
    }


    /**
     * Only the pie, doughnut and bar-of-pie codes (6, 7 and 10) lack axes; radar types count as
     * having axes, which usesAxesPolar then marks as polar.
     */
    public final boolean usesAxes() {
        return !isDoughnut() && !isPie() && !isBopPop();
    }


    public final boolean usesAxesCartesian() {
        return usesAxes() && (!usesAxesPolar());
    }


    public final boolean usesAxesPolar() {
        return isRadar() || isRadarArea();
    }


    /**
     * Value x axes and multi-level category axes never use cross-between; a combination does only
     * when it holds just area and line groups; otherwise only the area, line and surface codes do,
     * so a column chart on a single-level category axis returns false.
     */
    public boolean usesCrossBetween() {
        if (isXValueScale()) {
            return false;
        }
        if (m_plot.getXAxisImpl(0).m_scale.isMultipleLevels()) {
            return false;
        }
        if (isCombination()) {
            return m_plot.isCombinationAreaLineOnly();
        }
        return isArea() || isLine() || isSurface();
    }


    /**
     * Only charts without axes qualify: pie and bar-of-pie always, doughnut only when the
     * compatibility mode allows data label lines.
     */
    public boolean usesDataLabelLines() {
        return !usesAxes() && (!isDoughnut() || canUseDataLabelLinesOnDoughnut());
    }


    /**
     * Multiple axes groups are offered only for 2D charts that have axes.
     */
    public boolean usesMultipleAxes() {
        return usesAxes() && !do3Dimensional();
    }


    /**
     * Multi-level labels need a column, bar, area, step, line or combination code, and in 3D only
     * when the plot does not use perspective.
     */
    public boolean usesMultipleLevelAxisLabels() {
        return (isColumnOrBar() || isAreaOrStep() || isLine() || isCombination())
                && (!do3Dimensional() || !m_plot.m_threed.doUsePerspective());
    }


    public boolean usesScaleType() {
        return isColumnOrBar() || isAreaOrStep() || isLine() || isCombination();
    }


    public final boolean usesSizeValues() {
        return isBubble();
    }


    /**
     * Does nothing until something sets m_bDataSourceNeedsValidated, and otherwise returns the
     * cached result. Result 0 means no visible series or no points; 2 means more than 255 series,
     * hidden ones included, or too many points; 1 means the data fits, and only then are plot,
     * legend, title and pivot graph updated. For example, a 2D chart with 10 series of 30000
     * points is under the 32000 maximum but totals 300000, above 256000, so it returns 2 and the
     * parts stay as they were.
     */
    public short validateData() {
        if (m_bDataSourceNeedsValidated) {
            DataSource ds = getDataSource();
            ds.validateData();
            // Cleared right after the data source validates, so a throw from ds.validateData
            // leaves the flag set and the next call tries again.
            m_bDataSourceNeedsValidated = false;
            int sc = ds.getSeriesCount();
            int count = 0;
            for (int i = sc; i-- > 0; ) {
                if (ds.isDataSeriesVisible(i)) {
                    count++;
                }
            }
            if (count < 1) {
                m_sDataValidateType = 0;
            } else if (sc > 255) {
                m_sDataValidateType = 2;
            } else {
                // get the max length of the series
                // get the total length of the series
                int maxPoints = 0;
                int totalPoints = 0;
                for (int i = sc; i-- > 0; ) {
                    int dpc = ds.getDataPointCount(i);
                    maxPoints = Math.max(maxPoints, dpc);
                    totalPoints += dpc;
                }
                if (maxPoints < 1) {
                    m_sDataValidateType = 0;
                } else if (maxPoints <= getMaxDataPointCountAllowed() && totalPoints <= 256000) {
                    m_sDataValidateType = 1;
                    m_plot.updateData();
                    m_legend.updateData();
                    m_title.updateData();
                    // The pivot graph object is created on first need and kept; its fields and
                    // drawing buttons are updated only when Helpers.s_bDebugDrawFramework is set.
                    // A model source that is no longer a pivot graph clears and drops it.
                    if (m_modelSource.isPivotGraph()) {
                        if (m_pivotGraph == null) {
                            m_pivotGraph = new PivotGraphImpl(this);
                        }
                        if (Helpers.s_bDebugDrawFramework) {
                            // create fields if needed
                            getPivotGraphSource().updateFields(m_pivotGraph);
                            // update the field buttons on the drawing
                            m_pivotGraph.updateDrawing(getDrawingImpl());
                        }
                    } else if (m_pivotGraph != null) {
                        m_pivotGraph.clear();
                        m_pivotGraph = null;
                    }
                } else {
                    m_sDataValidateType = 2;
                }
            }
        }
        return m_sDataValidateType;
    }


    public CompatibilityMode getCompatibilityMode() {
        return getDataSource().getCompatibilityMode();
    }


    private CopyInfo getCopyInfo() {
        return getCopyInfo((CopyInfo) null);
    }


    /**
     * Passes a caller's CopyInfo through or creates a new one when given null.
     */
    private CopyInfo getCopyInfo(CopyInfo ci) {
        if (ci == null) {
            ci = new CopyInfo();
        }
        return ci;
    }


    CollateInfo getCollateInfo() {
        if (m_collateInfo == null) {
            m_collateInfo = new CollateInfo();
        }
        return m_collateInfo;
    }


    /**
     * Runs only when font scaling is allowed and pending; while disallowed the pending flag stays
     * set, so after setAllowFontScale(true) the next size check rescales.
     */
    void autoScaleFont() {
        if (m_bAllowFontScale && m_bFontScaleNeedsValidated) {
            m_label.autoScaleFont();
            m_title.autoScaleFont();
            m_legend.autoScaleFont();
            m_plot.autoScaleFont();
            m_bFontScaleNeedsValidated = false;
        }
    }


    /**
     * Clears the font basis of both the chart label and the plot's own label.
     */
    void clearDefaultFontBasis() {
        m_label.clearFontBasis();
        m_plot.m_label.clearFontBasis();
    }


    /**
     * Each fire method follows one pattern: initChartEvent returns false when there are no chart
     * listeners, and then neither the listeners nor fireModified run, so the model source is not
     * told either. With listeners, the single shared event is re-initialised, sent to each
     * listener, and fireModified follows.
     */
    void fireAxisChanged(int eventID) {
        if (initChartEvent(eventID)) {
            int count = getChartListenerCount();
            for (int i = 0; i < count; i++) {
                getChartListener(i).axisChanged(m_chartEvent);
            }
            fireModified();
        }
    }

    // modifies the event and sends it off to all listeners

    private void fireChartChanged(int eventID) {
        if (initChartEvent(eventID)) {
            int count = getChartListenerCount();
            for (int i = 0; i < count; i++) {
                getChartListener(i).chartChanged(m_chartEvent);
            }
            fireModified();
        }
    }


    /**
     * Unlike the other fire methods, data changes do not go on to fireModified.
     */
    private void fireDataChanged(int eventID) {
        if (initChartEvent(eventID)) {
            int count = getChartListenerCount();
            for (int i = 0; i < count; i++) {
                getChartListener(i).dataChanged(m_chartEvent);
            }
        }
    }


    /**
     * Empty; getDrawingImpl calls it after registering a new drawing.
     */
    private void fireDrawingCreated() {
    }


    void fireLegendChanged(int eventID) {
        if (initChartEvent(eventID)) {
            int count = getChartListenerCount();
            for (int i = 0; i < count; i++) {
                getChartListener(i).legendChanged(m_chartEvent);
            }
            fireModified();
        }
    }


    /**
     * Calls modified on every listener and then on the model source; setModified reaches here
     * directly, skipping the listener check in initChartEvent.
     */
    private void fireModified() {
        int count = getChartListenerCount();
        for (int i = 0; i < count; i++) {
            getChartListener(i).modified();
        }
        m_modelSource.modified();
    }


    void firePlotChanged(int eventID) {
        if (initChartEvent(eventID)) {
            int count = getChartListenerCount();
            for (int i = 0; i < count; i++) {
                getChartListener(i).plotChanged(m_chartEvent);
            }
            fireModified();
        }
    }


    /**
     * Adds the series and point IDs to the shared event after initChartEvent and before notifying.
     */
    void fireDataPointChanged(int eventID, int seriesID, int pointID) {
        if (initChartEvent(eventID)) {
            m_chartEvent.init4Point(seriesID, pointID);
            int count = getChartListenerCount();
            for (int i = 0; i < count; i++) {
                getChartListener(i).dataPointChanged(m_chartEvent);
            }
            fireModified();
        }
    }


    void fireSeriesChanged(int eventID, int seriesID) {
        if (initChartEvent(eventID)) {
            m_chartEvent.init4Series(seriesID);
            int count = getChartListenerCount();
            for (int i = 0; i < count; i++) {
                getChartListener(i).seriesChanged(m_chartEvent);
            }
            fireModified();
        }
    }


    void fireTitleChanged(int eventID) {
        if (initChartEvent(eventID)) {
            int count = getChartListenerCount();
            for (int i = 0; i < count; i++) {
                getChartListener(i).titleChanged(m_chartEvent);
            }
            fireModified();
        }
    }


    /**
     * Looks up the format string by formatID and hands it with the insert text to the resource
     * formatter under rscID.
     */
    String formatRscString(int rscID, int formatID, String insertString) {
        Resources rsc = Resources.getResources(getGroup());
        return rsc.formatString(rscID, rsc.getString(formatID), insertString);
    }


    String formatRscString(int rscID, String formatString, String insertString) {
        Resources rsc = Resources.getResources(getGroup());
        return rsc.formatString(rscID, formatString, insertString);
    }


    /**
     * Shared scratch buffer, cleared on every call, so a second getGlobalBuffer call wipes text an
     * earlier caller still holds; getGlobalBuffer2 gives an independent second buffer.
     */
    FormatBuffer getGlobalBuffer() {
        if (g_buffer == null) {
            g_buffer = new FormatBuffer();
        }
        g_buffer.clear();
        return g_buffer;
    }


    FormatBuffer getGlobalBuffer2() {
        if (g_buffer2 == null) {
            g_buffer2 = new FormatBuffer();
        }
        g_buffer2.clear();
        return g_buffer2;
    }


    /**
     * The cached arrays, unlike the buffers, are returned without clearing, so callers see
     * whatever the last user left in them.
     */
    Array getGlobalDataPointArray() {
        if (g_dataPointArray == null) {
            g_dataPointArray = new Array(DataPointImpl.class);
        }
        return g_dataPointArray;
    }


    Array getGlobalErrorBarsArray() {
        if (g_errorBarsArray == null) {
            g_errorBarsArray = new Array(ErrorBarImpl.class);
        }
        return g_errorBarsArray;
    }


    Array getGlobalPlotGroupArray() {
        if (g_plotGroupArray == null) {
            g_plotGroupArray = new Array(PlotGroupImpl.class);
        }
        return g_plotGroupArray;
    }


    /**
     * One shared Point used by the coordinate conversions and anchor methods through getInnerSize;
     * each use overwrites it.
     */
    Point getGlobalPoint() {
        if (g_point == null) {
            g_point = new Point();
        }
        return g_point;
    }


    Array getGlobalSeriesArray() {
        if (g_seriesArray == null) {
            g_seriesArray = new Array(SeriesImpl.class);
        }
        return g_seriesArray;
    }


    /**
     * Overwrites the one shared Value on each call, so a returned object changes at the next call.
     */
    Value getGlobalValue(double value) {
        if (g_value == null) {
            g_value = new Value();
        }
        g_value.setValue(value);
        return g_value;
    }


    /**
     * Built once from entry 9 of the group's extended locale value formats and cached; later
     * changes to that list are not picked up.
     */
    ValueFormat getGlobalPercentValueFormat() {
        if (g_percentValueFormat == null) {
            g_percentValueFormat = initNewValueFormat(getPercentValueFormatLocal(), getGroup());
        }
        return g_percentValueFormat;
    }


    String getPercentValueFormatLocal() {
        return getGroup().getExtendedLocaleInfo().m_valueFormats[9];
    }


    /**
     * Shrinks the stored rectangle by the 72-twip margin, reads its size and grows it back; the
     * rectangle is altered between these calls, so the two margin calls must stay paired.
     */
    public void getInnerSize(Point pt) {
        marginsIn();
        pt.x = m_twipsCoordinates.width;
        pt.y = m_twipsCoordinates.height;
        marginsOut();
    }


    /**
     * Gate for plot reads through the API: asserts the lock and revalidates data.
     */
    PlotImpl getPlotImplAPI() {
        assert hasLock();
        validateData();
        return m_plot;
    }


    /**
     * Formats with vf when one is given, else with the value's own formatting; a null value or a
     * failed format leaves an empty buffer, and every result is cut to 255 characters.
     */
    FormatBuffer valueToBuffer(Value value, ValueFormat vf, FormatBuffer buffer) {
        boolean bOK;
        if (value == null) {
            bOK = false;
        } else {
            Group execEnv = getGroup();
            if (vf == null) {
                bOK = value.getFormattedText(buffer, execEnv);
            } else {
                bOK = vf.format(execEnv, value, buffer);
            }
            assert bOK || actraceSimple("ChartImpl.valueToBuffer() had problem getting formatted text");
            assert bOK;
        }
        if (!bOK) {
            buffer.clear();
        }
        buffer.truncate(255);
        return buffer;
    }


    /**
     * Compares the family of the group's UI locale with family 4.
     */
    boolean isLocaleFamilyMiddleEastern() {
        return Locale.getFamily(getGroup().getUILocale()) == 4;
    }


    static ValueFormat initNewValueFormat(String formatString, Group execEnv) {
        ValueFormat vf = new ValueFormat();
        initValueFormat(vf, execEnv, formatString);
        return vf;
    }


    /**
     * Parses formatString with locale info from Locale.getBasicLocaleInfo and returns the string
     * parser to the group afterwards; a failed parse is caught only by the assert.
     */
    static void initValueFormat(ValueFormat vf, Group execEnv, String formatString) {
        StringParser sp = execEnv.getStringParser(formatString);
        BasicLocaleInfo bli = Locale.getBasicLocaleInfo(execEnv, 1610612736);
        boolean bParsed = vf.parse(execEnv, sp, null, bli);
        assert bParsed;
        execEnv.release(sp);
    }


    /**
     * Rounds half down for positive input: 2.5 gives 2 and 2.51 gives 3.
     */
    static int round(double d) {
        int i = (int) d;
        if (d - i > .5) {
            i++;
        }
        return i;
    }


    /**
     * Only an actual size change on a resizable source marks fonts for rescaling; autoScaleFont
     * then runs in either case and acts only if a rescale is pending.
     */
    private void checkTwipsDimensions(int width, int height, boolean bResizable) {
        if (bResizable) {
            if (width != m_twipsCoordinates.width || height != m_twipsCoordinates.height) {
                m_twipsCoordinates.setSize(width, height);
                m_bFontScaleNeedsValidated = true;
            }
        }
        autoScaleFont();
    }


    /**
     * Returns whether anyone listens; the event is allocated on first use and re-initialised with
     * eventID on each call.
     */
    private boolean initChartEvent(int eventID) {
        if (getChartListenerCount() > 0) {
            if (m_chartEvent == null) {
                m_chartEvent = new ChartEvent(this);
            }
            m_chartEvent.init(eventID);
            return true;
        }
        return false;
    }


    private void marginsIn() {
        m_twipsCoordinates.grow(-kTwipsMargin, -kTwipsMargin);
    }


    private void marginsOut() {
        m_twipsCoordinates.grow(kTwipsMargin, kTwipsMargin);
    }


    /**
     * Frees the calc stack once no series has trend lines left.
     */
    void checkClearTrendLineObjects() {
        if (m_plot.getTrendLineCountTotal() == 0) {
            clearTrendLineObjects();
        }
    }


    /**
     * Clears and drops all six value arrays; getCalcStack allocates them again on next use.
     */
    private void clearTrendLineObjects() {
        if (m_calcValues != null) {
            assert actraceSimple("ChartImpl.clearTrendLineObjects() is freeing memory");
            for (int i = 0; i < kCalcStackSize; i++) {
                m_calcValues[i].clear();
                m_calcValues[i] = null;
            }
            m_calcValues = null;
        }
    }


    /**
     * Allocates six empty ValueArrays on first use and returns the same array afterwards, so trend
     * line evaluation reuses them.
     */
    ValueArray[] getCalcStack() {
        if (m_calcValues == null) {
            assert actraceSimple("ChartImpl.getCalcStack() is allocating the calc stack");
            m_calcValues = new ValueArray[kCalcStackSize];
            for (int i = 0; i < kCalcStackSize; i++) {
                m_calcValues[i] = new ValueArray();
            }
        }
        return m_calcValues;
    }


    /**
     * Checks for permission to add new shapes.
     *
     * @throws com.f1j.util.AccessDeniedException
     */
    public void checkAllowNewShapes() throws AccessDeniedException {
        // Only traces; it never throws, so new shapes are always allowed.
        assert actraceSimple("ChartImpl.checkAllowNewShapes");
    }

    /**
     * Checks for permission to select a shape.
     *
     * @throws com.f1j.util.AccessDeniedException
     */
    public void checkAllowSelection(ShapeImpl shape, short shapeType) throws AccessDeniedException {
    }

    /**
     * Checks for permission to change a shape.
     *
     * @throws com.f1j.util.AccessDeniedException
     */
    public void checkAllowChanges(ShapeImpl shape) throws AccessDeniedException {
        // Never throws, so every change is allowed.
        assert actraceSimple("ChartImpl.checkAllowChanges");
    }


    /**
     * Chart shapes get no client textbox; the result is always null.
     */
    public ClientTextbox createClientTextbox() {
        return null;
    }


    /**
     * Used by getDrawingImpl for a new drawing; the overload below passes dctn and reader on to
     * the DrawingImpl constructor.
     */
    public DrawingImpl createDrawing(DrawingGroupImpl dgi) {
        return new DrawingImpl(this, dgi);
    }


    public DrawingImpl createDrawing(DrawingGroupImpl dgi, int dctn, Reader reader) {
        return new DrawingImpl(this, dgi, dctn, reader);
    }


    public com.f1j.drawing.FormatImpl.Final createShapeFormat(DrawingGroupImpl dgi) {
        return new com.f1j.drawing.FormatImpl.Final(dgi);
    }


    /**
     * Inputs are multiplied by 20, so they are taken as points, then mapped to 4000ths of the
     * inner size as twipsToModelCoordinates does. With inner width 13516, left = 100 becomes 2000
     * twips and ((2000 - 72) * 4000 + 6758) / 13516 = 571.
     */
    public ClientAnchor getClientAnchor(long left, long top, long right, long bottom) {
        assert actraceSimple("ChartImpl.getClientAnchor");
        assert left <= right;
        assert top <= bottom;
        ClientAnchorImpl client = new ClientAnchorImpl();
        Point innerSize = getGlobalPoint();
        getInnerSize(innerSize);
        int width = innerSize.x;
        int height = innerSize.y;
        int left_ = (int) (left * 20);
        int top_ = (int) (top * 20);
        int right_ = (int) (right * 20);
        int bottom_ = (int) (bottom * 20);
        client.left = ((left_ - kTwipsMargin) * 4000 + width / 2) / width;
        client.top = ((top_ - kTwipsMargin) * 4000 + height / 2) / height;
        client.right = ((right_ - kTwipsMargin) * 4000 + width / 2) / width;
        client.bottom = ((bottom_ - kTwipsMargin) * 4000 + height / 2) / height;
        return client;
    }


    /**
     * Fills caDest from the shape anchor when one is given, else returns a new anchor built from
     * it.
     */
    public ClientAnchor getClientAnchor(ClientAnchor caDest, com.f1j.drawing.ShapeAnchor sa) {
        if (caDest == null) {
            return new ClientAnchorImpl((ShapeAnchorImpl) sa);
        } else {
            ((ClientAnchorImpl) caDest).copy((ShapeAnchorImpl) sa);
            return caDest;
        }
    }


    /**
     * 914400 EMUs make an inch, so at 96 DPI 9525 EMUs are one pixel; adding 0.5 rounds, so 12700
     * EMUs, one point, give 1.33 + 0.5, truncated to 1.
     */
    private long emusToXPixels(long emus) {
        double dpi = 96.0;
        return (long) (((double) emus * dpi / 914400.0) + 0.5);
    }


    /**
     * Uses the same 96 DPI as the x direction, matching getYDPI.
     */
    private long emusToYPixels(long emus) {
        return emusToXPixels(emus);
    }


    /**
     * The rectangle is filled by getRectEMUs, whose sides are in points, and then each side is
     * scaled by 12700 EMUs per point and converted in place with emusTo*Pixels.
     */
    public void getRectPixels(ClientAnchor ca, LRect pixels) {
        // Example: a side of 100 points becomes 1270000 EMUs, then 1270000 * 96 / 914400 + 0.5 =
        // 133.8, truncated to 133 pixels.
        getRectEMUs(ca, pixels);
        pixels.top = emusToYPixels(pixels.top * 12700);
        pixels.bottom = emusToYPixels(pixels.bottom * 12700);
        pixels.left = emusToXPixels(pixels.left * 12700);
        pixels.right = emusToXPixels(pixels.right * 12700);
    }


    /**
     * Maps the anchor's 4000ths to twips as modelCoordinatesToTwips maps a position, then
     * truncates to points by dividing by 20; with inner width 13516, left = 571 gives 72 + 1929 =
     * 2001 twips and so 100 points.
     */
    public void getRectEMUs(ClientAnchor ca, LRect lr) {
        assert actraceSimple("ChartImpl.getRect");
        Point innerSize = getGlobalPoint();
        getInnerSize(innerSize);
        int width = innerSize.x;
        int height = innerSize.y;
        ClientAnchorImpl client = (ClientAnchorImpl) ca;

        int twipsLeft = kTwipsMargin + (client.left * width + 2000) / 4000;
        int twipsTop = kTwipsMargin + (client.top * height + 2000) / 4000;
        int twipsRight = kTwipsMargin + (client.right * width + 2000) / 4000;
        int twipsBottom = kTwipsMargin + (client.bottom * height + 2000) / 4000;

        lr.left = twipsLeft / 20;
        lr.top = twipsTop / 20;
        lr.right = twipsRight / 20;
        lr.bottom = twipsBottom / 20;
    }


    /**
     * Builds a new shape anchor from the client anchor's values.
     */
    public com.f1j.drawing.ShapeAnchor getShapeAnchor(ClientAnchor ca) {
        return new ShapeAnchorImpl((ClientAnchorImpl) ca);
    }


    /**
     * Does nothing, so pixels keeps whatever the caller put in it; getSizeEMUs below behaves the
     * same.
     */
    public void getSizePixels(ClientAnchor ca, LSize pixels) {
    }


    public void getSizeEMUs(ClientAnchor ca, LSize emus) {
    }


    /**
     * Undo handling for the drawing belongs to the model source.
     */
    public UndoClient getUndoClient(com.f1j.drawing.UndoableEdit ue) {
        return m_modelSource.getUndoClient(ue);
    }


    public void initNewShape(ShapeImpl shape) {
        m_modelSource.initNewShape(shape);
    }


    /**
     * The shape callbacks do no work here and pass the shape straight to the model source.
     */
    public void onAddShape(ShapeImpl shapeImpl) {
        m_modelSource.onAddShape(shapeImpl);

    }


    public void onDeleteShape(ShapeImpl shapeImpl) {
        m_modelSource.onDeleteShape(shapeImpl);

    }


    public void onGroupShape(ShapeImpl shapeImpl) {
        m_modelSource.onGroupShape(shapeImpl);

    }


    public void onPlacingShape(ShapeImpl shapeImpl) {
        m_modelSource.onPlacingShape(shapeImpl);
    }


    public void onPlacedShape(ShapeImpl shapeImpl) {
        m_modelSource.onPlacedShape(shapeImpl);
    }


    public void onUngroupShape(ShapeImpl shapeImpl) {
        m_modelSource.onUngroupShape(shapeImpl);

    }


    /**
     * Reaches fireModified directly, so the model source is told even when no chart listener
     * exists.
     */
    public void setModified() {
        fireModified();
    }


    /**
     * Does nothing; the anchor keeps its values, as with the other set methods below.
     */
    public void setRectPixels(ClientAnchor ca, LRect pixels) {
    }


    public void setRectEMUs(ClientAnchor ca, LRect lrect) {

    }


    public void setSizePixels(ClientAnchor ca, long cx, long cy) {
    }


    public void setSizeEMUs(ClientAnchor ca, long cxEMUs, long cyEMUs) {
    }


    /**
     * Unsupported; every call throws.
     */
    public CopyInfo getCopyInfo(DrawingClient cDst) {
        throw new UnsupportedOperationException();
    }


    /**
     * Fixed at 96, the same rate emusToXPixels uses.
     */
    public int getXDPI() {
        return 96;
    }


    public int getYDPI() {
        return 96;
    }


    /**
     * Asks Compatibility whether the data source's compatibility mode allows lines on doughnut
     * labels.
     */
    private boolean canUseDataLabelLinesOnDoughnut() {
        CompatibilityMode cm = getCompatibilityMode();
        return Compatibility.allowsDataLabelLinesOnDoughnut(cm);
    }


    @Override
    public ThemeImpl getTheme() {
        return getModelSource().getTheme();
    }


    @Override
    public ColorSchemeImpl getColorScheme() {
        return getModelSource().getColorScheme();
    }


    public boolean isForceAutoLayout() {
        return m_forceAutoLayout;
    }


    public void setForceAutoLayout(boolean forceAutoLayout) {
        m_forceAutoLayout = forceAutoLayout;
    }



    /**
     * Each call returns a new adapter bound to this chart and the given parent.
     */
    public RWChart getRWChart(RWBase parent) {
        return new RWChartImpl(parent);
    }


    /**
     * Reader/writer view of the chart, built on the label's chart element; most methods pass
     * through to this chart's plot, legend, title, print info and model source.
     */
    private final class RWChartImpl extends LabelImpl.RWChartElementImpl implements RWChart {
        private RWChartImpl(RWBase parent) {
            super(ChartImpl.this.m_label, parent);
        }


        /**
         * Blank display is stored as the plot's empty values type.
         */
        public void setDisplayBlanksAs(short nullValuesType) {
            m_plot.setEmptyValuesType(nullValuesType);
        }


        public short getDisplayBlanksAs() {
            return m_plot.getEmptyValuesType();
        }


        public RWLegend getLegend() {
            return m_legend.getRWLegend(this);
        }


        public RWPlot getPlot() {
            return m_plot.getRWPlot(this);
        }


        /**
         * Changes the type without revalidation or events, then asks the plot to recount data
         * point values for the new type.
         */
        public void setType(short type) {
            setChartType(type, false, true);
            m_plot.updateDataPointValueCount();
        }


        public RWDataSource getDataSource() {
            return ChartImpl.this.getDataSource().getRWDataSource(this);
        }


        public RWModelSource getModelSource() {
            return ChartImpl.this.getModelSource().getRWModelSource(this);
        }


        public boolean is3D() {
            return do3Dimensional();
        }


        /**
         * The setting lives on the model source, not on the chart.
         */
        public void setPlotVisibleOnly(boolean bValue) {
            assert m_modelSource != null;
            m_modelSource.setPlotVisibleValuesOnly(bValue);
        }


        public boolean isPlotVisibleOnly() {
            assert m_modelSource != null;
            return m_modelSource.isPlotVisibleValuesOnly();
        }


        public RWTitle getTitle() {
            return m_title.getRWTitle(this);
        }


        /**
         * Text comes from a fixed resource ID in the chart's group.
         */
        public String getAutoTitleText() {
            return getRscString(1073741835);
        }


        public RWPrintInfo getPrintInfo() {
            return m_printInfo.getRWPrintInfo(this);
        }


        /**
         * The chart itself acts as the palette source.
         */
        public PaletteSource getPaletteSource() {
            return ChartImpl.this;
        }


        public RWShapeProperties getWalls() {
            return m_plot.m_walls.getRWShapeProperties(this);
        }


        public RWShapeProperties getFloor() {
            return m_plot.m_floor.getRWShapeProperties(this);
        }


        /**
         * Goes through createRWShapeProperties on the walls, while getWalls goes through
         * getRWShapeProperties; the floor methods pair the same way.
         */
        public RWShapeProperties createWalls() {
            return m_plot.m_walls.createRWShapeProperties(this);
        }


        public RWShapeProperties createFloor() {
            return m_plot.m_floor.createRWShapeProperties(this);
        }


        public void prepareForFile() {
            ChartImpl.this.prepareForFile();
        }


        public void forceAutoLayout() {
            setForceAutoLayout(true);
        }


        /**
         * Turns off font scaling for the whole chart, so autoScaleFont does nothing afterwards.
         */
        public void disableFontScale() {
            setAllowFontScale(false);
        }


        /**
         * Turns off plot-visible-only on the model source and gives the pen a default color of
         * 0x808080, passing this chart along.
         */
        public void setExcel2007ShapePropertiesDefaults() {
            setPlotVisibleOnly(false);
            getPen().setDefaultColor(ChartImpl.this, 0x808080);
        }
    }

}
