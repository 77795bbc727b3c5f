/*
 * Names the palette's reserved color indices as shared constants, so code can pass a UI or fixed
 * color by reference instead of a raw index. The constructor is private, so these thirty are the
 * only instances, each made once when the class loads and holding one PaletteConstants index
 * handed to PaletteColorImpl.
 */
package com.f1j.impl.paint.color;

import com.f1j.impl.paint.PaletteConstants;

/**
 * Palette colors of the user interface: window, control and highlight colors, and the fixed named
 * colors. Each stands for one of the palette's reserved indices, so it follows the palette.
 */
public class UIColor extends PaletteColorImpl
{
    /**
     * Window and text colors; each wraps the PaletteConstants index of the same name.
     */
    public static final UIColor windowText = new UIColor(PaletteConstants.kWindowText);
    public static final UIColor window = new UIColor(PaletteConstants.kWindow);
    public static final UIColor control = new UIColor(PaletteConstants.kControl);
    public static final UIColor fontText = new UIColor(PaletteConstants.kFontText);
    /**
     * The fixed named colors, black through navy, each wrapping the index of the same name.
     */
    public static final UIColor black = new UIColor(PaletteConstants.kBlack);
    public static final UIColor white = new UIColor(PaletteConstants.kWhite);
    public static final UIColor red = new UIColor(PaletteConstants.kRed);
    public static final UIColor green = new UIColor(PaletteConstants.kGreen);
    public static final UIColor blue = new UIColor(PaletteConstants.kBlue);
    public static final UIColor gray = new UIColor(PaletteConstants.kGray);
    public static final UIColor lightGray = new UIColor(PaletteConstants.kLightGray);
    public static final UIColor yellow = new UIColor(PaletteConstants.kYellow);
    public static final UIColor cyan = new UIColor(PaletteConstants.kCyan);
    public static final UIColor magenta = new UIColor(PaletteConstants.kMagenta);
    public static final UIColor navy = new UIColor(PaletteConstants.kNavy);
    /**
     * Control shading colors; the field names spell out Light and Dark where the index names use
     * Lt and Dk.
     */
    public static final UIColor controlText = new UIColor(PaletteConstants.kControlText);
    public static final UIColor controlLightHighlight = new UIColor(PaletteConstants.kControlLtHighlight);
    public static final UIColor controlDarkShadow = new UIColor(PaletteConstants.kControlDkShadow);
    public static final UIColor controlShadow = new UIColor(PaletteConstants.kControlShadow);
    public static final UIColor controlHighlight = new UIColor(PaletteConstants.kControlHighlight);
    /**
     * Highlight colors for text, cells and pickers, with the matching text color.
     */
    public static final UIColor textHighlight = new UIColor(PaletteConstants.kTextHighlight);
    public static final UIColor cellHighlight = new UIColor(PaletteConstants.kCellHighlight);
    public static final UIColor pickerHighlight = new UIColor(PaletteConstants.kPickerHighlight);
    public static final UIColor textHighlightText = new UIColor(PaletteConstants.kTextHighlightText);
    public static final UIColor controlLight = new UIColor(PaletteConstants.kControlLight);
    public static final UIColor highlightBase = new UIColor(PaletteConstants.kHighlightBase);
    public static final UIColor pickerHighlightLight = new UIColor(PaletteConstants.kPickerHighlightLight);
    public static final UIColor pickerHighlightDark = new UIColor(PaletteConstants.kPickerHighlightDark);
    /**
     * Two document control colors, a base and an alternate.
     */
    public static final UIColor documentControl = new UIColor(PaletteConstants.kDocumentControl);
    public static final UIColor documentControlAlternate = new UIColor(PaletteConstants.kDocumentControlAlternate);

    /**
     * Private, so no index outside these constants can be wrapped as a UIColor.
     */
    private UIColor(int index)
    {
        super(index);
    }
}
