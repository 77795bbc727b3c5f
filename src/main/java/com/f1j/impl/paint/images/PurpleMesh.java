/*
 * Implements GIFData, returning a fixed constant string as its image data.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class PurpleMesh implements GIFData
{
	/*	get data */
	public String getGifData()
	{
		return "";
	}
}
