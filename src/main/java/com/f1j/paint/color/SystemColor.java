package com.f1j.paint.color;

import com.f1j.impl.paint.Helpers;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.SystemColorImpl;

import java.awt.Color;

/**
 * A color named by a system color entry, such as the window text color.
 */
public class SystemColor extends OfficeColor
{
    private final SystemColorEntry m_entry;

    static
    {
        ColorImpl.registerFromAPIFactory(SystemColor.class, new ColorImpl.FromAPIFactory()
        {
            @Override
            public ColorImpl fromAPI(OfficeColor color)
            {
                return new SystemColorImpl(Helpers.systemColorAPI2Impl(((SystemColor)color).m_entry));
            }
        });
    }

    public SystemColor(SystemColorEntry entry)
    {
        if (entry == null)
            throw new NullPointerException();
        m_entry = entry;
    }

    public SystemColorEntry getEntry()
    {
        return m_entry;
    }

    @Override
    public boolean equals(Object o)
    {
        return o != null && getClass() == o.getClass() && m_entry == ((SystemColor)o).m_entry;
    }

    @Override
    public int hashCode()
    {
        return m_entry.hashCode();
    }

    /**
     * The system colors are read once, when they are first used, so they do not change later.
     */
    @Override
    public boolean isVolatileColor()
    {
        return false;
    }

    @Override
    public Color getAWTColor()
    {
        // A system color does not depend on a palette, so no palette source is needed.
        return ColorImpl.fromAPI(this).getAWTColor(null);
    }
}
