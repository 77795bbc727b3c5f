package com.f1j.chart;

import com.f1j.util.F1Enum;
import com.f1j.util.FormatBase;

/**
 * The data label format of a chart part: what the labels show, where they stand and the text
 * between their parts.
 */
public interface DataLabelFormat extends FormatBase
{

	final class EProperty extends FormatBase.EProperty
	{

		/**
		 * The counter is static, so positions are shared across all EProperty instances and follow
		 * the order in which they are requested.
		 */
		private static int m_nCounter;

		public int getNextPosition()
		{
			return m_nCounter++;
		}
	}

	EProperty ePosition = new EProperty();

	EProperty eSeparator = new EProperty();

	EProperty eType = new EProperty();

	final class EPosition extends F1Enum
	{
		public EPosition(short value)
		{
			super(value);
		}
	}

	EPosition getPosition();

	String getSeparator();

	/**
	 * The type is a bit mask of the parts shown: 1 series name, 2 X value, 4 Y value, 8
	 * percentage, 0x10 bubble size.
	 */
	int getType();

	void setSeparator(String separator);

	void setType(int type);
}
