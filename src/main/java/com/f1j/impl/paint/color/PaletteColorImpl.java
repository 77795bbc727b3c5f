/*
 * Refers to a color by palette index rather than by value. Each request reads the current RGB at
 * that index from the palette source and forces full alpha, and IndirectColorImpl then applies any
 * transform. getAPI maps a nonnegative index to the public PaletteColor and any other index to
 * PhantomAPIPaletteColor.
 */
package com.f1j.impl.paint.color;

import com.f1j.paint.color.OfficeColor;
import com.f1j.paint.color.PaletteColor;

/**
 * Mapping of palette color.
 */
public class PaletteColorImpl extends IndirectColorImpl
{
	private final int m_index;

	public PaletteColorImpl(int index)
	{
		this(index, null);
	}

	protected PaletteColorImpl(int index, TransformModel transform)
	{
		super(transform);
		this.m_index = index;
	}

	protected @Override ColorImpl clone(TransformModel transform)
	{
		return new PaletteColorImpl(m_index, transform);
	}

	protected @Override int getRawRGBA(PaletteSource paletteSource)
	{
		// OR-ing with 0xFF000000 makes the alpha byte opaque, so 0x00336699 becomes 0xFF336699.
		return paletteSource.getPalette().getRGB(m_index) | 0xFF000000;
	}

	/**
	 * The cast relies on super.equals having accepted o. Two instances match only with equal
	 * indices.
	 */
	public @Override boolean equals(Object o)
	{
		return super.equals(o) && m_index == ((PaletteColorImpl)o).m_index;
	}

	public @Override int hashCode()
	{
		// Equal indices add the same amount, which keeps this consistent with equals.
		return super.hashCode() + m_index;
	}

	@Override
	public OfficeColor getAPI(PaletteSource paletteSource)
	{
		return m_index >= 0 ? new PaletteColor(paletteSource.getPalette().getAPI(), m_index) : new PhantomAPIPaletteColor(paletteSource.getPalette(), m_index);
	}

	public int getPaletteIndex()
	{
		return m_index;
	}
	
	@Override
	public int getNearestPaletteIndex(PaletteSource palette, int defaultIndex)
	{
		// The index is returned as is, whatever the palette or default index.
		return m_index;
	}

	public @Override String toString()
	{
		return "PaletteColorImpl(m_index=" + m_index + ") : " + super.toString();
	}
}
