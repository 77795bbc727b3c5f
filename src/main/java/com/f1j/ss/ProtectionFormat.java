/*
 * Declares the get and set contract for locked, hidden and lock-text protection, plus one property
 * key for each.
 */
package com.f1j.ss;

import com.f1j.util.F1Exception;
import com.f1j.util.FormatBase;

public interface ProtectionFormat extends FormatBase
{
	public boolean isLocked();

	public boolean isHidden();

	public boolean isLockText();

	public void setLocked(boolean value);

	public void setHidden(boolean value)
			throws com.f1j.util.InvalidArgumentException, F1Exception;

	public void setLockText(boolean value)
			throws com.f1j.util.InvalidArgumentException, F1Exception;

	public static final ProtectionFormat.EProperty eHidden = new ProtectionFormat.EProperty();
	public static final ProtectionFormat.EProperty eLocked = new ProtectionFormat.EProperty();
	public static final ProtectionFormat.EProperty eLockText = new ProtectionFormat.EProperty();

	static final class EProperty extends FormatBase.EProperty
	{
		private static int m_nCounter = 0;

		/**
		 * All EProperty instances share the static counter, so each call returns the next integer,
		 * starting at 0.
		 */
		public int getNextPosition()
		{
			return m_nCounter++;
		}
	} // end EProperty
}
