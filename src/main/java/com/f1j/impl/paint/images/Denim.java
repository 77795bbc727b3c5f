/*
 * Supplies a fixed GIF data string to callers through the GIFData interface.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class Denim implements GIFData {
    private final static String DenimData = "";

    public String getGifData() {
        // Returns the same shared constant on every call.
        return DenimData;
    }
}
