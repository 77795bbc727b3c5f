package com.f1j.paint.color;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;

import java.awt.Color;

/**
 * A color given by its index in a palette. The RGB is read from the palette each time it is asked
 * for.
 */
public class PaletteColor extends OfficeColor
{
    private final Palette m_palette;
    private final int m_index;

    static
    {
        ColorImpl.registerFromAPIFactory(PaletteColor.class, new ColorImpl.FromAPIFactory()
        {
            @Override
            public ColorImpl fromAPI(OfficeColor color)
            {
                return new PaletteColorImpl(((PaletteColor)color).m_index);
            }
        });
    }

    public PaletteColor(Palette palette, int index)
    {
        if (palette == null)
            throw new NullPointerException();
        m_palette = palette;
        m_index = index;
    }

    public Palette getPalette()
    {
        return m_palette;
    }

    public int getPaletteIndex()
    {
        return m_index;
    }

    /**
     * Only the index is compared, so the same index in two palettes is the same color.
     */
    @Override
    public boolean equals(Object o)
    {
        return o != null && getClass() == o.getClass() && m_index == ((PaletteColor)o).m_index;
    }

    @Override
    public int hashCode()
    {
        return m_index;
    }

    @Override
    public boolean isVolatileColor()
    {
        return true;
    }

    @Override
    public Color getAWTColor()
    {
        return m_palette.getPaletteEntry(m_index);
    }
}
