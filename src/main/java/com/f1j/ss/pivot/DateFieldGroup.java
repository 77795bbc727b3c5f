/*
 * Groups the dates of a cache field into ranges of one unit and names each range. setDefaultValues
 * finds the earliest and latest date among the base items. getRangeCount, getRangeIndex and
 * getRangeText then size the ranges, place a value in one and label it. A group that is not the
 * base reads and writes its initial and final dates through the BaseDateFieldGroup of its base
 * field. So each unit of a chain shares one date span. Values outside that span fall before the
 * first range or after the last, and getBeforeText and getAfterText give their labels.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.BookImpl;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Mutable;
import com.f1j.util.Value;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Groups dates by one unit: 1 seconds, 2 minutes, 3 hours, 4 days, 5 months, 6 quarters or 7
 * years. The first unit groups the base field itself (BaseDateFieldGroup); each further unit is a
 * field of its own grouped on that base, which holds the initial and final dates.
 */
public class DateFieldGroup extends LabelFieldGroup
{
    /**
     * The unit code from the class comment; any code not matched by the range switches, 7
     * included, is handled as years.
     */
    private int m_dateType;

    /**
     * Days of a leap year before each month, for the 366 day labels.
     */
    private static final int[] kDaysBeforeMonth = {0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335, 366};

    DateFieldGroup(CacheField field, CacheField base, int numDerivedItems, int numRecords)
    {
        super(field, base, numDerivedItems, numRecords);
    }

    /**
     * The copy is built from the copies of the field and its base, with the record count of the
     * copied field's cache; the date type follows in sharedCopy.
     */
    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        CacheField field = (CacheField)getField().getDstCopy(copyInfo);
        return new DateFieldGroup(field, (CacheField)getBase().getDstCopy(copyInfo), getNumDerivedItems(),
                                  field.getCache().getNumRecords());
    }

    public void sharedCopy(Const other, CopyInfo copyInfo)
    {
        // The constructor does not take the date type, so it must be carried over here or the copy
        // falls back to 0.
        m_dateType = ((DateFieldGroup)other).m_dateType;
        super.sharedCopy(other, copyInfo);
    }

    int getDateType()
    {
        return m_dateType;
    }

    void setDateType(int dateType)
    {
        m_dateType = dateType;
    }

    void setType(int dateType)
    {
        setDateType(dateType);
    }

    /**
     * A new group field takes the name of its base with the first number that no field has.
     */
    void setName()
    {
        CacheImpl cache = getField().getCache();
        String baseName = getBase().getName().toString();

        // Tries base name plus 2, 3 and so on; with fields "Date" and "Date2" present, the new
        // field becomes "Date3". The loop ends only when a free name is found.
        for (int i = 2;; i++)
        {
            CharBuffer name = new CharBuffer(baseName + i);
            if (cache.findFieldNamed(name) == null)
            {
                getField().setName(name);
                return;
            }
        }
    }

    //========================================================================
    // The dates come from the base group
    //========================================================================
    private BaseDateFieldGroup getBaseDateGroup()
    {
        return (BaseDateFieldGroup)getBase().getFieldGroup();
    }

    /**
     * A non-base group casts its base field's group to BaseDateFieldGroup, so the base must hold
     * that kind of group.
     */
    public double getInitialValue()
    {
        return isBase() ? super.getInitialValue() : getBaseDateGroup().getInitialValue();
    }

    public double getFinalValue()
    {
        return isBase() ? super.getFinalValue() : getBaseDateGroup().getFinalValue();
    }

    public long getInitialValueAsLong()
    {
        return getBaseDateGroup().getInitialValueAsLong();
    }

    public long getFinalValueAsLong()
    {
        return getBaseDateGroup().getFinalValueAsLong();
    }

    public void setInitialValue(int year, int month, int day, int hour, int minute, int second)
    {
        getBaseDateGroup().setInitialValue(year, month, day, hour, minute, second);
    }

    public void setFinalValue(int year, int month, int day, int hour, int minute, int second)
    {
        getBaseDateGroup().setFinalValue(year, month, day, hour, minute, second);
    }

    public boolean useDefaultInitialValue()
    {
        return isBase() ? super.useDefaultInitialValue() : getBaseDateGroup().useDefaultInitialValue();
    }

    public boolean useDefaultFinalValue()
    {
        return isBase() ? super.useDefaultFinalValue() : getBaseDateGroup().useDefaultFinalValue();
    }

    //========================================================================
    // Ranges
    //========================================================================
    void setDefaultValues()
    {
        // A group on a base field uses the dates its base group found.
        if (!isBase())
            return;

        // The flag lets the first date seed both min and max; with no date items both stay 0. Only
        // the bounds still on their defaults are overwritten, so dates the user set are kept.
        boolean found = false;
        double min = 0, max = 0;

        for (int i = 0, count = getNumBaseItems(); i < count; i++)
        {
            CacheItem item = getBaseItem(i);
            if (isGroupValue(item))
            {
                double value = item.getValueAsDouble();
                min = found ? Math.min(min, value) : value;
                max = found ? Math.max(max, value) : value;
                found = true;
            }
        }
        if (useDefaultInitialValue())
            setInitialValue(min);
        if (useDefaultFinalValue())
            setFinalValue(max);
    }

    boolean isGroupValue(CacheItem item)
    {
        return item instanceof CacheDateTime;
    }

    private Calendar getCalendar(double value)
    {
        return CacheDateTime.getCalendar(CacheDateTime.getDateLongFromDouble(getField().getCache().getGroup(), value));
    }

    /**
     * Days are cut into ranges of the increment only when they are the base's one unit and the
     * increment is more than one day.
     */
    private boolean isDayRanges()
    {
        return m_dateType == 4 && isBase() && getChild() == null && getIncrement() > 1;
    }

    int getRangeCount()
    {
        switch (m_dateType)
        {
        case 1:
        case 2:
            return 60;
        case 3:
            return 24;
        case 4:
            if (isDayRanges())
            {
                // Whole days between the bounds, cut by the increment: initial 45000.7, final
                // 45010.2, increment 3 gives span 10, floor(10 / 3) = 3, so 4 ranges. A final date
                // before the initial date still yields one range.
                double span = Math.floor(getFinalValue()) - Math.floor(getInitialValue());
                return span < 0 ? 1 : (int)Math.floor(span / getIncrement()) + 1;
            }
            return 366;
        case 5:
            return 12;
        case 6:
            return 4;
        default:
            // One range per calendar year, both ends included: 2019 through 2021 gives 3.
            int years = getCalendar(getFinalValue()).get(Calendar.YEAR) - getCalendar(getInitialValue()).get(Calendar.YEAR);
            return years < 0 ? 1 : years + 1;
        }
    }

    int getRangeIndex(double value)
    {
        // Values before the initial date give -1, and values after the final date give
        // getRangeCount(), one past the last range.
        if (value < getInitialValue())
            return -1;
        if (value > getFinalValue())
            return getRangeCount();

        Calendar date = getCalendar(value);
        switch (m_dateType)
        {
        case 1:
            return date.get(Calendar.SECOND);
        case 2:
            return date.get(Calendar.MINUTE);
        case 3:
            return date.get(Calendar.HOUR_OF_DAY);
        case 4:
            if (isDayRanges())
                return (int)Math.floor((Math.floor(value) - Math.floor(getInitialValue())) / getIncrement());
            // The leap-year table gives each calendar day a fixed slot in every year: 1 March is
            // 60 + 1 - 1 = 60 in any year, and 29 February is 59. Calendar.MONTH counts from 0.
            return kDaysBeforeMonth[date.get(Calendar.MONTH)] + date.get(Calendar.DAY_OF_MONTH) - 1;
        case 5:
            return date.get(Calendar.MONTH);
        case 6:
            // January to March give 0; the label is the quarter resource at rscQtr1 plus this
            // index.
            return date.get(Calendar.MONTH) / 3;
        default:
            return date.get(Calendar.YEAR) - getCalendar(getInitialValue()).get(Calendar.YEAR);
        }
    }

    void getRangeText(int index, CharBuffer text)
    {
        switch (m_dateType)
        {
        case 1:
        case 2:
            // Seconds and minutes both read as ":05", hours as "05".
            text.append(':');
            appendTwoDigits(index, text);
            break;
        case 3:
            appendTwoDigits(index, text);
            break;
        case 4:
            if (isDayRanges())
            {
                // Range 2 with initial 45000.7 and increment 3 starts on day 45006 and is labelled
                // through day 45008.
                double lower = Math.floor(getInitialValue()) + index * getIncrement();
                appendDate(lower, text);
                text.append(" - ");
                appendDate(lower + getIncrement() - 1, text);
            }
            else
            {
                int month = 0;
                // Walks to the last month that starts at or before the index: 60 stops at month 2,
                // giving day 60 - 60 + 1, so "1-Mar" in the default locale's short month names.
                while (kDaysBeforeMonth[month + 1] <= index)
                    month++;
                text.append(Integer.toString(index - kDaysBeforeMonth[month] + 1));
                text.append('-');
                text.append(new DateFormatSymbols().getShortMonths()[month]);
            }
            break;
        case 5:
            text.append(new DateFormatSymbols().getShortMonths()[index]);
            break;
        case 6:
            text.append(com.f1j.ss.pivot.pvt.Resources.getResources(getField().getCache().getGroup())
                        .getString(com.f1j.ss.pivot.pvt.Resources.rscQtr1 + index));
            break;
        default:
            // The year of the initial date plus the index.
            text.append(Integer.toString(getCalendar(getInitialValue()).get(Calendar.YEAR) + index));
            break;
        }
    }

    private static void appendTwoDigits(int value, CharBuffer text)
    {
        if (value < 10)
            text.append('0');
        text.append(Integer.toString(value));
    }

    /**
     * The date in the book's short date format.
     */
    private void appendDate(double date, CharBuffer text)
    {
        BookImpl book = getField().getCache().getBook();
        Value value = new Value();
        FormatBuffer buffer = new FormatBuffer();

        value.setValue(date);
        book.getStyleSheetImpl().getStandardValueFormat(14).format(getField().getCache().getGroup(), value, buffer);
        text.append(buffer);
    }

    void getBeforeText(CharBuffer text)
    {
        text.append('<');
        appendDate(getInitialValue(), text);
    }

    void getAfterText(CharBuffer text)
    {
        text.append('>');
        appendDate(getFinalValue(), text);
    }

    /**
     * Whether some record holds both the item of this group and the item of its parent group.
     */
    boolean isValidContainedDate(ItemImpl item, ItemImpl parentItem)
    {
        // Matches records by identity of the derived items in both fields. It stops at the first
        // record holding both, so a miss scans every record.
        CacheField parentField = parentItem.getField().getCacheField();
        CacheItem cacheItem = item.getCacheItem();
        CacheItem parentCacheItem = parentItem.getCacheItem();

        for (int r = 0, count = getField().getCache().getNumRecords(); r < count; r++)
        {
            if (getDerivedRecord(r) == cacheItem && parentField.getDerivedRecord(r) == parentCacheItem)
                return true;
        }
        return false;
    }
}
