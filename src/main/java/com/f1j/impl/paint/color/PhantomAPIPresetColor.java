/*
 * Public-facing color for a preset value. Its RGB is fixed at construction, so it is not volatile.
 * The static block registers a factory that turns it back into a PresetColor with the same value,
 * so the preset survives a round trip.
 */
package com.f1j.impl.paint.color;

import com.f1j.paint.color.CustomColor;
import com.f1j.paint.color.OfficeColor;

import java.awt.Color;

/**
 * API color standing for a preset color value.
 */
class PhantomAPIPresetColor extends CustomColor
{
	private final PresetColorValue m_value;

	PhantomAPIPresetColor(PresetColorValue value)
	{
		super(new Color(value.getRGB()));
		this.m_value = value;
	}

	public PresetColorValue getValue()
	{
		return m_value;
	}

	@Override public boolean equals(Object o)
	{
		// Values are compared by identity, not by their RGB.
		return getClass() == o.getClass() && m_value == ((PhantomAPIPresetColor)o).m_value;
	}

	@Override public int hashCode()
	{
		return m_value.hashCode();
	}

	@Override public boolean isVolatileColor()
	{
		return false;
	}

	@Override public Color getAWTColor()
	{
		// The alpha flag is false, so the color is fully opaque.
		return new Color(m_value.getRGB(), false);
	}

	static
	{
		ColorImpl.registerFromAPIFactory(PhantomAPIPresetColor.class, new ColorImpl.FromAPIFactory()
		{
			@Override public ColorImpl fromAPI(OfficeColor color)
			{
				return new PresetColor(((PhantomAPIPresetColor)color).m_value);
			}
		});
	}
}
