package com.f1j.swing.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.util.HashMap;

/**
 * Dialog units: the layouts of the dialog resources are given in them, so that they scale with
 * the font. A dialog unit is a quarter of the average character width across and an eighth of the
 * character height down. The base units, the average width and the height of the font of a
 * component, are kept per font until clear().
 */
public class DlgUnits
{
	private static final String s_strAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final HashMap<Font, Dimension> s_baseUnits = new HashMap<Font, Dimension>();

	/**
	 * The base units of the component's font; baseUnits, if not null, are taken as they are.
	 */
	public static Dimension getDlgBaseUnits(Component component, Dimension baseUnits)
	{
		if (baseUnits != null)
			return baseUnits;
		Font font = component.getFont();
		synchronized (s_baseUnits)
		{
			Dimension units = s_baseUnits.get(font);
			if (units == null)
			{
				FontMetrics fm = component.getFontMetrics(font);
				int cx = (fm.stringWidth(s_strAlphabet) / 26 + 1) / 2;
				units = new Dimension(cx, fm.getHeight());
				s_baseUnits.put(font, units);
			}
			return new Dimension(units);
		}
	}

	/**
	 * Forgets the base units of all fonts.
	 */
	public static void clear()
	{
		synchronized (s_baseUnits)
		{
			s_baseUnits.clear();
		}
	}

	public static int xDlusToPixels(Dimension baseUnits, int x)
	{
		return (x * baseUnits.width + 2) / 4;
	}

	public static int yDlusToPixels(Dimension baseUnits, int y)
	{
		return (y * baseUnits.height + 4) / 8;
	}

	public static int xDlusToPixels(Component component, int x)
	{
		return xDlusToPixels(getDlgBaseUnits(component, null), x);
	}

	public static int yDlusToPixels(Component component, int y)
	{
		return yDlusToPixels(getDlgBaseUnits(component, null), y);
	}

	/**
	 * Converts the insets in place and returns them.
	 */
	public static Insets dlusToPixels(Dimension baseUnits, Insets insets)
	{
		insets.top = yDlusToPixels(baseUnits, insets.top);
		insets.bottom = yDlusToPixels(baseUnits, insets.bottom);
		insets.left = xDlusToPixels(baseUnits, insets.left);
		insets.right = xDlusToPixels(baseUnits, insets.right);
		return insets;
	}

	public static Insets dlusToPixels(Component component, Insets insets)
	{
		return dlusToPixels(getDlgBaseUnits(component, null), insets);
	}

	/**
	 * Converts the size in place and returns it.
	 */
	public static Dimension dlusToPixels(Component component, Dimension size)
	{
		Dimension baseUnits = getDlgBaseUnits(component, null);
		size.width = xDlusToPixels(baseUnits, size.width);
		size.height = yDlusToPixels(baseUnits, size.height);
		return size;
	}
}
