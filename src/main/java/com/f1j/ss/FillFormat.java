/*
 * Extends the paint fill format with color picker layouts for fill and pattern colors.
 */
package com.f1j.ss;

import com.f1j.paint.color.ColorPickerLayout;

public interface FillFormat extends com.f1j.paint.FillFormat
{
	public ColorPickerLayout getFillColorPickerLayout();
	public ColorPickerLayout getPatternColorPickerLayout();
}
