package com.f1j.chart;

/**
 * Layout and drawing of one trend line of a series: a segment between each two of its plot
 * values. A trend line computed at several steps between the X values is a curve and is drawn as
 * one polyline.
 */
class TrendLineInfo extends LineArrayInfo
{
	TrendLine m_trendLine;

	private AxisSeriesInfo m_seriesInfo;

	TrendLineInfo(AxisSeriesInfo seriesInfo)
	{
		super(seriesInfo.m_painter, 1073741837, (short) 19, true, true);
		m_seriesInfo = seriesInfo;
	}

	void preInit(TrendLine trendLine)
	{
		super.preInit(trendLine);
		m_trendLine = trendLine;
	}

	/**
	 * @param stepSize the number of plot values between two X values; above 1 the line is a curve
	 */
	void init(int segmentCount, int stepSize)
	{
		setPaintAsPolyline(stepSize > 1);
		init(segmentCount);
	}

	/**
	 * The series' index and the trend line's index within it.
	 */
	public void getAPISelectionParams(int[] params)
	{
		params[0] = m_seriesInfo.m_series.getIndex();
		params[1] = m_trendLine.getIndex();
	}
}
