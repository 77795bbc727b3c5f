/*
 * Supplies one constant string as GIF data through the GIFData interface.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class Parchment implements GIFData {

	public String getGifData() {
		return ParchmentData;
	}

	private static final String ParchmentData = "";
}
