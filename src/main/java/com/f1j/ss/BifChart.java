/*
 * Holds the chart, plot and palette of one chart graphic, with flags set while chart records are
 * read or written. It also hands out scratch objects that are reset on every access.
 */
package com.f1j.ss;

import com.obvivio.util.Debug;
import com.f1j.chart.ChartImpl;
import com.f1j.chart.DataLabelImpl;
import com.f1j.chart.Location;
import com.f1j.chart.PlotImpl;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rectangle;

class BifChart
implements com.f1j.chart.Constants, BifRecords
{


    BifChart(ChartGraphicImpl chartGraphic, boolean bIsSheet)
    {
        m_chartGraphic = chartGraphic;
        m_bIsSheet = bIsSheet;

        m_chart = m_chartGraphic.getChart();
        m_plot = m_chart.m_plot;
        m_palette = m_chart.getModelSource().getPalette();
        m_dataLabel = new DataLabelImpl(m_chart);
        m_location = new Location();
        m_emptyRect = new Rectangle();
    }


    /**
     * The same DataLabelImpl is returned each call, so a reference kept from an earlier call is
     * reset too; location and emptyRect work the same way.
     */
    DataLabelImpl dataLabel()
    {
        m_dataLabel.init();

        return m_dataLabel;
    }


    /**
     * True only when both the BIFF8 and Excel flags are set.
     */
    boolean isExcel97()
    {
        return (m_bBiff8 && m_bExcel);
    }


    Location location()
    {
        m_location.init(false);

        return m_location;
    }


    Rectangle emptyRect()
    {
        m_emptyRect.setBounds(0,0,0,0);

        return m_emptyRect;
    }


    void printBits(short k)
    {
        // k is widened to int, so a negative value prints 32 binary digits.
        Debug.actrace(Integer.toBinaryString(k));
    }


    ChartGraphicImpl            m_chartGraphic;
    PlotImpl                    m_plot;
    ChartImpl                   m_chart;
    PaletteImpl                 m_palette;
    boolean                     m_bExcel;
    boolean                     m_bBiff8;
    boolean                     m_bIsSheet;

    private DataLabelImpl	    m_dataLabel;
    private Location		    m_location;
    private Rectangle		    m_emptyRect;

    static public final int eRecF1OldReportChartLink = 0x7e39;

    static final byte[] EXCEL5CHARTBOF = {
        0x00, 0x06, 0x20, 0x00, 0x6b, 0x12, (byte)0xcc, 0x07 };
}
