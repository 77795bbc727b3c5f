/*
 * Maps each internal pattern to a short brush-style code and to its public Pattern constant, with
 * static lookups in both directions. The static block fills both maps from values() after every
 * constant is built. Each constant has a distinct code (0 through 18) and a distinct Pattern, so
 * no map entry overwrites another.
 */
package com.f1j.ss.styles;

import com.f1j.util.enums.IntentionalOrder;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

@IntentionalOrder
public enum PatternImpl
{
    DARK_DOWN((short) 7, Pattern.REVERSE_DIAGONAL_STRIPE),
    DARK_GRAY((short) 3, Pattern._75_PERCENT_GRAY),
    DARK_GRID((short) 9, Pattern.DIAGONAL_CROSSHATCH),
    DARK_HORIZONTAL((short) 5, Pattern.HORIZONTAL_STRIPE),
    DARK_TRELLIS((short) 10, Pattern.THICK_DIAGONAL_CROSSHATCH),
    DARK_UP((short) 8, Pattern.DIAGONAL_STRIPE),
    DARK_VERTICAL((short) 6, Pattern.VERTICAL_STRIPE),
    GRAY_0625((short) 18, Pattern._6_25_PERCENT_GRAY),
    GRAY_125((short) 17, Pattern._12_5_PERCENT_GRAY),
    LIGHT_DOWN((short) 13, Pattern.THIN_REVERSE_DIAGONAL_STRIPE),
    LIGHT_GRAY((short) 4, Pattern._25_PERCENT_GRAY),
    LIGHT_GRID((short) 15, Pattern.THIN_HORIZONTAL_CROSSHATCH),
    LIGHT_HORIZONTAL((short) 11, Pattern.THIN_HORIZONTAL_STRIPE),
    LIGHT_TRELLIS((short) 16, Pattern.THIN_DIAGONAL_CROSSHATCH),
    LIGHT_UP((short) 14, Pattern.THIN_DIAGONAL_STRIPE),
    LIGHT_VERTICAL((short) 12, Pattern.THIN_VERTICAL_STRIPE),
    MEDIUM_GRAY((short) 2, Pattern._50_PERCENT_GRAY),
    NONE((short) 0, Pattern.NONE),
    SOLID((short) 1, Pattern.SOLID);

    /**
     * Declared after the constants, so they are filled in the static block rather than in the
     * constructor, which runs before these maps exist.
     */
    private final static Map<Short, PatternImpl> s_brushStyleMap = new HashMap<Short, PatternImpl>();
    private final static Map<Pattern, PatternImpl> s_apiMap = new EnumMap<Pattern, PatternImpl>(Pattern.class);
    static {
        for (PatternImpl patternImpl : values()) {
            s_brushStyleMap.put(patternImpl.getBrushStyle(), patternImpl);
            s_apiMap.put(patternImpl.getAPI(), patternImpl);
        }
    }

    private final short m_brushStyle;
    private final Pattern m_api;

    private PatternImpl(final short brushStyle, final Pattern api) {
        m_brushStyle = brushStyle;
        m_api = api;
    }

    public short getBrushStyle() { return m_brushStyle; }

    /**
     * The short argument is autoboxed to match the map keys; a code with no constant, such as 19,
     * returns null.
     */
    public static PatternImpl fromBrushStyle(final short brushStyle) { return s_brushStyleMap.get(brushStyle); }

    public Pattern getAPI() { return m_api; }

    /**
     * A null or unmapped Pattern returns null.
     */
    public static PatternImpl fromAPI(final Pattern pattern) { return s_apiMap.get(pattern); }
}
