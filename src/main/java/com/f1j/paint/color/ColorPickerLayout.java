package com.f1j.paint.color;

/**
 * Describes the colors a color picker offers: groups of palette colors laid out in rows, the
 * automatic and default colors, and whether a custom color may be picked.
 */
public interface ColorPickerLayout
{
    /**
     * A captioned group of colors. Divider rows mark where a line is drawn between rows.
     */
    public interface PaletteGroup
    {
        public String getCaption();
        public OfficeColor [] getColors();
        public int [] getDividerRows();

        /**
         * Returns the index of the given color in getColors, or -1 when it is not in the group.
         */
        public int getMatchingColorIndex(OfficeColor color);
    }

    public PaletteGroup [] getPaletteGroups();

    /**
     * Number of colors in each row of the picker.
     */
    public int getLayoutWidth();

    /**
     * The color used when automatic is picked, or null when the picker offers no automatic choice.
     */
    public OfficeColor getAutomaticColor();
    public OfficeColor getDefaultColor();

    public boolean allowCustomColor();

    /**
     * Returns the color the picker would keep for the given one: the color itself, its match in
     * the palette, or the default color.
     */
    public OfficeColor getLegalColor(OfficeColor color);
}
