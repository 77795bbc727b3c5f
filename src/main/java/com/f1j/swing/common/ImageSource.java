/*
 * Wraps a bitmap or a raw pixel array as an AWT ImageProducer that hands over the whole image in
 * one pass. The constructors pick a color model and keep exactly one of two arrays: bytes holding
 * palette indexes, or ints holding packed RGB values. addConsumer then sends the single registered
 * consumer the dimensions, an empty property table, all pixels in one setPixels call, and
 * STATICIMAGEDONE.
 */
package com.f1j.swing.common;

import com.f1j.image.GenericBitmap;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

public class ImageSource implements ImageProducer
{
	private ImageConsumer	m_imgConsumer;	///< ImageConsumer
	private int				m_iWidth;		///< width of image
	private int				m_iHeight; 	///< height of image
	private ColorModel		m_mdlColor;		///< color model
	private byte []			m_bPixels;		///< pixel data
	private int []			m_iPixels;		///< pixel data

	//-------------------------------------------------------------------------
	public ImageSource(GenericBitmap bmp)
	{
		GenericBitmap gbm;

		// The size is read from the bitmap passed in, so the bloated copy used below is expected
		// to keep the same width and height.
		m_iWidth = bmp.m_nWidth;
		m_iHeight = bmp.m_nHeight;

		//A bitmap of color type 2 with alpha is 'bloated' first.
		if (bmp.m_nColorType == 2
				&& bmp.m_bHasAlpha )
		{
			gbm = bmp.bloat();
		}
		else
			gbm = bmp;

		// Type 0 maps to packed int pixels, adding the alpha mask when the bitmap has alpha. Types
		// 1 and 2 map to byte palette indexes, and the palette size is the length of the red
		// table.
		switch (gbm.m_nColorType)
		{
			case 0:
				if (gbm.m_bHasAlpha)
					m_mdlColor = new DirectColorModel(32, 0xFF0000, 0xFF00, 0xFF, 0xFF000000);
				else
					m_mdlColor = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
				m_iPixels = gbm.m_iImage;
				assert gbm.m_bImage == null;
				m_bPixels = null;
				break;

			case 1:
			case 2:
				assert gbm.m_nBitsPerPixel <= (m_iPixels != null ? 16 : 8);
				if (gbm.m_bHasAlpha)
					m_mdlColor = new IndexColorModel(gbm.m_nBitsPerPixel, gbm.m_red.length,
							gbm.m_red, gbm.m_green, gbm.m_blue, gbm.m_alpha);
				else
					m_mdlColor = new IndexColorModel(gbm.m_nBitsPerPixel, gbm.m_red.length,
							gbm.m_red, gbm.m_green, gbm.m_blue);
				m_bPixels = gbm.m_bImage;
				assert gbm.m_iImage == null;
				m_iPixels = null;
				break;

		}

		assert (m_bPixels == null) != (m_iPixels == null);
	}

	//-------------------------------------------------------------------------
	public ImageSource(int width, int height, ColorModel color, byte []bPixels )
	{
		m_iWidth = width;
		m_iHeight = height;
		m_mdlColor = color;
		m_bPixels = bPixels;
		m_iPixels = null;
	}
	//-------------------------------------------------------------------------
	public ImageSource(int width, int height, ColorModel color, int []iPixels )
	{
		m_iWidth = width;
		m_iHeight = height;
		m_mdlColor = color;
		m_iPixels = iPixels;
		m_bPixels = null;
	}

	public synchronized void addConsumer(ImageConsumer ic)
	{
		// Only one consumer is kept, so a new call replaces the previous one and pushes the full
		// image to it at once.
		m_imgConsumer = ic;
		if (m_imgConsumer == null)
			return;

		if (m_mdlColor != null) {
			m_imgConsumer.setDimensions( m_iWidth, m_iHeight);

			m_imgConsumer.setProperties(new Hashtable());

			// Offset 0 with a scan size equal to the width reads the array row by row, so it needs
			// at least width times height entries.
			if (m_iPixels == null)
				m_imgConsumer.setPixels(0, 0, m_iWidth, m_iHeight,
									m_mdlColor, m_bPixels, 0, m_iWidth);
			else
			{
				m_imgConsumer.setPixels(0, 0, m_iWidth, m_iHeight,
									m_mdlColor, m_iPixels, 0, m_iWidth);
			}
		}

		// This is sent even when there is no color model, so any non-null consumer still gets the
		// completion signal.
		m_imgConsumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
	}

	public void startProduction(ImageConsumer ic)
	{
		addConsumer(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
	}

	public synchronized boolean isConsumer(ImageConsumer ic)
	{
		return ic == m_imgConsumer;
	}

	public synchronized void removeConsumer(ImageConsumer ic)
	{
		if (m_imgConsumer == ic) {
			m_imgConsumer = null;
		}
	}
}
