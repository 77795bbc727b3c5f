package com.f1j.chart;

import com.f1j.drawing.RWShapeProperties;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;

/**
 * The error bars of one direction and sign of a series. m_sType is 1 for X plus, 2 for X minus,
 * 3 for Y plus and 4 for Y minus. m_sSource tells how m_dValue gives the error: 1 as a percentage
 * of each value, 2 as a fixed value, 3 as a number of standard deviations, which bars the mean of
 * the series.
 */
public class ErrorBarImpl extends LineImpl implements ErrorBar
{
	private static final int kTeeTopSize = 125; // twips

	private SeriesImpl		m_series;
	public short			m_sType;
	public short			m_sSource;
	public double			m_dValue;
	public boolean			m_bTeeTop;
	public boolean			m_bVisible;
	private PlotValues		m_plotValues;
	private boolean			m_bNeedsValidated;

	ErrorBarImpl(SeriesImpl series, short sType)
	{
		m_series = series;
		m_sType = sType;
		init();
	}

	protected ErrorBarImpl(ErrorBarImpl src, CopyInfo ci)
	{
		super(src, ci);
	}

	@Override
	public Mutable sharedNewInstance(CopyInfo ci)
	{
		return new ErrorBarImpl(this, ci);
	}

	@Override
	public void sharedCopy(Const src, CopyInfo ci)
	{
		ErrorBarImpl srcErrorBar = (ErrorBarImpl) src;
		m_sType = srcErrorBar.m_sType;
		m_sSource = srcErrorBar.m_sSource;
		m_dValue = srcErrorBar.m_dValue;
		m_bTeeTop = srcErrorBar.m_bTeeTop;
		m_bVisible = srcErrorBar.m_bVisible;
		super.sharedCopy(src, ci);
		m_series = Helpers.getDstCopy(srcErrorBar.m_series, ci);
		invalidatePlotValues();
	}

	@Override
	final ChartImpl getChart()
	{
		return m_series.getChart();
	}

	public Series getSeries()
	{
		return m_series;
	}

	public short getType()
	{
		return m_sType;
	}

	public short getSource()
	{
		return m_sSource;
	}

	public double getValue()
	{
		return m_dValue;
	}

	public int getTeeTopSize()
	{
		return kTeeTopSize;
	}

	public boolean isTeeTop()
	{
		return m_bTeeTop;
	}

	/**
	 * The bars follow m_bVisible; the line only formats them.
	 */
	@Override
	public boolean isVisible()
	{
		return m_bVisible;
	}

	public boolean isXDirection()
	{
		return m_sType == 1 || m_sType == 2;
	}

	public boolean isYDirection()
	{
		return m_sType == 3 || m_sType == 4;
	}

	boolean isPlus()
	{
		return m_sType == 1 || m_sType == 3;
	}

	public void setSource(short source) throws F1Exception
	{
		if (!Helpers.checkErrorBarSource(source))
			throwF1BadArgument();
		m_sSource = source;
		invalidate();
	}

	public void setTeeTop(boolean bTeeTop)
	{
		m_bTeeTop = bTeeTop;
		invalidate();
	}

	public void setValue(double value) throws F1Exception
	{
		m_dValue = value;
		invalidate();
	}

	@Override
	public void setVisible(boolean bVisible)
	{
		if (m_bVisible != bVisible)
		{
			m_bVisible = bVisible;
			if (bVisible && m_line.isNull())
				m_line.setAuto();
			invalidate();
		}
	}

	/**
	 * Hides the bars without invalidating, for a chart type that has no axis in their direction.
	 */
	void setHidden()
	{
		m_bVisible = false;
	}

	/**
	 * Hidden fixed-value bars of 1 with tee tops and an automatic line.
	 */
	@Override
	void init()
	{
		m_line.init(false);
		m_sSource = 2;
		m_dValue = 1;
		m_bTeeTop = true;
		m_bVisible = false;
		invalidatePlotValues();
	}

	/**
	 * A file holds the bars as a series of their own; they take that series' line.
	 */
	public void init(SeriesImpl series)
	{
		m_line.init(series.m_backDrop.m_line);
	}

	@Override
	void invalidate()
	{
		invalidatePlotValues();
		m_series.updateAxisScales();
		m_series.invalidateAll(false);
	}

	void invalidatePlotValues()
	{
		m_bNeedsValidated = true;
	}

	void updateData()
	{
		invalidatePlotValues();
	}

	/**
	 * One value a plottable data point: its X and Y, and as the extra value the end of its bar.
	 * For standard deviations every bar starts at the mean of the series instead of the point.
	 */
	public PlotValues getPlotValues()
	{
		if (m_bNeedsValidated || m_plotValues == null)
		{
			if (m_plotValues == null)
				m_plotValues = new PlotValues(3);
			Array points = m_series.getPlottableDataPoints(true);
			int cnt = points.getSize();
			boolean bX = isXDirection();
			double dMean = 0;
			double dError = m_dValue;
			if (m_sSource == 3)
			{
				double dSum = 0, dSumSquares = 0;
				for (int i = 0; i < cnt; i++)
				{
					double d = getDirectionValue((DataPointImpl) points.getObject(i), bX);
					dSum += d;
					dSumSquares += d * d;
				}
				dMean = cnt > 0 ? dSum / cnt : 0;
				double dVariance = cnt > 1 ? (dSumSquares - dSum * dMean) / (cnt - 1) : 0;
				dError = m_dValue * Math.sqrt(Math.max(0, dVariance));
			}
			m_plotValues.assureSize(cnt, true, true);
			for (int i = 0; i < cnt; i++)
			{
				DataPointImpl dp = (DataPointImpl) points.getObject(i);
				PlotValue pv = m_plotValues.getValue(i);
				double x = dp.getXValue();
				double y = dp.getYValue();
				double dBase = getDirectionValue(dp, bX);
				double dPointError = dError;
				if (m_sSource == 3)
				{
					dBase = dMean;
					if (bX)
						x = dMean;
					else
						y = dMean;
				}
				else if (m_sSource == 1)
					dPointError = Math.abs(dBase) * m_dValue / 100.0;
				pv.setXValue(x);
				pv.setYValue(y);
				pv.setExtraValue(isPlus() ? dBase + dPointError : dBase - dPointError);
			}
			m_bNeedsValidated = false;
		}
		return m_plotValues;
	}

	private static double getDirectionValue(DataPointImpl dp, boolean bX)
	{
		return bX ? dp.getXValue() : dp.getYValue();
	}

	public RWErrorBar getRWErrorBar(RWBase rwBase)
	{
		return new RWErrorBarImpl(rwBase);
	}

	@Override
	public RWShapeProperties getRWShapeProperties(RWBase rwBase)
	{
		return new RWErrorBarImpl(rwBase);
	}

	private final class RWErrorBarImpl extends RWLineImpl implements RWErrorBar
	{
		private RWErrorBarImpl(RWBase rwBase)
		{
			super(rwBase);
		}

		/**
		 * These setters write the outer fields directly, with no range check and no invalidation.
		 */
		public void setVisible(boolean bVisible)
		{
			m_bVisible = bVisible;
			if (bVisible && m_line.isNull())
				m_line.setAuto();
		}

		public boolean isVisible()
		{
			return m_bVisible;
		}

		public void setValueType(short valueType)
		{
			m_sSource = valueType;
		}

		public short getValueType()
		{
			return m_sSource;
		}

		public void setShowEndCap(boolean bShow)
		{
			m_bTeeTop = bShow;
		}

		public boolean isShowEndCap()
		{
			return m_bTeeTop;
		}

		public void setValue(double value)
		{
			m_dValue = value;
		}

		public double getValue()
		{
			return m_dValue;
		}
	}
}
