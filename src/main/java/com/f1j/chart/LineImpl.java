/*
 * Implements a chart line whose whole appearance lives in one LineStyle: visible means the style
 * is not null, and hiding or showing switches it between none and auto. Formats move through
 * FormatImpl, whose line format reads this style in getFormatValues and writes it back in
 * setFormatValues. The RWLineImpl inner class gives read and write access to the same style and
 * routes visibility back to the enclosing line.
 */
package com.f1j.chart;

import com.f1j.drawing.RWShapeProperties;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObj;

public abstract class LineImpl extends SharedObj implements Line
{

	public LineStyle m_line;

	LineImpl()
	{
		m_line = new LineStyle();
	}

	protected LineImpl(LineImpl that, CopyInfo copyInfo)
	{
		super(that, copyInfo);
	}

	public Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	public void sharedCopy(Const that, CopyInfo copyInfo)
	{
		// Replaces the style with a clone of that line's style, then lets the superclass copy its
		// own part.
		m_line = Helpers.clone(((LineImpl) that).m_line, copyInfo);
		super.sharedCopy(that, copyInfo);
	}

	abstract ChartImpl getChart();

	public void delete()
	{
		setVisible(false);
	}

	/**
	 * Returns a fresh FormatImpl filled from the current style, with every line property marked
	 * defined; edits to it change nothing until passed to setFormat.
	 */
	public Format getFormat()
	{
		FormatImpl format = new FormatImpl(getChart());
		getFormatValues(format);
		return format;
	}

	public LineStyle getLineStyle()
	{
		return m_line;
	}

	/**
	 * Default means a null style with weight 0 and color 64; isDefaultVisibleFormat asks the same
	 * of a solid style.
	 */
	public boolean isDefaultFormat()
	{
		return m_line.isNull() && isDefaultWeight() && isDefaultColor();
	}

	public boolean isDefaultVisibleFormat()
	{
		return m_line.isSolid() && isDefaultWeight() && isDefaultColor();
	}

	private boolean isDefaultColor()
	{
		return m_line.getColor() == 64;
	}

	private boolean isDefaultWeight()
	{
		return m_line.getWeight() == 0;
	}

	public boolean isVisible()
	{
		return !m_line.isNull();
	}

	public void setFormat(Format format)
		throws F1Exception
	{
		FormatImpl fmt = (FormatImpl) format;
		fmt.values2Indexes();
		setFormatValues(fmt);
		invalidate();
	}

	public void setVisible(boolean visible)
	{
		// Acts only when the state changes, so repeated calls cause no invalidate; showing sets
		// the style to auto, hiding sets it to none.
		if (isVisible() != visible)
		{
			if (visible)
				m_line.setAuto();
			else
				m_line.setNone();

			invalidate();
		}
	}

	void init()
	{
		m_line.init(true);
	}

	void init(LineImpl that)
	{
		m_line.init(that.m_line);
	}

	void invalidate()
	{
		assert(false);
	}

	void getFormatValues(FormatImpl format)
	{
		format.m_line.set(m_line);
	}

	void setFormatValues(FormatImpl format)
	{
		format.m_line.get(m_line);
	}

	/**
	 * Each call wraps this line's own style in a new reader-writer; getRWShapeProperties returns
	 * the same kind of object.
	 */
	public RWLine getRWLine(RWBase rwBase)
	{
		return new RWLineImpl(rwBase);
	}

	public RWShapeProperties getRWShapeProperties(RWBase rwBase)
	{
		return new RWLineImpl(rwBase);
	}

	protected class RWLineImpl extends RWShapePropertiesImpl
		implements RWLine
	{

		protected RWLineImpl(RWBase rwBase)
		{
			this(rwBase, LineImpl.this.m_line);
		}

		protected RWLineImpl(RWBase rwBase, LineStyle line)
		{
			super(LineImpl.this.getChart(), null, line, rwBase);
		}

		public void setVisible(boolean visible)
		{
			LineImpl.this.setVisible(visible);
		}

		public boolean isVisible()
		{
			return LineImpl.this.isVisible();
		}

		/**
		 * Default color that setExcel2007ShapePropertiesDefaults passes to the pen; subclasses can
		 * override it.
		 */
		protected int getDefaultColor()
		{
			return 0;
		}

		public void setExcel2007ShapePropertiesDefaults()
		{
			// default color and a 15-twip line weight
			getPen().setDefaultColor(LineImpl.this.getChart(), getDefaultColor());
			LineImpl.this.getLineStyle().setWeight(15);
		}
	}
}
