package com.f1j.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes through the JDK's javax.imageio readers and hands the first image on as a true color
 * bitmap, with alpha when the image has it.
 */
abstract class ImageIODecoder extends Decoder {
	private boolean m_bLostData;

	public boolean lostData() {
		return m_bLostData;
	}

	/**
	 * Returns the bytes the reader is to read: by default those from offset on.
	 */
	byte[] getStream(byte[] buf, int offset) {
		byte[] data = new byte[buf.length - offset];
		System.arraycopy(buf, offset, data, 0, data.length);
		return data;
	}

	public GenericBitmap decode(byte[] buf, int offset) {
		m_bLostData = false;
		if (buf == null || offset < 0 || offset >= buf.length)
			return null;
		try {
			byte[] data = getStream(buf, offset);
			if (data == null)
				return null;
			ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
			try {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				if (!readers.hasNext())
					return null;
				ImageReader reader = readers.next();
				try {
					reader.setInput(in, false, true);
					BufferedImage image = reader.read(0);
					// Only the first frame is kept; further frames are lost.
					try {
						if (reader.getNumImages(true) > 1)
							m_bLostData = true;
					} catch (Exception e) {
						// the number of frames is unknown; keep the first
					}
					for (int size : image.getColorModel().getComponentSize())
						if (size > 8)
							m_bLostData = true;
					return toBitmap(image);
				} finally {
					reader.dispose();
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	static GenericBitmap toBitmap(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		boolean bHasAlpha = image.getColorModel().hasAlpha();
		GenericBitmap bitmap = new GenericBitmap(width, height, bHasAlpha);
		image.getRGB(0, 0, width, height, bitmap.m_iImage, 0, width);
		if (!bHasAlpha)
			for (int i = bitmap.m_iImage.length; i-- > 0;)
				bitmap.m_iImage[i] |= 0xff000000;
		return bitmap;
	}
}
