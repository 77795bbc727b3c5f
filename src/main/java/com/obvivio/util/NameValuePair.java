package com.obvivio.util;

/**
 * A name and value pair, as a selection list holds them: the name is the text shown, the value
 * the one used.
 */
public class NameValuePair extends NameValue
{
	private String m_name;
	private String m_value;

	public NameValuePair( )
	{
	}

	public NameValuePair( String name, String value )
	{
		m_name = name;
		m_value = value;
	}

	public String getName( )
	{
		return m_name;
	}

	public void setName( String name )
	{
		m_name = name;
	}

	public String getValue( )
	{
		return m_value;
	}

	public void setValue( String value )
	{
		m_value = value;
	}
}
