/*
 * A color whose packed 0xAARRGGBB value is fixed at construction and returned unchanged, whatever
 * palette source or transform model is passed; equality and hashing add that value to the base
 * class checks.
 */
package com.f1j.impl.paint.color;

public abstract class DirectColor extends ColorImpl
{
    protected final int m_rgba;
    
    protected DirectColor(int rgba, TransformModel transformModel)
    {
        super(transformModel);
        m_rgba = rgba;
    }

    @Override
    protected int getRGBA(PaletteSource paletteSource, TransformModel transformModel)
    {
        return m_rgba;
    }

    @Override
    public boolean equals(Object object)
    {
        return super.equals(object) && m_rgba == ((DirectColor) object).m_rgba;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode() ^ m_rgba;
    }

    @Override
    public String toString()
    {
        return "DirectColor(m_rgba=0x" + ColorHelpers.toHexString8(m_rgba) + ") : " + super.toString();
    }
}
