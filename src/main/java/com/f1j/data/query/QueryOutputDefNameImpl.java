/*
 * Writes a query's output value into a workbook defined name. Each setter converts its value to
 * text and keeps it in m_outputValue: numbers through toString, strings through
 * quoteWithEscapedQuotes, and dates and times as DateTime serial numbers. Nothing reaches the book
 * until apply, which sets the defined name on the headless view's active sheet using the group's
 * locale info. If apply runs before any setter, it passes null. Copies take their book through
 * Helpers.getDstCopy.
 */
package com.f1j.data.query;

import com.f1j.ss.BookImpl;
import com.f1j.ss.SheetImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableImpl;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.StringHelpers;

import java.util.Calendar;
import java.util.Date;

public class QueryOutputDefNameImpl extends CopyableImpl<QueryOutputDefNameImpl>
								implements QueryOutput<QueryOutputDefNameImpl>
{
// ---------------------------- Public ----------------------------

	public QueryOutputDefNameImpl(String definedName, BookImpl bookImpl)
	{
		m_definedName = definedName;
		m_bookImpl    = bookImpl;
	}

// ---------------------------- CopyableImpl ----------------------------

	private QueryOutputDefNameImpl(QueryOutputDefNameImpl source, CopyInfo copyInfo)
	{
		super(source, copyInfo);
	}

	@Override
	public QueryOutputDefNameImpl newInstance(CopyInfo copyInfo)
	{
		return new QueryOutputDefNameImpl(this, copyInfo);
	}

	@Override
	public void copy(QueryOutputDefNameImpl source, CopyInfo copyInfo)
	{
		super.copy(source, copyInfo);
		m_bookImpl    = Helpers.getDstCopy(source.m_bookImpl, copyInfo);
		m_definedName = source.m_definedName;
	}

// ---------------- QueryOutput interface ----------------

	public void setDouble(double value) throws F1Exception
	{
		// Double.toString gives values such as 2.5 as "2.5", but switches to exponent form such as
		// "1.0E10" for large or tiny values.
		setOutputValue(Double.toString(value));
	}

	public void setInteger(int value) throws F1Exception
	{
		setOutputValue(Integer.toString(value));
	}

	public void setString(String string) throws F1Exception
	{
		// A null string becomes an empty quoted string, not a null value.
		if (null == string)
			string = "";
		setOutputValue(StringHelpers.quoteWithEscapedQuotes(string));
	}

	public void setDate(Date date) throws F1Exception
	{
		setDateTime(date, DateTimeType.DATE);
	}

	public void setTime(Date date) throws F1Exception
	{
		setDateTime(date, DateTimeType.TIME);
	}

	public void setTimeStamp(Date date) throws F1Exception
	{
		setDateTime(date, DateTimeType.TIMESTAMP);
	}

	public void apply() throws F1Exception
	{
		SheetImpl activeSheet = m_bookImpl.getHeadlessBookViewInfo().getActiveSheet();
		BasicLocaleInfo basicLocaleInfo = m_bookImpl.getGroup().getBasicLocaleInfo();
		// Only one value is held, so the last setter before apply wins, and each apply overwrites
		// the defined name.
		m_bookImpl.setDefinedName(null, activeSheet, 0, 0, m_definedName, m_outputValue, basicLocaleInfo);
	}

	public void release(DataQuery dataQuery)
	{
		// nothing right now
	}

	public String getDefinedName()
	{
		return m_definedName;
	}

// ---------------------------- Private ----------------------------

	private enum DateTimeType
	{
		DATE, TIME, TIMESTAMP
	}

	private void setOutputValue(String output) throws F1Exception
	{
		m_outputValue = output;
	}

	private void setDateTime(Date date, DateTimeType dateTimeType) throws F1Exception
	{
		DateTime dt = new DateTime();
		String outputValue = "";
		// A null date leaves the output as an empty string.
		if (null != date)
		{
			// the date time should NOT be in GMT for an output parameter,
			//   so the default TimeZone should be adopted
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date); // date is LOCAL

			// Calendar months start at 0, so a March date reports 2 and is passed to DateTime as
			// 3. TIME-only values skip this branch and leave the date part as a fresh DateTime has
			// it.
			if (dateTimeType == DateTimeType.DATE
				|| dateTimeType == DateTimeType.TIMESTAMP)
			{
				// note month is zero based in java
				dt.setDate(calendar.get(Calendar.MONTH) + 1 /* month */, calendar
					.get(Calendar.DATE) /* date */, calendar
					.get(Calendar.YEAR)); // year
			}
			if (dateTimeType == DateTimeType.TIME
				|| dateTimeType == DateTimeType.TIMESTAMP)
			{
				dt.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar
					.get(Calendar.MINUTE), calendar
					.get(Calendar.SECOND), calendar
					.get(Calendar.MILLISECOND));
			}
			// If the conversion to a serial number fails, the output stays empty.
			if (dt.dateTimeToNumber())
			{
				outputValue = Double.toString(dt.m_nNumber);
			}
		}
		setOutputValue(outputValue);
	}

// ---------------------------- Attributes ----------------------------

	private String  m_definedName;		// defined name
	private BookImpl   m_bookImpl;
	/**
	 * Remains null until a setter runs.
	 */
	private String  m_outputValue = null;
}
