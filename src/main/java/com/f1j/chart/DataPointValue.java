/*
 * Holds one data-point Value together with a cached double derived from it. setValue stores the
 * Value, recomputes the double and returns whether the value is usable, so callers can read
 * getDoubleValue for plotting and use isEmptyValue to skip blanks. setDoubleValue overwrites the
 * cache without touching the Value, and copy takes both fields from another instance.
 */
package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.Value;

public class DataPointValue extends Obj
{
    //===============================================================
    // Instance variables:

    private Value  m_value;
    /**
     * Cached number: the Value's m_nNumber for types 1 and 3, otherwise 0.0; a null, empty or N/A
     * value also gives 0.0.
     */
    private double m_dValue;

    //===============================================================
    DataPointValue()
    {
    }

    //===============================================================
    protected DataPointValue(final DataPointValue src, final CopyInfo copyInfo)
    {
        super(src, copyInfo);
    }

    //===============================================================
    @Override
    public Mutable newInstance(final CopyInfo copyInfo)
    {
        return new DataPointValue(this, copyInfo);
    }

    //===============================================================
    @Override
    public void copy(final Const src, final CopyInfo copyInfo)
    {
        super.copy(src, copyInfo);
        final DataPointValue dpvSrc = (DataPointValue) src;
        // The Value reference is assigned, so both instances then point at the same Value object.
        m_value = dpvSrc.m_value;
        m_dValue = dpvSrc.m_dValue;
    }

    //===============================================================
    double getDoubleValue()
    {
        return m_dValue;
    }

    //===============================================================
    void setDoubleValue(final double dValue)
    {
        m_dValue = dValue;
    }

    //===============================================================
    Value getValue()
    {
        return m_value;
    }

    //===============================================================
    boolean setValue(final Value value)
    {
        m_value = value;

        return calculate();
    }

    //===============================================================
    boolean isEmptyValue()
    {
        return m_value == null || m_value.isEmpty() || m_value.isNA();
    }

    //===============================================================
    private boolean calculate()
    {
        // Example: an N/A value makes rv false and m_dValue 0.0, while a type-1 value with
        // m_nNumber 4.5 gives rv true and 4.5.
        final boolean rv = !isEmptyValue();

        if (rv)
        {
            switch (m_value.getType())
            {
            case 1:
                m_dValue = m_value.m_nNumber;
                break;

            case 3:
                m_dValue = m_value.m_nNumber;
                break;

            default:
                m_dValue = 0.0;
            }
        }
        else
            m_dValue = 0.0;

        return rv;
    }

} // DataPointValue
