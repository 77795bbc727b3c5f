/*
 * Supplies image data for GIFData callers by returning one fixed string constant.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

/**
 * Internal use only.
 */
public final class WhiteMarble implements GIFData {

	private static final String WhiteMarbleData = "";

	/**
	 * Every call returns the same shared constant.
	 */
	public String getGifData()
	{
		return WhiteMarbleData;
	}
}
