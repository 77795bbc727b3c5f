package com.f1j.io;

import com.obvivio.io.InputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * The text of a stream, decoded by a Windows code page. A byte order mark is dropped.
 */
public class ReadDataIO extends DataIO
{
	/**
	 * Reads is to its end and decodes it.
	 */
	public void set(InputStream is, short codePage) throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf, 0, buf.length)) > 0)
			bytes.write(buf, 0, n);

		// The code page is unsigned: 65001 arrives as a negative short.
		String text = new String(bytes.toByteArray(), getCharset(codePage & 0xFFFF));
		if (text.length() > 0 && text.charAt(0) == '\uFEFF')
			text = text.substring(1);
		setText(text);
	}

	private static Charset getCharset(int codePage)
	{
		switch (codePage)
		{
			case 1200:
				return Charset.forName("UTF-16LE");
			case 1201:
				return Charset.forName("UTF-16BE");
			case 65001:
				return Charset.forName("UTF-8");
			case 0:
				return Charset.forName("windows-1252");
		}
		try
		{
			return Charset.forName("Cp" + codePage);
		}
		catch (IllegalArgumentException e)
		{
			// no such code page here
			return Charset.forName("windows-1252");
		}
	}
}
