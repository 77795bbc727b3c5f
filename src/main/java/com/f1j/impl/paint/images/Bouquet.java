/*
 * Hands the same constant string to every caller through the GIFData getGifData method.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class Bouquet implements GIFData {
    private final static String BouquetData = "" +
            "";

    public String getGifData() {
        return BouquetData;
    }
}
