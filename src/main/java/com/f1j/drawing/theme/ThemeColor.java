/*
 * Represents a color as a theme slot plus a tint, resolved against a color scheme only when an
 * actual color is needed. The static block registers a converter so that ColorImpl can turn an API
 * ThemeColor into a tinted SchemeColor. getAWTColor reads the slot's ARGB from the scheme and
 * applies the tint only when it is nonzero. Instances are immutable, and forColorScheme produces a
 * copy bound to another scheme.
 */
package com.f1j.drawing.theme;

import com.f1j.impl.drawing.color.SchemeColor;
import com.f1j.impl.drawing.color.TintHelper;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeHelpers;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.ColorModel;
import com.f1j.paint.color.OfficeColor;

import java.awt.Color;

public class ThemeColor extends OfficeColor
{
	private final ColorScheme m_colorScheme;
	private final ColorSchemeEntry m_entry;
	private final double m_tint;

	static
	{
		ColorImpl.registerFromAPIFactory(ThemeColor.class, new ColorImpl.FromAPIFactory()
		{
			@Override
			public ColorImpl fromAPI(OfficeColor paintColor)
			{
				ThemeColor color = (ThemeColor)paintColor;
				return TintHelper.applyTint(new SchemeColor(ThemeHelpers.schemeColorAPI2Impl(color.m_entry)), color.m_tint);
			}
		});
	}

	public ThemeColor(ColorScheme theme, ColorSchemeEntry entry)
	{
		this(theme, entry, 0);
	}

	/**
	 * Tint must lie in [-1, 1] and is rounded to two decimals, for example 0.256 becomes
	 * Math.round(25.6)/100 = 0.26.
	 */
	public ThemeColor(ColorScheme theme, ColorSchemeEntry entry, double tint)
	{
		if (theme == null)
			throw new NullPointerException();
		if (tint < -1 || tint > 1)
			throw new IllegalArgumentException();

		m_colorScheme = theme;
		m_entry = entry;
		m_tint = Math.round(tint * 100) / 100.;
	}

	public ColorScheme getColorScheme()
	{
		return m_colorScheme;
	}

	public ThemeColor forColorScheme(ColorScheme newScheme)
	{
		return new ThemeColor(newScheme, m_entry, m_tint);
	}

	public ColorSchemeEntry getEntry()
	{
		return m_entry;
	}

	public double getTint()
	{
		return m_tint;
	}

	/**
	 * The scheme is not compared, so equal slot and tint mean equal colors whichever scheme each
	 * is bound to.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || getClass() != obj.getClass())
			return false;
		ThemeColor other = (ThemeColor)obj;
		return m_entry == other.m_entry
			&& Math.round(m_tint * 100) == Math.round(other.m_tint * 100);
	}

	@Override
	public int hashCode()
	{
	    // Adds the tint in hundredths to the slot's hash, for example a tint of -0.5 adds -50.
	    return m_entry.hashCode() + (int)Math.round(m_tint * 100);
	}

	@Override
	public boolean isVolatileColor()
	{
		return true;
	}
	
	@Override
	public Color getAWTColor()
	{
		int argb = ColorSchemeImpl.fromAPI(m_colorScheme).getSchemeRGBA(ThemeHelpers.schemeColorAPI2Impl(m_entry));
		
		if(m_tint == 0.)
		{
			return new Color(argb, true);
		}
		
		// A nonzero tint is applied through a ColorModel and converted back to ARGB with alpha
		// kept.
		ColorModel model = new ColorModel().setRGBA(argb);
		
		return new Color(TintHelper.transformTint(model, m_tint).getRGBA(), true);
	}
}
