/*
 * Turns numeric cache items into equal-width range labels for a pivot field group.
 * setDefaultValues first derives the bounds from the numeric base items. getRangeCount and
 * getRangeIndex then place values into ranges, and the text methods label a range or the slots
 * below the start and above the end. Counting, indexing and range labels all go through getStep,
 * so a zero or negative increment acts as a step of 1.
 */
package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Mutable;

/**
 * Groups the numbers of a field into ranges of the increment's size, starting at the initial
 * value. Integer data gets closed ranges such as 0-9; other data ranges such as 0-10.
 */
public class NumberFieldGroup extends LabelFieldGroup
{
    NumberFieldGroup(CacheField field, int numDerivedItems, int numRecords)
    {
        super(field, null, numDerivedItems, numRecords);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        // The copy is built on the destination copy of the field, and its record count comes from
        // that field's cache rather than from this group.
        CacheField field = (CacheField)getField().getDstCopy(copyInfo);
        return new NumberFieldGroup(field, getNumDerivedItems(), field.getCache().getNumRecords());
    }

    public void sharedCopy(Const other, CopyInfo copyInfo)
    {
        super.sharedCopy(other, copyInfo);
    }

    private double getStep()
    {
        return getIncrement() > 0 ? getIncrement() : 1.0;
    }

    void setDefaultValues()
    {
        boolean found = false;
        double min = 0, max = 0;

        for (int i = 0, count = getNumBaseItems(); i < count; i++)
        {
            CacheItem item = getBaseItem(i);
            if (isGroupValue(item))
            {
                double value = item.getValueAsDouble();
                // The first numeric value seeds both min and max; with no numeric item both stay
                // 0.
                min = found ? Math.min(min, value) : value;
                max = found ? Math.max(max, value) : value;
                found = true;
            }
        }
        // Each bound is replaced only when its use-default flag is set, so a bound set explicitly
        // is kept.
        if (useDefaultInitialValue())
            setInitialValue(min);
        if (useDefaultFinalValue())
            setFinalValue(max);
    }

    int getRangeCount()
    {
        double span = getFinalValue() - getInitialValue();
        // With initial 0, final 25 and step 10, floor(2.5) + 1 gives 3 ranges; a final below the
        // initial still yields one range.
        return span < 0 ? 1 : (int)Math.floor(span / getStep()) + 1;
    }

    boolean isGroupValue(CacheItem item)
    {
        return item instanceof CacheDouble;
    }

    int getRangeIndex(double value)
    {
        if (value < getInitialValue())
            return -1;
        // Values past the final value get the range count, one past the last range index, as the
        // after slot; inside, 25 with initial 0 and step 10 maps to index 2.
        if (value > getFinalValue())
            return getRangeCount();
        return (int)Math.floor((value - getInitialValue()) / getStep());
    }

    /**
     * Ranges are closed at the step less one when the data, the start and the step are all whole
     * numbers.
     */
    private boolean isWhole()
    {
        return getBaseField().allDoublesAreIntegers()
            && getStep() == Math.floor(getStep()) && getInitialValue() == Math.floor(getInitialValue());
    }

    void getRangeText(int index, CharBuffer text)
    {
        Group group = getField().getCache().getGroup();
        double lower = getInitialValue() + index * getStep();
        // Index 1 with initial 0 and step 10 gives 10-19 when everything is whole, otherwise
        // 10-20.
        double upper = isWhole() ? lower + getStep() - 1 : lower + getStep();

        group.append(lower, text, group.getBasicLocaleInfo().m_ctDecimalSeparator);
        text.append('-');
        group.append(upper, text, group.getBasicLocaleInfo().m_ctDecimalSeparator);
    }

    void getBeforeText(CharBuffer text)
    {
        Group group = getField().getCache().getGroup();
        text.append('<');
        group.append(getInitialValue(), text, group.getBasicLocaleInfo().m_ctDecimalSeparator);
    }

    void getAfterText(CharBuffer text)
    {
        Group group = getField().getCache().getGroup();
        text.append('>');
        group.append(getFinalValue(), text, group.getBasicLocaleInfo().m_ctDecimalSeparator);
    }
}
