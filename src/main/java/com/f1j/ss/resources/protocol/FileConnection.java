/*
 * Opens files named by a URL path resolved against a base directory, refusing files that do not
 * exist or lie outside it; getInputStream resolves lazily through connect.
 */
package com.f1j.ss.resources.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileConnection extends URLConnection
{
	public FileConnection(URL u, File basePath) {
		super(u);
		m_basePath = basePath;
	}

	public void connect() {
		String fileName = url.getPath();
		File file = new File(m_basePath, fileName);
			
		if (file.exists() && isWithinBasePath(file)) {
			m_locatedFile = file;
		}
	}

	/**
	 * Compares canonical paths, so "sub/../x" is normalized first. It adds a separator to the
	 * prefix so base /a does not accept /ab. A null or empty base accepts everything, and an
	 * IOException rejects the file.
	 */
	private boolean isWithinBasePath(File file) {
		if (m_basePath == null || m_basePath.getPath().length() == 0) {
			return true;
		}
		try {
			String base = m_basePath.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public InputStream getInputStream() throws IOException {
		if (m_locatedFile == null) {
			connect();
		}

		if (m_locatedFile != null)
			return new FileInputStream(m_locatedFile);
		else
			throw new FileNotFoundException();
	}

	File m_locatedFile = null;
	private final File m_basePath;
}
