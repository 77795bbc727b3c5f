package com.f1j.ss;

import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.ss.styles.BuiltInStyleImpl;
import com.f1j.ss.styles.PatternImpl;

/**
 * Converts the style codes of the BIFF records to the style enums and back: border line styles,
 * fill patterns and the ids of the built-in cell styles.
 */
public final class BifHelpers
{
    /**
     * The built-in styles from TITLE on follow three Emphasis styles in the BIFF ids, which
     * BuiltInStyleImpl does not have.
     */
    private static final int kFirstShiftedStyle = BuiltInStyleImpl.TITLE.ordinal();
    private static final int kEmphasisStyles = 3;

    private BifHelpers()
    {
    }

    /**
     * The BIFF border codes run from 0 (none) to 13 (slanted dash-dot) in the order of
     * BorderStyleImpl. An unknown code gives no border.
     */
    public static BorderStyleImpl bif2BorderStyle(int nCode)
    {
        BorderStyleImpl[] styles = BorderStyleImpl.values();
        return nCode >= 0 && nCode < styles.length ? styles[nCode] : BorderStyleImpl.NONE;
    }

    public static int borderStyle2Bif(BorderStyleImpl style)
    {
        return style == null ? 0 : style.ordinal();
    }

    /**
     * The BIFF fill pattern codes are the brush styles, 0 (none) to 18. An unknown code gives no
     * pattern.
     */
    public static PatternImpl bif2PatternType(int nCode)
    {
        PatternImpl pattern = PatternImpl.fromBrushStyle((short) nCode);
        return pattern != null ? pattern : PatternImpl.NONE;
    }

    public static int patternType2Bif(PatternImpl pattern)
    {
        return pattern == null ? 0 : pattern.getBrushStyle();
    }

    /**
     * Returns the built-in style of a STYLE record's id, or null for an id that has none here,
     * such as the Emphasis styles (12 to 14).
     */
    public static BuiltInStyleImpl bif2BuiltInStyle(int nId)
    {
        BuiltInStyleImpl[] styles = BuiltInStyleImpl.values();
        int nOrdinal = nId < kFirstShiftedStyle ? nId
            : nId >= kFirstShiftedStyle + kEmphasisStyles ? nId - kEmphasisStyles : -1;
        return nOrdinal >= 0 && nOrdinal < styles.length ? styles[nOrdinal] : null;
    }

    /**
     * Returns the STYLE record id of a built-in style, or null for none.
     */
    public static Integer builtInStyle2Bif(BuiltInStyleImpl style)
    {
        if (style == null) {
            return null;
        }
        int nOrdinal = style.ordinal();
        return nOrdinal < kFirstShiftedStyle ? nOrdinal : nOrdinal + kEmphasisStyles;
    }
}
