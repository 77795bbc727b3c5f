package com.f1j.swing.common;

import com.f1j.imagex.EFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * The AWT image of a picture's bytes, of whatever format they hold. Bytes that neither ImageIO nor
 * the toolkit can read give an invalid image, which DC.drawImage shows as a crossed box.
 */
public class ImageAdapter implements com.f1j.impl.drawing.paint.ImageAdapter
{
	private java.awt.Image m_image;

	public ImageAdapter(ByteBuffer byteBuffer, EFormat eFormat)
	{
		if (byteBuffer != null)
		{
			byte[] data = new byte[byteBuffer.remaining()];
			byteBuffer.duplicate().get(data);
			try
			{
				m_image = ImageIO.read(new ByteArrayInputStream(data));
			}
			catch (IOException e)
			{
				m_image = null;
			}
			if (m_image == null && data.length > 0)
				m_image = RscImageFactory.getImage(data);
		}
	}

	public boolean isValidImage()
	{
		return m_image != null && m_image.getWidth(null) > 0 && m_image.getHeight(null) > 0;
	}

	public java.awt.Image getAWTImage()
	{
		return m_image;
	}
}
