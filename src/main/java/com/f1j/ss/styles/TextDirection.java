/*
 * Lists the three text directions, with context-dependent direction declared first.
 */
package com.f1j.ss.styles;

import com.f1j.util.enums.IntentionalOrder;

@IntentionalOrder
public enum TextDirection {
    CONTEXT,
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT
}
