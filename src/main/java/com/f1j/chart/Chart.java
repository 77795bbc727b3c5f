/*
 * Declares the chart's contract: its type, plot, title, legend, format and data source, with axes,
 * series, data points, legend items and trend lines reached through the get...API methods by index
 * or name. ChartListener objects registered with addChartListener receive ChartEvent objects whose
 * bit mask tells which parts to repaint or lay out again. The getLock, hasLock and releaseLock
 * methods bracket work on the chart by the calling thread.
 */
package com.f1j.chart;

import com.f1j.impl.paint.Rectangle;
import com.f1j.office.CompatibilityMode;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.F1Exception;

/**
 * A chart: its type, plot, title, legend, format and data source, and the locking and listeners
 * around them.
 */
public interface Chart extends Const {

    /**
     * Each listener method gets a ChartEvent whose series and point indexes stay -1 unless the
     * event was set up with init4Series or init4Point.
     */
    void addChartListener(ChartListener l);

    void addViewListener(ViewListener l);

    void chartWizard(int whichWizard) throws F1Exception;

    Chart cloneWithModelSource();

    void copy(Chart o);

    void copyWithModelSource(Chart theSource);

    CoordinateSystem createCoordinateSystem();

    Format createFormat();

    Templates createTemplates() throws F1Exception;

    com.f1j.mvc.UndoableEdit createUndoableEdit(String edit);

    /**
     * The axis is picked by its type plus an index among the axes of that type, the same pair
     * ChartModel's per-axis calls take.
     */
    Axis getAxisAPI(short type, int index) throws F1Exception;

    short getChartType();

    CompatibilityMode getCompatibilityMode();

    /**
     * The point index counts within the given series, so both must be in range.
     */
    DataPoint getDataPointAPI(int iSeries, int iPoint) throws F1Exception;

    DataSource getDataSource();

    CharBuffer getDefaultSeriesName(int index);

    ExtendedFeatures getExtendedFeatures();

    Format getFormat();

    Label getLabel();

    Legend getLegend();

    Legend getLegendAPI();

    LegendItem getLegendItemAPI(int itemID) throws F1Exception;

    /**
     * Takes the chart's lock for the calling thread; each call is ended by releaseLock.
     */
    void getLock();
    ModelSource getModelSource();

    void setModelSource(ModelSource modelSource);

    PivotGraph getPivotGraph();

    Plot getPlot();

    Plot getPlotAPI();

    PrintInfo getPrintInfo();

    Series getSeriesAPI(int seriesID) throws F1Exception;

    Series getSeriesAPI(String name) throws F1Exception;

    Title getTitle();

    Title getTitleAPI();

    TrendLine getTrendLineAPI(int seriesID, int lineID) throws F1Exception;

    Rectangle getTwipsCoordinates();

    String[] getValueFormats(int index, BasicLocaleInfo desiredLocale);

    boolean hasDrawing();

    /**
     * Returns true if the calling thread holds the chart's lock.
     */
    boolean hasLock();
    void init(boolean bDefaults);

    void invalidate(boolean bReinit);

    boolean isAllowSelections();

    boolean isAntialiasing();

    boolean isAutoLayout();

    boolean isForceAutoLayout();

    boolean isOnScreenPainting();

    boolean isPivotFieldsDisplayed();

    boolean isPivotGraph();

    boolean isXValueScale();

    /**
     * Releases the chart's lock taken by getLock.
     */
    void releaseLock();

    void removeChartListener(ChartListener l);

    void removeViewListener(ViewListener l);

    void setAllowFontScale(boolean x);

    void setAllowSelections(boolean x);

    void setAntialiasing(boolean bAA);

    void setAutoLayout(boolean yn);

    void setChartType(short type, boolean updateData, boolean plotChange);

    void setForceAutoLayout(boolean forceAutoLayout);

    void setFormat(Format f) throws F1Exception;

    void setOnScreenPainting(boolean bOPaint);

    void setTwipsDimensions(int width, int height);

    /**
     * The method returns nothing, so m receives the converted rectangle.
     */
    void twipsToModelCoordinates(Rectangle twips, Rectangle m);

    boolean usesAxes();

    boolean usesAxesPolar();

    /**
     * A category scale holds this setting in m_bCrossBetween, which its init sets to true.
     */
    boolean usesCrossBetween();

    boolean usesDataLabelLines();

    boolean usesScaleType();

    boolean usesSizeValues();

    short validateData();
}
