package com.f1j.paint.color;

import java.awt.Color;

/**
 * The workbook's color palette. Entries 8 to 63 can be edited.
 */
public interface Palette
{
    /**
     * Get the palette entry at the given index.
     */
    public Color getPaletteEntry(int index);

    /**
     * Set the palette entry at the given index, only allowable for indices between 8 and 63.
     */
    public void setPaletteEntry(int index, Color color);

    /**
     * Get all the colors in the palette.
     */
    public Color[] getPaletteEntries();

    /**
     * Update all the colors in the palette.
     */
    public void setPaletteEntries(Color[] colors);

    /**
     * Reset every editable entry to its default.
     */
    public void setToDefault();

    /**
     * Reset the palette entry to the default for that index.
     */
    public void setToDefault(int index);
}
