package com.obvivio.util;

/** Writer interface.  Provides common interface to write Java primitives.
 */
public interface Writer {

	/**
	 * Each call appends the next value, to be read back in the same order through Reader.
	 */
	public void putByte(byte b) throws Exception;
	public void putShort(short n) throws Exception;
	public void putInt(int n) throws Exception;
	public void putLong(long n) throws Exception;
	public void putFloat(float n) throws Exception;
	public void putDouble(double d) throws Exception;
	public void putString(String s) throws Exception;
}
