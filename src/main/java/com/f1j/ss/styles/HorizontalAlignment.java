package com.f1j.ss.styles;

import com.f1j.util.enums.IntentionalOrder;

/**
 * <pre>
 * The horizontal alignment is the horizontal placement of text data within a cell.
 * </pre>
 */
@IntentionalOrder
public enum HorizontalAlignment {
    GENERAL, LEFT, CENTER, RIGHT, FILL, JUSTIFY, CENTER_ACROSS_SELECTION, DISTRIBUTED
}
