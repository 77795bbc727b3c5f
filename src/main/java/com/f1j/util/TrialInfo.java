package com.f1j.util;

/**
 * Both fields are mutable non-final statics, so package code can change them at run time.
 */
class TrialInfo {
	public static boolean trial = true;
	
	/**
	 * Trial expiry, in milliseconds since Jan. 1, 1970.
	 */
	static long timeout = 1443540600000L;

}
