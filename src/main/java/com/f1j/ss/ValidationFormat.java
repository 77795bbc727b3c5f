package com.f1j.ss;

import com.f1j.util.FormatBase;

/**
 * The validation part of a cell format: the rule an entry must satisfy, and the text shown when it
 * does not.
 */
public interface ValidationFormat extends FormatBase
{
	public static final ValidationFormat.EProperty eRule = new ValidationFormat.EProperty();
	public static final ValidationFormat.EProperty eText = new ValidationFormat.EProperty();

	static final class EProperty extends FormatBase.EProperty
	{
		/**
		 * The counter is shared by all EProperty instances, so each call to getNextPosition
		 * returns the next integer from 0 onward, whichever instance calls it.
		 */
		private static int m_nCounter = 0;

		public int getNextPosition()
		{
			return m_nCounter++;
		}
	} // end EProperty
}
