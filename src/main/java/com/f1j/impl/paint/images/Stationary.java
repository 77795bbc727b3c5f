/*
 * Supplies one fixed GIF data string through the GIFData interface.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class Stationary implements GIFData
{
    private static final String StationaryData =
        // <editor-fold defaultstate="collapsed" desc="Stationary Data">
        "" +
        // </editor-fold>
        "";

    @Override
    public java.lang.String getGifData() {
        // Returns the same constant string on every call, without building anything per call.
        return StationaryData;
    }
}
