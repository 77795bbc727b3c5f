/*
 * Title bound to a single axis. Its text is read from the data source by the axis type and index,
 * any change invalidates the whole axis, and it takes label settings from the plot's label. A copy
 * is made by the copy constructor, which leaves m_axis unset, followed by sharedCopy, which points
 * it at the destination copy of the axis.
 */
package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;

public class AxisTitleImpl extends TitleImpl{

	AxisImpl m_axis;
	
	AxisTitleImpl(AxisImpl axis) {
		super(axis.getChart());
		m_axis = axis;
	}

	protected AxisTitleImpl(AxisTitleImpl a, CopyInfo copyInfo) {
		super(a, copyInfo);
	}
	
	public Mutable sharedNewInstance(CopyInfo copyInfo) {
		return new AxisTitleImpl(this, copyInfo);
	}
	
 	public void sharedCopy(Const aConstSrc, CopyInfo copyInfo) {		
		AxisTitleImpl tSrc = (AxisTitleImpl)aConstSrc;
		super.sharedCopy(aConstSrc, copyInfo);	
		m_axis = Helpers.getDstCopy(tSrc.m_axis, copyInfo);
	}

	LabelImpl getParentLabel() {
		return getPlot().m_label;
	}

	void invalidate() {
		m_axis.invalidateAll(false);
	}

	void updateData() {
		m_value = getDataSource().getAxisTitleValue(m_axis.getType(), m_axis.getIndex());
	}
	
	public RWTitle getRWTitle(RWBase parent) {
		return new AxisTitleImpl.RWTitleImpl(parent);
	}
	
	private class RWTitleImpl extends TitleImpl.RWTitleImpl implements RWTitle{
		protected RWTitleImpl(RWBase parent) {
			super(parent);
		}
		protected int getDefaultFontSizeInTwips() {
			// 200 twips is a 10-point default font.
			return 200;
		}
	}
}
