package com.obvivio.io;

import com.obvivio.util.RefCounter;

import java.io.IOException;

/**
 * Implements RefCounter, IO.BaseStream, and java.ioOutputStream(flush() and
 * write())
 */
public interface OutputStream extends RefCounter, BaseStream {
	/**
	 * Same shape as java.io.OutputStream's flush and write, so implementations can delegate
	 * directly.
	 */
	public void flush() throws IOException;

	public void write(byte[] o, int off, int len) throws IOException;
}
