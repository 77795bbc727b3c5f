/*
 * Reports custom font color support only for modes compatible with CompatibilityMode.OFFICE_2007.
 */
package com.f1j.impl.drawing.paint;

import com.f1j.office.CompatibilityMode;

public class Compatibility
{
    public static boolean supportsCustomFontColor(CompatibilityMode compatibilityMode)
    {
        return compatibilityMode.isCompatibleWith(CompatibilityMode.OFFICE_2007);
    }
}
