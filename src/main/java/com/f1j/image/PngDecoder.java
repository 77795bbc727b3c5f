package com.f1j.image;

/**
 * Decodes PNG images.
 */
public class PngDecoder extends ImageIODecoder {
	/**
	 * The eight bytes every PNG file starts with.
	 */
	public static final byte[] s_pngSignature = { (byte) 0x89, (byte) 'P', (byte) 'N', (byte) 'G',
			(byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A };
}
