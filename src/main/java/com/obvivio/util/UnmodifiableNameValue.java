package com.obvivio.util;

/**
 * A name and value pair that cannot change once built.
 */
public class UnmodifiableNameValue extends NameValue
{
	private final String m_name;
	private final String m_value;

	public UnmodifiableNameValue( String name, String value )
	{
		m_name = name;
		m_value = value;
	}

	public String getName( )
	{
		return m_name;
	}

	public String getValue( )
	{
		return m_value;
	}
}
