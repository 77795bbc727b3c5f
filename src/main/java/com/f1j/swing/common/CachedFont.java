package com.f1j.swing.common;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

/**
 * A font of the Swing device contexts with its metrics, as kept in the font cache of a group.
 */
public class CachedFont
{
	final String m_strName;
	final int m_nHeight;
	final boolean m_bBold;
	final boolean m_bItalic;

	public final Font m_font;
	public final FontMetrics m_fontMetrics;
	/**
	 * -1 until tested, 0 when text turned a quarter is no wider than plain text, 1 when it must be
	 * measured turned.
	 */
	public int m_iRotatedWidth = -1;

	/**
	 * @param nHeight the size in pixels
	 */
	CachedFont(String strName, int nHeight, boolean bBold, boolean bItalic)
	{
		m_strName = strName;
		m_nHeight = nHeight;
		m_bBold = bBold;
		m_bItalic = bItalic;
		m_font = new Font(strName, (bBold ? Font.BOLD : 0) | (bItalic ? Font.ITALIC : 0), nHeight);
		m_fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(m_font);
	}

	boolean matches(String strName, int nHeight, boolean bBold, boolean bItalic)
	{
		return m_nHeight == nHeight && m_bBold == bBold && m_bItalic == bItalic && m_strName.equals(strName);
	}
}
