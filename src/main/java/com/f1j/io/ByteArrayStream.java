package com.f1j.io;

import com.obvivio.io.OutputStream;
import com.obvivio.io.Stream;

import java.io.IOException;

/**
 * A seekable stream held in memory. The data ends at length(), which the furthest write sets.
 * Made over an output stream, it holds that stream and writes the whole data to it when its last
 * reference is released; made over bytes, it reads them.
 */
public class ByteArrayStream implements Stream
{
	private byte[] m_buf;
	private int m_nLength;
	private int m_nPosition;
	private int m_nRefs = 1;
	private OutputStream m_target;

	public ByteArrayStream()
	{
		m_buf = new byte[1024];
	}

	/**
	 * A stream whose data is written to target on the last release.
	 */
	public ByteArrayStream(OutputStream target)
	{
		this();
		m_target = target;
		m_target.addRef();
	}

	/**
	 * A stream holding a copy of bytes.
	 */
	public ByteArrayStream(byte[] bytes)
	{
		m_buf = bytes.clone();
		m_nLength = bytes.length;
	}

	/**
	 * A stream holding the first n bytes of buf followed by the rest of is, which is read to its
	 * end here. The caller keeps its reference on is.
	 */
	public ByteArrayStream(byte[] buf, int n, com.obvivio.io.InputStream is) throws IOException
	{
		m_buf = new byte[Math.max(1024, 2 * n)];
		System.arraycopy(buf, 0, m_buf, 0, n);
		m_nLength = n;
		int nRead;
		do
		{
			ensureCapacity(m_nLength + 8192);
			nRead = is.read(m_buf, m_nLength, 8192);
			if (nRead > 0)
				m_nLength += nRead;
		}
		while (nRead > 0);
	}

	public int addRef()
	{
		return ++m_nRefs;
	}

	public int release() throws IOException
	{
		if (--m_nRefs == 0 && m_target != null)
		{
			final OutputStream target = m_target;
			m_target = null;
			try
			{
				target.write(m_buf, 0, m_nLength);
				target.flush();
			}
			finally
			{
				target.release();
			}
		}
		return m_nRefs;
	}

	public boolean isSeekable()
	{
		return true;
	}

	public long length() throws IOException
	{
		return m_nLength;
	}

	public long getPosition() throws IOException
	{
		return m_nPosition;
	}

	/**
	 * Seeking past the end is allowed; a write there fills the gap with zeros.
	 */
	public void seek(long nPosition) throws IOException
	{
		if (nPosition < 0 || nPosition > Integer.MAX_VALUE)
			throw new IOException("Invalid position");
		m_nPosition = (int)nPosition;
	}

	/**
	 * @return the next byte, or -1 at the end.
	 */
	public int read() throws IOException
	{
		return m_nPosition < m_nLength ? m_buf[m_nPosition++] & 0xFF : -1;
	}

	/**
	 * @return the number of bytes read, which is less than nLength only at the end, where it may
	 * be 0.
	 */
	public int read(byte[] by, int nOffset, int nLength) throws IOException
	{
		final int n = Math.max(0, Math.min(nLength, m_nLength - m_nPosition));
		System.arraycopy(m_buf, m_nPosition, by, nOffset, n);
		m_nPosition += n;
		return n;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		ensureCapacity(m_nPosition + len);
		if (m_nPosition > m_nLength)
			java.util.Arrays.fill(m_buf, m_nLength, m_nPosition, (byte)0);
		System.arraycopy(b, off, m_buf, m_nPosition, len);
		m_nPosition += len;
		if (m_nPosition > m_nLength)
			m_nLength = m_nPosition;
	}

	/**
	 * The data stays in memory until the last release.
	 */
	public void flush() throws IOException
	{
	}

	/**
	 * @return a copy of the data.
	 */
	public byte[] toByteArray()
	{
		final byte[] ret = new byte[m_nLength];
		System.arraycopy(m_buf, 0, ret, 0, m_nLength);
		return ret;
	}

	/**
	 * Writes the whole data to os, whatever the position.
	 */
	public void writeTo(java.io.OutputStream os) throws IOException
	{
		os.write(m_buf, 0, m_nLength);
	}

	public void writeTo(OutputStream os) throws IOException
	{
		os.write(m_buf, 0, m_nLength);
	}

	private void ensureCapacity(int n)
	{
		if (n > m_buf.length)
		{
			final byte[] buf = new byte[Math.max(n, 2 * m_buf.length)];
			System.arraycopy(m_buf, 0, buf, 0, m_nLength);
			m_buf = buf;
		}
	}
}
