package com.f1j.image;

/**
 * Writes a device independent bitmap without the "BM" file header: a BITMAPINFOHEADER, the color
 * table and the rows bottom up. Palette and grayscale bitmaps keep their table; true color is
 * written with 24 bits. A DIB holds no alpha and no transparent color, so either is lost.
 */
public class DibEncoder extends Encoder {
	public byte[] encode(GenericBitmap bitmap) {
		m_bLostData = bitmap.m_bHasAlpha || bitmap.m_bHasTransparent;
		if (bitmap.m_nColorType == GenericBitmap.kGrayscale && bitmap.m_bHasAlpha)
			bitmap = bitmap.bloat();

		int width = bitmap.m_nWidth;
		int height = bitmap.m_nHeight;
		boolean bTable = bitmap.m_nColorType != GenericBitmap.kTrueColor;
		// A DIB has no 2 bit form, so such bitmaps are written with 4 bits.
		int bits = bTable ? (bitmap.m_nBitsPerPixel == 2 ? 4 : bitmap.m_nBitsPerPixel) : 24;
		int colors = bTable ? bitmap.m_red.length : 0;
		int stride = ((width * bits + 31) >> 5) << 2;

		byte[] data = new byte[40 + colors * 4 + stride * height];
		DibDecoder.putInt(data, 0, 40);
		DibDecoder.putInt(data, 4, width);
		DibDecoder.putInt(data, 8, height);
		data[12] = 1;
		data[14] = (byte) bits;
		DibDecoder.putInt(data, 20, stride * height);
		// 96 dots per inch
		DibDecoder.putInt(data, 24, 3780);
		DibDecoder.putInt(data, 28, 3780);
		DibDecoder.putInt(data, 32, colors);

		int pos = 40;
		for (int i = 0; i < colors; i++) {
			data[pos++] = bitmap.m_blue[i];
			data[pos++] = bitmap.m_green[i];
			data[pos++] = bitmap.m_red[i];
			data[pos++] = 0;
		}

		for (int y = height; y-- > 0; pos += stride) {
			int src = y * width;
			if (bTable) {
				for (int x = 0; x < width; x++) {
					int index = bitmap.m_bImage[src + x] & 0xff;
					int bit = x * bits;
					data[pos + (bit >> 3)] |= (byte) (index << (8 - bits - (bit & 7)));
				}
			} else {
				for (int x = 0, p = pos; x < width; x++) {
					int rgb = bitmap.m_iImage[src + x];
					data[p++] = (byte) rgb;
					data[p++] = (byte) (rgb >> 8);
					data[p++] = (byte) (rgb >> 16);
				}
			}
		}
		return data;
	}
}
