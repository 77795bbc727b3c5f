/*
 * Holds a non-null AWT color that never changes, so the color is not volatile; two CustomColors
 * are equal when their AWT colors are equal.
 */
package com.f1j.paint.color;

import java.awt.Color;

/**
 * A fixed color given by its AWT value.
 */
public class CustomColor extends OfficeColor
{
    private final Color m_color;

    public CustomColor(Color color)
    {
        if (color == null)
            throw new NullPointerException();
        m_color = color;
    }

    @Override
    public Color getAWTColor()
    {
        return m_color;
    }

    @Override
    public boolean isVolatileColor()
    {
        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        // Comparing exact classes, not using instanceof, keeps a subclass from ever equaling a
        // plain CustomColor.
        return o != null && getClass() == o.getClass() && m_color.equals(((CustomColor)o).m_color);
    }

    @Override
    public int hashCode()
    {
        return m_color.hashCode();
    }
}
