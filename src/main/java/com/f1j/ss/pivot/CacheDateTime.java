package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.DateTime;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.Value;

import java.util.Calendar;

/**
 * A date and time item of a cache field. The value is kept in the packed "date long" form that the
 * BIF date record also uses: the year in bits 48-63, the month in bits 32-47, then one byte each
 * for the day, hour, minute and second. Its key in the field's hash table is that long, boxed.
 */
public class CacheDateTime extends CacheItem
{

	private final long m_dateLong;

	CacheDateTime(int year, int month, int day, int hour, int minute, int second)
	{
		super();
		m_dateLong = getDateLong(year, month, day, hour, minute, second);
	}

	CacheDateTime(CacheDateTime src, CopyInfo ci)
	{
		super(src, ci);
		m_dateLong = src.m_dateLong;
	}

	// Mutable

	public Mutable sharedNewInstance(CopyInfo ci)
	{
		return new CacheDateTime(this, ci);
	}

	// Static helpers

	/**
	 * @return the key under which the field hashes the item of this date and time
	 */
	static Object createKey(int year, int month, int day, int hour, int minute, int second)
	{
		return Long.valueOf(getDateLong(year, month, day, hour, minute, second));
	}

	static long getDateLong(int year, int month, int day, int hour, int minute, int second)
	{
		return ((long)(year & 0xFFFF) << 48) | ((long)(month & 0xFFFF) << 32)
			| ((long)(day & 0xFF) << 24) | ((hour & 0xFF) << 16) | ((minute & 0xFF) << 8)
			| (second & 0xFF);
	}

	/**
	 * Converts a serial date and time number to the packed form, in whole seconds.
	 */
	static long getDateLongFromDouble(Group group, double value)
	{
		DateTime dt = new DateTime(value);
		dt.numberToDateTime(group.getBasicLocaleInfo(), 0);
		return getDateLong(dt.m_nYear, dt.m_nMonth, dt.m_nDay, dt.m_nHour, dt.m_nMinute, dt.m_nSecond);
	}

	/**
	 * Converts the packed form back to a serial date and time number. A zero date gives the time
	 * of day alone.
	 */
	static double getDoubleFromDateLong(long dateLong)
	{
		DateTime dt = new DateTime();
		dt.m_nYear = (short)getYear(dateLong);
		dt.m_nMonth = (short)getMonth(dateLong);
		dt.m_nDay = (short)getDay(dateLong);
		dt.m_nHour = (short)getHour(dateLong);
		dt.m_nMinute = (short)getMinute(dateLong);
		dt.m_nSecond = (short)getSecond(dateLong);
		dt.m_nMilliSecond = 0;
		dt.dateTimeToNumber();
		return dt.m_nNumber;
	}

	/**
	 * @return a calendar set to the packed date and time
	 */
	static Calendar getCalendar(long dateLong)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(getYear(dateLong), getMonth(dateLong) - 1, getDay(dateLong),
			getHour(dateLong), getMinute(dateLong), getSecond(dateLong));
		return calendar;
	}

	private static int getYear(long dateLong)
	{
		return (int)((dateLong >> 48) & 0xFFFF);
	}

	private static int getMonth(long dateLong)
	{
		return (int)((dateLong >> 32) & 0xFFFF);
	}

	private static int getDay(long dateLong)
	{
		return (int)((dateLong >> 24) & 0xFF);
	}

	private static int getHour(long dateLong)
	{
		return (int)((dateLong >> 16) & 0xFF);
	}

	private static int getMinute(long dateLong)
	{
		return (int)((dateLong >> 8) & 0xFF);
	}

	private static int getSecond(long dateLong)
	{
		return (int)(dateLong & 0xFF);
	}

	// Package-private interface

	long getValueAsDateLong()
	{
		return m_dateLong;
	}

	Calendar getValueAsCalendar()
	{
		return getCalendar(m_dateLong);
	}

	Object getKey()
	{
		return Long.valueOf(m_dateLong);
	}

	public int compare(Const constOther)
	{
		// Cross-type order: after doubles and strings; dates in time order, which the packed
		// form keeps.
		if (constOther instanceof CacheDateTime)
		{
			return Long.compare(m_dateLong, ((CacheDateTime)constOther).m_dateLong);
		}

		if (constOther instanceof CacheString || constOther instanceof CacheDouble)
		{
			return 1;
		}

		if (constOther instanceof CacheItem)
		{
			return Integer.compare(getSortingPriority(), ((CacheItem)constOther).getSortingPriority());
		}

		return 1;
	}

	@Override
	boolean isNumeric()
	{
		return true;
	}

	/**
	 * @return the serial date and time number
	 */
	@Override
	double getValueAsDouble()
	{
		return getDoubleFromDateLong(m_dateLong);
	}

	CharBuffer getValueAsCharBuffer(Group group)
	{
		CharBuffer cb = new CharBuffer();
		appendNum(group, cb, getValueAsDouble());
		return cb;
	}

	void getValueInValue(Value value)
	{
		value.setValue(getValueAsDouble());
	}

	int getSortingPriority()
	{
		return 1;
	}

	int compare(Group group, CacheItem other, boolean sortAscending, boolean caseSensitive)
	{
		// other must be a CacheDateTime or the cast throws.
		return Long.compare(m_dateLong, ((CacheDateTime)other).m_dateLong);
	}
}
