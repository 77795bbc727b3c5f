package com.f1j.chart;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Mutable;

/**
 * The legend entry of a series: its key shows the series' fill, or its line and marker on a line, scatter or radar chart, and its text is the series name.
 */
public class LegendItemSeriesImpl
    extends LegendItemImpl
{
    SeriesImpl m_series;

    LegendItemSeriesImpl(SeriesImpl owner)
    {
        m_series = owner;
    }

    /**
     * m_series is not set here; sharedCopy points it at the destination copy of the source's.
     */
    protected LegendItemSeriesImpl(LegendItemSeriesImpl rhs, CopyInfo copyInfo)
    {
        super(rhs, copyInfo);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new LegendItemSeriesImpl(this, copyInfo);
    }

    public void sharedCopy(Const rhs, CopyInfo copyInfo)
    {
        super.sharedCopy(rhs, copyInfo);
        m_series = Helpers.getDstCopy(((LegendItemSeriesImpl) rhs).m_series, copyInfo);
    }

    ChartImpl getChart()
    {
        return m_series.getChart();
    }

    public int getIndexForFile()
    {
        return -1;
    }

    public int getAutoLineWidth()
    {
        return m_series.getAutoLineWidth();
    }

    public int getAutoMarkerIndex()
    {
        return m_series.getIndex();
    }

    public int getAutoPaletteIndex()
    {
        return m_series.getAutoPaletteIndex();
    }

    public Fill getFill()
    {
        return m_series.getBackDrop().getFill();
    }

    public Format getFormat() throws F1Exception
    {
        return m_series.getFormat();
    }

    public int getIndex()
    {
        return m_series.getIndex();
    }

    public LineStyle getLineStyle()
    {
        return m_series.getBackDrop().getLineStyle();
    }

    public Marker getMarker()
    {
        return m_series.m_marker;
    }

    public short getType()
    {
        return eTypeSeries;
    }

    public boolean isKeyLine()
    {
        return m_series.usesLineDisplay();
    }

    public void setFormat(Format format)
        throws F1Exception
    {
        m_series.setFormat(format);
    }

    public boolean usesMarkers()
    {
        return m_series.usesLineDisplay();
    }

    public FormatBuffer valueToBuffer(FormatBuffer buffer)
    {
        return m_series.valueToBuffer(buffer);
    }
}
