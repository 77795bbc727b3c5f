package com.f1j.office;

/**
 * How a workbook's colors are chosen: from the legacy indexed palette, or from the theme.
 */
public enum PaletteMode
{
	LEGACY,
	THEMED
}
