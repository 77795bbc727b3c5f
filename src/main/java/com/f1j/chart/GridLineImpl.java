/*
 * A grid line that reaches its chart and its invalidation through its axis, and counts as major
 * only when it is the very object held in the axis's m_majorGrid.
 */
package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * The major or minor grid lines of an axis.
 */
public class GridLineImpl extends LineImpl
{
	AxisImpl m_axis;

	GridLineImpl(AxisImpl axis)
	{
		m_axis = axis;
	}

	protected GridLineImpl(GridLineImpl that, CopyInfo copyInfo)
	{
		// m_axis stays unset here; sharedCopy points it at the destination copy of the source's
		// axis.
		super(that, copyInfo);
	}

	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		return new GridLineImpl(this, copyInfo);
	}

	public void sharedCopy(Const that, CopyInfo copyInfo)
	{
		super.sharedCopy(that, copyInfo);
		m_axis = Helpers.getDstCopy(((GridLineImpl) that).m_axis, copyInfo);
	}

	ChartImpl getChart()
	{
		return m_axis.getChart();
	}

	void invalidate()
	{
		m_axis.invalidate();
	}

	boolean isMajor()
	{
		return this == m_axis.m_majorGrid;
	}
}
