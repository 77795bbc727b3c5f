package com.f1j.io;

import com.obvivio.io.NamedStreamCollection;
import com.obvivio.io.ZipFileStreamCollection;

import java.io.IOException;

/**
 * The entries of a zip stream, read whole when the reader is made.
 */
public class ZipFileReader implements NamedStreamCollection
{
	private final NamedStreamCollection m_entries;

	/**
	 * Reads every entry of is and closes it.
	 */
	public ZipFileReader(java.io.InputStream is) throws IOException
	{
		m_entries = ZipFileStreamCollection.getNamedStreamCollection(is);
	}

	/**
	 * @return whether the first n bytes of buf begin a zip file: a local file header, or the end
	 * record of an empty zip file.
	 */
	public static boolean isZipFile(byte[] buf, int n)
	{
		return n >= 4 && buf[0] == 'P' && buf[1] == 'K'
			&& (buf[2] == 3 && buf[3] == 4 || buf[2] == 5 && buf[3] == 6);
	}

	public String[] getNames() throws IOException
	{
		return m_entries.getNames();
	}

	/**
	 * @return the data of an entry that getNames lists.
	 */
	public java.io.InputStream getJavaInputStream(String name) throws IOException
	{
		return m_entries.getJavaInputStream(name);
	}
}
