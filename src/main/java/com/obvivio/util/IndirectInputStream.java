/*
 * InputStream that forwards every call to whatever stream its Getter yields at that moment, so the
 * target can change between calls.
 */
package com.obvivio.util;

import com.obvivio.util.ref.Getter;

import java.io.IOException;
import java.io.InputStream;

public class IndirectInputStream extends InputStream {
	/**
	 * Queried on each call; its get result must be an InputStream or the cast in current fails.
	 */
	Getter m_reference;

	public IndirectInputStream (Getter reference) {
		m_reference = reference;
	}
	
	/**
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		return (current().available());
	}
	
	/**
	 * Leaves m_reference null; the field is package-visible and must be set before any forwarding
	 * call.
	 */
	public IndirectInputStream () {
		super ();
		
	}

	/**
	 * @see java.io.InputStream#reset()
	 */
	public synchronized void reset() throws IOException {
		// Mark state lives in the current target; if the Getter switches streams after mark, reset
		// acts on the new one.
		current().reset();
	}

	/**
	 * @see java.io.InputStream#markSupported()
	 */
	public boolean markSupported() {
		return (current().markSupported());
	}

	/**
	 * @see java.io.InputStream#mark(int)
	 */
	public synchronized void mark(int readlimit) {
		current().mark(readlimit);
	}

	/**
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip(long n) throws IOException {
		return (current().skip(n));
	}
	
	/**
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		return (current().read());
	}

	/**
	 * @see java.io.InputStream#read(byte[])
	 */
	public int read(byte[] b) throws IOException {
		return (current().read(b));
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return (current().read(b, off, len));
	}
	
	public void close() throws IOException
	{
		// Always throws; each target stream has to be closed directly.
		throw new UnsupportedOperationException ("Closed IndirectInputStream. Should close each stream inidividually");
	}

	protected InputStream current () {
		return ((InputStream)m_reference.get());
	}
}
