/*
 * Implements the line format behind the LineFormat API; setters record which properties were
 * defined through setDefineProp. The format converts both ways with a LineStyle: set(LineStyle)
 * reads every property and marks all as defined, while get(LineStyle) writes back only the defined
 * ones. Auto color and weight are kept apart from the current ones and copied in by setAuto, or by
 * setAutoValues when the type is auto or none. Changing style, weight or color switches the type
 * to custom, and init must run before use so the enum fields hold values.
 */
package com.f1j.chart;

import com.f1j.impl.paint.FormatHolder;
import com.f1j.impl.paint.OldFormatBaseImpl;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.FormatBase;
import com.f1j.util.InvalidArgumentException;

/**
 * Implementation of a line format
 * 
 * 
 * @param <T>
 *            implementation type
 * @param <TAPI>
 *            API type
 */
public abstract class LineFormatImpl<T extends LineFormatImpl<T, TAPI>, TAPI extends LineFormat>
	extends OldFormatBaseImpl<T, TAPI>
{

	/**
	 * Public face handed out by createAPI; it keeps no state of its own and forwards every
	 * LineFormat call to the enclosing instance.
	 */
	protected class API extends OldFormatBaseImpl<T, TAPI>.API
		implements LineFormat
	{

		protected API()
		{
			super();
		}

		LineFormatImpl getLineFormatImpl()
		{
			return LineFormatImpl.this;
		}

		public int getAutoColorIndex()
		{
			return LineFormatImpl.this.getAutoColorIndex();
		}

		public int getColor()
		{
			return LineFormatImpl.this.getColor();
		}

		public int getColorIndex()
		{
			return LineFormatImpl.this.getColorIndex();
		}

		public EStyle getStyle()
		{
			return LineFormatImpl.this.getStyle();
		}

		public EType getType()
		{
			return LineFormatImpl.this.getType();
		}

		public EWeight getWeight()
		{
			return LineFormatImpl.this.getWeight();
		}

		public boolean isAuto()
		{
			return LineFormatImpl.this.isAuto();
		}

		public boolean isNone()
		{
			return LineFormatImpl.this.isNone();
		}

		public boolean isShadow()
		{
			return LineFormatImpl.this.isShadow();
		}

		public boolean isColorIndex()
		{
			return LineFormatImpl.this.isColorIndex();
		}

		public void setAuto()
		{
			LineFormatImpl.this.setAuto();
		}

		public void setColor(int rgbColor)
		{
			LineFormatImpl.this.setColor(rgbColor);
		}

		public void setColorIndex(int colorIndex)
		{
			LineFormatImpl.this.setColorIndex(colorIndex);
		}

		public void setCustom()
		{
			LineFormatImpl.this.setCustom();
		}

		public void setNone()
		{
			LineFormatImpl.this.setNone();
		}

		public void setShadow(boolean shadow)
		{
			LineFormatImpl.this.setShadow(shadow);
		}

		public void setStyle(EStyle style)
		{
			LineFormatImpl.this.setStyle(style);
		}

		public void setWeight(EWeight weight)
		{
			LineFormatImpl.this.setWeight(weight);
		}

		public void setType(EType type)
		{
			LineFormatImpl.this.setType(type);
		}
	}

	private LineFormat.EStyle m_style;

	private LineFormat.EType m_type;

	private LineFormat.EWeight m_weight;

	private int m_iColor;

	private boolean m_bShadow;

	private int m_iAutoColorIndex;

	/**
	 * Weight restored by updateAutoValues; held apart from m_weight so a custom weight does not
	 * overwrite the auto default.
	 */
	private LineFormat.EWeight m_autoWeight;

	public LineFormatImpl(FormatHolder formatHolder)
	{
		super(formatHolder);
	}

	public T newInstance(CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	public void copy(T that, CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Starts as an auto, hairline, solid line with color and auto color both 64 and no shadow;
	 * this method marks no property as defined.
	 */
	public void init()
	{
		super.init();
		m_weight = m_autoWeight = LineFormat.eHairline;
		m_style = LineFormat.eLineSolid;
		m_type = LineFormat.eAuto;
		m_iAutoColorIndex = 64;
		m_iColor = 64;
		m_bShadow = false;
	}

	public int getAutoColorIndex()
	{
		return m_iAutoColorIndex;
	}

	public int getColor()
	{
		return getRGB(m_iColor);
	}

	public int getColorIndex()
	{
		return getPalette().asPaletteIndex(m_iColor);
	}

	public LineFormat.EStyle getStyle()
	{
		return m_style;
	}

	public LineFormat.EType getType()
	{
		return m_type;
	}

	public LineFormat.EWeight getWeight()
	{
		return m_weight;
	}

	public boolean isAuto()
	{
		return m_type == LineFormat.eAuto;
	}

	public boolean isNone()
	{
		return m_type == LineFormat.eNone;
	}

	public boolean isColorIndex()
	{
		return PaletteImpl.isPaletteColor(m_iColor);
	}

	public boolean isShadow()
	{
		return m_bShadow;
	}

	/**
	 * Unlike setType(eAuto) alone, this also replaces color, weight and style with the auto
	 * values.
	 */
	public void setAuto()
	{
		setType(LineFormat.eAuto);
		updateAutoValues();
	}

	/**
	 * Forces the top byte to 0xFF, so 0x00336699 is stored as 0xFF336699, while setColorIndex
	 * stores its argument unchanged in the same field.
	 */
	public void setColor(int rgbColor)
	{
		m_iColor = rgbColor | 0xFF000000;
		setCustom();
		setDefineProp(LineFormat.eColor, true);
	}

	public void setColorIndex(int colorIndex)
	{
		m_iColor = colorIndex;
		setCustom();
		setDefineProp(LineFormat.eColor, true);
	}

	public void setCustom()
	{
		setType(LineFormat.eCustom);
	}

	public void setNone()
	{
		setType(LineFormat.eNone);
	}

	/**
	 * Leaves the type alone, so shadow can be set on an auto or none line without making it
	 * custom.
	 */
	public void setShadow(boolean shadow)
	{
		m_bShadow = shadow;
		setDefineProp(LineFormat.eShadow, true);
	}

	public void setStyle(LineFormat.EStyle style)
	{
		m_style = style;
		setCustom();
		setDefineProp(LineFormat.eStyle, true);
	}

	public void setWeight(LineFormat.EWeight weight)
	{
		m_weight = weight;
		setCustom();
		setDefineProp(LineFormat.eWeight, true);
	}

	public void setType(LineFormat.EType type)
	{
		m_type = type;
		setDefineProp(LineFormat.eType, true);
	}

	public void validateProperty(FormatBase.EProperty property)
		throws InvalidArgumentException
	{
		if (!(property instanceof LineFormat.EProperty))
			throw new InvalidArgumentException();
	}

	int getOldWeightTwips()
	{
		return m_weight.getValue();
	}

	void setOldWeightTwips(int oldWeightTwips)
	{
		setWeight(getEWeight(oldWeightTwips));
	}

	/**
	 * 255 marks a none line in the old encoding; otherwise the style's own value is returned, so
	 * setOldStyle(2) followed by getOldStyle gives 3, the value of eLineDot.
	 */
	short getOldStyle()
	{
		return isNone() ? (short) 255 : m_style.getValue();
	}

	void setOldStyle(short oldStyle)
	{
		if (oldStyle == 255)
		{
			setNone();
		}
		else
		{
			setStyle(getEStyle(oldStyle));
		}
	}

	/**
	 * The new auto values take effect at once only for auto or none lines; a custom line keeps its
	 * own values until setAuto.
	 */
	void setAutoValues(int color, int defaultWeightTwips)
	{
		m_iAutoColorIndex = color;
		m_autoWeight = getEWeight(defaultWeightTwips);
		if (isAuto() || isNone())
			updateAutoValues();
	}

	private void updateAutoValues()
	{
		m_iColor = m_iAutoColorIndex;
		m_weight = m_autoWeight;
		m_style = LineFormat.eLineSolid;
	}

	/**
	 * Folds old style codes onto five styles, pairing 4 and 6, 2 and 3, 5 and 7, 8 and 9; any
	 * other code, such as 0 or 1, gives solid.
	 */
	public static LineFormat.EStyle getEStyle(short style)
	{
		switch (style)
		{
		case 4:
		case 6:
			return LineFormat.eLineDash;
		case 2:
		case 3:
			return LineFormat.eLineDot;
		case 5:
		case 7:
			return LineFormat.eLineDashDot;
		case 8:
		case 9:
			return LineFormat.eLineDashDotDot;
		}
		return LineFormat.eLineSolid;
	}

	/**
	 * Rounds down to a step: 14 gives hairline, 20 narrow, 44 medium and 100 wide; negative values
	 * give hairline.
	 */
	public static LineFormat.EWeight getEWeight(int twips)
	{
		if (twips < 15)
			return LineFormat.eHairline;
		else if (twips < 30)
			return LineFormat.eNarrow;
		else if (twips < 45)
			return LineFormat.eMedium;
		else
			return LineFormat.eWide;
	}

	/**
	 * Writes nothing unless the format is in use, and then only defined properties; a custom type
	 * copies style, color and weight one by one, each only if defined, converting the color to a
	 * palette index with 64 as the second argument. Shadow is applied whatever the type.
	 */
	void get(LineStyle line)
	{
		if (isUsed())
		{
			if (isDefineProp(LineFormat.eType))
			{
				if (isAuto())
					line.setAuto();
				else if (isNone())
					line.setNone();
				else
				{
					line.setAuto(false);
					if (isDefineProp(LineFormat.eStyle))
						line.setStyle(m_style.getValue());
					if (isDefineProp(LineFormat.eColor))
						line.setColor(getPalette().asPaletteIndex(m_iColor, 64));
					if (isDefineProp(LineFormat.eWeight))
						line.setWeight(m_weight.getValue());
				}
			}
			if (isDefineProp(LineFormat.eShadow))
			{
				line.setShadow(m_bShadow);
			}
		}
	}

	/**
	 * Marks all five properties defined before copying, so a later get writes every one back.
	 * Fields are set directly, bypassing the setters, so for an auto or none line the color,
	 * weight and style keep their previous values.
	 */
	void set(LineStyle line)
	{
		setDefineProp(LineFormat.eType, true);
		setDefineProp(LineFormat.eStyle, true);
		setDefineProp(LineFormat.eColor, true);
		setDefineProp(LineFormat.eWeight, true);
		setDefineProp(LineFormat.eShadow, true);

		if (line.isAuto())
			m_type = LineFormat.eAuto;
		else if (line.isNone())
			m_type = LineFormat.eNone;
		else
		{
			m_type = LineFormat.eCustom;
			m_iColor = line.getColor();
			m_weight = getEWeight(line.getWeight());
			m_style = getEStyle((short) line.getStyle());
		}
		m_bShadow = line.isShadow();
	}

	/**
	 * Recovers the implementation behind an API object; null maps to null, and a LineFormat not
	 * created as a LineFormatImpl.API fails the cast with ClassCastException.
	 */
	public static LineFormatImpl<?, LineFormat> fromAPI(LineFormat lineFormat)
	{
		return (lineFormat == null) ? null : ((LineFormatImpl.API) lineFormat).getLineFormatImpl();
	}

	/**
	 * Concrete variant whose createAPI binds a new API object to this instance.
	 */
	public static class Final extends LineFormatImpl<Final, LineFormat>
	{
		public Final(FormatHolder formatHolder)
		{
			super(formatHolder);
		}

		protected LineFormat createAPI()
		{
			return new API();
		}
	}
}
