/*
 * Reads a whole zip stream eagerly into memory, mapping each file entry's name to its uncompressed
 * bytes. The source stream is consumed and closed in the constructor. After that, exists and
 * getInputStream answer from the map alone, and each stream handed out reads its own copy of the
 * stored bytes.
 */
package com.f1j.util;

import com.obvivio.io.Helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class ZipInputStreamHandler {
	private final Map<String, byte[]> m_zipEntries;

	public ZipInputStreamHandler(InputStream in) throws IOException {
		m_zipEntries = new HashMap<String, byte[]>();
		// ZipInputStream reads return end-of-stream at the end of the current entry, so each copy
		// below takes exactly one entry's bytes.
		ZipInputStream zin = new ZipInputStream(in);
		try {
			ZipEntry e = zin.getNextEntry();
			while (e != null) {
				// Directory entries are skipped, so exists returns false for directory names.
				if (!e.isDirectory()) {
					ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
					Helpers.inputStreamToOutputStream(zin, os);
					// A repeated entry name overwrites the earlier bytes; the last occurrence
					// wins.
					m_zipEntries.put(e.getName(), os.toByteArray());
				}
				e = zin.getNextEntry();
			}
		} finally {
			// Closing in finally also closes the caller's stream, even when reading fails partway.
			zin.close();
		}
	}

	public InputStream getInputStream(String entryName) throws ZipException {
		byte[] data = m_zipEntries.get(entryName);
		if (data == null) {
			// Unknown names fail with a message-less ZipException instead of returning null; call
			// exists first to avoid the exception.
			throw new ZipException();
		}
		return new ByteArrayInputStream(data);
	}

	public boolean exists(String entryName) {
		return m_zipEntries.containsKey(entryName);
	}
}
