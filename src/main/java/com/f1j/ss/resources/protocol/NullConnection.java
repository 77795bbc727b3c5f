package com.f1j.ss.resources.protocol;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The connection a disabled handler gives: it connects to nothing, and reading from it fails as
 * for a missing file.
 */
public class NullConnection extends URLConnection
{
	public NullConnection(URL u) {
		super(u);
	}

	public void connect() {
	}

	public InputStream getInputStream() throws IOException {
		throw new FileNotFoundException(url.toString());
	}
}
