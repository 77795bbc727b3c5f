package com.f1j.swing.common;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

/**
 * Keeps images readable on a dark background, as in a high contrast color scheme: on such a
 * background the brightness of each pixel is turned around, while its hue and alpha stay.
 */
public class ContrastFilter extends RGBImageFilter
{
	public ContrastFilter()
	{
		canFilterIndexColorModel = true;
	}

	/**
	 * Whether images drawn on the background must be filtered: whether it is dark.
	 */
	public static boolean needsFiltered(Color background)
	{
		return background != null
			&& (background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114) / 1000 < 128;
	}

	/**
	 * The image as it is drawn on the background: filtered if the background is dark.
	 */
	public static Image createFilteredImage(Image image, Color background)
	{
		if (image == null || !needsFiltered(background))
			return image;
		return new FinishImage().finishIt(Toolkit.getDefaultToolkit().createImage(
			new FilteredImageSource(image.getSource(), new ContrastFilter())));
	}

	public int filterRGB(int x, int y, int rgb)
	{
		int a = rgb & 0xff000000;
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;
		// Turning the brightness around keeps the differences between the components.
		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		int shift = 255 - max - min;
		return a | ((r + shift) << 16) | ((g + shift) << 8) | (b + shift);
	}
}
