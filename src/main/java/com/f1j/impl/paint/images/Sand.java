/*
 * Supplies GIF image data through the GIFData interface, from a stateless final class.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class Sand implements GIFData {

    /**
     * Returns the same constant string literal on every call.
     */
    public String getGifData() {
	return "";
    }
}
