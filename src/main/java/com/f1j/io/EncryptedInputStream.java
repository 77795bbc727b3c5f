package com.f1j.io;

import com.obvivio.io.InputStream;
import com.f1j.ss.BifCipher;

import java.io.IOException;

/**
 * Decrypts what is read from another stream. The cipher is set to each read's position in the
 * stream, so the stream may be seeked. It holds its own reference on the stream it reads.
 */
public class EncryptedInputStream implements InputStream
{
	private final InputStream m_is;
	private final BifCipher m_cipher;
	private int m_nRefs = 1;
	private final byte[] m_one = new byte[1];

	public EncryptedInputStream(InputStream is, BifCipher cipher)
	{
		m_is = is;
		m_is.addRef();
		m_cipher = cipher;
	}

	public int read() throws IOException
	{
		return read(m_one, 0, 1) == 1 ? m_one[0] & 0xFF : -1;
	}

	public int read(byte[] by, int nOffset, int nLength) throws IOException
	{
		final long position = m_is.getPosition();
		final int n = m_is.read(by, nOffset, nLength);
		if (n > 0)
		{
			m_cipher.nextRecord(position, n);
			m_cipher.decrypt(by, nOffset, nOffset + n);
		}
		return n;
	}

	public int addRef()
	{
		return ++m_nRefs;
	}

	public int release() throws IOException
	{
		if (--m_nRefs == 0)
			m_is.release();
		return m_nRefs;
	}

	public void seek(long nPosition) throws IOException
	{
		m_is.seek(nPosition);
	}

	public boolean isSeekable()
	{
		return m_is.isSeekable();
	}

	public long length() throws IOException
	{
		return m_is.length();
	}

	public long getPosition() throws IOException
	{
		return m_is.getPosition();
	}
}
