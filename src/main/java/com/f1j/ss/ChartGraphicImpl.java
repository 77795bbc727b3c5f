package com.f1j.ss;

import com.obvivio.util.Debug;
import com.f1j.chart.ChartImpl;
import com.f1j.chart.ChartModel;
import com.f1j.chart.ChartModelImpl;
import com.f1j.chart.DataMapping;
import com.f1j.chart.DataSource;
import com.f1j.chart.ModelSource;
import com.f1j.chart.PivotGraphSource;
import com.f1j.chart.RWChart;
import com.f1j.chart.RWModelSource;
import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.Graphic;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.GraphicImpl;
import com.f1j.drawing.RWGraphic;
import com.f1j.drawing.Shape;
import com.f1j.drawing.ShapeImpl;
import com.f1j.drawing.UndoClient;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.ModelPvt;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.ss.report.ReportRangeImpl;
import com.f1j.ss.styles.RWStyleSheet;
import com.f1j.util.Array;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidStateException;
import com.f1j.util.RWBase;
import com.f1j.util.RWSetBuilder;
import com.f1j.util.RWValueFormat;
import com.f1j.util.StringParser;
import com.f1j.util.ValueFormat;

/**
 * ChartGraphicImpl -- the implementation class behind the ChartGraphic and FcChart APIs
 * */
public class ChartGraphicImpl extends GraphicImpl<ChartGraphicImpl> implements ModelSource<ChartGraphicImpl>
{
	private boolean					m_bSizeWith;
	private boolean					m_bPlotVisibleValuesOnly;
	private ChartGraphicData		m_datasource;
	private ChartModel				m_chartModel;
	private ChartImpl				m_chart		= new ChartImpl(this);
	private ChartGraphicDataMapping	m_dataMapping;
	private PivotRangeImpl			pivotRange;		// If set, this is a pivot chart
	private boolean					showFieldButtons;

	public final SheetImpl			m_sheet;

	// protected
	protected ChartGraphicImpl(ChartGraphicImpl src, com.f1j.util.CopyInfo ci)
	{
		// This constructor does not call init(). Data source, chart content and mapping are filled
		// by sharedCopy, and only the sheet is resolved here through the copy info.
		super(src, ci);
		m_sheet = Helpers.getDstCopy(src.m_sheet, ci);
	}

	// public
	public ChartGraphicImpl(SheetImpl sheet)
	{
		// m_sheet must be set before init(), because init() reaches the book through it to build
		// the data mapping.
		m_sheet = sheet;
		init();
	}

	@Override
	protected ChartGraphicImpl sharedNewInstance(com.f1j.util.CopyInfo ci) { return new ChartGraphicImpl(this, ci); }

	/**
	 * Copies the rest of the object (beyond the base GraphicImpl object)
	 */
	@Override
	protected void sharedCopy(ChartGraphicImpl src, com.f1j.util.CopyInfo ci)
	{
		// The base graphic must be copied first. Data source, chart and mapping are then cloned
		// against a CopyInfo tied to the source sheet's drawing.
		super.sharedCopy(src, ci);
		CopyInfo copyInfo = CopyInfo.getCopyInfo(ci, src.m_sheet.getDrawingImpl());
		m_datasource = Helpers.clone(src.m_datasource, copyInfo);
		// m_chart was already created by the field initializer during construction, so the source
		// chart is copied into that existing object. m_chartModel stays null here, so the copy
		// builds its own model on first use.
		m_chart.copy(src.m_chart, copyInfo);
		m_bPlotVisibleValuesOnly = src.m_bPlotVisibleValuesOnly;
		m_bSizeWith = src.m_bSizeWith;
		m_dataMapping = Helpers.clone(src.m_dataMapping, copyInfo);
	}

	// ChartGraphic methods

	public SheetImpl getSheet() { return m_sheet; }

	/**
	 * add one series to the link range
	 * @exception InvalidStateException
	 *                couldn't add the series
	 */
	public void addSeries() throws DataConflictException, InvalidStateException
	{
		getRangeDataChecked().addSeries();
	}

	/** get an axis title */
	public String getAxisTitle(short how, int axis) throws InvalidArgumentException
	{
		return m_datasource.getAxisTitle(how, axis);
	}

	/** get an axis title in the current locale */
	public String getAxisTitleLocal(short how, int axis) throws InvalidArgumentException
	{
		return m_datasource.getAxisTitleLocal(how, axis);
	}

	/** get the category range */
	public String getCategoryFormula() throws DataConflictException, InvalidStateException
	{
		return getRangeDataChecked().getCategoryFormula();
	}

	/** get the category range */
	public String getCategoryFormulaLocal() throws DataConflictException, InvalidStateException
	{
		return getRangeDataChecked().getCategoryFormulaLocal();
	}

	@Override
	public ChartImpl getChart() { return m_chart; }

	@Override
	public ChartModel getChartModel()
	{
		// The model is created lazily and cached, so repeated calls return the same wrapper around
		// m_chart.
		if (m_chartModel == null)
			m_chartModel = new ChartModelImpl(m_chart, null);
		return m_chartModel;
	}

	public ChartGraphicDataMapping getDataMapping() { return m_dataMapping; }

	/** get the chart type. */
	public short getChartType() { return getChartModel().getChartType(); }

	public com.f1j.drawing.DrawingImpl getInnerDrawing()
	{
		// Callers must check hasInnerDrawing first. Only the assertion guards this.
		assert hasInnerDrawing();
		return m_chart.getDrawingImpl();
	}

	/** Supply the link range to get the chart data from */
	public String getLinkRange()
	{
		ChartGraphicRangeData data = getRangeData();
		// For range data this formats the link range with a selector passed to getBasicLocaleInfo,
		// while getLinkRangeLocal uses the group's default locale info. Both return null for pivot
		// data.
		return data == null ? null : data.getLinkRangeAsFormula(getGroup().getBasicLocaleInfo(536870912));
	}

	/** Supply the link range to get the chart data from */
	public String getLinkRangeLocal()
	{
		ChartGraphicRangeData data = getRangeData();
		return data == null ? null : data.getLinkRangeAsFormula(getGroup().getBasicLocaleInfo());
	}

	/** get a series name in control language */
	public String getSeriesName(int series) throws DataConflictException, InvalidArgumentException
	{
		return getRangeDataChecked().getSeriesName(series);
	}

	/** get a series name in current language */
	public String getSeriesNameLocal(int series) throws DataConflictException, InvalidArgumentException
	{
		return getRangeDataChecked().getSeriesNameLocal(series);
	}

	/** get the (plot) title */
	public String getTitle() { return m_datasource.getTitle(); }

	/** get the (plot) title */
	public String getTitleLocal() { return m_datasource.getTitleLocal(); }

	/** get the x value formula for a series in control language */
	public String getSeriesXValueFormula(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
	{
		return getRangeDataChecked().getSeriesXValueFormula(series);
	}

	/** get the x value formula for a series in current language */
	public String getSeriesXValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
	{
		return getRangeDataChecked().getSeriesXValueFormulaLocal(series);
	}

	public String getSeriesYValueFormula(int series) throws DataConflictException, InvalidArgumentException
	{
		return getRangeDataChecked().getSeriesYValueFormula(series);
	}

	public String getSeriesYValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException
	{
		return getRangeDataChecked().getSeriesYValueFormulaLocal(series);
	}

	public String getSeriesSizeValueFormula(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
	{
		return getRangeDataChecked().getSeriesSizeValueFormula(series);
	}

	public String getSeriesSizeValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
	{
		return getRangeDataChecked().getSeriesSizeValueFormulaLocal(series);
	}

	/** Determine if an inner drawing exists */
	public boolean hasInnerDrawing() { return m_chart.hasDrawing(); }

	/** do the series range in rows or columns of the link range */
	public boolean isSeriesInRows()
	{
		ChartGraphicRangeData data = getRangeData();
		// Pivot data has no link range, so this reports false rather than throwing.
		return data == null ? false : data.isSeriesInRows();
	}

	/**
	 * remove a series
	 * 
	 * @param series
	 *            the zero-based index of the series to remove
	 */
	public void removeSeries(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
	{
		getRangeDataChecked().removeSeries(series);
	}

	/** set an axis title */
	public void setAxisTitle(short how, int axis, String title) throws InvalidArgumentException, InvalidStateException
	{
		m_datasource.setAxisTitle(how, axis, title);
	}

	/** set an axis title */
	public void setAxisTitleLocal(short how, int axis, String title) throws InvalidArgumentException
	{
		m_datasource.setAxisTitleLocal(how, axis, title);
	}

	/** set the category range */
	public void setCategoryFormula(String category) throws DataConflictException, InvalidArgumentException, InvalidStateException
	{
		getRangeDataChecked().setCategoryFormula(category);
	}

	/** set the category range */
	public void setCategoryFormulaLocal(String category) throws DataConflictException, InvalidArgumentException, InvalidStateException
	{
		getRangeDataChecked().setCategoryFormulaLocal(category);
	}

	/** set the chart type. */
	public void setChartType(short type) throws com.f1j.util.InvalidArgumentException, F1Exception
	{
		getChartModel().setChartType(type);
	}

	/** select the link range to set the chart data from */
	public void setLinkRange(String range, boolean seriesInRows) throws DataConflictException, InvalidArgumentException
	{
		getRangeDataChecked().setLinkRange(range, seriesInRows);
	}

	/** select the link range to set the chart data from */
	public void setLinkRangeLocal(String range, boolean seriesInRows) throws DataConflictException, InvalidArgumentException
	{
		getRangeDataChecked().setLinkRangeLocal(range, seriesInRows);
	}

	/** set a series name in control language */
	public void setSeriesName(int series, String title) throws DataConflictException, InvalidArgumentException
	{
		getRangeDataChecked().setSeriesName(series, title);
	}

	/** set a series name in current language */
	public void setSeriesNameLocal(int series, String title) throws DataConflictException, InvalidArgumentException
	{
		getRangeDataChecked().setSeriesNameLocal(series, title);
	}

	/** set the (plot) title */
	public void setTitle(String title) throws InvalidArgumentException { m_datasource.setTitle(title); }

	/** set the (plot) title */
	public void setTitleLocal(String title) throws InvalidArgumentException { m_datasource.setTitleLocal(title); }

	/** set the x value formula for a series in control language */
	public void setSeriesXValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException
	{
		getRangeDataChecked().setSeriesXValueFormula(series, range);
	}

	/** set the x value formula for a series in current language */
	public void setSeriesXValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException
	{
		getRangeDataChecked().setSeriesXValueFormulaLocal(series, range);
	}

	public void setSeriesYValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException
	{
		getRangeDataChecked().setSeriesYValueFormula(series, range);
	}

	public void setSeriesYValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException
	{
		getRangeDataChecked().setSeriesYValueFormulaLocal(series, range);
	}

	public void setSeriesSizeValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException
	{
		getRangeDataChecked().setSeriesSizeValueFormula(series, range);
	}

	public void setSeriesSizeValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException
	{
		getRangeDataChecked().setSeriesSizeValueFormulaLocal(series, range);
	}

	/** Renders this chart onto a provided DC */
	public void draw(DC dc, int cx, int cy)
	{
		// A new Painter is built on each call, sized to cx by cy and scaled to the DC, so no paint
		// state is kept between draws.
		com.f1j.chart.Painter painter = new com.f1j.chart.Painter(m_chart);
		painter.setSize(cx, cy);
		painter.setScale(dc.getScale());
		painter.draw(dc);
	}

	/** Returns the formula evaluated within a formula container */
	@Override
	public CalcFormula getFormula(int iKey)
	{
		return m_datasource.getFormula(iKey);
	}

	/** Get the object that handles formula evaluation for the given key */
	@Override
	public CalcFormulaContainer getFormulaContainer(int iKey)
	{
		return m_datasource.getFormulaContainer(iKey);
	}

	/** Get count of unique formulas */
	@Override
	public int getFormulaCount()
	{
		return m_datasource.getFormulaCount();
	}

	/** Returns the chart as ModelPvt */
	@Override
	public ModelPvt getModel()
	{
		return m_chart;
	}

	/** returns default object name given chart number */
	@Override
	public String getDefaultName(int nChartNum)
	{
		com.f1j.ss.pvt.Resources rs = com.f1j.ss.pvt.Resources.getResources(getGroup());
		// The chart number is formatted into a resource string to make the default object name.
		return rs.formatString(1073741827, Integer.toString(nChartNum));
	}

	/** returns ChartGraphicPivotData datsource if this chart contains a pivot chart */
	public ChartGraphicPivotData getPivotData()
	{
		// The cast holds because only createDataSource type 1 yields pivot data, and isPivotGraph
		// is true for every non-zero type.
		if (isPivotGraph())
			return (ChartGraphicPivotData) m_datasource;
		else
			return null;
	}

	/** returns ChartGraphicRangeData datsource if this chart contains a range graph */
	public ChartGraphicRangeData getRangeData()
	{
		if (isRangeData())
			return (ChartGraphicRangeData) m_datasource;
		else
			return null;
	}

	/**
	 * Every series, category and link-range accessor goes through this method. On a chart whose
	 * data source is not range data, they throw DataConflictException instead of reaching the data
	 * source. Title and axis-title methods go straight to m_datasource and work for either kind.
	 */
	public ChartGraphicRangeData getRangeDataChecked() throws DataConflictException
	{
		if (isRangeData())
			return getRangeData();
		else
			throw new DataConflictException(DataConflictException.eInvalidObject);
	}

	/** returns twips coordinates for chart */
	public Rectangle getTwipsCoordinates() { return m_chart.getTwipsCoordinates(); }

	/** signals that we should use default size on chartsheet */
	public void initChartSheet()
	{
		// A chart sheet starts at the default dimensions and does not follow the window size.
		getChart().setTwipsDimensionsDefault();
		m_bSizeWith = false;
	}

	/**
	 * Determines whether this chart contains range data. Currently all charts
	 * except pivot charts yield true
	 */
	public boolean isRangeData()
	{
		// Only type 0 counts as range data. Every other type makes isPivotGraph true.
		return m_datasource.getType() == 0;
	}

	/**
	 * Determines whether this chart is associated with report data and whether its range is same
	 * as containing report range
	 */
	public boolean isReportDataWithReportRange()
	{
		// The short-circuit keeps getRangeData, which returns null for pivot data, from being
		// dereferenced.
		return isRangeData() && getRangeData().isReportDataWithReportRange();
	}

	/**
	 * This reads the same flag as isSizeWithWindow.
	 */
	public boolean isSizeWith() { return m_bSizeWith; }

	/** Set chart data source to be used by chart */
	public void setDataSourceType(short nType)
	{
		// The data source is replaced only when the type changes, so setting the current type
		// keeps the existing data source and its state.
		if (m_datasource.getType() != nType)
			setDataSource(createDataSource(nType));
	}

	public boolean isXValueScale() { return m_chart.isXValueScale(); }

	public boolean usesSizeValues() { return m_chart.usesSizeValues(); }

	/**
	 * @param sel
	 *            The current worksheet selection which could be used, if not
	 *            empty, for the series data
	 */
	public void parseSelection(Selection sel)
	{
		// When the data mapping takes the selection, the data source does not parse it and is
		// filled with generated sample values instead.
		if (!m_dataMapping.parseSelection(sel))
		{
			m_datasource.parseSelection(sel);
		}
		else
		{
			// the data mapping took the selection; fill in sample data
			try {
				m_datasource.randomizeData(3, 5, 0, 100, 6, 8);
			} catch (Exception e) {
				// Any failure while generating sample data is swallowed. Only an assertion reports
				// it, and only when assertions are enabled.
				assert false : "Unexpected exception";
			}
		}
	}

	@Override
	public void recalc()
	{
		// The trace call sits inside an assert, so it runs only when assertions are enabled.
		assert Debug.actraceSimple("FcChartImpl.recalc called");
		m_datasource.recalc();
	}

	@Override
	public void reportRangeDeleted(ReportRangeImpl range)
	{
		// Only range-data charts whose range matches the containing report range forward the
		// deletion to their report data.
		if (this.isReportDataWithReportRange())
		{
			this.getRangeData().m_reportData.reportRangeDeleted(range);
		}
	}

	public void setDefaults()
	{
		try {
			m_datasource.setDefaults();
		} catch (F1Exception e) {
			// An F1Exception from the data source is logged only through an assertion. With
			// assertions disabled, it is silently dropped.
			assert Debug.logExceptionAndAssert(e);
		}
	}

	// Implementation methods

	@Override
	public Object getChartModelLink()
	{
		// The shape-level API is preferred as the model link. The graphic API is used only when no
		// shape API exists.
		Shape shapeAPI = getShapeAPI();
		return shapeAPI == null ? getAPI() : shapeAPI;
	}

	/** Get the data source, if any. */
	@Override
	public DataSource getDataSource() { return m_datasource.getDataSource(); }

	/** Get the default font for this Chart */
	@Override
	public Font getDefaultFont() { return m_sheet.m_book.getDefaultFont(); }

	/** Get the default value format for this chart */
	@Override
	public ValueFormat getDefaultValueFormat() { return m_sheet.m_book.getDefaultValueFormat(); }

	/** Get the drawing group (if any) for this object. */
	@Override
	public DrawingGroupImpl getDrawingGroupImpl() { return m_sheet.m_book.getDrawingGroupImpl(); }

	/** Get the group for this object. */
	@Override
	public Group getGroup() { return m_sheet.m_book.getGroup(); }

	/** The chart changed, so its sheet is marked as modified. */
	@Override
	public void modified() { m_sheet.setModified(); }

	/** Get the pivot graph client of this chart if any */
	@Override
	public PivotGraphSource getPivotGraphSource()
	{
		// A range-data chart fails the assertion. With assertions disabled, getPivotData returns
		// null for it.
		assert isPivotGraph();
		return getPivotData();
	}

	/** Get the UndoableEdit client (if any) for this object */
	@Override
	public UndoClient getUndoClient(com.f1j.drawing.UndoableEdit edit)
	{
		return m_sheet.m_book.getUndoClient(edit);
	}

	/** Gets the original value formats list */
	@Override
	public String[] getValueFormats(int nCategory, BasicLocaleInfo localeInfo)
	{
		return m_sheet.m_book.getValueFormats(nCategory, localeInfo);
	}

	// ClientData impl.
	private int						m_nLastObjID = 0;
	private Array					m_shapes	= new Array<ShapeImpl>(ShapeImpl.class);

	/** gives a new shape its client data with the next object id */
	@Override
	public void initNewShape(ShapeImpl shape)
	{
		// Each new shape gets its own client data, which later hooks cast back to ClientDataImpl.
		ClientDataImpl cd = new ClientDataImpl(shape);

		// The counter is pre-incremented, so ids issued here start at 1.
		cd.m_nID = ++m_nLastObjID;
		shape.m_cd = cd;
	}

	/** Determines if the client is a chart sheet */
	@Override
	public boolean isChartSheet() { return m_sheet.isChartSheet(); }

	@Override
	public boolean isDrawingClient() { return true; }

	/** Determines if only visible values are plotted */
	@Override
	public boolean isPlotVisibleValuesOnly() { return m_bPlotVisibleValuesOnly; }

	/**
	 * This depends only on the data source type and is independent of isPivotChart, which depends
	 * only on whether a pivot range has been set.
	 */
	@Override
	public boolean isPivotGraph() { return !isRangeData(); }

	/** Determines whether this chart is resizable or not */
	@Override
	public boolean isResizable() { return !isChartSheet() || isSizeWithWindow(); }

	/** Determines if size is associated with window */
	@Override
	public boolean isSizeWithWindow() { return m_bSizeWith; }

	@Override
	public Font makeFont(Font f) { return m_sheet.m_book.newFont(f); }

	/** Returns internal value format matching one we gave it, or null */
	@Override
	public ValueFormat makeValueFormat(ValueFormat vf) { return m_sheet.m_book.getStyleSheetImpl().addIfNew(vf); }

	/** called when we add a new shape to the Drawing */
	@Override
	public void onAddShape(ShapeImpl shape)
	{
		ClientDataImpl cd = (ClientDataImpl) shape.m_cd;

		assert cd.m_nID >= 0;
		// m_shapes is indexed directly by client-data id, so it must grow to id + 1 before the
		// slot is set.
		m_shapes.growSize(cd.m_nID + 1);
		m_shapes.setObject(cd.m_nID, shape);
		// Shapes arriving with ids already set raise m_nLastObjID, so initNewShape never hands out
		// an id already in use. For example, adding a shape with id 7 while the last id is 3 makes
		// the next new shape get 8.
		if (cd.m_nID > m_nLastObjID)
			m_nLastObjID = cd.m_nID;
	}

	/** called when we delete a shape from the Drawing */
	@Override
	public void onDeleteShape(ShapeImpl shape)
	{
		ClientDataImpl cd = (ClientDataImpl) shape.m_cd;
		assert cd.m_nID >= 0;
		// The slot is cleared rather than removed, so the remaining ids stay valid indexes.
		// m_nLastObjID is not lowered, so deleted ids are not issued again by initNewShape.
		m_shapes.setObject(cd.m_nID, null);
	}

	/** called when we group a shape */
	@Override
	public void onGroupShape(ShapeImpl shape)
	{}

	/** called when a shape is being placed */
	@Override
	public void onPlacingShape(ShapeImpl shape)
	{}

	@Override
	public void onPlacedShape(ShapeImpl shape)
	{}

	/** called when we ungroup a shape */
	@Override
	public void onUngroupShape(ShapeImpl shape)
	{}

	/** Set the data source  */
	@Override
	public void setDataSource(DataSource src)
	{
		// The chart's data is invalidated only when a different instance is installed. The cast
		// means a DataSource that is not a ChartGraphicData throws ClassCastException.
		if (m_datasource != src)
		{
			m_datasource = (ChartGraphicData) src;
			m_chart.invalidateData();
		}
	}

	/** flag if only visible values should be plotted */
	@Override
	public void setPlotVisibleValuesOnly(boolean bPlotVisibleValuesOnly)
	{
		// The data source is invalidated only on an actual change, so setting the same value again
		// costs nothing.
		if (m_bPlotVisibleValuesOnly != bPlotVisibleValuesOnly)
		{
			m_bPlotVisibleValuesOnly = bPlotVisibleValuesOnly;
			m_datasource.invalidate();
		}
	}

	@Override
	public void setSizeWithWindow(boolean s)
	{
		// This only takes effect on a chart sheet and only when the value changes. On an embedded
		// chart the call is ignored.
		if (isChartSheet() && m_bSizeWith != s)
		{
			m_bSizeWith = s;
			// Turning sizing-with-window off restores the chart's default twips dimensions before
			// the sheet re-initializes.
			if (!s)
				m_chart.setTwipsDimensionsDefault();
			m_sheet.initChartSheet();

			// The book is notified only after the flag, the dimensions and the sheet are all
			// updated.
			m_sheet.m_book.notifyModified(8, 128, m_sheet.getSheetNumber(), 1073741824, 0x8000, m_sheet.getSheetNumber(), -2, -2);
		}
	}

	/**
	 * Unlike setSizeWithWindow, this sets the flag with no chart-sheet check, no resize and no
	 * notification.
	 */
	public void setSizeWith(boolean s)
	{
		m_bSizeWith = s;
	}

	/** Returns the m_datasource */
	public ChartGraphicData getChartGraphicData() { return m_datasource; }

	@Override
	public PaletteImpl getPalette()
	{
		return m_sheet.m_book.getPalette();
	}

	@Override
	public ThemeImpl getTheme()
	{
		return m_sheet.m_book.getStyleSheetImpl().getTheme();
	}

	@Override
	public void setFontsAsUsed()
	{
		m_chart.setFontsAsUsed();
	}

	// private methods

	private ChartGraphicData createDataSource(short nType)
	{
		switch (nType)
		{
			// Type 1 builds pivot data. Any other value, including unexpected ones, falls back to
			// range data.
			case 1:
				return new ChartGraphicPivotData(this);
			default:
				return new ChartGraphicRangeData(this);
		}
	}

	private void init()
	{
		// New charts always start with range data (type 0), so isRangeData is true until
		// setDataSourceType changes it.
		m_datasource = createDataSource((short) 0);
		m_chart.init(true);

		// Plotting only visible values is the default for new charts. Copies take the source's
		// setting instead.
		m_bPlotVisibleValuesOnly = true;
		m_bSizeWith = false;
		m_dataMapping = new ChartGraphicDataMapping(m_sheet.m_book, this);
	}

	@Override
	public ColorSchemeImpl getColorScheme()
	{
		return m_sheet.m_book.getStyleSheetImpl().getColorScheme();
	}

	public void setPivotRange(PivotRangeImpl pivotRange)
	{
		this.pivotRange = pivotRange;
	}

	public void setShowFieldButtons(boolean showFieldButtons)
	{
		this.showFieldButtons = showFieldButtons;
	}

	public boolean isPivotChart()
	{
		return pivotRange != null;
	}

	public PivotRangeImpl getPivotRange()
	{
		return pivotRange;
	}

	public boolean isShowFieldButtons()
	{
		return showFieldButtons;
	}

	@Override
	public Graphic createAPI()
	{
		return new API();
	}

	@Override
	public Shape createShapeAPI()
	{
		return new FcChartAPI(this);
	}

	@Override
	public RWGraphic getRWGraphic(RWBase base)
	{
		return getRWChartGraphic(base);
	}

	public RWChartGraphic getRWChartGraphic(RWBase base)
	{
		return new RWChartGraphicImpl(base);
	}

	// API implementation

	public class API implements ChartGraphic
	{
		/**
		 * Each call of the API holds the lock of the chart's group, as the drawing's API does.
		 */
		public void getLock()
		{
			getGroup().getLock();
		}

		public void releaseLock()
		{
			getGroup().releaseLock();
		}

		public void addSeries() throws DataConflictException, InvalidStateException
		{
			// Each API call holds the lock for the whole delegated call. The finally releases it
			// even when the delegate throws.
			getLock();
			try {
				ChartGraphicImpl.this.addSeries();
			} finally {
				releaseLock();
			}
		}

		/** get an axis title */
		public String getAxisTitle(short how, int axis) throws InvalidArgumentException
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getAxisTitle(how, axis);
			} finally {
				releaseLock();
			}
		}

		/** get an axis title in the current locale */
		public String getAxisTitleLocal(short how, int axis) throws InvalidArgumentException
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getAxisTitleLocal(how, axis);
			} finally {
				releaseLock();
			}
		}

		/** get the category range */
		public String getCategoryFormula() throws DataConflictException, InvalidStateException
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getCategoryFormula();
			} finally {
				releaseLock();
			}
		}

		/** get the category range */
		public String getCategoryFormulaLocal() throws DataConflictException, InvalidStateException
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getCategoryFormulaLocal();
			} finally {
				releaseLock();
			}
		}

		public ChartModel getChartModel()
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getChartModel();
			} finally {
				releaseLock();
			}
		}

		public DataMapping getDataMapping()
		{
			return ChartGraphicImpl.this.getDataMapping().getAPI();
		}

		/** get the chart type. */
		public short getChartType()
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getChartType();
			} finally {
				releaseLock();
			}
		}

		public ChartGraphicImpl getChartGraphicImpl() { return ChartGraphicImpl.this; }

		/** Supply the link range to get the chart data from */
		public String getLinkRange()
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getLinkRange();
			} finally {
				releaseLock();
			}
		}

		/** Supply the link range to get the chart data from */
		public String getLinkRangeLocal()
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getLinkRangeLocal();
			} finally {
				releaseLock();
			}
		}

		/** get a series name in control language */
		public String getSeriesName(int series) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getSeriesName(series);
			} finally {
				releaseLock();
			}
		}

		/** get a series name in current language */
		public String getSeriesNameLocal(int series) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getSeriesNameLocal(series);
			} finally {
				releaseLock();
			}
		}

		/** get the (plot) title */
		public String getTitle()
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getTitle();
			} finally {
				releaseLock();
			}
		}

		/** get the (plot) title */
		public String getTitleLocal()
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getTitleLocal();
			} finally {
				releaseLock();
			}
		}

		/** get the x value formula for a series in control language */
		public String getSeriesXValueFormula(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getSeriesXValueFormula(series);
			} finally {
				releaseLock();
			}
		}

		/** get the x value formula for a series in current language */
		public String getSeriesXValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getSeriesXValueFormulaLocal(series);
			} finally {
				releaseLock();
			}
		}

		public String getSeriesYValueFormula(int series) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getSeriesYValueFormula(series);
			} finally {
				releaseLock();
			}
		}

		public String getSeriesYValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getSeriesYValueFormulaLocal(series);
			} finally {
				releaseLock();
			}
		}

		public String getSeriesSizeValueFormula(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getSeriesSizeValueFormula(series);
			} finally {
				releaseLock();
			}
		}

		public String getSeriesSizeValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				return ChartGraphicImpl.this.getSeriesSizeValueFormulaLocal(series);
			} finally {
				releaseLock();
			}
		}

		public boolean isSeriesInRows()
		{
			getLock();
			try {
				return ChartGraphicImpl.this.isSeriesInRows();
			} finally {
				releaseLock();
			}
		}

		public void removeSeries(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				ChartGraphicImpl.this.removeSeries(series);
			} finally {
				releaseLock();
			}
		}

		public void setAxisTitle(short how, int axis, String title) throws InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setAxisTitle(how, axis, title);
			} finally {
				releaseLock();
			}
		}

		public void setAxisTitleLocal(short how, int axis, String title) throws InvalidArgumentException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setAxisTitleLocal(how, axis, title);
			} finally {
				releaseLock();
			}
		}

		public void setCategoryFormula(String category) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setCategoryFormula(category);
			} finally {
				releaseLock();
			}
		}

		public void setCategoryFormulaLocal(String category) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setCategoryFormulaLocal(category);
			} finally {
				releaseLock();
			}
		}

		/** set the chart type. */
		public void setChartType(short type) throws com.f1j.util.InvalidArgumentException, F1Exception
		{
			getLock();
			try {
				ChartGraphicImpl.this.setChartType(type);
			} finally {
				releaseLock();
			}
		}

		/** select the link range to set the chart data from */
		public void setLinkRange(String range, boolean seriesInRows) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setLinkRange(range, seriesInRows);
			} finally {
				releaseLock();
			}
		}

		/** select the link range to set the chart data from */
		public void setLinkRangeLocal(String range, boolean seriesInRows) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setLinkRangeLocal(range, seriesInRows);
			} finally {
				releaseLock();
			}
		}

		/** set a series name in control language */
		public void setSeriesName(int series, String title) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setSeriesName(series, title);
			} finally {
				releaseLock();
			}
		}

		/** set a series name in current language */
		public void setSeriesNameLocal(int series, String title) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setSeriesNameLocal(series, title);
			} finally {
				releaseLock();
			}
		}

		/** set the (plot) title */
		public void setTitle(String title) throws InvalidArgumentException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setTitle(title);
			} finally {
				releaseLock();
			}
		}

		/** set the (plot) title */
		public void setTitleLocal(String title) throws InvalidArgumentException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setTitleLocal(title);
			} finally {
				releaseLock();
			}
		}

		/** set the x value formula for a series in control language */
		public void setSeriesXValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setSeriesXValueFormula(series, range);
			} finally {
				releaseLock();
			}
		}

		/** set the x value formula for a series in current language */
		public void setSeriesXValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setSeriesXValueFormulaLocal(series, range);
			} finally {
				releaseLock();
			}
		}

		public void setSeriesYValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setSeriesYValueFormula(series, range);
			} finally {
				releaseLock();
			}
		}

		public void setSeriesYValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setSeriesYValueFormulaLocal(series, range);
			} finally {
				releaseLock();
			}
		}

		public void setSeriesSizeValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setSeriesSizeValueFormula(series, range);
			} finally {
				releaseLock();
			}
		}

		public void setSeriesSizeValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				ChartGraphicImpl.this.setSeriesSizeValueFormulaLocal(series, range);
			} finally {
				releaseLock();
			}
		}

	} // end API

	// FcChartAPI implementation

	public static class FcChartAPI extends ShapeImpl.API implements FcChart
	{
		private final ChartGraphicImpl	m_graphic;

		public FcChartAPI(ChartGraphicImpl g)
		{
			// The shape API is bound to this chart's graphic frame, while chart calls go to
			// m_graphic.
			super(g.getGraphicFrame());
			m_graphic = g;
		}

		@Override
		public void addSeries() throws DataConflictException, InvalidStateException
		{
			getLock();
			try {
				m_graphic.addSeries();
			} finally {
				releaseLock();
			}
		}

		/** get an axis title */
		@Override
		public String getAxisTitle(short how, int axis) throws InvalidArgumentException
		{
			getLock();
			try {
				return m_graphic.getAxisTitle(how, axis);
			} finally {
				releaseLock();
			}
		}

		/** get an axis title in the current locale */
		@Override
		public String getAxisTitleLocal(short how, int axis) throws InvalidArgumentException
		{
			getLock();
			try {
				return m_graphic.getAxisTitleLocal(how, axis);
			} finally {
				releaseLock();
			}
		}

		/** get the category range */
		@Override
		public String getCategoryFormula() throws DataConflictException, InvalidStateException
		{
			getLock();
			try {
				return m_graphic.getCategoryFormula();
			} finally {
				releaseLock();
			}
		}

		/** get the category range */
		@Override
		public String getCategoryFormulaLocal() throws DataConflictException, InvalidStateException
		{
			getLock();
			try {
				return m_graphic.getCategoryFormulaLocal();
			} finally {
				releaseLock();
			}
		}

		@Override
		public ChartModel getChartModel()
		{
			getLock();
			try {
				return m_graphic.getChartModel();
			} finally {
				releaseLock();
			}
		}

		/** get the chart type. */
		@Override
		public short getChartType()
		{
			getLock();
			try {
				return m_graphic.getChartType();
			} finally {
				releaseLock();
			}
		}

		public ChartGraphicImpl getChartGraphicImpl() { return m_graphic; }

		/** Supply the link range to get the chart data from */
		@Override
		public String getLinkRange()
		{
			getLock();
			try {
				return m_graphic.getLinkRange();
			} finally {
				releaseLock();
			}
		}

		/** Supply the link range to get the chart data from */
		@Override
		public String getLinkRangeLocal()
		{
			getLock();
			try {
				return m_graphic.getLinkRangeLocal();
			} finally {
				releaseLock();
			}
		}

		/** get a series name in control language */
		@Override
		public String getSeriesName(int series) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				return m_graphic.getSeriesName(series);
			} finally {
				releaseLock();
			}
		}

		/** get a series name in current language */
		@Override
		public String getSeriesNameLocal(int series) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				return m_graphic.getSeriesNameLocal(series);
			} finally {
				releaseLock();
			}
		}

		/** get the (plot) title */
		@Override
		public String getTitle()
		{
			getLock();
			try {
				return m_graphic.getTitle();
			} finally {
				releaseLock();
			}
		}

		/** get the (plot) title */
		@Override
		public String getTitleLocal()
		{
			getLock();
			try {
				return m_graphic.getTitleLocal();
			} finally {
				releaseLock();
			}
		}

		/** get the x value formula for a series in control language */
		@Override
		public String getSeriesXValueFormula(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				return m_graphic.getSeriesXValueFormula(series);
			} finally {
				releaseLock();
			}
		}

		/** get the x value formula for a series in current language */
		@Override
		public String getSeriesXValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				return m_graphic.getSeriesXValueFormulaLocal(series);
			} finally {
				releaseLock();
			}
		}

		@Override
		public String getSeriesYValueFormula(int series) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				return m_graphic.getSeriesYValueFormula(series);
			} finally {
				releaseLock();
			}
		}

		@Override
		public String getSeriesYValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				return m_graphic.getSeriesYValueFormulaLocal(series);
			} finally {
				releaseLock();
			}
		}

		@Override
		public String getSeriesSizeValueFormula(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				return m_graphic.getSeriesSizeValueFormula(series);
			} finally {
				releaseLock();
			}
		}

		@Override
		public String getSeriesSizeValueFormulaLocal(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				return m_graphic.getSeriesSizeValueFormulaLocal(series);
			} finally {
				releaseLock();
			}
		}

		@Override
		public boolean isSeriesInRows()
		{
			getLock();
			try {
				return m_graphic.isSeriesInRows();
			} finally {
				releaseLock();
			}
		}

		@Override
		public void removeSeries(int series) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				m_graphic.removeSeries(series);
			} finally {
				releaseLock();
			}
		}

		@Override
		public void setAxisTitle(short how, int axis, String title) throws InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				m_graphic.setAxisTitle(how, axis, title);
			} finally {
				releaseLock();
			}
		}

		@Override
		public void setAxisTitleLocal(short how, int axis, String title) throws InvalidArgumentException
		{
			getLock();
			try {
				m_graphic.setAxisTitleLocal(how, axis, title);
			} finally {
				releaseLock();
			}
		}

		@Override
		public void setCategoryFormula(String category) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				m_graphic.setCategoryFormula(category);
			} finally {
				releaseLock();
			}
		}

		@Override
		public void setCategoryFormulaLocal(String category) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				m_graphic.setCategoryFormulaLocal(category);
			} finally {
				releaseLock();
			}
		}

		/** set the chart type. */
		@Override
		public void setChartType(short type) throws com.f1j.util.InvalidArgumentException, F1Exception
		{
			getLock();
			try {
				m_graphic.setChartType(type);
			} finally {
				releaseLock();
			}
		}

		/** select the link range to set the chart data from */
		@Override
		public void setLinkRange(String range, boolean seriesInRows) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				m_graphic.setLinkRange(range, seriesInRows);
			} finally {
				releaseLock();
			}
		}

		/** select the link range to set the chart data from */
		@Override
		public void setLinkRangeLocal(String range, boolean seriesInRows) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				m_graphic.setLinkRangeLocal(range, seriesInRows);
			} finally {
				releaseLock();
			}
		}

		/** set a series name in control language */
		@Override
		public void setSeriesName(int series, String title) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				m_graphic.setSeriesName(series, title);
			} finally {
				releaseLock();
			}
		}

		/** set a series name in current language */
		@Override
		public void setSeriesNameLocal(int series, String title) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				m_graphic.setSeriesNameLocal(series, title);
			} finally {
				releaseLock();
			}
		}

		/** set the (plot) title */
		@Override
		public void setTitle(String title) throws InvalidArgumentException
		{
			getLock();
			try {
				m_graphic.setTitle(title);
			} finally {
				releaseLock();
			}
		}

		/** set the (plot) title */
		@Override
		public void setTitleLocal(String title) throws InvalidArgumentException
		{
			getLock();
			try {
				m_graphic.setTitleLocal(title);
			} finally {
				releaseLock();
			}
		}

		/** set the x value formula for a series in control language */
		@Override
		public void setSeriesXValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				m_graphic.setSeriesXValueFormula(series, range);
			} finally {
				releaseLock();
			}
		}

		/** set the x value formula for a series in current language */
		@Override
		public void setSeriesXValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				m_graphic.setSeriesXValueFormulaLocal(series, range);
			} finally {
				releaseLock();
			}
		}

		@Override
		public void setSeriesYValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				m_graphic.setSeriesYValueFormula(series, range);
			} finally {
				releaseLock();
			}
		}

		@Override
		public void setSeriesYValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException
		{
			getLock();
			try {
				m_graphic.setSeriesYValueFormulaLocal(series, range);
			} finally {
				releaseLock();
			}
		}

		@Override
		public void setSeriesSizeValueFormula(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				m_graphic.setSeriesSizeValueFormula(series, range);
			} finally {
				releaseLock();
			}
		}

		@Override
		public void setSeriesSizeValueFormulaLocal(int series, String range) throws DataConflictException, InvalidArgumentException, InvalidStateException
		{
			getLock();
			try {
				m_graphic.setSeriesSizeValueFormulaLocal(series, range);
			} finally {
				releaseLock();
			}
		}

		@Override
		public Sheet getSheet()
		{
			getLock();
			try {
				return m_graphic.getSheet();
			} finally {
				releaseLock();
			}
		}

		@Override
		public void copy(FcChart source) throws F1Exception
		{
			// This object's lock is taken first and the source's second. The nested finally blocks
			// release them in the reverse order, even if the copy throws.
			getLock();
			try {
				source.getLock();
				try {
					SheetImpl dstsheet = (SheetImpl)source.getSheet();
					// The source must be an FcChartAPI, or this cast throws ClassCastException.
					ShapeImpl srcshape = ((FcChartAPI) source).getChartGraphicImpl().getGraphicFrame();
					ShapeImpl dstshape = getChartGraphicImpl().getGraphicFrame();
					CopyInfo ci = new CopyInfo(m_graphic.m_sheet, dstsheet);
					// The copy info needs both frames' drawing groups set before the shape copy
					// runs.
					com.f1j.drawing.Helpers.initCopyInfo(ci, srcshape.m_dg, dstshape.m_dg);
					// Copying the graphic frame copies the chart it holds, through sharedCopy.
					dstshape.copy(srcshape, ci);
					
				} finally {
					source.releaseLock();
				}
			} finally {
				releaseLock();
			}
		}
		
		@Override
		public Graphic getGraphic()
		{
			// This returns the graphic-level API of the same chart, not this shape API.
			return m_graphic.getAPI();	
		}

	} // end FcChartAPI

	// RWGraphic access to RWChartGraphicImpl

	@Override
	public RWModelSource getRWModelSource(RWBase base)
	{
		return new RWChartGraphicImpl(base);
	}

	private final class RWChartGraphicImpl extends com.f1j.drawing.GraphicImpl.RWGraphicImpl implements RWChartGraphic, RWModelSource
	{
		private RWStyleSheet getStyleSheet()
		{
			return m_sheet.m_book.getStyleSheetImpl().getRWStyleSheet(this);
		}

		@Override
		public RWChart makeChart() { return m_chart.getRWChart(this); }

		/** one-based position of this chart among all chart graphics in the workbook */
		@Override
		public int getChartNumber()
		{
			// Counting starts at one and a chart is only counted after the identity check, so the
			// result is the one-based position of this chart among chart graphics in book order,
			// sheet by sheet and shape by shape. For example, with two charts on sheet 0 and this
			// chart first on sheet 1, the result is 3.
			int numOfChartsPassed = 1;

			for (int sheetIndex = 0; sheetIndex < m_sheet.m_book.getSheetCount(); sheetIndex++)
			{
				com.f1j.drawing.DrawingImpl drawing = m_sheet.m_book.getSheetImpl(sheetIndex).getDrawingImpl();

				for (int i = 0; i < drawing.getShapeCount(); i++)
				{
					ShapeImpl shape = drawing.getShapeImpl(i);
					// Only shapes of type 5 are cast to GraphicFrameImpl. Their graphic may be
					// another kind of graphic, which is why the instanceof test below guards the
					// increment.
					if (shape.getType() == 5)
					{
						com.f1j.drawing.GraphicImpl graphic = ((GraphicFrameImpl) shape).getGraphic();

						if (graphic == ChartGraphicImpl.this)
							return numOfChartsPassed;

						if (graphic instanceof ChartGraphicImpl)
							numOfChartsPassed++;
					}
				}
			}
			// This point is reached only when no sheet holds this chart. It then returns -1, and
			// the assertion is active only when assertions are enabled.
			assert false : "ChartGraphicImpl was not found";
			return -1;
		}

		private RWChartGraphicImpl(RWBase base) { super(base); }

		@Override
		public RWSetBuilder<RWValueFormat> getValueFormatBuilder()
		{
			return getStyleSheet().getValueFormatBuilder();
		}

		@Override
		public RWValueFormat parseValueFormat(String text)
		{
			// Parsing and unparsing below use the same locale info, so text produced by
			// unparseValueFormat is read back with matching conventions.
			StringParser parser = new StringParser(ChartGraphicImpl.this.getGroup(), new CharBuffer(text));
			return getStyleSheet().parseValueFormat(parser, getBasicLocaleInfo());
		}

		@Override
		public String unparseValueFormat(RWValueFormat values)
		{
			return getStyleSheet().unparseValueFormat(values, getBasicLocaleInfo()).toString();
		}

		/**
		 * This uses a fixed selector rather than the group's default locale info.
		 */
		private BasicLocaleInfo getBasicLocaleInfo() { return ChartGraphicImpl.this.getGroup().getBasicLocaleInfo(1073741828); }
	}

	public static final int	kDefaultWidth	= 331;							//Default width of a chart
	public static final int	kDefaultHeight	= 196;							//Default height of a chart

	public static ChartGraphicImpl fromChartGraphic(ChartGraphic chartGraphic)
	{
		// Only the assertion checks the type. With assertions disabled, any other ChartGraphic
		// implementation fails the cast with ClassCastException.
		assert chartGraphic instanceof ChartGraphicImpl.API;
		return ((ChartGraphicImpl.API) chartGraphic).getChartGraphicImpl();
	}

	public static ChartGraphicImpl fromFcChart(FcChart fcChart)
	{
		// Only the assertion checks the type. With assertions disabled, any other FcChart
		// implementation fails the cast with ClassCastException.
		assert fcChart instanceof FcChartAPI;
		return ((FcChartAPI) fcChart).getChartGraphicImpl();
	}
}
