/*
 * Supplies a fixed image data string through the GIFData interface, returning one shared constant.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class PinkTissuePaper implements GIFData {

    private static final String PinkTissuePaperData =
    "";

    @Override
    public String getGifData() {
        // No decoding or copying happens here; every call returns the same reference.
        return PinkTissuePaperData;
    }

}
