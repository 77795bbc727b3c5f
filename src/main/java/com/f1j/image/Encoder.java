package com.f1j.image;

/**
 * Writes a GenericBitmap in one image file format.
 */
public abstract class Encoder {
	protected boolean m_bLostData;

	/**
	 * Returns the encoded image, or null when the bitmap cannot be written in this format.
	 */
	public abstract byte[] encode(GenericBitmap bitmap);

	/**
	 * True when the last encode had to drop something the format cannot hold, such as alpha.
	 */
	public boolean lostData() {
		return m_bLostData;
	}
}
