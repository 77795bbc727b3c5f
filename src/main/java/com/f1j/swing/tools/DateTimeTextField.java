/*
 * Shows and reads one numeric date/time value as text, formatted through the locale value formats
 * of a Group. The constructor builds its parsing and formatting helpers and fills the field with
 * today's value, adjusted to the field's EDateTimeType. getValue parses the text as a date/time
 * string first, then as a plain number that the type must accept. setValue validates the number,
 * picks a format index from the type, loads that format and writes the formatted text. Each
 * Group-based step runs between getLock and releaseLock, with the release in a finally block.
 */
package com.f1j.swing.tools;

import com.obvivio.util.Debug;
import com.f1j.stdgui.tools.Resources;
import com.f1j.util.DateTime;
import com.f1j.util.F1Enum;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.StringParser;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

public class DateTimeTextField extends JTextField 
    {

    /**
     * Constructor for a date and time field
     */
    public DateTimeTextField(Group group, int nColumns)
	{
	this(group, nColumns, EDateTimeType.EDateTime);
	}

    /**
     * Constructor
     */
    public DateTimeTextField(Group group, int nColumns, EDateTimeType eType)
	{
	super(nColumns);

	m_group = group;			// save group pointer
	m_value = new Value();
	m_dateTime = new DateTime();
	m_valueFormat = new ValueFormat();
	m_formatBuffer = new FormatBuffer();
	m_eType = eType;

	// This must come last: initToday uses m_group, the helper objects and m_eType, which are all
	// assigned above.
	initToday();

	} // DateTimeTextField

    /**
     * Typesafe enum of the kinds of value the field holds
     */
    public static class EDateTimeType extends F1Enum
	{

	/**
	 * Private constructor
	 */
	private EDateTimeType(short nValue)
	    {
	    super(nValue);
	    }

	/**
	 * Support only for dates
	 */
	public final static EDateTimeType EDateOnly = new EDateTimeType((short) 0)
	    {
	    boolean validate(double nValue)
		{
		// Accepts only whole numbers of 1 or more, within 1e-8. For example, 45000.0 passes and
		// 45000.5 fails.
		return super.validate(nValue) && (nValue >= 1) &&
		    (Math.abs(nValue - (int) nValue) < 1e-8);
		}

	    double fixValue(double nValue)
		{
		// Rounds to the nearest whole number. For example, 45000.6 + 0.5 = 45001.1, which
		// truncates to 45001.
		return (int) (nValue + 0.5);
		}

	    int getFormatConstant(Group group, double nValue)
		{
		return 14;
		}
	    }
	;

	/**
	 * Support only for times
	 */
	public final static EDateTimeType ETimeOnly = new EDateTimeType((short) 1)
	    {
	    boolean validate(double nValue)
		{
		// The base check must also pass, and only values below 1 are accepted.
		return super.validate(nValue) && (nValue < 1);
		}

	    double fixValue(double nValue)
		{
		// Keeps only the fractional part. For example, 45000.25 becomes 0.25.
		return nValue - (int) nValue;
		}

	    int getFormatConstant(Group group, double nValue)
		{
		return group.getExtendedLocaleInfo().getPreferredTimeFormatIndex(true);
		}
	    }
	;
	
	/**
	 * Support for both dates and times
	 */
	public final static EDateTimeType EDateTime = new EDateTimeType((short) 2)
	    {
	    int getFormatConstant(Group group, double nValue)
		{
		// A value with a fractional part, such as 45000.25, uses index 22. A whole value, such as
		// 45000, uses index 14.
		return (nValue - (int) nValue > 0) ? 22 : 14;
		}
	    }
	;

	/**
	 * This is the default for all three constants; EDateOnly and ETimeOnly call it through
	 * super.validate before adding their own checks.
	 */
	boolean validate(double nValue)
	    {
	    return DateTime.isValidDate(nValue);
	    }
	double fixValue(double nValue)
	    {
	    return nValue;
	    }
	int getFormatConstant(Group group, double nValue)
	    {
	    return 22;
	    }
	boolean isDateOnly()
	    {
	    return this == EDateOnly;
	    }
	boolean isTimeOnly()
	    {
	    return this == ETimeOnly;
	    }
	boolean isDateTime()
	    {
	    return this == EDateTime;
	    }
	} // EDateTimeType

    /**
     * Return the parsed value of the text field
     */
    public double getValue() throws DialogDataException
	{
	m_group.getLock();

	try
	    {
	    String s = getText();

	    StringParser sp = m_group.getStringParser(s);

	    // A string in a date/time form wins over the numeric fallback below. On success, the
	    // parsed result is converted to its number.
	    if (m_dateTime.stringToDateTime(m_group, sp, null))
		{
		m_dateTime.dateTimeToNumber();
		return m_dateTime.m_nNumber;
		} // stringToDateTime

	    try
		{
		// Any parse failure here is swallowed, so text that is neither a date nor a number reaches
		// the error below.
		double nValue = Double.valueOf(s);
		if (m_eType.validate(nValue))
		    {
		    return nValue;
		    } // validate
		}
	    catch (Throwable t)	// parse error
		{
		} 	

	    // throwDateTimeError always throws; its double return type only lets the call stand in a
	    // return statement.
	    return throwDateTimeError();
	    }
	finally
	    {
	    m_group.releaseLock();
	    }

	} // getValue

    /**
     * Display nValue in the text field using the format of m_eType
     */
    public void setValue(double nValue) throws DialogDataException
	{
	m_group.getLock();

	try
	    {
	    // An invalid value throws here, so the field text stays unchanged.
	    if (!m_eType.validate(nValue))
		throwDateTimeError();

	    m_value.setValue(nValue);

	    // The format is chosen again on every call, because EDateTime's choice depends on the
	    // value itself.
	    initValueFormat(m_eType.getFormatConstant(m_group, nValue), m_group);

	    m_valueFormat.format(m_group, m_value, m_formatBuffer);

	    setText(m_formatBuffer.toString());
	    }
	finally
	    {
	    m_group.releaseLock();
	    }

	} // setValue

    private double throwDateTimeError() throws DialogDataException
	{
	throw new DialogDataException(DateTimeTextField.this, Resources.class, 
		1073741827);
	}

    /**
     * Initialize value format to the desired format
     */
    private void initValueFormat(int nFormatNumber, Group group)
	{	
	// nFormatNumber is an index into the locale's m_valueFormats array.
	StringParser sp = group.getStringParser(group.getExtendedLocaleInfo().m_valueFormats[nFormatNumber]);

	// The assert checks the parse result only when assertions are enabled.
	boolean bParsed = m_valueFormat.parse(group, sp, null, Locale.getBasicLocaleInfo(group, 1610612736));

	assert bParsed;

	} // initValueFormat

    /**
     * Sets the field to today's value, adjusted to m_eType.
     */
    private void initToday()
	{
	m_group.getLock();

	try
	    {
	    m_dateTime.getDateTime(m_group);
	    m_dateTime.dateToNumber();
	    double nToday = m_dateTime.m_nNumber;

	    // Today's number goes through fixValue so that it passes the type's validate inside
	    // setValue.
	    nToday = m_eType.fixValue(nToday);

	    setValue(nToday);
	    }
	catch (Throwable e)
	    {
	    // A failure is logged and the field keeps its current text, so the constructor does not
	    // throw. The lock is still released in finally.
	    assert Debug.logExceptionAndAssert(e);
	    return;
	    }
	finally
	    {
	    m_group.releaseLock();
	    }

	} // initToday

    public String getDateString() throws DialogDataException
	{
	// This round trip rewrites the text in the type's standard format. It throws
	// DialogDataException if the text can't be parsed.
	setValue(getValue()); // force formatting

	return getText();
	}

    private Group m_group;
    private Value m_value;
    private DateTime m_dateTime;
    private ValueFormat m_valueFormat;
    private FormatBuffer m_formatBuffer;
    private EDateTimeType m_eType = EDateTimeType.EDateTime;

    } // DateTimeTextField
