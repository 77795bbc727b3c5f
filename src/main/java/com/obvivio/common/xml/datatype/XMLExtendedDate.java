package com.obvivio.common.xml.datatype;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date, written as yyyy-MM-dd. It is read as midnight of that day in the local time zone.
 */
public class XMLExtendedDate extends XMLBasicType
{
	private static final String FORMAT = "yyyy-MM-dd";

	private Date m_value;

	public Date getValue()
	{
		return m_value;
	}

	/**
	 * @throws IllegalArgumentException if the text is not a date in yyyy-MM-dd form
	 */
	public void setValueAsString( String value )
	{
		SimpleDateFormat format = new SimpleDateFormat( FORMAT );
		format.setLenient( false );
		try
		{
			m_value = format.parse( value.trim() );
		}
		catch ( ParseException e )
		{
			throw new IllegalArgumentException( value );
		}
	}

	public String getValueAsString()
	{
		return m_value != null ? new SimpleDateFormat( FORMAT ).format( m_value ) : null;
	}

	public String getTypeName() { return "extendedDate"; }
}
