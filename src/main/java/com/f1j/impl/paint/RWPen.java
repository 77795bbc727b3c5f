/*
 * Lets a pen's color, style and width in EMUs be read and changed, with checks for transparent,
 * automatic, default color and default width.
 */
package com.f1j.impl.paint;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteSource;

public interface RWPen
{
	public abstract ColorImpl getColor();
	public abstract void setColor(ColorImpl color);
	public abstract boolean isDefaultColor();
	public abstract boolean isTransparent();
	public abstract void setTransparent();
	public abstract boolean isAuto();
	
	public abstract int getStyle();
	public abstract void setStyle(int style);
	
	public abstract int getWidthEMUs();
	public abstract void setWidthEMUs(int widthEMUs);
	public abstract boolean isDefaultWidth();
	void setDefaultColor(PaletteSource ps, int theme);
}
