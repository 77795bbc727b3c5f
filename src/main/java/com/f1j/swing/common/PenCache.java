/*
 * Builds java.awt strokes for two kinds of pen and keeps them in two lazily created caches tied to
 * the adapter's group, one per pen kind. getStroke turns the pen's twip width into a device width
 * through getStrokeWidth, fills a reusable probe key with the stroke attributes and looks that key
 * up. On a miss it picks a dash table by style or dashing, scales it by the width and stores the
 * new stroke, which serves as its own key. getPenWidth applies the same width rule but returns a
 * rounded integer, and destroy releases whichever caches were created.
 */
package com.f1j.swing.common;

import com.f1j.impl.paint.AbstractPen;
import com.f1j.impl.paint.Pen;
import com.f1j.util.Cache;
import com.f1j.util.Group;

import java.awt.BasicStroke;
import java.awt.Stroke;

public class PenCache
{
	// constructors
	public PenCache(Adapter adapter)
	{
		m_adapter = adapter;
		// The two probe keys are allocated once and overwritten on every lookup, so a cache hit
		// allocates nothing.
		m_key = new CacheableStroke();
		m_key2 = new CacheableStroke2();
	}

	// methods
	public void destroy()
	{
		if (m_cache != null)
		{
			m_cache.destroy();
		}
		if (m_cache2 != null)
		{
			m_cache2.destroy();
		}
	}

	/**
	 * Any pen that is not the first Pen type is cast to the drawing pen type, so callers may pass
	 * only these two kinds.
	 */
	public int getPenWidth(DC dc, AbstractPen penObject)
	{
		int nTwips = 0;
		if (penObject instanceof Pen)
		{
			nTwips = ((Pen) penObject).getWeight();
		}
		else
		{
			nTwips = ((com.f1j.impl.drawing.paint.Pen) penObject).getWidthTwips();
		}

		float nStrokeWidth = getStrokeWidth(dc, nTwips);
		// Rounds to the nearest pixel: a device width of 1.6 gives 2 and 1.4 gives 1, and
		// getStrokeWidth never returns less than 1.
		return (int) (nStrokeWidth + 0.5);
	}

	public Stroke getStroke(DC dc, AbstractPen penObject)
	{
		if (penObject instanceof Pen)
		{
			Pen pen = (Pen) penObject;
			int nStyle = pen.getStyle();
			float nStrokeWidth = getStrokeWidth(dc, pen.getWeight());
			// This only overwrites the shared probe, and it must run before cache.get because the
			// lookup hashes and compares this probe.
			m_key.makeKey(nStyle, nStrokeWidth);

			Cache cache = getCache();
			CacheableStroke stroke = (CacheableStroke) cache.get(m_key);
			if (stroke == null)
			{
				float[] pttDash = null;
				// Styles without a case here, such as 0 or 1, leave pttDash null, which
				// BasicStroke draws as a solid line.
				switch (nStyle)
				{
					case 4:
						pttDash = PenCache.pttDash;
						break;
					case 5:
						pttDash = pttDashDot;
						break;
					case 9:
						pttDash = pttDashDotDot;
						break;
					case 6:
						pttDash = pttLongDash;
						break;
					case 7:
						pttDash = pttLongDashDot;
						break;
					case 8:
						pttDash = pttLongDashDotDot;
						break;
					case 2:
					case 3:
						pttDash = pttDot;
						break;
				}

				// Miter limit 10 matches BasicStroke's default, and the dash table is multiplied
				// by the width so dashes and gaps grow with thicker lines.
				stroke = new CacheableStroke(nStrokeWidth, BasicStroke.CAP_BUTT,
											 BasicStroke.JOIN_MITER, 10.0f,
											 getStrokePatternScaled(pttDash, nStrokeWidth), 0.0f);
				// The new stroke copies the probe's fields instead of storing the probe, because
				// the next call overwrites the probe.
				stroke.makeKey(m_key);
				cache.add(stroke);
			}
			return stroke;
		}
		else
		{
			int nStyle, nDashing, nEndCapStyle, nJoinStyle;
			com.f1j.impl.drawing.paint.Pen pen = (com.f1j.impl.drawing.paint.Pen) penObject;
			nStyle = pen.getStyle();
			nDashing = pen.getDashing();
			nEndCapStyle = pen.getEndCapStyle();
			nJoinStyle = pen.getJoinStyle();
			float nStrokeWidth = getStrokeWidth(dc, pen.getWidthTwips());
			m_key2.makeKey(nStyle, nDashing, nEndCapStyle, nJoinStyle, nStrokeWidth);

			Cache cache = getCache2();
			CacheableStroke2 stroke = (CacheableStroke2) cache.get(m_key2);
			if (stroke == null)
			{
				float[] pttDash = null;
				switch (nStyle)
				{
					case 1:
					case 2:
					case 3:
					case 4:
						assert (false);
						break;
					default:
						// Dashing values without a case leave pttDash null and give a solid line;
						// unlike the other branch, cap and join come from the pen.
						switch (nDashing)
						{
							case 6:
								pttDash = pttDash2;
								break;
							case 2:
								// end cap style 0 draws round dots
								if (nEndCapStyle == 0)
								{
									pttDash = pttDotRound2;
								}
								else
								{
									pttDash = pttDotSquare2;
								}
								break;
							case 8:
								pttDash = pttDashDot2;
								break;
							case 7:
								pttDash = pttLongDash2;
								break;
							case 9:
								pttDash = pttLongDashDot2;
								break;
							case 10:
								pttDash = pttLongDashDotDot2;
								break;
						}
						stroke = new CacheableStroke2(nStrokeWidth, getStrokeCap(nEndCapStyle),
													  getStrokeJoin(nJoinStyle), 10.0f,
													  getStrokePatternScaled(pttDash, nStrokeWidth), 0.0f);
						stroke.makeKey(m_key2);
						cache.add(stroke);
						break;
				}
			}
			return stroke;
		}
	}

	// member variables
	private Adapter m_adapter;
	private com.f1j.util.Cache m_cache;
	private com.f1j.util.Cache m_cache2;
	private CacheableStroke m_key;
	private CacheableStroke2 m_key2;

	// inner class: CacheableStroke
	private class CacheableStroke extends BasicStroke
	{
		// constructors
		public CacheableStroke()
		{
		}

		public CacheableStroke(float nStrokeWidth, int dwStrokeAttrib, int dwStrokeStyle,
							   float nMiterLimit, float[] pttDash, float nDashOffset)
		{
			super(nStrokeWidth, dwStrokeAttrib, dwStrokeStyle, nMiterLimit, pttDash, nDashOffset);
		}

		// methods
		public void makeKey(int nStyle, float nWidth)
		{
			m_nStyle = nStyle;
			m_nWidth = nWidth;
			// Width enters in tenths so nearby widths hash apart; for style 4 and width 1.5 this
			// is (4 + 15) ^ 8 ^ 15 = 20. Keys that are equal share style and width and so share
			// the hash.
			m_nHashCode = (nStyle + (int) (nWidth * 10.0f)) ^ (nStyle << 1) ^ (int) (nWidth * 10.0f);
		}

		public void makeKey(CacheableStroke source)
		{
			makeKey(source.m_nStyle, source.m_nWidth);
		}

		// overrides for java.lang.Object
		public int hashCode()
		{
			return m_nHashCode;
		}

		public boolean equals(Object o)
		{
			if (o instanceof CacheableStroke)
			{
				CacheableStroke stroke = (CacheableStroke) o;
				// Widths are compared exactly as floats, so widths that differ in any bit are
				// separate cache entries.
				if ((stroke.m_nStyle == m_nStyle) && (stroke.m_nWidth == m_nWidth))
				{
					return true;
				}
			}
			return false;
		}

		// member variables
		private int m_nHashCode;
		private int m_nStyle;
		private float m_nWidth;
	}

	// Return an array that is scaled by the specified factor.
	private float[] getStrokePatternScaled(float[] ptt, float nScale)
	{
		// With no pattern or a scale of 1 the input array itself is returned; otherwise a new
		// array is filled, so {5, 2} at width 2 becomes {10, 4}.
		if (ptt == null || (nScale == 1.0f))
		{
			return ptt;
		}
		else
		{
			float[] pttNew = new float[ptt.length];
			for (int k = 0; k < ptt.length; ++k)
			{
				pttNew[k] = ptt[k] * nScale;
			}
			return pttNew;
		}
	}

	// inner class: CacheableStroke2
	private class CacheableStroke2 extends BasicStroke
	{
		// constructors
		public CacheableStroke2()
		{
		}

		public CacheableStroke2(float nStrokeWidth, int dwStrokeAttrib, int dwStrokeStyle, float nMiterLimit, float[] pttDash,
								float nDashOffset)
		{
			super(nStrokeWidth, dwStrokeAttrib, dwStrokeStyle, nMiterLimit, pttDash, nDashOffset);
		}

		// methods
		public void makeKey(int nStyle, int nDashing, int nEndCapStyle, int nJoinStyle, float nWidth)
		{
			m_nStyle = nStyle;
			m_nDashing = nDashing;
			m_nEndCapStyle = nEndCapStyle;
			m_nJoinStyle = nJoinStyle;
			m_nWidth = nWidth;
			// Same scheme as the first key, summing all five fields and shifting style and dashing
			// by different amounts.
			m_nHashCode = (nStyle + nDashing + nEndCapStyle + nJoinStyle + (int) (nWidth * 10.0f)) ^ (nStyle << 2) ^ (nDashing << 1) ^ (int) (nWidth * 10.0f);
		}

		public void makeKey(CacheableStroke2 source)
		{
			makeKey(source.m_nStyle, source.m_nDashing, source.m_nEndCapStyle, source.m_nJoinStyle, source.m_nWidth);
		}

		// overrides for java.lang.Object
		public int hashCode()
		{
			return m_nHashCode;
		}

		public boolean equals(Object o)
		{
			if (o instanceof CacheableStroke2)
			{
				CacheableStroke2 stroke2 = (CacheableStroke2) o;
				if ((stroke2.m_nStyle == m_nStyle) && (stroke2.m_nDashing == m_nDashing)
					 && (stroke2.m_nEndCapStyle == m_nEndCapStyle)
					 && (stroke2.m_nJoinStyle == m_nJoinStyle) && (stroke2.m_nWidth == m_nWidth))
				{
					return true;
				}
			}
			return false;
		}

		// member variables
		private int m_nHashCode;
		private int m_nStyle;
		private int m_nDashing;
		private int m_nEndCapStyle;
		private int m_nJoinStyle;
		private float m_nWidth;
	}

	/**
	 * End cap codes map 0 to round and 1 to square; every other value gives butt.
	 */
	private static final int getStrokeCap(int nEndCapStyle)
	{
		switch (nEndCapStyle)
		{
			case 0:
				return BasicStroke.CAP_ROUND;
			case 1:
				return BasicStroke.CAP_SQUARE;
			default:
				return BasicStroke.CAP_BUTT;
		}
	}

	/**
	 * Join codes map 0 to bevel and 1 to miter; every other value gives round.
	 */
	private static final int getStrokeJoin(int nJoinStyle)
	{
		switch (nJoinStyle)
		{
			case 0:
				return BasicStroke.JOIN_BEVEL;
			case 1:
				return BasicStroke.JOIN_MITER;
			default:
				return BasicStroke.JOIN_ROUND;
		}
	}

	private static final float getStrokeWidth(com.f1j.impl.paint.DC dc, int nWidthTwips)
	{
		float nStrokeWidth = (float) dc.twips2DeviceX(nWidthTwips);

		// Sub-pixel widths are raised to 1 so thin lines still show; a converted width of 0.4
		// becomes 1.0.
		if (nStrokeWidth < 1.0f)
		{
			nStrokeWidth = 1.0f;
		}

		// use at least 2 pixels when printing at high resolution
		if (nStrokeWidth < 2.0f && dc.isPrinting() && dc.getActualPixelsX() > 300)
		{
			nStrokeWidth = 2.0f;
		}

		return nStrokeWidth;
	}

	/**
	 * Created on first use, so a pen kind that is never drawn allocates no cache; destroy checks
	 * for null for this reason.
	 */
	private Cache getCache()
	{
		if (m_cache == null)
		{
			m_cache = new Cache(getGroup());
		}
		return m_cache;
	}

	private Cache getCache2()
	{
		if (m_cache2 == null)
		{
			m_cache2 = new Cache(getGroup());
		}
		return m_cache2;
	}

	private Group getGroup()
	{
		return m_adapter.getGroup();
	}

	// Look-up tables of patterns for drawing dotted lines
	private static float[] pttDot = { 2.0f };
	/**
	 * Entries alternate dash and gap lengths in units of the stroke width, since
	 * getStrokePatternScaled multiplies them by it.
	 */
	private static float[] pttDash = { 5.0f, 2.0f };
	private static float[] pttDashDot = { 5.0f, 2.0f, 3.0f, 2.0f };
	private static float[] pttDashDotDot = { 5.0f, 2.0f, 3.0f, 2.0f, 3.0f, 2.0f };
	private static float[] pttLongDash = { 8.0f, 3.0f };
	private static float[] pttLongDashDot = { 8.0f, 4.0f, 2.0f, 4.0f };
	private static float[] pttLongDashDotDot = { 8.0f, 4.0f, 2.0f, 4.0f, 2.0f, 4.0f };

	/**
	 * The zero-length dash draws nothing by itself; with the round cap chosen for end cap style 0,
	 * each one becomes a dot as wide as the line.
	 */
	private static float[] pttDotRound2 = { 0.0f, 2.0f };
	private static float[] pttDotSquare2 = { 1.0f, 1.0f };
	private static float[] pttDash2 = { 4.0f, 3.0f };
	private static float[] pttDashDot2 = { 4.0f, 3.0f, 1.0f, 3.0f };
	private static float[] pttLongDash2 = { 8.0f, 3.0f };
	private static float[] pttLongDashDot2 = { 8.0f, 3.0f, 1.0f, 3.0f };
	private static float[] pttLongDashDotDot2 = { 8.0f, 3.0f, 1.0f, 3.0f, 1.0f, 3.0f };
}
