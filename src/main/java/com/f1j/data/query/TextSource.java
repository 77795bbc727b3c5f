package com.f1j.data.query;

import java.io.Reader;

//  The result of a query as text.

public interface TextSource
{
	// Get a reader over the text.
	public Reader getReader();

	// Get all the text.
	public char[] getChars();

	// Release the source.
	public void close();
}
