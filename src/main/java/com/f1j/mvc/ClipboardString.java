package com.f1j.mvc;

/**
 * Text read from the clipboard.
 */
public class ClipboardString
{
	private final String m_text;

	public ClipboardString(String text)
	{
		m_text = text;
	}

	public String getText()
	{
		return m_text;
	}
}
