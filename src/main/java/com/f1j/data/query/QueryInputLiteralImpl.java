package com.f1j.data.query;

import com.obvivio.util.Math;
import com.f1j.ss.report.ReportParameter;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableImpl;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.StringParser;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Query input holding a fixed string. Typed getters parse it on every call, and text that parses
 * as nothing yields zero rather than an error.
 */
public class QueryInputLiteralImpl extends CopyableImpl<QueryInputLiteralImpl> implements QueryInput<QueryInputLiteralImpl>
{
	public QueryInputLiteralImpl(Group group, String value, ReportParameter.EType type)
	{
		m_value = value;
		m_group = group;
		m_type  = type;
	}

// ---------------- CopyableImpl ----------------

	private QueryInputLiteralImpl(QueryInputLiteralImpl source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	public QueryInputLiteralImpl newInstance(CopyInfo copyInfo)
	{
		return new QueryInputLiteralImpl(this, copyInfo);
	}

	@Override
	public void copy(QueryInputLiteralImpl source, CopyInfo copyInfo)
	{
		super.copy(source, copyInfo);
		m_value = source.m_value;
		m_type  = source.m_type;
		// The group is mapped to its counterpart in the copy, so the copy parses with the target's
		// locale; value and type are taken as they are.
		m_group = Helpers.getDstCopy(source.m_group, copyInfo);
	}

// ---------------- QueryInput interface ----------------

	public String getString() throws F1Exception
	{
		return m_value;
	}

	public boolean getBoolean() throws F1Exception
	{
		// True only for "true" in any case; null and any other text give false.
		return Boolean.parseBoolean(m_value);
	}

	public double getDouble() throws F1Exception
	{
		return getNumber(m_value);
	}

	public int getInteger() throws F1Exception
	{
		return Math.roundInt(getNumber(m_value));
	}

	public Date getDate() throws F1Exception
	{
		// The serial number is rounded to a whole day before conversion, so the time of day is not
		// kept.
		long lDate = Math.roundLong(getDateTimeNumber(m_value));
		return new Date(DateTime.numberToMillis(lDate));
	}

	public Date getTime() throws F1Exception
	{
		// keep only the fractional (time of day) part of the serial number
		double dTime = getDateTimeNumber(m_value);
		// The cast truncates toward zero, so a negative serial number leaves a negative fraction.
		long   lTime = (long) dTime;
		// For 38000.75 the fraction is 0.75 of a day, that is 18:00.
		double d     = dTime - lTime;

		Time time = new Time(DateTime.numberToMillis(d));
		return time;
	}

	public Date getTimeStamp() throws F1Exception
	{
		Timestamp ts = new Timestamp(DateTime.numberToMillis(getDateTimeNumber(m_value)));
		// Fractional seconds, milliseconds included, are dropped.
		ts.setNanos(0);
		return ts;
	}

	public int getQbeType()
	{
		return m_type.getQbeType();
	}

	public boolean hasValue()
	{
		// A literal always counts as set.
		return true;
	}

	public void release(DataQuery dataQuery)
	{
	}

	public int getType()
	{
		return m_type.getShortType();
	}

	public void setValue(String value)
	{
		m_value = value;
	}

	public String getValue()
	{
		return m_value;
	}

// ---------------- helpers ----------------

	private double getDateTimeNumber(String value)
	{
		// Order of attempts: ISO date, locale date, locale number, default-pattern date, then
		// zero.
		StringParser sp = m_group.getStringParser(value);
		DateTime     dt = new DateTime();

		// check for an ISO date: 2004-01-01
		if (dt.xmlTimeToDateTime(value))
			return dt.m_nNumber; // got it

		BasicLocaleInfo bli = m_group.getBasicLocaleInfo();
		// check for a date in the application locale
		if (dt.stringToDateTime(m_group, sp, null, m_group.getExtendedLocaleInfo(
					bli.m_lcidFormat, bli.m_lcidUI)) &&
			dt.dateTimeToNumber())
		{
			return dt.m_nNumber; // got it
		}

		// check for a string number in the application locale
		sp.init(value);
		// The parser is reset just above because the date attempt may have moved its position.
		if (sp.clipDouble(bli.m_ctThousandsSeparator, bli.m_ctDecimalSeparator)
			&& sp.atEnd())
		{
			return sp.m_nDouble;
		}

		// not a number and not a local date
		// try to parse the date and derive the serial date number

		// TODO: Let the exception propagate?
		try
		{
			// The default pattern and JVM locale apply here, not the group's locale.
			SimpleDateFormat sdf = new SimpleDateFormat();
			Date date = sdf.parse(value);

			long   l = date.getTime();
			double d = DateTime.getExcelTime(l);

			return d;
		}
		catch (ParseException ex)
		{
		}

		// special cases could be handled here.
		// for now, return zero
		return 0;
	}

	/**
	 * Integer forms are tried before decimal ones; text that matches none returns zero.
	 */
	private double getNumber(String value)
	{
		StringParser sp = m_group.getStringParser(value);
		if (sp.clipInt() && sp.atEnd())
			return sp.m_nInt;

		try
		{
			// Get the number assuming en_US
			return Integer.parseInt(value);
		}
		catch (NumberFormatException ex)
		{
		}

		// check for a number in the application locale
		BasicLocaleInfo bli = m_group.getBasicLocaleInfo();
		sp.init(value);
		if (sp.clipDouble(bli.m_ctThousandsSeparator, bli.m_ctDecimalSeparator)
			&& sp.atEnd())
		{
			return sp.m_nDouble;
		}

		try
		{
			// Get the number assuming en_US
			return Double.parseDouble(value);
		}
		catch (NumberFormatException ex)
		{
		}

		// special cases could be handled here.
		// for now, return zero
		return 0;
	}

// ---------------- attributes ----------------

	private ReportParameter.EType m_type;
	private Group  m_group;
	private String m_value;
}
