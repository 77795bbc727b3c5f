package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Value;

/**
 * A line drawn across the plot at a value of its axis, with a name for its legend entry. It is
 * drawn behind the data points unless set in front of them.
 */
public class AxisLineImpl extends LineImpl implements AxisLine
{
	private AxisImpl		m_axis;
	private String			m_strName;
	private Value			m_value;
	private boolean			m_bBehindPoints;
	public LegendItemImpl	m_legendItem;

	AxisLineImpl(AxisImpl axis)
	{
		m_axis = axis;
		m_legendItem = new LegendItemAxisLineImpl(this);
	}

	protected AxisLineImpl(AxisLineImpl src, CopyInfo ci)
	{
		super(src, ci);
	}

	@Override
	public Mutable sharedNewInstance(CopyInfo ci)
	{
		return new AxisLineImpl(this, ci);
	}

	@Override
	public void sharedCopy(Const src, CopyInfo ci)
	{
		AxisLineImpl from = (AxisLineImpl) src;
		m_strName = from.m_strName;
		m_value = from.m_value;
		m_bBehindPoints = from.m_bBehindPoints;
		m_legendItem = Helpers.clone(from.m_legendItem, ci);
		super.sharedCopy(src, ci);
		m_axis = Helpers.getDstCopy(from.m_axis, ci);
	}

	@Override
	final ChartImpl getChart()
	{
		return m_axis.getChart();
	}

	int getIndex()
	{
		for (int i = m_axis.getAxisLineCount(); i-- > 0;)
		{
			if (m_axis.getAxisLineImpl(i) == this)
				return i;
		}
		return -1;
	}

	String getName()
	{
		return m_strName;
	}

	void setName(String strName)
	{
		m_strName = strName;
		m_legendItem.invalidate();
	}

	Value getValue()
	{
		return m_value;
	}

	void setValue(Value value)
	{
		m_value = value;
		invalidate();
	}

	/**
	 * The value where the line crosses its axis; a value that is no number gives 0.
	 */
	double getPlotValue()
	{
		return m_value != null && m_value.isNumber() ? m_value.getNumber() : 0;
	}

	boolean isBehindPoints()
	{
		return m_bBehindPoints;
	}

	void setBehindPoints(boolean bBehindPoints)
	{
		m_bBehindPoints = bBehindPoints;
		invalidate();
	}

	/**
	 * A visible automatic line behind the points, at no value and with no name.
	 */
	@Override
	void init()
	{
		m_line.init(false);
		m_strName = null;
		m_value = null;
		m_bBehindPoints = true;
		m_legendItem.init();
	}

	@Override
	void invalidate()
	{
		m_axis.invalidate();
	}
}
