/*
 * Holds a theme's colour scheme, with one ColorImpl per SchemeColorValue indexed by ordinal, and
 * adds equality, hashing and cloning on top of ThemeElement's. fillPalette expands the scheme into
 * a PaletteImpl. It does this through a fixed layout table and a tint set that depends on the base
 * colour's luminance, and then writes two preset colours. An inner API object exposes the entries
 * as OfficeColor values, and fromAPI maps such an object back to its scheme.
 */
package com.f1j.impl.drawing.theme;

import com.f1j.drawing.theme.ColorScheme;
import com.f1j.drawing.theme.ColorSchemeEntry;
import com.f1j.impl.drawing.color.SchemeColor;
import com.f1j.impl.drawing.color.SchemeColorValue;
import com.f1j.impl.drawing.color.TintHelper;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.ColorModel;
import com.f1j.impl.paint.color.PresetColor;
import com.f1j.paint.color.OfficeColor;

import java.util.Arrays;

public class ColorSchemeImpl extends ThemeElement
{
    @Override
    public boolean equals(Object o)
	{
		// Because classes are compared with getClass, a subclass instance never equals a
		// ColorSchemeImpl.
		if(o == null || getClass() != o.getClass())
        {
            return false;
        }
        
        ColorSchemeImpl other = (ColorSchemeImpl)o;
        
        return super.equals(other)
            && Arrays.deepEquals(m_colors, other.m_colors);
	}

    @Override
    public int hashCode()
    {
        return super.hashCode()
            ^ Arrays.deepHashCode(m_colors);
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        final ColorSchemeImpl clone = (ColorSchemeImpl)super.clone();
        // Copies the array, so a later setColor on either copy leaves the other alone. The
        // ColorImpl objects themselves stay shared.
        clone.m_colors = m_colors.clone();
        return clone;
    }
        
    /**
     * Every entry starts null until setColor fills it.
     */
    private ColorImpl[] m_colors = new ColorImpl[SchemeColorValue.values().length];
    
    public ColorImpl getColor(SchemeColorValue element)
    {
        return m_colors[element.ordinal()];
    }
    
    public void setColor(SchemeColorValue element, ColorImpl color)
    {
        // With assertions on, a SchemeColor is refused. Entries are later resolved with
        // getRGBA(null).
        assert !(color instanceof SchemeColor);
        
        m_colors[element.ordinal()] = color;
    }

    public int getSchemeRGBA(SchemeColorValue element)
    {
        // The entry must have been set, since unset slots are null.
        return m_colors[element.ordinal()].getRGBA(null);
    }
    
    /**
     * There is one row per scheme colour, taken in ordinal order, with seven columns. Columns 0
     * and 1 take the base colour and columns 2 to 6 take the five tints. A value of -1 skips a
     * column, and any other value is an index into PaletteImpl.s_visualLayout.
     */
    private static final int[][] s_paletteLayout = {
        { 7, -1, 23, 15, 55, -1, -1 },
        { 39, -1, -1, 31, 47, -1, -1 },
        { 6, -1, 22, 14, 54, -1, -1 },
        { 38, -1, -1, 30, 46, -1, -1 },
        { -1, 48, 32, 24, 40, 8, 0 },
        { 17, 49, 33, 25, 41, 9, 1 },
        { 18, 50, 34, -1, 42, 10, 2 },
        { 19, 51, 35, 27, 43, 11, 3 },
        { 20, 52, 36, 28, 44, 12, 4 },
        { 21, 53, 37, 29, 45, -1, 5 }, 
        { 13, -1, -1, -1, -1, -1, -1 }, 
        { -1, -1, -1, -1, -1, -1, -1 }, 
    };
    
    private static final double[] s_presetTints0 = {  0.50,  0.35,  0.25,  0.15,  0.05 };
    private static final double[] s_presetTints0to20 = { 0.90, 0.75, 0.5, 0.25, 0.10 };
    private static final double[] s_presetTints20to80 = { 0.80, 0.60, 0.40, -0.25, -0.50 };
    private static final double[] s_presetTints80to100 = { -0.10, -0.25, -0.50, -0.75, -0.90 };
    private static final double[] s_presetTints100 = {  -0.05,  -0.15,  -0.25,  -0.35,  -0.50 };
    
    public static int getPresetTintCount()
    {
        return s_presetTints0.length;
    }
    
    public static double[] pickPresetTints(double lum)
    {
        // The boundaries work like this: exactly 0.0 picks s_presetTints0, 0.2 still picks the
        // 0-to-20 set, 0.5 picks 20-to-80, 0.9 picks 80-to-100, and 1.0 or more picks
        // s_presetTints100.
        return (lum == 0.0) ? s_presetTints0 
                : (lum <= 0.20) ? s_presetTints0to20 
                : (lum <= 0.80) ? s_presetTints20to80 
                : (lum < 1.0) ? s_presetTints80to100 
                : s_presetTints100;
    }
    
    public void fillPalette(final PaletteImpl palette)
    {
        final ColorModel model = new ColorModel();
        
        final SchemeColorValue[] values = SchemeColorValue.values();
        
        for(int i = 0; i < values.length; i++)
        {
            final SchemeColorValue sc = values[i];
            final int[] rowLayout = s_paletteLayout[i];
            final int rgba = getSchemeRGBA(sc);
            // The luminance of the unmodified scheme colour chooses which five tints the row uses.
            final double[] tints = pickPresetTints(model.setRGBA(rgba).getLuminance());
            assert rowLayout.length == tints.length + 2;
            for(int tint = 0; tint < rowLayout.length; tint++)
            {
                final int index = rowLayout[tint];
                if(index >= 0)
                {
                    // Example: in row 0, column 2 holds index 23, so tints[0] is applied to the
                    // colour. Columns 0 and 1 copy the colour as it is. The model is reset to rgba
                    // before each tint.
                    final int r = tint < 2 ? rgba : TintHelper.transformTint(model.setRGBA(rgba), tints[tint - 2]).getRGBA();
                    // Palette slots are offset by 8, and the alpha byte is masked off.
                    palette.setRGB(8 + PaletteImpl.s_visualLayout[index], r & 0x00FFFFFF);
                }
            }
        }
        
        // Visual indices 16 and 26 appear in no table row, so these fixed colours fill slots the
        // loop leaves unset.
        palette.setRGB(8 + PaletteImpl.s_visualLayout[16], PresetColor.red.getRGBA(null) & 0x00FFFFFF);
        palette.setRGB(8 + PaletteImpl.s_visualLayout[26], PresetColor.yellow.getRGBA(null) & 0x00FFFFFF);
        
        palette.setInit(true);
    }
    
    private final API m_api = new API();
    
    public ColorScheme getAPI()
    {
        return m_api;
    }
    
    public static ColorSchemeImpl fromAPI(ColorScheme api)
    {
        // Accepts only objects from getAPI of some ColorSchemeImpl, because any other ColorScheme
        // fails the cast.
        return api == null ? null : ((API)api).getColorSchemeImpl();
    }
    
    private class API implements ColorScheme
    {
        ColorSchemeImpl getColorSchemeImpl()
        {
            return ColorSchemeImpl.this;
        }
        
        public OfficeColor getEntryColor(ColorSchemeEntry entry)
        {    
            // Converts the public entry to its SchemeColorValue, then wraps that stored colour.
            return m_colors[ThemeHelpers.schemeColorAPI2Impl(entry).ordinal()].getAPI(null);
        }
    }    
}
