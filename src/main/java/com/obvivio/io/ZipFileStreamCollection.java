/*
 * Serves the named entries of a zip archive as input streams, opening the archive lazily and
 * closing it once none of the streams it handed out is still open. Each lookup opens the archive
 * if needed and ends with checkClose. Every wrapper stream raises a shared open-stream count, and
 * its close lowers the count and checks again, under the collection's monitor. A static helper
 * instead reads a zip from an arbitrary stream into a collection keyed by entry name.
 */
package com.obvivio.io;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Implementation of NamedStreamCollection which reads streams from a zip
 * file. The zip file stays open while any InputStream obtained from it is
 * open, so InputStreams MUST be closed for this interface to work properly.
 */
public class ZipFileStreamCollection implements NamedStreamCollection {
	public ZipFileStreamCollection(File zipFile) {
		m_file = zipFile;
	}

	/**
	 * Always throws; the declared return type only lets callers write throw rethrow(e). Checked
	 * exceptions other than IOException are wrapped in UndeclaredThrowableException.
	 */
	private static UndeclaredThrowableException rethrow(Throwable cause) throws IOException {
		if (cause instanceof IOException)
			throw (IOException) cause;
		else if (cause instanceof RuntimeException)
			throw (RuntimeException) cause;
		else if (cause instanceof Error)
			throw (Error) cause;
		else
			throw new UndeclaredThrowableException(cause);
	}

	public static NamedStreamCollection getNamedStreamCollection(java.io.InputStream is) throws IOException {
		java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(is);
		// Each non-directory entry is passed to result.add while zis is positioned at that entry's
		// data; closing zis in finally also closes the caller's stream.
		try {
			NamedStreamHashMap result = new NamedStreamHashMap();
			ZipEntry entry = zis.getNextEntry();
			while (entry != null) {
				if (!entry.isDirectory())
					result.add(entry.getName(), zis);
				entry = zis.getNextEntry();
			}
			return result;
		} finally {
			zis.close();
		}
	}

	public InputStream getInputStream(String name) throws IOException {
		java.io.InputStream result = getJavaInputStream(name);
		try {
			return result == null ? null : new ISInputStream(result);
		} catch (Throwable e) {
			if (result != null)
				result.close();
			throw rethrow(e);
		}
	}

	public synchronized java.io.InputStream getJavaInputStream(String name) throws IOException {
		ZipInputStream result = null;
		openZipFile();
		try {
			ZipEntry entry = m_zipFile.getEntry(name);
			if (entry != null) {
				java.io.InputStream ins = m_zipFile.getInputStream(entry);

				try {
					// Creating the wrapper raises the open count, so the checkClose in finally
					// leaves the archive open; a missing entry returns null and may let the
					// archive close.
					result = new ZipInputStream(ins);
				} catch (RuntimeException e) {
					ins.close();
					throw e;
				} catch (Error e) {
					ins.close();
					throw e;
				}
			}
			return result;
		} finally {
			checkClose();
		}

	}

	public String[] getNames() throws IOException {
		openZipFile();
		try {
			ArrayList a = new ArrayList();
			Enumeration e = m_zipFile.entries();
			int i = 0;
			while (e.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				a.add(i++, entry.getName());
			}
			// Entries are appended in archive order and i ends as their count, so three entries
			// give a three-element array.
			return (String[]) a.toArray(new String[i]);

		} finally {
			checkClose();
		}

	}

	private void openZipFile() throws IOException {
		if (m_zipFile == null)
			m_zipFile = new ZipFile(m_file, ZipFile.OPEN_READ);
	}

	/**
	 * Callers must open the archive first, because m_zipFile is dereferenced here.
	 */
	private void checkClose() throws IOException {
		// close the zip file if there are no input streams open
		if (m_nOpenStreams == 0) {
			m_zipFile.close();
			m_zipFile = null;
		}
	}

	private File m_file;
	private ZipFile m_zipFile = null;

	/**
	 * Count of the input streams currently open, used to determine when it is
	 * safe to close the zip file.
	 */
	private int m_nOpenStreams = 0;

	private class ZipInputStream extends java.io.InputStream {
		ZipInputStream(java.io.InputStream is) {
			m_stream = is;
			++m_nOpenStreams;
		}

		public int read() throws IOException {
			return m_stream.read();
		}

		public int read(byte[] b) throws IOException {
			return m_stream.read(b);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			return m_stream.read(b, off, len);
		}

		public long skip(long n) throws IOException {
			return m_stream.skip(n);
		}

		public int available() throws IOException {
			return m_stream.available();
		}

		public void close() throws IOException {
			synchronized (ZipFileStreamCollection.this) {
				// m_closed turns a second close into a no-op, so the shared count is never lowered
				// twice for the same stream.
				if (m_closed)
					return;
				m_stream.close();
				m_closed = true;
				--m_nOpenStreams;
				checkClose();
			}
		}

		public synchronized void mark(int readlimit) {
			m_stream.mark(readlimit);
		}

		public synchronized void reset() throws IOException {
			m_stream.reset();
		}

		public boolean markSupported() {
			return m_stream.markSupported();
		}

		private java.io.InputStream m_stream;

		private boolean m_closed = false;
	}

	public boolean isZipFileOpen() {
		return m_zipFile != null;
	}
}
