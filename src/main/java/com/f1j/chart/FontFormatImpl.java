package com.f1j.chart;

import com.f1j.impl.drawing.paint.FormatHolder;
import com.f1j.impl.paint.AbstractFont;
import com.f1j.impl.drawing.paint.Font;

/**
 * The font part of a chart format. Beside the drawing font properties it tells whether the font
 * size scales with the chart, which a font with a size basis does.
 */
public class FontFormatImpl
	extends com.f1j.impl.drawing.paint.FontFormatImpl<FontFormatImpl, FontFormat>
{
	private boolean m_bAutoScale;

	public FontFormatImpl(FormatHolder formatHolder)
	{
		super(formatHolder);
	}

	protected FontFormat createAPI()
	{
		return new API();
	}

	public boolean isAutoScale()
	{
		return m_bAutoScale;
	}

	public void setAutoScale(boolean bAutoScale)
	{
		m_bAutoScale = bAutoScale;
		setDefineProp(FontFormat.eAutoScale, true);
	}

	public void set(AbstractFont font)
	{
		super.set(font);
		if (font instanceof Font)
			setAutoScale(((Font)font).isFontBasis());
	}

	public class API
		extends com.f1j.impl.drawing.paint.FontFormatImpl<FontFormatImpl, FontFormat>.API
		implements FontFormat
	{
		public boolean isAutoScale()
		{
			return FontFormatImpl.this.isAutoScale();
		}

		public void setAutoScale(boolean bAutoScale)
		{
			FontFormatImpl.this.setAutoScale(bAutoScale);
		}
	}
}
