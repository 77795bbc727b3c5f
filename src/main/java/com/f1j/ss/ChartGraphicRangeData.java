/*
 * Keeps a chart's data as spreadsheet formulas: a link range, a main title, x and z axis titles, a
 * list of y axis titles that grows on demand, and an array of series, each with four CalcData
 * slots. The public getters and setters take the instance lock and check the index or chart kind.
 * They then parse or unparse strings through the calc engine with a locale info and call
 * invalidate; validateData later re-evaluates every CalcData and re-parses the link range when its
 * region moved. Link ranges and selections are broken into series by parseRegion and parseRange,
 * which split off name and category cells and may turn a label-only series into categories.
 * getFormulaCount, getFormula and getFormulaContainer walk the formulas in one shared order, and
 * RWDataSourceImpl gives a reader or writer access by series index and value type.
 */
package com.f1j.ss;

import com.obvivio.util.Debug;
import com.f1j.chart.AxisImpl;
import com.f1j.chart.DataSource;
import com.f1j.chart.RWDataSource;
import com.f1j.data.DataRange;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.ss.report.ReportRangeImpl;
import com.f1j.util.Array;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidStateException;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;
import com.f1j.util.StringParser;
import com.f1j.util.TwoWayEnumAndArrayMap;
import com.f1j.util.Value;
import com.f1j.util.ValueArray;

import java.util.Random;

public class ChartGraphicRangeData extends ChartGraphicData {

	/**
	 * Upper bound for seriesNameLength in randomizeData; lengths from 0 to 20 are accepted and
	 * anything outside throws eArgumentOutOfBounds.
	 */
	private static final int NAME_LENGTH_LIMIT = 20;

	/**
	 * Holds a formula only when a link range was set with persist true (setLinkRange and
	 * setLinkRangeLocal always pass false); isLinkRangeFormula tests it, and validateData
	 * re-parses the series when its evaluated region changes.
	 */
	CalcData m_linkRange;
	CalcData m_mainTitle;
	CalcData m_xAxisTitle;
	CalcData m_zAxisTitle;
	/**
	 * One CalcData per y axis, indexed like the plot's y axes; getYAxisTitle and
	 * setYAxisTitleCount grow it, so entries exist only up to the highest index ever asked for.
	 */
	private Array m_yAxisTitles;
	/**
	 * Series orientation: true when each series runs along a row. parseRange reads it to cut the
	 * data into series, and getLinkRangeAsFormula and setLinkRangeAsFormula write it.
	 */
	boolean m_bSeriesInRows;
	/**
	 * Null until createReportData is called; once set, getDataSource returns it instead of the
	 * base data source.
	 */
	ChartGraphicReportData m_reportData;
	/**
	 * SeriesData entries in plot order. The category formula lives in slot 2 of the first series
	 * and is copied to the others by shareCategoryFormula and parseRange.
	 */
	private Array m_series;
	
	/**
	 * Source of the numbers produced by getRandomIntString for randomizeData.
	 */
	private final Random m_rand = new Random();

	// kinds of comparison done by compare()
	private static final short eCompareSize = 0;
	private static final short eCompareTop = 1;
	private static final short eCompareLeft = 2;
	
	/**
	 * Every title starts as an empty CalcData and the series array starts empty; series come from
	 * addSeries, setSeriesCount, region parsing or the RWDataSourceImpl writers.
	 */
	ChartGraphicRangeData(ChartGraphicImpl graphicImpl) {
		super(graphicImpl);
		m_linkRange = new CalcData();
		m_mainTitle = new CalcData();
		m_xAxisTitle = new CalcData();
		m_zAxisTitle = new CalcData();
		m_yAxisTitles = new Array(CalcData.class);
		m_series = new Array(SeriesData.class);
	}

	/**
	 * Leaves all fields unset; sharedNewInstance creates the object and sharedCopy then fills
	 * every field from the source.
	 */
	protected ChartGraphicRangeData(ChartGraphicRangeData src, com.f1j.util.CopyInfo info) {
		super(src,info);
	}

	public Mutable sharedNewInstance(com.f1j.util.CopyInfo info) {
		return new ChartGraphicRangeData(this, info);
	}

	/**
	 * Clones each CalcData, the y axis title list, the series array and the report data through
	 * Helpers.clone with the same CopyInfo, so nested CalcData and SeriesData are rebuilt by their
	 * own newInstance and copy methods.
	 */
	public void sharedCopy(Const objSrc, com.f1j.util.CopyInfo info) {
		super.sharedCopy(objSrc, info);

		ChartGraphicRangeData obj2 = (ChartGraphicRangeData) objSrc;
		
		m_linkRange = Helpers.clone(obj2.m_linkRange, info);
		m_mainTitle = Helpers.clone(obj2.m_mainTitle, info);
		m_xAxisTitle = Helpers.clone(obj2.m_xAxisTitle, info);
		m_zAxisTitle = Helpers.clone(obj2.m_zAxisTitle, info);
		m_yAxisTitles =  Helpers.clone(obj2.m_yAxisTitles, info);
		m_series =  Helpers.clone(obj2.m_series, info);
		m_reportData = Helpers.clone(obj2.m_reportData, info);
		
		m_bSeriesInRows = obj2.m_bSeriesInRows;

		// Forces the next validateData call to recalculate every formula of the copy before its
		// values are used.
		m_bNeedsValidated = true;
	}

	public void addSeries() throws InvalidStateException {
		// The same bound of 255 that setSeriesCount enforces; a full chart refuses with
		// InvalidStateException before the lock is taken.
		if (this.getSeriesCount() >= 255) {
			throw new InvalidStateException();
		}

		this.getLock();

		try {
			// Add new series at end of array
			m_series.add(createSeriesData());
			// The new series is appended, so existing series keep their indexes; shrink trims the
			// array after the append.
			m_series.shrink();

			this.invalidate();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * checkAxisTitle rejects a bad axis or index before anything is read; the result is the
	 * title's formula without a leading '=', or its text when it has no formula.
	 */
	public String getAxisTitle(short axis, int index) 
			throws InvalidArgumentException {
		this.getLock();

		try {
			// The non-Local accessors ask the group for locale info with the fixed code 536870912,
			// while each Local twin uses the group's default getBasicLocaleInfo().
			BasicLocaleInfo basicLocaleInfo = getGroup().getBasicLocaleInfo(
					536870912);

			return this.checkAxisTitle(axis, index).getValueAsFormulaOrText(
					basicLocaleInfo);
		} finally {
			this.releaseLock();
		}
	}

	public String getAxisTitleLocal(short axis, int index)
			throws InvalidArgumentException {
		this.getLock();

		try {
			BasicLocaleInfo localBasicLocaleInfo = getGroup().getBasicLocaleInfo();

			return this.checkAxisTitle(axis, index).getValueAsFormulaOrText(
					localBasicLocaleInfo);
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Categories exist only when the chart is not on an x value scale; the formula comes from slot
	 * 2 of the first series and is null when that slot holds no formula.
	 */
	public String getCategoryFormula() throws InvalidStateException {
		this.getLock();

		try {
			this.checkUsesCategories();

			return this.getCategoryCalcData().getValueAsFormula(
					getGroup().getBasicLocaleInfo(536870912));
		} finally {
			this.releaseLock();
		}
	}

	public String getCategoryFormulaLocal() throws InvalidStateException {
		this.getLock();

		try {
			this.checkUsesCategories();

			return this.getCategoryCalcData().getValueAsFormula(
					getGroup().getBasicLocaleInfo());
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * getNameAsFormulaOrText gives the name formula, or the name text, or null when there is no
	 * formula and the text equals the chart's default name for this index.
	 */
	public String getSeriesName(int index) throws InvalidArgumentException {
		this.getLock();

		try {
			return this.checkSeriesData(index).getNameAsFormulaOrText(index,
					getGroup().getBasicLocaleInfo(536870912));
		} finally {
			this.releaseLock();
		}
	}

	public String getSeriesNameLocal(int index)
			throws InvalidArgumentException {
		this.getLock();

		try {
			return this.checkSeriesData(index).getNameAsFormulaOrText(index,
					getGroup().getBasicLocaleInfo());
		} finally {
			this.releaseLock();
		}
	}

	public String getTitle() {
		this.getLock();

		try {
			BasicLocaleInfo basicLocaleInfo = getGroup().getBasicLocaleInfo(
					536870912);

			return m_mainTitle.getValueAsFormulaOrText(basicLocaleInfo);
		} finally {
			this.releaseLock();
		}
	}

	public String getTitleLocal() {
		this.getLock();

		try {
			BasicLocaleInfo basicLocaleInfo = getGroup().getBasicLocaleInfo();

			return m_mainTitle.getValueAsFormulaOrText(basicLocaleInfo);
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Slot 2 holds x values on an x value scale and categories otherwise, so checkUsesXValues must
	 * pass before the slot is read as x values.
	 */
	public String getSeriesXValueFormula(int index)
			throws InvalidArgumentException, InvalidStateException {
		this.getLock();

		try {
			this.checkUsesXValues();

			return this.checkSeriesData(index).getCalcData(2).getValueAsFormula(
					getGroup().getBasicLocaleInfo(
							536870912));
		} finally {
			releaseLock();
		}
	}

	public String getSeriesXValueFormulaLocal(int index)
			throws InvalidArgumentException, InvalidStateException {
		this.getLock();

		try {
			this.checkUsesXValues();

			return this.checkSeriesData(index).getCalcData(2).getValueAsFormula(
					getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	public String getSeriesYValueFormula(int index)
			throws InvalidArgumentException {
		this.getLock();

		try {
			return this
					.checkSeriesData(index)
					.getCalcData(1)
					.getValueAsFormula(
							getGroup().getBasicLocaleInfo(
									536870912));
		} finally {
			releaseLock();
		}
	}

	public String getSeriesYValueFormulaLocal(int index)
			throws InvalidArgumentException {
		this.getLock();

		try {
			return this.checkSeriesData(index).getCalcData(1).getValueAsFormula(
					getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	/**
	 * Size values sit in slot 3 and are only reachable when usesSizeValues is true; otherwise
	 * InvalidStateException is thrown.
	 */
	public String getSeriesSizeValueFormula(int index)
			throws InvalidArgumentException, InvalidStateException {
		this.getLock();

		try {
			this.checkUsesSizeValues();

			return this.checkSeriesData(index).getCalcData(3).getValueAsFormula(
					getGroup().getBasicLocaleInfo(
							536870912));
		} finally {
			releaseLock();
		}
	}

	public String getSeriesSizeValueFormulaLocal(int index)
			throws InvalidArgumentException, InvalidStateException {
		this.getLock();

		try {
			this.checkUsesSizeValues();

			return this.checkSeriesData(index).getCalcData(3).getValueAsFormula(
					getGroup().getBasicLocaleInfo());
		} finally {
			releaseLock();
		}
	}

	public short getType() {
		return 0;
	}

	/**
	 * True only while a persisted link range formula is stored.
	 */
	public boolean isPersistLinkRange() {
		this.getLock();

		try {
			return this.isLinkRangeFormula();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Drops the link range formula and empties its value; the series built from it keep their own
	 * formulas, and nothing is invalidated.
	 */
	public void clearLinkRange() {
		this.getLock();

		try {
			m_linkRange.setFormula(null);
		} finally {
			this.releaseLock();
		}
	}

	public boolean isSeriesInRows() {
		this.getLock();

		try {
			return this.m_bSeriesInRows;
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Refuses to remove the last series, so at least one series stays and getFirstSeriesData keeps
	 * working; deleteSeries does the actual removal.
	 */
	public void removeSeries(int index) throws InvalidArgumentException,
			InvalidStateException {
		this.getLock();

		try {
			this.checkValidSeries(index);

			// With a single series left the call fails with InvalidStateException, even for a
			// valid index 0.
			if (this.getSeriesCount() <= 1) {
				throw new InvalidStateException();
			}

			this.deleteSeries(index);
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Validation runs first, then the axis orientation is adjusted, then the string is stored as a
	 * formula if it parses and passes the checks, and as plain text otherwise.
	 */
	public void setAxisTitle(short axis, int index, String value)
			throws InvalidArgumentException {
		this.getLock();

		try {
			CalcData calcData = this.checkAxisTitle(axis, index);

			// Runs after checkAxisTitle, so a bad axis or index throws before any axis text style
			// is changed.
			this.checkAxisTitleOrientation(axis, index);

			BasicLocaleInfo basicLocaleInfo = getGroup().getBasicLocaleInfo(
					536870912);

			calcData.setValueAsFormulaOrText(value, basicLocaleInfo);
			this.invalidate();
		} finally {
			this.releaseLock();
		}
	}

	public void setAxisTitleLocal(short axis, int index, String value)
			throws InvalidArgumentException {
		this.getLock();

		try {
			CalcData calcData = this.checkAxisTitle(axis, index);

			this.checkAxisTitleOrientation(axis, index);

			BasicLocaleInfo localBasicLocaleInfo = getGroup().getBasicLocaleInfo();

			calcData.setValueAsFormulaOrText(value, localBasicLocaleInfo);
			this.invalidate();

		} finally {
			this.releaseLock();
		}
	}

	/**
	 * The flags allow regions, allow multi-level ranges and let an unparseable string clear the
	 * formula instead of throwing. The result is then shared with every series.
	 */
	public void setCategoryFormula(String s) throws InvalidArgumentException,
			InvalidStateException {
		this.getLock();

		try {
			this.checkUsesCategories();

			BasicLocaleInfo basicLocaleInfo = getGroup().getBasicLocaleInfo(
					536870912);

			this.getCategoryCalcData().setValueAsFormula(s, basicLocaleInfo,
					true, true, true);

			// Every series reads categories from its own slot 2, so without this step only the
			// first series would see the new categories.
			this.shareCategoryFormula();
			this.invalidate();
		} finally {
			this.releaseLock();
		}
	}

	public void setCategoryFormulaLocal(String s)
			throws InvalidArgumentException, InvalidStateException {
		this.getLock();

		try {
			this.checkUsesCategories();

			BasicLocaleInfo localBasicLocaleInfo = getGroup().getBasicLocaleInfo();

			this.getCategoryCalcData().setValueAsFormula(s,
					localBasicLocaleInfo, true, true, true);

			this.shareCategoryFormula();
			this.invalidate();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * persist is false, so the region is parsed into series but no link range formula is kept; the
	 * chart then holds only per-series formulas.
	 */
	public void setLinkRange(String s, boolean seriesInRows)
			throws InvalidArgumentException {
		this.getLock();

		try {
			BasicLocaleInfo basicLocaleInfo = getGroup().getBasicLocaleInfo(
					536870912);

			this.setLinkRangeAsFormula(s, seriesInRows, basicLocaleInfo, false);
			this.invalidate();

		} finally {
			this.releaseLock();
		}
	}

	public void setLinkRangeLocal(String s, boolean seriesInRows)
			throws InvalidArgumentException {
		this.getLock();

		try {
			BasicLocaleInfo localBasicLocaleInfo = getGroup().getBasicLocaleInfo();

			this.setLinkRangeAsFormula(s, seriesInRows, localBasicLocaleInfo, false);
			this.invalidate();

		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Slot 0 holds the series name; setValueAsFormulaOrText stores a formula if the string parses
	 * and validates, and text otherwise.
	 */
	public void setSeriesName(int index, String s)
			throws InvalidArgumentException {
		this.getLock();

		try {
			SeriesData seriesData = this.checkSeriesData(index);
			CalcData calcData = seriesData.getCalcData(0);

			BasicLocaleInfo basicLocaleInfo = getGroup().getBasicLocaleInfo(
					536870912);

			calcData.setValueAsFormulaOrText(s, basicLocaleInfo);
			this.invalidate();

		} finally {
			this.releaseLock();
		}
	}

	public void setSeriesNameLocal(int index, String s)
			throws InvalidArgumentException {
		this.getLock();

		try {
			SeriesData seriesData = this.checkSeriesData(index);
			CalcData calcData = seriesData.getCalcData(0);

			BasicLocaleInfo localBasicLocaleInfo = getGroup().getBasicLocaleInfo();

			calcData.setValueAsFormulaOrText(s, localBasicLocaleInfo);
			this.invalidate();

		} finally {
			this.releaseLock();
		}
	}

	public void setTitle(String string) throws InvalidArgumentException {
		this.getLock();

		try {
			BasicLocaleInfo basicLocaleInfo = getGroup().getBasicLocaleInfo(
					536870912);

			m_mainTitle.setValueAsFormulaOrText(string, basicLocaleInfo);
			this.invalidate();

		} finally {
			this.releaseLock();
		}
	}

	public void setTitleLocal(String string) throws InvalidArgumentException {
		this.getLock();

		try {
			BasicLocaleInfo basicLocaleInfo = getGroup().getBasicLocaleInfo();

			m_mainTitle.setValueAsFormulaOrText(string, basicLocaleInfo);
			this.invalidate();

		} finally {
			this.releaseLock();
		}
	}

	public void setSeriesXValueFormula(int index, String s)
			throws InvalidArgumentException, InvalidStateException {
		this.getLock();

		try {
			this.checkUsesXValues();

			SeriesData seriesData = this.checkSeriesData(index);
			CalcData calcData = seriesData.getCalcData(2);

			BasicLocaleInfo basicLocaleInfo = getGroup().getBasicLocaleInfo(
					536870912);

			// The flags accept a region of single-level ranges and let an unparseable string clear
			// the x values instead of throwing.
			calcData.setValueAsFormula(s, basicLocaleInfo, true, false, true);
			this.invalidate();

		} finally {
			this.releaseLock();
		}
	}

	public void setSeriesXValueFormulaLocal(int index, String s)
			throws InvalidArgumentException, InvalidStateException {
		this.getLock();

		try {
			this.checkUsesXValues();

			SeriesData seriesData = this.checkSeriesData(index);
			CalcData calcData = seriesData.getCalcData(2);

			BasicLocaleInfo localBasicLocaleInfo = getGroup().getBasicLocaleInfo();

			calcData.setValueAsFormula(s, localBasicLocaleInfo, true, false,
					true);
			this.invalidate();

		} finally {
			this.releaseLock();
		}
	}

	public void setSeriesYValueFormula(int index, String s)
			throws InvalidArgumentException {
		this.getLock();

		try {
			CalcData calcData = this.checkSeriesData(index).getCalcData(1);

			BasicLocaleInfo basicLocaleInfo = getGroup().getBasicLocaleInfo(
					536870912);

			// isRefRange is false here, so a string that does not parse throws eBadFormula rather
			// than clearing the y values.
			calcData.setValueAsFormula(s, basicLocaleInfo, true, false, false);
			this.invalidate();

		} finally {
			this.releaseLock();
		}
	}

	public void setSeriesYValueFormulaLocal(int index, String s)
			throws InvalidArgumentException {
		this.getLock();

		try {
			SeriesData seriesData = this.checkSeriesData(index);
			CalcData calcData = seriesData.getCalcData(1);

			BasicLocaleInfo localBasicLocaleInfo = getGroup().getBasicLocaleInfo();

			calcData.setValueAsFormula(s, localBasicLocaleInfo, true, false,
					false);
			this.invalidate();

		} finally {
			this.releaseLock();
		}
	}

	public void setSeriesSizeValueFormula(int index, String s)
			throws InvalidArgumentException, InvalidStateException {
		this.getLock();

		try {
			this.checkUsesSizeValues();

			SeriesData seriesData = this.checkSeriesData(index);
			CalcData calcData = seriesData.getCalcData(3);

			BasicLocaleInfo basicLocaleInfo = getGroup().getBasicLocaleInfo(
					536870912);

			calcData.setValueAsFormula(s, basicLocaleInfo, true, false, true);
			this.invalidate();

		} finally {
			this.releaseLock();
		}
	}

	public void setSeriesSizeValueFormulaLocal(int index, String s)
			throws InvalidArgumentException, InvalidStateException {
		this.getLock();

		try {
			this.checkUsesSizeValues();

			SeriesData seriesData = this.checkSeriesData(index);
			CalcData calcData = seriesData.getCalcData(3);

			BasicLocaleInfo localBasicLocaleInfo = getGroup().getBasicLocaleInfo();

			calcData.setValueAsFormula(s, localBasicLocaleInfo, true, false,
					true);
			this.invalidate();

		} finally {
			this.releaseLock();
		}
	}

	/**
	 * The entry form is the formula with a leading '=' in the group's default locale, or the plain
	 * text when there is no formula.
	 */
	public String getAxisTitleEntry(short axis, int index)
			throws InvalidArgumentException {
		this.getLock();

		try {
			CalcData calcData = this.checkAxisTitle(axis, index);

			return calcData.getValueAsEntry();
		} finally {
			this.releaseLock();
		}
	}

	public String getCategoryEntry() throws InvalidStateException {
		this.getLock();

		try {
			this.checkUsesCategories();

			CalcData calcData = this.getCategoryCalcData();

			return calcData.getValueAsEntry();
		} finally {
			this.releaseLock();
		}
	}

	public String getLinkRangeEntry() {
		this.getLock();

		try {
			return this.getLinkRangeAsEntry();
		} finally {
			this.releaseLock();
		}
	}

	public String getSeriesNameEntry(int index)
			throws InvalidArgumentException {
		this.getLock();

		try {
			SeriesData seriesData = this.checkSeriesData(index);

			return seriesData.getNameAsEntry(index);
		} finally {
			this.releaseLock();
		}
	}

	public String getSeriesSizeValueEntry(int index)
			throws InvalidArgumentException, InvalidStateException {
		this.getLock();

		try {
			this.checkUsesSizeValues();

			SeriesData seriesData = this.checkSeriesData(index);
			CalcData calcData = seriesData.getCalcData(3);

			return calcData.getValueAsEntry();
		} finally {
			this.releaseLock();
		}
	}

	public String getSeriesXValueEntry(int index)
			throws InvalidArgumentException, InvalidStateException {
		this.getLock();

		try {
			this.checkUsesXValues();

			SeriesData seriesData = this.checkSeriesData(index);
			CalcData calcData = seriesData.getCalcData(2);

			return calcData.getValueAsEntry();
		} finally {
			this.releaseLock();
		}
	}

	public String getSeriesYValueEntry(int index)
			throws InvalidArgumentException {
		this.getLock();

		try {
			CalcData calcData = this.checkSeriesData(index).getCalcData(1);

			return calcData.getValueAsEntry();
		} finally {
			this.releaseLock();
		}
	}

	public String getTitleEntry() {
		this.getLock();

		try {

			return m_mainTitle.getValueAsEntry();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * The one-argument setValueAsEntry treats a leading '=' as a formula and anything else as
	 * text, so "=B1" links the title and "Sales" stores text.
	 */
	public void setAxisTitleEntry(short axis, int axisIndex, String value)
			throws InvalidArgumentException {
		this.getLock();

		try {
			CalcData calcData = this.checkAxisTitle(axis, axisIndex);

			this.checkAxisTitleOrientation(axis, axisIndex);

			calcData.setValueAsEntry(value);
			this.invalidate();
		} finally {
			this.releaseLock();
		}
	}

	public void setAxisTitleAsText(short axis, int index, String string)
			throws InvalidArgumentException {
		this.getLock();

		try {
			CalcData calcData = this.checkAxisTitle(axis, index);

			this.checkAxisTitleOrientation(axis, index);

			calcData.setValueAsText(string);
			this.invalidate();
		} finally {
			this.releaseLock();
		}
	}

	public void setCategoryEntry(String value)
			throws InvalidArgumentException, InvalidStateException {
		this.getLock();

		try {
			this.checkUsesCategories();

			CalcData calcData = this.getCategoryCalcData();
			// Unlike titles, a category entry is always parsed as a formula, whether or not it
			// starts with '='.
			calcData.setValueAsEntry(value, true, true, true);
			this.shareCategoryFormula();
			this.invalidate();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Delegates to the chart wizard with the fixed code 393216; this class keeps no default data
	 * of its own.
	 */
	public void setDefaults() throws F1Exception {
		chart().chartWizard(393216);
	}

	/**
	 * persist reaches setLinkRangeAsFormula, so this entry point is the one that can keep the link
	 * range formula for later re-parsing.
	 */
	public void setLinkRangeEntry(String string, boolean seriesInRows, boolean persist) throws InvalidArgumentException {
		this.getLock();

		try {
			this.setLinkRangeAsEntry(string, seriesInRows, persist);
			this.invalidate();
		} finally {
			this.releaseLock();
		}
	}

	public void setSeriesNameEntry(int index, String value)
			throws InvalidArgumentException {
		this.getLock();

		try {

			SeriesData seriesData = this.checkSeriesData(index);
			CalcData calcData = seriesData.getCalcData(0);
			calcData.setValueAsEntry(value);
			this.invalidate();
		} finally {
			this.releaseLock();
		}
	}

	public void setSeriesSizeValueEntry(int index, String value)
			throws InvalidArgumentException, InvalidStateException {
		this.getLock();

		try {
			this.checkUsesSizeValues();

			SeriesData seriesData = this.checkSeriesData(index);
			CalcData calcData = seriesData.getCalcData(3);

			// Same flags as setSeriesSizeValueFormula: regions of single-level ranges pass, and an
			// unparseable entry clears the slot.
			calcData.setValueAsEntry(value, true, false, true);
			this.invalidate();
		} finally {
			this.releaseLock();
		}
	}

	public void setSeriesXValueEntry(int index, String value)
			throws InvalidArgumentException, InvalidStateException {
		this.getLock();

		try {
			this.checkUsesXValues();

			SeriesData seriesData = this.checkSeriesData(index);
			CalcData calcData = seriesData.getCalcData(2);

			calcData.setValueAsEntry(value, true, false, true);
			this.invalidate();
		} finally {
			this.releaseLock();
		}
	}

	public void setSeriesYValueEntry(int index, String value)
			throws InvalidArgumentException {
		this.getLock();

		try {

			SeriesData seriesData = this.checkSeriesData(index);
			CalcData calcData = seriesData.getCalcData(1);

			// Same flags as setSeriesYValueFormula, so an entry that does not parse throws.
			calcData.setValueAsEntry(value, true, false, false);
			this.invalidate();
		} finally {
			this.releaseLock();
		}
	}

	public void setTitleEntry(String string) throws InvalidArgumentException {
		this.getLock();

		try {
			m_mainTitle.setValueAsEntry(string);
			this.invalidate();
		} finally {
			this.releaseLock();
		}
	}

	public void setTitleAsText(String string)
			throws InvalidArgumentException {
		this.getLock();

		try {
			m_mainTitle.setValueAsText(string);
			this.invalidate();
		} finally {
			this.releaseLock();
		}
	}

	/*
	 * Fills arrayValues with the category label levels, one array of values
	 * per level.
	 */
	public void getAxisScaleCategoryValues(Array arrayValues) {
		Value value;
		// Fills arrayValues with one array of Value per category level. Multi-level categories
		// come from the category value itself, and a single level is padded with default values
		// when there are no categories.
		CalcValue calcValue = this.getCategoryCalcData().m_calcValue;

		// count the maximum number of category labels we can get from a single
		// category.
		int maxCatValues = this.chart().getCategoryDisplayValueCount();

		// Whether the categories have several levels depends on whether the plot shows visible
		// values only, so the same range can take either branch.
		if (calcValue.isMultipleLevels(m_chartGraphic.isPlotVisibleValuesOnly())) {

			// multilevel calc value.

			calcValue.getMultiLevelDataPoints(arrayValues, maxCatValues,
					this.isCategoryLevelsInRows(), m_chartGraphic.isPlotVisibleValuesOnly());

			// delete empty category levels.

			boolean emptyLevel;
			Array valArray;

			// Levels are checked from the last one back to the first, so deleting one does not
			// shift the indexes still to be checked.
			int numberOfAxisLevels = arrayValues.getSize();

			while (numberOfAxisLevels-- > 0) {

				// Keeps at least one level: with three all-empty levels, levels 2 and 1 are
				// deleted and the loop stops with level 0 left.
				if (arrayValues.getSize() <= 1) { // don't allow empty array
					break;
				}
				emptyLevel = true;
				valArray = (Array) arrayValues.getObject(numberOfAxisLevels);
				// Only the first maxCatValues entries of a level are checked, the number of labels
				// the chart displays.
				int numberOfValue = maxCatValues;

				while (numberOfValue-- > 0) {

					value = (Value) valArray.getObject(numberOfValue);
					if ((value != null) && (!value.isEmpty())) {
						// level is not empty
						emptyLevel = false;
						break;
					}
				}
				if (emptyLevel) {
					assert actraceSimple("FcChartRangeData deleting null level of " +
                            "axis labels");
					arrayValues.delete(numberOfAxisLevels,1);
				}
			}
		} else {
			// An empty category value makes every position take getDefaultValue(index) instead of
			// a data point.
			boolean emptyCategory = calcValue.isEmpty();

			// single level
			setArrayOfArrays(arrayValues, Value.class, 1);
			Array level = (Array) arrayValues.getObject(0);
			level.setSize(maxCatValues, true);

			// use default category values if there are no categories
			while (maxCatValues-- > 0) {
				// The loop runs from the highest index down to 0 and writes into the array already
				// sized to maxCatValues.
				value = emptyCategory ? this.getDefaultValue(maxCatValues)
						: calcValue.getDataPoint(maxCatValues,
								m_chartGraphic.isPlotVisibleValuesOnly(), false);
				level.setObject(maxCatValues, value);
			}
		}
	}

	/**
	 * Axis 0 gives the x title and axis 2 the z title; any other axis reads y title index, and
	 * getYAxisTitle grows the list when index is past its end.
	 */
	public Value getAxisTitleValue(short axis, int index) {
		Value value;
		switch (axis) {
		case 0:
			value = this.m_xAxisTitle.getDataPoint(0);
			break;
		case 2:
			value = m_zAxisTitle.getDataPoint(0);
			break;
		default:
			CalcData title = this.getYAxisTitle(index);
			value = title.getDataPoint(0);
			break;
		}
		return value;
	}

	/**
	 * Passing calcIndex 1 reads slot 2 (x values or categories) of the series, and
	 * getDataPointValue returns a default value when that slot has no formula.
	 */
	public Value getDataPointValue(int index, int valueIndex,
			int calcIndex) {
		SeriesData seriesData = this.getSeriesData(index);

		// calc data index 0 holds the series name, so value indexes start at 1
		return seriesData.getDataPointValue(valueIndex, ++calcIndex);
	}

	/**
	 * The data point count of a series is the count of its y values in slot 1.
	 */
	public int getDataPointCount(int index) {
		SeriesData seriesData = this.getSeriesData(index);
		return seriesData.getDataPointCount(1); // using Y datapoints
	}

	public int getSeriesCount() {
		return m_series.getSize();
	}

	public Value getSeriesNameValue(int serIndex) {
		return this.getSeriesData(serIndex).getNameValue();
	}

	public Value getTitleValue() {
		Value value = m_mainTitle.getDataPoint(0);
		return value;
	}

	/**
	 * A series is visible unless the plot shows visible values only and the first y data point is
	 * hidden.
	 */
	public boolean isDataSeriesVisible(int index) {
		return this.getSeriesData(index).isDataVisible();
	}

	/**
	 * Fills the chart with demo data: series count, optional categories, one repeated series name,
	 * and random y, x and size values between minRangeValue and maxRangeValue inclusive.
	 */
	public void randomizeData(int seriesCount, int dataPointCount,
			int minRangeValue, int maxRangeValue, int seriesNameLength,
			int category) throws InvalidArgumentException {
		if (seriesNameLength < 0 || seriesNameLength > NAME_LENGTH_LIMIT) {
			throw new InvalidArgumentException(InvalidArgumentException.eArgumentOutOfBounds);
		}
		
		// Computed before any change, from the same tests that checkUsesCategories,
		// checkUsesXValues and checkUsesSizeValues make, which is why their InvalidStateException
		// catches below only assert.
		boolean bCategoriesUsed = !isXValueScale();
		boolean bSizeValuesUsed = this.usesSizeValues();
		
		this.setSeriesCount(seriesCount);
		
		if (bCategoriesUsed) {
			try {
				final String format = Resources.getResources(this.getGroup()).getString(1073741948);
				// category is the length of each label and dataPointCount the number of labels;
				// with a format "ab", length 5 and count 3 the formula is
				// {"ababa","ababa","ababa"}.
				this.setCategoryFormula(this.getStringList(format, category, dataPointCount));
			} catch (InvalidStateException e) {
				assert false : "We checked for invalid state before calling";
			}
		}

		final String seriesNameFormat = Resources.getResources(this.getGroup()).getString(1073741947);
		// Built once with no quotes and the same string is given to every series.
		final String seriesName = getString(seriesNameFormat, seriesNameLength, false);
		for (int current = 0; current < seriesCount; current++) {
			this.setSeriesName(current, seriesName);
			this.setSeriesYValueFormula(current, this.getRandomNumberList(minRangeValue, maxRangeValue, dataPointCount));
			if (!bCategoriesUsed){
				try {
					this.setSeriesXValueFormula(current, getRandomNumberList(minRangeValue, maxRangeValue, dataPointCount));
				} catch (InvalidStateException e) {
					assert false : "We checked for invalid state before calling";
				}
			}
			if (bSizeValuesUsed) {
				try {
					this.setSeriesSizeValueFormula(current, getRandomNumberList(minRangeValue, maxRangeValue, dataPointCount));
				} catch (InvalidStateException e) {
					assert false : "We checked for invalid state before calling";
				}
			}
		}
	}
	
	/* 
	 * Builds a list of count generated items in the form {item1,item2,...}.
	 */
	private String generateList(ListItemGenerator generator, int count, int approximateItemLength) {
		// Reserves room for each item plus a comma and the two braces; a count of 0 gives "{}",
		// and items "12", "7" and "40" give "{12,7,40}".
		assert count >= 0 && approximateItemLength > 0;
		StringBuilder result = new StringBuilder((approximateItemLength + 1) * count + 2);
		result.append("{");
		for (int i = 0; i < count; i++) {
			result.append(generator.generate());
			if (i < count - 1) {
				result.append(',');
			}
		}
		result.append('}');
		return result.toString();
	}
	
	/**
	 * Each item is drawn anew, so the list holds count independent random integers from min to
	 * max.
	 */
	private String getRandomNumberList(final int min, final int max, int count) {
		// 6 is the expected item length used to size the buffer
		assert min <= max && count > 0;
		return generateList(new ListItemGenerator() {
				
				public String generate() {
					return getRandomIntString(min, max);
				}
			}, count, 6);
	}

	private String getStringList(final String value, int maxLength, int count) {
		assert maxLength > 0 && count > 0 && value != null && value.length() > 0;
		final String genString = getString(value, maxLength, true);
		return generateList(new ListItemGenerator() {
					
				public String generate() {
					return genString;
				}
			}, count, maxLength);
	}
	
	/**
	 * Repeats value until maxLength characters are reached, cutting the last copy short, and
	 * optionally wraps the result in double quotes. A positive maxLength needs a non-empty value,
	 * because the loop only moves forward by appending characters of value.
	 */
	private String getString(String value, int maxLength, boolean addQuotes) {
		StringBuilder buf = new StringBuilder(addQuotes ? maxLength : maxLength + 2); 
		while (buf.length() < maxLength) {
			if (buf.length() + value.length() < maxLength) {
				buf.append(value);
			} else {
				buf.append(value.substring(0, maxLength - buf.length()));
			}
		}
		if (addQuotes) {
			buf.insert(0, '\"');
			buf.append('\"');
		}
		return buf.toString();
	}
	
	/*
	 * Returns a random string of an integer value between min and max, inclusive
	 * Requires max >= min 
	 */
	private String getRandomIntString(int min, int max) {
		assert min <= max;
		// nextInt(max - min + 1) yields 0 to max - min; for min 10 and max 15 it yields 0 to 5, so
		// the result is 10 to 15.
		return Integer.toString(m_rand.nextInt(max - min + 1) + min);
	}

	/*
	 * Delete specified axis title
	 */
	public void deleteAxisTitle(short axis, int index) {
		// Passing null through setAxisTitle removes the title; any failure is logged only when
		// assertions are enabled.
		try {
			this.setAxisTitle(axis, index, null);
		} catch (Exception e) {
			assert logExceptionAndAssert(e);
		}
	}

	/*
	 * Delete all CalcData for specified series
	 */
	public void deleteSeries(int index) {

		// Default names depend on the series index, so every default name is emptied before the
		// removal; the next recalc with recalcDefaultName then fills the name for each series' new
		// index.
		int seriesCount = this.getSeriesCount();
		for (int loop = 0; loop < seriesCount; loop++) {

			// clear default names so they are regenerated on recalc
			SeriesData seriesData = this.getSeriesData(loop);
			if (seriesData.isDefaultName(loop)) {
				CalcValue val = seriesData.getCalcValue(0);
				val.setEmpty();
			}
		}
		// No index check is made here; removeSeries checks the index before calling in.
		m_series.delete(index, 1);

		m_series.shrink();

		plot().removeSeriesFromID(index);
		assert dumpSeriesFormulas();
		this.invalidate();

	}

	/*
	 * Delete Main Title
	 */
	public void deleteTitle() {
		try {
			this.setTitle(null);
		} catch (Exception e) {
			assert logExceptionAndAssert(e);
		}
	}

	/**
	 * Does nothing unless invalidate or sharedCopy set the flag. It re-parses the link range when
	 * its region changed, then recalculates all titles and series with default names filled.
	 */
	public void validateData() {
		if (m_bNeedsValidated) {
			if (this.isLinkRangeFormula()) {
				// Check to see if the linkrange has changed and
				// reset the series data if so.

				Region regionOld = new Region();
				Region regionNew = new Region();

				// region before recalculation
				m_linkRange.m_calcValue.getRegion(regionOld);

				// region after recalculation
				m_linkRange.recalc();
				// The region read before recalc is the one from the last evaluation, which
				// setLinkRangeAsFormula set when the link was made.
				m_linkRange.m_calcValue.getRegion(regionNew);

				if (!regionOld.equals(regionNew)) {
					assert actraceSimple("FcChartRangeData.validateData parsing new linkrange region.");

					// it changed, so parse the new region into series data
					if (!this.parseRegion(regionNew.m_sheet, regionNew, false)) {

						// parseRegion returns false only for a region with no areas, and then
						// every series is dropped.
						m_series.setSize(0,false);
					}
				}
			}

			// true makes empty names take the default name and re-checks the data type of slot 2.
			this.recalcFormulas(true);
			m_bNeedsValidated = false;
		}
	}

	/**
	 * With two y axes, axis 0 and index 1 falls through to the y case and returns y title 1, while
	 * axis 0 and index 2 throws.
	 */
	CalcData checkAxisTitle(short axis, int index) throws InvalidArgumentException {
		// non-zero indexes of the x and z axes fall through to the y axis check
		switch (axis) {
		case 0:
			if (index == 0) {
				return m_xAxisTitle;
			}
		case 2:
			if (index == 0) {
				return m_zAxisTitle;
			}
		case 1:
			if (index >= 0 && index < plot().getYAxisCount()) {
				return this.getYAxisTitle(index);
			}
			break;
		default:
			break;
		}
		throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
	}

	/*
	 * Wraps a CalcValue together with the formula it is evaluated from.
	 */
	class CalcData extends Obj implements CalcFormulaContainer {

		/**
		 * Result of the last evaluation, or static text when there is no formula; setFormula
		 * empties it until the next recalc.
		 */
		CalcValue m_calcValue;

		/**
		 * Null means the value is plain text or empty.
		 */
		CalcFormula m_calcFormula;

		/**
		 * 1 or 3; checkDataType sets 3 when a formula value holds text, and RWDataSourceImpl maps
		 * 1 to numeric and 3 to text.
		 */
		short m_sDataType;

		/**
		 * Takes a fresh value from the outer instance's calc engine, so each CalcData belongs to
		 * one ChartGraphicRangeData.
		 */
		private CalcData() {
			m_calcValue = ChartGraphicRangeData.this.calcEngine().getValue();

			m_sDataType = 1;
		}

		/**
		 * Binds the new CalcData to the copy of the outer instance taken from getDstCopy, not to
		 * the source.
		 */
		public Mutable newInstance(com.f1j.util.CopyInfo info) {

			return ((ChartGraphicRangeData) ChartGraphicRangeData.this
					.getDstCopy(info)).new CalcData();
		}

		/**
		 * Clones the formula with the same copy info when there is one and copies the value, so
		 * source and copy share neither object.
		 */
		public void copy(Const objSrc, com.f1j.util.CopyInfo info) {

			CalcData objSrcCalcData = (CalcData) objSrc;

			m_calcFormula = objSrcCalcData.isFormula() ? objSrcCalcData.m_calcFormula
					.clone((CopyInfo) info)
					: null;
			m_calcValue.copy(objSrcCalcData.m_calcValue);

		}

		/**
		 * Creates a sheet-level defined name for the area and makes this CalcData refer to it. For
		 * sheet "Data" and formulaName "Values", where "Data!Chart1_Values" exists, it defines
		 * "Data!Chart2_Values" and stores the formula 'Data'!Chart2_Values.
		 */
		void createReportRangeLink(TArea area, String formulaName,
				boolean absoluteFormula) throws F1Exception {

			SheetImpl sheet = ChartGraphicRangeData.this.sheet();

			// formatRange fills the shared global buffer, so the text is turned into a String
			// before any other code reuses that buffer.
			String formula = formatRange(sheet, area,
					absoluteFormula).toString();
			int counter = 1;
			String nameStr, definedName, sheetName;
			sheetName = sheet.getName();
			// find an unused defined name
			do {
				// The counter starts at 1 and goes up until findDefinedName finds no name with
				// that number.
				nameStr = "!Chart" + (counter++) + '_' + formulaName;
				definedName = sheetName + nameStr;
			} while (ChartGraphicRangeData.this.book().findDefinedName(definedName) != null);

			String quotedName = '\'' + sheetName + '\'' + nameStr;
			ChartGraphicRangeData.this.book().setDefinedName(definedName, formula, sheet,
					0, 0, (short) 4096);
			setValueAsFormula(quotedName, ChartGraphicRangeData.this.getGroup().getBasicLocaleInfo(
					536870912), false, false, false);

		}

		/**
		 * Resets the type to 1 and turns it to 3 as soon as one examined data point is text;
		 * values without a formula always end as 1.
		 */
		private void checkDataType() {

			m_sDataType = 1;

			if (this.isFormula()) {
				// Only the first min(maximum allowed, actual count) points are examined; a count
				// of 500 with a maximum of 300 checks 300 points.
				int lastValue = Math.min(ChartGraphicRangeData.this.chart()
						.getMaxDataPointCountAllowed(), this
						.getDataPointCount());

				for (int i = 0; i < lastValue; i++) {
					Value value = this.getDataPoint(i);

					if ((value != null) && (value.isText())) {
						m_sDataType = 3;
						break;
					}
				}
			}

		}

		private Value getDataPoint(int index) {
			return this.getDataPoint(index, m_chartGraphic.isPlotVisibleValuesOnly());
		}

		private Value getDataPoint(int index, boolean bVisibleValuesOnly) {
			return m_calcValue.getDataPoint(index, bVisibleValuesOnly, false);
		}

		/**
		 * Counts with the plot's visible-values-only setting, so hidden cells may be left out of
		 * the count.
		 */
		int getDataPointCount() {
			return m_calcValue.getDataPointCount(m_chartGraphic.isPlotVisibleValuesOnly(), false);
		}

		/**
		 * A formula is unparsed in the group's default locale and prefixed with '='; otherwise the
		 * value's text is returned.
		 */
		private String getValueAsEntry() {
			String entry;
			if (this.isFormula()) {
				CharBuffer formula = ChartGraphicRangeData.this.unparse(m_calcFormula, ChartGraphicRangeData.this
						.getGroup().getBasicLocaleInfo());

				formula.insert('=', 0);
				entry = formula.toString();
			} else {
				entry = this.getValueAsText();
			}
			return entry;
		}

		/**
		 * Returns null when there is no formula, which callers such as getValueAsFormulaOrText use
		 * to fall back to text.
		 */
		private String getValueAsFormula(BasicLocaleInfo basicLocaleInfo) {
			CharBuffer formula = ChartGraphicRangeData.this.unparse(m_calcFormula, basicLocaleInfo);

			return formula == null ? null : formula.toString();
		}

		private String getValueAsFormulaOrText(
				BasicLocaleInfo basicLocaleInfo) {
			String value = this.getValueAsFormula(basicLocaleInfo);
			if (value == null) {
				value = this.getValueAsText();
			}

			return value;
		}

		private String getValueAsText() {
			CharBuffer buff = new CharBuffer();
			m_calcValue.getText(buff);

			return buff.toString();
		}

		private boolean isDataPointVisible(int index) {
			return m_calcValue.isDataPointVisible(index);
		}

		boolean isFormula() {

			return (m_calcFormula != null);
		}

		/**
		 * A formula is evaluated again; static text is kept; any other value without a formula is
		 * emptied.
		 */
		private void recalc() {
			if (this.isFormula()) {

				m_calcValue.copy(ChartGraphicRangeData.this.evaluate(m_calcFormula));
			} else if (!m_calcValue.isText()) { // Leave static text
				m_calcValue.setEmpty();
			}
		}

		void setFormula(CalcFormula formula) {

			this.m_calcFormula = formula;

			// The value is not evaluated here; it is cleared and
			// filled again on the next recalc.
			m_calcValue.setEmpty();
		}

		/**
		 * "=B1" becomes a formula with no region allowed; "Sales" clears any formula and is stored
		 * as text, and an empty value leaves the slot empty.
		 */
		private void setValueAsEntry(String value)
				throws InvalidArgumentException {
			// value "=" + formula or text

			Group group = ChartGraphicRangeData.this.getGroup();
			StringParser parser = group.getStringParser(value);
			try {
				if (parser.clipChar((short) '=')) {

					String formula = parser.toString();
					this.setValueAsFormula(formula, ChartGraphicRangeData.this.getGroup().getBasicLocaleInfo(),
							false, false, true);

				} else {
					// no formula, just simple text
					this.setFormula(null);

					if (value.length() > 0) {
						this.setValueAsText(value);
					}
				}
			} finally {
				group.release(parser);
			}
		}

		/**
		 * The '=' is optional: "A1:A5" and "=A1:A5" give the same formula, and text is never
		 * stored.
		 */
		private void setValueAsEntry(String value, boolean isRangeOfSeries,
				boolean oneTimeOnly, boolean isRefRange)
				throws InvalidArgumentException {
			// value "=" + formula

			Group group = ChartGraphicRangeData.this.getGroup();
			StringParser parser = group.getStringParser(value);
			try {
				parser.clipChar((short) '=');
				String formula = parser.toString();
				this
						.setValueAsFormula(formula,
								ChartGraphicRangeData.this.getGroup().getBasicLocaleInfo(),
								isRangeOfSeries, oneTimeOnly, isRefRange);
			} finally {
				group.release(parser);
			}

		}

		/**
		 * Parses s, evaluates it and checks the kind of result against the flags before storing
		 * it. With isRangeOfSeries, as for y values, a region of two single-level ranges passes;
		 * without it, as for axis titles, the same region throws eGeneric.
		 */
		private void setValueAsFormula(String s,
				BasicLocaleInfo basicLocaleInfo, boolean isRangeOfSeries,
				boolean oneTimeOnly, boolean isRefRange)
				throws InvalidArgumentException {

			CalcFormula formula = ChartGraphicRangeData.this.parse(s, basicLocaleInfo);

			// An unparseable string is allowed only when isRefRange is set; the slot is then
			// cleared by setFormula(null).
			if (formula == null) {
				if (!isRefRange) {
					throw new InvalidArgumentException(InvalidArgumentException.eBadFormula);
				}
			} else {
				boolean isValid;
				CalcValue calcValue = ChartGraphicRangeData.this.evaluate(formula);

				// A result on a chart sheet is always refused, whatever its shape.
				if (calcValue.getSheet() != null
						&& calcValue.getSheet().isChartSheet()) {
					isValid = false;

				} else if (calcValue.isCell()) {
					// valid single cell
					isValid = true;
				} else if (calcValue.isArea()) {
					// valid single range
					isValid = oneTimeOnly
							|| !calcValue.isMultipleLevels(
									m_chartGraphic.isPlotVisibleValuesOnly());

				} else if (calcValue.isRegion()) {
					// valid region
					isValid = isRangeOfSeries
							&& (oneTimeOnly
									|| !calcValue
											.isMultipleLevels(
													m_chartGraphic.isPlotVisibleValuesOnly()));

				} else if (calcValue.isEitherArray()) {
					isValid = (!calcValue.getEitherArray()
							.isMultipleLevels());

				} else {
					// Other results pass only when they are errors and the locale info carries the
					// format code 1073741828, the code RWDataSourceImpl requests.
					isValid = calcValue.isError()
							&& (basicLocaleInfo.m_lcidFormat == 1073741828);
				}
				assert (calcValue.getSheet() != null) || actraceSimple("FcChart CalcValue has null sheet");
				// A numeric result reports eBadFormula and anything else eGeneric.
				if (!isValid) {
					throw new InvalidArgumentException(
							(calcValue.isNumber()) ? InvalidArgumentException.eBadFormula
									: InvalidArgumentException.eGeneric);
				}
			}
			this.setFormula(formula);
		}

		/**
		 * Any Throwable from parsing or validation is caught and turns into no formula, so "Sales
		 * 2" that fails to parse is stored as text.
		 */
		private void setValueAsFormulaOrText(String value,
				BasicLocaleInfo basicLocaleInfo)
				throws InvalidArgumentException {
			// try to parse formula first
			try {
				this.setValueAsFormula(value, basicLocaleInfo, false, false,
						true);
			} catch (Throwable e) {
				this.setFormula(null);
			}
			// else text
			if (m_calcFormula == null) {
				if ((value != null) && (value.length() > 0))
					this.setValueAsText(value);
			}
		}

		// Just store the text as the value

		void setValueAsText(String value) {
			// The formula is cleared first so recalc keeps this text instead of overwriting it.
			m_calcFormula = null;
			m_calcValue.setText(value);
		}

		// ***************************************************
		// CalcFormulaContainer methods for CalcData

		public CalcFormula getFormula() {

			return m_calcFormula;

		}

		public SheetImpl getSheet() {

			return ChartGraphicRangeData.this.sheet();

		}

		/**
		 * Exchanges the formula without touching the value, so a recalc is needed before the value
		 * matches.
		 */
		public CalcFormula swapFormula(CalcFormula formula) {

			CalcFormula oldFormula = m_calcFormula;
			m_calcFormula = formula;

			return oldFormula;

		}

		/**
		 * Change counts are not tracked here, and setLastChangeCount ignores what it is given.
		 */
		public final boolean hasChangeCount() {

			return false;

		}

		public void setLastChangeCount(int changeCount) {

		}

	} // class CalcData

	/*
	 * class SeriesData holds one CalcData per series value:
	 * 0 = name, 1 = y values, 2 = x values or categories, 3 = size values.
	 */
	class SeriesData extends Obj {
		/**
		 * Always four slots: 0 name, 1 y values, 2 x values or categories, 3 size values.
		 */
		private Array m_calcData = new Array(CalcData.class);

		private SeriesData() {
			// Set the initial size and init elements
			m_calcData.setSize(4, true);

			for (int loopCount = 0; loopCount < 4; loopCount++) {
				m_calcData.setObject(loopCount, new CalcData());
			}
		}

		public Mutable newInstance(com.f1j.util.CopyInfo info) {
			// Instantiate a new member of the owning RangeData class
			return ((ChartGraphicRangeData) ChartGraphicRangeData.this
					.getDstCopy(info)).new SeriesData();
		}

		/**
		 * Copies into the four CalcData objects the constructor already made, slot by slot, so the
		 * slot order is kept.
		 */
		public void copy(Const objSrc, com.f1j.util.CopyInfo info) {
			SeriesData seriesSrc = (SeriesData) objSrc;
			// copy calcData, each element will copy itself
			for (int loopCount = 0; loopCount < this.getCalcDataCount(); loopCount++) {

				CalcData objSrcCalcData = seriesSrc.getCalcData(loopCount);
				CalcData calcData = this.getCalcData(loopCount);

				calcData.copy(objSrcCalcData, info);
			}
		}

		private int getCalcDataCount() {
			return m_calcData.getSize();
		}

		CalcData getCalcData(int calcIndex) {
			return (CalcData) m_calcData.getObject(calcIndex);
		}

		CalcFormula getCalcFormula(int calcIndex) {
			return this.getCalcData(calcIndex).m_calcFormula;
		}

		private CalcValue getCalcValue(int calcIndex) {
			return this.getCalcData(calcIndex).m_calcValue;
		}

		/**
		 * Values from slot data are used only when the slot has a formula and is not text typed;
		 * text categories therefore give default values by index.
		 */
		Value getDataPointValue(int valIndex, int calcIndex) {
			Value ret = null;
			CalcData calcData = this.getCalcData(calcIndex);
			if ((calcData.m_calcFormula != null)
					&& (calcData.m_sDataType != 3)) {
				ret = calcData.getDataPoint(valIndex);
			} else { // use default
				ret = ChartGraphicRangeData.this.getDefaultValue(valIndex);
			}
			return ret;
		}

		Value getNameValue() {
			int calcIndex = 0;
			// The name is read with visible-values-only off, so a name in a hidden cell is still
			// shown.
			return this.getCalcData(calcIndex).getDataPoint(0, false);
		}

		int getDataPointCount(int calcIndex) {
			return this.getCalcData(calcIndex).getDataPointCount();
		}

		/**
		 * Visibility follows the first y value only, and only while the plot shows visible values
		 * only.
		 */
		boolean isDataVisible() {
			return (!ChartGraphicRangeData.this.m_chartGraphic.isPlotVisibleValuesOnly())
					|| this.getCalcData(1).isDataPointVisible(0);
		}

		private CharBuffer getDefaultName(int serIndex) {
			return ChartGraphicRangeData.this.chart().getDefaultSeriesName(serIndex);
		}

		/**
		 * Returns null when the name has no formula and its text equals the default name for
		 * serIndex, so callers cannot tell a default name from a typed one that matches it.
		 */
		private String getNameAsEntry(int serIndex) {
			CalcData calcName = this.getCalcData(0);
			String entry = calcName.getValueAsEntry();

			// return the default name as null, or series name
			// formula or text in a string
			if (!calcName.isFormula() && this.isDefaultName(serIndex)) {
				entry = null;
			}

			return entry;
		}

		private String getNameAsFormulaOrText(int index,
				BasicLocaleInfo basicLocaleInfo) {
			CalcData calcName = this.getCalcData(0);
			String valueAs = calcName.getValueAsFormula(basicLocaleInfo);

			// return the default name as null, or series name
			// formula or text in a string
			if (valueAs == null) {
				// we didn't receive a formula.

				if (!this.isDefaultName(index)) {
					// series name is not default

					valueAs = this.getNameAsText();
				}
			}
			return valueAs;
		}

		String getNameAsText() {
			CalcData calcName = this.getCalcData(0);
			return calcName.getValueAsText();
		}

		/**
		 * Compares with the chart's default name for serIndex, so the same text may count as
		 * default at one index and not at another.
		 */
		boolean isDefaultName(int serIndex) {
			String strName = this.getNameAsText();
			CharBuffer defaultName = this.getDefaultName(serIndex);

			return strName.equals(defaultName.toString());
		}

		/**
		 * Runs after each slot's recalc so a name emptied by recalc or deleteSeries gets the
		 * default for the current index; slot 2 is re-typed only in this mode.
		 */
		private void recalc(boolean recalcDefaultName, int serIndex) {
			for (short i = 0; (i < this.getCalcDataCount()); i++) {
				CalcData calcData = this.getCalcData(i);
				calcData.recalc();

				if (recalcDefaultName) {
					if (i == 0) {
						CalcValue calcVal = calcData.m_calcValue;
						if (calcVal.isEmpty()) {
							calcVal.setValue(this.getDefaultName(serIndex));
						}
					} else if (i == 2) {
						calcData.checkDataType();
					}
				}
			}
		}

		void setCalcFormula(int calcIndex, CalcFormula formula) {

			this.getCalcData(calcIndex).setFormula(formula);
		}

		void setNameAsText(String s) {
			this.getCalcData(0).setValueAsText(s);
		}
	} // class SeriesData
	
	/**
	 * Supplies one list item per call to generateList.
	 */
	private interface ListItemGenerator {
		String generate();
	}

	// Private RangeData Methods
	private void checkAxisTitleOrientation(short axis, int index) {

		// For a vertical axis whose title is not visible, set a fixed
		// title text orientation.
		AxisImpl axisImpl = this.plot().getAxisImpl(axis, index);

		// Only a vertical axis with a hidden title is changed: auto orientation is turned off and
		// the orientation type is set to 2.
		if (axisImpl.isVertical()) {
			if (!axisImpl.m_title.isVisible()) {
				MFTextStyle textStyle = axisImpl.m_title.m_textStyle;

				textStyle.setOrientationAuto(false);
				textStyle.setOrientationType(2);
			}
		}

	}

	private SeriesData checkSeriesData(int index)
			throws InvalidArgumentException {
		this.checkValidSeries(index);
		return this.getSeriesData(index);
	}

	/**
	 * Categories and x values exclude each other: both checks test isXValueScale with opposite
	 * results.
	 */
	private void checkUsesCategories() throws InvalidStateException {
		if (this.isXValueScale()) {
			throw new InvalidStateException();
		}
	}

	private void checkUsesSizeValues() throws InvalidStateException {
		if (!this.usesSizeValues()) {
			throw new InvalidStateException();
		}
	}

	private void checkUsesXValues() throws InvalidStateException {
		if (!this.isXValueScale()) {
			throw new InvalidStateException();
		}
	}

	private void checkValidSeries(int index) throws InvalidArgumentException {
		if (index < 0 || index >= this.getSeriesCount()) {
			throw new InvalidArgumentException(
					InvalidArgumentException.eGeneric);
		}
	}

	/*
	 * If the selection lies within a report range, the chart is linked to
	 * that report range; otherwise the selected region is parsed into
	 * series data.
	 */
	void parseSelection(Selection sel) {
		ReportRangeImpl reportRange;
		// In report design mode a selection inside a report range links the chart to that range
		// instead of building series from cells.
		reportRange = this.checkForReportRange(sel);

		if (reportRange != null) {
			// link to report range
			ChartGraphicReportData reportData = this.createReportData();
			reportData.setReportRange(reportRange);
			reportData.parseReportRange(sel);
		} else {

			// Parse the selected region
			this.parseRegion(sheet(), sel, true);
		}

		this.invalidate();
	}

	/*
	 * Returns the report range containing the selection, if any
	 */
	private ReportRangeImpl checkForReportRange(AbstractRegion sel) {
		// Outside report design mode nothing is searched; otherwise the first report range that
		// contains the selection is returned.
		if (this.book().isReportModeDesign()) {
			SheetImpl sheet = this.sheet();
			int numRanges = sheet.m_reportRangeCollection.getSize();
			for (int i = 0; i < numRanges; i++) {
				DataRange reportNext = sheet.m_reportRangeCollection.getDataRange(i);
				if (reportNext.isReportRange()
						&& reportNext.getRange().contains(sel))
					return (ReportRangeImpl) reportNext;
			}
		}
		return null;
	}

	/**
	 * Creates the report data once and hands back the same object on later calls.
	 */
	ChartGraphicReportData createReportData() {
		if (!this.isReportData()) {
			m_reportData = new ChartGraphicReportData(this);
		}
		return m_reportData;
	}

	/**
	 * Once report data exists it replaces the base data source for all readers.
	 */
	DataSource getDataSource() {
		return this.isReportData() ? (DataSource) m_reportData : super
				.getDataSource();
	}

	private final boolean isReportData() {
		return m_reportData != null;
	}

	boolean isReportDataWithReportRange() {
		return this.isReportData() && m_reportData.hasReportRange();
	}

	/*
	 * Formats the area into the shared global character buffer.
	 */
	private CharBuffer formatRange(SheetImpl sheet, TArea area,
			boolean absoluteFormula) {
		// The returned buffer is shared, so callers must use it before any other code fills the
		// global buffer again.
		CharBuffer buff = this.getGlobalBuffer();

		Helpers.formatArea(sheet, area.getRow1(), area.getCol1(),
				area.getRow2(), area.getCol2(), true, true, true, true,
				absoluteFormula, buff);

		return buff;
	}

	CalcFormula range2Formula(SheetImpl sheetImpl, TArea area) {
		return this.calcEngine().areaToFormula(sheetImpl, sheetImpl.m_book,
				area);
	}

	/**
	 * Returns null when the engine throws; the exception is logged only when assertions are
	 * enabled.
	 */
	CalcFormula region2Formula(SheetImpl sheetImpl, Region region) {
		CalcFormula formula = null;

		try {
			formula = this.calcEngine().regionToFormula(sheetImpl,
					sheetImpl.m_book, region);
		} catch (Throwable e) {
			assert logExceptionAndAssert(e);
		}
		return formula;
	}

	/*
	 * Compares two calc values on the same sheet according to kind:
	 * equal data point counts, or the first starting one row above or one
	 * column left of the second. Values on different sheets never match.
	 */
	private boolean compare(CalcValue calc1, CalcValue calc2, short kind) {

		// Sheets are compared by reference, so values on different sheets never match in any kind.
		if (calc1.getSheet() != calc2.getSheet()) {
			return false;
		}

		switch (kind) {

		// Compares data point counts, not shapes: B2:B5 and B2:E2 both count 4 and match.
		case eCompareSize:
			return calc1.getDataPointCount(m_chartGraphic.isPlotVisibleValuesOnly(),
					false) == calc2.getDataPointCount(m_chartGraphic.isPlotVisibleValuesOnly(),false);
		// calc1 starting at row 4, column 2 and calc2 starting at row 5, column 2 gives true.
		case eCompareTop:
			// check that the first starts one row above the second
			return (calc1.getRow1() == (calc2.getRow1() - 1))
					&& (calc1.getCol1() == calc2.getCol1());
		case eCompareLeft:
			// check that the first starts one column left of the second
			return (calc1.getCol1() == (calc2.getCol1() - 1))
					&& (calc1.getRow1() == calc2.getRow1());
		default:
			return false;
		}
	}

	SeriesData createSeriesData() {
		return this.new SeriesData();
	}

	/**
	 * Removes the null slots that makeSeriesData can leave when it writes past the end of the
	 * array.
	 */
	void deleteNullSeries(Reader reader) {
		assert reader != null;
		for (int index = 0; index < this.getSeriesCount(); index++) {
			if (this.getSeriesData(index) == null) {

				// Stepping the index back rechecks the element that moved into place, so [s0,
				// null, null, s3] becomes [s0, s3].
				m_series.delete(index--, 1);
			}
		}
	}

	/*
	 * dumpSeriesFormulas is a debug aid, only run inside assertions.
	 */
	private boolean dumpSeriesFormulas() {
		// The block runs only when assertions are enabled and then always returns true, so the
		// caller's assert never fails.
		assert new Debug.AssertBlock() {
			protected void run() {
				int seriesCount = getSeriesCount();
				for (int i = 0; i < seriesCount; i++) {
					SeriesData seriesData = getSeriesData(i);
					Debug.actraceSimple("Series index=" + i);
					int calcDataCount = seriesData.getCalcDataCount();
					for (int j = 0; j < calcDataCount; j++) {
						String type = null;
						switch (j) {
						case 0:
							type = "name";
							break;
						case 1:
							type = "y value";
							break;
						case 2:
							type = "x value";
							break;
						case 3:
							type = "size value";
							break;
						}

						String entry = seriesData.getCalcData(j)
								.getValueAsEntry();
						if (entry == null || entry.length() == 0) {
							entry = "none";
						}
						Debug.actraceSimpleIndent(type + ": " + entry);
					}
				}
			}
		}.result();
		return true;
	}

	/*
	 * returns the CalcData holding the category formula, which is stored in
	 * the first series.
	 */
	private CalcData getCategoryCalcData() {
		// Requires at least one series; getFirstSeriesData asserts this.
		return this.getFirstSeriesData().getCalcData(2);
	}

	SeriesData getFirstSeriesData() {
		assert this.getSeriesCount() > 0;
		return this.getSeriesData(0);
	}

	/*
	 * Returns the formula at the given index, counted in the same order as
	 * getFormulaCount.
	 */
	CalcFormula getFormula(int index) {
		// Order shared with getFormulaCount and getFormulaContainer: link range, main title, x
		// title, z title, y titles from last to first, then series from last to first with slots 3
		// down to 0. With a link range and two series holding y formulas only, index 0 is the link
		// range, 1 is series 1 and 2 is series 0.
		CalcFormula formula;
		CalcData calcData;

		int formulaLoop = 0;

		int seriesNo;

		// Check link range

		if (this.isLinkRangeFormula()) {
			if (formulaLoop++ == index) {
				return m_linkRange.m_calcFormula;
			}
		}

		// Check main title

		if (m_mainTitle.isFormula()) {
			if (formulaLoop++ == index) {
				return m_mainTitle.m_calcFormula;
			}
		}

		// Check X axis title

		if (m_xAxisTitle.isFormula()) {
			if (formulaLoop++ == index) {
				return m_xAxisTitle.m_calcFormula;
			}
		}

		// Check Z axis title

		if (m_zAxisTitle.isFormula()) {
			if (formulaLoop++ == index) {
				return m_zAxisTitle.m_calcFormula;
			}
		}

		// Check y axis titles

		seriesNo = m_yAxisTitles.getSize();
		while (seriesNo-- > 0) {

			calcData = this.getYAxisTitle(seriesNo);
			if (calcData.m_calcFormula != null) {
				if (formulaLoop++ == index) {

					return calcData.m_calcFormula;
				}

			}

		} // end y axis

		// Check series

		seriesNo = this.getSeriesCount();

		while (seriesNo-- > 0) {

			SeriesData seriesData = this.getSeriesData(seriesNo);

			int calcDataCount = seriesData.getCalcDataCount();
			while (calcDataCount-- > 0) {

				formula = seriesData.getCalcFormula(calcDataCount);
				if (formula != null) {

					if (formulaLoop++ == index) {

						return formula;
					}

				}
			}

		} // end of check series

		return null;
	}

	/*
	 * Returns the CalcFormulaContainer at the given index.
	 */
	CalcFormulaContainer getFormulaContainer(int index) {
		// Walks the same order as getFormula but returns the CalcData itself, so callers can swap
		// its formula.
		int formulaLoop = 0;

		int seriesNo;

		// Check link range

		if (this.isLinkRangeFormula()) {
			if (formulaLoop++ == index) {
				return m_linkRange;
			}
		}

		// Check main title

		if (m_mainTitle.isFormula()) {
			if (formulaLoop++ == index) {
				return m_mainTitle;
			}
		}

		// Check X axis title

		if (m_xAxisTitle.isFormula()) {
			if (formulaLoop++ == index) {
				return m_xAxisTitle;
			}
		}

		// Check Z axis title

		if (m_zAxisTitle.isFormula()) {
			if (formulaLoop++ == index) {
				return m_zAxisTitle;
			}
		}

		// Check y axis titles

		seriesNo = m_yAxisTitles.getSize();

		while (seriesNo-- > 0) {

			CalcData calcData = this.getYAxisTitle(seriesNo);
			if (calcData.isFormula()) {
				if (formulaLoop++ == index) {

					return calcData;
				}

			}

		} // end y axis

		// Check series

		seriesNo = this.getSeriesCount();

		while (seriesNo-- > 0) {

			SeriesData seriesData = this.getSeriesData(seriesNo);

			int calcDataCount = seriesData.getCalcDataCount();
			while (calcDataCount-- > 0) {

				CalcData calcData = seriesData.getCalcData(calcDataCount);
				if (calcData.isFormula()) {
					if (formulaLoop++ == index) {

						return calcData;
					}

				}
			}

		} // end of check series

		return null;
	}

	/*
	 * returns the number of formulas, matching getFormula
	 */
	int getFormulaCount() {
		// Must count exactly the entries getFormula and getFormulaContainer walk, or index-based
		// loops over them go out of step.
		int formulaLoop = 0;

		int seriesNo;

		// Check link range

		if (this.isLinkRangeFormula()) {
			formulaLoop++;
		}

		// Check main title

		if (m_mainTitle.isFormula()) {
			formulaLoop++;
		}

		// Check X axis title

		if (m_xAxisTitle.isFormula()) {
			formulaLoop++;
		}

		// Check Z axis title

		if (m_zAxisTitle.isFormula()) {
			formulaLoop++;
		}

		// Check y axis titles

		seriesNo = m_yAxisTitles.getSize();

		while (seriesNo-- > 0) {

			CalcData calcData = this.getYAxisTitle(seriesNo);
			if (calcData.isFormula()) {

				formulaLoop++;

			}

		} // end y axis

		// Check series

		seriesNo = this.getSeriesCount();

		while (seriesNo-- > 0) {
			SeriesData seriesData = this.getSeriesData(seriesNo);

			int calcDataCount = seriesData.getCalcDataCount();

			while (calcDataCount-- > 0) {
				if (seriesData.getCalcFormula(calcDataCount) != null) {
					formulaLoop++;
				}
			}
		} // end of check series

		return formulaLoop;

	}

	/**
	 * The '=' is added only to a non-empty formula; null is returned as is.
	 */
	private String getLinkRangeAsEntry() {
		String entry = this.getLinkRangeAsFormula(getGroup().getBasicLocaleInfo());

		if (entry != null && entry.length() > 0) {
			CharBuffer buff = new CharBuffer(entry);
			buff.insert('=', 0);
			entry = buff.toString();
		}

		return entry;

	}

	/*
	 * Returns the stored link range formula, or otherwise a range formula
	 * rebuilt from the series data; returns null when the series data does
	 * not form a single range. It is not an error to call this method on a
	 * chart without a link range.
	 */
	String getLinkRangeAsFormula(BasicLocaleInfo info) {
		// With no stored link, each series must follow the previous one. Series 0 with y B2:B5,
		// name B1 and categories A2:A5 and series 1 with C2:C5 and C1 grow the area from B2:B5 to
		// A2:B5, then A1:B5, then A1:C5, with series in columns.
		String formula = null;

		if (this.isLinkRangeFormula()) {
			formula = m_linkRange.getValueAsFormula(info);
		} else {
			this.validateData(); // Recalc/rebuild regions

			TArea area = new TArea();
			CalcValue fc = null;
			SheetImpl sheet = this.sheet();
			boolean seriesInRows = m_bSeriesInRows;

			for (int i = 0, seriesSize = this.getSeriesCount(); i < seriesSize; i++) {
				SeriesData seriesData = this.getSeriesData(i);

				// On an x value scale any x or size formula stops the rebuild, since only y values
				// and names are placed in the range.
				if (this.isXValueScale()
						&& ((seriesData.getCalcFormula(2) != null) || (seriesData
								.getCalcFormula(3) != null))) {
					return null;
				}

				CalcValue fc1 = seriesData.getCalcValue(1);

				// y values must be a cell or an area
				if (!fc1.isCell() && !fc1.isArea()) {
					return null;
				}

				if (i == 0) {
					// first series
					fc1.getArea(area);
					sheet = fc1.getSheet();

					// First guess at orientation: a single cell or a range at least as wide as it
					// is tall counts as a row, so B2:B5 starts as a column.
					seriesInRows = fc1.isCell() || fc1.getRowCount() <= fc1.getColCount();
					if (!this.isXValueScale()) {
						if (seriesData.getCalcFormula(2) != null) {
							CalcValue fc2 = seriesData.getCalcValue(2);
							if (!fc2.isCell() && !fc2.isArea()) {
								return null;
							}
							if (!this.compare(fc2, fc1, eCompareSize)) {
								return null;
							}
							// Categories must sit directly above or left of the first series'
							// values with the same count; the range then grows by that row or
							// column.
							if (this.compare(fc2, fc1, eCompareTop)) {
								// categories in the row above (series in rows)
								area.setRow1(area.getRow1() - 1);
								seriesInRows = true;
							} else if (this.compare(fc2, fc1, eCompareLeft)) {
								// categories in the column to the left (series in columns)
								area.setCol1(area.getCol1() - 1);
								seriesInRows = false;
							} else {
								return null;
							}
						}
					}
				} else {
					// all series but first
					if (!this.compare(fc, fc1, eCompareSize)) {
						return null;
					}

					// expand range to include this Series,
					// which must follow the previous series
					if (this.compare(fc, fc1, eCompareTop)) {
						// series in rows
						area.setRow2(area.getRow2() + 1);
						seriesInRows = true;
					} else if (this.compare(fc, fc1, eCompareLeft)) {
						// series in columns
						area.setCol2(area.getCol2() + 1);
						seriesInRows = false;
					} else {
						return null;
					}
				}
				if (seriesData.getCalcFormula(0) != null) {
					CalcValue fc0 = seriesData.getCalcValue(0);

					if (!fc0.isCell()) {
						return null;
					}

					if (this.compare(fc0, fc1, eCompareTop)) {
						// name above the values (series in columns)
						if (i == 0) {
							area.setRow1(area.getRow1() - 1);
						}
						seriesInRows = false;
					} else if (this.compare(fc0, fc1, eCompareLeft)) {
						// name left of the values (series in rows)
						if (i == 0) {
							area.setCol1(area.getCol1() - 1);
						}
						seriesInRows = true;
					} else {
						return null;
					}
				} else if (!seriesData.isDefaultName(i)) {
					return null;
				}
				fc = fc1;
			}
			// The orientation is stored only when every series fitted; early returns leave it
			// unchanged.
			m_bSeriesInRows = seriesInRows;
			CalcFormula tmpFormula = this.range2Formula(sheet, area);
			formula = this.unparse(tmpFormula,info).toString();
		}
		return formula;
	}

	Array getSeriesDataArray() {
		return m_series;
	}

	SeriesData getSeriesData(int index) {
		return (SeriesData) m_series.getObject(index);
	}

	/*
	 * returns the title of the given y axis, growing the title list as needed
	 */
	CalcData getYAxisTitle(int index) {
		// Asking for index 2 when the list holds one title grows it to three, creating titles 1
		// and 2.
		if (index >= m_yAxisTitles.getSize()) {
			this.setYAxisTitleCount(index + 1);
		}

		return (CalcData) m_yAxisTitles.getObject(index);
	}

	/*
	 * called from getAxisScaleCategoryValues() to determine the direction of
	 * multilevel axis labels, by counting the y value areas that are wider
	 * than tall against those that are taller than wide.
	 */
	private boolean isCategoryLevelsInRows() {
		// Each y area wider than tall counts toward columns, each taller than wide toward rows,
		// and square areas count for neither.
		int rowLabels = 0, colLabels = 0;

		int seriesSize = this.getSeriesCount();
		for (int i = 0; i < seriesSize; ++i) {
			SeriesData seriesData = this.getSeriesData(i);
			CalcValue calcValue = seriesData.getCalcValue(1);
			if (calcValue.isArea()) {
				int rows = calcValue.getRowCount();
				int cols = calcValue.getColCount();
				if (cols > rows) {
					++colLabels;
				} else if (rows > cols) {
					++rowLabels;
				}
			} else if (calcValue.isRegion()) {
				Region region = calcValue.getRegion();
				int numAreas2 = region.getAreaCount();
				for (int j = 0; j < numAreas2; j++) {
					TArea area = region.getArea(j);
					int rows = area.getNrRows();
					int cols = area.getNrCols();
					if (cols > rows) {
						++colLabels;
					} else if (rows > cols) {
						++rowLabels;
					}
				}
			}
		}
		// A tie, including the case with no areas at all, returns true.
		return (colLabels >= rowLabels);
	}

	/*
	 * a non-null cell is a label, unless it contains a number whose format
	 * type is other than 3 or 4.
	 */
	private boolean isLabel(Cell cell) {

		// Null cells are never labels; text is always a label; a number is a label only when its
		// format type is 3 or 4.
		boolean isLabel = false;

		if (cell != null) {
			isLabel = true;
			if (cell.isNumber()) {
				short dataType = cell.getValueFormat().getType();
				isLabel = (dataType == 3)
						|| (dataType == 4);
			}
		}
		return isLabel;
	}

	/*
	 * returns true if a link range formula is stored.
	 */
	private boolean isLinkRangeFormula() {
		return m_linkRange.isFormula();
	}

	/*
	 * This method is used when parsing assigned range regions - if a range is
	 * found that consists solely of labels then it will be interpreted as a
	 * category range and not a series range. Areas larger than the maximum
	 * data point count are always treated as labels.
	 */
	private boolean isRangeOfLabels(TArea area, Sheet sheet) {
		// An area wider or taller than the maximum allowed data point count is taken as labels
		// without reading cells.
		int cols = area.getNrCols();
		int rows = area.getNrRows();
		if (cols > this.chart().getMaxDataPointCountAllowed()
				|| rows > this.chart().getMaxDataPointCountAllowed()) {
			return true;
		}

		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				if (!this.isLabel(sheet.getCell(area.getRow1() + row, area
						.getCol1()
						+ col))) {
					return false;
				}
			}
		}
		return true;
	}

	CalcValue evaluate(CalcFormula formula) {
		// Every formula is evaluated on this chart's sheet at row 0, column 0.
		return this.calcEngine().evaluate(formula, this.sheet(),0,0,false);
	}

	/*
	 * returns the parsed formula for the string passed in.
	 */
	private CalcFormula parse(String s, BasicLocaleInfo basicLocaleInfo)
			throws InvalidArgumentException {
			// 4194304 is added to the option bits only when the locale info carries the format
			// code 1073741828.
			return this.calcEngine().parse(
			s, this.book(), this.sheet(), 0, 0, 0x310000
					| ((basicLocaleInfo.m_lcidFormat == 1073741828) ? 4194304
							: 0), null, basicLocaleInfo);
	}

	/*
	 * parseRegion replaces the series data with series parsed from each
	 * area of the region
	 */
	private boolean parseRegion(SheetImpl sheet, AbstractRegion region,
			boolean rootRange) {
		// A region with no areas returns false and leaves the series untouched; otherwise all
		// series are rebuilt and true is returned.
		boolean foundSeries = false;
		int areaCount = region.getAreaCount();
		if (areaCount > 0) {
			this.book().checkRecalc();
			// parseRange appends, so the old series must be removed first.
			m_series.setSize(0,false); // delete Series data
			for (int i = 0; i < areaCount; i++) {
				this.parseRange(sheet, region.getAreaConst(i),
						i == 0, rootRange);
			}
			// Values are evaluated here because compare and the label test below read them.
			this.recalcFormulas(false);
			
			// Check for a series that should be used as categories

			if (!this.isXValueScale()
					&& (this.getFirstSeriesData().getCalcFormula(2) == null)) {
				// With three series of 4 points each whose first series is all text, that series
				// is removed and its y formula becomes the categories of the two left.
				int seriesCount = this.getSeriesCount();
				if (seriesCount > 1) {
					int i = 1;
					for (; i < seriesCount; i++) {
						if (!this.compare(this.getSeriesData(i).getCalcValue(1),
								this.getSeriesData(i - 1).getCalcValue(1),
								eCompareSize)) {
							break;
						}
					}

					// all series have the same number of data points
					if (i == seriesCount) {
						for (i = 0; i < seriesCount; i++) {
							// look for a series that is a range of labels
							SeriesData seriesData = this.getSeriesData(i);
							CalcValue calcVal = seriesData.getCalcValue(1);

							TArea area = new TArea();
							calcVal.getArea(area);

							// The first series in order whose cells are all labels is the one
							// taken as categories.
							if (this.isRangeOfLabels(area, sheet)) {
								CalcFormula categoryFormula = seriesData
										.getCalcFormula(1);

								// remove that series and use its values as
								// categories of the remaining series
								m_series.delete(i, 1);

								// Every remaining series gets the same CalcFormula object, not a
								// copy.
								for (i = 0, seriesCount = this
										.getSeriesCount(); i < seriesCount; i++) {
									this.getSeriesData(i).setCalcFormula(2,
											categoryFormula);
								}

								break; // found a series to be demoted
							}
						}
					}
				}
			}

			m_series.shrink();

			foundSeries = true;
		}

		return foundSeries;
	}

	/*
	 * Appends series parsed from one area, detecting series names and
	 * categories in the first row/column.
	 */
	private void parseRange(SheetImpl sheet, TAreaConst tAreaConst, boolean isFirstRange, boolean rootRange) {
		// Cuts one area into series. The first column and first row may be split off as categories
		// or names, and the rest becomes one series per column or per row.
		TArea tArea = new TArea(tAreaConst);

		// Check for whole row/column ranges and intersect with active range

		boolean wholeRows = tArea.isWholeRows();
		boolean wholeCols = tArea.isWholeCols();
		// A whole row or column is cut down to the sheet's active range, and an area outside it
		// adds no series.
		if (wholeRows || wholeCols) {
			TArea area = new TArea();
			sheet.getActiveRange(area);
			assert actraceSimple("GRChart.parseRange checking active range="+ area.toString());
			if (!tArea.intersect(area)) {
				return;
			}
			// Only a root range sets the orientation from this: whole columns mean series in
			// columns.
			if (rootRange) {
				rootRange = false;
				m_bSeriesInRows = !wholeCols;
			}
		}

		TArea categoryArea, seriesNamesArea;
		categoryArea = seriesNamesArea = null;

		// Check for one column/row with series names/categories

		if (!tArea.isSingleCell()) {

			boolean hasCategories = false;
			boolean hasSeriesNames = false;
			boolean containsRows = tArea.getNrRows() > 1;
			boolean containsCols = tArea.getNrCols() > 1;

			// check if first cell is empty

			Cell cellFirst = sheet.getCell(tArea.getRow1(), tArea.getCol1());

			// An empty top-left cell means headers wherever there is room: A1:C4 with A1 empty
			// splits off both its first column and first row.
			if (cellFirst == null || cellFirst.isEmpty()) {
				hasSeriesNames = containsCols;
				hasCategories = containsRows;
			} else {
				// check for names and categories

				if (containsCols) {
					// Reads the top-right cell for the first row and the bottom-left cell for the
					// first column.
					if (containsRows) {
						hasCategories = this.isLabel(sheet.getCell(tArea.getRow1(),tArea.getCol2()));
						hasSeriesNames = this.isLabel(sheet.getCell(tArea.getRow2(),	tArea.getCol1()));
					} else {
						hasSeriesNames = this.isLabel(cellFirst);
					}
				} else {
					hasCategories = this.isLabel(cellFirst);
				}
			}

			// split off the name and category cells

			if (hasSeriesNames) {
				// hasSeriesNames stands for a label first column and hasCategories for a label
				// first row. The first column goes to categoryArea and the first row to
				// seriesNamesArea, the layout of series in columns; the swap below exchanges them
				// for rows.
				if (hasCategories) // both
				{
					categoryArea = new TArea(tArea.getRow1() + 1, tArea.getCol1(), tArea.getRow2(),
							tArea.getCol1());
					seriesNamesArea = new TArea(tArea.getRow1(), tArea.getCol1() + 1, tArea.getRow1(), tArea.getCol2());
					tArea.setRow1(tArea.getRow1() + 1);
					tArea.setCol1(tArea.getCol1() + 1);
				} else // series names
				{
					categoryArea = new TArea(tArea.getRow1(), tArea.getCol1(), tArea.getRow2(),
							tArea.getCol1());
					tArea.setCol1(tArea.getCol1() + 1);
				}
			} else // categories
			{
				if (hasCategories) {
					seriesNamesArea = new TArea(tArea.getRow1(), tArea.getCol1(), tArea.getRow1(), tArea
							.getCol2());
					tArea.setRow1(tArea.getRow1() + 1);
				}
			}
		}

		int seriesCount, seriesLength;
		seriesLength = tArea.getNrCols();
		seriesCount = tArea.getNrRows();
		// B2:C4 has 3 rows and 2 columns, 3 <= 2 is false, so a root range of that shape gives
		// series in columns.
		if (rootRange) {
			m_bSeriesInRows = seriesCount <= seriesLength;
		}

		// In rows the first column gives names and the first row categories, and the loop runs
		// once per row.
		if (m_bSeriesInRows) {
			TArea swapArea = categoryArea;
			categoryArea = seriesNamesArea;
			seriesNamesArea = swapArea;
			seriesLength = seriesCount;
		}

		TArea area = new TArea();

		// Data B2:C4 with names B1:C1 and categories A2:A4 in columns gives two series: B2:B4
		// named B1 and C2:C4 named C1, both with categories A2:A4.
		for (int i = 0; i < seriesLength; i++) {
			// create series data
			SeriesData seriesData = this.createSeriesData();
			// appended to m_series

			m_series.add(seriesData);

			if (m_bSeriesInRows) {
				area.set(tArea.getRow1() + i, tArea.getCol1(), tArea.getRow1() + i, tArea
						.getCol2());
			} else {
				area.set(tArea.getRow1(), tArea.getCol1() + i, tArea
						.getRow2(), tArea.getCol1() + i);
			}

			CalcFormula valueFormula = this.range2Formula(sheet, area);
			seriesData.setCalcFormula(1, valueFormula);

			// retrieve the series name from seriesNames
			if (seriesNamesArea != null) {
				int row = seriesNamesArea.getRow1();
				int col = seriesNamesArea.getCol1();
				if (m_bSeriesInRows)
					row += i;
				else
					col += i;
				area.set(row, col);
				seriesData.setCalcFormula(0, 
						this.range2Formula(sheet, area));
			}

			if (categoryArea != null) {
				// Only the first area builds the category formula; later areas reuse the first
				// series' one so every series shares the same categories.
				if(isFirstRange) {
					valueFormula = this.range2Formula(sheet, categoryArea);
				} else {
					// subsequent ranges share the categories of the first
					// series

					valueFormula = this.getFirstSeriesData().getCalcFormula(2);
				}
				seriesData.setCalcFormula(2, valueFormula);
			}

		}

	}

	/**
	 * Only marks the data stale; validateData does the work when it next runs.
	 */
	void recalc() {
		this.invalidate();
	}

	/**
	 * The link range is not evaluated here; validateData handles it separately so it can compare
	 * the old and new regions.
	 */
	private void recalcFormulas(boolean defaultName) {

		m_mainTitle.recalc();

		m_xAxisTitle.recalc();

		m_zAxisTitle.recalc();

		for (int i = 0, size = m_yAxisTitles.getSize(); i < size; i++) {
			this.getYAxisTitle(i).recalc();
		}

		this.recalcSeriesData(m_series, defaultName);
	}

	void recalcSeriesData(Array series, boolean recalcDefaultName) {

		for (int i = 0, size = series.getSize(); i < size; i++) {
			SeriesData seriesData = (SeriesData) series.getObject(i);

			seriesData.recalc(recalcDefaultName, i);
		}
	}

	/**
	 * The leading '=' is optional and removed before the rest is parsed in the group's default
	 * locale.
	 */
	private void setLinkRangeAsEntry(String string, boolean seriesInRows,
			boolean persist) throws InvalidArgumentException {
		// Parse equal sign.

		Group group = getGroup();
		StringParser parser = group.getStringParser(string);
		try {
			parser.clipChar((short) '=');

			string = parser.toString();
			this.setLinkRangeAsFormula(string, seriesInRows, getGroup()
					.getBasicLocaleInfo(), persist);
		} finally {
			group.release(parser);
		}
	}

	/**
	 * Builds "start:end" from the data range's corners with the book's formatRCNr.
	 */
	private String getFormulaString(DataRange dataRange) {
		RangeRef ref = dataRange.getRangeRef();
		return book().formatRCNr(ref.getRow1(), ref.getCol1(), true,
				true)
				+ ":"
				+ book().formatRCNr(ref.getRow2(), ref.getCol2(),
						true, true);
	}

	/**
	 * The current sheet is searched first, then every sheet from last to first, and the first
	 * match wins; null means no data range has that name.
	 */
	private String findDataRangeFormula(String dataRangeName) {
		// Look at current sheet first
		DataRange dataRange = this.sheet().getDataRangeCollection().find(dataRangeName);
		if (dataRange != null)
			return getFormulaString(dataRange);

		// Look through all sheets
		for (int i = book().getSheetCount() - 1; i >= 0; --i) {
			DataRange dataRange2 = book().getSheet(i).getDataRangeCollection().find(dataRangeName);
			if (dataRange2 != null)
				return getFormulaString(dataRange2);
		}

		return null;
	}

	/**
	 * A name with no matching data range ends in InvalidArgumentException eGeneric.
	 */
	private void setLinkRangeAsDataRange(String dataRangeName, boolean seriesInRows,
			BasicLocaleInfo basicLocaleInfo, boolean persist)
			throws InvalidArgumentException {
		// Assume name referring to existing DataRange.
		String formula = findDataRangeFormula(dataRangeName);
		if (formula != null)
			setLinkRangeAsFormula(formula, seriesInRows, basicLocaleInfo,
					persist);
		else
			throw new InvalidArgumentException(
					InvalidArgumentException.eGeneric);
	}

	/*
	 * Parses the formula as a region and replaces the series data with it,
	 * using seriesInRows as the series orientation. The link range formula is
	 * kept only if persist is set. If the formula cannot be used, it is
	 * looked up as the name of a data range.
	 */
	private void setLinkRangeAsFormula(String formula, boolean seriesInRows,
			BasicLocaleInfo basicLocaleInfo, boolean persist)
			throws InvalidArgumentException {
		// A string that does not parse, does not give a region, or gives a region with no areas
		// throws; the catch then looks the string up as a data range name.
		try {
			CalcFormula calcFormula = this.parse(formula, basicLocaleInfo);
			if (calcFormula != null) {
				// Get the calcvalue
				CalcValue calcValue = this.evaluate(calcFormula);
				Region region = new Region();

				if (calcValue.getRegion(region)) {
					boolean bSeriesInRows = m_bSeriesInRows;
					// parseRange reads the orientation when rootRange is false, so it must be set
					// before parsing and is put back when parsing fails.
					m_bSeriesInRows = seriesInRows;

					if (this.parseRegion(region.m_sheet, region, false)) {
						// All valid so set or remove link
						if (persist) {
							m_linkRange.setFormula(calcFormula);
						} else {
							m_linkRange.setFormula(null);
						}

						// Evaluating now sets the region that validateData later compares against,
						// so an unchanged link does not trigger a second parse.
						this.m_linkRange.recalc();
						return;
					}
					m_bSeriesInRows = bSeriesInRows;
				}
			}

			// Also reached when the string parses but is not a region, so the data range lookup
			// runs for that case too.
			throw new InvalidArgumentException(
					InvalidArgumentException.eGeneric);
		} catch (InvalidArgumentException e) {

			// if we can't parse it. Then try and find a data range with that
			// name
			setLinkRangeAsDataRange(formula, seriesInRows, basicLocaleInfo,
					persist);
		}
	}

	/**
	 * Puts seriesData at index: past the end the array grows, an empty slot is filled, and a taken
	 * slot sends the series to the end; index 1 of [a, b] ends at index 2.
	 */
	void setSeriesData(SeriesData seriesData, int index) {
		int seriesCount = this.getSeriesCount();

		if (index >= seriesCount) {
			m_series.setSize(index + 1,true);
			m_series.setObject(index, seriesData);

		} else {
			// use the place if it is empty, otherwise append
			SeriesData existing = this.getSeriesData(index);
			if (existing == null) {
				m_series.setObject(index, seriesData);
			} else {
				this.setSeriesData(seriesData, seriesCount);
			}
		}
	}

	/*
	 * resizes the y axis title list, creating titles for new entries
	 */
	private void setYAxisTitleCount(int newCount) {
		// Shrinking just cuts the list; growing fills each new slot with a fresh CalcData so
		// getYAxisTitle never returns null.
		int oldCount = m_yAxisTitles.getSize();
		if (oldCount != newCount) {
			int first;

			m_yAxisTitles.setSize(newCount,true);

			for (first = oldCount; first < newCount; first++) {
				m_yAxisTitles.setObject(first, new CalcData());
			}
		}
	}

	/*
	 * copies the category formula of the first series to all other series
	 */
	private void shareCategoryFormula() {
		// Each other series gets the first series' CalcFormula object, and setFormula empties its
		// value until the next recalc.
		int nSeries = this.getSeriesCount();
		CalcFormula categoryFormula = this.getFirstSeriesData()
				.getCalcFormula(2);

		for (int i = 1; i < nSeries; i++) {
			this.getSeriesData(i).getCalcData(2).setFormula(categoryFormula);
		}
	}

	/**
	 * A null formula gives null, which getValueAsFormula passes on as "no formula".
	 */
	private CharBuffer unparse(CalcFormula formula, BasicLocaleInfo basicLocaleInfo) {
		if (formula == null) {
			return null;
		}
		
		return this.calcEngine().unparse(formula, this.book(),null, 0, 0, basicLocaleInfo);
	}
	public RWDataSource getRWDataSource(RWBase base) {
		return getRWDataSourceImpl(base);
	}

	RWDataSourceImpl getRWDataSourceImpl(RWBase base) {
		return new RWDataSourceImpl(base);
	}

	/**
	 * Accepts 1 to 255. Growth goes through addSeries, which invalidates each time; shrinking
	 * drops the series at the end.
	 */
	public void setSeriesCount(int count) throws InvalidArgumentException {
		if (count < 1 || count > 255) {
			throw new InvalidArgumentException(InvalidArgumentException.eArgumentOutOfBounds);
		}

		int seriesCount = this.getSeriesCount();
		if (count > seriesCount) {
			for (int i = 0; i < count - seriesCount; i++) {
				try {
					this.addSeries();
				} catch (InvalidStateException e) {
					assert false : "We checked the count above...this should not throw.";
					com.f1j.util.Debug.printStackTrace(e);
				}
			}
		} else if (count < seriesCount) {
			// Only trailing series are dropped, so series 0 to count - 1 keep their data.
			m_series.setSize(count, true);
		}
	}

	// **************** Inner class *************** //
	final class RWDataSourceImpl extends RWBase implements RWDataSource {
		
		private RWDataSourceImpl(RWBase base) {
			super(base);
		}

		
		/**
		 * Creates the series if its slot is empty, then parses with the 1073741828 locale code and
		 * the most permissive flags; errors are only logged under assertions.
		 */
		public void setValueFormula(int seriesIndex, SeriesValueType type,
				String value) {
			try {
				SeriesData seriesData = makeSeriesData(seriesIndex);
				// s_valueTypes maps name, y, x and size to slots 0 to 3, the same order SeriesData
				// uses.
				int valueIndex = s_valueTypes.get(type).intValue();
				CalcData calcData = seriesData.getCalcData(valueIndex);
				BasicLocaleInfo localeInfo = getGroup().getBasicLocaleInfo(1073741828);
				calcData.setValueAsFormula(value, localeInfo, true, true, true);
			} catch (InvalidArgumentException e) {
				assert com.f1j.util.Debug.dumpException(e);
			}
		}

		public String getValueFormula(int seriesIndex, SeriesValueType type) {
			SeriesData seriesData = ChartGraphicRangeData.this.getSeriesData(seriesIndex);
			return getValueFormula(seriesData, type);
		}
		
		/**
		 * Returns null when the slot holds no formula.
		 */
		public String getValueFormula(SeriesData seriesData, SeriesValueType type) {
			int valueIndex = s_valueTypes.get(type).intValue();
			CalcData calcData = seriesData.getCalcData(valueIndex);
			BasicLocaleInfo localeInfo = getGroup().getBasicLocaleInfo(1073741828);
			return calcData.getValueAsFormula(localeInfo);
		}

		public void setValueText(int seriesIndex, SeriesValueType type,
				String value) {
			SeriesData seriesData = makeSeriesData(seriesIndex);
			int valueIndex = s_valueTypes.get(type).intValue();
			CalcData calcData = seriesData.getCalcData(valueIndex);
			calcData.setValueAsText(value);
		}

		public String getValueText(int seriesIndex, SeriesValueType type) {
			SeriesData seriesData = ChartGraphicRangeData.this.getSeriesData(seriesIndex);
			return getValueText(seriesData, seriesIndex, type);
		}

		/**
		 * Checks isDefaultName for the series whatever type is asked, and returns null in that
		 * case.
		 */
		public String getValueText(SeriesData seriesData, int seriesIndex, SeriesValueType type) {
			String text = null;
			if (!seriesData.isDefaultName(seriesIndex)) {
				int valueIndex = s_valueTypes.get(type).intValue();
				CalcData calcData = seriesData.getCalcData(valueIndex);
				text = calcData.getValueAsText();
			}
			return text;
		}

		public void setValueArray(int seriesIndex, SeriesValueType type,
				ValueArray value) throws F1Exception {			
			// A null array changes nothing and creates no series.
			if (value == null) {
				return;
			}
			
			SeriesData seriesData = makeSeriesData(seriesIndex);
			int valueIndex = s_valueTypes.get(type).intValue();
			// The array becomes a formula through the calc engine and is stored without
			// evaluation, so its value stays empty until the next recalc.
			CalcFormula calcFormula = ChartGraphicRangeData.this.calcEngine().arrayToFormula(value);
			seriesData.setCalcFormula(valueIndex, calcFormula);
		}

		public ValueArray getValueArray(int seriesIndex, SeriesValueType type) {
			SeriesData seriesData = ChartGraphicRangeData.this.getSeriesData(seriesIndex);
			return getValueArray(seriesData, type);
		}
		
		/*
		 * Returns a read-only array of the value if it is an array, otherwise null.
		 */
		public ValueArray getValueArray(SeriesData seriesData, SeriesValueType type) {
			// Returns null unless the slot's current value is an array.
			ValueArray valueArray = null;
			int valueIndex = s_valueTypes.get(type).intValue();
			CalcData calcData = seriesData.getCalcData(valueIndex);
			CalcValue calcValue = calcData.m_calcValue;
			if (calcValue.isEitherArray()) {
				valueArray = calcValue.getROArray();
			}
			return valueArray;
		}
		
		public DataType getValueDataType(int seriesIndex, SeriesValueType type) {
			SeriesData seriesData = ChartGraphicRangeData.this.getSeriesData(seriesIndex);
			return getValueDataType(seriesData, type);
		}
		/* 
		 * Returns the data type of a value of the given series.
		 */
		public DataType getValueDataType(SeriesData seriesData, SeriesValueType type) {
			int valueIndex = s_valueTypes.get(type).intValue();
			CalcData calcData = seriesData.getCalcData(valueIndex);
			// Looks up the DataType registered for the stored code, 1 or 3, in s_dataTypes.
			return s_dataTypes.reverseToArray()[calcData.m_sDataType];
		}
		
		/**
		 * Fills a null slot with a new series and grows the array when the index is past its end.
		 * Slots skipped over stay null until deleteNullSeries removes them.
		 */
		private SeriesData makeSeriesData(int seriesIndex) {
			Array series = ChartGraphicRangeData.this.m_series;
			SeriesData seriesData = (SeriesData)series.getObject(seriesIndex);
			if (seriesData == null) {
				seriesData = ChartGraphicRangeData.this.createSeriesData();
				if (seriesIndex >= series.getSize()) {
					series.setSize(seriesIndex + 1, true);
				}
				series.setObject(seriesIndex, seriesData);
			}
			assert seriesData != null;
			return seriesData;
		}
		
		public void deleteNullSeries() {
			ChartGraphicRangeData.this.deleteNullSeries(m_reader);
		}

		public boolean isMultiLevelFormula(int seriesIndex, SeriesValueType type) {
			SeriesData seriesData = ChartGraphicRangeData.this.getSeriesData(seriesIndex);
			return isMultiLevelFormula(seriesData, type);
		}

		/**
		 * Multi-level means the formula's range has more than one row and more than one column;
		 * without a formula, tArea keeps the state new TArea() gives it.
		 */
		public boolean isMultiLevelFormula(SeriesData seriesData, SeriesValueType type) {
			TArea tArea = new TArea();
			int valueIndex = s_valueTypes.get(type).intValue();
			CalcFormula formula = seriesData.getCalcData(valueIndex).m_calcFormula;
			if (formula != null) {
				formula.getRange(tArea);
			}
			// A single row or column such as A1:A5 is never multi-level, while A1:B5 is.
			return tArea.getNrCols() > 1 && tArea.getNrRows() > 1;
		}

		public Group getGroup() {
			return ChartGraphicRangeData.this.getGroup();
		}
		
		public void deleteTitle() {
			ChartGraphicRangeData.this.deleteTitle();
		}
		
		public String getTitle() {
			return ChartGraphicRangeData.this.getTitle();
		}

		public String getTitleAsFormula() {
			return ChartGraphicRangeData.this.m_mainTitle.getValueAsFormula(getGroup().getBasicLocaleInfo(1073741828));
		}

		public void setTitle(String title) {
			ChartGraphicRangeData.this.m_mainTitle.setValueAsText(title);
		}

		public void setTitleAsFormula(String formula) {
			try {
				ChartGraphicRangeData.this.m_mainTitle.setValueAsFormula(formula,getGroup().getBasicLocaleInfo(1073741828), false, false, true);
			} catch (InvalidArgumentException e) {
				assert com.f1j.util.Debug.dumpException(e);
			}
		}

		/**
		 * Any type other than y and z reads the x title; y reaches getYAxisTitle, which grows the
		 * list for a new index.
		 */
		public String getAxisTitle(AxisType type, int index) {
			CalcData calcData = null;
			switch (type) {
			default: calcData = ChartGraphicRangeData.this.m_xAxisTitle; break;
			case y: calcData =  ChartGraphicRangeData.this.getYAxisTitle(index); break;
			case z: calcData = ChartGraphicRangeData.this.m_zAxisTitle; break;
			}
			return calcData.getValueAsText();
		}

		public String getAxisTitleAsFormula(AxisType type, int index) {
			CalcData calcData = null;
			switch (type) {
			default: calcData = ChartGraphicRangeData.this.m_xAxisTitle; break;
			case y: calcData =  ChartGraphicRangeData.this.getYAxisTitle(index); break;
			case z: calcData = ChartGraphicRangeData.this.m_zAxisTitle; break;
			}
			BasicLocaleInfo localeInfo = getGroup().getBasicLocaleInfo(1073741828);
		 	return calcData.getValueAsFormula(localeInfo);
		}

		public void setAxisTitle(AxisType type, int index, String title) {
			CalcData calcData = null;
			switch (type) {
			default: calcData = ChartGraphicRangeData.this.m_xAxisTitle; break;
			case y: calcData =  ChartGraphicRangeData.this.getYAxisTitle(index); break;
			case z: calcData = ChartGraphicRangeData.this.m_zAxisTitle; break;
			}
			calcData.setValueAsText(title);
		}

		public void setAxisTitleAsFormula(AxisType type, int index, String formula) {
			try {
				CalcData calcData = null;
				switch (type) {
				default: calcData = ChartGraphicRangeData.this.m_xAxisTitle; break;
				case y: calcData =  ChartGraphicRangeData.this.getYAxisTitle(index); break;
				case z: calcData = ChartGraphicRangeData.this.m_zAxisTitle; break;
				}
				calcData.setValueAsFormula(formula,getGroup().getBasicLocaleInfo(1073741828), false, false, true);
			} catch (InvalidArgumentException e) {
				assert com.f1j.util.Debug.dumpException(e);
			}
		}
		
		// **************** Attributes *************** //
		private final TwoWayEnumAndArrayMap<SeriesValueType> s_valueTypes;
		/**
		 * Maps DataType numeric and text to the codes 1 and 3 kept in CalcData.m_sDataType.
		 */
		private final TwoWayEnumAndArrayMap<DataType> s_dataTypes;
	

		// **************** Setup *************** //
		{
			// Runs for every new RWDataSourceImpl, so each instance builds its own pair of maps.
			s_valueTypes = new TwoWayEnumAndArrayMap<>
				(new SeriesValueType[] {SeriesValueType.name, SeriesValueType.y,
						SeriesValueType.x, SeriesValueType.size},
				 new Integer[] {0,1,2,3});
			s_dataTypes = new TwoWayEnumAndArrayMap<>
				(new DataType[] {DataType.numeric, DataType.text},
				 new Integer[] {1, 3});
		}
	}
}
