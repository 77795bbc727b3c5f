package com.obvivio.reportapi.engine;

import java.util.List;

/**
 * The value of a report parameter as a request gives it: a single value, or for a struct or
 * table parameter a list of rows, each a list of {@link NameValuePair} cells.
 */
public class ReportParameterValue
{
	private String name = null;
	private String value = null;
	private Boolean isValueNull = null;
	private List tableValue = null;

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

	/**
	 * @return Boolean.TRUE when the value is null, whatever the string value holds
	 */
	public Boolean getIsValueNull( )
	{
		return isValueNull;
	}

	public void setIsValueNull( Boolean isValueNull )
	{
		this.isValueNull = isValueNull;
	}

	public List getTableValue( )
	{
		return tableValue;
	}

	public void setTableValue( List tableValue )
	{
		this.tableValue = tableValue;
	}
}
