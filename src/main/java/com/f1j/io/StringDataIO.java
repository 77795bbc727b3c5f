package com.f1j.io;

/**
 * The characters of a string.
 */
public class StringDataIO extends DataIO
{
	public StringDataIO(String text)
	{
		setText(text == null ? "" : text);
	}
}
