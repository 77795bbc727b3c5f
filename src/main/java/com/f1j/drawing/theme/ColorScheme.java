/*
 * Looks up the OfficeColor that a scheme assigns to each entry.
 */
package com.f1j.drawing.theme;

import com.f1j.paint.color.OfficeColor;

public interface ColorScheme
{
	public OfficeColor getEntryColor(ColorSchemeEntry entry);
}
