package com.obvivio.common.paramvalueparser.paramvalues;

import com.obvivio.common.util.AcLocale;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A parameter value of one of the parser manager's types.
 */
public class ParameterValue implements IParameterValue
{
	private final int m_type;
	private final Object m_value;

	/**
	 * @param type the parser manager's type code
	 * @param value the value of that type
	 */
	public ParameterValue( int type, Object value )
	{
		m_type = type;
		m_value = value;
	}

	/**
	 * Dates are written as yyyy-MM-dd HH:mm:ss and numbers, currency among them, in the en_US
	 * number form without grouping. Strings and booleans are kept as they are.
	 */
	public String getValue()
	{
		switch ( m_type )
		{
		case 1:
			return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( (Date) m_value );
		case 5:
			return formatNumber( m_value, Locale.US );
		default:
			return getValue( Locale.US );
		}
	}

	/**
	 * Dates are formatted as short date and time, currency with the locale's currency format and
	 * the other numbers with its number format. Strings and booleans are kept as they are.
	 */
	public String getValue( AcLocale locale )
	{
		if ( m_type == 1 )
			return DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale.getLocale() ).format( (Date) m_value );
		return getValue( locale.getLocale() );
	}

	private String getValue( Locale locale )
	{
		switch ( m_type )
		{
		case 2:
		case 3:
			return formatNumber( m_value, locale );
		case 4:
			NumberFormat intFormat = NumberFormat.getIntegerInstance( locale );
			intFormat.setGroupingUsed( false );
			return intFormat.format( m_value );
		case 5:
			return NumberFormat.getCurrencyInstance( locale ).format( m_value );
		default:
			return m_value.toString();
		}
	}

	private static String formatNumber( Object value, Locale locale )
	{
		NumberFormat format = NumberFormat.getNumberInstance( locale );
		format.setMaximumFractionDigits( 340 );
		format.setGroupingUsed( false );
		return format.format( value );
	}
}
