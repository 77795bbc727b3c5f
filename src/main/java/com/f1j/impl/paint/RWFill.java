/*
 * Lets a fill be read and changed: solid with one color, patterned by a style number with
 * foreground and background colors, or transparent.
 */
package com.f1j.impl.paint;

import com.f1j.impl.paint.color.ColorImpl;

public interface RWFill
{
	public abstract ColorImpl getForegroundColor();
	public abstract ColorImpl getBackgroundColor();
	public abstract void setSolid(ColorImpl color);	
	public abstract boolean isSolid();
	public abstract boolean isAuto();
	public abstract void setPattern(int style, ColorImpl fore, ColorImpl back);
	public abstract boolean isPattern();
	public abstract int getPattern();
	public abstract boolean isTransparent();
	public abstract void setTransparent();
	
}
