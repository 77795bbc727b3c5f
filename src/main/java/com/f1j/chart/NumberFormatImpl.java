package com.f1j.chart;

import com.f1j.util.CopyInfo;
import com.f1j.util.FormatHolder;

/**
 * The number format part of a chart format. Beside the value format it tells whether the chart
 * part follows the number format of its data; while it does, the value format is not used.
 */
public class NumberFormatImpl
    extends com.f1j.util.NumberFormatImpl<NumberFormatImpl, NumberFormat>
{
    private boolean m_bLinked;

    public NumberFormatImpl(FormatHolder formatHolder)
    {
        super(formatHolder);
    }

    protected NumberFormatImpl(NumberFormatImpl source, CopyInfo copier)
    {
        super(source, copier);
    }

    public NumberFormatImpl newInstance(CopyInfo copier)
    {
        return new NumberFormatImpl(this, copier);
    }

    public void copy(NumberFormatImpl source, CopyInfo copier)
    {
        m_bLinked = source.m_bLinked;
        super.copy(source, copier);
    }

    protected NumberFormat createAPI()
    {
        return new API();
    }

    public boolean isLinkedToDataSource()
    {
        return m_bLinked;
    }

    public void setLinkedToDataSource(boolean bLinked)
    {
        m_bLinked = bLinked;
        setDefineProp(NumberFormat.eLinked, true);
    }

    protected class API
        extends com.f1j.util.NumberFormatImpl<NumberFormatImpl, NumberFormat>.API
        implements NumberFormat
    {
        public boolean isLinkedToDataSource()
        {
            return NumberFormatImpl.this.isLinkedToDataSource();
        }

        public void setLinkedToDataSource(boolean bLinked)
        {
            NumberFormatImpl.this.setLinkedToDataSource(bLinked);
        }
    }
}
