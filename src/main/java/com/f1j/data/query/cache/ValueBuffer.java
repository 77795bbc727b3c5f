package com.f1j.data.query.cache;

/**
 * A ValueBuffer is where strings are buffered for the rowset. It assigns each
 * stored string a long handle that identifies it.
 */
interface ValueBuffer {
	
	long put(StringValue stringValue);
	
	/**
	 * lHandle should be a value returned by put on this buffer.
	 */
	StringValue get(long lHandle);

}
