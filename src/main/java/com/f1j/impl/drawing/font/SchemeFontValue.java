package com.f1j.impl.drawing.font;

import com.f1j.util.enums.IntentionalOrder;

/**
 * Specifies one of the font scheme properties.
 */
@IntentionalOrder
public enum SchemeFontValue
{
    /**
     * Specifies the major font set is referenced.
     */
    MAJOR_FONT,
    /**
     * Specifies the minor font set is referenced.
     */
    MINOR_FONT
}
