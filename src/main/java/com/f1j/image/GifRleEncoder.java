package com.f1j.image;

import java.io.ByteArrayOutputStream;

/**
 * Writes GIF89a images of palette bitmaps with at most 256 colors. The image data holds only
 * literal codes, one per pixel, with a clear code each time before the decoder's table would make
 * the codes wider, so no LZW string table is built. One fully transparent palette entry, or the
 * bitmap's transparent entry, becomes the GIF's transparent color; other alpha is lost.
 */
public class GifRleEncoder extends Encoder {
	public byte[] encode(GenericBitmap bitmap) {
		m_bLostData = false;
		if (bitmap.m_nColorType != GenericBitmap.kColorTable)
			bitmap = bitmap.shrink();
		if (bitmap.m_nColorType != GenericBitmap.kColorTable || bitmap.m_red.length > 256)
			return null;

		int colors = bitmap.m_red.length;
		int tableBits = 1;
		while ((1 << tableBits) < colors)
			tableBits++;

		int transparent = -1;
		if (bitmap.m_bHasTransparent)
			transparent = bitmap.m_nTransparent;
		else if (bitmap.m_alpha != null) {
			for (int i = 0; i < colors; i++) {
				int alpha = bitmap.m_alpha[i] & 0xff;
				if (alpha == 0 && transparent < 0)
					transparent = i;
				else if (alpha != 0xff)
					m_bLostData = true;
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('G');
		out.write('I');
		out.write('F');
		out.write('8');
		out.write('9');
		out.write('a');
		putShort(out, bitmap.m_nWidth);
		putShort(out, bitmap.m_nHeight);
		// global color table, 8 bits per primary
		out.write(0x80 | 0x70 | (tableBits - 1));
		out.write(0);
		out.write(0);
		for (int i = 0; i < (1 << tableBits); i++) {
			out.write(i < colors ? bitmap.m_red[i] : 0);
			out.write(i < colors ? bitmap.m_green[i] : 0);
			out.write(i < colors ? bitmap.m_blue[i] : 0);
		}

		if (transparent >= 0) {
			// graphic control extension
			out.write(0x21);
			out.write(0xf9);
			out.write(4);
			out.write(1);
			putShort(out, 0);
			out.write(transparent);
			out.write(0);
		}

		// image descriptor
		out.write(0x2c);
		putShort(out, 0);
		putShort(out, 0);
		putShort(out, bitmap.m_nWidth);
		putShort(out, bitmap.m_nHeight);
		out.write(0);

		// Small code sizes would allow only a pixel or two between clear codes.
		int minCodeSize = Math.max(tableBits, 4);
		out.write(minCodeSize);
		writeCodes(out, bitmap.m_bImage, minCodeSize);
		out.write(0x3b);
		return out.toByteArray();
	}

	private void writeCodes(ByteArrayOutputStream out, byte[] pixels, int minCodeSize) {
		int clear = 1 << minCodeSize;
		int codeSize = minCodeSize + 1;
		// After a clear the first code adds no table entry and each later one adds one; the count
		// stops before the next entry would reach the width limit.
		int run = (1 << codeSize) - clear - 3;
		BlockWriter blocks = new BlockWriter(out);
		int count = run;
		for (int i = 0; i < pixels.length; i++) {
			if (count == run) {
				blocks.putCode(clear, codeSize);
				count = 0;
			}
			blocks.putCode(pixels[i] & 0xff, codeSize);
			count++;
		}
		blocks.putCode(clear + 1, codeSize);
		blocks.flush();
	}

	private static void putShort(ByteArrayOutputStream out, int value) {
		out.write(value);
		out.write(value >> 8);
	}

	/**
	 * Packs codes least significant bit first into data sub-blocks of at most 255 bytes.
	 */
	private static class BlockWriter {
		private final ByteArrayOutputStream m_out;
		private final byte[] m_block = new byte[255];
		private int m_nBlock;
		private int m_bits;
		private int m_nBits;

		BlockWriter(ByteArrayOutputStream out) {
			m_out = out;
		}

		void putCode(int code, int size) {
			m_bits |= code << m_nBits;
			m_nBits += size;
			while (m_nBits >= 8) {
				putByte(m_bits);
				m_bits >>>= 8;
				m_nBits -= 8;
			}
		}

		private void putByte(int b) {
			m_block[m_nBlock++] = (byte) b;
			if (m_nBlock == m_block.length)
				writeBlock();
		}

		private void writeBlock() {
			m_out.write(m_nBlock);
			m_out.write(m_block, 0, m_nBlock);
			m_nBlock = 0;
		}

		void flush() {
			if (m_nBits > 0)
				putByte(m_bits);
			m_bits = m_nBits = 0;
			if (m_nBlock > 0)
				writeBlock();
			// block terminator
			m_out.write(0);
		}
	}
}
