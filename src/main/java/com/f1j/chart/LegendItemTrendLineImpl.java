package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Mutable;

/**
 * The legend entry of a trend line: its key is the trend line's line, and its text the trend line's name.
 */
public class LegendItemTrendLineImpl
    extends LegendItemImpl
{
    TrendLineImpl m_trendLine;

    LegendItemTrendLineImpl(TrendLineImpl owner)
    {
        m_trendLine = owner;
    }

    /**
     * m_trendLine is not set here; sharedCopy points it at the destination copy of the source's.
     */
    protected LegendItemTrendLineImpl(LegendItemTrendLineImpl rhs, CopyInfo copyInfo)
    {
        super(rhs, copyInfo);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new LegendItemTrendLineImpl(this, copyInfo);
    }

    public void sharedCopy(Const rhs, CopyInfo copyInfo)
    {
        super.sharedCopy(rhs, copyInfo);
        m_trendLine = Helpers.getDstCopy(((LegendItemTrendLineImpl) rhs).m_trendLine, copyInfo);
    }

    ChartImpl getChart()
    {
        return m_trendLine.getChart();
    }

    public int getIndexForFile()
    {
        return -1;
    }

    public int getAutoLineWidth()
    {
        return m_trendLine.getAutoLineWidth();
    }

    /**
     * A trend line draws no marker; the index is its series'.
     */
    public int getAutoMarkerIndex()
    {
        return m_trendLine.getSeriesIndex();
    }

    public int getAutoPaletteIndex()
    {
        return m_trendLine.getAutoPaletteIndex();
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
        return m_trendLine.getFormat();
    }

    public int getIndex()
    {
        return m_trendLine.getIndex();
    }

    public LineStyle getLineStyle()
    {
        return m_trendLine.getLineStyle();
    }

    public Marker getMarker()
    {
        return null;
    }

    public short getType()
    {
        return eTypeTrendLine;
    }

    public boolean isKeyLine()
    {
        return true;
    }

    public void setFormat(Format format)
        throws F1Exception
    {
        m_trendLine.setFormat(format);
    }

    public boolean usesMarkers()
    {
        return false;
    }

    public FormatBuffer valueToBuffer(FormatBuffer buffer)
    {
        buffer.init(m_trendLine.getName());
        return buffer;
    }
}
