package com.f1j.ss;

import com.f1j.chart.ChartImpl;
import com.f1j.chart.DataSource;
import com.f1j.chart.PlotImpl;
import com.f1j.chart.RWDataSource;
import com.f1j.office.CompatibilityMode;
import com.f1j.util.Array;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;
import com.f1j.util.SharedObj;
import com.f1j.util.Value;

/**
 * The data of a chart on a sheet: the base of the range data, whose series come from cell ranges,
 * and of the pivot data, whose series come from a pivot range. It reaches the chart, the sheet and
 * the book through its ChartGraphicImpl, and works under the book's lock.
 *
 * The values come from the sheet and are worked out again on recalculation, so they cannot be set
 * through the DataSource setters, which leave the data as it is.
 */
public abstract class ChartGraphicData extends SharedObj implements DataSource
{
	public ChartGraphicImpl m_chartGraphic;

	/**
	 * Set when the data must be validated again before it is read; new data has not been yet.
	 */
	boolean m_bNeedsValidated = true;

	private transient CharBuffer m_globalBuffer;

	ChartGraphicData(ChartGraphicImpl graphicImpl)
	{
		super();
		m_chartGraphic = graphicImpl;
	}

	protected ChartGraphicData(ChartGraphicData src, CopyInfo info)
	{
		super(src, info);
	}

	/**
	 * The graphic is the destination copy of the source's graphic.
	 */
	@Override
	public void sharedCopy(Const src, CopyInfo info)
	{
		super.sharedCopy(src, info);
		ChartGraphicData data = (ChartGraphicData) src;
		m_chartGraphic = com.f1j.util.Helpers.getDstCopy(data.m_chartGraphic, info);
		m_bNeedsValidated = true;
	}

	/**
	 * Returns 0 for range data and 1 for pivot data, the types ChartGraphicImpl creates.
	 */
	public abstract short getType();

	public abstract String getTitle();

	public abstract String getTitleLocal();

	public abstract void setTitle(String title) throws InvalidArgumentException;

	public abstract void setTitleLocal(String title) throws InvalidArgumentException;

	public abstract String getAxisTitle(short axis, int index) throws InvalidArgumentException;

	public abstract String getAxisTitleLocal(short axis, int index) throws InvalidArgumentException;

	public abstract void setAxisTitle(short axis, int index, String title) throws InvalidArgumentException;

	public abstract void setAxisTitleLocal(short axis, int index, String title) throws InvalidArgumentException;

	/**
	 * Sets up the chart the way a new chart of this kind starts.
	 */
	public abstract void setDefaults() throws F1Exception;

	abstract void recalc();

	/**
	 * Marks the data for validation and tells the chart that its data changed.
	 */
	void invalidate()
	{
		m_bNeedsValidated = true;
		chart().invalidateData();
	}

	/**
	 * Fills the data from a selection of cells. Only data read from cells takes a selection; the
	 * others leave it.
	 */
	void parseSelection(Selection sel)
	{
	}

	/**
	 * The number of formulas the data holds; getFormula and getFormulaContainer take the indexes
	 * from 0 to this count minus one. Data that is not read from cells holds none.
	 */
	int getFormulaCount()
	{
		return 0;
	}

	CalcFormula getFormula(int index)
	{
		return null;
	}

	CalcFormulaContainer getFormulaContainer(int index)
	{
		return null;
	}

	/**
	 * Drops the series that a file read left without values. Only data read from cells has such
	 * series.
	 */
	void deleteNullSeries(Reader reader)
	{
	}

	public Group getGroup()
	{
		return m_chartGraphic.getGroup();
	}

	public void getLock()
	{
		book().getLock();
	}

	public void releaseLock()
	{
		book().releaseLock();
	}

	BookImpl book()
	{
		return m_chartGraphic.m_sheet.m_book;
	}

	SheetImpl sheet()
	{
		return m_chartGraphic.m_sheet;
	}

	ChartImpl chart()
	{
		return m_chartGraphic.getChart();
	}

	PlotImpl plot()
	{
		return chart().m_plot;
	}

	CalcEngine calcEngine()
	{
		return book().getCalcEngine();
	}

	boolean isXValueScale()
	{
		return m_chartGraphic.isXValueScale();
	}

	boolean usesSizeValues()
	{
		return m_chartGraphic.usesSizeValues();
	}

	/**
	 * The value the chart shows at index when the data has none there.
	 */
	Value getDefaultValue(int index)
	{
		return chart().getDefaultValue(index);
	}

	/**
	 * A buffer that this data formats into. It is shared by every call, so a caller must take
	 * the text out before anything else formats into it.
	 */
	CharBuffer getGlobalBuffer()
	{
		if (m_globalBuffer == null) {
			m_globalBuffer = new CharBuffer();
		}
		return m_globalBuffer;
	}

	/**
	 * A category axis shows the category labels, level by level. The scale of a value axis is
	 * worked out from the data points, so no display values are given for it.
	 */
	public Array getAxisScaleValues(short axisType, int axisIdx, Array values)
	{
		if (axisType == 0 && !chart().isXValueScale())
			getAxisScaleCategoryValues(values);
		else
			setArrayOfArrays(values, Value.class, 0);
		return values;
	}

	/**
	 * Fills values with the category labels, one array of values a level.
	 */
	public abstract void getAxisScaleCategoryValues(Array values);

	public boolean isDataSettable()
	{
		return false;
	}

	public boolean isDataSeriesVisible(int nSeries)
	{
		return true;
	}

	/**
	 * Data that is not read from cells cannot be replaced by sample values.
	 */
	public void randomizeData(int nSeries1, int nSeries2, int nPoint1, int nPoint2, int nValue1, int nValue2)
		throws InvalidArgumentException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * The series follow the data, so only the present count is accepted.
	 */
	public void setSeriesCount(int nSeries) throws InvalidArgumentException
	{
		if (nSeries != getSeriesCount()) {
			throw new InvalidArgumentException(InvalidArgumentException.eArgumentOutOfBounds);
		}
	}

	public void setAxisScaleValue(short axisType, int axisIdx, int dimension, int index, Value value)
	{
	}

	public void setAxisTitleValue(short axisType, int axisIdx, Value val)
	{
	}

	public void setDataPointCount(int nSeries, int count)
	{
	}

	public void setDataPointValue(int nSeries, int nPoint, int nValue, Value val)
	{
	}

	public void setSeriesNameValue(int nSeries, Value val)
	{
	}

	public void setTitleValue(Value val)
	{
	}

	public CompatibilityMode getCompatibilityMode()
	{
		return book().getCompatibilityMode();
	}

	/**
	 * Only data read from cells is written as a source of its own; the others give null.
	 */
	public RWDataSource getRWDataSource(RWBase rwBase)
	{
		return null;
	}

	/**
	 * The source the chart reads its values from.
	 */
	DataSource getDataSource()
	{
		return this;
	}
}
