/*
 * Holds a grouping of a field's numbers or dates into ranges while the dialogs edit it: put fills
 * it from the field's cache field, the public setters change it, and get hands it back to the
 * cache field, which builds the group. Starts, ends and sizes are kept as doubles and turned to
 * and from text in the group's locale. For a date definition, put also fetches a date format that
 * toText then uses, so put should run before the text getters; until then dates read as plain
 * numbers.
 */
package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;

/**
 * A grouping definition as the grouping dialogs edit it. put reads it from a field, get applies
 * it to a field. Date types are indexed from 0 (seconds) to 6 (years); the group's date type is
 * the index plus one.
 */
class FieldGroupDefImpl implements FieldGroupDef
{
    /**
     * Units are indexed 0 (seconds) to 6 (years), in the order getDateTypeTitles lists them; index
     * 3 is days and 4 is months.
     */
    private static final int kNumDateTypes = 7;
    private static final int kDays = 3;
    private static final int kMonths = 4;

    private Group m_group;
    private EType m_type;
    private boolean m_wantsDefaultInitialValue = true;
    private boolean m_wantsDefaultFinalValue = true;
    private double m_initialValue;
    private double m_finalValue;
    private double m_increment = 1.0;
    /**
     * One flag per unit index. A group's date type is its index plus one, so put subtracts one
     * before setting a flag.
     */
    private boolean[] m_dateTypes = new boolean[kNumDateTypes];
    private ValueFormat m_dateFormat;   // the format of dates as text, set by put

    FieldGroupDefImpl(Group group, EType type)
    {
        m_group = group;
        m_type = type;
    }

    static FieldGroupDef makeDateDefinition(Group group)
    {
        FieldGroupDefImpl definition = new FieldGroupDefImpl(group, EType.eDate);
        // A new date definition groups by months alone.
        definition.m_dateTypes[kMonths] = true;
        return definition;
    }

    static FieldGroupDef makeNumberDefinition(Group group)
    {
        return new FieldGroupDefImpl(group, EType.eNumeric);
    }

    //========================================================================
    // Reading from and applying to a field
    //========================================================================

    /**
     * Reads the grouping of the field, or for a field that is not grouped the first and last of
     * its values.
     */
    void put(FieldImpl field)
    {
        CacheField cacheField = field.getCacheField();
        FieldGroup group = cacheField.getFieldGroup();

        // Only date definitions get this format, so only they show their start and end as dates.
        if (m_type == EType.eDate)
            m_dateFormat = field.getBook().getStyleSheetImpl().getStandardValueFormat(14);

        if (group instanceof LabelFieldGroup)
        {
            LabelFieldGroup labelGroup = (LabelFieldGroup)group;
            m_wantsDefaultInitialValue = labelGroup.useDefaultInitialValue();
            m_wantsDefaultFinalValue = labelGroup.useDefaultFinalValue();
            m_initialValue = labelGroup.getInitialValue();
            m_finalValue = labelGroup.getFinalValue();
            m_increment = labelGroup.getIncrement();

            if (group instanceof DateFieldGroup)
            {
                // The types of this field and of the fields grouped on it.
                java.util.Arrays.fill(m_dateTypes, false);
                // Date type 5, for example, sets index 4, months.
                m_dateTypes[((DateFieldGroup)group).getDateType() - 1] = true;
                CacheImpl cache = cacheField.getCache();
                for (int i = 0; i < cache.getFieldCount(); i++)
                {
                    FieldGroup other = cache.getField(i).getFieldGroup();
                    // Fields grouped on this one add their units too, so a field grouped by months
                    // with a field by years built on it shows both units enabled.
                    if (other instanceof DateFieldGroup && other.getBase() == cacheField)
                        m_dateTypes[((DateFieldGroup)other).getDateType() - 1] = true;
                }
            }
            // An existing group keeps its own start, end and size; the data scan below is for
            // ungrouped fields only.
            return;
        }

        // found makes the first numeric or date item seed both ends. Items 5, "x", 2, 9 give a
        // start of 2 and an end of 9, and with no such item both values stay as they were.
        boolean found = false;
        for (int i = 0, count = cacheField.getNumItems(); i < count; i++)
        {
            CacheItem item = cacheField.getItem(i);
            if (item instanceof CacheDouble || item instanceof CacheDateTime)
            {
                double value = item.getValueAsDouble();
                m_initialValue = found ? Math.min(m_initialValue, value) : value;
                m_finalValue = found ? Math.max(m_finalValue, value) : value;
                found = true;
            }
        }
    }

    /**
     * Groups the field as defined.
     */
    void get(FieldImpl field) throws F1Exception
    {
        CacheField cacheField = field.getCacheField();

        if (m_type == EType.eDate)
        {
            // Each enabled unit sets bit i, so months and years (indexes 4 and 6) give 16 + 64 =
            // 80.
            int types = 0;
            for (int i = 0; i < kNumDateTypes; i++)
            {
                if (m_dateTypes[i])
                    types |= 1 << i;
            }
            // At least one unit is required, and the check runs before the cache field is touched.
            if (types == 0)
                throw new InvalidArgumentException();
            cacheField.makeDateGroup(types, m_wantsDefaultInitialValue, m_wantsDefaultFinalValue,
                                     m_initialValue, m_finalValue, m_increment);
        }
        else
        {
            cacheField.makeNumberGroup(m_wantsDefaultInitialValue, m_wantsDefaultFinalValue,
                                       m_initialValue, m_finalValue, m_increment);
        }
    }

    //========================================================================
    // FieldGroupDef
    //========================================================================
    public EType getType()
    {
        return m_type;
    }

    public boolean wantsDefaultInitialValue()
    {
        return m_wantsDefaultInitialValue;
    }

    public void setWantsDefaultInitialValue(boolean wantsDefault)
    {
        m_wantsDefaultInitialValue = wantsDefault;
    }

    public boolean wantsDefaultFinalValue()
    {
        return m_wantsDefaultFinalValue;
    }

    public void setWantsDefaultFinalValue(boolean wantsDefault)
    {
        m_wantsDefaultFinalValue = wantsDefault;
    }

    public String getInitialValueAsString()
    {
        return toText(m_initialValue);
    }

    public void setInitialValue(String value) throws F1Exception
    {
        m_initialValue = toNumber(value);
    }

    public String getFinalValueAsString()
    {
        return toText(m_finalValue);
    }

    public void setFinalValue(String value) throws F1Exception
    {
        m_finalValue = toNumber(value);
    }

    public double getIncrement()
    {
        return m_increment;
    }

    public void setIncrement(double increment)
    {
        m_increment = increment;
    }

    public String getIncrementAsString()
    {
        CharBuffer text = new CharBuffer();
        // Written with the locale's decimal separator, as toText writes non-date values.
        m_group.append(m_increment, text, m_group.getBasicLocaleInfo().m_ctDecimalSeparator);
        return text.toString();
    }

    public void setIncrement(String increment) throws F1Exception
    {
        m_increment = toNumber(increment);
    }

    public boolean allowIncrementAdjustment()
    {
        // Number ranges can always be resized.
        if (m_type != EType.eDate)
            return true;
        for (int i = 0; i < kNumDateTypes; i++)
        {
            // Date ranges can be resized only when days is set and every other unit is clear; days
            // plus months fails at index 4.
            if (m_dateTypes[i] != (i == kDays))
                return false;
        }
        return true;
    }

    public String[] getDateTypeTitles() throws F1Exception
    {
        // Titles come from the java.time unit names, in index order 0 to 6.
        return new String[] {
            ChronoUnit.SECONDS.toString(), ChronoUnit.MINUTES.toString(), ChronoUnit.HOURS.toString(),
            ChronoUnit.DAYS.toString(), ChronoUnit.MONTHS.toString(), IsoFields.QUARTER_YEARS.toString(),
            ChronoUnit.YEARS.toString()
        };
    }

    public boolean isDateTypeEnabled(int dateType)
    {
        // dateType is not range checked here; an index outside 0 to 6 throws
        // ArrayIndexOutOfBoundsException.
        return m_dateTypes[dateType];
    }

    public void setDateTypeEnabled(int dateType, boolean enabled)
    {
        m_dateTypes[dateType] = enabled;
    }

    //========================================================================
    // Text
    //========================================================================
    private String toText(double number)
    {
        // Only set after put on a date definition; the number goes through a Value so the format
        // can render it as a date.
        if (m_dateFormat != null)
        {
            Value value = new Value();
            FormatBuffer buffer = new FormatBuffer();
            value.setValue(number);
            m_dateFormat.format(m_group, value, buffer);
            return buffer.toString();
        }
        CharBuffer text = new CharBuffer();
        m_group.append(number, text, m_group.getBasicLocaleInfo().m_ctDecimalSeparator);
        return text.toString();
    }

    /**
     * Reads a number or, for dates, a date in the group's locale.
     */
    private double toNumber(String text) throws F1Exception
    {
        Value value = new Value();
        value.setText(text);
        // Text the group's locale cannot read as a number or date throws, and since callers only
        // assign the returned value, the stored value is then left unchanged.
        if (!value.checkNumber(m_group))
            throw new InvalidArgumentException();
        return value.getNumber();
    }
}
