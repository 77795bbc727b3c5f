/*
 * Supplies a constant image data string to callers through the GIFData getter.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class NewsPrint implements GIFData {

    private static final String NewsPrintData = ("");


    @Override
    public String getGifData() {
        // Every call returns the same shared constant.
        return NewsPrintData;
    }
}
