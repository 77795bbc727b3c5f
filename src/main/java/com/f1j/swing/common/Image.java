package com.f1j.swing.common;

/**
 * An AWT image as the painting code's image: DC.drawImage draws the image it holds.
 */
public class Image implements com.f1j.impl.paint.Image
{
	private final java.awt.Image m_image;

	public Image(java.awt.Image image)
	{
		m_image = image;
	}

	public java.awt.Image getImage()
	{
		return m_image;
	}
}
