package com.f1j.io;

/**
 * Text handed out a character at a time, as for pasting tabbed text. The text ends with the
 * character 0.
 */
public abstract class DataIO
{
	private String m_text = "";
	private int m_nPos;

	protected void setText(String text)
	{
		m_text = text;
		m_nPos = 0;
	}

	/**
	 * Goes back to the first character.
	 */
	public void restart()
	{
		m_nPos = 0;
	}

	/**
	 * @return the next character, or 0 at the end.
	 */
	public char getNextChar()
	{
		return m_nPos < m_text.length() ? m_text.charAt(m_nPos++) : 0;
	}

	/**
	 * Drops the text.
	 */
	public void release()
	{
		setText("");
	}
}
