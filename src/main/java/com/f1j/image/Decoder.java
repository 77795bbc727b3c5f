/*
 * Identifies an image format by matching signature bytes at an offset, and hands out a decoder for
 * that format. getFormat tests for PNG, GIF, a "BM" prefix, a headerless DIB and then the stored
 * JPEG signature, in that order, and returns the first match or eFormatUnknown. getBestDecoder
 * maps a format code to a new PngDecoder, DibDecoder or GifDecoder. Its byte-array overload chains
 * format detection and decoder selection. Subclasses implement decode and may override lostData,
 * which returns false by default.
 */
package com.f1j.image;

public abstract class Decoder {
	public static final short eFormatUnknown = 1;

	public static final short eFormatGIF = -1;

	public static final short eFormatJPEG = 5;

	public static final short eFormatPNG = 6;

	public static final short eFormatDIB = 7;

	public abstract GenericBitmap decode(byte[] buf, int offset);

	public boolean lostData() {
		return false;
	}


	public static short getFormat(byte[] imageData, int offset) {
		if (imageData == null)
			return eFormatUnknown;

		// The length check keeps every compared index inside the array, and the first mismatching
		// byte ends the loop so the next test runs.
		if (imageData.length >= (offset + PngDecoder.s_pngSignature.length)) {
			int i = 0;
			while (i < PngDecoder.s_pngSignature.length) {
				if (imageData[offset + i] == PngDecoder.s_pngSignature[i])
					i++;
				else
					break;
			}
			if (i == PngDecoder.s_pngSignature.length)
				return eFormatPNG;
		}

		if (imageData.length > (offset + 2) && (imageData[offset] == 'G')
				&& (imageData[offset + 1] == 'I')
				&& (imageData[offset + 2] == 'F'))
			return eFormatGIF;

		if (imageData.length > (offset + 1) && (imageData[offset] == 'B')
				&& (imageData[offset + 1] == 'M'))
			return eFormatDIB;

		// headerless DIB: check header size (12 or 40) and a valid bit count
		if ((imageData.length > (offset + 15)) && (imageData[offset + 1] == 0)
				&& (imageData[offset + 2] == 0) && (imageData[offset + 3] == 0)) {
			byte planes = -1;
			// For a header size of 12 the value is read at offset+10, and for 40 at offset+14, in
			// each case only if the following byte is zero.
			switch (imageData[offset]) {
			case 12:
				if (imageData[offset + 11] == 0)
					planes = imageData[offset + 10];
				break;
			case 40:
				if (imageData[offset + 15] == 0)
					planes = imageData[offset + 14];
				break;

			}
			// Any other header size leaves planes at -1, which fails this test.
			if (planes == 1 || planes == 4 || planes == 8 || planes == 16
					|| planes == 24 || planes == 32)
				return eFormatDIB;
		}

		if (imageData.length >= offset + s_jpegSignature.length) {
			int i = 0;
			while (i < s_jpegSignature.length) {
				if (imageData[(int) (offset + (long) i)] == s_jpegSignature[i])
					i++;
				else
					break;
			}
			if (i == s_jpegSignature.length)
				return eFormatJPEG;
		}

		return eFormatUnknown;
	}

	static final byte[] s_jpegSignature = { (byte) 0xFF, (byte) 0xD8,
			(byte) 0xFF, (byte) 0xE0, (byte) 0x00, (byte) 0x10, (byte) 0x4A,
			(byte) 0x46, (byte) 0x49, (byte) 0x46, (byte) 0x00, (byte) 0x01 };

	public static Decoder getBestDecoder(short imgFormat) {
		switch (imgFormat) {
		case eFormatPNG:
			return new PngDecoder();

		case eFormatDIB:
			return new DibDecoder();
		case eFormatGIF:
			return new GifDecoder();
	
		}
		// JPEG, unknown and any other codes have no case here, so the caller receives null.
		return null;
	}

	public static final Decoder getBestDecoder(byte[] rawData, int offset) {
		return getBestDecoder(getFormat(rawData, offset));
	}
}
