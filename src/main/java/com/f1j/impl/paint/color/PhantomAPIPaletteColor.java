/*
 * Public-facing color for a palette index that the public PaletteColor does not take. It keeps the
 * palette and reads the RGB from it on each getAWTColor call, which is why it reports itself as
 * volatile. The static block registers a factory that turns such a color back into a
 * PaletteColorImpl with the same index, dropping the palette.
 */
package com.f1j.impl.paint.color;

import com.f1j.impl.paint.PaletteImpl;
import com.f1j.paint.color.OfficeColor;

import java.awt.Color;

/**
 * API color for palette indices that have no public palette color counterpart.
 */
class PhantomAPIPaletteColor extends OfficeColor
{
	private final PaletteImpl m_palette;
	private final int m_index;

	PhantomAPIPaletteColor(PaletteImpl palette, int index)
	{
		assert palette != null;
		assert PaletteImpl.isPaletteColor(index);
		this.m_palette = palette;
		this.m_index = index;
	}

	PaletteImpl getPalette()
	{
		return m_palette;
	}
	
	/**
	 * Keeps the index but binds another palette, checking both assertions again.
	 */
	PhantomAPIPaletteColor forPalette(PaletteImpl palette)
	{
		return new PhantomAPIPaletteColor(palette, m_index);
	}
	
	public int getPaletteIndex()
	{
		return m_index;
	}

	/**
	 * Only the class and index count, so instances bound to different palettes are equal. hashCode
	 * uses just the index to match.
	 */
	@Override public boolean equals(Object o)
	{
		return getClass() == o.getClass() && m_index == ((PhantomAPIPaletteColor)o).m_index;
	}

	@Override public int hashCode()
	{
		return m_index;
	}

	@Override public boolean isVolatileColor()
	{
		return true;
	}

	/**
	 * The palette is read at call time, and the alpha is ignored, so the result is opaque.
	 */
	@Override public Color getAWTColor()
	{
		return new Color(m_palette.getRGB(m_index), false);
	}

	static
	{
		ColorImpl.registerFromAPIFactory(PhantomAPIPaletteColor.class, new ColorImpl.FromAPIFactory()
		{
			@Override public ColorImpl fromAPI(OfficeColor color)
			{
				return new PaletteColorImpl(((PhantomAPIPaletteColor)color).m_index);
			}
		});
	}
}
