/*
 * Holds one trend line that belongs to a chart series: its fit type, forecast distances,
 * intercept, polynomial order, moving-average period, legend text and the curve it draws. Setters
 * check the argument and store it, then call invalidate. Depending on its flags, invalidate marks
 * the cached curve stale, asks the series to rescale its axes, rebuilds the automatic name and
 * invalidates the series. getPlotValues rebuilds the curve only when it is stale. It loads the
 * series' data points into the chart's calc stack and fits them by least squares through trend and
 * linest, or takes a running mean for moving averages, then copies the result into PlotValues. The
 * nested RWTrendLineImpl reads and writes the raw fields with no checks and no invalidation.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.util.Array;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.Value;
import com.f1j.util.ValueArray;

import java.util.TreeSet;

public class TrendLineImpl extends LineImpl implements TrendLine
{
	/**
	 * Owning series; it supplies the chart, plot, legend, data points and the trend line list that
	 * getIndex searches.
	 */
	private SeriesImpl		m_series;
	public boolean				m_bDisplayEquation;
	public boolean				m_bDisplayRSquared;
	public double					m_dForecastBackward;
	public double					m_dForecastForward;
	/**
	 * For exponential fits, transformIntercept also treats a value of zero or less as automatic.
	 */
	public double					m_dIntercept;//Double.isNaN for auto formula
	/**
	 * Read only by moving averages (type 4); setPeriod keeps it at least 2 and below the series'
	 * data point count.
	 */
	public int						m_iPeriod;
	/**
	 * Read only for polynomial fits, where it caps the number of x power columns at the data point
	 * count minus one.
	 */
	public int						m_iOrder;
	/**
	 * Other codes used by the switches below: 0 polynomial, 1 exponential, 2 logarithmic, 3 power,
	 * 4 moving average.
	 */
	public short					m_sType;//-1 is linear
	public LegendItemImpl			m_legendItem;
	private CharBuffer		m_text;
	private boolean			m_bAutoText;
	/**
	 * Cached curve from the last validation; null when there are too few points or the fit fails.
	 */
	private PlotValues		m_plotValues;
	/**
	 * Set by invalidatePlotValues and cleared once getPlotValues has recomputed m_plotValues.
	 */
	private boolean			m_bNeedsValidated;
	/**
	 * Smallest and largest x found by fillDataPointValues; fillXValuesNewValues uses them as the
	 * range on a value x axis, so the data fill must run first.
	 */
	private double			m_xMin, m_xMax;
	
	/**
	 * Does not call init, so fields keep Java defaults until init() runs.
	 */
	TrendLineImpl(SeriesImpl series)
	{
		m_series = series;
		m_legendItem = new LegendItemTrendLineImpl(this);
		m_text = new CharBuffer();
	}
	
	/**
	 * Copying of fields is left to sharedCopy.
	 */
	protected TrendLineImpl(TrendLineImpl src, CopyInfo ci)
	{
		super(src, ci);
	}
	
	@Override
	public Mutable sharedNewInstance(CopyInfo ci)
	{
		return new TrendLineImpl(this, ci);
	}
	
	@Override
	public void sharedCopy(Const src, CopyInfo ci)
	{
		// The settings are copied, then m_series is remapped to the destination copy of the source
		// series, so the copy belongs to the copied series. The cached curve is not copied, so it
		// is marked stale.
		TrendLineImpl srcTrendLine = (TrendLineImpl) src;
		m_text = Helpers.clone(srcTrendLine.m_text, ci);
		m_legendItem = (LegendItemTrendLineImpl) Helpers.clone(
				srcTrendLine.m_legendItem, ci);
		m_bAutoText = srcTrendLine.m_bAutoText;
		m_bDisplayEquation = srcTrendLine.m_bDisplayEquation;
		m_bDisplayRSquared = srcTrendLine.m_bDisplayRSquared;
		m_dIntercept = srcTrendLine.m_dIntercept;
		m_dForecastBackward = srcTrendLine.m_dForecastBackward;
		m_dForecastForward = srcTrendLine.m_dForecastForward;
		m_iPeriod = srcTrendLine.m_iPeriod;
		m_iOrder = srcTrendLine.m_iOrder;
		m_sType = srcTrendLine.m_sType;
		super.sharedCopy(src, ci);
		
		//updates its linked series
		m_series = Helpers.getDstCopy(srcTrendLine.m_series, ci);
		invalidatePlotValues();
	}
		
	/**
	 * Removes this line by its current position in the series' trend line list.
	 */
	public void delete()
	{
		m_series.removeTrendLineNoCheck(getIndex());
	}
	
	/**
	 * Fixed width and palette index used by getFormatValues and getRWTrendLine when the line
	 * format is automatic.
	 */
	public int getAutoLineWidth()
	{
		return 30;
	}
	
	public int getAutoPaletteIndex()
	{
		return 64;
	}

	
	public double getForecastBackward()
	{
		return m_dForecastBackward;
	}
	
	public double getForecastForward()
	{
		return m_dForecastForward;
	}
	
	/**
	 * Linear search of the series' trend line array for this object.
	 */
	public int getIndex()
	{
		return m_series.getTrendLineArray().find(this);
	}
	
	/**
	 * Hides the NaN marker: an automatic intercept reads as 0.
	 */
	public double getIntercept()
	{
		return isAutoIntercept() ? 0.f : m_dIntercept;
	}
	
	public String getName()
	{
		return m_text.toString();
	}
	
	public int getOrder()
	{
		return m_iOrder;
	}
	
	public int getPeriod()
	{
		return m_iPeriod;
	}
	
	public int getSeriesIndex()
	{
		return m_series.getIndex();
	}
	
	public short getType()
	{
		return m_sType;
	}
	
	public boolean isAutoIntercept()
	{
		return Double.isNaN(m_dIntercept);
	}
	
	public boolean isAutoText()
	{
		return m_bAutoText;
	}
	
	public boolean isDefaultFormat()
	{
		return m_line.isAuto();
	}
	
	public boolean isDisplayEquation()
	{
		return m_bDisplayEquation;
	}
	
	public boolean isDisplayRSquared()
	{
		return m_bDisplayRSquared;
	}
	
	/**
	 * The legend shows the current text, whether generated by validateText or set by setName.
	 */
	public FormatBuffer getLegendBuffer(FormatBuffer out)
	{
		out.init(m_text);
		return out;
	}
	
	public void setDisplayEquation(boolean bDisplay)
	{
		if (m_bDisplayEquation != bDisplay)
		{
			m_bDisplayEquation = bDisplay;
			invalidate(false, false, false);
		}
	}
	
	public void setDisplayRSquared(boolean bDisplay)
	{
		if (m_bDisplayRSquared != bDisplay)
		{
			m_bDisplayRSquared = bDisplay;
			invalidate(false, false, false);
		}
	}
	
	/**
	 * Forecasts widen the x range and can change the axis scale, so both the data and the whole
	 * series are invalidated.
	 */
	public void setForecastBackward(double dForecastBackward) throws F1Exception
	{
		if(!Helpers.checkTrendLineForecast(dForecastBackward))
			throwF1BadArgument();
		if (m_dForecastBackward != dForecastBackward)
		{
			m_dForecastBackward = dForecastBackward;
			invalidate(true, true, false);
		}
	}
	
	public void setForecastForward(double dForecastForward) throws F1Exception
	{
		if(!Helpers.checkTrendLineForecast(dForecastForward))
			throwF1BadArgument();
		if (m_dForecastForward != dForecastForward)
		{
			m_dForecastForward = dForecastForward;
			invalidate(true, true, false);
		}
	}
	
	/**
	 * With bAuto the stored value becomes NaN; NaN never equals itself, so re-setting auto always
	 * passes the change check. bUpdate false only stores the value.
	 */
	public void setIntercept(double dIntercept, boolean bAuto, boolean bUpdate)
	{
		if (bAuto)
			dIntercept = Double.NaN;
		if (m_dIntercept != dIntercept)
		{
			m_dIntercept = dIntercept;
			if (bUpdate)
				invalidate(false, true, false);
		}
	}
		
	public void setOrder(int nOrder) throws F1Exception
	{
		if(!Helpers.checkTrendLineOrder(nOrder))
			throwF1BadArgument();
		if (m_iOrder != nOrder)
		{
			m_iOrder = nOrder;
			invalidate(false, true, false);
		}
	}
	
	/**
	 * For example, 10 data points allow periods 2 through 9. The text is rebuilt because the
	 * automatic name includes the period.
	 */
	public void setPeriod(int nPeriod) throws F1Exception // used for moving averages
	{
		if(nPeriod < 2 || nPeriod >= m_series.getDataPointCount())
			throwF1BadArgument();
		if (m_iPeriod != nPeriod)
		{
			m_iPeriod = nPeriod;
			invalidate(false, true, true);
		}
	}
	
	/**
	 * When bAuto is true the given name is ignored, and the automatic text is rebuilt only if
	 * bValidate is set.
	 */
	public void setName(String name, boolean bAuto, boolean bValidate)
	{
		m_bAutoText = bAuto;
		if (!bAuto)
			m_text.init(name);
		if(bValidate)
			invalidate(false, false, true);
	}
	
	/**
	 * The automatic name depends on the type, so data and text are both invalidated.
	 */
	public void setType(short sType) throws F1Exception
	{
		if(!Helpers.checkTrendLineType(sType))
			throwF1BadArgument();
		if (m_sType != sType)
		{
			m_sType = sType;
			invalidate(false, true, true);
		}
	}
	
	/**
	 * True for polynomial, power, exponential and logarithmic; false for linear, moving average
	 * and any other code.
	 */
	public boolean usesMultipleXValues()
		{
		switch (m_sType)
			{
			case 0://polynomial
			case 3://power
			case 1://exponential
			case 2://logarithmic
				return true;
			default:
				return false;
			}
		}
	
	boolean usesForecast()
		{
		return m_sType != 4;//moving average
		}
	
	boolean usesOrder()
		{
		return m_sType == 0;//polynomial
		}
	
	boolean usesPeriod()
		{
		return m_sType == 4;//moving average
		}
	void addFont(TreeSet<Font> fonts)
		{
		m_legendItem.addFont(fonts);
		}
	void autoScaleFont()
		{
		m_legendItem.autoScaleFont();
		}
	void font2Default()
		{
		m_legendItem.font2Default();
		}
	@Override
	final ChartImpl getChart()
		{
		return m_series.getChart();
		}
	final ValueArray[] getCalcStack()
		{
		return getChart().getCalcStack();
		}
	final LegendImpl getLegend()
		{
		return m_series.getLegend();
		}
	final PlotImpl getPlot()
		{
		return m_series.getPlot();
		}

	/**
	 * Moving averages ignore forecasts, so callers get 0 for them.
	 */
	double getUsedForecast(boolean bForward)
		{
		if(usesForecast())
			return(bForward ? m_dForecastForward : m_dForecastBackward);
		return 0;
		}
	
	/**
	 * Adds the fixed automatic colour and width to the format values built by the base class.
	 */
	@Override
	void getFormatValues(FormatImpl frmtValues)
		{
		super.getFormatValues(frmtValues);
		frmtValues.m_line.setAutoValues(getAutoPaletteIndex(), getAutoLineWidth());
		}

	/**
	 * Resets to a linear fit with automatic intercept and text, no forecasts and period and order
	 * 2, then builds the automatic name.
	 */
	@Override
	void init()
		{
		m_line.init(false);
		m_legendItem.init();
		m_bDisplayRSquared = false;
		m_bDisplayEquation = false;
		m_dIntercept = Double.NaN;
		m_dForecastForward = m_dForecastBackward = 0;
		m_iPeriod = 2;
		m_iOrder = 2;
		m_sType = -1;
		m_bAutoText = true;
		invalidatePlotValues();
		validateText();
		}
	
	/**
	 * Seeds this line's format from the series' backdrop line.
	 */
	public void init(SeriesImpl series)
		{
		m_line.init(series.m_backDrop.m_line);
		}
	
	@Override
	void invalidate()
		{
		invalidate(false, false, false);
		}
	/**
	 * Data invalidation also updates axis scales, because a new curve or forecast can extend the
	 * axis range. bInvalidateAll is passed straight to the series.
	 */
	void invalidate(boolean bInvalidateAll, boolean bInvalidateData, boolean bInvalidateText)
		{
		if (bInvalidateData)
			{
			invalidatePlotValues();
			m_series.updateAxisScales();
			}
		if (bInvalidateText)
			validateText();
		m_series.invalidateAll(bInvalidateAll);
		}
	void invalidatePlotValues()
		{
		m_bNeedsValidated = true;
		}
	void setFontsAsUsed()
		{
		m_legendItem.setFontsAsUsed();
		}
	/**
	 * Called when series data changes: rebuilds the name, which uses the series name, and marks
	 * the curve stale.
	 */
	void updateData()
		{
		validateText();
		invalidatePlotValues();
		}
	/**
	 * Does nothing when the text was set by hand. Moving averages format one resource with the
	 * period and series name. The other types pick a type-specific resource id and format it into
	 * an outer resource with the series name. An unknown type leaves resId at 0.
	 */
	void validateText()
		{
		if (m_bAutoText)
			{
			final ChartImpl chart = getChart();
			final String seriesName = m_series.getName();
			int resId = 0;
			String res;
			if(m_sType == 4)//moving average
				{
				res = chart.formatRscString(1073741860, String.valueOf(m_iPeriod), seriesName);
				}
			else
				{
				switch(m_sType)
					{
					case -1://linear
						resId = 1073741855;
						break;
					case 2://logarithmic
						resId = 1073741858;
						break;
					case 0://polynomial
						resId = 1073741856;
						break;
					case 3://power
						resId = 1073741859;
						break;
					case 1://exponential
						resId = 1073741857;
						break;
					}
				res = chart.formatRscString(1073741830, resId, seriesName);
				}
			m_text.init(res);
			}
		}

	//recalculates the trend line's plot values when they were invalidated
	public PlotValues getPlotValues(int pointsPerStep)
	{
		// A moving average works from all sorted points. The fits need more than one trend data
		// point; otherwise the curve becomes null. An unlisted type code keeps the previous curve.
		if (m_bNeedsValidated)
		{
			assert actraceSimple("TrendLineImpl.getPlotValues() validating");
			if( m_sType == 4)
				calcMovingAverage();
			else
			{
				Array dp = m_series.getTrendLineDataPoints();
				if(dp.getSize() > 1)
				{
					switch(m_sType)
					{
						case -1://linear
							calcLinear(dp);
							break;
						case 0://polynomial
							calcPolynomial(dp, pointsPerStep);
							break;
						case 1://exponential
							calcExponential(dp, pointsPerStep);
							break;
						case 2://logarithmic
							calcLogarithmic(dp, pointsPerStep);
							break;
						case 3://power
							calcPower(dp, pointsPerStep);
							break;
					}
				}
				else
					m_plotValues = null;
			}
			m_bNeedsValidated = false;
		}
		return m_plotValues;
	}

	//data points sorted by x when the x axis is a time or value scale
	private Array getSortedDataPoints()
		{
		XAxisImpl xAxis = getPlot().getXAxisImpl(0);
		if(getChart().usesScaleType() && (xAxis.isTimeScale() || xAxis.isValueScale()))
			{
			Array sortedDataPoints = getChart().getGlobalDataPointArray();
			int cnt = m_series.getDataPointCount();
			sortedDataPoints.setSize(cnt, false);
			for(int i = 0; i < cnt; ++i)
				sortedDataPoints.setObject(i, m_series.getDataPointImpl(i));
			sortedDataPoints.sort();
			return sortedDataPoints;
			}
		return m_series.getDataPointArray();
		}
	/**
	 * Keeps a running sum over a window of m_iPeriod points. Example: y 2,4,6,8,10 with period 3
	 * gives windows ending at points 2, 3 and 4, with averages 4, 6 and 8. Period 3 with only 3
	 * points gives sizeMAvg 1, so the curve is null.
	 */
	private void calcMovingAverage()
	{
		Array pts = getSortedDataPoints();
		final int sizePts = pts.getSize();
		final int period1Pts = (m_iPeriod - 1);
		final int sizeMAvg = (sizePts - period1Pts);
		if(sizeMAvg > 1)
		{
			ScaleImpl xscale = getPlot().getXAxisImpl(0).m_scale;
			ValueArray[] stk = getCalcStack();
			ValueArray yvalues = stk[0];
			ValueArray xvalues = stk[1];
			ValueArray undo = stk[2];//raw y values, used to drop the oldest one from the running sum
			yvalues.setSize(sizeMAvg, 1);
			xvalues.setSize(sizeMAvg, 1);
			undo.setSize(sizePts, 1);

			int iOut = 0;
			int runCnt = 0;
			double sum = 0;
			boolean bHasBlanks = false;
			// A value x axis uses the point's own x; other axes map the point index to a scale
			// position.
			boolean AutoX = getPlot().getXAxisImpl(0).isValueScale();
			for(int i = 0; i < sizePts; ++i)
			{ //fill the buffers and calc moving avgs
				DataPointImpl dp = (DataPointImpl) pts.getObject(i);
				double y = dp.getYValueNotCheckScale();
				double dataY = y;
				if(dp.useForTrendLine())
				{
					++runCnt; sum += y;
				}
				else
				{
					// Excluded points are stored as NaN so they are skipped when they leave the
					// window.
					dataY = Double.NaN;
				}
				undo.getValue(i, 0).setValue(dataY);
				if(i >= period1Pts)
				{
					// A window with no usable points yields NaN, and calcStack2PlotValues then
					// drops that entry.
					if(runCnt > 0)
						y = (sum / runCnt);
					else
					{
						y = Double.NaN;
						bHasBlanks = true;
					}
					double x;
					if(AutoX)
						x = dp.getXValueNotCheckScale();
					else
						x = xscale.dataPointIndex2ScaleIndex(dp.getIndex());
					yvalues.getValue(iOut, 0).setValue(y);
					xvalues.getValue(iOut, 0).setValue(x);
					//now clear out the oldest
					y = undo.getValue(iOut, 0).getNumber();
					if(!Double.isNaN(y))
					{
						--runCnt; sum -= y;
					}
					++iOut;
				}
			}
			calcStack2PlotValues(yvalues, xvalues, bHasBlanks);
			}
		else
			m_plotValues = null;
	}
	/**
	 * Stack layout: stk[0] holds y, stk[1] the x matrix, stk[2] the x values to evaluate and
	 * stk[3] the automatic-intercept flag. A fixed intercept is subtracted from y before the fit
	 * and added back afterwards. stk[1] is then refilled with the plotting x positions, and a
	 * failed fit clears the curve.
	 */
	private void calcLinear(Array dataPoints)
	{
		ValueArray[] stk = getCalcStack();
		fillDataPointValues(dataPoints, stk[0], stk[1], true);//y's already in stk[0]
		transformIntercept(stk, true, true);

		Array pts = getSortedDataPoints();
		fillXValuesNewValues(pts, stk[2], dataPoints.getSize(), 1, false, false, true);
		if(trend(stk, 4, false))
			{
			transformIntercept(stk, false, true);
			fillXValuesNewValues(pts, stk[1], dataPoints.getSize(), 1, false, true, true);
			calcStack2PlotValues(stk[0], stk[1], false);
			}
		else
			m_plotValues = null;
	}
	/**
	 * Same flow as calcLinear, but it uses several x power columns and pointsPerStep samples per
	 * step. With bValueScale false, x on a time axis is the point index plus 1 rather than the
	 * scale value.
	 */
	private void calcPolynomial(Array dataPoints, int pointsPerStep)
	{
		ValueArray[] stk = getCalcStack();
		fillDataPointValues(dataPoints, stk[0], stk[1], false);//y's already in stk[0]
		transformIntercept(stk, true, true);

		Array pts = getSortedDataPoints();
		fillXValuesNewValues(pts, stk[2], dataPoints.getSize(), pointsPerStep, false, false, false);
		if(trend(stk, 4, false))
			{
			transformIntercept(stk, false, true);
			fillXValuesNewValues(pts, stk[1], dataPoints.getSize(), pointsPerStep, false, true, false);
			calcStack2PlotValues(stk[0], stk[1], false);
			}
		else
			m_plotValues = null;
	}

	/**
	 * The intercept is applied by division before the fit and by multiplication after it. trend
	 * fits log y, giving y = c * b^x.
	 */
	private void calcExponential(Array dataPoints, int pointsPerStep)
	{
		ValueArray stk[] = getCalcStack();
		fillDataPointValues(dataPoints, stk[0], stk[1], true);//y's already in stk[0]
		transformIntercept(stk, true, false);

		Array pts = getSortedDataPoints();
		fillXValuesNewValues(pts, stk[2], dataPoints.getSize(), pointsPerStep,
				false, false, true);
		if(trend(stk, 4, true))
			{
			transformIntercept(stk, false, false);
			fillXValuesNewValues(pts, stk[1], dataPoints.getSize(), pointsPerStep,
					false, true, true);
			calcStack2PlotValues(stk[0], stk[1], false);
			}
		else
			m_plotValues = null;
	}
	/**
	 * Both the data x and the evaluation x are replaced by ln x, so a linear fit gives y = m ln x
	 * + c. maxForecast 3 makes trend always fit a constant, which ignores the intercept setting.
	 */
	private void calcLogarithmic(Array dataPoints, int pointsPerStep)
	{
		ValueArray stk[] = getCalcStack();
		fillDataPointValues(dataPoints, stk[0], stk[1], true);//y's already in stk[0]
		transformLog(stk[1]);

		Array pts = getSortedDataPoints();
		fillXValuesNewValues(pts, stk[2], dataPoints.getSize(), pointsPerStep, true, false, true);
		transformLog(stk[2]);
		if(trend(stk, 3, false))
			{
			fillXValuesNewValues(pts, stk[1], dataPoints.getSize(), pointsPerStep, false, true, true);
			calcStack2PlotValues(stk[0], stk[1], false);
			}
		else
			m_plotValues = null;
	}

	/**
	 * Fits ln y against ln x. trend then rebuilds y = c * x^m from the exponentiated coefficients,
	 * with ln x replaced by x.
	 */
	private void calcPower(Array dataPoints, int pointsPerStep)
	{
		ValueArray stk[] = getCalcStack();
		fillDataPointValues(dataPoints, stk[0], stk[1], true);//y's already in stk[0]
		transformLog(stk[1]);

		Array pts = getSortedDataPoints();
		fillXValuesNewValues(pts, stk[2], dataPoints.getSize(), pointsPerStep,
			true, false, true);
		transformLog(stk[2]);
		if(trend(stk, 3, true))
			{
			fillXValuesNewValues(pts, stk[1], dataPoints.getSize(), pointsPerStep, false, true, true);
			calcStack2PlotValues(stk[0], stk[1], false);
			}
		else
			m_plotValues = null;
	}

	/**
	 * Reuses the existing PlotValues object. With blanks, only points whose y is a number are
	 * added, so the curve skips them. Otherwise the size matches exactly and NaN coordinates
	 * become 0.
	 */
	private void calcStack2PlotValues(ValueArray yvalues, ValueArray xvalues, boolean bHasBlanks)
	{
		if(m_plotValues == null)
			m_plotValues = new PlotValues(2);
		int cnt = yvalues.getRowCount();
		if(bHasBlanks)
			{
			m_plotValues.assureSize(0, true, false);
			for(int i = 0; i < cnt; ++i)
				{
				double x = xvalues.getValue(i, 0).getNumber();
				double y = yvalues.getValue(i, 0).getNumber();
				if(!Double.isNaN(y))
					m_plotValues.add(x, y);
				}
			}
		else
			{
			m_plotValues.assureSize(cnt, true, true);
			for(int i = 0; i < cnt; ++i)
				{
				PlotValue pv = m_plotValues.getValue(i);
				double x = xvalues.getValue(i, 0).getNumber();
				x = (Double.isNaN(x)) ? 0 : x;
				double y = yvalues.getValue(i, 0).getNumber();
				y = (Double.isNaN(y)) ? 0 : y;
				pv.setXValue(x);
				pv.setYValue(y);
				}
			}
	}

	//fills evenly spaced x values (and their powers) across the range including forecasts
	private void fillXValuesNewValues(
		Array dataPoints, ValueArray xvalues, int	numDataPoints, int pointsPerStep,
		boolean useBaseTen, boolean fromDataPoints, boolean debug)
		{
		XAxisImpl xAxis = getPlot().getXAxisImpl(0);
		ScaleImpl xscale = xAxis.m_scale;
		final boolean AutoX = xAxis.isValueScale();
		final boolean AutoDateTime = xAxis.isTimeScale();
		int actualSteps = m_series.getDataPointCount();
		double xstart, xend;
		// The start and end of the range are chosen as follows. A value axis uses the data's min
		// and max x. A plotting pass on a time axis uses the scale indices of the first and last
		// points; otherwise it runs from 0 to count-1. An evaluation pass on a time axis with
		// debug set uses scale values. The remaining cases use 1 to count, matching the index+1 x
		// used in fillDataPointValues.
		if(AutoX)
			{
			xstart = m_xMin;
			xend = m_xMax;
			}
		else if(fromDataPoints)
			{
			if(AutoDateTime)
				{
				DataPointImpl dp = (DataPointImpl) dataPoints.getObject(0);
				DataPointImpl dpe = (DataPointImpl) dataPoints.getObject(dataPoints.getSize() - 1);
				xstart = xscale.dataPointIndex2ScaleIndex(dp.getIndex());
				xend = xscale.dataPointIndex2ScaleIndex(dpe.getIndex());
				}
			else
				{
				xstart = 0;
				xend = actualSteps - 1;
				}
			}
		else if(debug && AutoDateTime)
			{
			DataPointImpl dp = (DataPointImpl) dataPoints.getObject(0);
			DataPointImpl dpe = (DataPointImpl) dataPoints.getObject(dataPoints.getSize() - 1);
			xstart = xscale.dataPointIndex2ScaleValue(dp.getIndex());
			xend = xscale.dataPointIndex2ScaleValue(dpe.getIndex());
			}
		else
			{
			xstart = 1;
			xend = actualSteps;
			}
		int maxSteps = actualSteps;
		// Each forecast is capped by the scale's allowable maximum; it adds steps and extends one
		// end of the range.
		if (usesForecast())
			{
			if(m_dForecastBackward != 0)
				{
				double forecast = Math.min(xscale.getMaxAllowableForecastBackward(), m_dForecastBackward);
				maxSteps = (int) (maxSteps + forecast);
				xstart -= forecast;
				}
			if(m_dForecastForward != 0)
				{
				double forecast = Math.min(xscale.getMaxAllowableForecastForward(), m_dForecastForward);
				maxSteps = (int) (maxSteps + forecast);
				xend += forecast;
				}
			// The logarithmic and power fits take the log of these x values afterwards. Moving a
			// backward-forecast start of zero or less up to .5 on this scale type keeps that log
			// defined.
			if(useBaseTen && xstart <= 0 && m_dForecastBackward != 0
				&& xscale.getType() == 2)
				xstart = .5;
			}

		// The range is subdivided pointsPerStep times per step. For example, 5 points with a
		// forward forecast of 2 and a value of 4 give maxSteps 7 and nRows 25.
		int nRows = (maxSteps - 1) * pointsPerStep + 1;
		// For example, order 4 with 3 data points gives 2 columns, holding x and x squared.
		final int nCols = (usesOrder()) ? Math.min(m_iOrder, numDataPoints - 1) : 1;

		xvalues.setSize(nRows, nCols);

		// For example, xstart 1, xend 7 and 25 rows give dx 0.25.
		double dx = (xend - xstart) / (nRows - 1);
		for(int i = 0; i < nRows; ++i)
			{
			double x = xstart + (i * dx);
			for(int j = 0; j < nCols; ++j)
				{
				xvalues.getValue(i, j).setValue(Math.pow(x, j + 1));
				}
			}
	}

	//called to obtain a set of data values for the LINEST function
	private void fillDataPointValues(Array dataPoints, ValueArray yvalues,
		ValueArray xvalues, boolean bValueScale)
	{
		// Fills one y row and one row of x powers per point. x comes from the point's x value on a
		// value axis, from the scale value on a time axis when bValueScale is set, and from index
		// plus 1 otherwise. The x range is recorded for fillXValuesNewValues.
		XAxisImpl xAxis = getPlot().getXAxisImpl(0);
		ScaleImpl xscale = xAxis.m_scale;
		final boolean AutoX = xAxis.isValueScale();
		final boolean AutoDateTime = xAxis.isTimeScale();
		final int nRows = dataPoints.getSize();
		final int nPts = nRows;
		final int nCols = (usesOrder()) ? Math.min(m_iOrder, nRows - 1) : 1;
		yvalues.setSize(nPts, 1);
		xvalues.setSize(nPts, nCols);

		m_xMin = Double.POSITIVE_INFINITY;
		m_xMax = Double.NEGATIVE_INFINITY;
		for(int i = 0; i < nPts; ++i)
			{
			DataPointImpl dp = (DataPointImpl) dataPoints.getObject(i);
			double dy = dp.getYValueNotCheckScale();
			double dx;
			yvalues.getValue(i, 0).setValue(dy);
			if(AutoX)
				dx = dp.getXValueNotCheckScale();
			else if(bValueScale && AutoDateTime)
				dx = xscale.dataPointIndex2ScaleValue(dp.getIndex());
			else
				dx = dp.getIndex() + 1;

			for(int j = 0; j < nCols; ++j)
				{
				xvalues.getValue(i, j).setValue(Math.pow(dx, j + 1));
				}
			m_xMin = Math.min(m_xMin, dx);
			m_xMax = Math.max(m_xMax, dx);
			}
	}

	/**
	 * With bFrom it records the automatic flag in stk[3] and shifts y before the fit; without it,
	 * it shifts the fitted y back. Example: intercept 5 turns y 7 into 2, and a fitted 2 back into
	 * 7. An arithmetic intercept of 0 fits with no constant and applies no shift, so the line
	 * passes through the origin.
	 */
	private void transformIntercept(ValueArray[] stk, boolean bFrom, boolean bArithmetic)
	{
		boolean bAuto = isAutoIntercept();
		if(!bArithmetic && m_dIntercept <= 0)
			bAuto = true;

		if(bFrom)
			{
			stk[3].setSize(1, 1);
			stk[3].getValue(0, 0).setValue(bAuto);
			}
		if(bAuto || m_dIntercept == 0)
			return;
		ValueArray ya = stk[0];
		for(int i = 0, cnt = ya.getRowCount(); i < cnt; ++i)
			{
			Value v = ya.getValue(i, 0);
			double d = v.getNumber();
			v.setValue(bArithmetic ? 
			((bFrom) ? d - m_dIntercept : d + m_dIntercept) :
			((bFrom) ? d / m_dIntercept : d * m_dIntercept));
			}
	}

	/**
	 * Only column 0 is changed, which is the only column for the log and power fits. Math.log
	 * gives NaN for negative input and negative infinity for zero.
	 */
	private void transformLog(ValueArray xvalues)
	{
		for(int i = 0, cnt = xvalues.getRowCount(); i < cnt; ++i)
			{
			Value v = xvalues.getValue(i, 0);
			v.setValue(Math.log(v.getNumber()));
			}
	}

	//fits the coefficients, then evaluates the trend at the x values in stk[2]
	private boolean trend(ValueArray stk[], int maxForecast, boolean bLog)
		{
		final ValueArray xv = stk[0];
		final ValueArray yv = stk[1];
		final ValueArray outv = stk[2];
		final ValueArray startv = stk[3];
		boolean bDoConstant = true;

		// Only callers passing 4 honour the stored intercept flag; a nonzero flag means a constant
		// is fitted.
		if(maxForecast == 4)
			bDoConstant = startv.getValue(0, 0).m_nNumber != 0;//auto intercept

		if(!linest(stk, bDoConstant, bLog))
			return false;

		// After linest, xv row 0 holds the coefficients: x^n down to x^1, then the constant last.
		// yv is reused to hold one result per evaluation row. With bLog the coefficients are
		// already exponentiated, so the result is a product of powers times the constant.
		int cntBlank = outv.getRowCount();
		yv.setSize(cntBlank, 1);
		Value lastCoeffY = xv.getRow(0)[xv.getColCount() - 1];
		int cnt = xv.getColCount() - 1;
		for(int i = 0, j; i < cntBlank; ++i)
			{
			double d = 0, iv;
			if(bLog)
				{
				d = 1;
				for(j = 0; j < cnt; ++j)
					d *= Math.pow(xv.getRow(0)[cnt - (j + 1)].m_nNumber, outv.getValue(i, j).m_nNumber);
				iv = d * lastCoeffY.m_nNumber;
				}
			else
				{
				for(j = 0; j < cnt; ++j)
					d += xv.getRow(0)[cnt - (j + 1)].m_nNumber * outv.getValue(i, j).m_nNumber;
				iv = d + lastCoeffY.m_nNumber;
				}
			yv.getValue(i, 0).setValue(iv);
			}

		// The stack slots are swapped so callers find the fitted y in stk[0] and the coefficients
		// in stk[1].
		stk[0] = yv; stk[1] = xv;
		return true;
		}

	/**
	 * Least squares by singular value decomposition. The y column is laid out along row 0 and
	 * copied into row 2. A column of ones is appended when a constant is wanted. In log mode a y
	 * of zero or less fails the fit. A nonzero result from svd also fails.
	 */
	private boolean linest(ValueArray[] stk, boolean bConstant, boolean bLog)
	{
		final ValueArray yv = stk[0];
		final ValueArray xv = stk[1];
		final int cx = yv.getRowCount();
		final int cy = yv.getColCount();

		yv.setSize(3, cx * cy);
		Value[] yya = yv.getRow(0);
		for(int i = 0; i < cx; ++i)
			yya[i * cy].copy(yv.getValue(i, 0));

		Value[] y_backup = yv.m_rows[0];
		Value[] rwY2 = yv.m_rows[2];
		for(int i = cx * cy; i-- > 0; )
			rwY2[i].copy(y_backup[i]);

		int cc = xv.getColCount();
		xv.getRowCount();
		int r = cx;
		int cnt2 = r*cy;
		if(bConstant)
			{
			xv.setSize(cnt2, cc + 1);
			for(int i = 0; i < cnt2; ++i)
				xv.getValue(i, cc).setValue(1);
			++cc;
			}

		int col = cx*cy + cc + 2;
		xv.setSize(col + cnt2, cc);
		xv.setSize(cnt2, cc);

		for(int i = 0; i < cnt2; ++i)
			{
			Value yvv = yv.getValue(2, i);
			if(bLog)
				{
				if(yvv.m_nNumber <= 0)
					return false;
				yvv.m_nNumber = Math.log(yvv.m_nNumber);
				}

			Value[] rwx = xv.getRow(i);
			Value[] rwXX = xv.getRow(i + col);
			for(int j = 0; j < cc; ++j)
				rwXX[j].copy(rwx[j]);
			}

		if(com.f1j.math.Math.svd(xv) != 0)
			return false;

		//zero out negligible singular values
		double maxg = 0;
		rwY2 = xv.getRow(cnt2);
		for(int j = 0; j < cc; ++j)
			{
			double d = Math.abs(rwY2[j].m_nNumber);
			if (d > maxg)
				maxg = d;
			}
			// Values below 1e-12 of the largest are zeroed; for example, a largest value of 1000
			// zeroes anything under 1e-9.
			double small = maxg * 1e-12;
		for(int j = 0; j < cc; ++j)
			if (Math.abs(rwY2[j].m_nNumber) < small)
				rwY2[j].m_nNumber = 0;

		com.f1j.math.Math.svbksub(xv, yv);

		// Without a fitted constant, a 0 is appended as the constant; in log mode it becomes
		// exp(0) = 1, a neutral multiplier.
		if(!bConstant)
			++cc;
		yv.setSize(1, cc);
		if(!bConstant)
			yv.getValue(0, cc - 1).setValue(0);
		rwY2 = yv.getRow(0);
		// Reverses every coefficient except the last, leaving the constant at the end as trend
		// expects.
		for(int i = 0, j = cc - 2; i < j; ++i, --j)
		{
			Value t = rwY2[j];
			rwY2[j] = rwY2[i];
			rwY2[i] = t;
		}

		if(bLog)
			for(int i = 0; i < cc; ++i)
			{
			Value yvv = yv.getValue(0, i);
			yvv.m_nNumber = Math.exp(yvv.m_nNumber);
			}
		return true;
		}


	/**
	 * When the format is automatic, the fixed palette index and width are passed on, so the reader
	 * sees a concrete colour and weight.
	 */
	public RWTrendLine getRWTrendLine(RWBase base)
	{
		if(m_line.isAuto())
		{
			LineStyle line = new LineStyle();
			int idx = getAutoPaletteIndex();
			int width = getAutoLineWidth();
			line.setColor(idx);
			line.setWeight(width);
			return new RWTrendLineImpl(base, line);
		}
		return new RWTrendLineImpl(base);
	}
	
	public RWTrendLine createRWTrendLine(RWBase base)
	{
		return new RWTrendLineImpl(base);
	}
	
	/**
	 * Reads and writes the outer fields directly, with no argument checks and no invalidation.
	 * getIntercept returns the raw NaN when the intercept is automatic.
	 */
	private final class RWTrendLineImpl extends RWLineImpl implements RWTrendLine
	{
		private RWTrendLineImpl(RWBase base)
		{
			super(base);
		}
		private RWTrendLineImpl(RWBase base, LineStyle style)
		{
			super(base, style);
		}

		public void setForecastBackward(double dForecast)
		{
			m_dForecastBackward = dForecast;
		}

		public double getForecastBackward()
		{
			return m_dForecastBackward;
		}
		
		public void setDisplayEquation(boolean bDisplay)
		{
			m_bDisplayEquation = bDisplay;
		}
		
		public boolean isDisplayEquation()
		{
			return m_bDisplayEquation;
		}

		public void setDisplayRSquared(boolean bDisplay)
		{
			m_bDisplayRSquared = bDisplay;
		}
		
		public boolean isDisplayRSquared()
		{
			return m_bDisplayRSquared;
		}
		
		public void setForecastForward(double dForecast)
		{
			m_dForecastForward = dForecast;
		}

		public double getForecastForward()
		{
			return m_dForecastForward;
		}

		public void setIntercept(double dIntercept)
		{
			m_dIntercept = dIntercept;
		}
		
		public double getIntercept()
		{
			return m_dIntercept;
		}
		
		public boolean isAutoIntercept()
			{
			return TrendLineImpl.this.isAutoIntercept();
			}
		
		public void setName(String name)
		{//also set auto to false
			// Passes auto false and validate false, so the name becomes fixed text without
			// invalidating anything.
			TrendLineImpl.this.setName(name, false, false);
		}
		
		public String getName()
		{
			return TrendLineImpl.this.getName();
		}
		public boolean hasName()
			{
			// True once the text has been set by hand rather than generated.
			return !TrendLineImpl.this.m_bAutoText;
			}
		
		public void setOrder(int nPoly)
		{
			m_iOrder = nPoly;
		}

		public int getOrder()
		{
			return m_iOrder;
		}

		public void setPeriod(int nPeriod)
		{
			m_iPeriod = nPeriod;
		}

		public int getPeriod()
		{
			return m_iPeriod;
		}

		public void setType(short sType)
		{
			m_sType = sType;
		}
		
		public int getType()
		{
			return m_sType;
		}
	}

}
