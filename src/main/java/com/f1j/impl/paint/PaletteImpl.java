/*
 * Keeps a color palette as a map from integer keys to RGB values, seeded from a standard map built
 * once in the static block, and converts between palette indexes and RGB values. An int from 0 to
 * 65535 is read as a palette index and any other int as an RGB value; getActualRGB sets bit 24
 * when a color would otherwise fall in that range. Changes made through setRGB, the setDefault
 * methods and copy notify registered PaletteListener objects with the changed index range. The
 * inner API class exposes entries 8 to 63 as java.awt.Color objects through the Palette interface,
 * and fromAPI maps such an object back.
 */
package com.f1j.impl.paint;

import com.f1j.paint.color.Palette;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PaletteImpl extends Obj implements PaletteConstants, Serializable {

    /**
     * Created together with the listener vector in addPaletteListener and reused for every
     * notification, so its fields are overwritten by the next change; transient like the vector,
     * so a deserialized palette has no listeners until one is added.
     */
    transient private PaletteEvent m_evtPalette = null;
    transient private Vector<PaletteListener> m_vctListeners = null;

    /**
     * Standard palette shared by all instances and filled once in the static block; the
     * constructor, clear and the setDefault methods copy from it.
     */
    private final static
    Map<Integer, Integer> s_standardColorMap = new HashMap<Integer, Integer>();

    static {
        // Low defaults take keys from 0 upward and high defaults take keys from 32767 upward, so
        // the first high default sits on the key that getRGB falls back to.
        for (int i = 0; i < s_defaultLowColors.length; ++i)
            initStandardColorMapEntry(i, s_defaultLowColors[i]);
        for (int i = 0; i < s_defaultHighColors.length; ++i)
            initStandardColorMapEntry(i + 32767, s_defaultHighColors[i]);
    }

    private static void initStandardColorMapEntry(int i, int color) {
        // A negative table entry leaves its key out, so that index has no standard color and
        // getRGB answers it with the entry at 32767.
        if (color >= 0)
            s_standardColorMap.put(i, color);
    }

    /**
     * Current entries of this palette; a key absent here is resolved by getRGB to the entry at
     * 32767.
     */
    private final Map<Integer, Integer> m_colorMap = new HashMap<Integer, Integer>();

    private boolean m_isInit = false;


    private API m_api;

    //
    // Constructor
    //
    public PaletteImpl() {
        // No listeners exist yet, so the initial fill by setDefaultRGBs notifies nobody.
        m_api = new API();
        setDefaultRGBs();
    }

    public static int Abs(int a) {
        return (a < 0) ? -a : a;
    }

    public void addPaletteListener(PaletteListener paletteListener) {
        // The vector and the shared event are created together, so firePaletteEvent can rely on
        // the event whenever the vector exists.
        if (m_vctListeners == null) {
            m_vctListeners = new Vector<PaletteListener>(1);
            m_evtPalette = new PaletteEvent();
        }
        m_vctListeners.addElement(paletteListener);
    }

    public void clear() {
        setDefaultRGBs();
    }

    public Mutable newInstance(CopyInfo ctx) {
        // The new palette starts with the standard colors and no listeners; copy can then replace
        // its entries.
        return (Mutable) (new PaletteImpl());
    }

    public void copy(Const original, CopyInfo ctx) {
        copy((PaletteImpl) original);
    }

    public void copy(PaletteImpl other) {
        // Replaces every entry with the other palette's entries and reports the whole range 0 to
        // 65535; listeners and the init flag stay as they are.
        m_colorMap.clear();
        m_colorMap.putAll(other.m_colorMap);
        firePaletteEvent(0, 65535);
    }

    // squared euclidean distance between two RGB values
    public static int crDif(int color1, int color2) {
        // Example: 0xFF0000 against 0x00FF00 gives 255*255 + 255*255 + 0 = 130050; identical
        // colors give 0, which callers treat as an exact match.
        int dr = Abs(getRValue(color1) - getRValue(color2));
        int dg = Abs(getGValue(color1) - getGValue(color2));
        int db = Abs(getBValue(color1) - getBValue(color2));
        return dr * dr + dg * dg + db * db;
    }

    public static int stripAValue(int iColor) {
        // Keeps the low 24 bits, e.g. 0xFF123456 becomes 0x123456.
        return iColor &= 0xFFFFFF;
    }

    public static int getAValue(int iColor) {
        // The unsigned shift keeps the result in 0 to 255 even when the top bit makes the int
        // negative.
        return (iColor >>> 24) & 0xFF;
    }

    public int getAlpha(int iColor) {
        return getAValue(getRGB(iColor));
    }

    public static int getBValue(int iColor) {
        return (iColor) & 0xFF;
    }

    public int getBlue(int iColor) {
        return getBValue(getRGB(iColor));
    }

    public static int getGValue(int iColor) {
        return ((iColor >> 8) & 0xFF);
    }

    public int getGreen(int iColor) {
        return getGValue(getRGB(iColor));
    }

    public int getFixedPaletteIndex(int iColor) {
        // if the index is between 8 and 63 then it maps to the same index
        if (iColor >= 8 && iColor <= 63)
            return iColor;
        // The hint 8 lies outside the ranges tested for a preferred index, so this runs the full
        // search over entries 8 to 63.
        return getNearestPaletteIndex(getRGB(iColor), 8);
    }

    public int getRelativeIntensityFromIndex(int iColor) {
        return (getRelativeIntensityFromRGB(getRGB(iColor)));
    }

    public static int getRelativeIntensityFromRGB(int iColor) {
        // The weights add up to 1000, so white gives 255 * 1000 = 255000 and black gives 0.
        return (299 * ((iColor >> 16) & 0xff)
                + 587 * ((iColor >> 8) & 0xff)
                + 114 * (iColor & 0xff));
    }

    private boolean isGray(int iRGB) {
        int iR = getRValue(iRGB);
        // Equal components from 16 to 239 count as gray; black and white do not, and neither does
        // 0x0A0A0A, while 0x808080 does.
        return ((iR == getGValue(iRGB)) && (iR == getBValue(iRGB))
                && (iR < 240) && (iR > 0x0f));
    }


    public int asPaletteIndex(int iColor) {
        return asPaletteIndex(iColor, -1);
    }

    public int asPaletteIndex(int color, int hint) {
        // Values 0 to 65535 are already indexes and come back unchanged; anything else is an RGB
        // value matched against entries 8 to 63.
        if (isPaletteColor(color)) {
            return color;
        }
        return getNearestPaletteIndex(color, hint);
    }

    public int getNearestPaletteIndex(int iRGB, int iPreferredIndex) {
        int iCur, iDif;
        int iIndex = 8;

        // A preferred index is returned only if it lies outside 8 to 63 and its color matches
        // exactly; a hint of -1 skips this test.
        if ((iPreferredIndex >= 0 && iPreferredIndex < 8)
                || iPreferredIndex > 63) {
            if (crDif(iRGB, getRGB(iPreferredIndex)) == 0) {
                return iPreferredIndex;
            }
        }
        boolean bGrayColor = isGray(iRGB);
        // Entry 8 is the starting best match even for a gray color, so a non-gray entry 8 is
        // returned when no gray entry is closer.
        iIndex = 8;
        iCur = getRGB(iIndex);
        iDif = crDif(iRGB, iCur);
        // The loop stops once the best distance is zero; only strictly smaller distances replace
        // the best, so ties keep the lower index.
        for (int iPaletteIndex = iIndex + 1; iDif != 0 && iPaletteIndex <= 63;
             iPaletteIndex++) {
            iCur = getRGB(iPaletteIndex);
            // a gray color is only matched against gray palette entries
            if (bGrayColor && isGray(iCur) == false) {
                continue;
            }
            int iD2 = crDif(iRGB, getRGB(iPaletteIndex));
            if (iD2 == 0) {
                return iPaletteIndex;
            } else if (iD2 < iDif) {
                iIndex = iPaletteIndex;
                iDif = iD2;
            }
        }
        return iIndex;
    }

    //
    // Get the RGB value of an entry by index
    //
    public int getRGB(int iIndex) {
        if (isPaletteColor(iIndex)) {
            Integer rgb = m_colorMap.get(iIndex);
            if (rgb == null) {
                return m_colorMap.get(32767);
            } else {
                return rgb;
            }
        } else if (getAValue(iIndex) == 1 && isPaletteColor(stripAValue(iIndex))) {
            return getActualRGB(0, getRValue(iIndex), getGValue(iIndex), getBValue(iIndex));
        } else {
            return iIndex;
        }
    }


    public static int getRValue(int iColor) {
        return ((iColor >> 16) & 0xFF);
    }

    public int getRed(int iColor) {
        return getRValue(getRGB(iColor));
    }

    public boolean isStandardPalette() {
        // Map equality: entries set back to their standard value still count as standard, while
        // any added, removed or changed key does not.
        return m_colorMap.equals(s_standardColorMap);
    }

    public boolean isBlack(int color) {
        return isBlackRGB(getRGB(color));
    }

    public boolean isWhite(int color) {
        return isWhiteRGB(getRGB(color));
    }

    public static boolean isBlackRGB(int rgb) {
        if ((getRValue(rgb) == 0) && (getGValue(rgb) == 0)
                && (getBValue(rgb) == 0)) {
            return (true);
        }
        return (false);
    }

    public static boolean isWhiteRGB(int rgb) {
        if ((getRValue(rgb) == 255) && (getGValue(rgb) == 255)
                && (getBValue(rgb) == 255)) {
            return (true);
        }
        return (false);
    }

    public void removePaletteListener(PaletteListener paletteListener) {
        if (m_vctListeners != null)
            m_vctListeners.removeElement(paletteListener);
    }

    //
    // Convert 8bit RGB components to an RGB value
    //
    public static int RGB(int iRed, int iGreen, int iBlue) {
        // Components are not masked, so each must be 0 to 255 or it spills into the next field;
        // e.g. RGB(0x12, 0x34, 0x56) is 0x123456.
        return (iRed << 16) | (iGreen << 8) | iBlue;
    }

    public static int getActualRGB(int iRed, int iGreen, int iBlue) {
        return getActualRGB(255, iRed, iGreen, iBlue);
    }

    public static int getActualRGB(int iAlpha, int iRed, int iGreen, int iBlue) {
        // With the default alpha 255 the top bit is set and the result is negative, so it never
        // reads as an index.
        int ret = (iAlpha << 24) | (iRed << 16) | (iGreen << 8) | iBlue;
        // Example: alpha 0, red 0, green 0x12, blue 0x34 gives 0x1234, which is in index range, so
        // 0x01001234 is returned.
        if (isPaletteColor(ret)) {
            // mark the value so it is not taken for a palette index
            ret |= (1 << 24);
        }
        return ret;
    }

    public static boolean isPaletteColor(int value) {
        return value >= 0 && value <= 65535;
    }

    public static boolean isExcelCompatibleColor(int value) {
        return value >= 0 && value <= 32767;
    }

    public int f1ToExcel(int color) {
        // Indexes up to 32767 pass through; larger indexes and RGB values are resolved to a color
        // and mapped to the nearest entry from 8 to 63.
        return isExcelCompatibleColor(color)
                ? color
                : getNearestPaletteIndex(getRGB(color), -1);
    }

    public static boolean isAutomaticColor(int colorIndex) {
        return colorIndex > 63 && colorIndex <= 32767;
    }

    //
    // Set an entry to the default color
    //
    public void setDefaultRGB(int iIndex) {
        assert (isPaletteColor(iIndex));
        // An index with no standard color is removed, so it then reads as the entry at 32767.
        Integer rgb = s_standardColorMap.get(iIndex);
        if (rgb == null)
            m_colorMap.remove(iIndex);
        else
            m_colorMap.put(iIndex, rgb);
        firePaletteEvent(iIndex, iIndex);
    }

    //
    // Set a range of entries the default color
    //
    public void setDefaultRGBs(int iStart, int iEnd) {
        // Listeners get one event for the whole range, not one per entry.
        assert (iStart >= 0 && iStart <= iEnd && iEnd <= 65535);
        for (int i = iStart; i <= iEnd; i++) {
            Integer rgb = s_standardColorMap.get(i);
            if (rgb == null)
                m_colorMap.remove(i);
            else
                m_colorMap.put(i, rgb);
        }
        firePaletteEvent(iStart, iEnd);
    }

    public void setDefaultRGBs() {
        // Clearing first drops keys the standard map lacks, which putAll alone would keep.
        m_colorMap.clear();
        m_colorMap.putAll(s_standardColorMap);
        firePaletteEvent(0, 65535);
        // Set after the event, so listeners still see the previous flag value while being
        // notified.
        m_isInit = true;
    }

    //
    // Set color
    //
    public void setRGB(int iIndex, int iRGB) {
        assert (isPaletteColor(iIndex));
        // Stores the value as given, with no alpha stripping, unlike API.setPaletteEntry.
        m_colorMap.put(iIndex, iRGB);
        firePaletteEvent(iIndex, iIndex);
    }

    //
    // Set color
    //
    public void setRGB(int iIndex, int iRed, int iGreen, int iBlue) {
        setRGB(iIndex, RGB(iRed, iGreen, iBlue));
    }

    private void firePaletteEvent(int startRow, int endRow) {
        // A null vector means no listener was ever added; null elements in the vector are skipped.
        if (m_vctListeners != null && m_vctListeners.size() > 0) {
            m_evtPalette.set(this, startRow, endRow);
            for (int i = 0; i < m_vctListeners.size(); i++) {
                PaletteListener listener = m_vctListeners.elementAt(i);
                if (listener != null)
                    listener.modified(m_evtPalette);
            }
        }
    }

    public boolean isInit() {
        return m_isInit;
    }

    public void setInit(boolean isInit) {
        m_isInit = isInit;
    }

    public Collection<Integer> rgbValues() {
        // HashMap values view: iteration order is unspecified and later map changes show through
        // it.
        return m_colorMap.values();
    }

    /**
     * 56 indexes laid out as seven rows of eight.
     */
    public static final int[] s_visualLayout = {
            0, 52, 51, 50, 48, 10, 54, 55,
            8, 45, 11, 9, 13, 4, 46, 15,
            2, 44, 42, 49, 41, 40, 12, 47,
            6, 43, 5, 3, 7, 32, 53, 14,
            37, 39, 35, 34, 33, 36, 38, 1,
            16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29, 30, 31
    };

    public static final int kDefaultAlpha = 255;

    /**
     * Adapter returned by getAPI; it limits writes to entries 8 to 63 and converts between Color
     * objects and the packed ints of the outer palette.
     */
    private class API implements Palette {
        PaletteImpl getPaletteImpl() {
            return PaletteImpl.this;
        }

        /**
         * Get the palette entry at the given index.
         *
         * @param index The index within the palette to query.
         * @return The color for the palette entry.
         */
        public Color getPaletteEntry(int index) {
            // Color(int) reads only the low 24 bits, so the result is opaque whatever alpha is
            // stored.
            return new Color(PaletteImpl.this.getRGB(index));
        }

        /**
         * Set the palette entry at the given index, only allowable for indices between 8 and 63
         *
         * @param index The index within the palette to set a color for.
         * @param color The color to place in the palette.
         */
        public void setPaletteEntry(int index, Color color) {
            if (index < 8 || index > 63)
                throw new IllegalArgumentException();
            setRGB(index, color.getRGB() & 0xFFFFFF);
        }

        /**
         * get all the colors in the palette.
         *
         * @return the colors in the palette.
         */
        public Color[] getPaletteEntries() {
            // 64 colors for indexes 0 to 63, including the first eight that setPaletteEntry
            // refuses to change.
            Color[] colors = new Color[63 + 1];
            for (int i = 0; i <= 63; i++)
                colors[i] = new Color(PaletteImpl.this.getRGB(i));
            return colors;
        }

        /**
         * Update all the color in the palette.
         *
         * @param colors the colors in the palette.
         */
        public void setPaletteEntries(Color[] colors) {
            // Only entries 8 to 63 are written and a shorter array stops early; f1ToExcel returns
            // these indexes unchanged, so entry i takes colors[i] and colors[0] to colors[7] are
            // never read.
            for (int i = 8; i <= 63 && i < colors.length; ++i)
                setRGB(i, colors[f1ToExcel(i)].getRGB() & 0xFFFFFF);
        }

        public void setToDefault() {
            setDefaultRGBs(8, 63);
        }

        /**
         * Reset the palette entry to the default for that index
         *
         * @param index The index within the palette to set a color for.
         */
        public void setToDefault(int index) {
            if (index < 8 || index > 63) return;
            setDefaultRGB(index);
        }
    }


    public Palette getAPI() {
        return m_api;
    }

    public static PaletteImpl fromAPI(Palette palette) {
        // The cast expects an object from getAPI; any other Palette implementation raises
        // ClassCastException.
        return palette == null ? null : ((API) palette).getPaletteImpl();
    }
}
