/*
 * Acts as a drawing context that renders nothing. Paint calls either do nothing or record the
 * colors they would use. Text is measured from the current font height alone, at a fixed 96 by 96
 * pixel resolution. Color counting starts when setCountColors is given a palette source; after
 * that, each fill, outline and text call adds the RGBA of the current brush, pen or font to an
 * array that getColors returns. setDoTextLayout(false) turns off text layout, so the layout calls
 * report a one-unit rectangle instead of delegating to the base class.
 */
package com.f1j.impl.drawing.paint;

import com.f1j.impl.paint.AbstractFont;
import com.f1j.impl.paint.Icon;
import com.f1j.impl.paint.Image;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Transform;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;
import com.f1j.util.array.IntegerArray;

public class DCDefaultInfo extends DC
{
	public DCDefaultInfo(Group grp)
	{
		init(null, null, null, false, grp);
		// Pixel resolution is the same for every instance, and nothing in this class changes it
		// afterwards.
		setPixelRes(96, 96);
	}

	/**
	 * Collected colors; null means counting is off. It is non-null only while m_paletteSource is
	 * non-null, which the addRGB methods rely on.
	 */
	private IntegerArray m_iaRGBs  = null;
	private PaletteSource m_paletteSource  = null;
	private boolean  m_bDoTextLayout = true;
	public void setDoTextLayout(boolean bDoTextLayout) { m_bDoTextLayout = bDoTextLayout; }
		
	public void setCountColors(PaletteSource paletteSource)
	{
		// Null stops counting and discards what was collected. A non-null source starts a fresh
		// count, clearing and reusing any existing array instead of allocating a new one.
		if (paletteSource == null)
			m_iaRGBs = null;
		else if (m_iaRGBs == null)
			m_iaRGBs = new IntegerArray(null, true, false, false);
		else
			m_iaRGBs.clear();
		m_paletteSource = paletteSource;
	}

	@Override
	public PaletteSource getPaletteSource()
	{
		return m_paletteSource == null ? super.getPaletteSource() : m_paletteSource;
	}

	@Override
	public boolean isDefaultInfo()
	{
		return true;
	}

	public IntegerArray getColors()
	{
		return m_iaRGBs;
	}

	private void addRGB(ColorImpl color)
	{
		if (m_iaRGBs != null)
			m_iaRGBs.add(color.getRGBA(m_paletteSource));
	}

	private void addRGB(int paletteIndex)
	{
		if (m_iaRGBs != null)
			m_iaRGBs.add(0xff000000 | m_paletteSource.getPalette().getRGB(paletteIndex));
	}

	private void updateBrush()
	{
		if (m_iaRGBs != null)
		{
			// A gradient or texture brush ends counting altogether: the array is dropped and
			// getColors returns null until setCountColors is called again. Hollow brushes add
			// nothing, and a pattern brush adds both its fill color and its pattern color.
			if (m_curBrush.isGradient() || m_curBrush.isTexture())
				setCountColors(null);
			else if (!m_curBrush.isHollow())
			{
				addRGB(m_curBrush.getFillColor());
				if (m_curBrush.isPattern())
					addRGB(m_curBrush.getPatternColor());
			}
		}
	}

	private void updatePen()
	{
		// A null pen draws nothing, so its color is not counted.
		if (m_iaRGBs != null && !m_curPen.isNull())
		{
			addRGB(m_curPen.getColor());
		}
	}

	private void updateFont()
	{
		if (m_iaRGBs != null)
			addRGB(m_curFont.getColor());
	}

	@Override
	public void setXORMode()
	{
	}

	@Override
	public void setPaintMode()
	{
	}

	@Override
	public void fillRect(int x, int y, int width, int height)
	{
		updateBrush();
	}

	@Override
	public void fillRect(int x, int y, int width, int height, int arcwidth, int archeight)
	{
		updateBrush();
	}

	@Override
	public void frameRect(int x, int y, int width, int height)
	{
		updatePen();
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int start, int arcAngle)
	{
		updateBrush();
	}

	@Override
	public void frameArc(int x, int y, int width, int height, int start, int arcAngle)
	{
		updatePen();
	}

	@Override
	public void fillOval(int x, int y, int width, int height)
	{
		updateBrush();
	}

	@Override
	public void frameOval(int x, int y, int width, int height)
	{
		updatePen();
	}

	@Override
	public void setClipRect(int x, int y, int width, int height)
	{
		// The rectangle is only stored; nothing is clipped. saveClipArea and restoreClipArea keep
		// no stack, so a restore does not bring back an earlier clip.
		m_rctClip.x             = x;
		m_rctClip.y             = y;
		m_rctClip.width         = width;
		m_rctClip.height        = height;
	}

	/**
	 * Starts effectively unbounded. getClipBounds returns this object itself, so a caller that
	 * modifies the result changes the stored clip.
	 */
	private Rectangle m_rctClip = new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
	/**
	 * Set only by setFnt and zero until then, which makes every text measurement zero.
	 */
	private int m_iFontHeight;

	@Override
	public Rectangle getClipBounds()
	{
		return m_rctClip;
	}

	@Override
	public void saveClipArea()
	{
	}

	@Override
	public void restoreClipArea()
	{
	}

	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int iStartIndex, int nPoints)
	{
		updateBrush();
	}

	@Override
	public void polyLine(int[] xPoints, int[] yPoints, int nPoints)
	{
		updatePen();
	}

	@Override
	public void fillPolygon(Polygon points)
	{
		updateBrush();
	}

	@Override
	public void framePolygon(Polygon points)
	{
		updatePen();
	}

	@Override
	public void line(int x1, int y1, int x2, int y2)
	{
		updatePen();
	}

	@Override
	public int getAverageCharWidth()
	{
		// Truncates half the font height, whereas getTextWidth(char) rounds it: height 15 gives 7
		// here and 8 there.
		return   (int) (m_iFontHeight * 0.5);
	}

	@Override
	public int getTextWidth(String str)
	{
		// Each character counts as half the font height, rounded once over the whole string: 4
		// characters at height 15 give 30.5, truncated to 30.
		return (int) (str.length() * m_iFontHeight * 0.5 + 0.5);
	}

	@Override
	public int getTextWidth(char[] ach, int iStart, int cch)
	{
		return (int) (cch * m_iFontHeight * 0.5 + 0.5);
	}
	
	@Override
	public int getTextWidth(char ch)
	{
		return (int) (m_iFontHeight * 0.5 + 0.5);
	}

	@Override
	public int getTextHeight()
	{
		return m_iFontHeight;
	}

	@Override
	public int getTextAscent()
	{
		// Ascent is what remains after the rounded descent: height 15 gives descent 4 and ascent
		// 11.
		return (m_iFontHeight - getTextDescent());
	}

	@Override
	public int getLeading()
	{
		return 0;
	}

	@Override
	public void drawText(char[] ach, int iStart, int cch, int x, int y)
	{
		updateFont();
	}

	@Override
	public void drawText(char[] ach, int iStart, int cch, int x, int y, double azimuth)
	{
		updateFont();
	}

	@Override
	public void drawText(CharBuffer sb, Rect rcLayout, MFTextStyle mfStyles)
	{
		// With layout off, the text is neither measured nor wrapped: the layout rectangle becomes
		// (0, 0, 1, 1) and only the font color is counted. The three other layout overloads behave
		// the same way.
		if (m_bDoTextLayout)
			super.drawText(sb, rcLayout, mfStyles);
		else
		{
			rcLayout.set(0, 0, 1, 1);
			updateFont();
		}
	}

	@Override
	public void drawText(CharBuffer sb, Rect rcLayout, MFTextStyle mfStyles, long drawProxies)
	{
		if (m_bDoTextLayout)
			super.drawText(sb, rcLayout, mfStyles, drawProxies);
		else
		{
			rcLayout.set(0, 0, 1, 1);
			updateFont();
		}
	}

	@Override
	public void drawText(MFText text, Rect rcLayout, long drawProxies)
	{
		if (m_bDoTextLayout)
			super.drawText(text, rcLayout, drawProxies);
		else
		{
			rcLayout.set(0, 0, 1, 1);
			updateFont();
		}
	}

	@Override
	public void drawText(CharBuffer sb, Rect rcLayout, long drawProxies, MFTextRuns outTextRuns)
	{
		if (m_bDoTextLayout)
			super.drawText(sb, rcLayout, drawProxies, outTextRuns);
		else
		{
			rcLayout.set(0, 0, 1, 1);
			updateFont();
		}
	}

	@Override
	public int getTextDescent()
	{
		// Descent is one quarter of the font height, rounded: height 15 gives 4.
		return (int)(m_iFontHeight * 0.25  + 0.5);
	}

	public void setColor(int rgb)
	{
	}

	@Override
	public void copyArea(int x, int y, int width, int height, int tx, int ty)
	{
	}

	@Override
	public Object getGraphics()
	{
		return null;
	}
	@Override
	protected void setFnt(AbstractFont fnt, int iFontScale, int iFontRes)
	{
		m_iFontHeight = getFontHeight(fnt, iFontScale, iFontRes);
	}
	@Override
	public int getTextWidthWithRotation(char[] ach, int iStart, int cch, int iRotation)
	{
		// The rotation argument is ignored, so the unrotated width estimate is returned.
		return getTextWidth(ach, iStart, cch);
	}

	@Override
	public com.f1j.impl.paint.DC createBufferedImageDC()
	{
		return null;
	}

	@Override
	public Transform getTransform()
	{
		return null;
	}

	@Override
	public Transform setTransform(Transform transformNew)
	{
		return null;
	}

	@Override
	public float getOpacity()
	{
		// Opacity and antialiasing are constants: the setters ignore their arguments and return
		// the same value the getters do.
		return 1f;
	}

	@Override
	public float setOpacity(float opacity)
	{
		return 1f;
	}

	@Override
	public short getAntialiasing()
	{
		return 2;
	}

	@Override
	public short setAntialiasing(short antialiasing)
	{
		return 2;
	}

	@Override
	public void fillPieSlice(double x, double y, double width, double height, double startAngle, double arcAngle)
	{
		// Pie slices count colors the same way as the other fills and outlines; the image, shape
		// and icon calls below count nothing.
		updateBrush();
	}

	@Override
	public void framePieSlice(double x, double y, double width, double height, double startAngle, double arcAngle)
	{
		updatePen();
	}

	@Override
	public void drawImage(ImageAdapter image, Rect rect)
	{
	}

	@Override
	public void drawShape(ShapeAdapter shape, Rect rect)
	{
	}

	@Override
	public void fillShape(ShapeAdapter shape, Rect rect)
	{
	}

	@Override
	public void drawImage(Image image, Rect rect)
	{
	}

	@Override
	public void drawImage(byte[] image, Rect rect)
	{
	}

	@Override
	public void drawIcon(Icon icon, int x, int y) {
	}

	@Override
	public void clip(int[] xPoints, int[] yPoints, int nPoints) {
	}
}
