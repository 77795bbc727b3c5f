/*
 * Enumerates five vertical alignment choices, declared from top through distributed.
 */
package com.f1j.ss.styles;

import com.f1j.util.enums.IntentionalOrder;

@IntentionalOrder
public enum VerticalAlignment {
    TOP,
    CENTER,
    BOTTOM,
    JUSTIFY,
    DISTRIBUTED
}
