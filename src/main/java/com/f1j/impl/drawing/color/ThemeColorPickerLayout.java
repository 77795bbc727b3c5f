/*
 * Builds the color picker layout used when theme colors are supported, and picks between it and a
 * plain palette layout according to the compatibility mode. The layout has two palette groups. The
 * first is a theme grid: one row of ten base scheme colors, followed by one row per preset tint.
 * The second is a row of ten preset standard colors. Base colors are resolved against the palette
 * source at construction, so the tints of each column are chosen from that color's luminance.
 * Group names are read from resources obtained through the sheet locker group.
 */
package com.f1j.impl.drawing.color;

import com.f1j.drawing.Resources;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.ColorModel;
import com.f1j.impl.paint.color.ColorPickerLayoutImpl;
import com.f1j.impl.paint.color.PaletteColorPickerLayout;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.PresetColor;
import com.f1j.office.CompatibilityMode;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;

public class ThemeColorPickerLayout extends ColorPickerLayoutImpl
{
    /**
     * Column order of the theme grid. Its length sets the layout width, and it must equal the
     * number of presets, as the constructor asserts.
     */
    private static final SchemeColorValue[] s_schemeColors = {
            SchemeColorValue.LIGHT_1,
            SchemeColorValue.DARK_1,
            SchemeColorValue.LIGHT_2,
            SchemeColorValue.DARK_2,
            SchemeColorValue.ACCENT_1,
            SchemeColorValue.ACCENT_2,
            SchemeColorValue.ACCENT_3,
            SchemeColorValue.ACCENT_4,
            SchemeColorValue.ACCENT_5,
            SchemeColorValue.ACCENT_6
    };
    private static final int[] s_schemeColorDividingLines = {
            1
    };
    private static final ColorImpl[] s_presets = {
            PresetColor.darkRed,
            PresetColor.red,
            PresetColor.orange,
            PresetColor.yellow,
            PresetColor.lightGreen,
            PresetColor.green,
            PresetColor.lightBlue,
            PresetColor.blue,
            PresetColor.darkBlue,
            PresetColor.purple
    };
    private static final int[] s_presetDividingLines = {
    };

    /**
     * Returns the theme layout when the mode supports theme colors, and otherwise a palette-based
     * layout built from the same arguments.
     */
    public static ColorPickerLayoutImpl getColorPickerLayout(final CompatibilityMode mode, final Group sheetLocker, final PaletteSource paletteSource,
            final ColorImpl automaticColor, final ColorImpl defaultColor, final boolean allowCustomColor)
    {
        ColorPickerLayoutImpl result;

        if (Compatibility.supportsThemeColors(mode))
        {
            result = new ThemeColorPickerLayout(sheetLocker, paletteSource, automaticColor, defaultColor, allowCustomColor);
        }
        else
        {
            result = new PaletteColorPickerLayout(sheetLocker, paletteSource, automaticColor, defaultColor, allowCustomColor);
        }

        return result;
    }

    public static ColorPickerLayoutImpl getColorPickerLayout(final CompatibilityMode mode, final Group sheetLocker, final PaletteSource paletteSource,
            final ColorImpl automaticColor, final ColorImpl defaultColor, final CompatibilityMode requiredMode)
    {
        // Custom colors are allowed only when the current mode is compatible with requiredMode.
        return (getColorPickerLayout(mode, sheetLocker, paletteSource, automaticColor, defaultColor, mode.isCompatibleWith(requiredMode)));
    }

    private final PaletteSource m_paletteSource;
    private final ColorImpl m_automaticColor;
    private final ColorImpl m_defaultColor;
    private final boolean m_allowCustomColor;

    private final PaletteGroupImpl[] m_paletteGroups;

    private ThemeColorPickerLayout(final Group sheetLocker, final PaletteSource paletteSource,
            final ColorImpl automaticColor, final ColorImpl defaultColor, final boolean allowCustomColor)
    {
        m_paletteSource = paletteSource;
        m_automaticColor = automaticColor;
        m_defaultColor = defaultColor;
        m_allowCustomColor = allowCustomColor;

        assert (s_schemeColors.length == s_presets.length);

        // Row-major grid with one column per scheme slot. Row 0 holds the base colors and row j+1
        // holds the j-th tint, so with n preset tints the array has 10*(n+1) entries.
        final ColorImpl[] schemeColors = new ColorImpl[s_schemeColors.length * (ColorSchemeImpl.getPresetTintCount() + 1)];
        final ColorModel colorModel = new ColorModel();

        for (int i = 0; i < s_schemeColors.length; ++i)
        {
            final ColorImpl base = new SchemeColor(s_schemeColors[i]);
            // Resolves the base color against the palette source now, so the tints picked for this
            // column depend on the scheme in effect at construction.
            final double luminance = colorModel.setRGBA(base.getRGBA(m_paletteSource)).getLuminance();

            schemeColors[i] = base;

            final double[] presetTints = ColorSchemeImpl.pickPresetTints(luminance);

            assert (presetTints.length == ColorSchemeImpl.getPresetTintCount());

            for (int j = 0; j < presetTints.length; ++j)
            {
                // A fresh SchemeColor is made for each tint. applyTint returns it unchanged when
                // the picked tint is 0.
                final ColorImpl preset = new SchemeColor(s_schemeColors[i]);

                // Index example: with width 10, tint j=1 of column i=3 lands at (1+1)*10+3 = 23.
                schemeColors[(j + 1) * s_schemeColors.length + i] = TintHelper.applyTint(preset, presetTints[j]);
            }
        }

        // Group 0 is the theme grid and group 1 is the row of standard preset colors.
        m_paletteGroups = new PaletteGroupImpl[2];

        final Resources rsc = Resources.lockAndGetResources(sheetLocker);

        // Resource ids of the theme colors and standard colors group names
        m_paletteGroups[0] = new PaletteGroupImpl(new CharBuffer(rsc.getString(1073741824)), schemeColors, s_schemeColorDividingLines);
        m_paletteGroups[1] = new PaletteGroupImpl(new CharBuffer(rsc.getString(1073741825)), s_presets, s_presetDividingLines);
    }

    @Override
    public PaletteSource getPaletteSource()
    {
        return m_paletteSource;
    }

    @Override
    public PaletteGroupImpl[] getPaletteGroups()
    {
        return m_paletteGroups;
    }

    @Override
    public int getLayoutWidth()
    {
        // The width is the number of scheme columns, 10, and the preset row has the same length.
        return s_schemeColors.length;
    }

    @Override
    public ColorImpl getAutomaticColor()
    {
        return m_automaticColor;
    }

    @Override
    public ColorImpl getDefaultColor()
    {
        return m_defaultColor;
    }

    @Override
    public boolean allowCustomColor()
    {
        return m_allowCustomColor;
    }
}
