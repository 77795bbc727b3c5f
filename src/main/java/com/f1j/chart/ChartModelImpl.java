package com.f1j.chart;

import com.obvivio.util.Debug;
import com.f1j.drawing.DrawingModel;
import com.f1j.mvc.Adapter;
import com.f1j.office.CompatibilityMode;
import com.f1j.util.Array;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.ObjConst;
import com.f1j.util.UnsupportedFeatureException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of the {@link ChartModel} interface.
 *
 * <h4>Threading model:</h4> Most methods take the chart lock for the duration
 * of their work.
 */
public class ChartModelImpl implements ChartModel {

	/**
	 * Create a new <code>ChartModelImpl</code>.
	 * 
	 * @param chart
	 *            the chart to model. If null, a chart will be created and
	 *            initialized for a default source of chart data.
	 * @param modelGroup
	 *            the attribute group used for the model source of a newly
	 *            created chart. If null, a new group is used. If
	 *            <code>chart</code> is specified, the <code>modelGroup</code>
	 *            is ignored.
	 */
	public ChartModelImpl(Chart chart, Group modelGroup) {
		super();
		// m_chart is assigned only in this constructor and is non-null once the constructor
		// returns. Every other method dereferences it without a null check.
		m_chart = chart;
		// Only a chart created here gets a model source and an init call. A chart passed in is
		// used as it stands, and modelGroup is then ignored.
		if (m_chart == null) {
			m_chart = new ChartImpl();
			if (modelGroup == null) {
				// A null group is replaced by a new Group on every call, so charts created without
				// a group never share one through this path.
				modelGroup = new Group();
			}
			// The cast holds because m_chart was assigned a new ChartImpl just above. The model
			// source is attached before init runs, so it is already in place when init is called.
			m_chart.setModelSource(new ModelSourceAdapter((ChartImpl) m_chart,
					modelGroup));
			// getLock delegates to m_chart, so the lock can only be taken once m_chart has been
			// assigned. Moving this call above the assignment would throw NullPointerException.
			getLock();
			try {
				m_chart.init(true);
			} finally {
				releaseLock();
			}
		}
	}

	/**
	 * Create a new <code>ChartModelImpl</code> together with its view and
	 * controller, and hand both to the given adapter.
	 */
	public ChartModelImpl(Chart chart, Group modelGroup,
			Adapter viewPeripherals) {
		// The two-argument constructor runs first, so m_chart is set, and a newly created chart is
		// initialized, before any view is built around it.
		this(chart, modelGroup);
		// m_view is still null here because the delegated constructor never touches it. This
		// constructor therefore replaces the lazy stub view that getChartView would otherwise
		// create.
		m_view = new View(m_chart, viewPeripherals);
		m_view.setViewSource(new ViewSourceAdapter());
		Controller controller = new Controller(m_view);
		controller.setControllerSource(new ControllerSourceAdapter());
		// The controller is built on the view and then handed back to the view. After this line,
		// view and controller refer to each other.
		m_view.setController(controller);
		// The adapter is told about the pair last, after the view source, the controller source
		// and the back link are all set. viewPeripherals is dereferenced here, so this constructor
		// needs a non-null adapter, even though getChartView builds a View with null peripherals.
		// None of this wiring runs under the chart lock.
		viewPeripherals.init(m_view, controller);
	}

	/**
	 * Add a chart listener to the chart model.
	 * 
	 * @param listener
	 *            the listener.
	 */
	@Override
	public void addChartListener(ChartListener listener) {
		getLock();
		try {
			m_chart.addChartListener(listener);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Add a view listener to the chart model.
	 * 
	 * @param listener
	 *            the listener.
	 */
	@Override
	public void addViewListener(ViewListener listener) {
		getLock();
		try {
			m_chart.addViewListener(listener);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Add a trend line to the series which is selected.
	 * 
	 * @return the index of the trend line just added.
	 * @throws F1Exception
	 *             if no series is selected.
	 */
	@Override
	public int addTrendLine() throws F1Exception {
		getLock();
		try {
			return checkSeriesSelection().addTrendLine();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public int addTrendLine(int seriesIndex) throws F1Exception {
		getLock();
		try {
			return getSeries(seriesIndex).addTrendLine();
		} finally {
			releaseLock();
		}
	}

	@Override
	public void applyTemplate(Template template) throws F1Exception {
		// Only this chart's lock is taken; the template's chart is read without taking any lock of
		// its own. A null template throws NullPointerException.
		getLock();
		try {
			m_chart.copy(template.getChart());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Builds a model around a clone of this chart. See the note inside about locking and the
	 * missing view.
	 */
	@Override
	public ChartModel cloneWithModelSource() {
		// This does not take the chart lock. The clone is passed as a non-null chart, so the new
		// model skips chart creation and init. It has no view until one is set or lazily created.
		Chart newChart = m_chart.cloneWithModelSource();
		return new ChartModelImpl(newChart, null);
	}

	/**
	 * Deletes whatever is currently selected. Only an empty selection is refused.
	 */
	@Override
	public void delete() throws F1Exception {
		getLock();
		try {
			checkSelectionInfo().delete();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Creates a format through the chart; this method attaches it to nothing.
	 */
	@Override
	public Format createFormat() {
		getLock();
		try {
			return m_chart.createFormat();
		} finally {
			releaseLock();
		}
	}

	@Override
	public CoordinateSystem createCoordinateSystem() {
		getLock();
		try {
			return m_chart.createCoordinateSystem();
		} finally {
			releaseLock();
		}
	}

	@Override
	public com.f1j.mvc.UndoableEdit createUndoableEdit(String type) {
		getLock();
		try {
			return m_chart.createUndoableEdit(type);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void fireUndoableEdit(com.f1j.mvc.UndoableEdit edit) {
		getLock();
		try {
			com.f1j.mvc.Controller controller = getController();
			// With no controller, the edit is dropped silently rather than reported.
			if (controller != null) {
				controller.fireUndoableEdit(edit);
			}
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean wantsUndoableEdit() {
		getLock();
		try {
			com.f1j.mvc.Controller controller = getController();
			// This returns false when there is no controller, which matches fireUndoableEdit
			// dropping edits in that case.
			if (controller != null) {
				return controller.wantsUndoableEdit();
			} else {
				return false;
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the view, creating a stub view if none has been set.
	 */
	@Override
	public View getChartView() {
		// The stub view built here gets null peripherals. This class gives it no controller and no
		// view source; the three-argument constructor is the only place here that wires those.
		// This lazy creation does not take the chart lock.
		if (null == m_view) {
			// Because the trace call sits inside assert, it runs only when assertions are enabled.
			// Its result must be true, or an AssertionError follows.
			assert Debug.actraceSimple("ChartModelImpl creating stub View");
			m_view = new View(m_chart, null);
		}
		return m_view;
	}

	public com.f1j.mvc.Controller getController() {
		// This goes through getChartView, so asking for the controller creates the stub view when
		// no view exists yet.
		return getChartView().getController();
	}

	/**
	 * Return the 3D number of sides of the currently selected series.
	 * 
	 * @return number of sides
	 * @throws F1Exception
	 *             if no series is selected.
	 * @see com.f1j.chart.Series#getNumSides()
	 */
	@Override
	public int get3DSeriesNumSides() throws F1Exception {
		getLock();
		try {
			return checkSeriesSelection().getNumSides();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the 3D number of sides of the specified series.
	 * 
	 * @return number of sides
	 * @throws F1Exception
	 * @see com.f1j.chart.Series#getNumSides()
	 */
	@Override
	public int get3DSeriesNumSides(int seriesIndex) throws F1Exception {
		getLock();
		try {
			return getSeries(seriesIndex).getNumSides();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the 3D top ratio of the currently selected series.
	 * 
	 * @return 3D top ratio of currently selected series
	 * @throws F1Exception
	 *             if no series is selected.
	 */
	@Override
	public int get3DSeriesTopRatio() throws F1Exception {
		getLock();
		try {
			return checkSeriesSelection().getTopRatio();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the 3D top ratio of the specified series.
	 * 
	 * @return 3D top ratio of specified series
	 * @throws F1Exception
	 */
	@Override
	public int get3DSeriesTopRatio(int seriesIndex) throws F1Exception {
		getLock();
		try {
			return getSeries(seriesIndex).getTopRatio();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Explicit axis type and index work without any selection. A bad pair is reported by the
	 * chart's axis lookup.
	 */
	@Override
	public Format getAxisFormat(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getAxis(axisType, axisIndex).getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the base unit of the scale of selected axis or scale.
	 * 
	 * @return short
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 * @see com.f1j.chart.Scale#getBaseUnit()
	 */
	@Override
	public short getAxisScaleUnit() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getBaseUnit();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the base unit of the scale of the specified axis.
	 * 
	 * @throws F1Exception
	 * @see com.f1j.chart.Scale#getBaseUnit()
	 */
	@Override
	public short getAxisScaleUnit(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).getBaseUnit();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the base unit interval of the dates or categories that are
	 * grouped.
	 * 
	 * @return base unit interval
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 * @see com.f1j.chart.Scale#getBaseUnitInterval()
	 */
	@Override
	public int getAxisScaleUnitInterval() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getBaseUnitInterval();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Explicit-axis counterpart of the selection-based getter above; no selection is needed.
	 */
	@Override
	public int getAxisScaleUnitInterval(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).getBaseUnitInterval();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the major unit type for the scale of the selection, which is
	 * either a scale or axis.
	 * 
	 * @return major unit type
	 * @throws F1Exception
	 */
	@Override
	public short getAxisScaleMajorUnitType() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getMajorUnitType();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the major unit interval for the scale of the selection, which is
	 * either a scale or axis.
	 * 
	 * @return major unit interval
	 * @throws F1Exception
	 */
	@Override
	public int getAxisScaleMajorUnitInterval() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getMajorUnitInterval();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the minor unit type for the scale of the selection, which is
	 * either a scale or axis.
	 * 
	 * @return minor unit type
	 * @throws F1Exception
	 */
	public short getAxisScaleMinorUnitType() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getMinorUnitType();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the minor unit interval for the scale of the selection, which is
	 * either a scale or axis.
	 * 
	 * @return minor unit interval
	 * @throws F1Exception
	 */
	public int getAxisScaleMinorUnitInterval() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getMinorUnitInterval();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public boolean isAxisScaleAutoBaseUnit() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().isAutoBaseUnit();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Requires an axis selection; the scale is taken from that axis.
	 */
	@Override
	public void setAxisScaleAutoBaseUnit(boolean set) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setAutoBaseUnit(set);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Requires an axis selection; the scale is taken from that axis.
	 */
	@Override
	public void setAxisScaleMajorUnitAndInterval(short majorUnitType,
			int majorUnitInterval) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setMajorUnitAndInterval(majorUnitType,
					majorUnitInterval);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Requires an axis selection; the scale is taken from that axis.
	 */
	public void setAxisScaleMinorUnitAndInterval(short minorUnitType,
			int minorUnitInterval) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setMinorUnitAndInterval(minorUnitType,
					minorUnitInterval);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the intersection of the scale of the selected axis or scale.
	 * 
	 * @return the intersection of the scale
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 * @see com.f1j.chart.Scale#getIntersection()
	 */
	@Override
	public double getAxisScaleIntersection() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getIntersection();
		} finally {
			releaseLock();
		}
	}

	@Override
	public double getAxisScaleIntersection(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).getIntersection();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the length ratio of the selected axis.
	 * 
	 * @return length ratio of the axis
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection.
	 * @see com.f1j.chart.Axis#getLengthRatio()
	 */
	@Override
	public int getAxisLengthRatio() throws F1Exception {
		getLock();
		try {
			return checkAxisSelection().getLengthRatio();
		} finally {
			releaseLock();
		}
	}

	@Override
	public int getAxisLengthRatio(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getAxis(axisType, axisIndex).getLengthRatio();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the major unit of the scale of selected axis or scale.
	 * 
	 * @return the major unit of the scale of selected axis or scale
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 * @see com.f1j.chart.Scale#getMajorUnit()
	 */
	@Override
	public double getAxisScaleMajorUnit() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getMajorUnit();
		} finally {
			releaseLock();
		}
	}

	@Override
	public double getAxisScaleMajorUnit(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).getMajorUnit();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the maximum of the scale of selected axis or scale.
	 * 
	 * @return maximum of the scale of selected axis or scale
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 * @see com.f1j.chart.Scale#getMaximum()
	 */
	@Override
	public double getAxisScaleMaximum() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getMaximum();
		} finally {
			releaseLock();
		}
	}

	@Override
	public double getAxisScaleMaximum(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).getMaximum();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the minimum of the scale of selected axis or scale.
	 * 
	 * @return minimum of the scale of selected axis or scale
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 * @see com.f1j.chart.Scale#getMinimum()
	 */
	@Override
	public double getAxisScaleMinimum() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getMinimum();
		} finally {
			releaseLock();
		}
	}

	@Override
	public double getAxisScaleMinimum(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).getMinimum();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the minor unit of the scale of selected axis or scale.
	 * 
	 * @return minor unit
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 * @see com.f1j.chart.Scale#getMinorUnit()
	 */
	@Override
	public double getAxisScaleMinorUnit() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getMinorUnit();
		} finally {
			releaseLock();
		}
	}

	@Override
	public double getAxisScaleMinorUnit(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).getMinorUnit();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the type of the scale of the selected axis or scale.
	 * 
	 * @return type of scale
	 * @throws F1Exception
	 *             if no selection.
	 * @see com.f1j.chart.Scale#getType()
	 */
	@Override
	public short getAxisScaleType() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getType();
		} finally {
			releaseLock();
		}
	}

	@Override
	public short getAxisScaleType(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).getType();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public Format getAxisTitleFormat(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getAxisTitle(axisType, axisIndex).getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the type of the currently selected axis.
	 * 
	 * @return type of the axis
	 * @throws F1Exception
	 *             if no selection.
	 * @see com.f1j.chart.Axis#getType()
	 */
	@Override
	public short getAxisType() throws F1Exception {
		getLock();
		try {
			return checkAxisSelection().getType();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the bar gap ratio of the plot.
	 * 
	 * @return bar gap ratio of the plot.
	 * @see com.f1j.chart.Plot#getBarGapRatio()
	 */
	@Override
	public int getBarGapRatio() {
		getLock();
		try {
			return getPlot().getBarGapRatio();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the bar gap ratio between the categories of the plot.
	 * 
	 * @return bar gap ratio between the categories of the plot.
	 * @see com.f1j.chart.Plot#getXGapRatio()
	 */
	@Override
	public int getBarGapRatioBetweenCategories() {
		getLock();
		try {
			return getPlot().getXGapRatio();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the bubble size of the plot.
	 * 
	 * @return bubble size of the plot.
	 * @see com.f1j.chart.Plot#getBubbleSize()
	 */
	@Override
	public int getBubbleSize() {
		getLock();
		try {
			return getPlot().getBubbleSize();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the chart.
	 * 
	 * @return chart
	 */
	@Override
	public Chart getChart() {
		getLock();
		try {
			// The lock covers only the read of the field. It is released before the caller uses
			// the returned chart.
			return m_chart;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the format of the chart.
	 * 
	 * @return format of the chart
	 * @see com.f1j.chart.Format
	 */
	@Override
	public Format getChartFormat() {
		getLock();
		try {
			return m_chart.getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Get the plot group of the selected series or of the series of the
	 * selected data point.
	 * 
	 * @return plot group
	 * @throws F1Exception
	 *             if neither a series nor a data point is selected.
	 * @see com.f1j.chart.PlotGroup
	 */
	@Override
	public ChartGroup getChartGroup() throws F1Exception {
		getLock();
		try {
			// Any F1Exception from this line, not only a wrong selection kind, sends the call to
			// the data point path. The catch block runs inside the try, so the finally below still
			// releases the lock after the fallback.
			return checkSeriesPlotGroupSelection().getAPI();
		} catch (F1Exception e) {
			// If a data point is not selected either, this check's exception reaches the caller,
			// and the exception from the series path is discarded.
			PlotGroup plotGroup = checkDataPointPlotGroupSelection();
			return plotGroup.getAPI();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public ChartGroup getChartGroup(int seriesIndex) throws F1Exception {
		getLock();
		try {
			return getSeries(seriesIndex).getPlotGroup().getAPI();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the 3D view related information of the plot.
	 * 
	 * @return 3D view related information of the plot
	 * @see com.f1j.chart.Threed
	 */
	@Override
	public ChartModel3D getChartModel3D() {
		getLock();
		try {
			return getThreed().getAPI();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the chart model link held by the model source.
	 * 
	 * @return the chart model link of the model source.
	 */
	@Override
	public Object getChartModelLink() {
		getLock();
		try {
			// getModelSource takes the chart lock again while this method holds it, which relies
			// on the chart lock being reentrant.
			return getModelSource().getChartModelLink();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the format of the title of the chart.
	 * 
	 * @return the format of the title of the chart
	 * @see com.f1j.chart.Title#getFormat()
	 * @see com.f1j.chart.Format
	 */
	@Override
	public Format getChartTitleFormat() {
		getLock();
		try {
			return getTitle().getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the chart type.
	 * 
	 * @return the chart type
	 * @see #setChartType(short)
	 */
	@Override
	public short getChartType() {
		getLock();
		try {
			return m_chart.getChartType();
		} finally {
			releaseLock();
		}
	}

	/**
	 * The series-wide data label is used, not the label of any single point.
	 */
	@Override
	public Format getDataLabelFormat(int seriesIndex) throws F1Exception {
		getLock();
		try {
			return getDataLabel(seriesIndex).getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * The point's own data label is used, resolved through the data point lookup.
	 */
	@Override
	public Format getDataLabelFormat(int seriesIndex, int pointIndex)
			throws F1Exception {
		getLock();
		try {
			return getDataLabel(seriesIndex, pointIndex).getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Reads the plot-wide data label lines. No selection is involved.
	 */
	@Override
	public Format getDataLabelLinesFormat() {
		getLock();
		try {
			return getPlot().getDataLabelLines().getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Accepts either of the two data label selection codes.
	 */
	@Override
	public String getDataLabelText() throws F1Exception {
		getLock();
		try {
			return checkDataLabelSelection().getStyle().getText();
		} finally {
			releaseLock();
		}
	}

	@Override
	public String getDataLabelText(int seriesIndex, int pointIndex)
			throws F1Exception {
		getLock();
		try {
			return getDataLabel(seriesIndex, pointIndex).getStyle().getText();
		} finally {
			releaseLock();
		}
	}

	@Override
	public int getDataPointCount() throws F1Exception {
		getLock();
		try {
			// Data is validated under the lock before the selected series' count is read. The
			// indexed overload below reads the count without calling validateData.
			validateData();
			return checkSeriesSelection().getDataPointCount();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Resolves the series by index; no selection is needed.
	 */
	@Override
	public int getDataPointCount(int seriesIndex) throws F1Exception {
		getLock();
		try {
			return getSeries(seriesIndex).getDataPointCount();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Requires a data point selection.
	 */
	@Override
	public int getDataPointExplosion() throws F1Exception {
		getLock();
		try {
			return checkDataPointSelection().getExplosion();
		} finally {
			releaseLock();
		}
	}

	@Override
	public int getDataPointExplosion(int seriesIndex, int pointIndex)
			throws F1Exception {
		getLock();
		try {
			return getDataPoint(seriesIndex, pointIndex).getExplosion();
		} finally {
			releaseLock();
		}
	}

	@Override
	public Format getDataPointFormat(int seriesIndex, int pointIndex)
			throws F1Exception {
		getLock();
		try {
			return getDataPoint(seriesIndex, pointIndex).getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * The series is looked up by name rather than by index.
	 */
	@Override
	public String[] getDataPointNames(String seriesName) throws F1Exception {
		getLock();
		try {
			return getSeries(seriesName).getDataPointNames();
		} finally {
			releaseLock();
		}
	}

	@Override
	public DataSource getDataSource() {
		getLock();
		try {
			return getDataSourceObj();
		} finally {
			releaseLock();
		}
	}

	@Override
	public ModelSource getModelSource() {
		getLock();
		try {
			return m_chart.getModelSource();
		} finally {
			releaseLock();
		}
	}

	@Override
	public int getDoughnutPercent() {
		getLock();
		try {
			return getPlot().getDoughnutPercent();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the down bars format of the first stock plot group, or a new
	 * format if there is none.
	 */
	@Override
	public Format getDownBarsFormat() {
		getLock();
		try {
			// Only the first stock plot group is read. With none, a newly created format is
			// returned, and this method attaches it to nothing.
			PlotGroup plotGroup = getPlot().getFirstStockPlotGroup();
			return plotGroup != null ? plotGroup.getStockDownBars().getFormat()
					: m_chart.createFormat();
		} finally {
			releaseLock();
		}
	}

	@Override
	public DrawingModel getDrawing() {
		getLock();
		try {
			// This goes through getChartView, so the stub view is created when no view exists yet.
			return getChartView().getDrawingModel();
		} finally {
			releaseLock();
		}
	}

	@Override
	public Format getDropLinesFormat() {
		getLock();
		try {
			// With no stock plot group, a new unattached format is returned instead of failing.
			PlotGroup plotGroup = getPlot().getFirstStockPlotGroup();
			return plotGroup != null ? plotGroup.getStockDropLines().getFormat()
					: m_chart.createFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * This uses the untyped check, so an error bar itself must be selected. Unlike the typed
	 * overloads, a series selection does not count here.
	 */
	@Override
	public short getErrorBarsType() throws F1Exception {
		getLock();
		try {
			return checkErrorBarsSelection().getType();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Either an error bar or a series selection will do; see checkErrorBarsSelection(short).
	 */
	@Override
	public short getErrorBarsSource(short errorBarsType) throws F1Exception {
		getLock();
		try {
			return checkErrorBarsSelection(errorBarsType).getSource();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Either an error bar or a series selection will do; see checkErrorBarsSelection(short).
	 */
	@Override
	public double getErrorBarsValue(short errorBarsType) throws F1Exception {
		getLock();
		try {
			return checkErrorBarsSelection(errorBarsType).getValue();
		} finally {
			releaseLock();
		}
	}

	@Override
	public Format getHighLowLinesFormat() {
		getLock();
		try {
			// With no stock plot group, a new unattached format is returned instead of failing.
			PlotGroup plotGroup = getPlot().getFirstStockPlotGroup();
			return plotGroup != null ? plotGroup.getStockHighLowLines()
					.getFormat() : m_chart.createFormat();
		} finally {
			releaseLock();
		}
	}

	@Override
	public void getLock() {
		// All locking goes through the chart, so two models over the same chart share one lock.
		m_chart.getLock();
	}

	@Override
	public Format getLegendFormat() {
		getLock();
		try {
			return getLegend().getFormat();
		} finally {
			releaseLock();
		}
	}

	@Override
	public Format getLegendItemFormat(int itemIndex) throws F1Exception {
		getLock();
		try {
			return getLegendItem(itemIndex).getFormat();
		} finally {
			releaseLock();
		}
	}

	@Override
	public String[] getLegendNames() {
		getLock();
		try {
			return getLegend().getNames();
		} finally {
			releaseLock();
		}
	}

	@Override
	public short getLegendPlacement() {
		getLock();
		try {
			return getLegend().getPlacement();
		} finally {
			releaseLock();
		}
	}

	@Override
	public int getAxisScaleMajorDivisions() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getMajorDivisions();
		} finally {
			releaseLock();
		}
	}

	@Override
	public int getAxisScaleMajorDivisions(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).getMajorDivisions();
		} finally {
			releaseLock();
		}
	}

	@Override
	public Format getMajorGridFormat(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getAxis(axisType, axisIndex).getMajorGrid().getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Not implemented.
	 * 
	 * @throws UnsupportedFeatureException
	 *             always.
	 */
	@Override
	public int getMajorTickLength() throws UnsupportedFeatureException {
		getLock();
		try {
			// The lock is taken and then released in the finally block before the exception
			// leaves, so these stubs follow the same locking pattern as every other method.
			throw new UnsupportedFeatureException();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Not implemented.
	 * 
	 * @throws UnsupportedFeatureException
	 *             always.
	 */
	@Override
	public int getMajorTickLength(short axisType, int axisIndex)
			throws UnsupportedFeatureException {
		getLock();
		try {
			throw new UnsupportedFeatureException();
		} finally {
			releaseLock();
		}
	}

	@Override
	public short getMajorTickStyle() throws F1Exception {
		getLock();
		try {
			return checkAxisSelection().getMajorTick().getStyle();
		} finally {
			releaseLock();
		}
	}

	@Override
	public short getMajorTickStyle(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getAxis(axisType, axisIndex).getMajorTick().getStyle();
		} finally {
			releaseLock();
		}
	}

	@Override
	public int getAxisScaleMinorDivisions() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getMinorDivisions();
		} finally {
			releaseLock();
		}
	}

	@Override
	public int getAxisScaleMinorDivisions(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).getMinorDivisions();
		} finally {
			releaseLock();
		}
	}

	@Override
	public Format getMinorGridFormat(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getAxis(axisType, axisIndex).getMinorGrid().getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Not implemented.
	 * 
	 * @throws UnsupportedFeatureException
	 *             always.
	 */
	@Override
	public int getMinorTickLength() throws UnsupportedFeatureException {
		getLock();
		try {
			throw new UnsupportedFeatureException();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Not implemented.
	 * 
	 * @throws UnsupportedFeatureException
	 *             always.
	 */
	@Override
	public int getMinorTickLength(short axisType, int axisIndex)
			throws UnsupportedFeatureException {
		getLock();
		try {
			throw new UnsupportedFeatureException();
		} finally {
			releaseLock();
		}
	}

	@Override
	public short getMinorTickStyle() throws F1Exception {
		getLock();
		try {
			return checkAxisSelection().getMinorTick().getStyle();
		} finally {
			releaseLock();
		}
	}

	@Override
	public short getMinorTickStyle(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getAxis(axisType, axisIndex).getMinorTick().getStyle();
		} finally {
			releaseLock();
		}
	}

	@Override
	public short getPlotEmptyValuesType() {
		getLock();
		try {
			return getPlot().getEmptyValuesType();
		} finally {
			releaseLock();
		}
	}

	@Override
	public Format getPlotFormat() {
		getLock();
		try {
			return getPlot().getFormat();
		} finally {
			releaseLock();
		}
	}

	@Override
	public double getPrintBottomMargin() {
		getLock();
		try {
			return getPrintInfo().getBottomMargin();
		} finally {
			releaseLock();
		}
	}

	@Override
	public double getPrintLeftMargin() {
		getLock();
		try {
			return getPrintInfo().getLeftMargin();
		} finally {
			releaseLock();
		}
	}

	@Override
	public short getPrintPaperSize() {
		getLock();
		try {
			return getPrintInfo().getPaperSize();
		} finally {
			releaseLock();
		}
	}

	@Override
	public double getPrintRightMargin() {
		getLock();
		try {
			return getPrintInfo().getRightMargin();
		} finally {
			releaseLock();
		}
	}

	@Override
	public int getPrintScale() {
		getLock();
		try {
			return getPrintInfo().getScale();
		} finally {
			releaseLock();
		}
	}

	@Override
	public short getPrintSize() {
		getLock();
		try {
			return getPrintInfo().getPrintSize();
		} finally {
			releaseLock();
		}
	}

	@Override
	public double getPrintTopMargin() {
		getLock();
		try {
			return getPrintInfo().getTopMargin();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the current selection of the chart.
	 * 
	 * @return a <code>Selection</code> object.
	 * @see Selection
	 */
	@Override
	public Selection getSelection() {
		getLock();
		try {
			// A new Selection is built on every call from the view's selection info.
			Selection selection = new Selection();
			selection.info2Selection(getSelectionInfo());
			return selection;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the format of the currently selected entity of the chart.
	 * 
	 * @return format of the currently selected entity of the chart
	 * @throws F1Exception
	 *             if no selection or selection does not have a format
	 * @see com.f1j.chart.Format
	 */
	@Override
	public Format getSelectionFormat() throws F1Exception {
		getLock();
		try {
			return checkSelectionInfo().getCurSelectedFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the number of series in the plot.
	 * 
	 * @return the number of series in the plot.
	 * @see com.f1j.chart.Plot#getSeriesCount()
	 */
	@Override
	public int getSeriesCount() {
		getLock();
		try {
			return getPlot().getSeriesCount();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return how much the plot will explode out from the center when
	 * exploding all points.
	 * 
	 * @return explosion degree.
	 * @see com.f1j.chart.Plot#getExplosion()
	 */
	@Override
	public int getExplosion() {
		getLock();
		try {
			return getPlot().getExplosion();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public Format getSeriesFormat(int seriesIndex) throws F1Exception {
		getLock();
		try {
			return getSeries(seriesIndex).getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the index of the series in the currently selected series,
	 * data point, or trend line.
	 * 
	 * @return index
	 * @throws F1Exception
	 *             if no selection
	 */
	@Override
	public int getSeriesIndex() throws F1Exception {
		getLock();
		try {
			// Selection kinds are tried in order: series, then data point, then trend line. The
			// first kind that fits decides the result.
			return checkSeriesSelection().getIndex();
		} catch (F1Exception e) {
			try {
				DataPoint dataPoint = checkDataPointSelection();
				return dataPoint.getSeriesIndex();
			} catch (F1Exception f1x) {
				// If all three kinds fail, only the trend line check's exception reaches the
				// caller. The finally still releases the lock after the nested fallbacks.
				TrendLine trendLine = checkTrendLineSelection();
				return trendLine.getSeriesIndex();
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the index of currently selected data point
	 * 
	 * @return index
	 * @throws F1Exception
	 *             if no selection
	 */
	@Override
	public int getDataPointIndex() throws F1Exception {
		getLock();
		try {
			return checkDataPointSelection().getIndex();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the format of the series lines of the first plot group, or a
	 * new format if there is none.
	 * 
	 * @return format of the series lines
	 * @see com.f1j.chart.PlotGroup#getSeriesLines()
	 * @see com.f1j.chart.Format
	 */
	@Override
	public Format getSeriesLinesFormat() {
		getLock();
		try {
			// Only the first plot group is read. With none, a new unattached format is returned,
			// while the matching setter updates every plot group.
			PlotGroup plotGroup = getPlot().getFirstPlotGroup();
			return plotGroup != null ? plotGroup.getSeriesLines().getFormat()
					: m_chart.createFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the series name of the specified series.
	 * 
	 * @return the series name of the specified series
	 * @throws F1Exception
	 *             if seriesIndex is over limit of the series.
	 */
	@Override
	public String getSeriesName(int seriesIndex) throws F1Exception {
		getLock();
		try {
			return getSeries(seriesIndex).getName();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns all the series names of the plot.
	 * 
	 * @return the array of series names of the plot.
	 * @see com.f1j.chart.Plot#getSeriesNames()
	 */
	@Override
	public String[] getSeriesNames() {
		getLock();
		try {
			return getPlot().getSeriesNames();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the series number for this series which specifies the order in
	 * which the series will be displayed on the chart
	 * 
	 * @return the series number
	 * @throws F1Exception
	 *             if no selection or selection is not a series
	 * @see com.f1j.chart.Series#getDisplayOrder()
	 */
	@Override
	public int getSeriesDisplayOrder() throws F1Exception {
		getLock();
		try {
			return checkSeriesSelection().getDisplayOrder();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public int getSeriesDisplayOrder(int seriesIndex) throws F1Exception {
		getLock();
		try {
			return getSeries(seriesIndex).getDisplayOrder();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the series type of the currently selected object.
	 * 
	 * @return series type
	 * @throws F1Exception
	 *             if the currently selected object is not a series, data point,
	 *             or data label.
	 * @see com.f1j.chart.Series#getType()
	 */
	@Override
	public short getSeriesType() throws F1Exception {
		getLock();
		try {
			// Kinds are tried in order: series, data point, then data label. The data label path
			// accepts either of the two type codes that checkDataLabelSelection allows.
			return checkSeriesSelection().getType();
		} catch (F1Exception e) {
			try {
				DataPoint dataPoint = checkDataPointSelection();
				return dataPoint.getSeriesType();
			} catch (F1Exception f1x) {
				// When nothing suitable is selected, the caller sees the data label check's
				// exception, not the series one.
				DataLabel dataLabel = checkDataLabelSelection();
				return dataLabel.getSeriesType();
			}
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public short getSeriesType(int seriesIndex) throws F1Exception {
		getLock();
		try {
			return getSeries(seriesIndex).getType();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the index of the y axis of the selected series.
	 * 
	 * @return number of the y axis
	 * @throws F1Exception
	 *             if no series is selected.
	 */
	@Override
	public int getSeriesYAxisIndex() throws F1Exception {
		getLock();
		try {
			return checkSeriesSelection().getYAxisIndex();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the index of the y axis in respect to the specified series.
	 * 
	 * @return number of the y axis
	 * @throws F1Exception
	 * 
	 */
	@Override
	public int getSeriesYAxisIndex(int seriesIndex) throws F1Exception {
		getLock();
		try {
			return getSeries(seriesIndex).getYAxisIndex();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns start angle of the plot for applicable chart type.
	 * 
	 * @return start angle of the plot.
	 * @see com.f1j.chart.Plot#getStartAngle()
	 */
	@Override
	public int getStartAngle() {
		getLock();
		try {
			return getPlot().getStartAngle();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the tick frequency of the selected scale.
	 * 
	 * @return the tick frequency of the selected scale
	 * @see com.f1j.chart.Scale#getTickFrequency()
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 */
	@Override
	public int getAxisScaleTickFrequency() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getTickFrequency();
		} finally {
			releaseLock();
		}
	}

	@Override
	public int getAxisScaleTickFrequency(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).getTickFrequency();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the tick label frequency of the selected scale.
	 * 
	 * @return the tick label frequency of the selected scale
	 * @see com.f1j.chart.Scale#getLabelFrequency()
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 */
	@Override
	public int getAxisScaleTickLabelFrequency() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().getLabelFrequency();
		} finally {
			releaseLock();
		}
	}

	@Override
	public int getAxisScaleTickLabelFrequency(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).getLabelFrequency();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the template API reference to this chart.
	 * 
	 * @return templates API.
	 * @see Templates
	 */
	@Override
	public Templates getTemplates() throws F1Exception {
		getLock();
		try {
			return m_chart.createTemplates();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the tick label position of the selected axis.
	 * 
	 * @return the tick label position of the selected axis
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 * @see com.f1j.chart.Tick#getLabelPosition()
	 * @see com.f1j.chart.Tick#setLabelPosition(short)
	 */
	@Override
	public short getTickLabelPosition() throws F1Exception {
		getLock();
		try {
			return checkAxisSelection().getMajorTick().getLabelPosition();
		} finally {
			releaseLock();
		}
	}

	@Override
	public short getTickLabelPosition(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getAxis(axisType, axisIndex).getMajorTick()
					.getLabelPosition();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the number of trend lines of the selected series.
	 * 
	 * @return number of trend lines.
	 * @throws F1Exception
	 *             if no series is selected.
	 * @see #getTrendLineCount(int)
	 */
	@Override
	public int getTrendLineCount() throws F1Exception {
		getLock();
		try {
			return checkSeriesSelection().getTrendLineCount();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the number of trend lines.
	 * 
	 * @param seriesIndex
	 *            the index of the series to act on
	 * @return number of trend lines
	 * @throws F1Exception
	 *             if the specified series index is invalid
	 */
	@Override
	public int getTrendLineCount(int seriesIndex) throws F1Exception {
		getLock();
		try {
			return getSeries(seriesIndex).getTrendLineCount();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the number of periods to forecast the trend line backward.
	 * 
	 * @return number of periods to forecast backward.
	 * @throws F1Exception
	 * @see com.f1j.chart.TrendLine#getForecastBackward()
	 */
	@Override
	public double getTrendLineForecastBackward() throws F1Exception {
		getLock();
		try {
			return checkTrendLineSelection().getForecastBackward();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the number of periods to forecast the specified trend line
	 * backward.
	 */
	@Override
	public double getTrendLineForecastBackward(int seriesIndex, int lineIndex)
			throws F1Exception {
		getLock();
		try {
			return getTrendLine(seriesIndex, lineIndex).getForecastBackward();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the number of periods to forecast the trend line forward.
	 * 
	 * @return number of periods to forecast forward.
	 * @throws F1Exception
	 * @see com.f1j.chart.TrendLine#getForecastForward()
	 */
	@Override
	public double getTrendLineForecastForward() throws F1Exception {
		getLock();
		try {
			return checkTrendLineSelection().getForecastForward();
		} finally {
			releaseLock();
		}
	}

	@Override
	public double getTrendLineForecastForward(int seriesIndex, int lineIndex)
			throws F1Exception {
		getLock();
		try {
			return getTrendLine(seriesIndex, lineIndex).getForecastForward();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public Format getTrendLineFormat(int seriesIndex, int lineIndex)
			throws F1Exception {
		getLock();
		try {
			return getTrendLine(seriesIndex, lineIndex).getFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the intercept value of the trend line.
	 * 
	 * @return the intercept value of the trend line.
	 * @throws F1Exception
	 *             if the currently selected object is not a trend line.
	 * @see com.f1j.chart.TrendLine#getIntercept()
	 */
	@Override
	public double getTrendLineIntercept() throws F1Exception {
		getLock();
		try {
			return checkTrendLineSelection().getIntercept();
		} finally {
			releaseLock();
		}
	}

	@Override
	public double getTrendLineIntercept(int seriesIndex, int lineIndex)
			throws F1Exception {
		getLock();
		try {
			return getTrendLine(seriesIndex, lineIndex).getIntercept();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the order of the trend line.
	 * 
	 * @return order of the trend line.
	 * @throws F1Exception
	 *             if the currently selected object is not a trend line.
	 * @see com.f1j.chart.TrendLine#getOrder()
	 */
	@Override
	public int getTrendLineOrder() throws F1Exception {
		getLock();
		try {
			return checkTrendLineSelection().getOrder();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public int getTrendLineOrder(int seriesIndex, int lineIndex)
			throws F1Exception {
		getLock();
		try {
			return getTrendLine(seriesIndex, lineIndex).getOrder();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the period that a trend line is drawn over.
	 * 
	 * @return period of the trend line
	 * @throws F1Exception
	 *             if the currently selected object is not a trend line.
	 * @see com.f1j.chart.TrendLine#getPeriod()
	 */
	@Override
	public int getTrendLinePeriod() throws F1Exception {
		getLock();
		try {
			return checkTrendLineSelection().getPeriod();
		} finally {
			releaseLock();
		}
	}

	@Override
	public int getTrendLinePeriod(int seriesIndex, int lineIndex)
			throws F1Exception {
		getLock();
		try {
			return getTrendLine(seriesIndex, lineIndex).getPeriod();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the name of the trend line.
	 * 
	 * @return name of the trend line
	 * @throws F1Exception
	 *             if no trend line is selected.
	 * @see com.f1j.chart.TrendLine#getName()
	 */
	@Override
	public String getTrendLineText() throws F1Exception {
		getLock();
		try {
			return checkTrendLineSelection().getName();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public String getTrendLineText(int seriesIndex, int lineIndex)
			throws F1Exception {
		getLock();
		try {
			return getTrendLine(seriesIndex, lineIndex).getName();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the type of a trend line.
	 * 
	 * @return trend line type
	 * @throws F1Exception
	 *             if the currently selected object is not a trend line.
	 * @see com.f1j.chart.TrendLine#getType()
	 */
	@Override
	public short getTrendLineType() throws F1Exception {
		getLock();
		try {
			return checkTrendLineSelection().getType();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public short getTrendLineType(int seriesIndex, int lineIndex)
			throws F1Exception {
		getLock();
		try {
			return getTrendLine(seriesIndex, lineIndex).getType();
		} finally {
			releaseLock();
		}
	}

	@Override
	public UIHelper getUIHelper() {
		getLock();
		try {
			// This goes through getChartView, so the stub view is created when no view exists yet.
			return getChartView().getUIHelper();
		} finally {
			releaseLock();
		}
	}

	@Override
	public Format getUpBarsFormat() {
		getLock();
		try {
			// With no stock plot group, a new unattached format is returned instead of failing.
			PlotGroup plotGroup = getPlot().getFirstStockPlotGroup();
			return plotGroup != null ? plotGroup.getStockUpBars().getFormat()
					: m_chart.createFormat();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the number of value axes.
	 * 
	 * @see #setYAxisCount(int)
	 * @see com.f1j.chart.Plot#getYAxisCount()
	 */
	@Override
	public int getYAxisCount() {
		getLock();
		try {
			return getPlot().getYAxisCount();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns value cell formats of the given type.
	 * 
	 * @param type
	 *            value type
	 * @param localeInfo
	 *            locale to use for the formats.
	 * @see #setChartWizardFormat(int)
	 */
	@Override
	public String[] getValueFormats(int type, BasicLocaleInfo localeInfo) {
		getLock();
		try {
			return m_chart.getValueFormats(type, localeInfo);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Find out whether the chart has a drawing object currently assigned to it.
	 * 
	 * @see com.f1j.chart.Chart#hasDrawing()
	 */
	@Override
	public boolean hasDrawing() {
		getLock();
		try {
			return m_chart.hasDrawing();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Initializes the chart and invalidates it.
	 */
	@Override
	public void initChart() {
		getLock();
		try {
			// init runs before invalidate, so the invalidation covers the freshly initialized
			// state.
			m_chart.init(true);
			m_chart.invalidate(true);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return whether the plot will actually be displayed three dimensionally.
	 * 
	 * @see com.f1j.chart.Plot#do3Dimensional()
	 */
	@Override
	public boolean do3Dimensional() {
		getLock();
		try {
			return getPlot().do3Dimensional();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return whether the plot will have a three dimensional display. This method
	 * simply reports the stored value of the set3Dimensional() method.
	 * 
	 * @see com.f1j.chart.Plot#is3Dimensional()
	 */
	@Override
	public boolean is3Dimensional() {
		getLock();
		try {
			return getPlot().is3Dimensional();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Determines whether selections are allowed for the chart.
	 * 
	 * @return <code>true</code> if the selections of objects are allowed for
	 *         this chart.
	 * @see #setAllowSelections(boolean)
	 */
	@Override
	public boolean isAllowSelections() {
		getLock();
		try {
			return m_chart.isAllowSelections();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the antialiasing setting of this chart.
	 * 
	 * @return the antialiasing setting of this chart
	 * @see #setAntialiasing(boolean)
	 */
	@Override
	public boolean isAntialiasing() {
		getLock();
		try {
			return m_chart.isAntialiasing();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Are there any data points currently exploded?
	 * 
	 * @return true if data points currently exploded.
	 * @see com.f1j.chart.Plot#isAnyExploded()
	 */
	@Override
	public boolean isAnyExploded() {
		getLock();
		try {
			return getPlot().isAnyExploded();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Determines whether automatic layout is currently in effect for this
	 * chart.
	 * 
	 * @return <code>true</code> if the chart is set for automatic layout.
	 * @see #setAutomaticLayout(boolean)
	 */
	@Override
	public boolean isAutomaticLayout() {
		getLock();
		try {
			return m_chart.isAutoLayout();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the adjacent tick labels are shown for the selected axis.
	 * 
	 * @return whether the adjacent tick labels are shown for the selected axis
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 * @see com.f1j.chart.Axis#isShowAdjacent()
	 */
	@Override
	public boolean isAxisAdjacentVisible() throws F1Exception {
		getLock();
		try {
			return checkAxisSelection().isShowAdjacent();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAxisAdjacentVisible(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getAxis(axisType, axisIndex).isShowAdjacent();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public boolean isAxisScaleAutomaticIntersection() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().isAutoIntersection();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAxisScaleAutomaticIntersection(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).isAutoIntersection();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAxisScaleCrossBetween() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().isCrossBetween();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAxisScaleCrossBetween(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).isCrossBetween();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the cross-max setting of the selected scale.
	 * 
	 * @return the cross-max setting of the selected scale.
	 * @see #setAxisScaleCrossMax(boolean)
	 * @see com.f1j.chart.Scale#isCrossMax()
	 */
	@Override
	public boolean isAxisScaleCrossMax() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().isCrossMax();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAxisScaleCrossMax(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).isCrossMax();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Determines whether the selected scale uses multiple levels.
	 * 
	 * @return <code>true</code> if the scale uses multiple levels.
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 */
	@Override
	public boolean isAxisScaleMultipleLevels() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().isMultipleLevels();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAxisScaleReversed() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().isReverseOrder();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAxisScaleReversed(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).isReverseOrder();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether we are using automatic scaling.
	 * 
	 * @return whether we are using automatic scaling
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 * @see com.f1j.chart.Scale#isAutomatic()
	 */
	@Override
	public boolean isAxisScaleAutomatic() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().isAutomatic();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAxisScaleAutomatic(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).isAutomatic();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Determines whether the tick label frequency is calculated automatically.
	 * 
	 * @return <code>true</code> if the tick label frequency is calculated
	 *         automatically.
	 * @see #setAxisScaleTickLabelFrequency(int,boolean)
	 */
	@Override
	public boolean isAxisScaleAutoTickLabelFrequency() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().isAutoLabelFrequency();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether major unit is set automatically.
	 * 
	 * @return whether major unit is set automatically.
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection.
	 * @see com.f1j.chart.Scale#isAutoMajorUnit()
	 */
	@Override
	public boolean isAxisScaleAutoMajorUnit() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().isAutoMajorUnit();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAxisScaleAutoMajorUnit(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).isAutoMajorUnit();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the maximum value is set automatically.
	 * 
	 * @return <code>true</code> if the maximum value is set automatically.
	 * @see com.f1j.chart.Scale#isAutoMaximum()
	 */
	@Override
	public boolean isAxisScaleAutoMaximum() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().isAutoMaximum();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAxisScaleAutoMaximum(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).isAutoMaximum();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Determines whether the minimum value is set automatically.
	 * 
	 * @return <code>true</code> if the minimum value is set automatically.
	 * @see #setAxisScaleAutoMinimum(boolean)
	 * @see com.f1j.chart.Scale#isAutoMinimum()
	 */
	@Override
	public boolean isAxisScaleAutoMinimum() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().isAutoMinimum();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Determines whether the minimum value of the specified axis scale is set
	 * automatically.
	 * 
	 * @return <code>true</code> if the minimum value is set automatically.
	 * @see com.f1j.chart.Scale#isAutoMinimum()
	 */
	@Override
	public boolean isAxisScaleAutoMinimum(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).isAutoMinimum();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the minor unit is set automatically.
	 * 
	 * @return whether minor unit is set automatically.
	 * @see #setAxisScaleAutoMinorUnit(boolean)
	 * @see com.f1j.chart.Scale#isAutoMinorUnit()
	 */
	@Override
	public boolean isAxisScaleAutoMinorUnit() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().isAutoMinorUnit();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAxisScaleAutoMinorUnit(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).isAutoMinorUnit();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the currently selected axis is visible.
	 * 
	 * @return whether the currently selected axis is visible
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 * @see com.f1j.chart.Axis#isVisible()
	 */
	@Override
	public boolean isAxisVisible() throws F1Exception {
		getLock();
		try {
			return checkAxisSelection().isVisible();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAxisVisible(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getAxis(axisType, axisIndex).isVisible();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Determines whether the text of the selected data label is set
	 * automatically.
	 * 
	 * @return <code>true</code> if the text of the selected data label is set
	 *         automatically.
	 * @see com.f1j.chart.DataLabel.Style#isAutoText()
	 */
	@Override
	public boolean isDataLabelAutomaticText() throws F1Exception {
		getLock();
		try {
			return checkDataLabelSelection().getStyle().isAutoText();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public boolean isDataLabelAutomaticText(int seriesIndex, int pointIndex)
			throws F1Exception {
		getLock();
		try {
			return getDataLabel(seriesIndex, pointIndex).getStyle()
					.isAutoText();
		} finally {
			releaseLock();
		}
	}

	/**
	 * If true, data label lines will be displayed.
	 * 
	 * @return true if data label lines will be displayed.
	 * @see com.f1j.chart.Plot#getDataLabelLines()
	 * @see com.f1j.chart.Line#isVisible()
	 */
	@Override
	public boolean isDataLabelLinesVisible() {
		getLock();
		try {
			return getPlot().getDataLabelLines().isVisible();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isDropLinesVisible() {
		getLock();
		try {
			// Reports false when there is no stock plot group. The setter, by contrast, changes
			// every stock group.
			PlotGroup plotGroup = getPlot().getFirstStockPlotGroup();
			return (plotGroup != null) ? plotGroup.getStockDropLines()
					.isVisible() : false;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether T or flat top error bar is used.
	 * 
	 * @return <code>true</code> if T error bar is used, <code>false</code>
	 *         if flat top.
	 * @throws F1Exception
	 *             if not an error bar or if no selection
	 * @see com.f1j.chart.ErrorBar#isTeeTop()
	 */
	@Override
	public boolean isErrorBarsTeeTop(short errorBarsType) throws F1Exception {
		getLock();
		try {
			return checkErrorBarsSelection(errorBarsType).isTeeTop();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Either an error bar or a series selection will do; see checkErrorBarsSelection(short).
	 */
	@Override
	public boolean isErrorBarsVisible(short errorBarsType) throws F1Exception {
		getLock();
		try {
			return checkErrorBarsSelection(errorBarsType).isVisible();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Finds out whether high-low lines are shown for the first stock plot
	 * group.
	 * 
	 * @see #setHighLowLinesVisible(boolean)
	 */
	@Override
	public boolean isHighLowLinesVisible() {
		getLock();
		try {
			// Reports false when there is no stock plot group. Only the first stock group is read.
			PlotGroup plotGroup = getPlot().getFirstStockPlotGroup();
			return (plotGroup != null) ? plotGroup.getStockHighLowLines()
					.isVisible() : false;
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public boolean isInvertNegative() throws F1Exception {
		getLock();
		try {
			// An F1Exception from the series path falls back to the data point selection. With
			// neither selected, the caller sees the data point check's exception.
			return checkSeriesSelection().isInvertNegative();
		} catch (F1Exception e) {
			return checkDataPointSelection().isInvertNegative();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return the invert on negative option for the series specified by
	 * <code>seriesIndex</code>.
	 * 
	 * @return <code>true</code> if the invert on negative option for the
	 *         series is on.
	 * @see com.f1j.chart.Series#isInvertNegative()
	 * @see #setInvertNegative(int, boolean)
	 */
	@Override
	public boolean isInvertNegative(int seriesIndex) throws F1Exception {
		getLock();
		try {
			return getSeries(seriesIndex).isInvertNegative();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the invert on negative option for the point specified by
	 * <code>seriesIndex</code> and <code>pointIndex</code>.
	 * 
	 * @return <code>true</code> if the invert on negative option for the
	 *         point is on.
	 * @see #setInvertNegative(int, int, boolean)
	 */
	@Override
	public boolean isInvertNegative(int seriesIndex, int pointIndex)
			throws F1Exception {
		getLock();
		try {
			return getDataPoint(seriesIndex, pointIndex).isInvertNegative();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Return whether the legend is shown on the chart.
	 * 
	 * @see #setLegendVisible(boolean)
	 */
	@Override
	public boolean isLegendVisible() {
		getLock();
		try {
			return getLegend().isVisible();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the selected scale uses logarithmic mode.
	 * 
	 * @return whether the selected scale uses logarithmic mode.
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection.
	 * @see com.f1j.chart.Scale#isLogarithmic()
	 */
	@Override
	public boolean isAxisScaleLogarithmic() throws F1Exception {
		getLock();
		try {
			return checkScaleSelection().isLogarithmic();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isAxisScaleLogarithmic(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getScale(axisType, axisIndex).isLogarithmic();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the selected axis's major grid is visible.
	 * 
	 * @return <code>true</code> if the selected axis's major grid is visible.
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection.
	 * @see com.f1j.chart.Line#isVisible()
	 */
	@Override
	public boolean isMajorGridVisible() throws F1Exception {
		getLock();
		try {
			return checkAxisSelection().getMajorGrid().isVisible();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public boolean isMajorGridVisible(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getAxis(axisType, axisIndex).getMajorGrid().isVisible();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Gets whether the minor grid is visible for the selected axis.
	 * 
	 * @return whether the minor grid is visible for the selected axis.
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 * @see com.f1j.chart.Axis#getMinorGrid()
	 * @see com.f1j.chart.Line#isVisible()
	 */
	@Override
	public boolean isMinorGridVisible() throws F1Exception {
		getLock();
		try {
			return checkAxisSelection().getMinorGrid().isVisible();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isMinorGridVisible(short axisType, int axisIndex)
			throws F1Exception {
		getLock();
		try {
			return getAxis(axisType, axisIndex).getMinorGrid().isVisible();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the chart repaints immediately after each modification
	 * of the chart object.
	 * 
	 * @return <code>true</code> if the chart repaints immediately after each
	 *         modification of the chart object.
	 * @see #setOnScreenPainting(boolean)
	 */
	@Override
	public boolean isOnScreenPainting() {
		getLock();
		try {
			return m_chart.isOnScreenPainting();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isOpenCloseBarsVisible() {
		getLock();
		try {
			PlotGroup plotGroup = getPlot().getFirstStockPlotGroup();
			// Reports false when there is no stock plot group. Only the first stock group is read.
			return plotGroup != null ? plotGroup.isStockOpenCloseBarsVisible()
					: false;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether pie slices are weighted.
	 * 
	 * @see com.f1j.chart.Plot#isPieWeighting()
	 */
	@Override
	public boolean isPiesWeighted() {
		getLock();
		try {
			return getPlot().isPieWeighting();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Whether this chart shows as a pivot graph.
	 * 
	 * @return whether this chart shows as a pivot graph.
	 */
	@Override
	public boolean isPivotGraph() {
		getLock();
		try {
			return m_chart.isPivotGraph();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether this plot's points stack on top of each other.
	 * 
	 * @return <code>true</code> if this plot stacks its points on top of each
	 *         other.
	 * @see com.f1j.chart.Plot#isStacked()
	 * @see #setPlotStacked(boolean)
	 */
	@Override
	public boolean isPlotStacked() {
		getLock();
		try {
			return getPlot().isStacked();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the plot stack uses percent.
	 * 
	 * @return <code>true</code> if the plot stack uses percent.
	 * @see com.f1j.chart.Plot#isPercent()
	 * @see #setPlotPercent(boolean)
	 */
	@Override
	public boolean isPlotPercent() {
		getLock();
		try {
			return getPlot().isPercent();
		} finally {
			releaseLock();
		}
	}

	@Override
	public boolean isPlotVisibleValuesOnly() {
		getLock();
		try {
			// This call takes the lock a second time through getModelSource, so the lock must be
			// reentrant.
			return getModelSource().isPlotVisibleValuesOnly();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether to print the chart centered horizontally.
	 * 
	 * @return <code>true</code> if the chart is printed centered
	 *         horizontally.
	 * @see #setPrintHCenter(boolean)
	 * @see com.f1j.chart.PrintInfo#isHCenter()
	 */
	@Override
	public boolean isPrintHCenter() {
		getLock();
		try {
			return getPrintInfo().isHCenter();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether to print in landscape orientation.
	 * 
	 * @return <code>true</code> Print pages using landscape orientation.
	 * @see #setPrintLandscape(boolean)
	 * @see com.f1j.chart.PrintInfo#isLandscape()
	 */
	@Override
	public boolean isPrintLandscape() {
		getLock();
		try {
			return getPrintInfo().isLandscape();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Whether the printer should print the chart using no color.
	 * 
	 * @return <code>true</code> no color will be used.
	 * @see #setPrintNoColor(boolean)
	 * @see com.f1j.chart.PrintInfo#isNoColor()
	 */
	@Override
	public boolean isPrintNoColor() {
		getLock();
		try {
			return getPrintInfo().isNoColor();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether to print the chart centered vertically.
	 * 
	 * @return <code>true</code> if the chart is printed centered vertically.
	 * @see #setPrintVCenter(boolean)
	 * @see com.f1j.chart.PrintInfo#isVCenter()
	 */
	@Override
	public boolean isPrintVCenter() {
		getLock();
		try {
			return getPrintInfo().isVCenter();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Gets the draw as line status of the currently selected series.
	 * 
	 * @return the draw as line status of the currently selected series.
	 * @throws F1Exception
	 *             if no series is selected.
	 * @see com.f1j.chart.Series#isBarAsLine()
	 */
	@Override
	public boolean isSeriesDrawBarsAsLines() throws F1Exception {
		getLock();
		try {
			return checkSeriesSelection().isBarAsLine();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public boolean isSeriesDrawBarsAsLines(int seriesIndex) throws F1Exception {
		getLock();
		try {
			return getSeries(seriesIndex).isBarAsLine();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the size value is calculated relative to the window size.
	 * 
	 * @return <code>true</code> if the size value is calculated relative to
	 *         the window size
	 * @see #setSizeWithWindow(boolean)
	 * @see com.f1j.chart.ModelSource#isSizeWithWindow()
	 */
	@Override
	public boolean isSizeWithWindow() {
		getLock();
		try {
			// This call takes the lock a second time through getModelSource, so the lock must be
			// reentrant.
			return getModelSource().isSizeWithWindow();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the series lines of the first plot group are visible.
	 * 
	 * @return true if the series lines are visible
	 */
	@Override
	public boolean isSeriesLinesVisible() {
		getLock();
		try {
			// Reports false when there is no plot group. Only the first plot group is read.
			PlotGroup plotGroup = getPlot().getFirstPlotGroup();
			return plotGroup != null ? plotGroup.getSeriesLines().isVisible()
					: false;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the intercept value is calculated automatically for the
	 * selected trend line.
	 * 
	 * @return <code>true</code> if the intercept is calculated automatically.
	 * @throws F1Exception
	 *             if no trend line is currently selected
	 * @see com.f1j.chart.TrendLine#isAutoIntercept()
	 */
	@Override
	public boolean isTrendLineAutomaticIntercept() throws F1Exception {
		getLock();
		try {
			return checkTrendLineSelection().isAutoIntercept();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public boolean isTrendLineAutomaticIntercept(int seriesIndex, int lineIndex)
			throws F1Exception {
		getLock();
		try {
			return getTrendLine(seriesIndex, lineIndex).isAutoIntercept();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the text of a trend line is set automatically.
	 * 
	 * @return automatic text.
	 * @throws F1Exception
	 *             if the currently selected object is not a trend line.
	 * @see com.f1j.chart.TrendLine#isAutoText()
	 */
	@Override
	public boolean isTrendLineAutomaticText() throws F1Exception {
		getLock();
		try {
			return checkTrendLineSelection().isAutoText();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public boolean isTrendLineAutomaticText(int seriesIndex, int lineIndex)
			throws F1Exception {
		getLock();
		try {
			return getTrendLine(seriesIndex, lineIndex).isAutoText();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public boolean isTrendLineDisplayEquation() throws F1Exception {
		getLock();
		try {
			return checkTrendLineSelection().isDisplayEquation();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public boolean isTrendLineDisplayEquation(int seriesIndex, int lineIndex)
			throws F1Exception {
		getLock();
		try {
			return getTrendLine(seriesIndex, lineIndex).isDisplayEquation();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public boolean isTrendLineDisplayRSquared() throws F1Exception {
		getLock();
		try {
			return checkTrendLineSelection().isDisplayRSquared();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public boolean isTrendLineDisplayRSquared(int seriesIndex, int lineIndex)
			throws F1Exception {
		getLock();
		try {
			return getTrendLine(seriesIndex, lineIndex).isDisplayRSquared();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether series colors vary.
	 * 
	 * @return <code>true</code> when the series colors vary; otherwise
	 *         <code>false</code>.
	 * @see #setVarySeriesColors(boolean)
	 * @see com.f1j.chart.Plot#isVaryColors()
	 */
	@Override
	public boolean isVarySeriesColors() {
		getLock();
		try {
			return getPlot().isVaryColors();
		} finally {
			releaseLock();
		}
	}

	@Override
	public void releaseLock() {
		// Must pair with getLock. Every locked method here releases in a finally block, so an
		// exception never leaves the lock held.
		m_chart.releaseLock();
	}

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
	@Override
	public short read(InputStream in) throws F1Exception {
		getLock();
		try {
			// Each call makes a new reader and binds it to this chart before reading. All of it
			// happens under the chart lock, so other locked calls on this model never run while
			// the read is in progress.
			XMLReader reader = new XMLReader();
			reader.init(m_chart, false);
			reader.read(in);
			// reader.read has already run against m_chart by this point, and nothing below undoes
			// it. So when the exception further down is thrown, the chart keeps what was just
			// read. getDataSource takes the chart lock again while this method already holds it,
			// so this call relies on the chart lock being reentrant.
			if (Debug.s_bIsDebugging || getDataSource().isDataSettable()) {
				// don't throw if we're debugging.
				return 0;
			}
			// This is reached only when not debugging and the data source reports that it does not
			// accept data. The numeric code is passed unchanged to the library helper.
			ObjConst.throwF1Exception((short) 74);
			// The compiler cannot see that the helper throws, so this return keeps the method well
			// formed. It runs only if the helper returns normally.
			return 0;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Remove a listener previously registered with a call to
	 * {@link #addChartListener}.
	 * 
	 * @param listener
	 *            the listener.
	 */
	@Override
	public void removeChartListener(ChartListener listener) {
		getLock();
		try {
			m_chart.removeChartListener(listener);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Remove a listener previously registered with a call to
	 * {@link #addViewListener}.
	 * 
	 * @param listener
	 *            the listener.
	 */
	@Override
	public void removeViewListener(ViewListener listener) {
		getLock();
		try {
			m_chart.removeViewListener(listener);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Delete the entry of currently selected object from the chart legend. The
	 * currently selected object must be a legend entry.
	 * 
	 * @throws F1Exception
	 *             if the currently selected object is not a legend entry.
	 * @see #removeLegendItem(int)
	 */
	@Override
	public void removeLegendItem() throws F1Exception {
		getLock();
		try {
			checkLegendItemSelection().delete();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Remove the entry of the specified legend items from the chart legend.
	 * 
	 * @param itemIndex
	 *            the item index to act on
	 * @throws F1Exception
	 *             if itemIndex is invalid
	 * @see #removeLegendItem()
	 */
	@Override
	public void removeLegendItem(int itemIndex) throws F1Exception {
		getLock();
		try {
			getLegendItem(itemIndex).delete();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Delete the currently selected trend line.
	 * 
	 * @throws F1Exception
	 *             if the currently selected object is not a trend line.
	 * @see #removeTrendLine(int,int)
	 */
	@Override
	public void removeTrendLine() throws F1Exception {
		getLock();
		try {
			checkTrendLineSelection().delete();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void removeTrendLine(int lineIndex) throws F1Exception {
		getLock();
		try {
			checkSeriesSelection().removeTrendLine(lineIndex);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void removeTrendLine(int seriesIndex, int lineIndex)
			throws F1Exception {
		getLock();
		try {
			getSeries(seriesIndex).removeTrendLine(lineIndex);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Acts on the plot directly; no selection is needed.
	 */
	@Override
	public void set3Dimensional(boolean bSet) {
		getLock();
		try {
			getPlot().set3Dimensional(bSet, true);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void set3DSeriesNumSides(int numSides) throws F1Exception {
		// The argument is checked before the lock is taken and before the series is looked up. A
		// bad numSides is therefore reported even when no series is selected.
		if (!Helpers.checkNumSides(numSides)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			checkSeriesSelection().setNumSides(numSides);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void set3DSeriesNumSides(int seriesIndex, int numSides)
			throws F1Exception {
		// numSides is checked before seriesIndex is resolved. With both bad, the argument error is
		// the one reported.
		if (!Helpers.checkNumSides(numSides)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			getSeries(seriesIndex).setNumSides(numSides);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void set3DSeriesTopRatio(int topRatio) throws F1Exception {
		// Checked before locking and before the selection is examined.
		if (!Helpers.checkTopRatio(topRatio)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			checkSeriesSelection().setTopRatio(topRatio);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void set3DSeriesTopRatio(int seriesIndex, int topRatio)
			throws F1Exception {
		// topRatio is checked before seriesIndex is resolved.
		if (!Helpers.checkTopRatio(topRatio)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			getSeries(seriesIndex).setTopRatio(topRatio);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets whether fonts may be scaled.
	 * 
	 * @param allow
	 *            <code>true</code> to allow automatic scaling of fonts.
	 */
	@Override
	public void setAllowFontScale(boolean allow) {
		getLock();
		try {
			m_chart.setAllowFontScale(allow);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Specify whether selections of the chart objects will be accepted.
	 * 
	 * @param allow
	 *            <code>true</code> to allow selecting objects of the chart.
	 * @see #isAllowSelections()
	 */
	@Override
	public void setAllowSelections(boolean allow) {
		getLock();
		try {
			m_chart.setAllowSelections(allow);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Specify whether anti-aliasing should be performed.
	 * 
	 * @param bool
	 *            a new property for anti-aliasing
	 * @see #isAntialiasing()
	 */
	@Override
	public void setAntialiasing(boolean bool) {
		getLock();
		try {
			m_chart.setAntialiasing(bool);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Specify whether the layout is done automatically.
	 * 
	 * @param bool
	 *            <code>true</code> for automatic layout of the chart.
	 * @see #isAutomaticLayout()
	 */
	@Override
	public void setAutomaticLayout(boolean bool) {
		getLock();
		try {
			m_chart.setAutoLayout(bool);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisAdjacentVisible(boolean bool) throws F1Exception {
		getLock();
		try {
			checkAxisSelection().setShowAdjacent(bool);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisAdjacentVisible(short axisType, int axisIndex, boolean bool)
			throws F1Exception {
		getLock();
		try {
			getAxis(axisType, axisIndex).setShowAdjacent(bool);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleUnitAndInterval(short baseUnitType, int baseUnitInterval)
			throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setBaseUnitAndInterval(baseUnitType,
					baseUnitInterval);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleUnitAndInterval(short axisType, int axisIndex,
			short baseUnitType, int baseUnitInterval) throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setBaseUnitAndInterval(baseUnitType,
					baseUnitInterval);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleCrossBetween(boolean betw) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setCrossBetween(betw);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleCrossBetween(short axisType, int axisIndex,
			boolean betw) throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setCrossBetween(betw);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets the cross-max setting of the selected scale.
	 * 
	 * @param bool
	 *            the new cross-max setting
	 * @see #isAxisScaleCrossMax()
	 * @see com.f1j.chart.Scale#setCrossMax(boolean)
	 */
	@Override
	public void setAxisScaleCrossMax(boolean bool) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setCrossMax(bool);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleCrossMax(short axisType, int axisIndex, boolean bool)
			throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setCrossMax(bool);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisFormat(short axisType, int axisIndex, Format format)
			throws F1Exception {
		getLock();
		try {
			getAxis(axisType, axisIndex).setFormat(format);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleIntersection(double value, boolean crossAuto)
			throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setIntersection(value, crossAuto);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleIntersection(short axisType, int axisIndex,
			double value, boolean bAuto) throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setIntersection(value, bAuto);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisLengthRatio(int ratio) throws F1Exception {
		getLock();
		try {
			checkAxisSelection().setLengthRatio(ratio);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisLengthRatio(short axisType, int axisIndex, int ratio)
			throws F1Exception {
		getLock();
		try {
			getAxis(axisType, axisIndex).setLengthRatio(ratio);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleMajorUnit(double majorUnit) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setMajorUnit(majorUnit);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisScaleMajorUnit(short axisType, int axisIndex,
			double majorUnit) throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setMajorUnit(majorUnit);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleMinorUnit(double minorUnit) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setMinorUnit(minorUnit);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisScaleMinorUnit(short axisType, int axisIndex,
			double minorUnit) throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setMinorUnit(minorUnit);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleValueRange(double dMin, double dMax)
			throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setMinAndMax(dMin, dMax);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisScaleValueRange(short axisType, int axisIndex,
			double dMin, double dMax) throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setMinAndMax(dMin, dMax);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleReversed(boolean bool) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setReverseOrder(bool);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisScaleReversed(short axisType, int axisIndex, boolean bool)
			throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setReverseOrder(bool);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleAutomatic(boolean bool) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setAutomatic(bool);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisScaleAutomatic(short axisType, int axisIndex, boolean bool)
			throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setAutomatic(bool);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleAutoMajorUnit(boolean bool) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setAutoMajorUnit(bool);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisScaleAutoMajorUnit(short nAxisID, int nAxisIdx,
			boolean bMajorUnit) throws F1Exception {
		getLock();
		try {
			getScale(nAxisID, nAxisIdx).setAutoMajorUnit(bMajorUnit);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets whether the maximum value is set automatically.
	 * 
	 * @param bool
	 *            the maximum value will be set automatically
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 * @see com.f1j.chart.Scale#setAutoMaximum(boolean)
	 */
	@Override
	public void setAxisScaleAutoMaximum(boolean bool) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setAutoMaximum(bool);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisScaleAutoMaximum(short axisType, int axisIndex,
			boolean bool) throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setAutoMaximum(bool);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleAutoMinimum(boolean bool) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setAutoMinimum(bool);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisScaleAutoMinimum(short axisType, int axisIndex,
			boolean bool) throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setAutoMinimum(bool);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets whether the minor unit is set automatically.
	 * 
	 * @param bool
	 *            the minor unit will be set automatically
	 * @throws F1Exception
	 *             if not the scale or axis or if no selection
	 * @see com.f1j.chart.Scale#setAutoMinorUnit(boolean)
	 */
	@Override
	public void setAxisScaleAutoMinorUnit(boolean bool) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setAutoMinorUnit(bool);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisScaleAutoMinorUnit(short axisType, int axisIndex,
			boolean bool) throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setAutoMinorUnit(bool);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisTitleFormat(short axisType, int axisIndex, Format format)
			throws F1Exception {
		getLock();
		try {
			getAxisTitle(axisType, axisIndex).setFormat(format);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisVisible(boolean bool) throws F1Exception {
		getLock();
		try {
			checkAxisSelection().setVisible(bool);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisVisible(short axisType, int axisIndex, boolean bVisible)
			throws F1Exception {
		getLock();
		try {
			getAxis(axisType, axisIndex).setVisible(bVisible);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setBarGapRatio(int ratio) throws F1Exception {
		// Checked before the lock is taken, so a refused ratio never touches the plot.
		if (!Helpers.checkBarGapRatio(ratio)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			getPlot().setBarGapRatio(ratio);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setBarGapRatioBetweenCategories(int ratio) throws F1Exception {
		// Checked before the lock is taken, so a refused ratio never touches the plot.
		if (!Helpers.checkXGapRatio(ratio)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			getPlot().setXGapRatio(ratio);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setBubbleSize(int size) throws F1Exception {
		// Checked before the lock is taken, so a refused size never touches the plot.
		if (!Helpers.checkBubbleSize(size)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			getPlot().setBubbleSize(size);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the format for the chart.
	 * 
	 * @param format
	 *            format for the chart.
	 * @see com.f1j.chart.Chart#setFormat(Format)
	 * @see #getChartFormat()
	 */
	@Override
	public void setChartFormat(Format format) throws F1Exception {
		getLock();
		try {
			m_chart.setFormat(format);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the format of the title of the chart.
	 * 
	 * @param format
	 *            the format of the title of the chart.
	 * @see #getChartTitleFormat()
	 * @see com.f1j.chart.Title#setFormat(Format)
	 */
	@Override
	public void setChartTitleFormat(Format format) throws F1Exception {
		getLock();
		try {
			getTitle().setFormat(format);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the type of the chart.
	 * 
	 * @param chartType
	 *            type of the chart.
	 * @throws InvalidArgumentException
	 *             if type is bad.
	 * @see #getChartType()
	 */
	@Override
	public void setChartType(short chartType) throws InvalidArgumentException {
		// The only checked exception this method declares is InvalidArgumentException, which is
		// exactly what throwF1BadArgument declares. A call that can throw a wider F1Exception
		// would need the throws clause widened.
		if (!Helpers.checkChartType(chartType)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			m_chart.setChartType(chartType, true, true);
		} finally {
			releaseLock();
		}
	}

	/**
	 * @precondition Caller owns chart lock or no competing user interface
	 *               interaction will be possible during execution.
	 * @param view
	 *            the view to set
	 */
	@Override
	public void setChartView(View view) {
		m_view = view;
	}

	/**
	 * Applies one of the predefined chart wizard formats to the chart.
	 * 
	 * @param format
	 *            one of the fixed chart formats.
	 * @see #setChartFormat(Format)
	 */
	@Override
	public void setChartWizardFormat(int format) throws F1Exception {
		getLock();
		try {
			m_chart.chartWizard(format);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setDataLabelFormat(int seriesIndex, Format format) throws F1Exception {
		getLock();
		try {
			getDataLabel(seriesIndex).setFormat(format);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setDataLabelFormat(int seriesIndex, int pointIndex, Format format)
			throws F1Exception {
		getLock();
		try {
			getDataLabel(seriesIndex, pointIndex).setFormat(format);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the format of the data label lines of the plot.
	 * 
	 * @param format
	 *            format to use
	 * @see #getDataLabelLinesFormat()
	 */
	@Override
	public void setDataLabelLinesFormat(Format format) throws F1Exception {
		getLock();
		try {
			getPlot().getDataLabelLines().setFormat(format);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set whether data label lines will be displayed.
	 * 
	 * @param bool
	 *            whether data label lines will be displayed.
	 * @see #isDataLabelLinesVisible()
	 * @see com.f1j.chart.Plot#getDataLabelLines()
	 */
	@Override
	public void setDataLabelLinesVisible(boolean bool) {
		getLock();
		try {
			getPlot().getDataLabelLines().setVisible(bool);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setDataLabelText(String text, boolean set) throws F1Exception {
		getLock();
		try {
			checkDataLabelSelection().createStyle().setText(text, set);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setDataLabelText(int seriesIndex, int pointIndex, String text, boolean set)
			throws F1Exception {
		getLock();
		try {
			getDataLabel(seriesIndex, pointIndex).createStyle().setText(text, set);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setDataPointExplosion(int explosion) throws F1Exception {
		// Checked before locking and before the data point selection is examined.
		if (!Helpers.checkDataPointExplosion(explosion)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			checkDataPointSelection().setExplosion(explosion);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setDataPointExplosion(int seriesIndex, int pointIndex,
			int explosion) throws F1Exception {
		// explosion is checked before the indexes are resolved.
		if (!Helpers.checkDataPointExplosion(explosion)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			getDataPoint(seriesIndex, pointIndex).setExplosion(explosion);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setDataPointFormat(int seriesIndex, int pointIndex,
			Format format) throws F1Exception {
		getLock();
		try {
			getDataPoint(seriesIndex, pointIndex).setFormat(format);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setDoughnutPercent(int ratio) throws F1Exception {
		// Checked before the lock is taken.
		if (!Helpers.checkDoughnutPercent(ratio)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			getPlot().setDoughnutPercent(ratio);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setDownBarsFormat(Format format) throws F1Exception {
		getLock();
		try {
			// Stock setters apply to every stock plot group, while the getters read only the
			// first. With no stock groups, the loop does nothing and no error is raised. Each
			// element is cast to PlotGroupImpl.
			Array stockGroups = getPlot().getStockPlotGroups();
			for (int i = 0; i < stockGroups.getSize(); i++) {
				((PlotGroupImpl) stockGroups.getObject(i)).getStockDownBars()
						.setFormat(format);
			}
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setDropLinesFormat(Format format) throws F1Exception {
		getLock();
		try {
			// Applies to all stock groups. An empty array leaves the chart unchanged without an
			// error.
			Array stockGroups = getPlot().getStockPlotGroups();
			for (int i = 0; i < stockGroups.getSize(); i++) {
				((PlotGroupImpl) stockGroups.getObject(i)).getStockDropLines()
						.setFormat(format);
			}
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setDropLinesVisible(boolean value) {
		getLock();
		try {
			// Applies to all stock groups. An empty array leaves the chart unchanged without an
			// error.
			Array stockGroups = getPlot().getStockPlotGroups();
			for (int i = 0; i < stockGroups.getSize(); i++) {
				((PlotGroupImpl) stockGroups.getObject(i)).getStockDropLines()
						.setVisible(value);
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the source of the error bars of the given type.
	 * 
	 * @param errorBarsType
	 *            the type of the error bars
	 * @param value
	 *            the error bars source
	 */
	@Override
	public void setErrorBarsSource(short errorBarsType, short value)
			throws F1Exception {
		getLock();
		try {
			checkErrorBarsSelection(errorBarsType).setSource(value);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setErrorBarsTeeTop(short errorBarsType, boolean bool) throws F1Exception {
		getLock();
		try {
			checkErrorBarsSelection(errorBarsType).setTeeTop(bool);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets the value of the error bars of the given type.
	 * 
	 * @param value
	 *            value of the error bars
	 * @see com.f1j.chart.ErrorBar#setValue(double)
	 * @see #setErrorBarsSource(short,short)
	 */
	@Override
	public void setErrorBarsValue(short errorBarsType, double value)
			throws F1Exception {
		getLock();
		try {
			checkErrorBarsSelection(errorBarsType).setValue(value);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Either an error bar or a series selection will do; see checkErrorBarsSelection(short).
	 */
	@Override
	public void setErrorBarsVisible(short errorBarsType, boolean bool) throws F1Exception {
		getLock();
		try {
			checkErrorBarsSelection(errorBarsType).setVisible(bool);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the format for the high-low lines.
	 * 
	 * @param format
	 *            the format for the high-low lines
	 * @see #getHighLowLinesFormat()
	 */
	@Override
	public void setHighLowLinesFormat(Format format) throws F1Exception {
		getLock();
		try {
			// Applies to all stock groups. An empty array leaves the chart unchanged without an
			// error.
			Array stockGroups = getPlot().getStockPlotGroups();
			for (int i = 0; i < stockGroups.getSize(); i++) {
				((PlotGroupImpl) stockGroups.getObject(i))
						.getStockHighLowLines().setFormat(format);
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Show or hide the high-low lines for the stock plot groups.
	 * 
	 * @param value
	 *            <code>true</code> show the high-low lines.
	 * @see #isHighLowLinesVisible()
	 */
	@Override
	public void setHighLowLinesVisible(boolean value) {
		getLock();
		try {
			// Applies to all stock groups. An empty array leaves the chart unchanged without an
			// error.
			Array stockGroups = getPlot().getStockPlotGroups();
			for (int i = 0; i < stockGroups.getSize(); i++) {
				((PlotGroupImpl) stockGroups.getObject(i))
						.getStockHighLowLines().setVisible(value);
			}
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setInvertNegative(boolean value) throws F1Exception {
		getLock();
		try {
			// The fallback applies the same value to a selected data point. If the series path
			// throws for any reason, the change is attempted on the data point path instead.
			checkSeriesSelection().setInvertNegative(value);
		} catch (F1Exception e) {
			checkDataPointSelection().setInvertNegative(value);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setInvertNegative(int seriesIndex, boolean value) throws F1Exception {
		getLock();
		try {
			getSeries(seriesIndex).setInvertNegative(value);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setInvertNegative(int seriesIndex, int pointIndex, boolean value)
			throws F1Exception {
		getLock();
		try {
			getDataPoint(seriesIndex, pointIndex).setInvertNegative(value);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the format for the legend of the chart.
	 * 
	 * @param format
	 *            format for the legend of the chart.
	 * @see com.f1j.chart.Legend#setFormat(Format)
	 * @see #getLegendFormat()
	 */
	@Override
	public void setLegendFormat(Format format) throws F1Exception {
		getLock();
		try {
			getLegend().setFormat(format);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setLegendItemFormat(int itemIndex, Format format) throws F1Exception {
		getLock();
		try {
			getLegendItem(itemIndex).setFormat(format);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Where to position the legend.
	 * 
	 * @throws F1Exception
	 *             if legendPlacement is bad.
	 * @see #getLegendPlacement()
	 * @see com.f1j.chart.Legend#setPlacement(short)
	 */
	@Override
	public void setLegendPlacement(short legendPlacement) throws F1Exception {
		// Checked before the lock is taken.
		if (!Helpers.checkLegendPlacement(legendPlacement)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			getLegend().setPlacement(legendPlacement);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set whether the legend is shown on the chart.
	 * 
	 * @param bool
	 *            <code>true</code> legend is displayed.
	 * @see #isLegendVisible()
	 */
	@Override
	public void setLegendVisible(boolean bool) {
		getLock();
		try {
			getLegend().setVisible(bool);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleLogarithmic(boolean bool) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setLogarithmic(bool);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisScaleLogarithmic(short axisType, int axisIndex,
			boolean bool) throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setLogarithmic(bool);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleMajorDivisions(int divisions) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setMajorDivisions(divisions);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisScaleMajorDivisions(short axisType, int axisIndex,
			int divisions) throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setMajorDivisions(divisions);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setMajorGridFormat(short axisType, int axisIndex, Format format)
			throws F1Exception {
		getLock();
		try {
			getAxis(axisType, axisIndex).getMajorGrid().setFormat(format);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setMajorGridVisible(boolean bool) throws F1Exception {
		getLock();
		try {
			checkAxisSelection().getMajorGrid().setVisible(bool);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setMajorGridVisible(short axisType, int axisIndex, boolean bool)
			throws F1Exception {
		getLock();
		try {
			getAxis(axisType, axisIndex).getMajorGrid().setVisible(bool);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Not implemented.
	 * 
	 * @throws UnsupportedFeatureException
	 *             always.
	 */
	@Override
	public void setMajorTickLength(int length) throws UnsupportedFeatureException {
		getLock();
		try {
			throw new UnsupportedFeatureException();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Not implemented.
	 * 
	 * @throws UnsupportedFeatureException
	 *             always.
	 */
	@Override
	public void setMajorTickLength(short axisType, int axisIndex, int length)
			throws UnsupportedFeatureException {
		getLock();
		try {
			throw new UnsupportedFeatureException();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setMajorTickStyle(short style) throws F1Exception {
		getLock();
		try {
			checkAxisSelection().getMajorTick().setStyle(style);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setMajorTickStyle(short axisType, int axisIndex, short style)
			throws F1Exception {
		getLock();
		try {
			getAxis(axisType, axisIndex).getMajorTick().setStyle(style);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleMinorDivisions(int divisions) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setMinorDivisions(divisions);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setAxisScaleMinorDivisions(short axisType, int axisIndex,
			int divisions) throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setMinorDivisions(divisions);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setMinorGridFormat(short axisType, int axisIndex, Format format)
			throws F1Exception {
		getLock();
		try {
			getAxis(axisType, axisIndex).getMinorGrid().setFormat(format);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setMinorGridVisible(boolean bool) throws F1Exception {
		getLock();
		try {
			checkAxisSelection().getMinorGrid().setVisible(bool);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setMinorGridVisible(short axisType, int axisIndex, boolean bool)
			throws F1Exception {
		getLock();
		try {
			getAxis(axisType, axisIndex).getMinorGrid().setVisible(bool);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Not implemented.
	 * 
	 * @throws UnsupportedFeatureException
	 *             always.
	 */
	@Override
	public void setMinorTickLength(int length) throws UnsupportedFeatureException {
		getLock();
		try {
			throw new UnsupportedFeatureException();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Not implemented.
	 * 
	 * @throws UnsupportedFeatureException
	 *             always.
	 */
	@Override
	public void setMinorTickLength(short axisType, int axisIndex, int length)
			throws UnsupportedFeatureException {
		getLock();
		try {
			throw new UnsupportedFeatureException();
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setMinorTickStyle(short style) throws F1Exception {
		getLock();
		try {
			checkAxisSelection().getMinorTick().setStyle(style);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setMinorTickStyle(short axisType, int axisIndex, short style)
			throws F1Exception {
		getLock();
		try {
			getAxis(axisType, axisIndex).getMinorTick().setStyle(style);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets whether the chart repaints immediately after each modification of
	 * the chart object.
	 * 
	 * @param bool
	 *            <code>true</code> to repaint immediately after each
	 *            modification of the chart object.
	 * @see #isOnScreenPainting()
	 */
	@Override
	public void setOnScreenPainting(boolean bool) {
		getLock();
		try {
			m_chart.setOnScreenPainting(bool);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set whether the open/close bars for the stock plot groups are shown.
	 * 
	 * @param value
	 *            <code>true</code> show the open/close bars.
	 * @see #isOpenCloseBarsVisible()
	 */
	@Override
	public void setOpenCloseBarsVisible(boolean value) {
		getLock();
		try {
			// Applies to all stock groups. An empty array leaves the chart unchanged without an
			// error.
			Array stockGroups = getPlot().getStockPlotGroups();
			for (int i = 0; i < stockGroups.getSize(); i++) {
				((PlotGroupImpl) stockGroups.getObject(i))
						.setStockOpenCloseBarsVisible(value);
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets whether the plot stack uses percent.
	 * 
	 * @param percent
	 *            whether the plot stack uses percent.
	 * @see com.f1j.chart.Plot#setPercent(boolean)
	 * @see #isPlotPercent()
	 */
	@Override
	public void setPlotPercent(boolean percent) {
		getLock();
		try {
			getPlot().setPercent(percent);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets whether pie slices are weighted.
	 * 
	 * @param value
	 *            <code>true</code> if pie slices are weighted.
	 * @see com.f1j.chart.Plot#isPieWeighting()
	 */
	@Override
	public void setPiesWeighted(boolean value) {
		getLock();
		try {
			getPlot().setPieWeighting(value);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets how empty values are plotted.
	 * 
	 * @param type
	 *            the empty values type.
	 * @throws F1Exception
	 *             if type is bad.
	 * @see #getPlotEmptyValuesType()
	 */
	@Override
	public void setPlotEmptyValuesType(short type) throws F1Exception {
		// Checked before the lock is taken.
		if (!Helpers.checkEmptyValuesType(type)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			getPlot().setEmptyValuesType(type);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the format of the plot area.
	 * 
	 * @param format
	 *            the format of the plot area.
	 * @see com.f1j.chart.Plot#setFormat(Format)
	 * @see #getPlotFormat()
	 */
	@Override
	public void setPlotFormat(Format format) throws F1Exception {
		getLock();
		try {
			getPlot().setFormat(format);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets the plot to be stacked or not.
	 * 
	 * @param bool
	 *            a new setting for whether the plot is stacked.
	 * @see com.f1j.chart.Plot#setStacked(boolean)
	 * @see #isPlotStacked()
	 */
	@Override
	public void setPlotStacked(boolean bool) {
		getLock();
		try {
			getPlot().setStacked(bool);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setPlotVisibleValuesOnly(boolean bVisibleValuesOnly) {
		getLock();
		try {
			// This call takes the lock a second time through getModelSource, so the lock must be
			// reentrant.
			getModelSource().setPlotVisibleValuesOnly(bVisibleValuesOnly);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set whether chart is printed centered horizontally.
	 * 
	 * @param bool
	 *            <code>true</code> the chart will be printed centered
	 *            horizontally.
	 * @see #isPrintHCenter()
	 * @see com.f1j.chart.PrintInfo#setHCenter(boolean)
	 */
	@Override
	public void setPrintHCenter(boolean bool) {
		getLock();
		try {
			getPrintInfo().setHCenter(bool);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set print pages using landscape orientation or portrait orientation.
	 * 
	 * @param bool
	 *            whether to print pages using landscape orientation.
	 * @see com.f1j.chart.PrintInfo#setLandscape(boolean)
	 * @see #isPrintLandscape()
	 */
	@Override
	public void setPrintLandscape(boolean bool) {
		getLock();
		try {
			getPrintInfo().setLandscape(bool);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets whether to print the chart using no color.
	 * 
	 * @param bool
	 *            whether printer should print the chart using no color.
	 * @see com.f1j.chart.PrintInfo#setNoColor(boolean)
	 * @see #isPrintNoColor()
	 */
	@Override
	public void setPrintNoColor(boolean bool) {
		getLock();
		try {
			getPrintInfo().setNoColor(bool);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the paper size used for printing.
	 * 
	 * @param paperSize
	 *            size of the paper to print on.
	 * @throws F1Exception
	 * @see com.f1j.chart.PrintInfo#setPaperSize(short)
	 * @see #getPrintPaperSize()
	 */
	@Override
	public void setPrintPaperSize(short paperSize) throws F1Exception {
		getLock();
		try {
			getPrintInfo().setPaperSize(paperSize);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Specifies how to set the chart's size in printing.
	 *
	 * @throws F1Exception
	 *             if size is bad.
	 * @see #getPrintSize()
	 * @see com.f1j.chart.PrintInfo#setPrintSize(short)
	 */
	@Override
	public void setPrintSize(short size) throws F1Exception {
		// Checked before the lock is taken.
		if (!Helpers.checkPrintSize(size)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			getPrintInfo().setPrintSize(size);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setPrintScale(int scale) throws F1Exception {
		// Checked before the lock is taken.
		if (!Helpers.checkPrintScale(scale)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			getPrintInfo().setScale(scale);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set top margin to use in printing.
	 * 
	 * @param margin
	 *            size to use in printing.
	 * @see com.f1j.chart.PrintInfo#setTopMargin(double)
	 * @see #getPrintTopMargin()
	 */
	@Override
	public void setPrintTopMargin(double margin) {
		getLock();
		try {
			getPrintInfo().setTopMargin(margin);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set bottom margin to use in printing.
	 * 
	 * @param margin
	 *            size to use in printing.
	 * @see com.f1j.chart.PrintInfo#setBottomMargin(double)
	 * @see #getPrintBottomMargin()
	 */
	@Override
	public void setPrintBottomMargin(double margin) {
		getLock();
		try {
			getPrintInfo().setBottomMargin(margin);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set left margin to use in printing.
	 * 
	 * @param margin
	 *            size to use in printing.
	 * @see com.f1j.chart.PrintInfo#setLeftMargin(double)
	 * @see #getPrintLeftMargin()
	 */
	@Override
	public void setPrintLeftMargin(double margin) {
		getLock();
		try {
			getPrintInfo().setLeftMargin(margin);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set right margin to use in printing.
	 * 
	 * @param margin
	 *            size to use in printing.
	 * @see com.f1j.chart.PrintInfo#setRightMargin(double)
	 * @see #getPrintRightMargin()
	 */
	@Override
	public void setPrintRightMargin(double margin) {
		getLock();
		try {
			getPrintInfo().setRightMargin(margin);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setPrintVCenter(boolean bool) {
		getLock();
		try {
			getPrintInfo().setVCenter(bool);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Makes the item indicated by <code>selection</code> the selected item.
	 *
	 * @param selection the selection to set.
	 * @throws F1Exception if the selection is invalid.
	 * @see Selection
	 * @see #getSelection()
	 */
	@Override
	public void setSelection(Selection selection) throws F1Exception {
		getLock();
		try {
			// The selection is written into the view's selection info. A null selection throws
			// NullPointerException.
			selection.selection2Info(getSelectionInfo());
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setSelectionFormat(Format format) throws F1Exception {
		getLock();
		try {
			checkSelectionInfo().setCurSelectedFormat(format);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setSeriesDrawBarsAsLines(boolean bool) throws F1Exception {
		getLock();
		try {
			checkSeriesSelection().setBarAsLine(bool);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setSeriesDrawBarsAsLines(int seriesIndex, boolean bool)
			throws F1Exception {
		getLock();
		try {
			getSeries(seriesIndex).setBarAsLine(bool);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setExplosion(int explosion) throws F1Exception {
		// Checked before the lock is taken.
		if (!Helpers.checkExplosion(explosion)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			getPlot().setExplosion(explosion);
		} finally {
			releaseLock();
		}
	}


	/**
	 * Set the format of the specified series.
	 *
	 * @param seriesIndex index of the series to set.
	 * @param format      the format to use.
	 * @see #getSeriesFormat(int)
	 * @see com.f1j.chart.Series#setFormat(Format)
	 */
	@Override
	public void setSeriesFormat(int seriesIndex, Format format) throws F1Exception {
		getLock();
		try {
			getSeries(seriesIndex).setFormat(format);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets the format of the series lines of all plot groups.
	 *
	 * @param format the format to use.
	 * @see com.f1j.chart.PlotGroup#getSeriesLines()
	 * @see #setSeriesLinesVisible(boolean)
	 * @see #isSeriesLinesVisible()
	 */
	@Override
	public void setSeriesLinesFormat(Format format) throws F1Exception {
		getLock();
		try {
			// Every plot group gets the format, while isSeriesLinesVisible and
			// getSeriesLinesFormat read only the first.
			Array plotGroups = getPlot().getPlotGroups(false);
			for (int i = 0; i < plotGroups.getSize(); i++) {
				((PlotGroupImpl) plotGroups.getObject(i)).getSeriesLines().setFormat(format);
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set whether the series lines of all plot groups are visible.
	 *
	 * @param visible <code>true</code> to make the series lines visible.
	 * @see #setSeriesLinesFormat(Format)
	 */
	@Override
	public void setSeriesLinesVisible(boolean visible) {
		getLock();
		try {
			// Every plot group is changed. With no plot groups, nothing happens and no error is
			// raised.
			Array plotGroups = getPlot().getPlotGroups(false);
			for (int i = 0; i < plotGroups.getSize(); i++) {
				((PlotGroupImpl) plotGroups.getObject(i)).getSeriesLines().setVisible(visible);
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the series number for this series which specifies the order in which the
	 * series will be displayed on the chart
	 *
	 * @param order the selected series's new display order
	 * @throws F1Exception if the selected object is not a series
	 * @see com.f1j.chart.Series#setDisplayOrder(int)
	 * @see #getSeriesDisplayOrder()
	 */
	@Override
	public void setSeriesDisplayOrder(int order) throws F1Exception {
		getLock();
		try {
			checkSeriesSelection().setDisplayOrder(order);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setSeriesDisplayOrder(int seriesIndex, int order) throws F1Exception {
		getLock();
		try {
			getSeries(seriesIndex).setDisplayOrder(order);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the type of the currently selected series.
	 *
	 * @param seriesType
	 *                   the new type of the series.
	 * @throws F1Exception if no series is selected or the type is not accepted.
	 * @see com.f1j.chart.Series#setType(short)
	 */
	@Override
	public void setSeriesType(short seriesType) throws F1Exception {
		getLock();
		try {
			Series series = checkSeriesSelection();
			// Unlike the argument checks elsewhere, this one runs inside the lock, because whether
			// the type is accepted depends on the series itself.
			if (!series.checkType(seriesType)) {
				throwF1BadArgument();
			}
			series.setType(seriesType);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setSeriesType(int seriesIndex, short seriesType)
			throws F1Exception {
		getLock();
		try {
			Series series = getSeries(seriesIndex);
			// The series is resolved first, so a bad seriesIndex is reported before the type is
			// checked.
			if (!series.checkType(seriesType)) {
				throwF1BadArgument();
			}
			series.setType(seriesType);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the index of the y-axis of the selected series.
	 *
	 * @param yAxisIndex the number of the y-axis
	 * @throws F1Exception if no series is selected or yAxisIndex is invalid
	 * @see #setSeriesYAxisIndex(int, int)
	 * @see #getSeriesYAxisIndex()
	 */
	@Override
	public void setSeriesYAxisIndex(int yAxisIndex) throws F1Exception {
		getLock();
		try {
			checkSeriesSelection().setYAxisIndex(yAxisIndex);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setSeriesYAxisIndex(int seriesIndex, int yAxisIndex) throws F1Exception {
		getLock();
		try {
			getSeries(seriesIndex).setYAxisIndex(yAxisIndex);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets whether the size value is calculated relative to the window size.
	 *
	 * @param withWindow <code>true</code> size value is calculated relative to
	 *                   the window size
	 * @see #isSizeWithWindow()
	 * @see com.f1j.chart.ModelSource#isSizeWithWindow()
	 */
	@Override
	public void setSizeWithWindow(boolean withWindow) {
		getLock();
		try {
			// This call takes the lock a second time through getModelSource, so the lock must be
			// reentrant.
			getModelSource().setSizeWithWindow(withWindow);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Specify the starting angle of the plot for applicable chart types.
	 *
	 * @param angle value in degrees.
	 * @throws F1Exception if starting angle is not accepted.
	 * @see com.f1j.chart.Plot#setStartAngle(int)
	 * @see #getStartAngle()
	 */
	@Override
	public void setStartAngle(int angle) throws F1Exception {
		// Checked before the lock is taken.
		if (!Helpers.checkStartAngle(angle)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			getPlot().setStartAngle(angle);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets the tick frequency of the currently selected scale.
	 *
	 * @param frequency the tick frequency.
	 * @throws F1Exception if not scale or axis or no selection.
	 * @see #getAxisScaleTickFrequency()
	 * @see com.f1j.chart.Scale#setTickFrequency(int)
	 */
	@Override
	public void setAxisScaleTickFrequency(int frequency) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setTickFrequency(frequency);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets the tick frequency of the scale of the specified axis.
	 *
	 * @param axisType  the type of axis on which to set the frequency
	 * @param axisIndex the index of the axis type
	 * @param frequency the tick frequency.
	 * @see #getAxisScaleTickFrequency(short,int)
	 */
	@Override
	public void setAxisScaleTickFrequency(short axisType, int axisIndex, int frequency)
			throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setTickFrequency(frequency);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets the tick label frequency of the currently selected scale.
	 *
	 * @param frequency the tick label frequency.
	 * @throws F1Exception if not scale or axis or no selection.
	 * @see com.f1j.chart.Scale#setLabelFrequency(int)
	 * @see #getAxisScaleTickLabelFrequency()
	 * @see #isAxisScaleAutoTickLabelFrequency()
	 */
	@Override
	public void setAxisScaleTickLabelFrequency(int frequency) throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setLabelFrequency(frequency);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleTickLabelFrequency(int frequency, boolean bool)
			throws F1Exception {
		getLock();
		try {
			checkScaleSelection().setLabelFrequency(frequency, bool);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets the tick label frequency of the scale of the specified axis.
	 *
	 * @param axisType  the type of axis on which to set the label frequency
	 * @param axisIndex  the index of the axis type
	 * @param frequency the tick label frequency.
	 * @see #getAxisScaleTickLabelFrequency(short,int)
	 * @see #setAxisScaleTickFrequency(short,int,int)
	 */
	@Override
	public void setAxisScaleTickLabelFrequency(short axisType, int axisIndex,
			int frequency) throws F1Exception {
		getLock();
		try {
			getScale(axisType, axisIndex).setLabelFrequency(frequency);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets the scale type of the currently selected axis.
	 *
	 * @param scaleType a new type of the scale.
	 * @throws F1Exception If scaleType can't be used for selected scale.
	 * @see com.f1j.chart.Axis#setScaleType(short)
	 * @see #getAxisScaleType()
	 * @see #getAxisScaleType(short,int)
	 */
	@Override
	public void setAxisScaleType(short scaleType) throws F1Exception {
		getLock();
		try {
			checkAxisSelection().setScaleType(scaleType);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setAxisScaleType(short axisType, int axisIndex, short scaleType)
			throws F1Exception {
		getLock();
		try {
			getAxis(axisType, axisIndex).setScaleType(scaleType);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTickLabelPosition(short position) throws F1Exception {
		getLock();
		try {
			checkAxisSelection().getMajorTick().setLabelPosition(position);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTickLabelPosition(short axisType, int axisIndex,
			short position) throws F1Exception {
		getLock();
		try {
			getAxis(axisType, axisIndex).getMajorTick().setLabelPosition(position);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineDisplayEquation(boolean show) throws F1Exception {
		getLock();
		try {
			checkTrendLineSelection().setDisplayEquation(show);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineDisplayEquation(int seriesIndex, int lineIndex,
			boolean show) throws F1Exception {
		getLock();
		try {
			getTrendLine(seriesIndex, lineIndex).setDisplayEquation(show);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineDisplayRSquared(boolean show) throws F1Exception {
		getLock();
		try {
			checkTrendLineSelection().setDisplayRSquared(show);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineDisplayRSquared(int seriesIndex, int lineIndex,
			boolean show) throws F1Exception {
		getLock();
		try {
			getTrendLine(seriesIndex, lineIndex).setDisplayRSquared(show);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineForecastBackward(double dForecastDot)
			throws F1Exception {
		getLock();
		try {
			checkTrendLineSelection().setForecastBackward(dForecastDot);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineForecastBackward(int seriesIndex, int lineIndex,
			double dForcastDots) throws F1Exception {
		getLock();
		try {
			getTrendLine(seriesIndex, lineIndex).setForecastBackward(dForcastDots);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineForecastForward(double dForecastDot)
			throws F1Exception {
		getLock();
		try {
			checkTrendLineSelection().setForecastForward(dForecastDot);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineForecastForward(int seriesIndex, int lineIndex,
			double dForcastDot) throws F1Exception {
		getLock();
		try {
			getTrendLine(seriesIndex, lineIndex).setForecastForward(dForcastDot);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineFormat(int seriesIndex, int lineIndex, Format format)
			throws F1Exception {
		getLock();
		try {
			getTrendLine(seriesIndex, lineIndex).setFormat(format);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineOrder(int order) throws F1Exception {
		getLock();
		try {
			checkTrendLineSelection().setOrder(order);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineOrder(int seriesIndex, int lineIndex, int order)
			throws F1Exception {
		getLock();
		try {
			getTrendLine(seriesIndex, lineIndex).setOrder(order);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLinePeriod(int period) throws F1Exception {
		getLock();
		try {
			checkTrendLineSelection().setPeriod(period);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLinePeriod(int seriesIndex, int lineIndex, int period)
			throws F1Exception {
		getLock();
		try {
			getTrendLine(seriesIndex, lineIndex).setPeriod(period);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineIntercept(double dFixedPoint, boolean autoPoint)
			throws F1Exception {
		getLock();
		try {
			checkTrendLineSelection().setIntercept(dFixedPoint, autoPoint, true);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineIntercept(int seriesIndex, int lineIndex,
			double dFixedPoint, boolean autoPoint)
			throws F1Exception {
		getLock();
		try {
			getTrendLine(seriesIndex, lineIndex)
					.setIntercept(dFixedPoint, autoPoint, true);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineText(String name, boolean useText)
			throws F1Exception {
		getLock();
		try {
			checkTrendLineSelection().setName(name, useText, true);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineText(int seriesIndex, int lineIndex, String name,
			boolean useText) throws F1Exception {
		getLock();
		try {
			getTrendLine(seriesIndex, lineIndex)
					.setName(name, useText, true);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Sets the type of a trend line.
	 *
	 * @param type trend line type.
	 * @throws F1Exception If type is invalid.
	 * @see com.f1j.chart.TrendLine#setType(short)
	 * @see #getTrendLineType()
	 */
	@Override
	public void setTrendLineType(short type) throws F1Exception {
		getLock();
		try {
			checkTrendLineSelection().setType(type);
		} finally {
			releaseLock();
		}
	}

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
	@Override
	public void setTrendLineType(int seriesIndex, int lineIndex, short type)
			throws F1Exception {
		getLock();
		try {
			getTrendLine(seriesIndex, lineIndex).setType(type);
		} finally {
			releaseLock();
		}
	}

	@Override
	public void setUpBarsFormat(Format format) throws F1Exception {
		getLock();
		try {
			// Applies to all stock groups. An empty array leaves the chart unchanged without an
			// error.
			Array stockGroups = getPlot().getStockPlotGroups();
			for (int i = 0; i < stockGroups.getSize(); i++) {
				((PlotGroupImpl) stockGroups.getObject(i)).getStockUpBars().setFormat(format);
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Set the number of value axes.
	 *
	 * @throws F1Exception if the count is not accepted.
	 * @see #getYAxisCount()
	 */
	@Override
	public void setYAxisCount(int nCount) throws F1Exception {
		// Checked before the lock is taken, so a refused count never reaches the plot.
		if (!Helpers.checkYAxisCount(nCount)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			getPlot().setAxesCountExtended(nCount, true);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Specifies whether series colors vary.
	 *
	 * @param bool <code>true</code> if the series colors vary; otherwise
	 *             <code>false</code>.
	 * @see #isVarySeriesColors()
	 * @see com.f1j.chart.Plot#setVaryColors(boolean)
	 */
	@Override
	public void setVarySeriesColors(boolean bool) {
		getLock();
		try {
			getPlot().setVaryColors(bool);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Unexplodes the data points of the plot.
	 */
	@Override
	public void unexplode() {
		getLock();
		try {
			getPlot().unexplode();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the chart uses axes.
	 *
	 * @return <code>true</code> if the chart uses axes.
	 * @see #usesCrossBetween()
	 * @see #usesDataLabelLines()
	 * @see #usesScaleType()
	 */
	@Override
	public boolean usesAxes() {
		getLock();
		try {
			return m_chart.usesAxes();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the chart uses the cross-between attribute.
	 *
	 * @return <code>true</code> if the chart uses the cross-between attribute.
	 * @see #usesAxes()
	 * @see #usesScaleType()
	 * @see #usesDataLabelLines()
	 */
	@Override
	public boolean usesCrossBetween() {
		getLock();
		try {
			return m_chart.usesCrossBetween();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Whether the current chart type uses data label lines.
	 *
	 * @return <code>true</code> if the chart uses data label lines.
	 * @see #usesAxes()
	 * @see #usesScaleType()
	 * @see #usesCrossBetween()
	 */
	@Override
	public boolean usesDataLabelLines() {
		getLock();
		try {
			return m_chart.usesDataLabelLines();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns whether the chart allows changing the scale type.
	 *
	 * @return <code>true</code> if the chart allows changing the scale type.
	 * @see #usesAxes()
	 * @see #usesDataLabelLines()
	 * @see #usesCrossBetween()
	 */
	@Override
	public boolean usesScaleType() {
		getLock();
		try {
			return m_chart.usesScaleType();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Find out whether the chart currently uses size data values.
	 *
	 * @return true if the current chart uses size data values.
	 */
	@Override
	public boolean usesSizeValues() {
		getLock();
		try {
			return m_chart.usesSizeValues();
		} finally {
			releaseLock();
		}
	}

	/**
	 * Write the contents of the chart in the form of XML into a stream.
	 *
	 * @param out      a stream to which the XML will be written. It is up to the
	 *                 caller to flush and close this stream.
	 * @param fileType The file type to write.
	 * @throws F1Exception if fileType is invalid or writing fails.
	 */
	@Override
	public void write(OutputStream out, short fileType) throws F1Exception {
		// The file type is checked before the lock is taken and before any writer exists.
		if (!Helpers.checkFileType(fileType)) {
			throwF1BadArgument();
		}
		getLock();
		try {
			// A new writer is created for each call and runs entirely under the lock. The stream
			// is neither flushed nor closed here.
			XMLWriter writer = new XMLWriter(m_chart);
			writer.write(out);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Reads the mode from the chart under the lock.
	 */
	@Override
	public CompatibilityMode getCompatibilityMode() {
		getLock();
		try {
			return m_chart.getCompatibilityMode();
		} finally {
			releaseLock();
		}
	}

	private SelectionInfo checkSelectionInfo() throws F1Exception {
		SelectionInfo selectionInfo = getSelectionInfo();
		// Zero is the only type code refused here. Any other selection passes, whatever its kind,
		// so delete and the selection format calls act on the selected item of any kind.
		if (selectionInfo.getCurSelectedType() == 0) {
			throwF1InvalidSelection();
		}
		return selectionInfo;
	}

	private Axis checkAxisSelection() throws F1Exception {
		SelectionInfo selectionInfo = getSelectionInfo();
		// The cast below is reached only after this check, so an Axis is taken from the selection
		// info only for this one type code. Callers that catch F1Exception use the exception from
		// here to move on to another selection kind.
		if (selectionInfo.getCurSelectedType() != 5) {
			throwF1InvalidSelection();
		}
		return (Axis) selectionInfo.getCurSelectedItem();
	}

	private DataLabel checkDataLabelSelection() throws F1Exception {
		SelectionInfo selectionInfo = getSelectionInfo();
		short type = selectionInfo.getCurSelectedType();
		// Two type codes both count as a data label selection. Either one passes, and the item is
		// cast to DataLabel.
		if ((type != 12) && (type != 10)) {
			throwF1InvalidSelection();
		}
		return (DataLabel) selectionInfo.getCurSelectedItem();
	}

	private PlotGroup checkDataPointPlotGroupSelection() throws F1Exception {
		// Requires a data point selection. The plot group is the one belonging to that point.
		return checkDataPointSelection().getPlotGroup();
	}

	private DataPoint checkDataPointSelection() throws F1Exception {
		SelectionInfo selectionInfo = getSelectionInfo();
		// Only this type code counts as a data point selection. getChartGroup, getSeriesIndex,
		// getSeriesType and the invert-negative methods use the exception from here as their
		// fallback signal.
		if (selectionInfo.getCurSelectedType() != 11) {
			throwF1InvalidSelection();
		}
		return (DataPoint) selectionInfo.getCurSelectedItem();
	}

	private ErrorBar checkErrorBarsSelection() throws F1Exception {
		SelectionInfo selectionInfo = getSelectionInfo();
		// Only this one type code is accepted as an error bar selection. The typed overload below
		// builds on this method and falls back to a series selection.
		if (selectionInfo.getCurSelectedType() != 23) {
			throwF1InvalidSelection();
		}
		return (ErrorBar) selectionInfo.getCurSelectedItem();
	}

	/**
	 * With errorBarsType, an error bar or a series selection is enough. The untyped overload above
	 * requires an error bar.
	 */
	private ErrorBar checkErrorBarsSelection(short errorBarsType) throws F1Exception {
		try {
			// With an error bar selected, the requested type is looked up on that bar's series, so
			// the selected bar itself need not be of errorBarsType. Otherwise the selected series
			// supplies it. If neither is selected, the caller sees the series check's exception.
			return checkErrorBarsSelection().getSeries().getErrorBarsFromType(errorBarsType);
		} catch (F1Exception e) {
			return checkSeriesSelection().getErrorBarsFromType(errorBarsType);
		}
	}

	private LegendItem checkLegendItemSelection() throws F1Exception {
		SelectionInfo selectionInfo = getSelectionInfo();
		// Only this type code is accepted before the cast to LegendItem. removeLegendItem()
		// depends on it.
		if (selectionInfo.getCurSelectedType() != 22) {
			throwF1InvalidSelection();
		}
		return (LegendItem) selectionInfo.getCurSelectedItem();
	}

	private Scale checkScaleSelection() throws F1Exception {
		// A scale is reached only through a selected axis. This method accepts no type code of its
		// own, so every "selected scale" method really requires the axis selection code.
		return checkAxisSelection().getScale();
	}

	private Series checkSeriesSelection() throws F1Exception {
		SelectionInfo selectionInfo = getSelectionInfo();
		// This is the series check that most selection-based series methods start with. The
		// fallback chains catch its F1Exception to try a data point, a trend line or an error bar
		// instead.
		if (selectionInfo.getCurSelectedType() != 9) {
			throwF1InvalidSelection();
		}
		return (Series) selectionInfo.getCurSelectedItem();
	}

	private PlotGroup checkSeriesPlotGroupSelection() throws F1Exception {
		// Requires a series selection. The plot group is the one belonging to that series.
		return checkSeriesSelection().getPlotGroup();
	}

	private TrendLine checkTrendLineSelection() throws F1Exception {
		SelectionInfo selectionInfo = getSelectionInfo();
		// Only this type code is accepted before the cast to TrendLine. Every no-index trend line
		// method goes through here.
		if (selectionInfo.getCurSelectedType() != 19) {
			throwF1InvalidSelection();
		}
		return (TrendLine) selectionInfo.getCurSelectedItem();
	}

	private Axis getAxis(short axisType, int axisIndex) throws F1Exception {
		return m_chart.getAxisAPI(axisType, axisIndex);
	}

	private Title getAxisTitle(short axisType, int axisIndex) throws F1Exception {
		return getAxis(axisType, axisIndex).getTitle();
	}

	private DataLabel getDataLabel(int seriesIndex) throws F1Exception {
		return getSeries(seriesIndex).getDataLabel();
	}

	private DataLabel getDataLabel(int seriesIndex, int pointIndex) throws F1Exception {
		return getDataPoint(seriesIndex, pointIndex).getDataLabel();
	}

	private DataPoint getDataPoint(int seriesIndex, int pointIndex) throws F1Exception {
		return m_chart.getDataPointAPI(seriesIndex, pointIndex);
	}

	private DataSource getDataSourceObj() {
		// This is checked only when assertions are enabled. Callers must already hold the chart
		// lock, as getDataSource does.
		assert m_chart.hasLock();
		return m_chart.getDataSource();
	}

	private Legend getLegend() {
		return m_chart.getLegendAPI();
	}

	private LegendItem getLegendItem(int itemIndex) throws F1Exception {
		return m_chart.getLegendItemAPI(itemIndex);
	}

	private Plot getPlot() {
		return m_chart.getPlotAPI();
	}

	private PrintInfo getPrintInfo() {
		// This is checked only when assertions are enabled. Every print getter and setter takes
		// the chart lock before calling this.
		assert m_chart.hasLock();
		return m_chart.getPrintInfo();
	}

	private Scale getScale(short axisType, int axisIndex) throws F1Exception {
		return getAxis(axisType, axisIndex).getScale();
	}

	private SelectionInfo getSelectionInfo() {
		// The selection lives in the view, so every selection-based method creates the stub view
		// when no view exists yet.
		return getChartView().getSelectionInfo();
	}

	private Series getSeries(int seriesIndex) throws F1Exception {
		return m_chart.getSeriesAPI(seriesIndex);
	}

	private Series getSeries(String name) throws F1Exception {
		return m_chart.getSeriesAPI(name);
	}

	private Threed getThreed() {
		return getPlot().getThreed();
	}

	private Title getTitle() {
		return m_chart.getTitleAPI();
	}

	private TrendLine getTrendLine(int seriesIndex, int lineIndex) throws F1Exception {
		return m_chart.getTrendLineAPI(seriesIndex, lineIndex);
	}

	/**
	 * Wrapping the helper keeps the narrower InvalidArgumentException in the throws clause, which
	 * setChartType depends on.
	 */
	private static void throwF1BadArgument() throws InvalidArgumentException {
		ObjConst.throwF1BadArgument();
	}

	private static void throwF1InvalidSelection() throws F1Exception {
		ObjConst.throwF1InvalidSelection();
	}

	// Domain model internals
	/**
	 * @precondition Caller owns chart lock or user interface cannot intervene to
	 * do conflicting operations during this call.
	 */
	private void validateData() {
		// This is checked only when assertions are enabled. getDataPointCount() calls this after
		// taking the lock, and it must stay after getLock there.
		assert m_chart.hasLock();
		m_chart.validateData();
	}

	/**
	 * This field is never null after construction and is assigned only in the constructor. Its
	 * lock is the one that getLock and releaseLock use.
	 */
	private Chart m_chart;

	/**
	 * The view of the chart; created lazily by {@link #getChartView()} when not
	 * supplied by the constructor or {@link #setChartView(View)}.
	 */
	private View m_view;

}
