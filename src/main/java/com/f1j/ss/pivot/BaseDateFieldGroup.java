/*
 * Date grouping for a cache field that keeps the start and end of its range as packed date longs.
 * The doubles passed to the setters are converted through CacheDateTime using the cache's group,
 * and the six-argument setters pack the parts directly. Regrouping is delegated to the superclass
 * only while every item of the field is a date.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.ValueFormat;

public class BaseDateFieldGroup extends DateFieldGroup
{
    /**
     * Index of the standard value format, taken from the book's style sheet, that getValueFormat
     * returns.
     */
    private static final int kDefaultDateFormat = 14;

    public BaseDateFieldGroup(CacheField field, int numDerivedItems, int numRecords)
    {
        super(field, null, numDerivedItems, numRecords);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        // The record count comes from the source field's cache, not from the copy's.
        return new BaseDateFieldGroup((CacheField)getField().getDstCopy(copyInfo), getNumDerivedItems(), getField().getCache().getNumRecords());
    }

    public void sharedCopy(Const other, CopyInfo copyInfo)
    {
        BaseDateFieldGroup group = (BaseDateFieldGroup)other;

        // The range bounds are copied before the superclass copy runs.
        m_initialValue = group.m_initialValue;
        m_finalValue = group.m_finalValue;
        super.sharedCopy(other,copyInfo);
    }

    /**
     * Start and end of the grouping range, kept in the packed layout built by the six-argument
     * setters.
     */
    private long m_initialValue;
    private long m_finalValue;

    final public double getInitialValue()
    {
        // Converts the packed value through CacheDateTime; getInitialValueAsLong returns the raw
        // packed value instead.
        return CacheDateTime.getDoubleFromDateLong(m_initialValue);
    }

    final public long getInitialValueAsLong()
    {
        return m_initialValue;
    }

    final public void setInitialValue(double date)
    {
        m_initialValue = CacheDateTime.getDateLongFromDouble(getField().getCache().getGroup(), date);
    }

    final public void setInitialValue(int year, int month, int day, int hour, int minute, int second )
    {
        // Packs the second into bits 0-7, minute into 8-15, hour into 16-23, day into 24-31, month
        // from bit 32 and year from bit 48. Example: year 2000, month 1, day 2 at 03:04:05 gives a
        // low word of 5+1024+196608+33554432=33752069 and a high word of (2000<<16)+1=131072001.
        long yearM = ((long)(month + (year << 16))) << 32;
        m_initialValue = second + (minute << 8) + (hour << 16) + (day << 24) + yearM;
    }

    final public double getFinalValue()
    {
        return CacheDateTime.getDoubleFromDateLong(m_finalValue);
    }

    final public long getFinalValueAsLong()
    {
        return m_finalValue;
    }

    final public void setFinalValue(double date)
    {
        m_finalValue = CacheDateTime.getDateLongFromDouble(getField().getCache().getGroup(), date);
    }

    final public void setFinalValue(int year, int month, int day, int hour, int minute, int second)
    {
        // Uses the same packing as the six-argument setInitialValue.
        long yearM = ((long)(month + (year << 16))) << 32;
        m_finalValue = second + (minute << 8) + (hour << 16) + (day << 24) + yearM;
    }

    protected void resetEntries(boolean convertToStrings) throws DataConflictException
    {
        // Date grouping is rebuilt only when every item is a date; a single non-date item makes
        // the group call ungroup instead.
        if(getField().allItemsAreDates())
        {
            super.resetEntries(convertToStrings);
        }
        else
        {
            ungroup();
        }
    }

    protected ValueFormat getValueFormat(BookImpl book)
    {
        return book.getStyleSheetImpl().getStandardValueFormat(kDefaultDateFormat);
    }
}
