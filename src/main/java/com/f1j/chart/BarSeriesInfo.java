/*
 * Lays out and paints one series of bars on an axis plot, keeping one Rectangle per data point in
 * m_bars. init sizes that array to the point count and creates or drops the series-line helper.
 * layout fills each rectangle from the plot values and axis mapping, records whether the bar runs
 * against its normal direction, sets the series-line segments and places the labels. draw, hit
 * testing, image maps and selection regions then read those rectangles, so init must run before
 * layout and layout before them; layout also trims bars against the rectangles of the previous
 * series in the group.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.util.Array;

class BarSeriesInfo extends AxisSeriesInfo {
    /**
     * Indexed by layout index; rewritten in place on every layout rather than reallocated.
     */
    private Array m_bars = new Array<>(Rectangle.class); // of Rectangle
    /**
     * Non-null exactly while series lines are in use; isSeriesLines tests for null, and draw and
     * layout skip series lines when it is null.
     */
    private LineArrayInfo m_seriesLinesInfo;

    public boolean isVertical() {
        // When vertical, the x axis gives the category position and the y axis the bar length;
        // otherwise the roles swap in layout.
        return (getPlotInfo().m_bVertical);
    }

    private BarDataPointInfo getBarPointInfo(int i) {
        return ((BarDataPointInfo) getPointInfo(i));
    }

    private BarDataLabelInfo getBarPointLabelInfo(int i) {
        return ((BarDataLabelInfo) getPointLabelInfo(i));
    }

    BarSeriesInfo(Painter painter) {
        super(painter);
    }

    @Override
    public boolean checkType(Series series) {
        short type = series.getType();
        // Accepts series whose type code is 0 or 4 only.
        return type == 0 || type == 4;
    }

    @Override
    public DataPointInfo createDataPointInfo() {
        return new BarDataPointInfo(this);
    }

    @Override
    public DataLabelInfo createDataPointLabelInfo(DataPointInfo dataPointInfo) {
        return new BarDataLabelInfo(m_painter, dataPointInfo);
    }

    @Override
    public void draw(DC dc) {
        boolean compatibleBarAsLine = m_series.getCompatibleBarAsLine();
        boolean vertical = isVertical();
        short seriesImageTileType = getPlot().getSeriesImageTileType();
        for (int i = 0; i < getSize(); i++) {
            Rectangle rect = getRect(i);
            DataPoint dataPoint = getDataPoint(i);

            selectBrush(dc, dataPoint);

            // layout has already collapsed these rectangles to one pixel across, so each bar is
            // filled as a thin line with no outline.
            if (compatibleBarAsLine) {
                // Draw bars with null lineformat.
                dc.setNullPen();
                m_painter.translateAndFillRect(dc, rect, false);
            } else {
                dc.setPen(dataPoint.getBackDrop().getLineStyle());

                // For tiled images the corners are passed from the bar's base toward its value
                // end, so the fill starts at the base. For example, a vertical bar not reversed
                // passes rect.bottom() as top and rect.y as bottom.
                if (seriesImageTileType != 0) {
                    // Set by the latest layout, so draw must follow layout.
                    boolean reverse = getBarPointInfo(i).m_bReverseLayout;

                    int left, top, right, bottom;
                    int imageWidth, imageHeight;

                    if (vertical) {
                        left    = rect.x;
                        top     = reverse ? rect.y : rect.bottom();
                        right   = rect.right();
                        bottom  = reverse ? rect.bottom() : rect.y;
                        imageWidth  = 1;
                        imageHeight = 0;
                    }
                    else {
                        left    = reverse ? rect.right() : rect.x;
                        top     = rect.y;
                        right   = reverse ? rect.x : rect.right();
                        bottom  = rect.bottom();
                        imageWidth  = 0;
                        imageHeight = 1;
                    }

                    m_painter.translateAndFillRect(dc, left, top, right, bottom, imageWidth, imageHeight, true);

                } else {
                    m_painter.translateAndFillRect(dc, rect, true);
                }
            }
        }
    }

    @Override
    public Polygon getImageMapPolygon(int i) {
        return getRect(i).createPolygon();
    }

    @Override
    public void init(Series series) {
        super.init(series);
        // One rectangle per data point; layout fills in the bounds.
        m_painter.initRects(m_bars, getSize());

        PlotGroup plotGroup = getPlotGroup();
        Line seriesLines = plotGroup.getSeriesLines();

        // Series lines join consecutive bars, so n bars need n-1 segments; for example, 5 bars
        // give 4 segments.
        if ((getSize() > 1) && seriesLines.isVisible() && plotGroup.usesSeriesLines()) {
            // We only have series lines if there is more than 1 value
            if (!isSeriesLines()) {
                m_seriesLinesInfo = new LineArrayInfo(m_painter,
                    1073741840, (short) 15, true, false);
            }

            // preInit takes the line format before init sizes the segment array.
            m_seriesLinesInfo.preInit(seriesLines);
            m_seriesLinesInfo.init(getSize() - 1);
        } else {
            if (isSeriesLines()) {
                // Clearing and nulling makes isSeriesLines false, so layout and drawSeriesLines
                // skip series lines.
                m_seriesLinesInfo.clear();
                m_seriesLinesInfo = null;
            }
        }
    }

    @Override
    public void layout(DC dc) {
        final AxisInfo xAxisInfo = getXAxisInfo();
        final AxisInfo yAxisInfo = getYAxisInfo();
        final PlotValues plotValues = getPlotValues();

        final PlotGroup plotGroup = getPlotGroup();
        final int numSeries = plotGroup.getPlottableSeriesCount();
        final int iSeriesPropLocal = m_series.getPlottablePlotGroupIndex();

        final boolean bBarAsLine = (m_series.getCompatibleBarAsLine());
        final boolean vertical = isVertical();
        final boolean bReversed = xAxisInfo.m_bReversed;
        final boolean bSeriesLines = isSeriesLines();
        final boolean bXValueScale = getChart().isXValueScale();

        // Gap ratios are stored as percentages; overlap is the total space between the bars of one
        // category, in bar widths.
        final double xGap = plotGroup.getXGapRatio()/100.0;
        final double barGap = plotGroup.getBarGapRatio()/100.0;
        final double overlap = (numSeries - 1)*barGap;

        // Get rect of prev series with same plotvalues index.
        BarSeriesInfo prevSeriesInfo = null;

        // A previous series is looked up only when the bar gap is not negative; with negative gaps
        // bars overlap on purpose and are not trimmed.
        if (iSeriesPropLocal > 0 && barGap >= 0.0) {
            // The index is a plottable index; it can be used on the full series list only when
            // every series in the group is plottable.
            Series prevSeries = (numSeries == plotGroup.getSeriesCount())
                ? plotGroup.getSeries(iSeriesPropLocal - 1)
                : plotGroup.getPlottableSeries(iSeriesPropLocal - 1);

            prevSeriesInfo = (BarSeriesInfo) (getPlotInfo().getSeriesInfo(prevSeries));
        }

        // Series lines: value point of the previous bar.
        int prevPoint = 0;

        // Layout the bars
        for (int i=0; i < getSize(); i++) {
            PlotValue pv = plotValues.getValue(i);

            // The extra value gives the bar's base and the y value its end; either may be the
            // larger pixel.
            int iBase = yAxisInfo.getPointOfValue(pv.getExtraValue(), false);
            int iPoint = yAxisInfo.getPointOfValue(pv.getYValue(), false);

            int x, y;
            int width, height;

            // On a value x scale each bar has the fixed width m_iX144, centered on its x position,
            // with no per-series offset and no trimming.
            if (bXValueScale) {
                int midPt = xAxisInfo.getPointOfValue(pv.getXValue(), false);

                int fixedWidth = m_painter.m_iX144;

                if (vertical) {
                    x = midPt - fixedWidth/2;
                    y = Math.min(iBase, iPoint);

                    width = fixedWidth;
                    height = Math.abs(iPoint - iBase);

                } else {
                    x = Math.min(iBase, iPoint);
                    y = midPt - fixedWidth/2;

                    width = Math.abs(iPoint - iBase);
                    height = fixedWidth;
                }
            } else {
                double dXVal = pv.getXValue();
                int iXPos = xAxisInfo.getPointOfDivision(dXVal);
                int iXLen = xAxisInfo.getLengthOfDivision(dXVal);

                // Worked example with 3 series, barGap 50% and xGap 150%: overlap is 1.0 and the
                // divisor is 5.5, so a 110-pixel division gives 20-pixel bars. iOffset for series
                // 1 is (110 - 80)/2 + 1*(20 + 10) = 45, for series 0 it is 15 and for series 2 it
                // is 75. This leaves 15 pixels on each side.
                double dOneBarRatio = iXLen / (numSeries + overlap + xGap);
                int iOffset = (int) ((iXLen - (dOneBarRatio * (numSeries + overlap)))/2 +
                    iSeriesPropLocal*(dOneBarRatio + dOneBarRatio*barGap));
                int iOneBarLen = (int) com.f1j.math.Math.roundUp(dOneBarRatio);

                Rectangle barRect = null;
                if (prevSeriesInfo != null) {
                    // The category is truncated to an int; -1 means the previous series has no
                    // point in this category.
                    int pointIndexOnPrevSeries = prevSeriesInfo.getLayoutIndexOfDataPointAtCategory((int) dXVal);
                    if (pointIndexOnPrevSeries != -1) {
                        barRect = prevSeriesInfo.getRect(pointIndexOnPrevSeries);
                    }
                }

                if (vertical) {
                    // On a reversed axis bars are placed leftward from the division start instead
                    // of rightward.
                    x = bReversed ? iXPos - iOffset - iOneBarLen : iXPos + iOffset;
                    y = Math.min(iBase, iPoint);
                    width = iOneBarLen;
                    height = Math.abs(iPoint - iBase);

                    // Trim this bar so that it does not cover the previous series' bar. For
                    // example, if the previous bar's right edge is 50 and x is 45, x moves to 50
                    // and the width shrinks by 5.
                    if (barRect != null) {
                        if (bReversed) {
                            int right = x + width;
                            int overlapSize = right - barRect.x;
                            if (overlapSize > 0) {
                                width -= overlapSize;
                            }
                        } else {
                            int overlapSize = barRect.right() - x;
                            if (overlapSize > 0) {
                                x += overlapSize;
                                width -= overlapSize;
                            }
                        }
                    }
                } else {
                    x = Math.min(iBase, iPoint);
                    // Horizontal bars are stacked from the division point upward unless the axis
                    // is reversed.
                    y = bReversed ? iXPos + iOffset : iXPos - iOffset - iOneBarLen;
                    width = Math.abs(iPoint - iBase);
                    height = iOneBarLen;

                    // The same trimming as the vertical case, applied along y.
                    if (barRect != null) {
                        if (bReversed) {
                            int overlapSize = barRect.bottom() - y;
                            if (overlapSize > 0) {
                                y += overlapSize;
                                height -= overlapSize;
                            }
                        } else {
                            int overlapSize = y + height - barRect.y;
                            if (overlapSize > 0) {
                                height -= overlapSize;
                            }
                        }
                    }
                }
            }

            Rectangle rect = getRect(i);
            rect.setBounds(x, y, width, height);

            // Bar-as-line keeps only a one-pixel strip through the bar's center across the
            // category direction.
            if (bBarAsLine) {
                if (vertical) {
                    rect.x = rect.midX();
                    rect.width = 1;
                } else {
                    rect.y = rect.midY();
                    rect.height = 1;
                }
            }

            // Create series lines
            if (bSeriesLines) {
                // Segment i-1 runs from the previous bar's edge that faces this bar, at its value
                // point, to this bar's facing edge at its value point; reversal swaps which edges
                // face each other.
                if (i > 0) {
                    if (vertical) {
                        Rectangle prevRect = getRect(i-1);
                        int prevX = bReversed ? prevRect.x : prevRect.right();
                        int iNewX = bReversed ? rect.right() : rect.x;
                        m_seriesLinesInfo.set(i-1, prevX, prevPoint, iNewX, iPoint);
                    } else {
                        Rectangle prevRect = getRect(i-1);
                        int prevY = bReversed ? prevRect.bottom() : prevRect.y;
                        int iNewY = bReversed ? rect.y : rect.bottom();
                        m_seriesLinesInfo.set(i-1, prevPoint, prevY, iPoint, iNewY);
                    }
                }

                // prevPoint is updated only while series lines are on, and it is read only from
                // the second bar onward.
                prevPoint = iPoint;
            }

            // Flags bars whose value pixel lies past the base in the growth direction; draw uses
            // this to flip the tile fill start.
            boolean bReverse = vertical ? (iPoint > iBase) : (iPoint < iBase);
            BarDataPointInfo barDataPointInfo = getBarPointInfo(i);
            barDataPointInfo.m_bReverseLayout = bReverse;

            // Layout labels
            BarDataLabelInfo labelInfo = getBarPointLabelInfo(i);
            // Labels use the final rectangle, after any bar-as-line collapse.
            labelInfo.layout(dc, rect, vertical);
        }
    }

    @Override
    void checkGUISelection(SelectionInfo selInfo) {
        for (int i = 0; i < getSize(); i++) {
            Rectangle rect = getRect(i);

            // The first bar in drawing order that contains the point wins.
            if (rect.contains(selInfo.m_x, selInfo.m_y)) {
                compareGUISelection(selInfo, getPointInfo(i));
                break;
            }
        }
    }

    @Override
    void drawSeriesLines(DC dc, SelectionInfo selInfo) {
        if (isPaintable() && isSeriesLines()) {
            // The clip is saved and restored around the drawing so the series lines' clipping does
            // not leak to later drawing.
            saveClip(dc);
            m_seriesLinesInfo.draw(dc, selInfo);
            restoreClip(dc);
        }
    }

    @Override
    protected int getErrorBarXPosition(AxisInfo xAxisInfo, PlotValue pv, int i) {
        Rectangle r = getRect(i);

        // A bit to the right/below the center point of the bar.
        return isVertical() ? r.midX() + 1 : r.midY() + 1;
    }

    private Rectangle getRect(int i) {
        return (Rectangle) m_bars.getObject(i);
    }

    private boolean isSeriesLines() {
        return m_seriesLinesInfo != null;
    }

    @Override
    public void getSelectionRgn(Rgn region) {
        // The selection marks go at the centers of all the bar rectangles.
        SelectionInfo.getSelRgn4RectsCenter(region, m_bars);
    }

    @Override
    public void getSelectionRgn4DataPoint(Rgn region, int layoutIndex) {
        SelectionInfo.getSelRgn4Rect(region, getRect(layoutIndex));
    }
}
