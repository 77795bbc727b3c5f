package com.f1j.ss.styles;

import com.f1j.office.CompatibilityMode;

/**
 * This class contains static helper methods for detecting the compatibility mode of loaded models.
 */

public class Compatibility
{
    /**
     * Returns true if the given mode supports the "custom fill color"
     * defined by {@link com.f1j.ss.styles.PatternFill#setForegroundColor(Color)}.
     */
    public static boolean supportsCustomFillColor(CompatibilityMode compatibilityMode)
    {
        // Office 2007 compatibility is required. For older modes this returns false.
        return compatibilityMode.isCompatibleWith(CompatibilityMode.OFFICE_2007);
    }
    
    /**
     * Returns true if the given mode supports the "custom pattern color"
     * defined by {@link com.f1j.ss.styles.PatternFill#setBackgroundColor(Color)}.
     */
    public static boolean supportsCustomPatternColor(CompatibilityMode compatibilityMode)
    {
        // Fill and pattern colors need Office 2007 compatibility. Older modes return false.
        return compatibilityMode.isCompatibleWith(CompatibilityMode.OFFICE_2007);
    }
}
