package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;

/**
 * A chart box whose label fonts take part in font layout. The font manager sets the height of
 * each font item, lays the box out with them and, while the box asks for it, reduces the heights
 * down to the box's minimum.
 */
public interface FontClientInfo {

    /**
     * Returns true if the box, laid out with the current fonts, needs smaller fonts.
     */
    boolean doReduceFonts(DC dc);

    /**
     * Returns the smallest font height, in twips, that a reduction may reach.
     */
    int getFontHeightReduceMin();

    int getFontItemCount();

    int getFontItemHeight(int n);

    /**
     * Returns the percentage to which the fonts should be reduced at once, where
     * isOptimalFontReduction is true.
     */
    int getOptimalFontReductionPercent();

    /**
     * Sets font item n to its unreduced height.
     */
    void initFontItem(DC dc, int n);

    boolean isOptimalFontReduction();

    void layoutWithCurrentFonts(DC dc);

    /**
     * Called when the fonts reached their minimum and the box still needs smaller ones.
     */
    void reduceFontFailed(DC dc);

    void setFontItemHeight(int n, int height);
}
