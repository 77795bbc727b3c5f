package com.f1j.ss.report;

import com.f1j.impl.paint.Polygon;

/**
 * A part of a band of the banding guide, as the outline it covers: the group item (a bar for the
 * group), the band item (the rows of the group's detail band) or the outline of both.
 */
class BandingGuideItem extends Polygon implements BandingGuideSelection
{
    private static final int kTextMargin = 2;

    private final BandingGuideBand m_band;

    BandingGuideItem(BandingGuideBand band)
    {
        m_band = band;
    }

    public ReportRange getReportRange()
    {
        return m_band.m_painter.getReportRange();
    }

    public BandingModel getBandingModel()
    {
        return m_band.getBandingModel();
    }

    public BandingModel.Group getBandingModelGroup()
    {
        return m_band.m_group;
    }

    /** A rectangle: top left, top right, bottom right, bottom left. */
    void layoutGroup(int x, int y, int width, int height)
    {
        npoints = 0;
        addPoint(x, y);
        addPoint(x + width, y);
        addPoint(x + width, y + height);
        addPoint(x, y + height);
    }

    /**
     * A rectangle whose right edge is given twice, so that points 0, 3 and 4 are its top left,
     * bottom right and bottom left corners.
     */
    void layoutDetail(int x, int y, int width, int height)
    {
        npoints = 0;
        addPoint(x, y);
        addPoint(x + width, y);
        addPoint(x + width, y);
        addPoint(x + width, y + height);
        addPoint(x, y + height);
    }

    void layoutEmpty()
    {
        npoints = 0;
    }

    boolean isPaintable()
    {
        return npoints > 0;
    }

    void paint(com.f1j.impl.drawing.paint.DC dc)
    {
        if (!isPaintable())
            return;
        dc.setPen(32768);
        dc.framePolygon(this);
    }

    /**
     * Writes the group's name at the top of the item.
     */
    void paintText(com.f1j.impl.drawing.paint.DC dc, boolean bGroup)
    {
        String text = m_band.getText();
        if (!isPaintable() || text == null || (!bGroup && !m_band.hasVisibleBand()))
            return;
        m_band.selectFont(dc);
        int x = xpoints[0] + kTextMargin;
        int y = ypoints[0] + dc.getTextAscent() + kTextMargin;
        dc.drawText(text.toCharArray(), 0, text.length(), x, y);
    }
}
