package com.obvivio.common.paramvalueparser.paramvalues;

import com.obvivio.common.util.AcLocale;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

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

	public Object getValue()
	{
		return m_value;
	}

	/**
	 * Dates are formatted as short date and time, currency with the locale's currency format and
	 * the other numbers with its number format. Strings and booleans are kept as they are.
	 */
	public String getValue( AcLocale locale )
	{
		switch ( m_type )
		{
		case 1:
			return DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale.getLocale() ).format( (Date) m_value );
		case 2:
		case 3:
			NumberFormat format = NumberFormat.getNumberInstance( locale.getLocale() );
			format.setMaximumFractionDigits( 340 );
			format.setGroupingUsed( false );
			return format.format( m_value );
		case 4:
			NumberFormat intFormat = NumberFormat.getIntegerInstance( locale.getLocale() );
			intFormat.setGroupingUsed( false );
			return intFormat.format( m_value );
		case 5:
			return NumberFormat.getCurrencyInstance( locale.getLocale() ).format( m_value );
		default:
			return m_value.toString();
		}
	}
}
