package com.obvivio.common.paramvalueparser.parsers;

import com.obvivio.common.paramvalueparser.paramvalues.IParameterValue;
import com.obvivio.common.paramvalueparser.paramvalues.ParameterValue;
import com.obvivio.common.util.AcLocale;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses parameter values given as text in a locale. The type codes are 0 string, 1 date,
 * 2 double, 3 decimal, 4 integer, 5 currency and 6 boolean. The whole text must parse. Dates
 * also parse in the locale-neutral forms yyyy-MM-dd HH:mm:ss and yyyy-MM-dd.
 */
public class ParserManager
{
	private static final ParserManager s_instance = new ParserManager();

	private ParserManager()
	{
	}

	public static ParserManager instance()
	{
		return s_instance;
	}

	/**
	 * @param value the text
	 * @param type the type code
	 * @param nullIfInvalid true to return null for a value that does not parse, false to throw
	 * @param locale the locale the text is written in
	 * @return the value, or null if it does not parse and nullIfInvalid is true
	 * @throws ParseException if the value does not parse and nullIfInvalid is false
	 */
	public IParameterValue getValue( String value, int type, boolean nullIfInvalid, AcLocale locale ) throws ParseException
	{
		Object parsed = value != null ? parse( value.trim(), type, locale ) : null;
		if ( parsed == null )
		{
			if ( nullIfInvalid )
				return null;
			throw new ParseException( "Invalid value for type " + type + ": " + value );
		}
		return new ParameterValue( type, parsed );
	}

	private static Object parse( String text, int type, AcLocale locale )
	{
		switch ( type )
		{
		case 1:
			Date date = parse( text, DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale.getLocale() ) );
			if ( date == null )
				date = parse( text, DateFormat.getDateInstance( DateFormat.SHORT, locale.getLocale() ) );
			if ( date == null )
				date = parse( text, new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ) );
			if ( date == null )
				date = parse( text, new SimpleDateFormat( "yyyy-MM-dd" ) );
			return date;
		case 2:
			Number number = parseNumber( text, NumberFormat.getNumberInstance( locale.getLocale() ) );
			return number != null ? Double.valueOf( number.doubleValue() ) : null;
		case 3:
			return parseDecimal( text, NumberFormat.getNumberInstance( locale.getLocale() ) );
		case 4:
			NumberFormat intFormat = NumberFormat.getIntegerInstance( locale.getLocale() );
			intFormat.setParseIntegerOnly( true );
			Number integer = parseNumber( text, intFormat );
			return integer != null && integer.longValue() == integer.intValue() ? Integer.valueOf( integer.intValue() ) : null;
		case 5:
			BigDecimal currency = parseDecimal( text, NumberFormat.getCurrencyInstance( locale.getLocale() ) );
			return currency != null ? currency : parseDecimal( text, NumberFormat.getNumberInstance( locale.getLocale() ) );
		case 6:
			if ( text.equalsIgnoreCase( "true" ) )
				return Boolean.TRUE;
			if ( text.equalsIgnoreCase( "false" ) )
				return Boolean.FALSE;
			return null;
		default:
			return text;
		}
	}

	private static Date parse( String text, DateFormat format )
	{
		format.setLenient( false );
		ParsePosition pos = new ParsePosition( 0 );
		Date date = format.parse( text, pos );
		return pos.getIndex() == text.length() ? date : null;
	}

	private static Number parseNumber( String text, NumberFormat format )
	{
		ParsePosition pos = new ParsePosition( 0 );
		Number number = format.parse( text, pos );
		return pos.getIndex() == text.length() ? number : null;
	}

	private static BigDecimal parseDecimal( String text, NumberFormat format )
	{
		if ( format instanceof DecimalFormat )
			( (DecimalFormat) format ).setParseBigDecimal( true );
		Number number = parseNumber( text, format );
		if ( number == null )
			return null;
		return number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal( number.toString() );
	}
}
