/*
 * Holds sizing values tied to one owning font: a width, a height, the font's twips height captured
 * by init, and a scale. Equality and hashing use only these four numbers, never the font.
 */
package com.f1j.impl.drawing.paint;

import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableImpl;

/** Contains the values of the base font used on calculation.
 */
public class FontBasis extends CopyableImpl<FontBasis>
{
	public short m_sWidth;
	public short m_sHeight;
	public short m_sFontHeight;
	public short m_sScale;

	public final Font m_font;

	FontBasis(Font font) { m_font = font; }
	protected FontBasis(FontBasis src, CopyInfo copyInfo )
	{
		super(src, copyInfo);
		// The copy points at the destination copy of the source's font, as mapped by the copy
		// info.
		m_font = src.m_font.getDstCopy( copyInfo );
	}
	@Override
	public FontBasis newInstance(CopyInfo copyInfo)
	{
		return new FontBasis(this, copyInfo);
	}

	@Override
	public boolean equals(FontBasis other, CopyInfo copyInfo)
	{
		return
		other != null &&
		m_sWidth      == other.m_sWidth &&
		m_sHeight     == other.m_sHeight &&
		m_sFontHeight == other.m_sFontHeight &&
		m_sScale      == other.m_sScale;
	}

	@Override
	public int hashCode()
	{
		return m_sWidth + m_sHeight + m_sFontHeight + m_sScale;
	}

	@Override
	public void copy(FontBasis src, CopyInfo copyInfo)
	{
		m_sWidth      = src.m_sWidth;
		m_sHeight     = src.m_sHeight;
		m_sFontHeight = src.m_sFontHeight;
		m_sScale      = src.m_sScale;

		super.copy(src, copyInfo);
	}

	public void init()
	{
		// Width, height and scale go back to zero, so isSizeBasisEstablished stays false until a
		// width or height is set to a nonzero value.
		m_sWidth      = 0;
		m_sHeight     = 0;
		m_sFontHeight = (short) m_font.getHeightTwips();
		m_sScale      = 0;
	}
	public boolean isSizeBasisEstablished()
	{
		return m_sWidth != 0 || m_sHeight != 0;
	}
}
