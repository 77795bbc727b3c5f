/*
 * Adds 3-D geometry and selection to a chart series. Each series keeps one Solid per paint info,
 * one per data point by default, and init sizes that array before copying each data point's fill
 * and line style into its solid's PaintInfo. A GUI hit is matched by identity against the series'
 * solids, then against its visible data labels and their leader polylines. Geometry and view
 * queries are forwarded to the owning 3-D plot info.
 */
package com.f1j.chart.threed;

import com.f1j.chart.BackDrop;
import com.f1j.chart.DataPoint;
import com.f1j.chart.DataPointInfo;
import com.f1j.chart.Fill;
import com.f1j.chart.LineStyle;
import com.f1j.chart.Painter;
import com.f1j.chart.SelectionInfo;
import com.f1j.chart.Series;
import com.f1j.chart.Threed;
import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.DrawOrderElement;
import com.f1j.chart.threed.paint.PaintInfo;
import com.f1j.chart.threed.paint.Point;
import com.f1j.chart.threed.paint.Solid;
import com.f1j.impl.paint.AbstractBrush;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.util.Array;

abstract class SeriesInfo extends com.f1j.chart.SeriesInfo {

    /**
     * Resized by initSolids; slots below the previous size are not recreated, and only new slots
     * receive new solids.
     */
    private Array m_solids = new Array(Solid.class);

    SeriesInfo(Painter painter) {
        super(painter);
    }

    public com.f1j.chart.DataLabelInfo createDataPointLabelInfo(DataPointInfo dataPointInfo)
    {
        return new DataLabelInfo(m_painter, dataPointInfo);
    }

    public void init(Series series)
    {
        super.init(series);
        // Solids must exist before initPaintInfo, which reads each solid's PaintInfo.
        initSolids();
        initPaintInfo();
    }

    public void layout(DC dc3D)
    {
        // Layout is done by subclass overrides; this version only asserts.
        assert(false);
    }

    boolean checkGUISelection(SelectionInfo info, DrawOrderElement drawOrderElement)
    {
        // might be a solid hit
        int solidCount = getSolidCount();
        // Matched by object identity; a true result tells the plot the hit was handled and stops
        // its search over series.
        for (int i = 0; i < solidCount; i++)
            if (getSolid(i) == drawOrderElement)
            {
                checkSolidSelection(info, i);
                return true;
            }
        // data point labels
        if (checkGUISelectionDataLabels(info, drawOrderElement))
            return true;
        return false;
    }

    boolean checkGUISelectionDataLabels(SelectionInfo info, DrawOrderElement drawOrderElement)
    {
        // might be a data point label hit
        int size = getSize();
        // Only visible labels are tested: a hit on the label selects the label and its data point,
        // while a hit on its polyline selects the plot's data-label-lines info.
        for (int i = 0; i < size; i++)
        {
            DataLabelInfo pointLabelInfo3D = getPointLabelInfo3D(i);
            if (pointLabelInfo3D.isVisible())
            {
                if (pointLabelInfo3D == drawOrderElement)
                {
                    compareDataLabelGUISelection(info, pointLabelInfo3D); // sets new selectable and
                    // data point
                    return true;
                }
                else if (pointLabelInfo3D.m_polyline == drawOrderElement) // see if it's a polyline
                {
                    // select label data
                    info.setNewSelectable(getPlotInfo().m_dataLabelLinesInfo);
                    return true;
                }
            }
        }
        // wasn't data label/polyline

        return false;
    }

    void checkSolidSelection(SelectionInfo info, int index)
    {
        // NB: Won't clip to axis, etc., as for 2-D
        // temp!!! we're using the paint info, and we could deactivate the data point
        // there as well (i.e. the ground solid)
        compareGUISelection(info, getPointInfoForSolidSelection(index));
    }

    abstract Solid createSolid();

    int getElevation()
    {
        return getPlotInfo3D().getElevation();
    }

    Point getGlobalPoint()
    {
        return getPlotInfo3D().getGlobalPoint();
    }

    int getNumSolidsPerSeries()
    {
        // By default there is one solid per data point.
        return getSize();
    }

    PaintInfo getPaintInfo(int index)
    {
        return getSolid(index).getPaintInfo();
    }

    int getPaintInfoCount()
    {
        // Each solid owns one PaintInfo, so the two counts are always equal.
        return getSolidCount();
    }

    PlotInfo getPlotInfo3D()
    {
        return (PlotInfo)getPlotInfo();
    }

    DataPointInfo getPointInfoForPaintInfo(int index)
    {
        return getPointInfo(index);
    }

    DataPointInfo getPointInfoForSolidSelection(int index)
    {
        return getPointInfo(index);
    }

    DataLabelInfo getPointLabelInfo3D(int index)
    {
        return (DataLabelInfo)super.getPointLabelInfo(index);
    }

    int getRotation()
    {
        return getPlotInfo3D().getRotation();
    }

    short getRotationQuadrant(boolean bHorizontal)
    {
        return getPlotInfo3D().getRotationQuadrant(bHorizontal);
    }

    Solid getSolid(int index)
    {
        // Precondition index < solid count, checked only when assertions are enabled.
        assert(getSolidCount() > index);
        return (Solid)m_solids.getObject(index);
    }

    int getSolidCount()
    {
        return m_solids.getSize();
    }

    Threed getThreed()
    {
        return getPlot().getThreed();
    }

    Point getWorldMax()
    {
        return getPlotInfo3D().getWorldMax();
    }

    Point getWorldMin()
    {
        return getPlotInfo3D().getWorldMin();
    }

    void initPaintInfo()
    {
        // For each paint info, the data point's backdrop fill gives the brush, with the point's
        // auto palette color passed in as the color argument, and its line style gives the pen.
        int paintInfoCount = getPaintInfoCount();
        for (int i = 0; i < paintInfoCount; i++)
        {
            DataPoint dataPoint = getPointInfoForPaintInfo(i).m_dataPoint;
            BackDrop backDrop = dataPoint.getBackDrop();
            Fill fill = backDrop.getFill();
            LineStyle lineStyle = backDrop.getLineStyle();

            AbstractBrush brush = fill.getBrush(ColorImpl.createCompatiblePaletteColor(dataPoint
                .getAutoPaletteIndex()));

            boolean bInverted = dataPoint.doInvertNegative();

            // Multi-color handling is requested only for gradient or texture brushes on cylinder
            // series.
            boolean bMultiColorBrush = (brush.isGradient() || brush
                .isTexture())
                && m_series.isCylinder();

            PaintInfo paintInfo = getPaintInfo(i);
            paintInfo.setBrush(brush, bInverted, bMultiColorBrush, brush
                .getFillColor());
            paintInfo.setPen(lineStyle);
        }
    }

    void initSolids()
    {
        // called by init
        // expand or contract as necessary

        int newSize = getNumSolidsPerSeries();
        int currentSize = getSolidCount();

        // Nothing changes when the sizes match. When shrinking, the loop does not run; growing
        // from 3 to 5 creates new solids at indexes 3 and 4.
        if (currentSize != newSize)
        {

            m_solids.setSize(newSize, true); // grows or shrinks

            // fill in, if necessary
            for (int i = currentSize; i < newSize; i++)
            {
                Solid solid = createSolid();
                m_solids.setObject(i, solid);
            }
        }
    }

    boolean isUsePerspective()
    {
        return ((PlotInfo)getPlotInfo()).isUsePerspective();
    }
}
