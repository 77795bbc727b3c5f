/*
 * Declares paired getters and setters for a style sheet's theme and palette options.
 */
package com.f1j.ss.styles;

import com.f1j.drawing.theme.Theme;

public interface StyleSheet {
	public void setTheme(Theme theme);

	public Theme getTheme();

	public PaletteOptions getPaletteOptions();

	public void setPaletteOptions(PaletteOptions options);
}
