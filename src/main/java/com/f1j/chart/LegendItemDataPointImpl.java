package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Mutable;

/**
 * The legend entry of a data point, used when the legend lists the points of a series (a pie, or a plot that varies its colors by point): its key shows the point's fill, or its line and marker, and its text is the point's category.
 */
public class LegendItemDataPointImpl
    extends LegendItemImpl
{
    DataPointImpl m_dataPoint;

    LegendItemDataPointImpl(DataPointImpl owner)
    {
        m_dataPoint = owner;
    }

    /**
     * m_dataPoint is not set here; sharedCopy points it at the destination copy of the source's.
     */
    protected LegendItemDataPointImpl(LegendItemDataPointImpl rhs, CopyInfo copyInfo)
    {
        super(rhs, copyInfo);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new LegendItemDataPointImpl(this, copyInfo);
    }

    public void sharedCopy(Const rhs, CopyInfo copyInfo)
    {
        super.sharedCopy(rhs, copyInfo);
        m_dataPoint = Helpers.getDstCopy(((LegendItemDataPointImpl) rhs).m_dataPoint, copyInfo);
    }

    ChartImpl getChart()
    {
        return m_dataPoint.getChart();
    }

    public int getIndexForFile()
    {
        return m_dataPoint.getIndex();
    }

    public int getAutoLineWidth()
    {
        return m_dataPoint.getAutoLineWidth();
    }

    public int getAutoMarkerIndex()
    {
        return m_dataPoint.getAutoMarkerIndex();
    }

    public int getAutoPaletteIndex()
    {
        return m_dataPoint.getAutoPaletteIndex();
    }

    public Fill getFill()
    {
        return m_dataPoint.getBackDrop().getFill();
    }

    /**
     * A point whose format cannot be read gives null.
     */
    public Format getFormat()
    {
        try
        {
            return m_dataPoint.getFormat();
        }
        catch (F1Exception e)
        {
            assert logExceptionAndAssert(e);
            return null;
        }
    }

    public int getIndex()
    {
        return m_dataPoint.getIndex();
    }

    public LineStyle getLineStyle()
    {
        return m_dataPoint.getBackDrop().getLineStyle();
    }

    public Marker getMarker()
    {
        return m_dataPoint.getMarker();
    }

    public short getType()
    {
        return eTypeDataPoint;
    }

    public boolean isKeyLine()
    {
        return m_dataPoint.m_series.usesLineDisplay();
    }

    public void setFormat(Format format)
        throws F1Exception
    {
        m_dataPoint.setFormat(format);
    }

    public boolean usesMarkers()
    {
        return m_dataPoint.m_series.usesLineDisplay();
    }

    public FormatBuffer valueToBuffer(FormatBuffer buffer)
    {
        buffer.init(m_dataPoint.getName());
        return buffer;
    }
}
