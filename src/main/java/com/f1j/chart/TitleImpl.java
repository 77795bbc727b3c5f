package com.f1j.chart;

import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.Value;

/**
 * The title of a chart; AxisTitleImpl is the title of an axis. The text is the data source's
 * title value, read by updateData, and the title shows while that value is not empty.
 */
public class TitleImpl extends LabelImpl implements Title
{
	Value m_value;

	TitleImpl(ChartImpl chart)
	{
		super(chart);
	}

	protected TitleImpl(TitleImpl rhs, CopyInfo copyInfo)
	{
		super(rhs, copyInfo);
	}

	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		return new TitleImpl(this, copyInfo);
	}

	public void sharedCopy(Const rhs, CopyInfo copyInfo)
	{
		m_value = ((TitleImpl)rhs).m_value;
		super.sharedCopy(rhs, copyInfo);
	}

	/**
	 * The title is hidden until the data source gives it text again.
	 */
	public void delete()
	{
		m_value = null;
		invalidate();
	}

	public boolean isVisible()
	{
		return m_value != null && !m_value.isEmpty();
	}

	/**
	 * The title value in the title's own format, or the linked one; empty without a value.
	 */
	public FormatBuffer valueToBuffer(FormatBuffer fb)
	{
		if (m_value == null)
		{
			fb.clear();
			return fb;
		}
		return m_chart.valueToBuffer(m_value, m_bValueFormatLinked ? null : m_valueFormat, fb);
	}

	/**
	 * @return the title's text, or null when it has none
	 */
	public String getText()
	{
		return isVisible() ? valueToBuffer(new FormatBuffer()).toString() : null;
	}

	LabelImpl getParentLabel()
	{
		return m_chart.m_label;
	}

	void invalidate()
	{
		m_chart.fireTitleChanged(1536);
	}

	void updateData()
	{
		m_value = getDataSource().getTitleValue();
	}

	public RWTitle getRWTitle(RWBase parent)
	{
		return new RWTitleImpl(parent);
	}

	/**
	 * A reader appends the title's text runs, or sets its formula, into a buffer that the caller
	 * hands on to the data source.
	 */
	protected class RWTitleImpl extends LabelImpl.RWChartElementImpl implements RWTitle
	{
		private final CharBuffer m_buffer = new CharBuffer();
		private boolean m_bFormula;

		protected RWTitleImpl(RWBase parent)
		{
			super(TitleImpl.this, parent);
		}

		protected int getDefaultFontSizeInTwips()
		{
			// 18 pt
			return 360;
		}

		public void appendText(String textToAppend)
		{
			m_buffer.append(textToAppend);
		}

		public void setFormula(String formula)
		{
			m_buffer.init(formula);
			m_bFormula = true;
		}

		public String getText()
		{
			return TitleImpl.this.getText();
		}

		public CharBuffer getBuffer()
		{
			return m_buffer;
		}

		public boolean isFormulaBuffer()
		{
			return m_bFormula;
		}

		public boolean isVisible()
		{
			return TitleImpl.this.isVisible();
		}
	}
}
