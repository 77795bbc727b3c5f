package com.f1j.impl.paint.color;

import com.f1j.impl.paint.PaletteImpl;

/**
 * Interface for classes supplying a palette.
 */
public interface PaletteSource
{
	/**
	 * Returns the palette.
	 */
	PaletteImpl getPalette();
}
