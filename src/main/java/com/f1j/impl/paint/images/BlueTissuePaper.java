/*
 * Returns a fixed image data string through the GIFData interface.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class BlueTissuePaper implements GIFData {
    @Override
    public String getGifData() {
        return BlueTissuePaperData;
    }

    /**
     * Static, so every instance returns this same string.
     */
    private static final String BlueTissuePaperData = "";
}
