package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Mutable;

/**
 * The legend entry of an axis line: its key is the axis line's line, and its text the axis line's
 * name.
 */
public class LegendItemAxisLineImpl
    extends LegendItemImpl
{
    AxisLineImpl m_axisLine;

    LegendItemAxisLineImpl(AxisLineImpl owner)
    {
        m_axisLine = owner;
    }

    /**
     * m_axisLine is not set here; sharedCopy points it at the destination copy of the source's.
     */
    protected LegendItemAxisLineImpl(LegendItemAxisLineImpl rhs, CopyInfo copyInfo)
    {
        super(rhs, copyInfo);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new LegendItemAxisLineImpl(this, copyInfo);
    }

    public void sharedCopy(Const rhs, CopyInfo copyInfo)
    {
        super.sharedCopy(rhs, copyInfo);
        m_axisLine = Helpers.getDstCopy(((LegendItemAxisLineImpl) rhs).m_axisLine, copyInfo);
    }

    ChartImpl getChart()
    {
        return m_axisLine.getChart();
    }

    public int getIndexForFile()
    {
        return -1;
    }

    public int getAutoLineWidth()
    {
        return 0;
    }

    /**
     * An axis line draws no marker.
     */
    public int getAutoMarkerIndex()
    {
        return 0;
    }

    public int getAutoPaletteIndex()
    {
        return 64;
    }

    /**
     * A line has no fill.
     */
    public Fill getFill()
    {
        return null;
    }

    public Format getFormat()
    {
        return m_axisLine.getFormat();
    }

    public int getIndex()
    {
        return m_axisLine.getIndex();
    }

    public LineStyle getLineStyle()
    {
        return m_axisLine.getLineStyle();
    }

    public Marker getMarker()
    {
        return null;
    }

    public short getType()
    {
        return eTypeAxisLine;
    }

    public boolean isKeyLine()
    {
        return true;
    }

    public void setFormat(Format format)
        throws F1Exception
    {
        m_axisLine.setFormat(format);
    }

    public boolean usesMarkers()
    {
        return false;
    }

    public FormatBuffer valueToBuffer(FormatBuffer buffer)
    {
        buffer.init(m_axisLine.getName());
        return buffer;
    }
}
