package com.f1j.chart;

/**
 * Layout and drawing of the error bars of one direction and sign of a series: a segment from each
 * plot value to the end of its bar, and, with tee tops, a segment across that end.
 */
class ErrorBarInfo extends LineArrayInfo
{
	ErrorBar m_errorBar;

	private AxisSeriesInfo m_seriesInfo;

	ErrorBarInfo(AxisSeriesInfo seriesInfo)
	{
		super(seriesInfo.m_painter, 1073741851, (short) 23, true, true);
		m_seriesInfo = seriesInfo;
	}

	/**
	 * The error bar is also the line the segments are drawn with.
	 */
	void preInit(ErrorBar errorBar)
	{
		super.preInit((Line) errorBar);
		m_errorBar = errorBar;
	}

	/**
	 * One segment a value, two with tee tops.
	 */
	void init(int valueCount)
	{
		super.init(m_errorBar.isTeeTop() ? valueCount * 2 : valueCount);
	}

	void set(int valueIndex, int x1, int y1, int x2, int y2)
	{
		super.set(m_errorBar.isTeeTop() ? valueIndex * 2 : valueIndex, x1, y1, x2, y2);
	}

	void setTeeTop(int valueIndex, int x1, int y1, int x2, int y2)
	{
		super.set(valueIndex * 2 + 1, x1, y1, x2, y2);
	}

	/**
	 * The series' index and the error bar's type.
	 */
	public void getAPISelectionParams(int[] params)
	{
		params[0] = m_seriesInfo.m_series.getIndex();
		params[1] = m_errorBar.getType();
	}
}
