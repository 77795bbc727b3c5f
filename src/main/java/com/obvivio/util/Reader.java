package com.obvivio.util;

/** Reader interface.  Provides common interface to read Java primitives.
 */
public interface Reader {

	/**
	 * Each call consumes the next value, so callers read in the order the values were written, as
	 * readProperties does.
	 */
	public byte getByte() throws Exception;
	public short getShort() throws Exception;
	public int getInt() throws Exception;
	public long getLong() throws Exception;
	public float getFloat() throws Exception;
	public double getDouble() throws Exception;
	public String getString() throws Exception;
	/** Get number of bytes left in array from current position.
	 * @return Number of bytes left in the buffer.
	 */
	public int bytesLeft();
}
