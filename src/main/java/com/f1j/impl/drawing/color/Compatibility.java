/*
 * Decides whether theme colors apply by checking if the mode is compatible with the OFFICE_2007
 * mode.
 */
package com.f1j.impl.drawing.color;

import com.f1j.office.CompatibilityMode;

public class Compatibility
{
    public static boolean supportsThemeColors(final CompatibilityMode mode)
    {
        return mode.isCompatibleWith(CompatibilityMode.OFFICE_2007);
    }
}
