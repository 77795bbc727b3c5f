/*
 * Combines a main pie series with a companion PieBopPopExtraSeriesInfo so that drawing, layout,
 * selection and labels cover both as one series. Points are indexed as one combined range: the
 * main series' slices come first and the extra series' slices follow. During layout the main pie
 * is squared and sized, then the extra series is laid out, then two connector lines run from the
 * main pie's last slice toward the extra series' rectangle. init must run before layout, because
 * init creates or drops the connector-line holder that layoutSeriesLines and drawSeriesLines test.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.util.ObjectArray;

class PieBopPopSeriesInfo extends PieSeriesInfo
{

    PieBopPopSeriesInfo(Painter painter)
    {
        super(painter);
        // Built with this instance as its owner; every other method dereferences
        // m_extraSeriesInfo, so it must exist from construction on.
        m_extraSeriesInfo = new PieBopPopExtraSeriesInfo(painter, this);
    }

    public void add2PlotPaintRect(Rectangle rectangle)
    {
        // The plot paint rectangle is grown by the main series first, then by the extra series, so
        // it covers both.
        super.add2PlotPaintRect(rectangle);
        m_extraSeriesInfo.add2PlotPaintRect(rectangle);
    }

    public boolean checkType(Series series)
    {
        return series.getType() == 10;
    }

    /**
     * A label counts as matched in tip mode, when the selected item is either series' own data
     * label, or when it is the label of any point in the main or extra series. A match makes
     * datalabelinfo the new selectable; otherwise the plot info chooses the series-level label
     * selection.
     */
    public void compareDataLabelGUISelection(SelectionInfo selectioninfo, DataLabelInfo datalabelinfo)
    {
        boolean found = false;
        Object selectedItem = selectioninfo.getCurSelectedItem();
        if(!selectioninfo.isTipMode() && selectedItem != m_series.getDataLabel() && selectedItem != m_extraSeriesInfo.m_series.getDataLabel())
        {
            for(int i = 0; i < getSize(); i++)
                if(selectedItem == getDataPoint(i).getDataLabel())
                {
                    found = true;
                    break;
                }

            if(!found)
            {
                for(int j = 0; j < m_extraSeriesInfo.getSize(); j++)
                {
                    if(selectedItem != m_extraSeriesInfo.getDataPoint(j).getDataLabel())
                        continue;
                    found = true;
                    break;
                }

            }
        } else
        {
            found = true;
        }
        if(found)
            selectioninfo.setNewSelectable(datalabelinfo);
        else
            getPlotInfo().selectSeriesDataLabelInfo(selectioninfo, this);
    }

    /**
     * Same matching as for labels but against the series and data point objects themselves. When
     * datapointinfo is null, found stays false and the whole series becomes the selectable.
     */
    public void compareGUISelection(SelectionInfo selectioninfo, DataPointInfo datapointinfo)
    {
        boolean found = false;
        if(datapointinfo != null)
        {
            Object selectedItem = selectioninfo.getCurSelectedItem();
            if(!selectioninfo.isTipMode() && selectedItem != m_series && selectedItem != m_extraSeriesInfo.m_series)
            {
                for(int i = 0; i < getSize(); i++)
                    if(selectedItem == getDataPoint(i))
                    {
                        found = true;
                        break;
                    }

                if(!found)
                {
                    for(int j = 0; j < m_extraSeriesInfo.getSize(); j++)
                    {
                        if(selectedItem != m_extraSeriesInfo.getDataPoint(j))
                            continue;
                        found = true;
                        break;
                    }

                }
            } else
            {
                found = true;
            }
        }
        if(found)
            selectioninfo.setNewSelectable(datapointinfo);
        else
            selectioninfo.setNewSelectable(this);
    }

    public PieBopPopExtraSeriesInfo getExtraSeriesInfo()
    {
        return m_extraSeriesInfo;
    }

    public void draw(DC dc)
    {
        super.draw(dc);
        m_extraSeriesInfo.draw(dc);
    }

    /**
     * Image-map entries use the combined index, so the map has getPointCount() entries.
     */
    public DataPointInfo getImageMapPointInfo(int index)
    {
        return getPointInfoCombined(index);
    }

    /**
     * Indices at or past getSize() map into the extra series. Example: 4 main slices and 3 extra
     * slices give 7 polygons, and index 5 returns extra slice 5 - 4 = 1.
     */
    public Polygon getImageMapPolygon(int iIndex)
    {
        if(iIndex >= getSize())
            return m_extraSeriesInfo.getPieSlice(iIndex - getSize());
        else
            return getPieSlice(iIndex);
    }

    public int getImageMapPolygonCount()
    {
        return getPointCount();
    }

    public int getPointCount()
    {
        return getSize() + m_extraSeriesInfo.getSize();
    }

    public DataPointInfo getPointInfoCombined(int index)
    {
        if(index >= getSize())
            return m_extraSeriesInfo.getPointInfo(index - getSize());
        else
            return getPointInfo(index);
    }

    public DataLabelInfo getPointLabelInfo(int index)
    {
        // Returns null when the combined lookup yields no point info, instead of dereferencing it.
        DataPointInfo datapointinfo = getPointInfoCombined(index);
        return datapointinfo != null ? datapointinfo.m_dataLabelInfo : null;
    }

    /**
     * The main series region is always added. The extra series region goes into the same rgn only
     * when includeExtra is true; the no-argument overload passes true.
     */
    public void getSelectionRgn(Rgn rgn, boolean includeExtra)
    {
        super.getSelectionRgn(rgn);
        if(includeExtra)
            m_extraSeriesInfo.getSelectionRgn(rgn, false);
    }

    /**
     * Returns half the sweep of the main series' last point, or 0 when that point holds a
     * secondary value. Example: total 200 and last value 50 give a sweep of 90 and a result of 45.
     * A non-positive total gives 360 and a result of 180. The cast happens before the division, so
     * a sweep of 91.8 becomes 91 and then 45.
     */
    public int getStartAngleForLayout()
    {
        DataPoint datapoint = getMainExtraDataPoint();
        double sweep = 0.0D;
        if(!datapoint.isSecondaryValue())
        {
            double total = m_delegate.m_dAbsoluteSeriesYValueTotal;
            if(total > 0.0D)
                sweep = 360D * (datapoint.getYValueAbsolute() / total);
            else
                sweep = 360D;
        }
        return (int)sweep / 2;
    }

    /**
     * The count covers visible labels in both series and sizes the label array in
     * initSeriesDataLabelInfo, so the two must test visibility the same way.
     */
    int getVisibleDataLabelInfoCount()
    {
        int count = 0;
        int size = getSize();
        
        do
        {
            // Counts indices down from getSize()-1 to 0 and stops once size would go negative.
            if(size-- <= 0)
                break;
            if(getPointLabelInfo(size).isVisible())
                count++;
        } while(true);
        for(int extraSize = m_extraSeriesInfo.getSize(); extraSize-- > 0;)
            if(m_extraSeriesInfo.getPointLabelInfo(extraSize).isVisible())
                count++;

        return count;
    }

    public void init(Series series)
    {
        super.init(series);
        // The extra series is initialised from the same series object, with false as its second
        // argument.
        m_extraSeriesInfo.init(series, false);
        Line line = getPlotGroup().getSeriesLines();
        // Connector lines exist only while the plot group's series lines are visible. An existing
        // holder is reused, and init(2) provides the two lines that layoutSeriesLines fills at
        // indices 0 and 1.
        if(line.isVisible())
        {
            if(!isSeriesLines())
                m_seriesLinesInfo = new LineArrayInfo(m_painter, 1073741840, (short)15, true, false);
            m_seriesLinesInfo.preInit(line);
            m_seriesLinesInfo.init(2);
        } else
        if(isSeriesLines())
        {
            // Clearing and nulling the holder makes isSeriesLines false, so layout and drawing
            // skip the connectors.
            m_seriesLinesInfo.clear();
            m_seriesLinesInfo = null;
        }
    }

    public void layout(DC dc)
    {
        PlotInfo plotinfo = getPlotInfo();
        // Nothing is laid out when the plot has no area. The connector lines read both the main
        // and the extra rectangles, so they must be laid out after both pies.
        if(plotinfo.width > 0 && plotinfo.height > 0)
        {
            layoutMainPie(dc);
            m_extraSeriesInfo.layout(dc);
            layoutSeriesLines();
        }
    }

    void checkGUISelection(SelectionInfo selectioninfo)
    {
        super.checkGUISelection(selectioninfo);
        m_extraSeriesInfo.checkGUISelection(selectioninfo);
    }

    void checkGUISelectionDataLabels(SelectionInfo selectioninfo)
    {
        super.checkGUISelectionDataLabels(selectioninfo);
        m_extraSeriesInfo.checkGUISelectionDataLabels(selectioninfo);
    }

    void drawSeriesLines(DC dc, SelectionInfo selectioninfo)
    {
        if(!isPaintable() || !isSeriesLines())
            return;
        // The clip is saved and restored around the line drawing so that the clip change does not
        // leak into later painting.
        saveClip(dc);
        m_seriesLinesInfo.draw(dc, selectioninfo);
        restoreClip(dc);
    }

    void initSeriesDataLabelInfo(SeriesDataLabelInfo seriesdatalabelinfo)
    {
        ObjectArray objectarray = seriesdatalabelinfo.getLabelArray();
        // The array is sized to the visible count before filling. Main labels go first and extra
        // labels after, in the same order as the combined index, so slot ends exactly at the
        // count.
        objectarray.setSize(getVisibleDataLabelInfoCount(), true);
        int slot = 0;
        for(int j = 0; j < getSize(); j++)
        {
            DataLabelInfo datalabelinfo = getPointLabelInfo(j);
            if(datalabelinfo.isVisible())
                objectarray.setObject(slot++, datalabelinfo);
        }

        for(int j = 0, extraSize = m_extraSeriesInfo.getSize(); j < extraSize; j++)
        {
            DataLabelInfo datalabelinfo1 = m_extraSeriesInfo.getPointLabelInfo(j);
            if(datalabelinfo1.isVisible())
                objectarray.setObject(slot++, datalabelinfo1);
        }

    }

    private PieSeriesInfoDelegate getExtraDelegate()
    {
        return m_extraSeriesInfo.m_delegate;
    }

    // The last point of the main series stands for the whole extra (bar/pie) series
    private DataPoint getMainExtraDataPoint()
    {
        return m_series.getDataPoint(m_series.getDataPointCount() - 1);
    }

    private boolean isSeriesLines()
    {
        return m_seriesLinesInfo != null;
    }

    /**
     * Sizes labels, asks the pie plot delegate for this series' tile in m_delegate.m_rect, then
     * squares that rectangle to its shorter side. A size percent above 100 shrinks the side.
     * Example: a 400x300 tile at 150 percent gives side 300*100/150 = 200, and y moves by
     * -(200-300)/2 = +50, giving 200x200.
     */
    private void layoutMainPie(DC dc)
    {
        m_delegate.sizeLabels(dc);
        PiePlotInfoDelegate pieplotinfodelegate = getPiePlotInfoDelegate();
        pieplotinfodelegate.getTile(m_delegate, dc);
        Rectangle rectangle = m_delegate.m_rect;
        int sizePercent = getPlotGroup().getBOPPOPSizePercent();
        boolean wide = rectangle.height < rectangle.width;
        int side = wide ? rectangle.height : rectangle.width;
        if(sizePercent > 100)
            side = (side * 100) / sizePercent;
        // Make the main pie square, centred along the longer edge
        if(wide)
            rectangle.setBounds(rectangle.x, rectangle.y - (side - rectangle.height) / 2, side, side);
        else
            rectangle.setBounds(rectangle.x - (side - rectangle.width) / 2, rectangle.y, side, side);
        layoutSlices(dc, true);
        // When the extra series has a positive total, the last main slice's label is laid out
        // again with 0.0 as the last argument.
        if(getExtraDelegate().m_dAbsoluteSeriesYValueTotal > 0.0D)
        {
            PieSlice pieslice = getPieSlice(getSize() - 1);
            layoutLabel(dc, getPiePointLabelInfo(getSize() - 1), pieslice, 0.0D);
        }
    }

    /**
     * Fills the two connector lines, top at index 0 and bottom at index 1. Real lines are computed
     * only when the extra total is positive and the last main slice sticks out past the left or
     * right edge of the extra rectangle. Otherwise both lines collapse to zero length at the main
     * pie's centre.
     */
    private void layoutSeriesLines()
    {
        if(isSeriesLines())
        {
            Rectangle rectangle = m_delegate.m_rect;
            PieSlice pieslice = getPieSlice(getSize() - 1);
            PieSeriesInfoDelegate pieseriesinfodelegate = getExtraDelegate();
            if(getExtraDelegate().m_dAbsoluteSeriesYValueTotal > 0.0D && (pieslice.getBounds().x < pieseriesinfodelegate.m_rect.x || pieslice.getBounds().right() > pieseriesinfodelegate.m_rect.right()))
            {
                // Four points are borrowed from the painter's shared pool and handed back together
                // by releaseGlobalPoints(4); the collapse branch borrows none.
                Point topStart = m_painter.getGlobalPoint();
                Point topEnd = m_painter.getGlobalPoint();
                Point bottomStart = m_painter.getGlobalPoint();
                Point bottomEnd = m_painter.getGlobalPoint();
                // Default starts are polygon vertex 1 and the last vertex of the slice, while
                // vertex 0 serves as the tip for the tangent calculations.
                int firstX = pieslice.xpoints[1];
                int lastX = pieslice.xpoints[pieslice.npoints - 1];
                int firstY = pieslice.ypoints[1];
                int lastY = pieslice.ypoints[pieslice.npoints - 1];
                boolean leftOfExtra = pieslice.getBounds().x < pieseriesinfodelegate.m_rect.x;
                topStart.x = firstX;
                bottomStart.x = lastX;
                topStart.y = firstY;
                bottomStart.y = lastY;
                // When isBarOfPie() is true, the ends sit on the near vertical edge of the extra
                // rectangle, top and bottom. Otherwise the top end starts at the extra rectangle's
                // centre.
                topEnd.x = bottomEnd.x = isBarOfPie() ? (leftOfExtra ? pieseriesinfodelegate.m_rect.x : pieseriesinfodelegate.m_rect.right()) : pieseriesinfodelegate.m_rect.midX();
                topEnd.y = isBarOfPie() ? pieseriesinfodelegate.m_rect.y : pieseriesinfodelegate.m_rect.midY();
                bottomEnd.y = pieseriesinfodelegate.m_rect.bottom();
                PieBopPopExtraSeriesInfo pieboppopextraseriesinfo = getExtraSeriesInfo();
                int explosion = pieboppopextraseriesinfo.getPlot().getExplosionForLayout();
                int tipX = pieslice.xpoints[0];
                int tipY = pieslice.ypoints[0];
                // The radius shrinks with explosion. Example: half-width 100 and explosion 25 give
                // 100 - 2500/125 = 80.
                int radius = explosion <= 0 ? rectangle.halfWidth() : rectangle.halfWidth() - (explosion * rectangle.halfWidth()) / (explosion + 100);
                if(isBarOfPie())
                {
                    // When the slice tip falls horizontally inside the extra rectangle, no clean
                    // line exists, so both lines collapse to the main pie's centre.
                    if(pieslice.xpoints[0] >= pieseriesinfodelegate.m_rect.x && pieslice.xpoints[0] <= pieseriesinfodelegate.m_rect.right())
                    {
                        bottomEnd.x = topEnd.x = bottomStart.x = topStart.x = rectangle.midX();
                        bottomEnd.y = topEnd.y = bottomStart.y = topStart.y = rectangle.midY();
                    } else
                    {
                        PolarInfo.getTangentLineBetween2Circles(tipX, tipY, topEnd.x, topEnd.y, radius, 0, leftOfExtra, topStart, topEnd);
                        PolarInfo.getTangentLineBetween2Circles(tipX, tipY, bottomEnd.x, bottomEnd.y, radius, 0, !leftOfExtra, bottomStart, bottomEnd);
                        // If either tangent start lands outside the slice bounds, the starts fall
                        // back to the slice's edge vertices. The tangent ends are kept.
                        if(!pieslice.getBounds().contains(topStart.x, topStart.y) || !pieslice.getBounds().contains(bottomStart.x, bottomStart.y))
                        {
                            topStart.x = firstX;
                            bottomStart.x = lastX;
                            topStart.y = firstY;
                            bottomStart.y = lastY;
                        }
                    }
                } else
                {
                    int centerX = pieseriesinfodelegate.m_rect.midX();
                    int centerY = pieseriesinfodelegate.m_rect.midY();
                    int extraRadius = explosion <= 0 ? pieseriesinfodelegate.m_rect.halfWidth() : pieseriesinfodelegate.m_rect.halfWidth() - (explosion * pieseriesinfodelegate.m_rect.halfWidth()) / (explosion + 100);
                    // When the slice reaches past the extra pie's right edge, tangents run from
                    // the slice edge vertices as zero-radius points. Otherwise they run from the
                    // tip circle, with the same edge-vertex fallback redone against the extra
                    // circle.
                    if(pieslice.getBounds().right() > pieseriesinfodelegate.m_rect.right())
                    {
                        PolarInfo.getTangentLineBetween2Circles(topStart.x, topStart.y, centerX, centerY, 0, extraRadius, leftOfExtra, topStart, topEnd);
                        PolarInfo.getTangentLineBetween2Circles(bottomStart.x, bottomStart.y, centerX, centerY, 0, extraRadius, !leftOfExtra, bottomStart, bottomEnd);
                    } else
                    {
                        PolarInfo.getTangentLineBetween2Circles(tipX, tipY, centerX, centerY, radius, extraRadius, leftOfExtra, topStart, topEnd);
                        PolarInfo.getTangentLineBetween2Circles(tipX, tipY, centerX, centerY, radius, extraRadius, !leftOfExtra, bottomStart, bottomEnd);
                        if(!pieslice.getBounds().contains(topStart.x, topStart.y) || !pieslice.getBounds().contains(bottomStart.x, bottomStart.y))
                        {
                            topStart.x = firstX;
                            bottomStart.x = lastX;
                            topStart.y = firstY;
                            bottomStart.y = lastY;
                            PolarInfo.getTangentLineBetween2Circles(topStart.x, topStart.y, centerX, centerY, 0, extraRadius, leftOfExtra, topStart, topEnd);
                            PolarInfo.getTangentLineBetween2Circles(bottomStart.x, bottomStart.y, centerX, centerY, 0, extraRadius, !leftOfExtra, bottomStart, bottomEnd);
                        }
                    }
                    // Each line end is located by angle on the extra pie. Walking its slices from
                    // the extra start angle finds which slice holds each end, and for exploded
                    // slices the line is re-aimed at that slice's own tip.
                    if(getPlot().isAnyExploded())
                    {
                        // Re-aim the line ends at the exploded slices of the extra pie they fall on
                        double topAngle = PolarInfo.getAngle(topEnd.x, topEnd.y, centerX, centerY) + 360D;
                        double bottomAngle = PolarInfo.getAngle(bottomEnd.x, bottomEnd.y, centerX, centerY);
                        double sweep = 0.0D;
                        double startAngle = pieboppopextraseriesinfo.getStartAngleForLayout();
                        double angle = startAngle;
                        PlotValues plotvalues = pieboppopextraseriesinfo.getPlotValues(false);
                        for(int index = 0; index < pieboppopextraseriesinfo.getSize(); index++)
                        {
                            // Sweeps use the extra series' absolute total, so they add up to 360
                            // across its slices.
                            sweep = 360D * (plotvalues.getValue(index).getYValue() / pieseriesinfodelegate.m_dAbsoluteSeriesYValueTotal);
                            double sliceStart = angle;
                            double sliceEnd = angle + sweep;
                            if(sliceStart >= 360D)
                            {
                                sliceStart %= 360D;
                                sliceEnd %= 360D;
                            }
                            // Ranges that cross 0 degrees are shifted down. Example: start 350
                            // with a sweep of 30 gives end 380, which becomes start -10 and end
                            // 20.
                            if(sliceEnd >= 360D)
                            {
                                sliceStart -= 360D;
                                sliceEnd %= 360D;
                            }
                            // Re-aiming applies when the whole plot or this single extra point has
                            // a positive explosion.
                            if(explosion > 0 || pieboppopextraseriesinfo.getDataPoint(index).getExplosionForLayout() > 0)
                            {
                                boolean topHit = false;
                                if(topAngle >= sliceStart && topAngle <= sliceEnd)
                                {
                                    PieSlice topSlice = pieboppopextraseriesinfo.getPieSlice(index);
                                    PolarInfo.getTangentLineBetween2Circles(topStart.x, topStart.y, topSlice.xpoints[0], topSlice.ypoints[0], 0, extraRadius, leftOfExtra, topStart, topEnd);
                                    topHit = true;
                                    // If the re-aimed end misses the slice's bounds, it snaps to
                                    // the slice's edge vertex on the side facing the main pie.
                                    if(!topSlice.getBounds().contains(topEnd.x, topEnd.y))
                                    {
                                        topEnd.x = leftOfExtra ? topSlice.xpoints[1] : topSlice.xpoints[topSlice.npoints - 1];
                                        topEnd.y = leftOfExtra ? topSlice.ypoints[1] : topSlice.ypoints[topSlice.npoints - 1];
                                    }
                                }
                                if(bottomAngle >= sliceStart && bottomAngle <= sliceEnd)
                                {
                                    PieSlice bottomSlice = pieboppopextraseriesinfo.getPieSlice(index);
                                    PolarInfo.getTangentLineBetween2Circles(bottomStart.x, bottomStart.y, bottomSlice.xpoints[0], bottomSlice.ypoints[0], 0, extraRadius, !leftOfExtra, bottomStart, bottomEnd);
                                    if(!bottomSlice.getBounds().contains(bottomEnd.x, bottomEnd.y))
                                    {
                                        // The bottom end's vertex choice also depends on whether
                                        // the top end was re-aimed onto an exploded slice in this
                                        // same pass.
                                        bottomEnd.x = leftOfExtra && !topHit ? bottomSlice.xpoints[bottomSlice.npoints - 1] : bottomSlice.xpoints[1];
                                        bottomEnd.y = leftOfExtra && !topHit ? bottomSlice.ypoints[bottomSlice.npoints - 1] : bottomSlice.ypoints[1];
                                    }
                                }
                            }
                            angle += sweep;
                        }

                    }
                }
                m_seriesLinesInfo.set(0, topStart.x, topStart.y, topEnd.x, topEnd.y);
                m_seriesLinesInfo.set(1, bottomStart.x, bottomStart.y, bottomEnd.x, bottomEnd.y);
                m_painter.releaseGlobalPoints(4);
            } else
            {
                int midX = rectangle.midX();
                int midY = rectangle.midY();
                m_seriesLinesInfo.set(0, midX, midY, midX, midY);
                m_seriesLinesInfo.set(1, midX, midY, midX, midY);
            }
        }
    }

    public Draggable createSelectionDraggable(Mouser mouser, DataPointInfo datapointinfo)
    {
        return super.createSelectionDraggable(mouser, datapointinfo);
    }

    public void getSelectionRgn(Rgn rgn)
    {
        getSelectionRgn(rgn, true);
    }

    public void getSelectionRgn4DataPoint(Rgn rgn, int dataPointIdx)
    {
        // The index is passed unchanged to the base class, without the combined-index mapping used
        // by the image-map methods.
        super.getSelectionRgn4DataPoint(rgn, dataPointIdx);

    }

    public boolean isDataPointSelectionDraggable()
    {
        return super.isDataPointSelectionDraggable();
    }

    /**
     * Companion series info created in the constructor and never replaced; it owns the extra
     * series' slices, labels and rectangle.
     */
    private PieBopPopExtraSeriesInfo m_extraSeriesInfo;
    /**
     * Null while series lines are hidden; isSeriesLines tests this field.
     */
    private LineArrayInfo m_seriesLinesInfo;
}
