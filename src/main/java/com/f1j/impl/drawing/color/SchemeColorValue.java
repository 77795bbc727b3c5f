/*
 * Lists the twelve slots of a scheme color set (dark and light pairs, six accents and two
 * hyperlink colors) in an order marked as intentional.
 */
package com.f1j.impl.drawing.color;

import com.f1j.util.enums.IntentionalOrder;

@IntentionalOrder
public enum SchemeColorValue
{
    DARK_1,
    LIGHT_1,
    DARK_2,
    LIGHT_2,
    ACCENT_1,
    ACCENT_2,
    ACCENT_3,
    ACCENT_4,
    ACCENT_5,
    ACCENT_6,
    HYPERLINK,
    FOLLOWED_HYPERLINK
}
