package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

/**
 * The major or minor tick marks of an axis. The style is 0 none, 1 inside, 2 outside or 3 cross;
 * the label position, kept on the major tick, is 0 none, 1 low, 2 high or 3 next to the axis.
 * Major ticks default to outside, minor ticks to none, and labels to next to the axis.
 */
public class TickImpl extends SharedObj implements Tick
{
	public short m_sStyle;
	public short m_sLabelPosition;

	AxisImpl m_axis;

	TickImpl(AxisImpl axis)
	{
		m_axis = axis;
	}

	/**
	 * m_axis is not set here; sharedCopy points it at the destination copy of the source axis.
	 */
	protected TickImpl(TickImpl that, CopyInfo copyInfo)
	{
		super(that, copyInfo);
	}

	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		return new TickImpl(this, copyInfo);
	}

	public void sharedCopy(Const that, CopyInfo copyInfo)
	{
		TickImpl from = (TickImpl) that;
		m_sStyle = from.m_sStyle;
		m_sLabelPosition = from.m_sLabelPosition;
		super.sharedCopy(that, copyInfo);
		m_axis = Helpers.getDstCopy(from.m_axis, copyInfo);
	}

	public short getLabelPosition()
	{
		return m_sLabelPosition;
	}

	public short getStyle()
	{
		return m_sStyle;
	}

	public boolean isVisible()
	{
		return m_sStyle != 0;
	}

	public void setLabelPosition(short labelPosition)
		throws F1Exception
	{
		if (labelPosition < 0 || labelPosition > 3)
			throwF1BadArgument();
		if (m_sLabelPosition != labelPosition)
		{
			m_sLabelPosition = labelPosition;
			m_axis.invalidateAll(false);
		}
	}

	public void setStyle(short style)
		throws F1Exception
	{
		if (style < 0 || style > 3)
			throwF1BadArgument();
		if (m_sStyle != style)
		{
			m_sStyle = style;
			m_axis.invalidateAll(false);
		}
	}

	void init()
	{
		style2Default();
		labelPosition2Default();
	}

	void init(TickImpl that)
	{
		m_sStyle = that.m_sStyle;
		m_sLabelPosition = that.m_sLabelPosition;
	}

	boolean isDefault()
	{
		return isDefaultStyle() && isDefaultLabelPosition();
	}

	boolean isDefaultLabelPosition()
	{
		return m_sLabelPosition == 3;
	}

	boolean isDefaultStyle()
	{
		return m_sStyle == getDefaultStyle();
	}

	boolean isLabelPositionHigh()
	{
		return m_sLabelPosition == 2;
	}

	/**
	 * Low and high put the labels at the outer edge of the plot rather than next to the axis.
	 */
	boolean isLabelPositionOuter()
	{
		return m_sLabelPosition == 1 || m_sLabelPosition == 2;
	}

	boolean isMajor()
	{
		return this == m_axis.m_majorTick;
	}

	boolean isStyleInOrOut()
	{
		return m_sStyle == 1 || m_sStyle == 2;
	}

	void labelPosition2Default()
	{
		m_sLabelPosition = 3;
	}

	void style2Default()
	{
		m_sStyle = getDefaultStyle();
	}

	private short getDefaultStyle()
	{
		return (short) (isMajor() ? 2 : 0);
	}
}
