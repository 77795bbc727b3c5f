/*
 * Adds a pivot range button flag to the paint-level fill format and converts between it and style
 * Fill objects. set and add break a PatternFill into a brush style and the nearest palette indices
 * in the book's style sheet. get and getPatternImpl rebuild a pattern type from whichever fill
 * properties are marked defined. The inner API class exposes an instance through the FillFormat
 * interface, and Final is the concrete class that makes copies and creates that API.
 */
package com.f1j.ss;

import com.obvivio.util.Debug;
import com.f1j.impl.paint.FormatHolder;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.PaletteColorPickerLayout;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.ss.styles.Fill;
import com.f1j.ss.styles.PatternFill;
import com.f1j.ss.styles.PatternImpl;
import com.f1j.util.FormatBase;

public abstract class FillFormatImpl <T extends FillFormatImpl<T, TAPI>, TAPI extends FillFormat>
		extends com.f1j.impl.paint.FillFormatImpl<T, TAPI>
{
	/**
	 * Property key marked as defined whenever the pivot range button flag is set.
	 */
	public final static com.f1j.paint.FillFormat.EProperty ePivotRangeButton = new com.f1j.paint.FillFormat.EProperty();

	private boolean m_bPivotRangeButton;	// Zeigt an, ob es sich um einen Ranged PivotTabellen Button handelt

	protected FillFormatImpl(T original, com.f1j.util.CopyInfo info)
	{
		super(original, info);
	}

	public FillFormatImpl(FormatHolder p)
	{
		super(p);
	}

	/**
	 * The flag is a private field of this class, so it is copied here before the superclass copies
	 * the rest of the format.
	 */
	public void copy(T from, com.f1j.util.CopyInfo info)
	{
		FillFormatImpl that = from;
		m_bPivotRangeButton = that.m_bPivotRangeButton;
		super.copy(from, info);
	}

	public boolean isPivotRangeButton()
	{
		return m_bPivotRangeButton;
	}

	/**
	 * The property is marked defined even when the flag is set to false, so an explicit false is
	 * still recorded as defined.
	 */
	public void setPivotRangeButton(boolean bPivotRangeButton)
	{
		m_bPivotRangeButton = bPivotRangeButton;
		setDefineProp(ePivotRangeButton, true);
	}

	/**
	 * Only the exact PatternFill class is handled; a subclass fails the getClass comparison and
	 * takes the unsupported branch. Any exception is swallowed.
	 */
	public void set(Fill fill)
	{
		try
		{
			// break down generic fill into pattern fill - no support for other fill types.
			if (fill.getClass() == PatternFill.class)
			{
				PatternFill pat = (PatternFill)fill;
				setPattern(
					pat.getPatternType().getBrushStyle(),
					ColorImpl.getNearestPaletteIndex(pat.getForegroundColor(), ((com.f1j.ss.styles.FormatHolder) m_formatHolder).getBook().getStyleSheetImpl(), 64),
					ColorImpl.getNearestPaletteIndex(pat.getBackgroundColor(), ((com.f1j.ss.styles.FormatHolder) m_formatHolder).getBook().getStyleSheetImpl(), 65)
				);
			}
			// other fill types are not supported; leave the format undefined.
			else
			{
				// With assertions disabled, an unsupported fill just clears every defined flag.
				assert(false) : "need to handle class " + fill.getClass();
				setAllDefined(false);
			}
		}
		catch (Throwable t)
		{
			// The stack trace prints only when assertions are enabled; otherwise failures pass
			// silently.
			assert Debug.printStackTrace(t);
		}
	}

	/**
	 * Same breakdown as set, but the values go to addPattern instead of setPattern.
	 */
	public void add(Fill fill)
	{
		try
		{
			// break down generic fill into pattern fill - no support for other fill types.
			if (fill.getClass() == PatternFill.class)
			{
				PatternFill pat = (PatternFill)fill;
				addPattern(
					pat.getPatternType().getBrushStyle(),
					ColorImpl.getNearestPaletteIndex(pat.getForegroundColor(), ((com.f1j.ss.styles.FormatHolder) m_formatHolder).getBook().getStyleSheetImpl(), 64),
					ColorImpl.getNearestPaletteIndex(pat.getBackgroundColor(), ((com.f1j.ss.styles.FormatHolder) m_formatHolder).getBook().getStyleSheetImpl(), 65)
				);
			}
			// other fill types are not supported; leave the format undefined.
			else
			{
				assert(false) : "need to handle class " + fill.getClass();
				setAllDefined(false);
			}
		}
		catch (Throwable t)
		{
			assert Debug.printStackTrace(t);
		}
	}

	/**
	 * Returns the given fill unchanged when none of type, foreground or background is defined.
	 * Otherwise it replaces it with the PatternFill from makePatternFill and sets only the defined
	 * parts. For example, with only the foreground defined, the pattern type stays untouched and
	 * the foreground becomes a palette color at getForeColorIndex.
	 */
	public Fill get(Fill fill)
	{
		boolean bType = isDefineProp(FillFormat.eFillType);
		boolean bFore = isDefineProp(FillFormat.eForeColor);
		boolean bBack = isDefineProp(FillFormat.eBackColor);

		if (bType || bFore || bBack)
		{
			PatternFill pf = fill.makePatternFill();
			fill = pf;
			if (bType)
			{
				PatternImpl pattern;
				// Visibility is checked before the type, so an invisible solid fill still reads as
				// NONE.
				if (!isVisible())
				{
					pattern = PatternImpl.NONE;
				}
				else if (getType() == com.f1j.paint.FillFormat.eFillSolid)
				{
					pattern = PatternImpl.SOLID;
				}
				else
				{
					com.f1j.paint.FillFormat.EPattern p = getPattern();
					// A missing pattern falls back to NONE rather than failing in fromBrushStyle.
					pattern = (p == null) ? PatternImpl.NONE : PatternImpl.fromBrushStyle(p.getValue());
				}
				pf.setPatternType(pattern);
			}
			if (bFore)
			{
				pf.setForegroundColor(new PaletteColorImpl(getForeColorIndex()));
			}
			if (bBack)
			{
				pf.setBackgroundColor(new PaletteColorImpl(getBackColorIndex()));
			}
		}

		return fill;
	}

	/**
	 * Get pattern value, return null if the fill type is not defined
	 */
	public PatternImpl getPatternImpl()
	{
		// Same mapping as in get; null means the fill type property is not defined.
		if (isDefineProp(FillFormat.eFillType))
		{
			PatternImpl pattern;
			if (!isVisible())
			{
				pattern = PatternImpl.NONE;
			}
			else if (getType() == com.f1j.paint.FillFormat.eFillSolid)
			{
				pattern = PatternImpl.SOLID;
			}
			else
			{
				com.f1j.paint.FillFormat.EPattern p = getPattern();
				pattern = (p == null) ? PatternImpl.NONE : PatternImpl.fromBrushStyle(p.getValue());
			}
			return pattern;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Fill property keys rejected by the superclass, ePivotRangeButton among them, are accepted
	 * here; any other rejection is rethrown.
	 */
	public void validateProperty(FormatBase.EProperty p) throws com.f1j.util.InvalidArgumentException
	{
		try
		{
			super.validateProperty(p);
		}
		catch (com.f1j.util.InvalidArgumentException e)
		{
			if (p instanceof com.f1j.paint.FillFormat.EProperty)
			{
				return;
			}
			throw e;
		}
	}

	static public FillFormatImpl<?, FillFormat> fromAPI(FillFormat format)
	{
		// The cast requires the format to be an instance of this class's API; any other FillFormat
		// implementation throws ClassCastException.
		return (format == null) ? null : ((FillFormatImpl.API)format).getFillFormatImpl();
	}

	/**
	 * A non-static inner class, so each API object stays bound to the format that created it.
	 */
	protected class API extends com.f1j.impl.paint.FillFormatImpl.API implements FillFormat
	{
		protected API()
		{
			super();
		}

		FillFormatImpl getFillFormatImpl()
		{
			return FillFormatImpl.this;
		}

		public ColorPickerLayout getFillColorPickerLayout()
		{
			// The fill picker gets no UI colors, while the pattern picker gets windowText for both
			// UI color arguments.
			PaletteColorPickerLayout cpl = new PaletteColorPickerLayout(getGroup(), FillFormatImpl.this, null, null, false);
			return cpl.getAPI();
		} 

		public ColorPickerLayout getPatternColorPickerLayout()
		{
			PaletteColorPickerLayout cpl = new PaletteColorPickerLayout(getGroup(), FillFormatImpl.this, UIColor.windowText, UIColor.windowText, false);
			return cpl.getAPI();
		} 
	}

	/**
	 * Binds the generic self type to a concrete class; newInstance goes through the copy
	 * constructor.
	 */
	public static class Final extends FillFormatImpl <Final, FillFormat>
	{
		public Final(FormatHolder p)
		{
			super(p);
		}

		protected Final(Final original, com.f1j.util.CopyInfo info)
		{
			super(original, info);
		}

		public Final newInstance(com.f1j.util.CopyInfo info)
		{
			return new Final(this, info);
		}

		protected FillFormat createAPI()
		{
			return new FillFormatImpl.API();
		}
	}
}
