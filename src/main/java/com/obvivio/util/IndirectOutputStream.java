/*
 * OutputStream counterpart of IndirectInputStream: each write and flush goes to the stream the
 * Getter yields at call time.
 */
package com.obvivio.util;

import com.obvivio.util.ref.Getter;

import java.io.IOException;
import java.io.OutputStream;

public class IndirectOutputStream extends OutputStream {
	Getter m_reference;

	public IndirectOutputStream (Getter reference) {
		m_reference = reference;
	}
	
	public void write (int b) throws IOException {
		current().write(b);
	}
	
	public void write (byte [] b) throws IOException {
		current().write (b);
	}
	
	public void write (byte [] b, int off, int len) throws IOException {
		current().write(b, off, len);
	}
	
	public void flush() throws IOException
	{
		current().flush();
	}
	
	/**
	 * Always throws UnsupportedOperationException, so a try-with-resources or a closing wrapper
	 * around this stream fails; close the targets directly.
	 */
	public void close() throws IOException
	{
		throw new UnsupportedOperationException ("Closed IndirectOutputStream. Should close each stream inidividually");
	}

	protected OutputStream current () {
		return ((OutputStream)m_reference.get());
	}
}
