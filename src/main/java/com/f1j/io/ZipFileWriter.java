package com.f1j.io;

import com.obvivio.io.OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes entries to a zip stream one after another. close finishes the zip but leaves the stream
 * open for its owner. Entry names take '/' between their names, whatever the system's separator.
 */
public class ZipFileWriter
{
	private final ZipOutputStream m_zos;

	public ZipFileWriter(java.io.OutputStream os)
	{
		m_zos = new ZipOutputStream(os);
	}

	/**
	 * Adds an entry compressed from the rest of is, which is left open.
	 */
	public void addFile(String name, java.io.InputStream is) throws IOException
	{
		m_zos.putNextEntry(new ZipEntry(entryName(name)));
		copy(is);
		m_zos.closeEntry();
	}

	/**
	 * Adds an entry that stores the file as it is.
	 */
	public void addUncompressed(String name, File file) throws IOException
	{
		final CRC32 crc = new CRC32();
		final byte[] buf = new byte[8192];
		final FileInputStream is = new FileInputStream(file);
		try
		{
			int n;
			while ((n = is.read(buf, 0, buf.length)) > 0)
				crc.update(buf, 0, n);
		}
		finally
		{
			is.close();
		}

		final ZipEntry entry = new ZipEntry(entryName(name));
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(file.length());
		entry.setCompressedSize(file.length());
		entry.setCrc(crc.getValue());
		m_zos.putNextEntry(entry);
		final FileInputStream data = new FileInputStream(file);
		try
		{
			copy(data);
		}
		finally
		{
			data.close();
		}
		m_zos.closeEntry();
	}

	/**
	 * Starts a compressed entry and answers a stream for its data. The entry ends when the last
	 * reference on the stream is released, which must be before another entry is added.
	 */
	public OutputStream createOutputStream(String name) throws IOException
	{
		m_zos.putNextEntry(new ZipEntry(entryName(name)));
		return new EntryOutputStream();
	}

	public void close() throws IOException
	{
		m_zos.finish();
		m_zos.flush();
	}

	private void copy(java.io.InputStream is) throws IOException
	{
		final byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf, 0, buf.length)) > 0)
			m_zos.write(buf, 0, n);
	}

	private static String entryName(String name)
	{
		name = name.replace(File.separatorChar, '/');
		while (name.startsWith("/"))
			name = name.substring(1);
		return name;
	}

	/**
	 * The data of the entry being written.
	 */
	private final class EntryOutputStream implements OutputStream
	{
		private int m_nRefs = 1;
		private long m_nPosition;

		public void write(byte[] b, int off, int len) throws IOException
		{
			m_zos.write(b, off, len);
			m_nPosition += len;
		}

		public void flush() throws IOException
		{
			m_zos.flush();
		}

		public int addRef()
		{
			return ++m_nRefs;
		}

		public int release() throws IOException
		{
			if (--m_nRefs == 0)
				m_zos.closeEntry();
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

		public long length()
		{
			return m_nPosition;
		}

		public long getPosition()
		{
			return m_nPosition;
		}
	}
}
