package com.f1j.impl.drawing.color;

import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.paint.color.PaletteSource;

/**
 * Marks a {@code PaletteSource} as supporting a scheme color set.
 */
public interface ColorSchemeSource extends PaletteSource
{
    /**
     * Gets the scheme color set.
     */
    public ColorSchemeImpl getColorScheme();
}
