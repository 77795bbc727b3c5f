package com.f1j.swing.common;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * The gradient fills of shapes: a gradient runs across the bounds of the shape it fills, so one
 * Paint serves any shape.
 */
public class Gradient implements Paint
{
	private final Color m_color;
	private final Color m_backColor;
	private final double m_dAngle;
	private final int m_nFocus;
	private final boolean m_bScale;

	private Gradient(int rgba, int backRgba, double dAngle, int nFocus, boolean bScale)
	{
		m_color = new Color(rgba, true);
		m_backColor = new Color(backRgba, true);
		m_dAngle = dAngle;
		m_nFocus = nFocus;
		m_bScale = bScale;
	}

	/**
	 * A gradient from the color to the back color along a line at the angle, in degrees
	 * clockwise from left to right.
	 *
	 * @param nFocus where the back color lies along the line, in percent: 0 at the end, 100 (or
	 *        -100) at the start; in between the colors are mirrored about it
	 * @param bScale whether the angle is stretched with the shape, so that it runs corner to
	 *        corner alike in any shape
	 */
	public static Paint createPointToPoint(int rgba, int backRgba, double dAngle, int nFocus, boolean bScale)
	{
		return new Gradient(rgba, backRgba, dAngle, nFocus, bScale);
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
									  AffineTransform xform, RenderingHints hints)
	{
		double radians = Math.toRadians(m_dAngle);
		double dx = Math.cos(radians);
		double dy = Math.sin(radians);
		if (m_bScale)
		{
			dx *= userBounds.getWidth();
			dy *= userBounds.getHeight();
		}
		double len = Math.hypot(dx, dy);
		if (len == 0)
		{
			dx = 1;
			len = 1;
		}
		dx /= len;
		dy /= len;
		// The line runs through the center far enough to cover the corners.
		double half = (Math.abs(dx) * userBounds.getWidth() + Math.abs(dy) * userBounds.getHeight()) / 2;
		if (half == 0)
			half = 1;
		Point2D start = new Point2D.Double(userBounds.getCenterX() - dx * half, userBounds.getCenterY() - dy * half);
		Point2D end = new Point2D.Double(userBounds.getCenterX() + dx * half, userBounds.getCenterY() + dy * half);

		float focus = Math.min(100, Math.abs(m_nFocus)) / 100f;
		LinearGradientPaint paint;
		if (focus == 0f)
			paint = new LinearGradientPaint(start, end, new float[] { 0f, 1f }, new Color[] { m_color, m_backColor });
		else if (focus == 1f)
			paint = new LinearGradientPaint(start, end, new float[] { 0f, 1f }, new Color[] { m_backColor, m_color });
		else
			paint = new LinearGradientPaint(start, end, new float[] { 0f, focus, 1f },
				new Color[] { m_color, m_backColor, m_color });
		return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency()
	{
		return m_color.getAlpha() == 255 && m_backColor.getAlpha() == 255 ? Transparency.OPAQUE : Transparency.TRANSLUCENT;
	}
}
