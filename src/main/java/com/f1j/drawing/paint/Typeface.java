/*
 * A named typeface that reports its theme font and orders itself against other typefaces.
 */
package com.f1j.drawing.paint;

import com.f1j.drawing.theme.ThemeFont;

public interface Typeface extends Comparable<Typeface>
{
	public String getName();
	
	public ThemeFont getThemeFont();
	
	@Override
	public String toString();
}
