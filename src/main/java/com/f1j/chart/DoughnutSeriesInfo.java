/*
 * Lays out, draws and selects one ring of a doughnut chart, reusing the pie slice code of
 * PieSeriesInfo. layout computes a ring width from the single pie tile, the plot explosion and the
 * group's doughnut percent, and splits it equally among the series infos. wedge then insets each
 * ring according to its layout index and appends an inner arc, so each slice becomes a ring
 * segment. draw fills those polygons with each point's pen and brush, and the selection regions
 * are built from the same polygons.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;

class DoughnutSeriesInfo extends PieSeriesInfo
{
    //===============================================================
    // Instance variables:

    private int m_dRingWidth;

    //===============================================================
    DoughnutSeriesInfo(final Painter painter)
    {
        super(painter);
    }

    //===============================================================
    @Override
    public boolean checkType(final Series series)
    {
        return series.getType() == 7;
    }

    //===============================================================
    @Override
    public void draw(final DC dc)
    {
        final int nPointInfo = getSize();
        for (int i = 0; i < nPointInfo; ++i)
        {
            final DataPoint point = getDataPoint(i);
            final BackDrop backDrop = point.getBackDrop();
            point.getBackDrop();

            // Each slice uses its point's backdrop line style as the pen, and selectBrush then
            // sets the fill.
            dc.setPen(backDrop.getLineStyle());
            selectBrush(dc, point);
            final Polygon pieSlice = getPieSlice(i);
            Painter.translateAndFillPolygon(dc, pieSlice);
        }
    }

    //===============================================================
    @Override
    public void layout(final DC dc)
    {
        final Plot plot = getPlot();
        final PlotGroup plotGroup = getPlotGroup();
        final PiePlotInfoDelegate info = getPiePlotInfoDelegate();

        // Fills m_delegate with the single tile; the outermost ring spans its rectangle.
        info.getSingleTile(m_delegate);

        // start from the outer most donut
        Rectangle rect = m_delegate.m_rect;
        // Example: a half width of 100 with explosion 25 keeps 100 - 2500/125 = 80 for the radius.
        final int explosion = plot.getExplosionForLayout();
        int dEdge = rect.halfWidth();
        // Shrink the radius to leave room for the explosion.
        dEdge -= (explosion * rect.halfWidth()) / (explosion+100);

        // Apply Dountnut% to get the area that is de facto doughnut area.
        int dDonutArea = dEdge;
        // Example: a radius of 80 with a doughnut percent of 50 leaves 40 for all rings together,
        // so 2 series get rings 20 wide; integer division drops any remainder.
        dDonutArea -= (dDonutArea * plotGroup.getDoughnutPercent()) / 100;

        // The ring should equally fill up the doughnut area.
        m_dRingWidth = dDonutArea / info.getSeriesInfoCount();

        layoutSlices(dc, true);
    }

    //===============================================================
    @Override
    void layoutLabel(final DC dc, final PieDataLabelInfo label, final PieSlice pieSlice, final double dAngle)
    {
        // The doughnut label is placed from the slice alone, and dAngle is not used.
        label.layout4Doughnut(dc, pieSlice);
    }

    //===============================================================
    @Override
    void wedge(final PieSlice pieSlice, final int iPlotExplosion, final int iPointExplosion, final int iMaxExplosionOnPlot)
    {
        final boolean bLastRing = isLastLayoutIndex();

        // Inset is (series count - (layout index + 1)) * ring width, so the last layout index
        // gets 0. Example: 3 series, width 40, layout index 0 gives 80.
        final int iInitialInsetAmount = getPiePlotInfoDelegate().getSeriesInfoCount() * m_dRingWidth -
        (getLayoutIndex() + 1) * m_dRingWidth;

        // The base pie wedge runs with this ring's inset, and this method then appends inner-edge
        // points to the same polygon.
        super.wedge(pieSlice, iPlotExplosion, iPointExplosion, iInitialInsetAmount, 0, bLastRing, false);

        final Rectangle rect = pieSlice.m_rect;
        final int dWidth  = rect.halfWidth();
        final int cx      = rect.midX();
        final int cy      = rect.midY();
        // The angle step between inner-edge points is 12 minus a tenth of the half width, kept
        // within 3 to 12. Example: a half width of 50 gives 7, and 150 gives 3.
        final int nPixels = Math.max(3, Math.min(12, 12 - dWidth/10));

        int dEdge = rect.halfWidth();
        // The inner edge lies one ring width inside the slice's half width.
        dEdge -= m_dRingWidth;

        double dStartAngle = pieSlice.m_dStartAngle;
        final double dAngle = pieSlice.m_dAngle;
        double dRadAngle   = dStartAngle + dAngle;

        // Walk the inner edge back to the start angle; the last point is clamped to it.
        int i = 0;
        while (true)
        {
            final double dCurAngle = dRadAngle - i;
            final double dPointAngle = Math.max(dCurAngle, dStartAngle);

            int x = (int)(cx + dEdge * com.f1j.math.Math.cos(dPointAngle) + 0.5);
            int y = (int)(cy + dEdge * com.f1j.math.Math.sin(dPointAngle) + 0.5);

            pieSlice.addPoint(x, y);

            // The test comes after the point is added, so the start-angle point is always
            // included. Example: start 0, angle 20 and step 7 add points at 20, 13, 6 and then 0
            // (clamped from -1) before the loop returns.
            if (dCurAngle <= dStartAngle) return;

            i += nPixels;
        }
    }

    //===============================================================
    @Override
    public void getSelectionRgn(final Rgn selectionRgn)
    {
        // The series region is built from the middle of each slice, from the last slice back to
        // the first.
        int i = getSize();

        while (i-- > 0)
        {
            SelectionInfo.getSelRgn4MidDoughnutSlice(selectionRgn, getPieSlice(i));
        }
    }

    //===============================================================
    @Override
    public void getSelectionRgn4DataPoint(final Rgn selectionRgn, final int nPoint)
    {
        // The first and last vertices and the two around npoints / 2 serve as the corners of the
        // ring segment.
        final Polygon pieSlice = getPieSlice(nPoint);

        // Add 4 corners
        SelectionInfo.addSelRgn(selectionRgn, pieSlice.xpoints[0], pieSlice.ypoints[0]);
        SelectionInfo.addSelRgn(selectionRgn, pieSlice.xpoints[pieSlice.npoints - 1], pieSlice.ypoints[pieSlice.npoints - 1]);
        SelectionInfo.addSelRgn(selectionRgn, pieSlice.xpoints[pieSlice.npoints/2], pieSlice.ypoints[pieSlice.npoints/2]);
        SelectionInfo.addSelRgn(selectionRgn, pieSlice.xpoints[pieSlice.npoints/2 - 1], pieSlice.ypoints[pieSlice.npoints/2 - 1]);

        // Middle slice
        SelectionInfo.getSelRgn4MidDoughnutSlice(selectionRgn, pieSlice);
    }

    //===============================================================
    @Override
    public boolean isDataPointSelectionDraggable()
    {
        return isLastLayoutIndex();
    }

} // DoughnutSeriesInfo
