/*
 * Declares the public line-format API: property keys for color, style, shadow, type and weight,
 * enumerated values for style, type and weight, and the getters and setters a line format offers.
 */
package com.f1j.chart;

import com.f1j.util.F1Enum;
import com.f1j.util.FormatBase;

public interface LineFormat extends FormatBase
{

	final class EProperty extends FormatBase.EProperty
	{

		/**
		 * Shared by every LineFormat.EProperty; each getNextPosition call hands out the next
		 * value, starting at 0.
		 */
		private static int m_nCounter;

		public int getNextPosition()
		{
			return m_nCounter++;
		}
	}

	EProperty eColor = new EProperty();

	EProperty eStyle = new EProperty();

	EProperty eShadow = new EProperty();

	EProperty eType = new EProperty();

	EProperty eWeight = new EProperty();

	final class EStyle extends F1Enum
	{
		public EStyle(short value)
		{
			super(value);
		}
	}

	EStyle eLineSolid = new EStyle((short) 1);

	EStyle eLineDash = new EStyle((short) 6);

	EStyle eLineDot = new EStyle((short) 3);

	EStyle eLineDashDot = new EStyle((short) 7);

	EStyle eLineDashDotDot = new EStyle((short) 8);

	final class EType extends F1Enum
	{
		// empty
	}

	EType eAuto = new EType();

	EType eCustom = new EType();

	EType eNone = new EType();

	final class EWeight extends F1Enum
	{
		public EWeight(int value)
		{
			super((short) value);
		}
	}

	/**
	 * Weights are in twips; LineFormatImpl.getEWeight rounds any twip value down to one of these
	 * four steps.
	 */
	EWeight eHairline = new EWeight(0);

	EWeight eNarrow = new EWeight(15);

	EWeight eMedium = new EWeight(30);

	EWeight eWide = new EWeight(45);

	boolean isColorIndex();

	int getColor();

	int getAutoColorIndex();

	int getColorIndex();

	EStyle getStyle();

	EType getType();

	EWeight getWeight();

	boolean isAuto();

	boolean isNone();

	boolean isShadow();

	void setAuto();

	void setColor(int rgbColor);

	void setColorIndex(int colorIndex);

	void setCustom();

	void setNone();

	void setShadow(boolean shadow);

	void setStyle(EStyle style);

	void setType(EType type);

	void setWeight(EWeight weight);
}
