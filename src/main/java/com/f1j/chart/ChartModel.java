package com.f1j.chart;

import com.f1j.drawing.DrawingModel;
import com.f1j.office.CompatibilityMode;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.UnsupportedFeatureException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The chart model API: the chart, its selection and the format and data of its parts, as an
 * application sees them. Most calls act on the current selection or on a part given by index.
 */
public interface ChartModel {

    /**
     * Add a chart listener to the chart model.
     * 
     * @param listener
     *            the listener.
     */
    void addChartListener(ChartListener listener);

    /**
     * Add a view listener to the chart model.
     * 
     * @param listener
     *            the listener.
     */
    void addViewListener(ViewListener listener);

    /**
     * Add a trend line to the series which is selected.
     * 
     * @return the index of the trend line just added.
     * @throws F1Exception
     *             if no series is selected.
     */
    int addTrendLine() throws F1Exception;

    /**
     * Add a trend line to the series specified by <code>seriesIndex</code>.
     * 
     * @param seriesIndex
     *            the index of the series to be acted upon.
     * @return the index of the trend line just added.
     * @see com.f1j.chart.ChartModel#addTrendLine()
     * @throws F1Exception
     *             if the specified series index is invalid.
     */
    int addTrendLine(int seriesIndex) throws F1Exception;

    void applyTemplate(Template template) throws F1Exception;

    /**
     * Builds a model around a clone of this chart. See the note inside about locking and the
     * missing view.
     */
    ChartModel cloneWithModelSource();

    /**
     * Deletes whatever is currently selected. Only an empty selection is refused.
     */
    void delete() throws F1Exception;

    /**
     * Creates a format through the chart; this method attaches it to nothing.
     */
    Format createFormat();

    CoordinateSystem createCoordinateSystem();

    com.f1j.mvc.UndoableEdit createUndoableEdit(String type);

    void fireUndoableEdit(com.f1j.mvc.UndoableEdit edit);

    boolean wantsUndoableEdit();

    /**
     * Returns the view, creating a stub view if none has been set.
     */
    View getChartView();

    /**
     * Return the 3D number of sides of the currently selected series.
     * 
     * @return number of sides
     * @throws F1Exception
     *             if no series is selected.
     * @see com.f1j.chart.Series#getNumSides()
     */
    int get3DSeriesNumSides() throws F1Exception;

    /**
     * Return the 3D number of sides of the specified series.
     * 
     * @return number of sides
     * @throws F1Exception
     * @see com.f1j.chart.Series#getNumSides()
     */
    int get3DSeriesNumSides(int seriesIndex) throws F1Exception;

    /**
     * Return the 3D top ratio of the currently selected series.
     * 
     * @return 3D top ratio of currently selected series
     * @throws F1Exception
     *             if no series is selected.
     */
    int get3DSeriesTopRatio() throws F1Exception;

    /**
     * Returns the 3D top ratio of the specified series.
     * 
     * @return 3D top ratio of specified series
     * @throws F1Exception
     */
    int get3DSeriesTopRatio(int seriesIndex) throws F1Exception;

    /**
     * Explicit axis type and index work without any selection. A bad pair is reported by the
     * chart's axis lookup.
     */
    Format getAxisFormat(short axisType, int axisIndex) throws F1Exception;

    /**
     * Return the base unit of the scale of selected axis or scale.
     * 
     * @return short
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#getBaseUnit()
     */
    short getAxisScaleUnit() throws F1Exception;

    /**
     * Return the base unit of the scale of the specified axis.
     * 
     * @throws F1Exception
     * @see com.f1j.chart.Scale#getBaseUnit()
     */
    short getAxisScaleUnit(short axisType, int axisIndex) throws F1Exception;

    /**
     * Return the base unit interval of the dates or categories that are
     * grouped.
     * 
     * @return base unit interval
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#getBaseUnitInterval()
     */
    int getAxisScaleUnitInterval() throws F1Exception;

    /**
     * Explicit-axis counterpart of the selection-based getter above; no selection is needed.
     */
    int getAxisScaleUnitInterval(short axisType, int axisIndex) throws F1Exception;

    /**
     * Returns the major unit type for the scale of the selection, which is
     * either a scale or axis.
     * 
     * @return major unit type
     * @throws F1Exception
     */
    short getAxisScaleMajorUnitType() throws F1Exception;

    /**
     * Returns the major unit interval for the scale of the selection, which is
     * either a scale or axis.
     * 
     * @return major unit interval
     * @throws F1Exception
     */
    int getAxisScaleMajorUnitInterval() throws F1Exception;

    /**
     * Determine whether the base unit of the scale of selected axis or scale is
     * set automatically.
     * 
     * @return <code>true</code> if the base unit of the scale of selected axis
     *         or scale is set automatically, <code>false</code> otherwise.
     * @throws F1Exception
     *             if no selection.
     * @see com.f1j.chart.Scale#isAutoBaseUnit()
     */
    boolean isAxisScaleAutoBaseUnit() throws F1Exception;

    /**
     * Requires an axis selection; the scale is taken from that axis.
     */
    void setAxisScaleAutoBaseUnit(boolean set) throws F1Exception;

    /**
     * Requires an axis selection; the scale is taken from that axis.
     */
    void setAxisScaleMajorUnitAndInterval(short majorUnitType, int majorUnitInterval) throws F1Exception;

    /**
     * Return the intersection of the scale of the selected axis or scale.
     * 
     * @return the intersection of the scale
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#getIntersection()
     */
    double getAxisScaleIntersection() throws F1Exception;

    double getAxisScaleIntersection(short axisType, int axisIndex) throws F1Exception;

    /**
     * Return the length ratio of the selected axis.
     * 
     * @return length ratio of the axis
     * @throws F1Exception
     *             if not the scale or axis or if no selection.
     * @see com.f1j.chart.Axis#getLengthRatio()
     */
    int getAxisLengthRatio() throws F1Exception;

    int getAxisLengthRatio(short axisType, int axisIndex) throws F1Exception;

    /**
     * Return the major unit of the scale of selected axis or scale.
     * 
     * @return the major unit of the scale of selected axis or scale
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#getMajorUnit()
     */
    double getAxisScaleMajorUnit() throws F1Exception;

    double getAxisScaleMajorUnit(short axisType, int axisIndex) throws F1Exception;

    /**
     * Return the maximum of the scale of selected axis or scale.
     * 
     * @return maximum of the scale of selected axis or scale
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#getMaximum()
     */
    double getAxisScaleMaximum() throws F1Exception;

    double getAxisScaleMaximum(short axisType, int axisIndex) throws F1Exception;

    /**
     * Return the minimum of the scale of selected axis or scale.
     * 
     * @return minimum of the scale of selected axis or scale
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#getMinimum()
     */
    double getAxisScaleMinimum() throws F1Exception;

    double getAxisScaleMinimum(short axisType, int axisIndex) throws F1Exception;

    /**
     * Return the minor unit of the scale of selected axis or scale.
     * 
     * @return minor unit
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#getMinorUnit()
     */
    double getAxisScaleMinorUnit() throws F1Exception;

    double getAxisScaleMinorUnit(short axisType, int axisIndex) throws F1Exception;

    /**
     * Returns the type of the scale of the selected axis or scale.
     * 
     * @return type of scale
     * @throws F1Exception
     *             if no selection.
     * @see com.f1j.chart.Scale#getType()
     */
    short getAxisScaleType() throws F1Exception;

    short getAxisScaleType(short axisType, int axisIndex) throws F1Exception;

    /**
     * Returns the format of the title of the axis.
     * 
     * @param axisType
     *            the type of the axis
     * @param axisIndex
     *            index of the axis of the specified type to act on
     * @return format of the title
     * @throws F1Exception
     *             if axis can't be specified precisely.
     * @see com.f1j.chart.Axis#getTitle()
     * @see com.f1j.chart.Title#getFormat()
     */
    Format getAxisTitleFormat(short axisType, int axisIndex) throws F1Exception;

    /**
     * Returns the type of the currently selected axis.
     * 
     * @return type of the axis
     * @throws F1Exception
     *             if no selection.
     * @see com.f1j.chart.Axis#getType()
     */
    short getAxisType() throws F1Exception;

    /**
     * Returns the bar gap ratio of the plot.
     * 
     * @return bar gap ratio of the plot.
     * @see com.f1j.chart.Plot#getBarGapRatio()
     */
    int getBarGapRatio();

    /**
     * Returns the bar gap ratio between the categories of the plot.
     * 
     * @return bar gap ratio between the categories of the plot.
     * @see com.f1j.chart.Plot#getXGapRatio()
     */
    int getBarGapRatioBetweenCategories();

    /**
     * Returns the bubble size of the plot.
     * 
     * @return bubble size of the plot.
     * @see com.f1j.chart.Plot#getBubbleSize()
     */
    int getBubbleSize();

    /**
     * Returns the chart.
     * 
     * @return chart
     */
    Chart getChart();

    /**
     * Returns the format of the chart.
     * 
     * @return format of the chart
     * @see com.f1j.chart.Format
     */
    Format getChartFormat();

    /**
     * Get the plot group of the selected series or of the series of the
     * selected data point.
     * 
     * @return plot group
     * @throws F1Exception
     *             if neither a series nor a data point is selected.
     * @see com.f1j.chart.PlotGroup
     */
    ChartGroup getChartGroup() throws F1Exception;

    /**
     * Returns the plot group of the specified series.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @return plot group
     * @throws F1Exception
     *             if seriesIndex is out of range.
     * @see com.f1j.chart.PlotGroup
     */
    ChartGroup getChartGroup(int seriesIndex) throws F1Exception;

    /**
     * Returns the 3D view related information of the plot.
     * 
     * @return 3D view related information of the plot
     * @see com.f1j.chart.Threed
     */
    ChartModel3D getChartModel3D();

    /**
     * Return the chart model link held by the model source.
     * 
     * @return the chart model link of the model source.
     */
    Object getChartModelLink();

    /**
     * Returns the format of the title of the chart.
     * 
     * @return the format of the title of the chart
     * @see com.f1j.chart.Title#getFormat()
     * @see com.f1j.chart.Format
     */
    Format getChartTitleFormat();

    /**
     * Return the chart type.
     * 
     * @return the chart type
     * @see #setChartType(short)
     */
    short getChartType();

    /**
     * The series-wide data label is used, not the label of any single point.
     */
    Format getDataLabelFormat(int seriesIndex) throws F1Exception;

    /**
     * The point's own data label is used, resolved through the data point lookup.
     */
    Format getDataLabelFormat(int seriesIndex, int pointIndex) throws F1Exception;

    /**
     * Reads the plot-wide data label lines. No selection is involved.
     */
    Format getDataLabelLinesFormat();

    /**
     * Accepts either of the two data label selection codes.
     */
    String getDataLabelText() throws F1Exception;

    String getDataLabelText(int seriesIndex, int pointIndex) throws F1Exception;

    int getDataPointCount() throws F1Exception;

    /**
     * Resolves the series by index; no selection is needed.
     */
    int getDataPointCount(int seriesIndex) throws F1Exception;

    /**
     * Requires a data point selection.
     */
    int getDataPointExplosion() throws F1Exception;

    int getDataPointExplosion(int seriesIndex, int pointIndex) throws F1Exception;

    Format getDataPointFormat(int seriesIndex, int pointIndex) throws F1Exception;

    /**
     * The series is looked up by name rather than by index.
     */
    String[] getDataPointNames(String seriesName) throws F1Exception;

    DataSource getDataSource();

    ModelSource getModelSource();

    int getDoughnutPercent();

    /**
     * Returns the down bars format of the first stock plot group, or a new
     * format if there is none.
     */
    Format getDownBarsFormat();

    DrawingModel getDrawing();

    Format getDropLinesFormat();

    /**
     * This uses the untyped check, so an error bar itself must be selected. Unlike the typed
     * overloads, a series selection does not count here.
     */
    short getErrorBarsType() throws F1Exception;

    /**
     * Either an error bar or a series selection will do; see checkErrorBarsSelection(short).
     */
    short getErrorBarsSource(short errorBarsType) throws F1Exception;

    /**
     * Either an error bar or a series selection will do; see checkErrorBarsSelection(short).
     */
    double getErrorBarsValue(short errorBarsType) throws F1Exception;

    Format getHighLowLinesFormat();

    void getLock();

    Format getLegendFormat();

    Format getLegendItemFormat(int itemIndex) throws F1Exception;

    String[] getLegendNames();

    short getLegendPlacement();

    int getAxisScaleMajorDivisions() throws F1Exception;

    int getAxisScaleMajorDivisions(short axisType, int axisIndex) throws F1Exception;

    Format getMajorGridFormat(short axisType, int axisIndex) throws F1Exception;

    /**
     * Not implemented.
     * 
     * @throws UnsupportedFeatureException
     *             always.
     */
    int getMajorTickLength() throws UnsupportedFeatureException;

    /**
     * Not implemented.
     * 
     * @throws UnsupportedFeatureException
     *             always.
     */
    int getMajorTickLength(short axisType, int axisIndex) throws UnsupportedFeatureException;

    short getMajorTickStyle() throws F1Exception;

    short getMajorTickStyle(short axisType, int axisIndex) throws F1Exception;

    int getAxisScaleMinorDivisions() throws F1Exception;

    int getAxisScaleMinorDivisions(short axisType, int axisIndex) throws F1Exception;

    Format getMinorGridFormat(short axisType, int axisIndex) throws F1Exception;

    /**
     * Not implemented.
     * 
     * @throws UnsupportedFeatureException
     *             always.
     */
    int getMinorTickLength() throws UnsupportedFeatureException;

    /**
     * Not implemented.
     * 
     * @throws UnsupportedFeatureException
     *             always.
     */
    int getMinorTickLength(short axisType, int axisIndex) throws UnsupportedFeatureException;

    short getMinorTickStyle() throws F1Exception;

    short getMinorTickStyle(short axisType, int axisIndex) throws F1Exception;

    short getPlotEmptyValuesType();

    Format getPlotFormat();

    double getPrintBottomMargin();

    double getPrintLeftMargin();

    short getPrintPaperSize();

    double getPrintRightMargin();

    int getPrintScale();

    short getPrintSize();

    double getPrintTopMargin();

    /**
     * Returns the current selection of the chart.
     * 
     * @return a <code>Selection</code> object.
     * @see Selection
     */
    Selection getSelection();

    /**
     * Return the format of the currently selected entity of the chart.
     * 
     * @return format of the currently selected entity of the chart
     * @throws F1Exception
     *             if no selection or selection does not have a format
     * @see com.f1j.chart.Format
     */
    Format getSelectionFormat() throws F1Exception;

    /**
     * Returns the number of series in the plot.
     * 
     * @return the number of series in the plot.
     * @see com.f1j.chart.Plot#getSeriesCount()
     */
    int getSeriesCount();

    /**
     * Return how much the plot will explode out from the center when
     * exploding all points.
     * 
     * @return explosion degree.
     * @see com.f1j.chart.Plot#getExplosion()
     */
    int getExplosion();

    /**
     * Returns the format of the specified series.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @return format of the specified series
     * @throws F1Exception
     *             if seriesIndex is over limit of the series.
     * @see com.f1j.chart.Series#getFormat()
     * @see com.f1j.chart.Format
     */
    Format getSeriesFormat(int seriesIndex) throws F1Exception;

    /**
     * Returns the index of the series in the currently selected series,
     * data point, or trend line.
     * 
     * @return index
     * @throws F1Exception
     *             if no selection
     */
    int getSeriesIndex() throws F1Exception;

    /**
     * Returns the index of currently selected data point
     * 
     * @return index
     * @throws F1Exception
     *             if no selection
     */
    int getDataPointIndex() throws F1Exception;

    /**
     * Returns the format of the series lines of the first plot group, or a
     * new format if there is none.
     * 
     * @return format of the series lines
     * @see com.f1j.chart.PlotGroup#getSeriesLines()
     * @see com.f1j.chart.Format
     */
    Format getSeriesLinesFormat();

    /**
     * Returns the series name of the specified series.
     * 
     * @return the series name of the specified series
     * @throws F1Exception
     *             if seriesIndex is over limit of the series.
     */
    String getSeriesName(int seriesIndex) throws F1Exception;

    /**
     * Returns all the series names of the plot.
     * 
     * @return the array of series names of the plot.
     * @see com.f1j.chart.Plot#getSeriesNames()
     */
    String[] getSeriesNames();

    /**
     * Return the series number for this series which specifies the order in
     * which the series will be displayed on the chart
     * 
     * @return the series number
     * @throws F1Exception
     *             if no selection or selection is not a series
     * @see com.f1j.chart.Series#getDisplayOrder()
     */
    int getSeriesDisplayOrder() throws F1Exception;

    /**
     * Return the series number for this series which specifies the order in
     * which the series will be displayed on the chart
     * 
     * @return the series number
     * @throws F1Exception
     *             if seriesIndex is bad
     * @see com.f1j.chart.Series#getDisplayOrder()
     * @see #setSeriesDisplayOrder(int,int)
     */
    int getSeriesDisplayOrder(int seriesIndex) throws F1Exception;

    /**
     * Returns the series type of the currently selected object.
     * 
     * @return series type
     * @throws F1Exception
     *             if the currently selected object is not a series, data point,
     *             or data label.
     * @see com.f1j.chart.Series#getType()
     */
    short getSeriesType() throws F1Exception;

    /**
     * Returns the series type of the specified series.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @return series type
     * @throws F1Exception
     *             if seriesIndex is over limit of the series.
     * @see com.f1j.chart.Series#getType()
     */
    short getSeriesType(int seriesIndex) throws F1Exception;

    /**
     * Returns the index of the y axis of the selected series.
     * 
     * @return number of the y axis
     * @throws F1Exception
     *             if no series is selected.
     */
    int getSeriesYAxisIndex() throws F1Exception;

    /**
     * Returns the index of the y axis in respect to the specified series.
     * 
     * @return number of the y axis
     * @throws F1Exception
     * 
     */
    int getSeriesYAxisIndex(int seriesIndex) throws F1Exception;

    /**
     * Returns start angle of the plot for applicable chart type.
     * 
     * @return start angle of the plot.
     * @see com.f1j.chart.Plot#getStartAngle()
     */
    int getStartAngle();

    /**
     * Return the tick frequency of the selected scale.
     * 
     * @return the tick frequency of the selected scale
     * @see com.f1j.chart.Scale#getTickFrequency()
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     */
    int getAxisScaleTickFrequency() throws F1Exception;

    int getAxisScaleTickFrequency(short axisType, int axisIndex) throws F1Exception;

    /**
     * Returns the tick label frequency of the selected scale.
     * 
     * @return the tick label frequency of the selected scale
     * @see com.f1j.chart.Scale#getLabelFrequency()
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     */
    int getAxisScaleTickLabelFrequency() throws F1Exception;

    int getAxisScaleTickLabelFrequency(short axisType, int axisIndex) throws F1Exception;

    /**
     * Return the template API reference to this chart.
     * 
     * @return templates API.
     * @see Templates
     */
    Templates getTemplates() throws F1Exception;

    /**
     * Returns the tick label position of the selected axis.
     * 
     * @return the tick label position of the selected axis
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Tick#getLabelPosition()
     * @see com.f1j.chart.Tick#setLabelPosition(short)
     */
    short getTickLabelPosition() throws F1Exception;

    short getTickLabelPosition(short axisType, int axisIndex) throws F1Exception;

    /**
     * Returns the number of trend lines of the selected series.
     * 
     * @return number of trend lines.
     * @throws F1Exception
     *             if no series is selected.
     * @see #getTrendLineCount(int)
     */
    int getTrendLineCount() throws F1Exception;

    /**
     * Returns the number of trend lines.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @return number of trend lines
     * @throws F1Exception
     *             if the specified series index is invalid
     */
    int getTrendLineCount(int seriesIndex) throws F1Exception;

    /**
     * Return the number of periods to forecast the trend line backward.
     * 
     * @return number of periods to forecast backward.
     * @throws F1Exception
     * @see com.f1j.chart.TrendLine#getForecastBackward()
     */
    double getTrendLineForecastBackward() throws F1Exception;

    /**
     * Returns the number of periods to forecast the specified trend line
     * backward.
     */
    double getTrendLineForecastBackward(int seriesIndex, int lineIndex) throws F1Exception;

    /**
     * Return the number of periods to forecast the trend line forward.
     * 
     * @return number of periods to forecast forward.
     * @throws F1Exception
     * @see com.f1j.chart.TrendLine#getForecastForward()
     */
    double getTrendLineForecastForward() throws F1Exception;

    double getTrendLineForecastForward(int seriesIndex, int lineIndex) throws F1Exception;

    /**
     * Returns the format of the specified trend line.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param lineIndex
     *            the index of the trend line in a trend line list of the series
     * @return format of the specified trend line
     * @throws F1Exception
     *             if the specified series or line index is invalid
     * @see com.f1j.chart.TrendLine#getFormat()
     * @see com.f1j.chart.Format
     */
    Format getTrendLineFormat(int seriesIndex, int lineIndex) throws F1Exception;

    /**
     * Returns the intercept value of the trend line.
     * 
     * @return the intercept value of the trend line.
     * @throws F1Exception
     *             if the currently selected object is not a trend line.
     * @see com.f1j.chart.TrendLine#getIntercept()
     */
    double getTrendLineIntercept() throws F1Exception;

    double getTrendLineIntercept(int seriesIndex, int lineIndex) throws F1Exception;

    /**
     * Returns the order of the trend line.
     * 
     * @return order of the trend line.
     * @throws F1Exception
     *             if the currently selected object is not a trend line.
     * @see com.f1j.chart.TrendLine#getOrder()
     */
    int getTrendLineOrder() throws F1Exception;

    /**
     * Returns the order of the specified trend line of the specified series.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param lineIndex
     *            the index of a trend line in series's child trend line list
     * @return order of the trend line
     * @throws F1Exception
     *             if the specified series or line index is invalid
     */
    int getTrendLineOrder(int seriesIndex, int lineIndex) throws F1Exception;

    /**
     * Returns the period that a trend line is drawn over.
     * 
     * @return period of the trend line
     * @throws F1Exception
     *             if the currently selected object is not a trend line.
     * @see com.f1j.chart.TrendLine#getPeriod()
     */
    int getTrendLinePeriod() throws F1Exception;

    int getTrendLinePeriod(int seriesIndex, int lineIndex) throws F1Exception;

    /**
     * Returns the name of the trend line.
     * 
     * @return name of the trend line
     * @throws F1Exception
     *             if no trend line is selected.
     * @see com.f1j.chart.TrendLine#getName()
     */
    String getTrendLineText() throws F1Exception;

    /**
     * Returns the name of the specified trend line.
     * 
     * @param seriesIndex
     *            the index of the series
     * @param lineIndex
     *            the index of the trend line in the specified series
     * @return name of the specified trend line
     * @throws F1Exception
     *             if seriesIndex is out of range.
     * @see com.f1j.chart.TrendLine#getName()
     */
    String getTrendLineText(int seriesIndex, int lineIndex) throws F1Exception;

    /**
     * Returns the type of a trend line.
     * 
     * @return trend line type
     * @throws F1Exception
     *             if the currently selected object is not a trend line.
     * @see com.f1j.chart.TrendLine#getType()
     */
    short getTrendLineType() throws F1Exception;

    /**
     * Returns the type of the specified trend line.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param lineIndex
     *            the index of the trend line in the series
     * @return type of the specified trend line
     * @throws F1Exception
     *             if the specified series or line index is invalid
     * @see com.f1j.chart.TrendLine#getType()
     */
    short getTrendLineType(int seriesIndex, int lineIndex) throws F1Exception;

    UIHelper getUIHelper();

    Format getUpBarsFormat();

    /**
     * Return the number of value axes.
     * 
     * @see #setYAxisCount(int)
     * @see com.f1j.chart.Plot#getYAxisCount()
     */
    int getYAxisCount();

    /**
     * Returns value cell formats of the given type.
     * 
     * @param type
     *            value type
     * @param localeInfo
     *            locale to use for the formats.
     * @see #setChartWizardFormat(int)
     */
    String[] getValueFormats(int type, BasicLocaleInfo localeInfo);

    /**
     * Find out whether the chart has a drawing object currently assigned to it.
     * 
     * @see com.f1j.chart.Chart#hasDrawing()
     */
    boolean hasDrawing();

    /**
     * Initializes the chart and invalidates it.
     */
    void initChart();

    /**
     * Return whether the plot will actually be displayed three dimensionally.
     * 
     * @see com.f1j.chart.Plot#do3Dimensional()
     */
    boolean do3Dimensional();

    /**
     * Return whether the plot will have a three dimensional display. This method
     * simply reports the stored value of the set3Dimensional() method.
     * 
     * @see com.f1j.chart.Plot#is3Dimensional()
     */
    boolean is3Dimensional();

    /**
     * Determines whether selections are allowed for the chart.
     * 
     * @return <code>true</code> if the selections of objects are allowed for
     *         this chart.
     * @see #setAllowSelections(boolean)
     */
    boolean isAllowSelections();

    /**
     * Returns the antialiasing setting of this chart.
     * 
     * @return the antialiasing setting of this chart
     * @see #setAntialiasing(boolean)
     */
    boolean isAntialiasing();

    /**
     * Are there any data points currently exploded?
     * 
     * @return true if data points currently exploded.
     * @see com.f1j.chart.Plot#isAnyExploded()
     */
    boolean isAnyExploded();

    /**
     * Determines whether automatic layout is currently in effect for this
     * chart.
     * 
     * @return <code>true</code> if the chart is set for automatic layout.
     * @see #setAutomaticLayout(boolean)
     */
    boolean isAutomaticLayout();

    /**
     * Returns whether the adjacent tick labels are shown for the selected axis.
     * 
     * @return whether the adjacent tick labels are shown for the selected axis
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Axis#isShowAdjacent()
     */
    boolean isAxisAdjacentVisible() throws F1Exception;

    boolean isAxisAdjacentVisible(short axisType, int axisIndex) throws F1Exception;

    /**
     * Returns if automatic intersection is used for a scale of the selected
     * axis.
     * 
     * @return <code>true</code> if automatic intersection is used for a scale
     *         of the selected axis, <code>false</code> otherwise
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#isAutoIntersection()
     */
    boolean isAxisScaleAutomaticIntersection() throws F1Exception;

    boolean isAxisScaleAutomaticIntersection(short axisType, int axisIndex) throws F1Exception;

    boolean isAxisScaleCrossBetween() throws F1Exception;

    boolean isAxisScaleCrossBetween(short axisType, int axisIndex) throws F1Exception;

    /**
     * Returns the cross-max setting of the selected scale.
     * 
     * @return the cross-max setting of the selected scale.
     * @see #setAxisScaleCrossMax(boolean)
     * @see com.f1j.chart.Scale#isCrossMax()
     */
    boolean isAxisScaleCrossMax() throws F1Exception;

    boolean isAxisScaleCrossMax(short axisType, int axisIndex) throws F1Exception;

    /**
     * Determines whether the selected scale uses multiple levels.
     * 
     * @return <code>true</code> if the scale uses multiple levels.
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     */
    boolean isAxisScaleMultipleLevels() throws F1Exception;

    boolean isAxisScaleReversed() throws F1Exception;

    boolean isAxisScaleReversed(short axisType, int axisIndex) throws F1Exception;

    /**
     * Returns whether we are using automatic scaling.
     * 
     * @return whether we are using automatic scaling
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#isAutomatic()
     */
    boolean isAxisScaleAutomatic() throws F1Exception;

    boolean isAxisScaleAutomatic(short axisType, int axisIndex) throws F1Exception;

    /**
     * Determines whether the tick label frequency is calculated automatically.
     * 
     * @return <code>true</code> if the tick label frequency is calculated
     *         automatically.
     * @see #setAxisScaleTickLabelFrequency(int,boolean)
     */
    boolean isAxisScaleAutoTickLabelFrequency() throws F1Exception;

    /**
     * Returns whether major unit is set automatically.
     * 
     * @return whether major unit is set automatically.
     * @throws F1Exception
     *             if not the scale or axis or if no selection.
     * @see com.f1j.chart.Scale#isAutoMajorUnit()
     */
    boolean isAxisScaleAutoMajorUnit() throws F1Exception;

    boolean isAxisScaleAutoMajorUnit(short axisType, int axisIndex) throws F1Exception;

    /**
     * Returns whether the maximum value is set automatically.
     * 
     * @return <code>true</code> if the maximum value is set automatically.
     * @see com.f1j.chart.Scale#isAutoMaximum()
     */
    boolean isAxisScaleAutoMaximum() throws F1Exception;

    boolean isAxisScaleAutoMaximum(short axisType, int axisIndex) throws F1Exception;

    /**
     * Determines whether the minimum value is set automatically.
     * 
     * @return <code>true</code> if the minimum value is set automatically.
     * @see #setAxisScaleAutoMinimum(boolean)
     * @see com.f1j.chart.Scale#isAutoMinimum()
     */
    boolean isAxisScaleAutoMinimum() throws F1Exception;

    /**
     * Determines whether the minimum value of the specified axis scale is set
     * automatically.
     * 
     * @return <code>true</code> if the minimum value is set automatically.
     * @see com.f1j.chart.Scale#isAutoMinimum()
     */
    boolean isAxisScaleAutoMinimum(short axisType, int axisIndex) throws F1Exception;

    /**
     * Returns whether the minor unit is set automatically.
     * 
     * @return whether minor unit is set automatically.
     * @see #setAxisScaleAutoMinorUnit(boolean)
     * @see com.f1j.chart.Scale#isAutoMinorUnit()
     */
    boolean isAxisScaleAutoMinorUnit() throws F1Exception;

    boolean isAxisScaleAutoMinorUnit(short axisType, int axisIndex) throws F1Exception;

    /**
     * Returns whether the currently selected axis is visible.
     * 
     * @return whether the currently selected axis is visible
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Axis#isVisible()
     */
    boolean isAxisVisible() throws F1Exception;

    boolean isAxisVisible(short axisType, int axisIndex) throws F1Exception;

    /**
     * Determines whether the text of the selected data label is set
     * automatically.
     * 
     * @return <code>true</code> if the text of the selected data label is set
     *         automatically.
     * @see com.f1j.chart.DataLabel.Style#isAutoText()
     */
    boolean isDataLabelAutomaticText() throws F1Exception;

    /**
     * Determines whether the text of the specified data label is set
     * automatically.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param pointIndex
     *            the index of data point position to act on
     * @return <code>true</code> if the text of the specified data label is set
     *         automatically.
     * @throws F1Exception
     *             if the specified series or point index is invalid
     */
    boolean isDataLabelAutomaticText(int seriesIndex, int pointIndex) throws F1Exception;

    /**
     * If true, data label lines will be displayed.
     * 
     * @return true if data label lines will be displayed.
     * @see com.f1j.chart.Plot#getDataLabelLines()
     * @see com.f1j.chart.Line#isVisible()
     */
    boolean isDataLabelLinesVisible();

    boolean isDropLinesVisible();

    /**
     * Returns whether T or flat top error bar is used.
     * 
     * @return <code>true</code> if T error bar is used, <code>false</code>
     *         if flat top.
     * @throws F1Exception
     *             if not an error bar or if no selection
     * @see com.f1j.chart.ErrorBar#isTeeTop()
     */
    boolean isErrorBarsTeeTop(short errorBarsType) throws F1Exception;

    /**
     * Either an error bar or a series selection will do; see checkErrorBarsSelection(short).
     */
    boolean isErrorBarsVisible(short errorBarsType) throws F1Exception;

    /**
     * Finds out whether high-low lines are shown for the first stock plot
     * group.
     * 
     * @see #setHighLowLinesVisible(boolean)
     */
    boolean isHighLowLinesVisible();

    /**
     * Returns whether the invert on negative option for the series or data
     * points is on or off.
     * 
     * @return <code>true</code> if the invert on negative option for the
     *         series or data points is on.
     * @throws F1Exception
     *             if there is no selection.
     * @see com.f1j.chart.Series#isInvertNegative()
     * @see #setInvertNegative(boolean)
     */
    boolean isInvertNegative() throws F1Exception;

    /**
     * Return the invert on negative option for the series specified by
     * <code>seriesIndex</code>.
     * 
     * @return <code>true</code> if the invert on negative option for the
     *         series is on.
     * @see com.f1j.chart.Series#isInvertNegative()
     * @see #setInvertNegative(int, boolean)
     */
    boolean isInvertNegative(int seriesIndex) throws F1Exception;

    /**
     * Returns the invert on negative option for the point specified by
     * <code>seriesIndex</code> and <code>pointIndex</code>.
     * 
     * @return <code>true</code> if the invert on negative option for the
     *         point is on.
     * @see #setInvertNegative(int, int, boolean)
     */
    boolean isInvertNegative(int seriesIndex, int pointIndex) throws F1Exception;

    /**
     * Return whether the legend is shown on the chart.
     * 
     * @see #setLegendVisible(boolean)
     */
    boolean isLegendVisible();

    /**
     * Returns whether the selected scale uses logarithmic mode.
     * 
     * @return whether the selected scale uses logarithmic mode.
     * @throws F1Exception
     *             if not the scale or axis or if no selection.
     * @see com.f1j.chart.Scale#isLogarithmic()
     */
    boolean isAxisScaleLogarithmic() throws F1Exception;

    boolean isAxisScaleLogarithmic(short axisType, int axisIndex) throws F1Exception;

    /**
     * Returns whether the selected axis's major grid is visible.
     * 
     * @return <code>true</code> if the selected axis's major grid is visible.
     * @throws F1Exception
     *             if not the scale or axis or if no selection.
     * @see com.f1j.chart.Line#isVisible()
     */
    boolean isMajorGridVisible() throws F1Exception;

    /**
     * Returns whether the specified axis's major grid is visible.
     * 
     * @param axisType
     *            specify the axis type
     * @param axisIndex
     *            specify the index of the axis type
     * @return <code>true</code> if the specified axis's major grid is visible.
     * @see com.f1j.chart.Line#isVisible()
     */
    boolean isMajorGridVisible(short axisType, int axisIndex) throws F1Exception;

    /**
     * Gets whether the minor grid is visible for the selected axis.
     * 
     * @return whether the minor grid is visible for the selected axis.
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Axis#getMinorGrid()
     * @see com.f1j.chart.Line#isVisible()
     */
    boolean isMinorGridVisible() throws F1Exception;

    boolean isMinorGridVisible(short axisType, int axisIndex) throws F1Exception;

    /**
     * Returns whether the chart repaints immediately after each modification
     * of the chart object.
     * 
     * @return <code>true</code> if the chart repaints immediately after each
     *         modification of the chart object.
     * @see #setOnScreenPainting(boolean)
     */
    boolean isOnScreenPainting();

    boolean isOpenCloseBarsVisible();

    /**
     * Returns whether pie slices are weighted.
     * 
     * @see com.f1j.chart.Plot#isPieWeighting()
     */
    boolean isPiesWeighted();

    /**
     * Whether this chart shows as a pivot graph.
     * 
     * @return whether this chart shows as a pivot graph.
     */
    boolean isPivotGraph();

    /**
     * Returns whether this plot's points stack on top of each other.
     * 
     * @return <code>true</code> if this plot stacks its points on top of each
     *         other.
     * @see com.f1j.chart.Plot#isStacked()
     * @see #setPlotStacked(boolean)
     */
    boolean isPlotStacked();

    /**
     * Returns whether the plot stack uses percent.
     * 
     * @return <code>true</code> if the plot stack uses percent.
     * @see com.f1j.chart.Plot#isPercent()
     * @see #setPlotPercent(boolean)
     */
    boolean isPlotPercent();

    boolean isPlotVisibleValuesOnly();

    /**
     * Returns whether to print the chart centered horizontally.
     * 
     * @return <code>true</code> if the chart is printed centered
     *         horizontally.
     * @see #setPrintHCenter(boolean)
     * @see com.f1j.chart.PrintInfo#isHCenter()
     */
    boolean isPrintHCenter();

    /**
     * Returns whether to print in landscape orientation.
     * 
     * @return <code>true</code> Print pages using landscape orientation.
     * @see #setPrintLandscape(boolean)
     * @see com.f1j.chart.PrintInfo#isLandscape()
     */
    boolean isPrintLandscape();

    /**
     * Whether the printer should print the chart using no color.
     * 
     * @return <code>true</code> no color will be used.
     * @see #setPrintNoColor(boolean)
     * @see com.f1j.chart.PrintInfo#isNoColor()
     */
    boolean isPrintNoColor();

    /**
     * Returns whether to print the chart centered vertically.
     * 
     * @return <code>true</code> if the chart is printed centered vertically.
     * @see #setPrintVCenter(boolean)
     * @see com.f1j.chart.PrintInfo#isVCenter()
     */
    boolean isPrintVCenter();

    /**
     * Gets the draw as line status of the currently selected series.
     * 
     * @return the draw as line status of the currently selected series.
     * @throws F1Exception
     *             if no series is selected.
     * @see com.f1j.chart.Series#isBarAsLine()
     */
    boolean isSeriesDrawBarsAsLines() throws F1Exception;

    /**
     * Returns the draw as line status for the specified series's bars.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @return the draw as line status of the specified series.
     * @throws F1Exception
     *             if seriesIndex is over limit of the series.
     * @see com.f1j.chart.Series#isBarAsLine()
     * @see #setSeriesDrawBarsAsLines(int,boolean)
     */
    boolean isSeriesDrawBarsAsLines(int seriesIndex) throws F1Exception;

    /**
     * Returns whether the size value is calculated relative to the window size.
     * 
     * @return <code>true</code> if the size value is calculated relative to
     *         the window size
     * @see #setSizeWithWindow(boolean)
     * @see com.f1j.chart.ModelSource#isSizeWithWindow()
     */
    boolean isSizeWithWindow();

    /**
     * Returns whether the series lines of the first plot group are visible.
     * 
     * @return true if the series lines are visible
     */
    boolean isSeriesLinesVisible();

    /**
     * Returns whether the intercept value is calculated automatically for the
     * selected trend line.
     * 
     * @return <code>true</code> if the intercept is calculated automatically.
     * @throws F1Exception
     *             if no trend line is currently selected
     * @see com.f1j.chart.TrendLine#isAutoIntercept()
     */
    boolean isTrendLineAutomaticIntercept() throws F1Exception;

    /**
     * Whether the intercept value is calculated automatically for the
     * specified trend line.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param lineIndex
     *            the index of a trend line in series's child trend line list
     * @return <code>true</code> if the intercept is calculated automatically.
     * @throws F1Exception
     *             if the specified series or line index is invalid
     * @see com.f1j.chart.TrendLine#isAutoIntercept()
     */
    boolean isTrendLineAutomaticIntercept(int seriesIndex, int lineIndex) throws F1Exception;

    /**
     * Returns whether the text of a trend line is set automatically.
     * 
     * @return automatic text.
     * @throws F1Exception
     *             if the currently selected object is not a trend line.
     * @see com.f1j.chart.TrendLine#isAutoText()
     */
    boolean isTrendLineAutomaticText() throws F1Exception;

    /**
     * Returns whether the specified trend line's text is set automatically.
     * 
     * @param seriesIndex
     *            specify the series which the trend line belongs to
     * @param lineIndex
     *            specify the index of a trend line in series's child trend line
     *            list
     * @return automatic text.
     * @throws F1Exception
     *             if the specified series or line index is invalid
     * @see com.f1j.chart.TrendLine#isAutoText()
     */
    boolean isTrendLineAutomaticText(int seriesIndex, int lineIndex) throws F1Exception;

    /**
     * Whether a trend line's regression equation is shown on the chart.
     * 
     * @return <code>true</code> if a trend line's regression equation is
     *         shown on the chart.
     * @throws F1Exception
     *             if the currently selected object is not a trend line.
     * @see com.f1j.chart.TrendLine#isDisplayEquation()
     * @see #setTrendLineDisplayEquation(boolean)
     * @see #setTrendLineDisplayEquation(int, int, boolean)
     */
    boolean isTrendLineDisplayEquation() throws F1Exception;

    /**
     * Whether the regression equation for a trend line of the specified series
     * is displayed.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param lineIndex
     *            the index of a trend line in series's child trend line list
     * @return <code>true</code> if the regression equation for a trend line is
     *         displayed.
     * @throws F1Exception
     *             if the specified series or line index is invalid
     * @see com.f1j.chart.TrendLine#isDisplayEquation()
     * @see #setTrendLineDisplayEquation(boolean)
     * @see #setTrendLineDisplayEquation(int,int,boolean)
     */
    boolean isTrendLineDisplayEquation(int seriesIndex, int lineIndex) throws F1Exception;

    /**
     * Whether a trend line's R-Squared value is displayed on the chart.
     * 
     * @return the status of r-squared display
     * @throws F1Exception
     *             if the currently selected object is not a trend line.
     * @see com.f1j.chart.TrendLine#isDisplayRSquared()
     * @see #setTrendLineDisplayRSquared(boolean)
     * @see #setTrendLineDisplayRSquared(int, int, boolean)
     */
    boolean isTrendLineDisplayRSquared() throws F1Exception;

    /**
     * Returns whether the R-squared value is displayed for the specified
     * series trend line.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param lineIndex
     *            the index of a trend line in series's child trend line list
     * @return the status of r-squared display
     * @throws F1Exception
     *             if the specified series or line index is invalid
     * @see com.f1j.chart.TrendLine#isDisplayRSquared()
     * @see #setTrendLineDisplayRSquared(boolean)
     * @see #setTrendLineDisplayRSquared(int,int,boolean)
     */
    boolean isTrendLineDisplayRSquared(int seriesIndex, int lineIndex) throws F1Exception;

    /**
     * Returns whether series colors vary.
     * 
     * @return <code>true</code> when the series colors vary; otherwise
     *         <code>false</code>.
     * @see #setVarySeriesColors(boolean)
     * @see com.f1j.chart.Plot#isVaryColors()
     */
    boolean isVarySeriesColors();

    void releaseLock();

    /**
     * Read a chart from an XML document.
     * 
     * @param in
     *            a stream from which the XML will be read.
     * @return <code>0</code>.
     * @throws F1Exception
     *             if reading fails, or, unless debugging, if the data source
     *             of the chart does not accept data.
     */
    short read(InputStream in) throws F1Exception;

    /**
     * Remove a listener previously registered with a call to
     * {@link #addChartListener}.
     * 
     * @param listener
     *            the listener.
     */
    void removeChartListener(ChartListener listener);

    /**
     * Remove a listener previously registered with a call to
     * {@link #addViewListener}.
     * 
     * @param listener
     *            the listener.
     */
    void removeViewListener(ViewListener listener);

    /**
     * Delete the entry of currently selected object from the chart legend. The
     * currently selected object must be a legend entry.
     * 
     * @throws F1Exception
     *             if the currently selected object is not a legend entry.
     * @see #removeLegendItem(int)
     */
    void removeLegendItem() throws F1Exception;

    /**
     * Remove the entry of the specified legend items from the chart legend.
     * 
     * @param itemIndex
     *            the item index to act on
     * @throws F1Exception
     *             if itemIndex is invalid
     * @see #removeLegendItem()
     */
    void removeLegendItem(int itemIndex) throws F1Exception;

    /**
     * Delete the currently selected trend line.
     * 
     * @throws F1Exception
     *             if the currently selected object is not a trend line.
     * @see #removeTrendLine(int,int)
     */
    void removeTrendLine() throws F1Exception;

    /**
     * Delete the specified trend lines of the series which is selected.
     * 
     * @param lineIndex
     *            the index of the trend line in the trend line list
     * @throws F1Exception
     *             if the specified line index is invalid
     * @see #removeTrendLine()
     * @see #removeTrendLine(int, int)
     */
    void removeTrendLine(int lineIndex) throws F1Exception;

    /**
     * Delete the specified trend lines of the specified series.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param lineIndex
     *            the index of the trend line in the trend line list
     * @throws F1Exception
     *             if the specified series or line index is invalid
     */
    void removeTrendLine(int seriesIndex, int lineIndex) throws F1Exception;

    /**
     * Acts on the plot directly; no selection is needed.
     */
    void set3Dimensional(boolean bSet);

    /**
     * Set the 3D number of sides of the currently selected series.
     * 
     * @param numSides
     *            the number of series sides.
     * @throws F1Exception
     *             if numSides is invalid or no series is selected
     * @see com.f1j.chart.Series#setNumSides(int)
     * @see #get3DSeriesNumSides()
     */
    void set3DSeriesNumSides(int numSides) throws F1Exception;

    /**
     * Set the 3D number of sides of the specified series.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param numSides
     *            the number of series sides.
     * @throws F1Exception
     *             if numSides is invalid or seriesIndex is out of range
     * @see com.f1j.chart.Series#setNumSides(int)
     * @see #get3DSeriesNumSides(int)
     */
    void set3DSeriesNumSides(int seriesIndex, int numSides) throws F1Exception;

    /**
     * Sets the 3D top ratio of the currently selected series.
     * 
     * @param topRatio
     *            top ratio
     * @throws F1Exception
     *             if topRatio is invalid or no series is selected
     * @see com.f1j.chart.Series#setTopRatio(int)
     * @see #get3DSeriesTopRatio()
     */
    void set3DSeriesTopRatio(int topRatio) throws F1Exception;

    /**
     * Sets the 3D top ratio of the specified series.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param topRatio
     *            top ratio
     * @throws F1Exception
     *             if seriesIndex is out of range or topRatio is invalid
     * @see #set3DSeriesTopRatio(int)
     * @see #get3DSeriesTopRatio(int)
     */
    void set3DSeriesTopRatio(int seriesIndex, int topRatio) throws F1Exception;

    /**
     * Sets whether fonts may be scaled.
     * 
     * @param allow
     *            <code>true</code> to allow automatic scaling of fonts.
     */
    void setAllowFontScale(boolean allow);

    /**
     * Specify whether selections of the chart objects will be accepted.
     * 
     * @param allow
     *            <code>true</code> to allow selecting objects of the chart.
     * @see #isAllowSelections()
     */
    void setAllowSelections(boolean allow);

    /**
     * Specify whether anti-aliasing should be performed.
     * 
     * @param bool
     *            a new property for anti-aliasing
     * @see #isAntialiasing()
     */
    void setAntialiasing(boolean bool);

    /**
     * Specify whether the layout is done automatically.
     * 
     * @param bool
     *            <code>true</code> for automatic layout of the chart.
     * @see #isAutomaticLayout()
     */
    void setAutomaticLayout(boolean bool);

    /**
     * Determines whether the adjacent tick labels will be shown for the
     * selected axis.
     * 
     * @param bool
     *            <code>true</code> to show the adjacent tick labels.
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see #isAxisAdjacentVisible()
     */
    void setAxisAdjacentVisible(boolean bool) throws F1Exception;

    void setAxisAdjacentVisible(short axisType, int axisIndex, boolean bool) throws F1Exception;

    /**
     * Set the base unit and interval of the currently selected scale.
     * 
     * @param baseUnitType
     *            the base unit type
     * @param baseUnitInterval
     *            the base unit interval
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see Scale#setBaseUnitAndInterval(short, int)
     * @see #getAxisScaleUnit()
     * @see #getAxisScaleUnitInterval()
     */
    void setAxisScaleUnitAndInterval(short baseUnitType, int baseUnitInterval) throws F1Exception;

    /**
     * Set the base unit and interval of the scale of the specified axis.
     * 
     * @param axisType
     *            the type of the axis
     * @param axisIndex
     *            the index of the axis type
     * @param baseUnitType
     *            the type of the base unit of the scale
     * @param baseUnitInterval
     *            the interval that the base unit represents
     * @see #getAxisScaleUnit(short,int)
     * @see #getAxisScaleUnitInterval(short,int)
     */
    void setAxisScaleUnitAndInterval(short axisType, int axisIndex, short baseUnitType, int baseUnitInterval) throws F1Exception;

    /**
     * Specify whether category ticks are drawn between or on categories.
     * 
     * @param betw
     *            <code>true</code> if ticks are drawn between categories.
     * @throws F1Exception
     *             if not the scale or axis or if no selection.
     * @see #isAxisScaleCrossBetween()
     * @see #setAxisScaleCrossBetween(short,int,boolean)
     */
    void setAxisScaleCrossBetween(boolean betw) throws F1Exception;

    /**
     * Specify whether the category ticks are drawn between or on categories.
     * 
     * @param axisType
     *            the type of the axis
     * @param axisIndex
     *            the index of the axis type
     * @param betw
     *            <code>true</code> ticks are drawn between categories.
     * @throws F1Exception
     *             if the axis can't be specified precisely
     * @see #isAxisScaleCrossBetween(short,int)
     */
    void setAxisScaleCrossBetween(short axisType, int axisIndex, boolean betw) throws F1Exception;

    /**
     * Sets the cross-max setting of the selected scale.
     * 
     * @param bool
     *            the new cross-max setting
     * @see #isAxisScaleCrossMax()
     * @see com.f1j.chart.Scale#setCrossMax(boolean)
     */
    void setAxisScaleCrossMax(boolean bool) throws F1Exception;

    /**
     * Sets the cross-max setting of the scale of the specified axis.
     * 
     * @param axisType
     *            the type of the axis
     * @param axisIndex
     *            index of the axis which the method apply to
     * @param bool
     *            the new cross-max setting
     * @see #isAxisScaleCrossMax(short,int)
     */
    void setAxisScaleCrossMax(short axisType, int axisIndex, boolean bool) throws F1Exception;

    /**
     * Set the format of the axis of the axis type and axis index.
     * 
     * @param axisType
     *            the type of the axis
     * @param axisIndex
     *            the index of the axis type
     * @param format
     *            the format to use.
     * @see #getAxisFormat(short,int)
     * @see #getAxisTitleFormat(short,int)
     * @see #setAxisTitleFormat(short,int,Format)
     */
    void setAxisFormat(short axisType, int axisIndex, Format format) throws F1Exception;

    /**
     * Specifies the crossing point (intersection) of the selected scale with
     * another axis.
     * 
     * @param value
     *            value where the other axis crosses this axis.
     * @param crossAuto
     *            <code>true</code> for automatic selection of the crossing
     *            position
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see #getAxisScaleIntersection()
     * @see Scale#setIntersection(double,boolean)
     */
    void setAxisScaleIntersection(double value, boolean crossAuto) throws F1Exception;

    /**
     * Specifies the crossing point (intersection) of the specified axis with
     * another axis.
     * 
     * @param axisType
     *            the type of the axis
     * @param axisIndex
     *            the index of the axis type
     * @param value
     *            value where the other axis crosses this axis.
     * @param bAuto
     *            <code>true</code> for automatic selection of the crossing
     *            position
     * @see #getAxisScaleIntersection(short,int)
     * @see com.f1j.chart.Scale#setIntersection(double,boolean)
     */
    void setAxisScaleIntersection(short axisType, int axisIndex, double value, boolean bAuto) throws F1Exception;

    /**
     * Set the length ratio of the selected axis.
     * 
     * @param ratio
     *            the length ratio.
     * @throws F1Exception
     *             if not the scale or axis or if no selection.
     * @see #getAxisLengthRatio()
     * @see Axis#setLengthRatio(int)
     */
    void setAxisLengthRatio(int ratio) throws F1Exception;

    void setAxisLengthRatio(short axisType, int axisIndex, int ratio) throws F1Exception;

    /**
     * Set the major unit of the scale of selected axis or scale.
     * 
     * @param majorUnit
     *            the major unit to set
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see Scale#setMajorUnit(double)
     * @see #getAxisScaleMajorUnit()
     */
    void setAxisScaleMajorUnit(double majorUnit) throws F1Exception;

    void setAxisScaleMajorUnit(short axisType, int axisIndex, double majorUnit) throws F1Exception;

    /**
     * Set the minor unit of the scale of selected axis or scale.
     * 
     * @param minorUnit
     *            the minor unit to set
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see Scale#setMinorUnit(double)
     * @see #getAxisScaleMinorUnit()
     */
    void setAxisScaleMinorUnit(double minorUnit) throws F1Exception;

    void setAxisScaleMinorUnit(short axisType, int axisIndex, double minorUnit) throws F1Exception;

    /**
     * Sets the minimum and maximum value for the selected scale.
     * 
     * @param dMin
     *            the value of the low end.
     * @param dMax
     *            the value of the high end.
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#setMinAndMax(double,double)
     */
    void setAxisScaleValueRange(double dMin, double dMax) throws F1Exception;

    void setAxisScaleValueRange(short axisType, int axisIndex, double dMin, double dMax) throws F1Exception;

    /**
     * Determines whether the scale will be reversed.
     * 
     * @param bool
     *            If <code>true</code> then the scale will be reversed.
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#setReverseOrder(boolean)
     * @see #isAxisScaleReversed()
     * @see #isAxisScaleReversed(short,int)
     */
    void setAxisScaleReversed(boolean bool) throws F1Exception;

    void setAxisScaleReversed(short axisType, int axisIndex, boolean bool) throws F1Exception;

    /**
     * Specifies whether the scale of the axis uses automatic calculations.
     * 
     * @param bool
     *            <code>true</code> use automatic calculation of scaling.
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#setAutomatic(boolean)
     * @see #isAxisScaleAutomatic()
     * @see #isAxisScaleAutomatic(short,int)
     */
    void setAxisScaleAutomatic(boolean bool) throws F1Exception;

    void setAxisScaleAutomatic(short axisType, int axisIndex, boolean bool) throws F1Exception;

    /**
     * Sets whether the major unit shall be set automatically.
     * 
     * @param bool
     *            <code>true</code> to set the major unit automatically
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#setAutoMajorUnit(boolean)
     * @see #isAxisScaleAutoMajorUnit()
     */
    void setAxisScaleAutoMajorUnit(boolean bool) throws F1Exception;

    void setAxisScaleAutoMajorUnit(short nAxisID, int nAxisIdx, boolean bMajorUnit) throws F1Exception;

    /**
     * Sets whether the maximum value is set automatically.
     * 
     * @param bool
     *            the maximum value will be set automatically
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#setAutoMaximum(boolean)
     */
    void setAxisScaleAutoMaximum(boolean bool) throws F1Exception;

    void setAxisScaleAutoMaximum(short axisType, int axisIndex, boolean bool) throws F1Exception;

    /**
     * Sets whether the minimum value is set automatically.
     * 
     * @param bool
     *            the minimum value will be set automatically
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#setAutoMinimum(boolean)
     * @see #isAxisScaleAutoMinimum(short,int)
     * @see #isAxisScaleAutoMinimum()
     */
    void setAxisScaleAutoMinimum(boolean bool) throws F1Exception;

    void setAxisScaleAutoMinimum(short axisType, int axisIndex, boolean bool) throws F1Exception;

    /**
     * Sets whether the minor unit is set automatically.
     * 
     * @param bool
     *            the minor unit will be set automatically
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#setAutoMinorUnit(boolean)
     */
    void setAxisScaleAutoMinorUnit(boolean bool) throws F1Exception;

    void setAxisScaleAutoMinorUnit(short axisType, int axisIndex, boolean bool) throws F1Exception;

    /**
     * Set the format for the title of the specified axis.
     * 
     * @param axisType
     *            the type of the axis
     * @param axisIndex
     *            index of the axis of the specified type to act on
     * @param format
     *            format to use.
     * @throws F1Exception
     *             if axis can't be specified precisely.
     * @see #getAxisTitleFormat(short,int)
     * @see com.f1j.chart.Axis#getTitle()
     */
    void setAxisTitleFormat(short axisType, int axisIndex, Format format) throws F1Exception;

    /**
     * Specifies whether the selected axis is visible.
     * 
     * @param bool
     *            whether the selected axis is visible
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Axis#setVisible(boolean)
     * @see #isAxisVisible()
     */
    void setAxisVisible(boolean bool) throws F1Exception;

    void setAxisVisible(short axisType, int axisIndex, boolean bVisible) throws F1Exception;

    /**
     * Set the bar gap ratio of the plot.
     * 
     * @param ratio
     *            the bar gap ratio.
     * @throws F1Exception
     *             if the ratio is not accepted.
     * @see com.f1j.chart.Plot#setBarGapRatio(int)
     * @see #getBarGapRatio()
     * @see #setBarGapRatioBetweenCategories(int)
     */
    void setBarGapRatio(int ratio) throws F1Exception;

    /**
     * Sets the bar gap ratio between the categories of the plot.
     * 
     * @param ratio
     *            ratio between the categories
     * @throws F1Exception
     *             if the ratio is not accepted.
     * @see com.f1j.chart.Plot#setXGapRatio(int)
     * @see #getBarGapRatioBetweenCategories()
     * @see #setBarGapRatio(int)
     */
    void setBarGapRatioBetweenCategories(int ratio) throws F1Exception;

    /**
     * Set the bubble size of the plot.
     * 
     * @param size
     *            the bubble size.
     * @throws F1Exception
     *             if size is not accepted.
     * @see com.f1j.chart.Plot#setBubbleSize(int)
     * @see #getBubbleSize()
     */
    void setBubbleSize(int size) throws F1Exception;

    /**
     * Set the format for the chart.
     * 
     * @param format
     *            format for the chart.
     * @see com.f1j.chart.Chart#setFormat(Format)
     * @see #getChartFormat()
     */
    void setChartFormat(Format format) throws F1Exception;

    /**
     * Set the format of the title of the chart.
     * 
     * @param format
     *            the format of the title of the chart.
     * @see #getChartTitleFormat()
     * @see com.f1j.chart.Title#setFormat(Format)
     */
    void setChartTitleFormat(Format format) throws F1Exception;

    /**
     * Set the type of the chart.
     * 
     * @param chartType
     *            type of the chart.
     * @throws InvalidArgumentException
     *             if type is bad.
     * @see #getChartType()
     */
    void setChartType(short chartType) throws InvalidArgumentException;

    /**
     * @precondition Caller owns chart lock or no competing user interface
     *               interaction will be possible during execution.
     * @param view
     *            the view to set
     */
    void setChartView(View view);

    /**
     * Applies one of the predefined chart wizard formats to the chart.
     * 
     * @param format
     *            one of the fixed chart formats.
     * @see #setChartFormat(Format)
     */
    void setChartWizardFormat(int format) throws F1Exception;

    /**
     * Set the <code>DataLabel</code> format for all labels of the series.
     * 
     * @param seriesIndex
     *            index to the series.
     * @param format
     *            <code>Format</code> object to use.
     * @throws F1Exception
     *             if series can't be specified precisely.
     * @see #getDataLabelFormat(int)
     */
    void setDataLabelFormat(int seriesIndex, Format format) throws F1Exception;

    /**
     * Sets the format of the specified data label of the specified series.
     * 
     * @param seriesIndex
     *            the index of series to act on
     * @param pointIndex
     *            the index of the data point to act on in specified series
     * @param format
     *            format to use
     * @throws F1Exception
     *             if the specified series or point index is invalid
     * @see #getDataLabelFormat(int,int)
     */
    void setDataLabelFormat(int seriesIndex, int pointIndex, Format format) throws F1Exception;

    /**
     * Set the format of the data label lines of the plot.
     * 
     * @param format
     *            format to use
     * @see #getDataLabelLinesFormat()
     */
    void setDataLabelLinesFormat(Format format) throws F1Exception;

    /**
     * Set whether data label lines will be displayed.
     * 
     * @param bool
     *            whether data label lines will be displayed.
     * @see #isDataLabelLinesVisible()
     * @see com.f1j.chart.Plot#getDataLabelLines()
     */
    void setDataLabelLinesVisible(boolean bool);

    /**
     * Sets the text for the selected data label.
     * 
     * @param text
     *            text to be set
     * @param set
     *            passed on to the label style's text setting
     * @throws F1Exception
     *             if no data label is selected.
     * @see com.f1j.chart.DataLabel.Style#setText(String,boolean)
     * @see #isDataLabelAutomaticText()
     */
    void setDataLabelText(String text, boolean set) throws F1Exception;

    /**
     * Set the text for the specified data label of the specified series.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param pointIndex
     *            the index of data point position
     * @param text
     *            text to be set on the label
     * @param set
     *            passed on to the label style's text setting
     * @throws F1Exception
     *             if the specified series or point index is invalid
     * @see com.f1j.chart.DataLabel.Style#setText(String,boolean)
     * @see #isDataLabelAutomaticText(int,int)
     */
    void setDataLabelText(int seriesIndex, int pointIndex, String text, boolean set) throws F1Exception;

    /**
     * Sets the explosion of the currently selected data point.
     * 
     * @param explosion
     *            degree of explosion from the plot.
     * @throws F1Exception
     *             if explosion is not accepted or no data point is selected.
     * @see #setDataPointExplosion(int,int,int)
     * @see #setExplosion(int)
     */
    void setDataPointExplosion(int explosion) throws F1Exception;

    /**
     * Sets the explosion of the specified data point.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param pointIndex
     *            the index of data point to act on
     * @param explosion
     *            degree of explosion from the plot.
     * @throws F1Exception
     *             if explosion is not accepted or the indexes are invalid.
     * @see #setDataPointExplosion(int)
     * @see #getDataPointExplosion(int,int)
     */
    void setDataPointExplosion(int seriesIndex, int pointIndex, int explosion) throws F1Exception;

    /**
     * Set the format of the data point specified by the specified series index
     * and the index of the point of the series.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param pointIndex
     *            the index of data point to act on
     * @param format
     *            the format to use
     * @throws F1Exception
     *             if the specified series or point index is invalid
     * @see #getDataPointFormat(int,int)
     * @see #setSelectionFormat(Format)
     * @see #setSeriesFormat(int,Format)
     */
    void setDataPointFormat(int seriesIndex, int pointIndex, Format format) throws F1Exception;

    /**
     * Set the doughnut percent of the plot for doughnut chart.
     * 
     * @param ratio
     *            the doughnut percentage.
     * @throws F1Exception
     *             if value is not accepted.
     * @see #getDoughnutPercent()
     * @see com.f1j.chart.Plot#setDoughnutPercent(int)
     */
    void setDoughnutPercent(int ratio) throws F1Exception;

    void setDownBarsFormat(Format format) throws F1Exception;

    void setDropLinesFormat(Format format) throws F1Exception;

    void setDropLinesVisible(boolean value);

    /**
     * Set the source of the error bars of the given type.
     * 
     * @param errorBarsType
     *            the type of the error bars
     * @param value
     *            the error bars source
     */
    void setErrorBarsSource(short errorBarsType, short value) throws F1Exception;

    /**
     * Specifies whether T or flat top error bars are used.
     * 
     * @param bool
     *            <code>true</code> if T error bars are used, or
     *            <code>false</code> if flat top error bars are used.
     * @throws F1Exception
     *             if not an error bar or if no selection.
     * @see #isErrorBarsTeeTop(short)
     * @see com.f1j.chart.ErrorBar#setTeeTop(boolean)
     */
    void setErrorBarsTeeTop(short errorBarsType, boolean bool) throws F1Exception;

    /**
     * Sets the value of the error bars of the given type.
     * 
     * @param value
     *            value of the error bars
     * @see com.f1j.chart.ErrorBar#setValue(double)
     * @see #setErrorBarsSource(short,short)
     */
    void setErrorBarsValue(short errorBarsType, double value) throws F1Exception;

    /**
     * Either an error bar or a series selection will do; see checkErrorBarsSelection(short).
     */
    void setErrorBarsVisible(short errorBarsType, boolean bool) throws F1Exception;

    /**
     * Set the format for the high-low lines.
     * 
     * @param format
     *            the format for the high-low lines
     * @see #getHighLowLinesFormat()
     */
    void setHighLowLinesFormat(Format format) throws F1Exception;

    /**
     * Show or hide the high-low lines for the stock plot groups.
     * 
     * @param value
     *            <code>true</code> show the high-low lines.
     * @see #isHighLowLinesVisible()
     */
    void setHighLowLinesVisible(boolean value);

    /**
     * Specify whether the invert on negative option for the selected series or
     * data point is set.
     * 
     * @param value
     *            <code>true</code> if the invert on negative option is set to
     *            be on.
     * @throws F1Exception
     *             if there is no selection.
     * @see com.f1j.chart.Series#setInvertNegative(boolean)
     * @see #isInvertNegative()
     * @see #isInvertNegative(int,int)
     */
    void setInvertNegative(boolean value) throws F1Exception;

    /**
     * Set the invert on negative option for the series.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param value
     *            <code>true</code> if the invert on negative option is set to
     *            be on.
     * @throws F1Exception
     *             if the specified series index is invalid
     * @see com.f1j.chart.Series#setInvertNegative(boolean)
     * @see #isInvertNegative(int)
     */
    void setInvertNegative(int seriesIndex, boolean value) throws F1Exception;

    /**
     * Set the invert on negative option for the specified point of the series.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param pointIndex
     *            the index of the point to act on
     * @param value
     *            <code>true</code> if the invert on negative option is set to
     *            be on.
     * @throws F1Exception
     *             if the specified series or point index is invalid
     * @see #isInvertNegative(int,int)
     */
    void setInvertNegative(int seriesIndex, int pointIndex, boolean value) throws F1Exception;

    /**
     * Set the format for the legend of the chart.
     * 
     * @param format
     *            format for the legend of the chart.
     * @see com.f1j.chart.Legend#setFormat(Format)
     * @see #getLegendFormat()
     */
    void setLegendFormat(Format format) throws F1Exception;

    /**
     * Set the format of the item of the chart legend.
     * 
     * @param itemIndex
     *            index of the item in a legend.
     * @param format
     *            format of the item will be set.
     * @throws F1Exception
     *             if itemIndex is bad
     * @see #removeLegendItem(int)
     * @see #getLegendItemFormat(int)
     */
    void setLegendItemFormat(int itemIndex, Format format) throws F1Exception;

    /**
     * Where to position the legend.
     * 
     * @throws F1Exception
     *             if legendPlacement is bad.
     * @see #getLegendPlacement()
     * @see com.f1j.chart.Legend#setPlacement(short)
     */
    void setLegendPlacement(short legendPlacement) throws F1Exception;

    /**
     * Set whether the legend is shown on the chart.
     * 
     * @param bool
     *            <code>true</code> legend is displayed.
     * @see #isLegendVisible()
     */
    void setLegendVisible(boolean bool);

    /**
     * Specify whether the selected scale is logarithmic.
     * 
     * @param bool
     *            logarithmic state of the scale
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see com.f1j.chart.Scale#setLogarithmic(boolean)
     * @see #isAxisScaleLogarithmic()
     * @see #isAxisScaleLogarithmic(short,int)
     */
    void setAxisScaleLogarithmic(boolean bool) throws F1Exception;

    void setAxisScaleLogarithmic(short axisType, int axisIndex, boolean bool) throws F1Exception;

    /**
     * Sets the number of major divisions for the currently selected scale.
     * 
     * @param divisions
     *            the desired number of major divisions.
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see #getAxisScaleMajorDivisions()
     * @see #getAxisScaleMajorDivisions(short,int)
     * @see com.f1j.chart.Scale#setMajorDivisions(int)
     */
    void setAxisScaleMajorDivisions(int divisions) throws F1Exception;

    void setAxisScaleMajorDivisions(short axisType, int axisIndex, int divisions) throws F1Exception;

    /**
     * Sets the format of the major grid of the specified axis.
     * 
     * @param axisType
     *            the type of the axis
     * @param axisIndex
     *            the index of the axis type
     * @param format
     *            the format for the axis's major grid
     * @throws F1Exception
     *             if the axis can't be specified precisely
     * @see #isMajorGridVisible(short,int)
     * @see #getMajorGridFormat(short,int)
     */
    void setMajorGridFormat(short axisType, int axisIndex, Format format) throws F1Exception;

    /**
     * Sets whether the major grid of the selected axis should be made visible
     * in the chart.
     * 
     * @param bool
     *            if <code>true</code> then the major grid of the selected axis
     *            will be visible in the chart.
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see #isMajorGridVisible()
     */
    void setMajorGridVisible(boolean bool) throws F1Exception;

    void setMajorGridVisible(short axisType, int axisIndex, boolean bool) throws F1Exception;

    /**
     * Not implemented.
     * 
     * @throws UnsupportedFeatureException
     *             always.
     */
    void setMajorTickLength(int length) throws UnsupportedFeatureException;

    /**
     * Not implemented.
     * 
     * @throws UnsupportedFeatureException
     *             always.
     */
    void setMajorTickLength(short axisType, int axisIndex, int length) throws UnsupportedFeatureException;

    /**
     * Specifies how the major ticks for the currently selected axis will be
     * displayed.
     * 
     * @param style
     *            - how the major ticks will be displayed
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see #getMajorTickStyle()
     * @see com.f1j.chart.Tick#setStyle(short)
     */
    void setMajorTickStyle(short style) throws F1Exception;

    /**
     * Specifies how the major ticks for the specified axis will be displayed.
     * 
     * @param axisType
     *            the type of the axis
     * @param axisIndex
     *            the index of the axis type
     * @param style
     *            - how the major ticks will be displayed
     * @throws F1Exception
     *             if the axis can't be specified precisely
     * @see #getMajorTickStyle(short,int)
     * @see com.f1j.chart.Tick#setStyle(short)
     */
    void setMajorTickStyle(short axisType, int axisIndex, short style) throws F1Exception;

    /**
     * Sets the number of minor divisions for the currently selected scale.
     * 
     * @param divisions
     *            the desired number of minor divisions.
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see #getAxisScaleMinorDivisions()
     * @see #getAxisScaleMinorDivisions(short,int)
     * @see com.f1j.chart.Scale#setMinorDivisions(int)
     */
    void setAxisScaleMinorDivisions(int divisions) throws F1Exception;

    void setAxisScaleMinorDivisions(short axisType, int axisIndex, int divisions) throws F1Exception;

    /**
     * Sets the format of the minor grid of the specified axis.
     * 
     * @param axisType
     *            the type of the axis
     * @param axisIndex
     *            the index of the axis type
     * @param format
     *            the format for the minor grid
     * @throws F1Exception
     *             if the axis can't be specified precisely
     * @see #getMinorGridFormat(short,int)
     * @see #isMinorGridVisible(short,int)
     */
    void setMinorGridFormat(short axisType, int axisIndex, Format format) throws F1Exception;

    /**
     * Sets whether the minor grid of the selected axis should be made visible
     * in the chart.
     * 
     * @param bool
     *            if set to <code>true</code> then the minor grid of the
     *            currently selected axis will be visible in the chart.
     * @throws F1Exception
     *             if not the scale or axis or if no selection.
     * @see #isMinorGridVisible()
     */
    void setMinorGridVisible(boolean bool) throws F1Exception;

    void setMinorGridVisible(short axisType, int axisIndex, boolean bool) throws F1Exception;

    /**
     * Not implemented.
     * 
     * @throws UnsupportedFeatureException
     *             always.
     */
    void setMinorTickLength(int length) throws UnsupportedFeatureException;

    /**
     * Not implemented.
     * 
     * @throws UnsupportedFeatureException
     *             always.
     */
    void setMinorTickLength(short axisType, int axisIndex, int length) throws UnsupportedFeatureException;

    /**
     * Specifies how the minor ticks for the selected axis will be displayed.
     * 
     * @param style
     *            how the ticks will be displayed
     * @throws F1Exception
     *             if not the scale or axis or if no selection
     * @see #getMinorTickStyle()
     * @see com.f1j.chart.Tick#setStyle(short)
     */
    void setMinorTickStyle(short style) throws F1Exception;

    /**
     * Specifies how the minor ticks for the specified axis will be displayed.
     * 
     * @param axisType
     *            the type of the axis
     * @param axisIndex
     *            the index of the axis type
     * @param style
     *            how the minor ticks will be displayed
     * @throws F1Exception
     *             if the axis can't be specified precisely
     * @see #getMinorTickStyle(short,int)
     * @see com.f1j.chart.Tick#setStyle(short)
     */
    void setMinorTickStyle(short axisType, int axisIndex, short style) throws F1Exception;

    /**
     * Sets whether the chart repaints immediately after each modification of
     * the chart object.
     * 
     * @param bool
     *            <code>true</code> to repaint immediately after each
     *            modification of the chart object.
     * @see #isOnScreenPainting()
     */
    void setOnScreenPainting(boolean bool);

    /**
     * Set whether the open/close bars for the stock plot groups are shown.
     * 
     * @param value
     *            <code>true</code> show the open/close bars.
     * @see #isOpenCloseBarsVisible()
     */
    void setOpenCloseBarsVisible(boolean value);

    /**
     * Sets whether the plot stack uses percent.
     * 
     * @param percent
     *            whether the plot stack uses percent.
     * @see com.f1j.chart.Plot#setPercent(boolean)
     * @see #isPlotPercent()
     */
    void setPlotPercent(boolean percent);

    /**
     * Sets whether pie slices are weighted.
     * 
     * @param value
     *            <code>true</code> if pie slices are weighted.
     * @see com.f1j.chart.Plot#isPieWeighting()
     */
    void setPiesWeighted(boolean value);

    /**
     * Sets how empty values are plotted.
     * 
     * @param type
     *            the empty values type.
     * @throws F1Exception
     *             if type is bad.
     * @see #getPlotEmptyValuesType()
     */
    void setPlotEmptyValuesType(short type) throws F1Exception;

    /**
     * Set the format of the plot area.
     * 
     * @param format
     *            the format of the plot area.
     * @see com.f1j.chart.Plot#setFormat(Format)
     * @see #getPlotFormat()
     */
    void setPlotFormat(Format format) throws F1Exception;

    /**
     * Sets the plot to be stacked or not.
     * 
     * @param bool
     *            a new setting for whether the plot is stacked.
     * @see com.f1j.chart.Plot#setStacked(boolean)
     * @see #isPlotStacked()
     */
    void setPlotStacked(boolean bool);

    void setPlotVisibleValuesOnly(boolean bVisibleValuesOnly);

    /**
     * Set whether chart is printed centered horizontally.
     * 
     * @param bool
     *            <code>true</code> the chart will be printed centered
     *            horizontally.
     * @see #isPrintHCenter()
     * @see com.f1j.chart.PrintInfo#setHCenter(boolean)
     */
    void setPrintHCenter(boolean bool);

    /**
     * Set print pages using landscape orientation or portrait orientation.
     * 
     * @param bool
     *            whether to print pages using landscape orientation.
     * @see com.f1j.chart.PrintInfo#setLandscape(boolean)
     * @see #isPrintLandscape()
     */
    void setPrintLandscape(boolean bool);

    /**
     * Sets whether to print the chart using no color.
     * 
     * @param bool
     *            whether printer should print the chart using no color.
     * @see com.f1j.chart.PrintInfo#setNoColor(boolean)
     * @see #isPrintNoColor()
     */
    void setPrintNoColor(boolean bool);

    /**
     * Set the paper size used for printing.
     * 
     * @param paperSize
     *            size of the paper to print on.
     * @throws F1Exception
     * @see com.f1j.chart.PrintInfo#setPaperSize(short)
     * @see #getPrintPaperSize()
     */
    void setPrintPaperSize(short paperSize) throws F1Exception;

    /**
     * Specifies how to set the chart's size in printing.
     *
     * @throws F1Exception
     *             if size is bad.
     * @see #getPrintSize()
     * @see com.f1j.chart.PrintInfo#setPrintSize(short)
     */
    void setPrintSize(short size) throws F1Exception;

    /**
     * Set the chart scale (in percent) used for the printed output.
     * 
     * @param scale
     *            percentage to scale the chart to in the printed output.
     * @throws F1Exception
     *             if scale is bad.
     * @see com.f1j.chart.PrintInfo#setScale(int)
     * @see #setPrintSize(short)
     * @see #getPrintScale()
     */
    void setPrintScale(int scale) throws F1Exception;

    /**
     * Set top margin to use in printing.
     * 
     * @param margin
     *            size to use in printing.
     * @see com.f1j.chart.PrintInfo#setTopMargin(double)
     * @see #getPrintTopMargin()
     */
    void setPrintTopMargin(double margin);

    /**
     * Set bottom margin to use in printing.
     * 
     * @param margin
     *            size to use in printing.
     * @see com.f1j.chart.PrintInfo#setBottomMargin(double)
     * @see #getPrintBottomMargin()
     */
    void setPrintBottomMargin(double margin);

    /**
     * Set left margin to use in printing.
     * 
     * @param margin
     *            size to use in printing.
     * @see com.f1j.chart.PrintInfo#setLeftMargin(double)
     * @see #getPrintLeftMargin()
     */
    void setPrintLeftMargin(double margin);

    /**
     * Set right margin to use in printing.
     * 
     * @param margin
     *            size to use in printing.
     * @see com.f1j.chart.PrintInfo#setRightMargin(double)
     * @see #getPrintRightMargin()
     */
    void setPrintRightMargin(double margin);

    /**
     * Set whether the chart will be printed centered vertically.
     * 
     * @param bool
     *            <code>true</code> if the chart will be printed centered
     *            vertically.
     * @see com.f1j.chart.PrintInfo#setVCenter(boolean)
     * @see #setPrintHCenter(boolean)
     * @see #isPrintVCenter()
     */
    void setPrintVCenter(boolean bool);

    /**
     * Makes the item indicated by <code>selection</code> the selected item.
     *
     * @param selection the selection to set.
     * @throws F1Exception if the selection is invalid.
     * @see Selection
     * @see #getSelection()
     */
    void setSelection(Selection selection) throws F1Exception;

    /**
     * Set the format of the currently selected entity of chart.
     * 
     * @param format
     *            a new format to use.
     * @throws F1Exception
     *             If nothing is selected or the selected item has no format.
     * @see #getSelectionFormat()
     * @see com.f1j.chart.Selection
     * @see com.f1j.chart.Format
     */
    void setSelectionFormat(Format format) throws F1Exception;

    /**
     * Sets the draw as line status of the currently selected series.
     * 
     * @param bool
     *            whether the series bars are drawn as lines.
     * @throws F1Exception
     *             if no series is selected.
     * 
     * @see com.f1j.chart.Series#setBarAsLine(boolean)
     * @see #isSeriesDrawBarsAsLines()
     */
    void setSeriesDrawBarsAsLines(boolean bool) throws F1Exception;

    /**
     * Specifies the draw as line status for the specified series's bars.
     * 
     * @param seriesIndex
     *            the index of the series to act on
     * @param bool
     *            whether the series bars are drawn as lines.
     * @throws F1Exception
     *             if the specified series index is invalid
     * @see com.f1j.chart.Series#setBarAsLine(boolean)
     * @see #setSeriesDrawBarsAsLines(boolean)
     */
    void setSeriesDrawBarsAsLines(int seriesIndex, boolean bool) throws F1Exception;

    /**
     * Sets how much the plot will explode out from the center when exploding
     * all points.
     *
     * @param explosion degree of explosion from the plot.
     * @throws F1Exception If explosion is out of range.
     * @see #isAnyExploded()
     * @see #getExplosion()
     * @see com.f1j.chart.Plot#setExplosion(int)
     * @see #unexplode()
     */
    void setExplosion(int explosion) throws F1Exception;

    /**
     * Set the format of the specified series.
     *
     * @param seriesIndex index of the series to set.
     * @param format      the format to use.
     * @see #getSeriesFormat(int)
     * @see com.f1j.chart.Series#setFormat(Format)
     */
    void setSeriesFormat(int seriesIndex, Format format) throws F1Exception;

    /**
     * Sets the format of the series lines of all plot groups.
     *
     * @param format the format to use.
     * @see com.f1j.chart.PlotGroup#getSeriesLines()
     * @see #setSeriesLinesVisible(boolean)
     * @see #isSeriesLinesVisible()
     */
    void setSeriesLinesFormat(Format format) throws F1Exception;

    /**
     * Set whether the series lines of all plot groups are visible.
     *
     * @param visible <code>true</code> to make the series lines visible.
     * @see #setSeriesLinesFormat(Format)
     */
    void setSeriesLinesVisible(boolean visible);

    /**
     * Set the series number for this series which specifies the order in which the
     * series will be displayed on the chart
     *
     * @param order the selected series's new display order
     * @throws F1Exception if the selected object is not a series
     * @see com.f1j.chart.Series#setDisplayOrder(int)
     * @see #getSeriesDisplayOrder()
     */
    void setSeriesDisplayOrder(int order) throws F1Exception;

    /**
     * Set the series number for this series which specifies the order in which the
     * series will be displayed on the chart
     *
     * @param seriesIndex the series to act on.
     * @param order       the series's new display order
     * @throws F1Exception if the specified series index is invalid
     * @see com.f1j.chart.Series#setDisplayOrder(int)
     * @see #getSeriesDisplayOrder(int)
     * @see #setSeriesDisplayOrder(int)
     */
    void setSeriesDisplayOrder(int seriesIndex, int order) throws F1Exception;

    /**
     * Set the type of the currently selected series.
     *
     * @param seriesType
     *                   the new type of the series.
     * @throws F1Exception if no series is selected or the type is not accepted.
     * @see com.f1j.chart.Series#setType(short)
     */
    void setSeriesType(short seriesType) throws F1Exception;

    /**
     * Set the type of the specified series.
     *
     * @param seriesIndex
     *                   the index of series to setup.
     * @param seriesType
     *                   the new type of the series
     * @throws F1Exception if series or type are invalid.
     * @see #getSeriesType(int)
     */
    void setSeriesType(int seriesIndex, short seriesType) throws F1Exception;

    /**
     * Set the index of the y-axis of the selected series.
     *
     * @param yAxisIndex the number of the y-axis
     * @throws F1Exception if no series is selected or yAxisIndex is invalid
     * @see #setSeriesYAxisIndex(int, int)
     * @see #getSeriesYAxisIndex()
     */
    void setSeriesYAxisIndex(int yAxisIndex) throws F1Exception;

    /**
     * Specifies the index of the y-axis in respect to the series specified by the
     * series index parameter.
     *
     * @param seriesIndex the index of the series to act on
     * @param yAxisIndex  the number of the y-axis
     * @throws F1Exception if the specified series index is invalid
     * @see #setSeriesYAxisIndex(int)
     * @see #getSeriesYAxisIndex(int)
     */
    void setSeriesYAxisIndex(int seriesIndex, int yAxisIndex) throws F1Exception;

    /**
     * Sets whether the size value is calculated relative to the window size.
     *
     * @param withWindow <code>true</code> size value is calculated relative to
     *                   the window size
     * @see #isSizeWithWindow()
     * @see com.f1j.chart.ModelSource#isSizeWithWindow()
     */
    void setSizeWithWindow(boolean withWindow);

    /**
     * Specify the starting angle of the plot for applicable chart types.
     *
     * @param angle value in degrees.
     * @throws F1Exception if starting angle is not accepted.
     * @see com.f1j.chart.Plot#setStartAngle(int)
     * @see #getStartAngle()
     */
    void setStartAngle(int angle) throws F1Exception;

    /**
     * Sets the tick frequency of the currently selected scale.
     *
     * @param frequency the tick frequency.
     * @throws F1Exception if not scale or axis or no selection.
     * @see #getAxisScaleTickFrequency()
     * @see com.f1j.chart.Scale#setTickFrequency(int)
     */
    void setAxisScaleTickFrequency(int frequency) throws F1Exception;

    /**
     * Sets the tick frequency of the scale of the specified axis.
     *
     * @param axisType  the type of axis on which to set the frequency
     * @param axisIndex the index of the axis type
     * @param frequency the tick frequency.
     * @see #getAxisScaleTickFrequency(short,int)
     */
    void setAxisScaleTickFrequency(short axisType, int axisIndex, int frequency) throws F1Exception;

    /**
     * Sets the tick label frequency of the currently selected scale.
     *
     * @param frequency the tick label frequency.
     * @throws F1Exception if not scale or axis or no selection.
     * @see com.f1j.chart.Scale#setLabelFrequency(int)
     * @see #getAxisScaleTickLabelFrequency()
     * @see #isAxisScaleAutoTickLabelFrequency()
     */
    void setAxisScaleTickLabelFrequency(int frequency) throws F1Exception;

    /**
     * Sets the tick label frequency of the currently selected scale.
     *
     * @param frequency the tick label frequency.
     * @param bool      passed on to the scale's label frequency setting.
     * @throws F1Exception if not scale or axis or no selection.
     * @see com.f1j.chart.Scale#setLabelFrequency(int,boolean)
     * @see #getAxisScaleTickLabelFrequency()
     * @see #isAxisScaleAutoTickLabelFrequency()
     */
    void setAxisScaleTickLabelFrequency(int frequency, boolean bool) throws F1Exception;

    /**
     * Sets the tick label frequency of the scale of the specified axis.
     *
     * @param axisType  the type of axis on which to set the label frequency
     * @param axisIndex  the index of the axis type
     * @param frequency the tick label frequency.
     * @see #getAxisScaleTickLabelFrequency(short,int)
     * @see #setAxisScaleTickFrequency(short,int,int)
     */
    void setAxisScaleTickLabelFrequency(short axisType, int axisIndex, int frequency) throws F1Exception;

    /**
     * Sets the scale type of the currently selected axis.
     *
     * @param scaleType a new type of the scale.
     * @throws F1Exception If scaleType can't be used for selected scale.
     * @see com.f1j.chart.Axis#setScaleType(short)
     * @see #getAxisScaleType()
     * @see #getAxisScaleType(short,int)
     */
    void setAxisScaleType(short scaleType) throws F1Exception;

    /**
     * Sets the type of the scale to be of the given type.
     *
     * @param axisType  the type of the axis
     * @param axisIndex  the index of the axis type
     * @param scaleType type of the scale specified by axisType and axisIndex.
     * @throws F1Exception if scaleType can't be used for scale specified by
     *                     axisType, axisIndex
     * @see #getAxisScaleType(short,int)
     * @see #setAxisScaleType(short)
     * @see com.f1j.chart.Axis#setScaleType(short)
     */
    void setAxisScaleType(short axisType, int axisIndex, short scaleType) throws F1Exception;

    /**
     * Sets the tick label position of the currently selected axis.
     *
     * @param position new tick label position.
     * @throws F1Exception if not scale or axis or no selection.
     * @see com.f1j.chart.Tick#setLabelPosition(short)
     * @see #setTickLabelPosition(short,int,short)
     * @see #getTickLabelPosition()
     * @see #getTickLabelPosition(short,int)
     */
    void setTickLabelPosition(short position) throws F1Exception;

    /**
     * Sets the tick label position of the specified axis.
     *
     * @param axisType  the type of the axis
     * @param axisIndex  the index of the axis type
     * @param position new tick label position.
     * @throws F1Exception if the axis can't be specified precisely.
     * @see com.f1j.chart.Tick#setLabelPosition(short)
     * @see #getTickLabelPosition(short,int)
     * @see #setTickLabelPosition(short)
     * @see #getTickLabelPosition()
     */
    void setTickLabelPosition(short axisType, int axisIndex, short position) throws F1Exception;

    /**
     * Specifies whether a trend line's regression equation is shown on the chart.
     *
     * @param show <code>true</code> the equation of a trend line will be shown on
     *             the chart.
     * @throws F1Exception if the currently selected object is not a trend line.
     * @see #isTrendLineDisplayEquation()
     * @see #setTrendLineDisplayRSquared(boolean)
     * @see #setTrendLineDisplayEquation(int,int,boolean)
     */
    void setTrendLineDisplayEquation(boolean show) throws F1Exception;

    /**
     * Specifies whether the trend line's regression equation is displayed for the
     * specified series trend line.
     *
     * @param seriesIndex the index of the series to act on
     * @param lineIndex   the index of a trend line in series's child trend line list
     * @param show        <code>true</code> the equation of the trend line will be
     *                    shown on a chart.
     * @throws F1Exception if the specified series or line index is invalid
     * @see #isTrendLineDisplayEquation(int,int)
     * @see #setTrendLineDisplayEquation(boolean)
     * @see #setTrendLineDisplayRSquared(int,int,boolean)
     */
    void setTrendLineDisplayEquation(int seriesIndex, int lineIndex, boolean show) throws F1Exception;

    /**
     * Specifies whether a trend line's R-Squared value is displayed on the chart.
     *
     * @param show <code>true</code> the R-Squared value of a trend line will be
     *             shown on the chart.
     * @throws F1Exception if the currently selected object is not a trend line.
     * @see com.f1j.chart.TrendLine#setDisplayRSquared(boolean)
     * @see #isTrendLineDisplayRSquared()
     * @see #setTrendLineDisplayEquation(boolean)
     * @see #setTrendLineDisplayRSquared(int,int,boolean)
     */
    void setTrendLineDisplayRSquared(boolean show) throws F1Exception;

    /**
     * Specifies whether the R-squared value is displayed for the specified
     * series trend line.
     *
     * @param seriesIndex the index of the series to act on
     * @param lineIndex   the index of a trend line in series's child trend line list
     * @param show        <code>true</code> show the R-squared value of a trend line.
     * @throws F1Exception If seriesIndex or lineIndex are invalid.
     * @see com.f1j.chart.TrendLine#setDisplayRSquared(boolean)
     * @see #isTrendLineDisplayRSquared(int,int)
     * @see #setTrendLineDisplayRSquared(boolean)
     */
    void setTrendLineDisplayRSquared(int seriesIndex, int lineIndex, boolean show) throws F1Exception;

    /**
     * Sets number of periods to forecast the trend line backward.
     *
     * @param dForecastDot number of periods to forecast backward.
     * @throws F1Exception              if no trend line is selected.
     * @see com.f1j.chart.TrendLine#setForecastBackward(double)
     * @see #setTrendLineForecastBackward(int,int,double)
     * @see #getTrendLineForecastBackward()
     * @see #setTrendLineForecastForward(double)
     */
    void setTrendLineForecastBackward(double dForecastDot) throws F1Exception;

    /**
     * Sets number of periods to forecast the specified trend line backward.
     *
     * @param seriesIndex  the index of series to act on.
     * @param lineIndex    the index of the trend line in a trend line list.
     * @param dForcastDots number of periods to forecast backward.
     * @throws F1Exception If seriesIndex or lineIndex are invalid.
     * @see #getTrendLineForecastBackward(int,int)
     * @see #setTrendLineForecastBackward(double)
     * @see #setTrendLineForecastForward(int,int,double)
     */
    void setTrendLineForecastBackward(int seriesIndex, int lineIndex, double dForcastDots) throws F1Exception;

    /**
     * Sets number of periods to forecast the trend line forward.
     *
     * @param dForecastDot number of periods to forecast forward.
     * @throws F1Exception              if no trend line is selected.
     * @see #getTrendLineForecastForward(int,int)
     * @see #setTrendLineForecastForward(int,int,double)
     * @see #getTrendLineForecastBackward()
     * @see com.f1j.chart.TrendLine#setForecastForward(double)
     * @see #getTrendLineForecastForward()
     */
    void setTrendLineForecastForward(double dForecastDot) throws F1Exception;

    /**
     * Sets number of periods to forecast the specified trend line forward.
     *
     * @param dForcastDot number of periods to forecast forward.
     * @throws F1Exception If seriesIndex or lineIndex are invalid.
     * @see #setTrendLineForecastBackward(int,int,double)
     * @see #getTrendLineForecastForward(int,int)
     * @see #setTrendLineForecastForward(double)
     * @see com.f1j.chart.TrendLine#setForecastForward(double)
     */
    void setTrendLineForecastForward(int seriesIndex, int lineIndex, double dForcastDot) throws F1Exception;

    /**
     * Sets format of the trend line.
     *
     * @param seriesIndex the index of the series to act on
     * @param lineIndex   the index of the trend line in series's child trend line
     *                    list
     * @param format      the format to use.
     * @throws F1Exception if seriesIndex or lineIndex are invalid.
     * @see #getTrendLineFormat(int,int)
     * @see com.f1j.chart.Format
     * @see com.f1j.chart.TrendLine#setFormat(Format)
     */
    void setTrendLineFormat(int seriesIndex, int lineIndex, Format format) throws F1Exception;

    /**
     * Set the order of a trend line.
     *
     * @param order order of a trend line.
     * @throws F1Exception If order is invalid.
     * @see #setTrendLineType(short)
     * @see #setTrendLineOrder(int,int,int)
     * @see #getTrendLineOrder()
     * @see com.f1j.chart.TrendLine#setOrder(int)
     */
    void setTrendLineOrder(int order) throws F1Exception;

    /**
     * Set the order of the specified trend line for the series.
     *
     * @param seriesIndex the index of the series to act on
     * @param lineIndex   the index of the trend line in a trend line list
     * @param order       order of the specified trend line
     * @throws F1Exception if the specified series or line index is invalid
     * @see #getTrendLineOrder(int,int)
     * @see #setTrendLineOrder(int)
     * @see com.f1j.chart.TrendLine#setOrder(int)
     */
    void setTrendLineOrder(int seriesIndex, int lineIndex, int order) throws F1Exception;

    /**
     * Sets the period of a trend line curve.
     *
     * @param period of a trend line curve.
     * @throws F1Exception If period is invalid.
     * @see #getTrendLinePeriod()
     * @see #setTrendLinePeriod(int,int,int)
     * @see #setTrendLineType(short)
     * @see com.f1j.chart.TrendLine#setPeriod(int)
     */
    void setTrendLinePeriod(int period) throws F1Exception;

    /**
     * Sets the specified period of a trend line curve for the series.
     *
     * @param seriesIndex the index of the series to act on
     * @param lineIndex   the index of the trend line in a trend line list
     * @param period      of a trend line curve.
     * @throws F1Exception if the specified series or line index is invalid
     * @see #getTrendLinePeriod(int,int)
     * @see #setTrendLinePeriod(int)
     * @see com.f1j.chart.TrendLine#setPeriod(int)
     */
    void setTrendLinePeriod(int seriesIndex, int lineIndex, int period) throws F1Exception;

    /**
     * Specifies the intercept value of the selected trend line.
     *
     * @param dFixedPoint the intercept value to use for the trend line
     * @param autoPoint   whether the intercept is calculated automatically.
     * @throws F1Exception if the currently selected object is not a trend line.
     * @see #getTrendLineIntercept()
     * @see #setTrendLineIntercept(int,int,double,boolean)
     * @see #isTrendLineAutomaticIntercept()
     * @see com.f1j.chart.TrendLine#setIntercept(double,boolean,boolean)
     */
    void setTrendLineIntercept(double dFixedPoint, boolean autoPoint) throws F1Exception;

    /**
     * Specifies the intercept value for a trend line of the series.
     *
     * @param seriesIndex the index of the series to act on
     * @param lineIndex   the index of a trend line in series's child trend line list
     * @param dFixedPoint the intercept value of the trend line
     * @param autoPoint   whether the intercept is calculated automatically.
     * @throws F1Exception If the specified series or line index is invalid.
     * @see com.f1j.chart.TrendLine#setIntercept(double,boolean,boolean)
     * @see #setTrendLineIntercept(double,boolean)
     * @see #isTrendLineAutomaticIntercept(int,int)
     * @see #getTrendLineIntercept(int,int)
     */
    void setTrendLineIntercept(int seriesIndex, int lineIndex, double dFixedPoint, boolean autoPoint) throws F1Exception;

    /**
     * Sets the name of the selected trend line.
     *
     * @param name    the text of the trend line.
     * @param useText passed on to the trend line's name setting.
     * @throws F1Exception if the currently selected object is not a trend line.
     * @see #isTrendLineAutomaticText()
     * @see #setTrendLineText(int,int,String,boolean)
     * @see com.f1j.chart.TrendLine#setName(String,boolean,boolean)
     * @see #getTrendLineText()
     */
    void setTrendLineText(String name, boolean useText) throws F1Exception;

    /**
     * Sets the name of a trend line of a specified series.
     *
     * @param seriesIndex  the index of the series to act on
     * @param lineIndex    the index of a trend line in series's child trend line list
     * @param name         the text of the trend line.
     * @param useText      passed on to the trend line's name setting.
     * @throws F1Exception If seriesIndex or lineIndex are invalid.
     * @see #isTrendLineAutomaticText(int,int)
     * @see #getTrendLineText(int,int)
     * @see #setTrendLineText(String,boolean)
     * @see com.f1j.chart.TrendLine#setName(String,boolean,boolean)
     */
    void setTrendLineText(int seriesIndex, int lineIndex, String name, boolean useText) throws F1Exception;

    /**
     * Sets the type of a trend line.
     *
     * @param type trend line type.
     * @throws F1Exception If type is invalid.
     * @see com.f1j.chart.TrendLine#setType(short)
     * @see #getTrendLineType()
     */
    void setTrendLineType(short type) throws F1Exception;

    /**
     * Sets the type of the trend line for a series.
     *
     * @param seriesIndex the index of the series to act on
     * @param lineIndex   the index of a trend line in series's child trend line list
     * @param type        type of the specified trend line
     * @throws F1Exception if the specified series or line index is invalid
     * @see com.f1j.chart.TrendLine#setType(short)
     * @see #getTrendLineType(int,int)
     */
    void setTrendLineType(int seriesIndex, int lineIndex, short type) throws F1Exception;

    void setUpBarsFormat(Format format) throws F1Exception;

    /**
     * Set the number of value axes.
     *
     * @throws F1Exception if the count is not accepted.
     * @see #getYAxisCount()
     */
    void setYAxisCount(int nCount) throws F1Exception;

    /**
     * Specifies whether series colors vary.
     *
     * @param bool <code>true</code> if the series colors vary; otherwise
     *             <code>false</code>.
     * @see #isVarySeriesColors()
     * @see com.f1j.chart.Plot#setVaryColors(boolean)
     */
    void setVarySeriesColors(boolean bool);

    /**
     * Unexplodes the data points of the plot.
     */
    void unexplode();

    /**
     * Returns whether the chart uses axes.
     *
     * @return <code>true</code> if the chart uses axes.
     * @see #usesCrossBetween()
     * @see #usesDataLabelLines()
     * @see #usesScaleType()
     */
    boolean usesAxes();

    /**
     * Returns whether the chart uses the cross-between attribute.
     *
     * @return <code>true</code> if the chart uses the cross-between attribute.
     * @see #usesAxes()
     * @see #usesScaleType()
     * @see #usesDataLabelLines()
     */
    boolean usesCrossBetween();

    /**
     * Whether the current chart type uses data label lines.
     *
     * @return <code>true</code> if the chart uses data label lines.
     * @see #usesAxes()
     * @see #usesScaleType()
     * @see #usesCrossBetween()
     */
    boolean usesDataLabelLines();

    /**
     * Returns whether the chart allows changing the scale type.
     *
     * @return <code>true</code> if the chart allows changing the scale type.
     * @see #usesAxes()
     * @see #usesDataLabelLines()
     * @see #usesCrossBetween()
     */
    boolean usesScaleType();

    /**
     * Find out whether the chart currently uses size data values.
     *
     * @return true if the current chart uses size data values.
     */
    boolean usesSizeValues();

    /**
     * Write the contents of the chart in the form of XML into a stream.
     *
     * @param out      a stream to which the XML will be written. It is up to the
     *                 caller to flush and close this stream.
     * @param fileType The file type to write.
     * @throws F1Exception if fileType is invalid or writing fails.
     */
    void write(OutputStream out, short fileType) throws F1Exception;

    /**
     * Reads the mode from the chart under the lock.
     */
    CompatibilityMode getCompatibilityMode();
}
