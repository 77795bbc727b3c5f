package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;

/**
 * The layout of the field buttons of a pivot chart. The page fields go to the top left of the
 * chart with the data fields under them, the row fields, which give the categories, to the bottom
 * left, and the column fields, which give the series, just above the legend. The buttons are
 * shapes on the chart's drawing and are drawn with it.
 */
class PivotGraphInfo
{
    private static final int kPage = 0;
    private static final int kRow = 1;
    private static final int kColumn = 2;
    private static final int kData = 3;

    private final Painter m_painter;
    private final PivotFieldsInfo[] m_areas = new PivotFieldsInfo[4];

    PivotGraphInfo(final Painter painter)
    {
        m_painter = painter;
        for (int i = 0; i < m_areas.length; i++)
            m_areas[i] = new PivotFieldsInfo(painter, i);
    }

    PivotFieldsInfo getPivotFieldsInfoForLegend()
    {
        return m_areas[kColumn];
    }

    /**
     * Asks the source for the current fields, then sizes and places the four rows.
     */
    void checkLayout(final DC dc)
    {
        final ChartImpl chart = (ChartImpl)m_painter.getChart();
        final PivotGraphSource source = chart.getPivotGraphSource();
        if (source != null)
            source.updateFields(chart.getPivotGraphImpl());
        for (int i = 0; i < m_areas.length; i++)
            m_areas[i].size(dc);

        final int left = m_painter.x + m_painter.m_iX72;
        final int top = m_painter.y + m_painter.m_iY72;
        m_areas[kPage].place(dc, left, top);
        m_areas[kData].place(dc, left, m_areas[kPage].bottom() + (m_areas[kPage].height > 0 ? m_painter.m_iY72 / 2 : 0));
        m_areas[kRow].place(dc, left, m_painter.bottom() - m_painter.m_iY72 - m_areas[kRow].height);

        final LegendInfo legend = m_painter.getLegendInfo();
        final PivotFieldsInfo column = m_areas[kColumn];
        column.place(dc, legend.x, legend.y - column.height);
        chart.getPivotGraphImpl().updateDrawing(chart.getDrawingImpl());
    }

    /**
     * The buttons draw themselves as shapes of the drawing; their rows have nothing to draw or hit.
     */
    void draw(final DC dc, final SelectionInfo selectionInfo)
    {
    }
}
