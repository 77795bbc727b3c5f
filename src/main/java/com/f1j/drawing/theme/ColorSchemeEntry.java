/*
 * Lists the twelve theme color slots, and the annotation marks their declaration order as
 * deliberate.
 */
package com.f1j.drawing.theme;

import com.f1j.util.enums.IntentionalOrder;

@IntentionalOrder
public enum ColorSchemeEntry
{
	DARK_1, LIGHT_1, DARK_2, LIGHT_2,
	ACCENT_1, ACCENT_2, ACCENT_3, ACCENT_4, ACCENT_5, ACCENT_6,
	HYPERLINK, FOLLOWED_HYPERLINK,
}
