package com.f1j.io;

import com.obvivio.io.InputStream;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates the zlib data that follows in another stream, as the compressing book writer's
 * Deflater wrote it. The stream can only be read forward. It holds its own reference on the
 * stream it reads.
 */
public class ZipInflaterInputStream implements InputStream
{
	private final InputStream m_is;
	private final Inflater m_inflater = new Inflater();
	private final byte[] m_inBuf = new byte[8192];
	private final byte[] m_one = new byte[1];
	private long m_nPosition;
	private int m_nRefs = 1;

	public ZipInflaterInputStream(InputStream is)
	{
		m_is = is;
		m_is.addRef();
	}

	public int read() throws IOException
	{
		return read(m_one, 0, 1) == 1 ? m_one[0] & 0xFF : -1;
	}

	/**
	 * Reads until nLength bytes are inflated or the data ends.
	 */
	public int read(byte[] by, int nOffset, int nLength) throws IOException
	{
		int nTotal = 0;
		try
		{
			while (nTotal < nLength && !m_inflater.finished())
			{
				int n = m_inflater.inflate(by, nOffset + nTotal, nLength - nTotal);
				nTotal += n;
				if (n == 0)
				{
					if (m_inflater.needsDictionary())
						throw new IOException("Corrupt compressed data");
					if (m_inflater.needsInput())
					{
						int nIn = m_is.read(m_inBuf, 0, m_inBuf.length);
						if (nIn <= 0)
							break;
						m_inflater.setInput(m_inBuf, 0, nIn);
					}
				}
			}
		}
		catch (DataFormatException e)
		{
			throw new IOException("Corrupt compressed data", e);
		}
		m_nPosition += nTotal;
		return nTotal;
	}

	public int addRef()
	{
		return ++m_nRefs;
	}

	public int release() throws IOException
	{
		if (--m_nRefs == 0)
		{
			m_inflater.end();
			m_is.release();
		}
		return m_nRefs;
	}

	public void seek(long nPosition) throws IOException
	{
		throw new IOException("Not seekable");
	}

	public boolean isSeekable()
	{
		return false;
	}

	public long length() throws IOException
	{
		throw new IOException("Length unknown");
	}

	public long getPosition()
	{
		return m_nPosition;
	}
}
