/*
 * Supplies an image's GIF data to callers through the GIFData interface.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class Papyrus implements GIFData
{
	public final String getGifData()
		{ return ""; }
}
