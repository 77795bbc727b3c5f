/*
 * Holds the formatting of a chart series marker: its type (auto, none or custom), shape style,
 * back and fore colors, and size in twips. It also keeps an automatic color index and style, which
 * are copied into those fields while the type is auto. The property setters other than the type
 * setters switch the type to custom and mark their property as defined with setDefineProp.
 * get(Marker) copies only the defined properties onto a Marker, while set(Marker) reads every
 * property back and marks all of them defined. Public callers reach the instance through the inner
 * API class, whose methods forward to the enclosing object, and fromAPI maps such a wrapper back
 * to it.
 */
package com.f1j.chart;

import com.f1j.impl.paint.FormatHolder;
import com.f1j.impl.paint.OldFormatBaseImpl;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

public abstract class MarkerFormatImpl<
			T extends MarkerFormatImpl<T, TAPI>, 
			TAPI extends MarkerFormat>
		extends OldFormatBaseImpl<T, TAPI> {
	public MarkerFormatImpl(FormatHolder formHolder) {
		super(formHolder);
	}


	/**
	 * Current style; updateAutoValues overwrites it with m_autoStyle.
	 */
	private MarkerFormat.EStyle m_style;
	private MarkerFormat.EType m_type;
	/**
	 * Each color field holds a palette index, an RGB value stored by setBackColor/setForeColor, or
	 * -1 for no color.
	 */
	private int		m_iBackColor;
	private int 	m_iForeColor;
	/**
	 * Marker size in twips, with 20 twips to a point.
	 */
	private int 	m_iSize;
	/**
	 * Automatic color index and style, supplied by setAutoValues and applied by updateAutoValues.
	 */
	private int		m_iAutoColorIndex;
	private MarkerFormat.EStyle m_autoStyle;

	public T newInstance(CopyInfo copyInfo) {
		throw new UnsupportedOperationException();
	}

	public void copy(T sourceImpl, CopyInfo copyInfo) {
		throw new UnsupportedOperationException();
	}

	public void init() {
		super.init();
		
		// Starts as an auto square marker; 65 and 64 are the same values get(Marker) passes as
		// fallbacks to asPaletteIndex.
		m_type = MarkerFormat.eAuto;
		m_style = m_autoStyle = MarkerFormat.eSquare;
		m_iSize = Helpers.getMarkerAutoSize();
		m_iAutoColorIndex = 65;
		m_iBackColor = 65;
		m_iForeColor = 64;
	}

	public int getAutoColorIndex() {
		return m_iAutoColorIndex;
	}

	public int getBackColor() {
		return isBackColorNone() ? -1 : getRGB(m_iBackColor);
	}

	public int getBackColorIndex() {
		return isBackColorNone() ? -1 : getPalette().asPaletteIndex(m_iBackColor); 
	}

	public int getForeColor() {
		return isForeColorNone() ? -1 : getRGB(m_iForeColor);
	}

	public int getForeColorIndex() {
		return isForeColorNone() ? -1 : getPalette().asPaletteIndex(m_iForeColor); 
	}

	public double getSizePoints() {
		// Twips to points, so 90 twips gives 4.5.
		return (double)(m_iSize) / 20.0;	    
	}

	public int getSizeTwips() {
		return m_iSize;
	}

	public MarkerFormat.EStyle getStyle() {
		return m_style;
	}

	public MarkerFormat.EType getType() {
		return m_type;
	}

	public boolean isAuto() {
	    return m_type == MarkerFormat.eAuto; 
	}

	public boolean isNone() {
	    return m_type == MarkerFormat.eNone;
	}

	public boolean isBackColorIndex() {
		// True when there is no color or when PaletteImpl.isPaletteColor accepts the stored value.
		return isBackColorNone() || PaletteImpl.isPaletteColor(m_iBackColor);
	}

	public boolean isBackColorNone() {
		return m_iBackColor == -1;
	}

	public boolean isForeColorIndex() {
		return isForeColorNone() || PaletteImpl.isPaletteColor(m_iForeColor);
	}

	public boolean isForeColorNone() {
		return m_iForeColor == -1;
	}

	public void setAuto() {
		// The type is set first, then the auto color and style overwrite colors, size and style;
		// setNone, by contrast, leaves those fields as they are.
		setType(MarkerFormat.eAuto);
		updateAutoValues();
	}

	public void setBackColor(int iColor) {
		// The top byte is forced to 0xff before the value is stored in the same field that
		// setBackColorIndex uses; setCustom then makes the marker custom.
		m_iBackColor = iColor | 0xff000000;
		setCustom();
		setDefineProp(MarkerFormat.eBackColor, true);
	}

	public void setBackColorIndex(int iColorIndex) {
		m_iBackColor = iColorIndex;
		setCustom();
		setDefineProp(MarkerFormat.eBackColor, true);
	}

	public void setBackColorNone() {
		// Stores -1 through the index setter, so clearing the color also makes the marker custom
		// and flags the back color as defined.
		setBackColorIndex(-1);
	}

	public void setForeColor(int iColor) {
		m_iForeColor = iColor | 0xff000000;
		setCustom();
		setDefineProp(MarkerFormat.eForeColor, true);
    }

	public void setForeColorIndex(int iColorIndex) {
		m_iForeColor = iColorIndex;
		setCustom();
		setDefineProp(MarkerFormat.eForeColor, true);
	}

	public void setForeColorNone() {
		setForeColorIndex(-1);
	}

	public void setNone() {
		setType(MarkerFormat.eNone);
	}

	public void setSizePoints(double dPointSize) throws InvalidArgumentException {
		// Rounds to the nearest twip: 4.5 points gives 90.5, which truncates to 90; the range
		// check happens in setSizeTwips.
		setSizeTwips((int)(dPointSize * 20.0 + 0.5));
	}

	public void setSizeTwips(int iSizeTwips) throws InvalidArgumentException {
		// A rejected size throws before any field or flag changes.
		if (!Helpers.checkMarkerSize(iSizeTwips)) {
			throw new InvalidArgumentException();
		}
		
		m_iSize = iSizeTwips;
		setCustom();
		setDefineProp(MarkerFormat.eSize, true);
	}

	public void setStyle(MarkerFormat.EStyle eStyle) {
		m_style = eStyle;
		setCustom();
		setDefineProp(MarkerFormat.eStyle, true);
	}

	public void setCustom() {
		setType(MarkerFormat.eCustom);
	}

	public void setType(MarkerFormat.EType eType) {
		m_type = eType;
		setDefineProp(MarkerFormat.eType, true);
	}

	@Override
	public void validateProperty(FormatBase.EProperty property) throws InvalidArgumentException {
		// Accepts only property keys from MarkerFormat.EProperty; any other FormatBase property
		// throws.
		if (!(property instanceof MarkerFormat.EProperty)) {
			throw new InvalidArgumentException();
		}
	}

	
	public MarkerFormat.EStyle getEStyle(short sStyle) throws InvalidArgumentException {
		// Maps stored style codes 1 to 11 onto EStyle values, for example 8 gives eCircle; callers
		// such as setOldStyle treat code 0 as no marker before reaching here.
		switch (sStyle) {
		case 1:
			return MarkerFormat.eSquare;

		case 2:
			return MarkerFormat.eDiamond;

		case 3:
			return MarkerFormat.eTriangle;

		case 4:
			return MarkerFormat.eX;

		case 5:
			return MarkerFormat.eStar;

		case 6:
			return MarkerFormat.eDowJonesClose;

		case 7:
			return MarkerFormat.eStdDeviation;

		case 8:
			return MarkerFormat.eCircle;

		case 9:
			return MarkerFormat.ePlus;

		case 10:
			return MarkerFormat.eDownTriangle;

		case 11:
			return MarkerFormat.eDowJonesOpen;

		default:
			// With assertions enabled, an unknown code fails here with AssertionError; otherwise
			// InvalidArgumentException is thrown.
			assert false : "Bad Marker Style:  " + sStyle;
			throw new InvalidArgumentException();
		}
	}
	
	void setAutoValues(int iColorIndex, short sStyle) throws InvalidArgumentException {
		// The color index is stored before the style code is checked, so an invalid code keeps the
		// new index but the old auto style. A custom marker only records the new auto values and
		// keeps its own.
		m_iAutoColorIndex = iColorIndex;
		m_autoStyle = getEStyle(sStyle);
		if (isAuto() || isNone()) {
			updateAutoValues();
		}
	}

	private void updateAutoValues() {
		// Auto styles X, star and plus get no back color (-1). Any other auto style uses the auto
		// index for both colors, so index 10 with eCircle sets both to 10.
		if (m_autoStyle == MarkerFormat.eX || m_autoStyle == MarkerFormat.eStar || m_autoStyle == MarkerFormat.ePlus) {
			m_iBackColor = -1;
		} else {
			m_iBackColor = m_iAutoColorIndex;
		}
		m_iForeColor = m_iAutoColorIndex;
		m_iSize = Helpers.getMarkerAutoSize();
		m_style = m_autoStyle;
	}

	short getOldStyle() {
		// None is reported as code 0, matching setOldStyle, which reads 0 as no marker.
		if (isNone()) {
			return 0;
		} else {
			return m_style.getValue();
		}
	}
	void setOldStyle(short sStyle) throws InvalidArgumentException {
		// style 0 means no marker
		if (sStyle == 0) {
			setNone();
		} else {
			setStyle(getEStyle(sStyle));
		}
	}

	void get(Marker marker) {
		// Nothing is copied unless the format is in use and its type is defined. For a custom
		// type, each other property is copied only if its flag is set, so undefined ones keep the
		// Marker's current values.
		if (isUsed() && isDefineProp(MarkerFormat.eType)) {
			if (isAuto()) {
				marker.setAuto();
			} else if (isNone()) {
				marker.setNone();
			} else {
				marker.m_bAuto = false;
				if (isDefineProp(MarkerFormat.eStyle)) {
					marker.setStyle(m_style.getValue());
				}
				if (isDefineProp(MarkerFormat.eBackColor)) {
					// Colors become palette indexes, with 65 and 64 passed as the fallback
					// argument; these are the same values init uses as defaults.
					marker.setBackground(isBackColorNone() ? -1 : getPalette().asPaletteIndex(m_iBackColor, 65));
				}
				if (isDefineProp(MarkerFormat.eForeColor)) {
					marker.setForeground(isForeColorNone() ? -1 : getPalette().asPaletteIndex(m_iForeColor, 64));
				}
				if (isDefineProp(MarkerFormat.eSize)) {
					marker.setSize(m_iSize);
				}
			}
		}
	}

	void set(Marker marker) throws InvalidArgumentException {
		// All five flags are set up front, even for auto or none, where only m_type changes and
		// colors, size and style keep their previous values.
		setDefineProp(MarkerFormat.eType, true);
		setDefineProp(MarkerFormat.eStyle, true);
		setDefineProp(MarkerFormat.eBackColor, true);
		setDefineProp(MarkerFormat.eForeColor, true);
		setDefineProp(MarkerFormat.eSize, true);
		if (marker.m_bAuto) {
			m_type = MarkerFormat.eAuto;
		} else if (marker.isNone()) {
	 		m_type = MarkerFormat.eNone;
		} else {
			m_type = MarkerFormat.eCustom;
			m_iBackColor = marker.m_iBackground;
			m_iForeColor = marker.m_iForeground;
			m_iSize = marker.m_iSize;
			// An unknown style code throws here after the type, colors and size have already been
			// overwritten.
			m_style = getEStyle(marker.m_sStyle);
		}
	}
	
	static public MarkerFormatImpl<?, MarkerFormat> fromAPI(MarkerFormat markerFormat) {
		// The cast expects a wrapper made by this class's API; any other MarkerFormat
		// implementation fails with ClassCastException.
		return markerFormat == null ?
			null : ((MarkerFormatImpl<?, MarkerFormat>.API)markerFormat).getMarkerFormatImpl();
	}

	public static class Final extends MarkerFormatImpl<MarkerFormatImpl.Final, MarkerFormat> {
		public Final(FormatHolder formHolder) {
			super(formHolder);
		}

		@Override
		protected MarkerFormat createAPI() {
			return new API();
		}
	}

	/**
	 * Each method forwards to the enclosing MarkerFormatImpl, so the wrapper keeps no state of its
	 * own.
	 */
	protected class API extends OldFormatBaseImpl<T,TAPI>.API implements MarkerFormat {
		MarkerFormatImpl<T, TAPI> getMarkerFormatImpl() {
			return MarkerFormatImpl.this;
		}

		public int getAutoColorIndex() {
			return MarkerFormatImpl.this.getAutoColorIndex();
		}
		public int getBackColor()  {
			return MarkerFormatImpl.this.getBackColor();
		}
		public int getBackColorIndex()  {
			return MarkerFormatImpl.this.getBackColorIndex();
		}
		public int getForeColor()  {
			return MarkerFormatImpl.this.getForeColor();
		}
		public int getForeColorIndex()  {
			return MarkerFormatImpl.this.getForeColorIndex();
		}
		public double getSizePoints()  {
			return MarkerFormatImpl.this.getSizePoints();
		}
		public int getSizeTwips()  {
			return MarkerFormatImpl.this.getSizeTwips();
		}
		public MarkerFormat.EStyle getStyle()  {
			return MarkerFormatImpl.this.getStyle();
		}
		public MarkerFormat.EType getType() {
			return MarkerFormatImpl.this.getType();
		}
		
		public boolean isAuto()  {
			return MarkerFormatImpl.this.isAuto();
		}
		public boolean isNone()  {
			return MarkerFormatImpl.this.isNone();
		}
		public boolean isBackColorIndex()  {
			return MarkerFormatImpl.this.isBackColorIndex();
		}
		public boolean isBackColorNone()  {
			return MarkerFormatImpl.this.isBackColorNone();
		}
		public boolean isForeColorIndex()  {
			return MarkerFormatImpl.this.isForeColorIndex();
		}
		public boolean isForeColorNone()  {
			return MarkerFormatImpl.this.isForeColorNone();
		}
		public void setAuto()  {
			MarkerFormatImpl.this.setAuto();
		}
		public void setBackColor(int color)  {
			MarkerFormatImpl.this.setBackColor(color);
		}
		public void setBackColorIndex(int index)  {
			MarkerFormatImpl.this.setBackColorIndex(index);
		}
		public void setBackColorNone()  {
			MarkerFormatImpl.this.setBackColorNone();
		}
		public void setCustom()  {
			MarkerFormatImpl.this.setCustom();
		}
		public void setForeColor(int color)  {
			MarkerFormatImpl.this.setForeColor(color);
		}
		public void setForeColorIndex(int index)  {
			MarkerFormatImpl.this.setForeColorIndex(index);
		}
		public void setForeColorNone()  {
			MarkerFormatImpl.this.setForeColorNone();
		}
		public void setNone()  {
			MarkerFormatImpl.this.setNone();
		}
		public void setSizePoints(double sizePoints) throws InvalidArgumentException, F1Exception {
			MarkerFormatImpl.this.setSizePoints(sizePoints);
		}
		public void setSizeTwips(int sizeTwips) throws InvalidArgumentException, F1Exception {
			MarkerFormatImpl.this.setSizeTwips(sizeTwips);
		}
		public void setStyle(MarkerFormat.EStyle style)  {
			MarkerFormatImpl.this.setStyle(style);
		}
		public void setType(MarkerFormat.EType type)  {
			MarkerFormatImpl.this.setType(type);
		}
		public EStyle getEStyle(short sStyle) throws InvalidArgumentException, F1Exception {
			return MarkerFormatImpl.this.getEStyle(sStyle);
		}
	}
}
