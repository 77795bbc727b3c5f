package com.f1j.image;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes PNG images, through the JDK's javax.imageio writer. Palette bitmaps stay palette PNGs,
 * with their alpha or transparent entry; PNG loses nothing.
 */
public class PngEncoder extends Encoder {
	public byte[] encode(GenericBitmap bitmap) {
		m_bLostData = false;
		BufferedImage image;
		int width = bitmap.m_nWidth;
		int height = bitmap.m_nHeight;
		if (bitmap.m_nColorType == GenericBitmap.kTrueColor
				|| (bitmap.m_nColorType == GenericBitmap.kGrayscale && bitmap.m_bHasAlpha)) {
			GenericBitmap trueColor = bitmap.m_nColorType == GenericBitmap.kTrueColor ? bitmap : bitmap.bloat();
			int[] pixels = trueColor.m_iImage;
			if (bitmap.m_bHasTransparent && !bitmap.m_bHasAlpha) {
				// The transparent color becomes clear, every other pixel opaque.
				image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				pixels = pixels.clone();
				for (int i = pixels.length; i-- > 0;)
					pixels[i] = (pixels[i] & 0xffffff) == (bitmap.m_nTransparent & 0xffffff) ? 0 : pixels[i] | 0xff000000;
			} else
				image = new BufferedImage(width, height,
						trueColor.m_bHasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, width, height, pixels, 0, width);
		} else {
			// Palette and plain grayscale bitmaps both carry a color table and one byte per pixel.
			int size = bitmap.m_red.length;
			IndexColorModel model;
			if (bitmap.m_alpha != null)
				model = new IndexColorModel(8, size, bitmap.m_red, bitmap.m_green, bitmap.m_blue, bitmap.m_alpha);
			else if (bitmap.m_bHasTransparent && bitmap.m_nTransparent >= 0 && bitmap.m_nTransparent < size)
				model = new IndexColorModel(8, size, bitmap.m_red, bitmap.m_green, bitmap.m_blue, bitmap.m_nTransparent);
			else
				model = new IndexColorModel(8, size, bitmap.m_red, bitmap.m_green, bitmap.m_blue);
			image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
			image.getRaster().setDataElements(0, 0, width, height, bitmap.m_bImage);
		}

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(image, "png", out))
				return null;
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Decodes an image of the given Decoder format, such as Decoder.eFormatGIF or eFormatDIB, from
	 * data at offset and returns it as PNG. Returns null when the format has no decoder or the
	 * data cannot be read.
	 */
	public byte[] convert(byte[] data, int offset, short imgFormat) {
		Decoder decoder = Decoder.getBestDecoder(imgFormat);
		if (decoder == null)
			return null;
		GenericBitmap bitmap = decoder.decode(data, offset);
		if (bitmap == null)
			return null;
		byte[] png = encode(bitmap.shrink());
		m_bLostData |= decoder.lostData();
		return png;
	}
}
