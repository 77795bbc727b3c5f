package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;

/**
 * Lays out a font client: first with its unreduced fonts, then, while the client asks for smaller
 * fonts, with its font heights reduced step by step down to the client's minimum.
 */
public class FontManagerInfo {

    /**
     * Each step takes this percentage off every font height, and at least one point.
     */
    private static final int kReduceStepPercent = 10;
    private static final int kReduceStepMinTwips = 20;

    public void layout(DC dc, FontClientInfo client) {
        int nItems = client.getFontItemCount();
        for (int i = 0; i < nItems; i++)
            client.initFontItem(dc, i);
        client.layoutWithCurrentFonts(dc);
        if (!client.doReduceFonts(dc))
            return;

        int nMin = client.getFontHeightReduceMin();
        // A client that knows its best reduction gets it in one step.
        if (client.isOptimalFontReduction()) {
            int nPercent = client.getOptimalFontReductionPercent();
            for (int i = 0; i < nItems; i++) {
                int nHeight = client.getFontItemHeight(i);
                client.setFontItemHeight(i, Math.max(nMin, Math.min(nHeight, nHeight * nPercent / 100)));
            }
            client.layoutWithCurrentFonts(dc);
            if (!client.doReduceFonts(dc))
                return;
        }

        for (;;) {
            boolean bReduced = false;
            for (int i = 0; i < nItems; i++) {
                int nHeight = client.getFontItemHeight(i);
                int nStep = Math.max(kReduceStepMinTwips, nHeight * kReduceStepPercent / 100);
                int nNewHeight = Math.max(nMin, nHeight - nStep);
                if (nNewHeight < nHeight) {
                    client.setFontItemHeight(i, nNewHeight);
                    bReduced = true;
                }
            }
            // every font is at its minimum and the client still asks for less
            if (!bReduced) {
                client.reduceFontFailed(dc);
                return;
            }
            client.layoutWithCurrentFonts(dc);
            if (!client.doReduceFonts(dc))
                return;
        }
    }
}
