package com.f1j.drawing.theme;

import com.f1j.util.enums.IntentionalOrder;

@IntentionalOrder
public enum ThemeFont
{
	HEADINGS,
	BODY,
}
