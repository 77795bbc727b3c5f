/*
 * Keeps red, green and blue as fractions and precomputes the packed value that DirectColor
 * returns.
 */
package com.f1j.impl.paint.color;

/**
 * Perceptual color in double precision.
 *
 */
public class FractionalRGBColor extends DirectColor
{
    private final double m_red;
    private final double m_green;
    private final double m_blue;
    
    public FractionalRGBColor(double red, double green, double blue)
    {
        this(red, green, blue, null);
    }
    
    public FractionalRGBColor(double red, double green, double blue, TransformModel transformModel)
    {
        // The packed value is built once: the fractions are loaded with alpha 1, then the GAMMA
        // transform and the given model are applied, and the result is rounded to 0xAARRGGBB. The
        // model is also passed up for equality and hashing.
        super(new ColorModel()
                .setRGB(red, green, blue)
                .transform(TransformType.GAMMA)
                .transform(transformModel)
                .getRGBA(),
                transformModel
             );
        m_red = red;
        m_green = green;
        m_blue = blue;
    }
    
    public double getRed()
    {
        return m_red;
    }
    
    public double getGreen()
    {
        return m_green;
    }
    
    public double getBlue()
    {
        return m_blue;
    }
    
    @Override
    protected ColorImpl clone(TransformModel transformModel)
    {
        // Cloning restarts from the stored fractions, so new transforms apply to the unrounded
        // values, not the packed int.
        return new FractionalRGBColor(m_red, m_green, m_blue, transformModel);
    }
    
    @Override
    public boolean equals(Object object)
    {
        if (!super.equals(object))
        {
            return false;
        }
        FractionalRGBColor rGBColor = (FractionalRGBColor) object;
        return m_red == rGBColor.m_red
                && m_green == rGBColor.m_green
                && m_blue == rGBColor.m_blue;
    }
    
    /**
     * Each fraction is scaled by 100 and truncated, e.g. 0.256 adds 25.
     */
    @Override
    public int hashCode()
    {
        // Not a very good hash function.
        return super.hashCode() + (int) (m_red*100) + (int) (m_green*100) + (int) (m_blue*100);
    }

    @Override
    public String toString()
    {
        return "FractionalRGBColor(m_red=" + m_red + ", m_green=" + m_green + ", m_blue=" + m_blue + ") : " + super.toString();
    }
}
