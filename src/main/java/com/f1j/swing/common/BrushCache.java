package com.f1j.swing.common;

import com.f1j.drawing.Texture;
import com.f1j.impl.paint.AbstractBrush;
import com.f1j.impl.paint.Brush;
import com.f1j.impl.paint.color.ColorImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Makes the AWT paint a brush fills with: a color, a gradient, or a texture tiled from the top
 * left of the filled area. The images of textures given as bytes are kept per adapter, those of
 * named texture files in Cache for all. A pattern is tiled from its bits where the brush holds
 * them; a standard pattern, whose bits no brush holds, fills with the brush's fill color.
 */
public class BrushCache
{
	public BrushCache(Adapter adapter)
	{
		m_adapter = adapter;
	}

	public void destroy()
	{
		m_images.clear();
	}

	public Paint getPaint(DC dc, AbstractBrush brush, double left, double top, double right, double bottom)
	{
		if (brush instanceof com.f1j.impl.drawing.paint.Brush)
			return getPaint(dc, (com.f1j.impl.drawing.paint.Brush)brush, left, top, right, bottom);

		Brush b = (Brush)brush;
		BufferedImage image = null;
		if (b.isNamedTexture())
			image = Cache.getTextureImage(b.getTextureName());
		else if (b.isTextureBytes())
			image = getImage(b.getTextureBytes());
		else if (b.isPatternBytes())
			image = getPatternImage(b.getPatternBytes(), getColor(dc, b.getAbsolutePatternColor()),
				getColor(dc, b.getAbsoluteFillColor()));

		if (image != null)
			return getTexture(image, left, top);
		return getColor(dc, b.getAbsoluteFillColor());
	}

	private Paint getPaint(DC dc, com.f1j.impl.drawing.paint.Brush brush, double left, double top, double right,
		double bottom)
	{
		switch (brush.msofillType())
		{
			case 4:
			case 7:
				// gradients
				int x = (int)Math.min(left, right);
				int y = (int)Math.min(top, bottom);
				return m_adapter.getGradient(brush, x, y, (int)Math.abs(right - left), (int)Math.abs(bottom - top));
		}
		if (brush.isTexture() || brush.isPattern())
		{
			Texture texture = brush.getTexture();
			BufferedImage image = (texture == null) ? null : getImage(texture.m_data);
			if (image != null)
				return getTexture(image, left, top);
		}
		return new Color(brush.msofillColorAsRGBA(), true);
	}

	private static Color getColor(DC dc, ColorImpl color)
	{
		return color.getAWTColor(dc.getPaletteSource());
	}

	private static Paint getTexture(BufferedImage image, double left, double top)
	{
		return new TexturePaint(image, new Rectangle((int)left, (int)top, image.getWidth(), image.getHeight()));
	}

	/**
	 * The image of texture bytes, or null when there are none or they can't be read.
	 */
	private BufferedImage getImage(byte[] data)
	{
		if (data == null || data.length == 0)
			return null;
		if (!m_images.containsKey(data))
			m_images.put(data, toBufferedImage(RscImageFactory.getImage(data)));
		return m_images.get(data);
	}

	/**
	 * An 8 by 8 tile of pattern bytes, a byte a row from the top and its high bit leftmost: set
	 * bits take the pattern color, clear ones the fill color.
	 */
	private static BufferedImage getPatternImage(byte[] bits, Color pattern, Color fill)
	{
		if (bits == null || bits.length < 8)
			return null;
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				image.setRGB(x, y, ((bits[y] >> (7 - x)) & 1) != 0 ? pattern.getRGB() : fill.getRGB());
		return image;
	}

	static BufferedImage toBufferedImage(java.awt.Image image)
	{
		if (image == null || image.getWidth(null) <= 0 || image.getHeight(null) <= 0)
			return null;
		if (image instanceof BufferedImage)
			return (BufferedImage)image;
		BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		try
		{
			g.drawImage(image, 0, 0, null);
		}
		finally
		{
			g.dispose();
		}
		return bi;
	}

	private final Adapter m_adapter;
	/** The images of texture bytes, by the array that holds them. */
	private final Map<byte[], BufferedImage> m_images = new IdentityHashMap<byte[], BufferedImage>();
}
