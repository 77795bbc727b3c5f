package com.f1j.ss.styles;

import com.f1j.office.PaletteMode;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.Palette;

/**
 * <pre>
 * Defines palette settings for the workbook.
 * </pre>
 */
public interface PaletteOptions {

    /**
     * Get palette.
     */
    Palette getPalette();

    /**
     * Get palette mode.
     */
    PaletteMode getPaletteMode();

    /**
     * Set palette mode.
     */
    void setPaletteMode(PaletteMode paletteMode);

    /**
     * Get palette editor layout.
     */
    ColorPickerLayout getPaletteEditorLayout();
}
