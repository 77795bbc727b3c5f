package com.f1j.swing.common;

import java.awt.Color;

/**
 * A color kept in the color cache of an adapter, where it is found by its components. A key
 * color is made once and refilled for each lookup with makeKey; the colors cached copy their key.
 */
public class CacheableColor extends Color
{
	public static final long serialVersionUID = 1L;

	private int m_r;
	private int m_g;
	private int m_b;
	private int m_a;

	/**
	 * A key, to be filled by makeKey.
	 */
	public CacheableColor()
	{
		super(0, 0, 0, 0);
	}

	public CacheableColor(int r, int g, int b, int a)
	{
		super(r, g, b, a);
	}

	public void makeKey(int r, int g, int b, int a)
	{
		m_r = r;
		m_g = g;
		m_b = b;
		m_a = a;
	}

	public void makeKey(CacheableColor key)
	{
		makeKey(key.m_r, key.m_g, key.m_b, key.m_a);
	}

	public int hashCode()
	{
		return (m_a << 24) | (m_r << 16) | (m_g << 8) | m_b;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof CacheableColor))
			return false;
		CacheableColor c = (CacheableColor)o;
		return c.m_r == m_r && c.m_g == m_g && c.m_b == m_b && c.m_a == m_a;
	}
}
