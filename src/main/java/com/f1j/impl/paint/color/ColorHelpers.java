package com.f1j.impl.paint.color;

public class ColorHelpers
{
    /**
     * Clamps value into [low, high], e.g. minMax(1.5, 0, 1) is 1. If low > high the result is
     * always low, because max is applied last.
     */
    public static double minMax(double value, double low, double high)
    {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Converts from a linear color value to the sRGB
     * perceptual color value.
     * 
     * @param value 
     *              Linear color value, between 0 and 1 inclusive.
     * 
     * @return 
     *              Perceptual color value, between 0 and 1 inclusive.
     */
    public static double linearToPerceptual(double value)
    {
        assert 0 <= value && value <= 1;
        
        if (value <= 0.0031308)
        {
            // Case: x <= 0.0031308
            return 12.92*value;
        }
        else
        {
            // Case: x > 0.0031308
            return 1.055*Math.pow(value, 1/2.4) - 0.055;
        }
    }

    /**
     * Converts from a perceptual (ie 'gamma') color value 
     * to the linear color value. Perceptual is defined as
     * sRGB.
     * 
     * @param value 
     *              Perceptual color value, between 0 and 1 inclusive.
     * 
     * @return 
     *              Linear color value, between 0 and 1 inclusive.
     */
    public static double perceptualToLinear(double value)
    {
        assert 0 <= value && value <= 1;

        if (value > 0.04045)
        {
            // Case: x > 0.04045
            return Math.pow((value + 0.055)/1.055, 2.4);
        }
        else
        {
            // Case: x <= 0.04045
            return value/12.92;
        }
    }
    
    public static String toHexString8(int value)
    {
        // Setting bit 32 always yields nine hex digits, so substring(1) leaves exactly eight with
        // leading zeros, e.g. 0xFF gives "000000FF".
        return Long.toHexString(0x100000000L | (value & 0xFFFFFFFFL)).substring(1).toUpperCase();
    }
    
    public static String toHexString6(int value)
    {
        // The OR forces eight digits and substring(2) drops the top byte, so only the low 24 bits
        // appear, e.g. 0x1234 gives "001234".
        return Integer.toHexString(0x80000000 | value).substring(2).toUpperCase();
    }
}
