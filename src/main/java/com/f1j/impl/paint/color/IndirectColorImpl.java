/*
 * Base for colors whose raw RGBA is fetched through getRawRGBA on every request. getRGBA applies
 * the transform and caches the result, and it recomputes only when the raw value changes.
 */
package com.f1j.impl.paint.color;

/**
 * Super class for indirect colors; the color value is recomputed when the base color changes.
 */
public abstract class IndirectColorImpl extends ColorImpl
{
	/**
	 * Forces the first transformed request to compute. Without it, m_rawRGBA starts at 0 and would
	 * falsely match a raw value of 0.
	 */
	private boolean m_firstTime = true;
	private int m_rawRGBA;
	private int m_rgba;

	protected IndirectColorImpl(TransformModel transform)
	{
		super(transform);
	}

	abstract protected int getRawRGBA(PaletteSource palette);
	
	protected @Override int getRGBA(PaletteSource paletteSource, TransformModel transform)
	{
		int rawRGBA = getRawRGBA(paletteSource);
		// With no transform, the raw value is returned and the cache is left untouched.
		if (transform == null)
			return rawRGBA;
		
		if (rawRGBA != m_rawRGBA || m_firstTime)
		{
			this.m_rawRGBA = rawRGBA;
			this.m_rgba = new ColorModel().setRGBA(rawRGBA).transform(transform).getRGBA();
			this.m_firstTime = false;
		}
		return m_rgba;
	}

	public @Override String toString()
	{
		return "IndirectColorImpl(m_firstTime=" + m_firstTime + ", m_rawRGBA=0x" + ColorHelpers.toHexString8(m_rawRGBA) + ", m_rgba=0x" + ColorHelpers.toHexString8(m_rgba) + ") : " + super.toString();
	}
}
