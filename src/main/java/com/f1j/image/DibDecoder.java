package com.f1j.image;

/**
 * Decodes device independent bitmaps, with or without the 14 byte "BM" file header. A DIB without
 * it, as pictures and metafiles hold them, starts with its BITMAPINFOHEADER (40 bytes) or
 * BITMAPCOREHEADER (12 bytes).
 */
public class DibDecoder extends ImageIODecoder {
	/**
	 * A headerless DIB gets a file header in front, so that the reader finds the pixels.
	 */
	byte[] getStream(byte[] buf, int offset) {
		if (buf.length > offset + 1 && buf[offset] == 'B' && buf[offset + 1] == 'M')
			return super.getStream(buf, offset);
		if (buf.length < offset + 12)
			return null;

		int headerSize = getInt(buf, offset);
		int colors;
		if (headerSize == 12) {
			int bitCount = getShort(buf, offset + 10);
			colors = bitCount <= 8 ? (1 << bitCount) * 3 : 0;
		} else {
			if (buf.length < offset + 40)
				return null;
			int bitCount = getShort(buf, offset + 14);
			int compression = getInt(buf, offset + 16);
			int clrUsed = getInt(buf, offset + 32);
			int entries = clrUsed != 0 ? clrUsed : (bitCount <= 8 ? 1 << bitCount : 0);
			colors = entries * 4;
			// BI_BITFIELDS keeps its three masks after a 40 byte header.
			if (compression == 3 && headerSize == 40)
				colors += 12;
		}

		int length = buf.length - offset;
		byte[] data = new byte[14 + length];
		data[0] = 'B';
		data[1] = 'M';
		putInt(data, 2, data.length);
		putInt(data, 10, 14 + headerSize + colors);
		System.arraycopy(buf, offset, data, 14, length);
		return data;
	}

	static int getShort(byte[] buf, int offset) {
		return (buf[offset] & 0xff) | ((buf[offset + 1] & 0xff) << 8);
	}

	static int getInt(byte[] buf, int offset) {
		return getShort(buf, offset) | (getShort(buf, offset + 2) << 16);
	}

	static void putInt(byte[] buf, int offset, int value) {
		buf[offset] = (byte) value;
		buf[offset + 1] = (byte) (value >> 8);
		buf[offset + 2] = (byte) (value >> 16);
		buf[offset + 3] = (byte) (value >> 24);
	}
}
