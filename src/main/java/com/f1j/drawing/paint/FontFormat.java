/*
 * Adds theme fonts and typefaces to the general paint font format, so a typeface can be chosen
 * from the available ones or created by name.
 */
package com.f1j.drawing.paint;

import com.f1j.drawing.theme.ThemeFont;

public interface FontFormat extends com.f1j.paint.FontFormat
{
	static final EProperty eThemeFont = new EProperty();
	
	public ThemeFont getThemeFont();
	
	public void setThemeFont(ThemeFont font);

	public Typeface[] getAvailableTypefaces();
	
	public Typeface getTypeface();
	
	public void setTypeface(Typeface face);
	
	public Typeface spoofTypeface(String name);
}
