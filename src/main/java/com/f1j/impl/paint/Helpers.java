/*
 * Converts colors between representations. A format buffer's named color or palette index becomes
 * a color object. System color values map to and from their API entries through one two-way enum
 * map, built once, and its reverse.
 */
package com.f1j.impl.paint;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.SystemColorValue;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.paint.color.SystemColorEntry;
import com.f1j.util.FormatBuffer;
import com.f1j.util.TwoWayEnumAndEnumMap;
import com.f1j.util.TwoWayMap;

public class Helpers extends com.f1j.util.Helpers
{
    /**
     * Built once at class load; the reverse map below is taken from this same map, so both
     * directions share one pairing.
     */
    private static final TwoWayMap<SystemColorValue, SystemColorEntry> s_systemColorImpl2API =
        TwoWayEnumAndEnumMap.makeTwinMap(SystemColorValue.class, SystemColorEntry.class);
    private static final TwoWayMap<SystemColorEntry, SystemColorValue> s_systemColorAPI2Impl =
        s_systemColorImpl2API.reverse();

    public static ColorImpl getColorForFormatBuffer(
        final FormatBuffer formatBuffer, ColorImpl color) {

        // A null buffer color means no override, so the passed-in color is returned unchanged.
        if ( formatBuffer.m_color != null )
        {
            switch ( formatBuffer.m_color ) {
                case BLACK:
                    return UIColor.black;
                case BLUE:
                    return UIColor.blue;
                case CYAN:
                    return UIColor.cyan;
                case GREEN:
                    return UIColor.green;
                case MAGENTA:
                    return UIColor.magenta;
                case RED:
                    return UIColor.red;
                case WHITE:
                    return UIColor.white;
                case YELLOW:
                    return UIColor.yellow;
                case PALETTE_INDEX:
                    // Only this case reads m_paletteIndex, building a new palette color on each
                    // call.
                    return new PaletteColorImpl(formatBuffer.m_paletteIndex);
                default:
                    assert false;
                    break;
            }
        }
        return color;
    }

    public static SystemColorEntry systemColorImpl2API(SystemColorValue value) {
        // Null input gives null without consulting the map.
        return value == null ? null : s_systemColorImpl2API.get(value);
    }

    public static SystemColorValue systemColorAPI2Impl(SystemColorEntry color) {
        return color == null ? null : s_systemColorAPI2Impl.get(color);
    }
}
