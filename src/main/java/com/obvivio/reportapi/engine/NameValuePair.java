package com.obvivio.reportapi.engine;

/**
 * A name and a value, such as a cell of a table parameter or an entry of a selection list.
 */
public class NameValuePair
{
	protected String name = null;
	protected String value = null;

	public NameValuePair( )
	{
	}

	public NameValuePair( String name, String value )
	{
		this.name = name;
		this.value = value;
	}

	public String getName( )
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getValue( )
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}
}
