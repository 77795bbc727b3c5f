package com.f1j.chart;

/**
 * Layout and drawing of one axis line: a line across the plot at a value of its axis, laid out
 * like a grid line of that axis and selected like one.
 */
class AxisLineInfo extends LineArrayInfo
{
	AxisLineImpl m_axisLine;

	AxisLineInfo(AxisInfoBase axisInfo)
	{
		super(axisInfo.m_painter, 1073741842, (short) 7, false, true);
		setSelectable(axisInfo, true);
	}

	void preInit(AxisLine axisLine)
	{
		super.preInit(axisLine);
		m_axisLine = (AxisLineImpl) axisLine;
	}
}
