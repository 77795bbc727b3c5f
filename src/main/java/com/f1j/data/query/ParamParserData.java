package com.f1j.data.query;

/**
 * One parameter found in sql: its original text, its span [start, end) in that sql, and its
 * replacement text.
 */
class ParamParserData
{
	private final String m_originalString;
	private final int m_start;
	private final int m_end;
	private final String m_convertedString;
	
	ParamParserData(String originalString, int start, int end, String convertedString)
	{
		m_originalString = originalString;
		m_start = start;
		m_end = end;
		// A null replacement means the original text, so splicing leaves that span as it was.
		m_convertedString = convertedString == null ? m_originalString : convertedString;
	}
	
	ParamParserData(ParamParserData pp, String convertedString)
	{
		// Keeps the original text and span and changes only the replacement, so results still
		// splice into the unmodified sql.
		this(pp.getOriginalString(), pp.getStart(), pp.getEnd(), convertedString);
	}

	/**
	 * Returns the SQL form the parameter should become - usually this just returns a "?" for jdbc.
	 * 
	 * @return the converted string
	 */
	public String getConvertedString()
	{
		return m_convertedString;
	}

	/**
	 * Returns the index of the end of the parameter.
	 *  
	 * @return the end
	 */
	public int getEnd()
	{
		return m_end;
	}

	/**
	 * Returns the original parameter string.
	 * 
	 * @return the original string
	 */
	public String getOriginalString()
	{
		return m_originalString;
	}

	/**
	 * Returns the index of the start of the parameter.
	 * 
	 * @return the start
	 */
	public int getStart()
	{
		return m_start;
	}

}
