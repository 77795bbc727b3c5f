/*
 * Declares screen resolution settings on a lockable object: each axis is read separately, and both
 * are set together.
 */
package com.f1j.impl.paint;

import com.f1j.util.Lockable;

	public interface Preferences extends Lockable
	{
	
		public int getScreenResolutionX();

		public int getScreenResolutionY();

		public void setScreenResolution(int xScreenPel, int yScreenPel);
	}
