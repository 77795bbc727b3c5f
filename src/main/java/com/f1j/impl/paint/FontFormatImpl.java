/*
 * Holds a format's font properties and tracks, through the base class's define and use flags,
 * which of them are set. The properties are name, size in twips, color or auto color, bold,
 * italic, underline, strikethrough, outline, shadow, char set, subscript and superscript. The
 * inner API class exposes them as a FontFormat by forwarding to the enclosing instance, and
 * fromAPI maps such a wrapper back. The set, add and get methods exchange values with an
 * AbstractFont: set copies a font in, add merges several fonts so a property stays defined only
 * while they agree, and get writes defined values out. The copy, equals and hashCode methods cover
 * all thirteen fields, and Final is the concrete subclass that builds the API wrapper.
 */
package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.PaletteColorPickerLayout;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.paint.FontFormat;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.OfficeColor;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

/**
 * @suppress
 */
public abstract class FontFormatImpl<T extends FontFormatImpl<T, TAPI>, TAPI extends FontFormat> extends OldFormatBaseImpl<T, TAPI> {

	/**
	 * Public view of the enclosing format; it keeps no state of its own, so every read and write
	 * lands on the outer instance's fields and define flags.
	 */
	protected class API extends OldFormatBaseImpl<T, TAPI>.API implements FontFormat {

		FontFormatImpl getFontFormatImpl() { return FontFormatImpl.this; }
		
		@Override
		public int getColor() { return m_color.getRGBA(m_formatHolder) & 0xFFFFFF; }
		
		@Override
		public int getColorIndex() { return m_color.getNearestPaletteIndex(m_formatHolder, 64); }
		
		@Override
		public OfficeColor getTextColor() { return FontFormatImpl.this.getColor().getAPI(FontFormatImpl.this); }
		
		@Override
		public String getName() { return FontFormatImpl.this.getName(); }
		
		@Override
		public double getSizePoints() { return FontFormatImpl.this.getSizePoints(); }
		
		@Override
		public int getSizeTwips() { return FontFormatImpl.this.getSizeTwips(); }
		
		@Override
		public FontFormat.EUnderline getUnderline() { return FontFormatImpl.this.getUnderline(); }

		@Override
		public boolean isBold() { return FontFormatImpl.this.isBold(); }
		
		@Override
		public boolean isColorAuto() { return FontFormatImpl.this.isColorAuto(); }

		/**
		 * True only while the stored object is a PaletteColorImpl; a color set through
		 * setColor(int) counts only if createCompatiblePaletteColor returns one.
		 */
		@Override
		public boolean isColorIndex() { return m_color instanceof PaletteColorImpl; }

		@Override
		public boolean isItalic() { return FontFormatImpl.this.isItalic(); }

		@Override
		public boolean isOutline() { return FontFormatImpl.this.isOutline(); }

		@Override
		public boolean isShadow() { return FontFormatImpl.this.isShadow(); }

		@Override
		public boolean isStrikethrough() { return FontFormatImpl.this.isStrikethrough(); }

		@Override
		public boolean isSubscript() { return FontFormatImpl.this.isSubscript(); }

		@Override
		public boolean isSuperscript() { return FontFormatImpl.this.isSuperscript(); }

		@Override
		public void setBold(boolean value) { FontFormatImpl.this.setBold(value); }

		/**
		 * All three color setters go through the outer setColor, which also clears the auto flag
		 * and marks the color defined.
		 */
		@Override
		public void setColor(int rgb) { FontFormatImpl.this.setColor(ColorImpl.createCompatiblePaletteColor(rgb)); }
		
		@Override
		public void setColorAuto() { FontFormatImpl.this.setColorAuto(); }
		
		@Override
		public void setColorIndex(int paletteIndex) { FontFormatImpl.this.setColor(new PaletteColorImpl(paletteIndex)); }
		
		@Override
		public void setTextColor(OfficeColor color) { FontFormatImpl.this.setColor(ColorImpl.fromAPI(color)); }

		@Override
		public void setItalic(boolean value) { FontFormatImpl.this.setItalic(value); }

		@Override
		public void setName(String name) { FontFormatImpl.this.setName(name); }

		@Override
		public void setOutline(boolean value) { FontFormatImpl.this.setOutline(value); }

		@Override
		public void setShadow(boolean value) { FontFormatImpl.this.setShadow(value); }

		@Override
		public void setSizePoints(double points) throws InvalidArgumentException, F1Exception {
			// Zero passes and negatives are rejected here, because the check inside setSizeTwips
			// is an assert that runs only when assertions are enabled.
			if (points < 0.0)
				throw new InvalidArgumentException();
			FontFormatImpl.this.setSizePoints(points);
		}

		@Override
		public void setSizeTwips(int twips) throws InvalidArgumentException, F1Exception {
			if (twips < 0)
				throw new InvalidArgumentException();
			FontFormatImpl.this.setSizeTwips(twips);
		}

		@Override
		public void setStrikethrough(boolean value) { FontFormatImpl.this.setStrikethrough(value); }

		@Override
		public void setSubscript(boolean value) { FontFormatImpl.this.setSubscript(value); }
		
		@Override
		public void setSuperscript(boolean value) { FontFormatImpl.this.setSuperscript(value); }
		
		@Override
		public void setUnderline(FontFormat.EUnderline style) { FontFormatImpl.this.setUnderline(style); }
		
		@Override
		public ColorPickerLayout getTextColorPickerLayout() {
			// A new layout object is built on each call, tied to this format and its group.
			return (new PaletteColorPickerLayout(getGroup(), FontFormatImpl.this, UIColor.windowText, UIColor.windowText, false)).getAPI();
		}
	}

	/**
	 * Starts as NONE, and init resets it to NONE again.
	 */
	private FontFormat.EUnderline m_underline = FontFormat.EUnderline.NONE;
	
	private boolean m_bOutline;
	private boolean m_bStrikethrough;
	private boolean m_bItalic;
	private boolean m_bBold;
	private String m_strName;
	/**
	 * The default color, used until a setter, set, copy or combine replaces it.
	 */
	private ColorImpl m_color = UIColor.windowText;
	private int m_iCharSet;
	private boolean m_bShadow;
	private boolean m_bSubscript;
	private boolean m_bSuperscript;
	/**
	 * Independent of m_color: setColorAuto leaves the old color in place, and equalColor ignores
	 * m_color while this is true.
	 */
	private boolean m_bColorAuto;
	/**
	 * Font size in twips, twenty per point.
	 */
	private int m_iSize;

	public FontFormatImpl(FormatHolder holder) {
		super(holder);
	}
	
	protected FontFormatImpl(T source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	/**
	 * Null maps to null; any FontFormat that is not this class's API wrapper fails the cast with a
	 * ClassCastException.
	 */
	public static FontFormatImpl<?, FontFormat> fromAPI(FontFormat f) {
		return (f == null ? null : ((FontFormatImpl.API)f).getFontFormatImpl());
	}
	
	@Override
	public void init() {
		// Underline is reset after the base initialisation, so the base cannot leave it with
		// another value.
		super.init();
		m_underline = FontFormat.EUnderline.NONE;
	}

	/**
	 * With bAccounting true, DOUBLE becomes DOUBLE_ACCOUNTING and every other style, including
	 * NONE and DOUBLE_ACCOUNTING, becomes SINGLE_ACCOUNTING. With false, the accounting styles map
	 * back to SINGLE or DOUBLE and the rest pass through unchanged. A null style throws
	 * NullPointerException in the switch.
	 */
	protected FontFormat.EUnderline setAccounting(FontFormat.EUnderline underline, boolean bAccounting) {
		if (bAccounting) {
			switch (underline) {
			case DOUBLE: return FontFormat.EUnderline.DOUBLE_ACCOUNTING;
			default: return FontFormat.EUnderline.SINGLE_ACCOUNTING;
			}
		} else {
			switch (underline) {
			case SINGLE_ACCOUNTING: return FontFormat.EUnderline.SINGLE;
			case DOUBLE_ACCOUNTING: return FontFormat.EUnderline.DOUBLE;
			default: return underline;
			}
		}
	}
	
	public boolean isOutline() { return m_bOutline; }

	public boolean isStrikethrough() { return m_bStrikethrough; }
	
	public boolean isItalic() { return m_bItalic; }

	public boolean isBold() { return m_bBold; }

	public boolean isColorAuto() { return m_bColorAuto; }

	/**
	 * Get font face name.
	 * @return string with font name
	 */
	public String getName() { return m_strName; }
	
	public ColorImpl getColor() { return m_color; }

	/**
	 * Get font size specified in 1/20 of a point or twips.
	 * For example, "10-point Helvetica" would have a Size value of 200.
	 */
	public int getSizeTwips() { return m_iSize; }

	/**
	 * Get font size in points.
	 * @return points
	 */
	public double getSizePoints() { return (double)m_iSize / 20.0; }
	
	public int getCharSet() { return m_iCharSet; }

	/**
	 * Each field is assigned only when checkDefineProp, given the property, the current and new
	 * values and bMergeDefines, returns true. Subscript, superscript and the auto color flag are
	 * not touched, and a null underline throws before the last check.
	 */
	public void set(String name, boolean bold, ColorImpl color, boolean italic, boolean outline,
			boolean shadow, int charSet, int sz, boolean bStrikethrough, UnderlineStyle underline, boolean bMergeDefines) {
		if (checkDefineProp(FontFormat.eName, m_strName, name, bMergeDefines))
			m_strName = name;
		if (checkDefineProp(FontFormat.eBold, m_bBold, bold, bMergeDefines))
			m_bBold = bold;
		if (checkDefineProp(FontFormat.eColor, m_color, color, bMergeDefines))
			m_color = color;
		if (checkDefineProp(FontFormat.eItalic, m_bItalic, italic, bMergeDefines))
			m_bItalic = italic;
		if (checkDefineProp(FontFormat.eOutline, m_bOutline, outline, bMergeDefines))
			m_bOutline = outline;
		if (checkDefineProp(FontFormat.eShadow, m_bShadow, shadow, bMergeDefines))
			m_bShadow = shadow;
		if (checkDefineProp(FontFormat.eCharSet, m_iCharSet, charSet, bMergeDefines))
			m_iCharSet = charSet;
		if (checkDefineProp(FontFormat.eSize, m_iSize, sz, bMergeDefines))
			m_iSize = sz;
		if (checkDefineProp(FontFormat.eStrikethrough, m_bStrikethrough, bStrikethrough, bMergeDefines))
			m_bStrikethrough = bStrikethrough;
		if (checkDefineProp(FontFormat.eUnderline, m_underline, underline.getAPI(), bMergeDefines))
			m_underline = underline.getAPI();
	}
	
	/**
	 * Uses the public setters, so each copied property is also marked defined. Any failure is
	 * swallowed and logged only under assertions, and setters that already ran stay applied.
	 */
	public void set(AbstractFont font)  {
		try {
			setName(font.getName());
			setSizeTwips(font.getHeightTwips());
			setColor(font.getColor());
			setBold(font.isBold());
			setItalic(font.isItalic());
			setUnderline(font.getUnderline().getAPI());
			setStrikethrough(font.isStrikeout());
			setOutline(font.isOutline());
			setShadow(font.isShadow());
			setCharSet(font.getCharSet());
		} catch(Throwable e) {
			assert Debug.logException(e);
		}
	}

	/**
	 * Merges one more font into this format. For a property not yet in use, the font's value is
	 * taken through its setter; once in use, the property stays defined only if it was defined and
	 * equals the font's value. For example, after a bold font and then a plain one, eBold ends up
	 * undefined while m_bBold still holds true.
	 */
	public void add(AbstractFont font)  {
		try {
			// A null font name clears the name's defined flag instead of being compared.
			if (isUseProp(FontFormat.eName))
				setDefineProp(FontFormat.eName, isDefineProp(FontFormat.eName) && (font.getName() != null)
						&& m_strName.equals(font.getName()));
			else
				setName(font.getName());
			if (isUseProp(FontFormat.eSize))
				setDefineProp(FontFormat.eSize,
						isDefineProp(FontFormat.eSize) && (m_iSize == font.getHeightTwips()));
			else
				setSizeTwips(font.getHeightTwips());
			if (isUseProp(FontFormat.eColor))
				setDefineProp(FontFormat.eColor, isDefineProp(FontFormat.eColor) && (m_color.equals(font.getColor())));
			else
				setColor(font.getColor());
			if (isUseProp(FontFormat.eBold))
				setDefineProp(FontFormat.eBold, isDefineProp(FontFormat.eBold) && (m_bBold == font.isBold()));
			else
				setBold(font.isBold());
			if (isUseProp(FontFormat.eItalic))
				setDefineProp(FontFormat.eItalic, isDefineProp(FontFormat.eItalic) && (m_bItalic == font.isItalic()));
			else
				setItalic(font.isItalic());
			if (isUseProp(FontFormat.eUnderline))
				setDefineProp(FontFormat.eUnderline,
						isDefineProp(FontFormat.eUnderline) && (m_underline == font.getUnderline().getAPI()));
			else
				setUnderline(font.getUnderline().getAPI());
			if (isUseProp(FontFormat.eStrikethrough))
				setDefineProp(FontFormat.eStrikethrough,
						isDefineProp(FontFormat.eStrikethrough) && (m_bStrikethrough == font.isStrikeout()));
			else
				setStrikethrough(font.isStrikeout());
			if (isUseProp(FontFormat.eOutline))
				setDefineProp(FontFormat.eOutline, isDefineProp(FontFormat.eOutline) && (m_bOutline == font.isOutline()));
			else
				setOutline(font.isOutline());
			if (isUseProp(FontFormat.eShadow))
				setDefineProp(FontFormat.eShadow, isDefineProp(FontFormat.eShadow) && (m_bShadow == font.isShadow()));
			else
				setShadow(font.isShadow());
			if (isUseProp(FontFormat.eCharSet))
				setDefineProp(FontFormat.eCharSet,isDefineProp(FontFormat.eCharSet) && (m_iCharSet == font.getCharSet()));
			else
				setCharSet(font.getCharSet());
		} catch (Throwable e) { assert Debug.logException(e); }
	}
	
	public FontFormat.EUnderline getUnderline() { return m_underline; }

	/**
	 * Same underline as getUnderline, converted to the internal UnderlineStyle type that
	 * AbstractFont uses.
	 */
	public UnderlineStyle getUnderlineStyle() { return UnderlineStyle.fromAPI(m_underline); }
	
	public boolean isShadow() { return m_bShadow; }

	public boolean isSuperscript() { return m_bSuperscript; }

	public boolean isSubscript() { return m_bSubscript; }

	public void setBold(boolean bBold) {
		m_bBold = bBold;
		setDefineProp(FontFormat.eBold, true);
	}

	/**
	 * Choosing an explicit color switches auto color off, so the two modes never both apply.
	 */
	public void setColor(ColorImpl color) {
		m_color = color;
		m_bColorAuto = false;
		setDefineProp(FontFormat.eColor,true);
	}

	/**
	 * Only the flag changes; getColor still returns the last explicit color.
	 */
	public void setColorAuto() {
		m_bColorAuto = true;
		setDefineProp(FontFormat.eColor,true);
	}

	/**
	 * Replaces a non-palette color with a PaletteColorImpl for its nearest palette index, so API
	 * isColorIndex reports true afterwards; null and palette colors are left as they are.
	 */
	public void values2Indexes() {
		if (m_color != null && !(m_color instanceof PaletteColorImpl))
			m_color = new PaletteColorImpl(m_color.getNearestPaletteIndex(m_formatHolder, 64));
	}
	
	public void setItalic(boolean bItalic) {
		m_bItalic = bItalic;
		setDefineProp(FontFormat.eItalic, true);
	}

	/**
	 * If assertions are off and null is passed, the name is stored and its defined flag is cleared
	 * rather than set.
	 */
	public void setName(String strName) {
		assert strName != null;
		m_strName = strName;
		setDefineProp(FontFormat.eName, strName != null);
	}

	public void setOutline(boolean bOutline) {
		m_bOutline = bOutline;
		setDefineProp(FontFormat.eOutline, true);
	}

	public void setShadow(boolean bShadow) {
		m_bShadow = bShadow;
		setDefineProp(FontFormat.eShadow, true);
	}

	/**
	 * Set font size in points.
	 * @param sz size of the font in points
	 */
	public void setSizePoints(double sz) { setSizeTwips((int)((sz * 20.0) + .5)); }

	/**
	 * Set font size in twips
	 * @param sz font size in 1/20 point
	 */
	public void setSizeTwips(int sz) {
		// Checked only under assertions; the API setters reject negative sizes before they reach
		// here.
		assert sz >= 0;
		m_iSize = sz;
		setDefineProp(FontFormat.eSize, true);
	}

	public void setCharSet(int charSet) {
		m_iCharSet = charSet;
		setDefineProp(FontFormat.eCharSet, true);
	}

	public void setStrikethrough(boolean b) {
		m_bStrikethrough = b;
		setDefineProp(FontFormat.eStrikethrough, true);
	}

	public void setUnderline(FontFormat.EUnderline style) {
		m_underline = style;
		setDefineProp(FontFormat.eUnderline, true);
	}

	public void setSubscript(boolean b) {
		m_bSubscript = b;
		setDefineProp(FontFormat.eSubscript, true);
	}
	
	public void setSuperscript(boolean b) {
		m_bSuperscript = b;
		setDefineProp(FontFormat.eSuperscript, true);
	}
	
	@Override
	public void validateProperty(FormatBase.EProperty prop) throws InvalidArgumentException {
		// Only font properties are accepted, so a property from another format family raises
		// InvalidArgumentException.
		if (!(prop instanceof FontFormat.EProperty))
			throw new InvalidArgumentException();
	}

	/**
	 * Does nothing unless the format is used, and writes only defined properties, leaving the
	 * font's other values untouched. Subscript, superscript and the auto color flag are not
	 * written.
	 */
	public void get(AbstractFont font) {
		if (isUsed()) {
			if (isDefined(FontFormat.eName))
				font.setName(m_strName);
			if (isDefined(FontFormat.eSize))
				font.setHeightTwips(m_iSize);
			if (isDefined(FontFormat.eColor))
				font.setColor(m_color);
			if (isDefined(FontFormat.eBold))
				font.setBold(m_bBold);
			if (isDefined(FontFormat.eItalic))
				font.setItalic(m_bItalic);
			if (isDefined(FontFormat.eUnderline))
				font.setUnderline(UnderlineStyle.fromAPI(m_underline));
			if (isDefined(FontFormat.eStrikethrough))
				font.setStrikeout(m_bStrikethrough);
			if (isDefined(FontFormat.eOutline))
				font.setOutline(m_bOutline);
			if (isDefined(FontFormat.eShadow))
				font.setShadow(m_bShadow);
			if (isDefined(FontFormat.eCharSet))
				font.setCharSet(m_iCharSet);
		}
	}

	@Override
	public void copy(T source, CopyInfo copyInfo) {
		// Fields are assigned directly, without setters, so define flags come only from
		// super.copy. The color object is shared by reference between the two formats.
		m_strName = ((FontFormatImpl<?,?>) source).m_strName;
		m_iSize = ((FontFormatImpl<?,?>) source).m_iSize;
		m_color = ((FontFormatImpl<?,?>) source).m_color;
		m_bColorAuto = ((FontFormatImpl<?,?>) source).m_bColorAuto;
		m_bBold = ((FontFormatImpl<?,?>) source).m_bBold;
		m_bItalic = ((FontFormatImpl<?,?>) source).m_bItalic;
		m_bStrikethrough = ((FontFormatImpl<?,?>) source).m_bStrikethrough;
		m_underline = ((FontFormatImpl<?,?>) source).m_underline;
		m_bOutline = ((FontFormatImpl<?,?>) source).m_bOutline;
		m_bShadow = ((FontFormatImpl<?,?>) source).m_bShadow;
		m_iCharSet = ((FontFormatImpl<?,?>) source).m_iCharSet;
		m_bSubscript = ((FontFormatImpl<?,?>) source).m_bSubscript;
		m_bSuperscript = ((FontFormatImpl<?,?>) source).m_bSuperscript;
		super.copy(source, copyInfo);
	}

	/** Copies every property defined in the source format into this one, marking it defined. */
	public void combine(FontFormatImpl<?,?> source) throws F1Exception {
		// An undefined source changes nothing. Each defined property is applied through its
		// setter, so setColor also clears this format's auto flag even when the source was auto.
		if (source.isDefined())  {
			if (source.isDefined(FontFormat.eName))
				setName(source.m_strName);
			if (source.isDefined(FontFormat.eSize))
				setSizeTwips(source.m_iSize);
			if (source.isDefined(FontFormat.eColor))
				setColor(source.m_color);
			if (source.isDefined(FontFormat.eBold))
				setBold(source.m_bBold);
			if (source.isDefined(FontFormat.eItalic))
				setItalic(source.m_bItalic);
			if (source.isDefined(FontFormat.eUnderline))
				setUnderline(source.m_underline);
			if (source.isDefined(FontFormat.eStrikethrough))
				setStrikethrough(source.m_bStrikethrough);
			if (source.isDefined(FontFormat.eOutline))
				setOutline(source.m_bOutline);
			if (source.isDefined(FontFormat.eShadow))
				setShadow(source.m_bShadow);
			if (source.isDefined(FontFormat.eCharSet))
				setCharSet(source.m_iCharSet);
		}
	}

	/**
	 * Two auto-colored formats count as equal even when their stored colors differ; otherwise both
	 * must be non-auto with equal colors.
	 */
	private boolean equalColor(FontFormatImpl<?,?> source) {
		return m_bColorAuto == source.m_bColorAuto
			&& (m_bColorAuto
			|| Helpers.equals(m_color, source.m_color));
	}

	@Override
	public boolean equals(T source, CopyInfo copyInfo) {
		// Names compare equal when both are null, are the same reference, or match by equals.
		return super.equals(source, copyInfo)
			&& (m_strName == ((FontFormatImpl<?,?>) source).m_strName || (m_strName != null && m_strName.equals(((FontFormatImpl<?,?>) source).m_strName)))
			&& m_iSize == ((FontFormatImpl<?,?>) source).m_iSize
			&& equalColor(source)
			&& m_bBold == ((FontFormatImpl<?,?>) source).m_bBold
			&& m_bItalic == ((FontFormatImpl<?,?>) source).m_bItalic
			&& m_bStrikethrough == ((FontFormatImpl<?,?>) source).m_bStrikethrough
			&& m_underline == ((FontFormatImpl<?,?>) source).m_underline
			&& m_bOutline == ((FontFormatImpl<?,?>) source).m_bOutline
			&& m_bShadow == ((FontFormatImpl<?,?>) source).m_bShadow
			&& m_iCharSet == ((FontFormatImpl<?,?>) source).m_iCharSet
			&& m_bSubscript == ((FontFormatImpl<?,?>) source).m_bSubscript
			&& m_bSuperscript == ((FontFormatImpl<?,?>) source).m_bSuperscript;
	}

	@Override
	public int hashCode() {
		// Object hashes and the char set are combined by XOR, then the size and each boolean,
		// through Helpers.getInteger, are added on top.
		return (super.hashCode()
			^ Helpers.hashCode(m_strName)
			^ Helpers.hashCode(m_color)
			^ (m_underline != null ? m_underline.hashCode() : 0)
			^ m_iCharSet)
			+ m_iSize
			+ Helpers.getInteger(m_bColorAuto)
			+ Helpers.getInteger(m_bBold)
			+ Helpers.getInteger(m_bItalic)
			+ Helpers.getInteger(m_bStrikethrough)
			+ Helpers.getInteger(m_bOutline)
			+ Helpers.getInteger(m_bShadow)
			+ Helpers.getInteger(m_bSubscript)
			+ Helpers.getInteger(m_bSuperscript);
	}
	
	@Override
	public String toString() {
		// The detailed property dump is built only when assertions are enabled; otherwise the base
		// string is returned unchanged.
		IndirectValue<String> result = new IndirectValue<String>(super.toString());
		assert new Debug.AssertBlock() { protected void run() { result.set(
			new StringBuilder()
			.append("FontName: ").append(isUseProp(FontFormat.eName)).append(" ").append(isDefineProp(FontFormat.eName)).append(" ").append(m_strName).append("\n")
			.append("FontSize: ").append(isUseProp(FontFormat.eSize)).append(" ").append(isDefineProp(FontFormat.eSize)).append(" ").append(m_iSize).append("\n")
			.append("FontColor: ").append(isUseProp(FontFormat.eColor)).append(" ").append(isDefineProp(FontFormat.eColor)).append(" ").append(m_color).append(" AutoColor: ").append(m_bColorAuto)
			.append("FontBold: ").append(isUseProp(FontFormat.eBold)).append(" ").append(isDefineProp(FontFormat.eBold)).append(" ").append(m_bBold).append("\n")
			.append("FontItalic: ").append(isUseProp(FontFormat.eItalic)).append(" ").append(isDefineProp(FontFormat.eItalic)).append(" ").append(m_bItalic).append("\n")
			.append("FontStrikeout: ").append(isUseProp(FontFormat.eStrikethrough)).append(" ").append(isDefineProp(FontFormat.eStrikethrough)).append(" ").append(m_bStrikethrough).append("\n")
			.append("FontUnderline: ").append(isUseProp(FontFormat.eUnderline)).append(" ").append(isDefineProp(FontFormat.eUnderline)).append(" ").append(m_underline).append("\n")
			.append("FontOutline: ").append(isUseProp(FontFormat.eOutline)).append(" ").append(isDefineProp(FontFormat.eOutline)).append(" ").append(m_bOutline).append("\n")
			.append("FontShadow: ").append(isUseProp(FontFormat.eShadow)).append(" ").append(isDefineProp(FontFormat.eShadow)).append(" ").append(m_bShadow).append("\n")
			.append("FontCharSet: ").append(isUseProp(FontFormat.eCharSet)).append(" ").append(isDefineProp(FontFormat.eCharSet)).append(" ").append(m_iCharSet).append("\n")
			.append("FontSubscript: ").append(isUseProp(FontFormat.eSubscript)).append(" ").append(isDefineProp(FontFormat.eSubscript)).append(" ").append(m_bSubscript).append("\n")
			.append("FontSubscript: ").append(isUseProp(FontFormat.eSuperscript)).append(" ").append(isDefineProp(FontFormat.eSuperscript)).append(" ").append(m_bSuperscript).append("\n")
			.append("\n").toString());
		}}.result();
		return result.get();
	}
	
	/**
	 * The concrete format type; the inherited API wrapper is bound to each instance through
	 * createAPI.
	 */
	public static class Final extends FontFormatImpl<Final, FontFormat> {

		public Final(FormatHolder holder) {
			super(holder);
		}
		protected Final(Final source, CopyInfo copyInfo) {
			super(source, copyInfo);
		}

		@Override
		public Final newInstance(CopyInfo copyInfo) {
			// Uses the copying constructor, so the new instance starts from this one's state as
			// the base class copies it.
			return new Final(this, copyInfo);
		}

		@Override
		protected FontFormat createAPI() {
			return new API();
		}
	
	}

}
