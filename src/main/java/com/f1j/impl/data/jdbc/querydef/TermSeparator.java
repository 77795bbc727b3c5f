package com.f1j.impl.data.jdbc.querydef;

/**
 * Returns an empty string on the first call to get() and the separator on every later call.
 */
class TermSeparator
{
	public TermSeparator(String sep)
	{
		m_separator = sep;
	}

	public String get()
	{
		if (m_firstSeparator)
		{
			m_firstSeparator = false;
			return "";
		}
		else
		{
			return m_separator;
		}
	}

	private final String m_separator;
	/**
	 * Each instance is single-use. After the first get(), every call returns the separator, so use
	 * a new one per list.
	 */
	private boolean m_firstSeparator = true;
}
