package com.f1j.paint.color;

/**
 * The system colors a SystemColor can name. Each entry has a twin of the same name in the
 * implementation's SystemColorValue.
 */
public enum SystemColorEntry
{
    THREED_DARK_SHADOW,
    THREED_LIGHT,
    ACTIVE_BORDER,
    ACTIVE_CAPTION,
    APP_WORKSPACE,
    BACKGROUND,
    BUTTON_FACE,
    BUTTON_HIGHLIGHT,
    BUTTON_SHADOW,
    BUTTON_TEXT,
    CAPTION_TEXT,
    GRADIENT_ACTIVE_CAPTION,
    GRADIENT_INACTIVE_CAPTION,
    GRAY_TEXT,
    HIGHLIGHT,
    HIGHLIGHT_TEXT,
    HOT_LIGHT,
    INACTIVE_BORDER,
    INACTIVE_CAPTION,
    INACTIVE_CAPTION_TEXT,
    INFO_BACKGROUND,
    INFO_TEXT,
    MENU,
    MENU_BAR,
    MENU_HIGHLIGHT,
    MENU_TEXT,
    SCROLLBAR,
    WINDOW,
    WINDOW_FRAME,
    WINDOW_TEXT;
}
