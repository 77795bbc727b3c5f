package com.f1j.io;

import com.obvivio.io.OutputStream;
import com.f1j.ss.BifCipher;

import java.io.IOException;

/**
 * Encrypts what is written to another stream. The cipher is set to each write's position in the
 * stream, so the stream may be seeked and written over. It holds its own reference on the stream
 * it writes.
 */
public class EncryptedOutputStream implements OutputStream
{
	private final OutputStream m_os;
	private final BifCipher m_cipher;
	private int m_nRefs = 1;
	private byte[] m_buf = new byte[1024];

	public EncryptedOutputStream(OutputStream os, BifCipher cipher)
	{
		m_os = os;
		m_os.addRef();
		m_cipher = cipher;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if (len <= 0)
			return;
		// The caller's bytes are left as they are.
		if (m_buf.length < len)
			m_buf = new byte[len];
		System.arraycopy(b, off, m_buf, 0, len);
		m_cipher.nextRecord(m_os.getPosition(), len);
		m_cipher.encrypt(m_buf, 0, len);
		m_os.write(m_buf, 0, len);
	}

	public void flush() throws IOException
	{
		m_os.flush();
	}

	public int addRef()
	{
		return ++m_nRefs;
	}

	public int release() throws IOException
	{
		if (--m_nRefs == 0)
			m_os.release();
		return m_nRefs;
	}

	public void seek(long nPosition) throws IOException
	{
		m_os.seek(nPosition);
	}

	public boolean isSeekable()
	{
		return m_os.isSeekable();
	}

	public long length() throws IOException
	{
		return m_os.length();
	}

	public long getPosition() throws IOException
	{
		return m_os.getPosition();
	}
}
