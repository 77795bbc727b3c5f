package com.f1j.swing.tools;

import java.awt.Rectangle;

/**
 * Base of the preferences of the user interface, which keep bounds of windows as four integers:
 * x, y, width and height.
 */
public class Preferences extends com.f1j.util.Preferences
{
	/**
	 * Sets the rectangle from the four integers, if there are four.
	 */
	protected static void setBounds(int[] values, Rectangle rect)
	{
		if (values != null && values.length == 4)
			rect.setBounds(values[0], values[1], values[2], values[3]);
	}

	protected static int[] getIntArray(Rectangle rect)
	{
		return new int[] { rect.x, rect.y, rect.width, rect.height };
	}
}
