/*
 * Describes a color picker with one palette group of fixed palette colors, plus automatic and
 * default colors and a custom-color flag, all taken from the constructor. The color array and
 * divider rows are static and shared by every instance. Only the group and its title, read from
 * the group's resources, are built per instance.
 */
package com.f1j.impl.paint.color;

import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Resources;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;

/**
 * Color picker palette layout with one standard section.
 */
public class PaletteColorPickerLayout extends ColorPickerLayoutImpl
{
	/**
	 * Holds one PaletteColorImpl per entry of PaletteImpl.s_visualLayout, in the same order. Each
	 * palette index is the layout entry plus 8.
	 */
	private final static ColorImpl[] s_colors = new ColorImpl[PaletteImpl.s_visualLayout.length];
	private final static int[] s_dividerRows;
	static
	{
		for (int i = 0; i < s_colors.length; i++)
			s_colors[i] = new PaletteColorImpl(PaletteImpl.s_visualLayout[i] + 8);
		// Handed to the palette group as its divider rows.
		s_dividerRows = new int[] { 5 };
	}

	private final PaletteSource m_paletteSource;
	private final ColorImpl m_automaticColor;
	private final ColorImpl m_defaultColor;
	private final boolean m_allowCustomColor;

	private final PaletteGroupImpl[] m_paletteGroups = new PaletteGroupImpl[1];

	public PaletteColorPickerLayout(Group group, PaletteSource paletteSource, ColorImpl automaticColor, ColorImpl defaultColor, boolean allowCustomColor)
	{
		this.m_paletteSource = paletteSource;
		this.m_automaticColor = automaticColor;
		this.m_defaultColor = defaultColor;
		this.m_allowCustomColor = allowCustomColor;
		// The title string is fetched from these resources and wrapped in a CharBuffer before the
		// single group is built.
		final Resources resources = Resources.lockAndGetResources(group);
		m_paletteGroups[0] = new PaletteGroupImpl(new CharBuffer(resources.getString(1073741824)), s_colors, s_dividerRows);
	}

	@Override public PaletteSource getPaletteSource()
	{
		return m_paletteSource;
	}

	@Override public PaletteGroupImpl[] getPaletteGroups()
	{
		return m_paletteGroups;
	}

	/**
	 * Always 8, whatever the number of colors in the group.
	 */
	@Override public int getLayoutWidth()
	{
		return 8;
	}

	@Override public ColorImpl getAutomaticColor()
	{
		return m_automaticColor;
	}

	@Override public ColorImpl getDefaultColor()
	{
		return m_defaultColor;
	}

	@Override public boolean allowCustomColor()
	{
		return m_allowCustomColor;
	}
}
