/*
 * Handles non-3D plots of chart types 6, 7 and 10, and creates a matching series info for each
 * type. Layout first tiles the plot through the delegate, then updates the plot coordinates, and
 * lays out the series only when the delegate reports that it is paintable. Drawing goes backdrop,
 * series lines, series, label lines, then labels, so labels land on top. For type 10 the label
 * pass also draws, or checks for selection, the labels of each series' extra series.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;

/**
 * A helper class for the Painter class that implements the PlotInfo base class for "pie" category plots.
 */
class PiePlotInfo extends PlotInfo
{
    PiePlotInfoDelegate m_delegate;

    PiePlotInfo(Painter cp)
    {
        super(cp);
        // Delegates.
        m_delegate = new PiePlotInfoDelegate(this);
    }

    // //////////////////////////////////////////////////////////////
    // overridden code
    // //////////////////////////////////////////////////////////////
    @Override
    public boolean checkType(short nType)
    {
        // Three-dimensional plots are always refused, whatever the type.
        return (nType == 6 || nType == 7 || nType == 10) && !do3Dimensional();
    }

    @Override
    public SeriesInfo createSeriesInfo(short nType)
    {
        switch (nType)
        {
            case 6:
                return new PieSeriesInfo(m_painter);
            case 7:
                return new DoughnutSeriesInfo(m_painter);
            case 10:
                return new PieBopPopSeriesInfo(m_painter);
            default:
                // Callers must pass a type that checkType accepts; anything else returns null, and
                // the assert fires only when assertions are enabled.
                assert (false);
                return null;
        }
    }

    @Override
    public void drawElements(final DC dc, final SelectionInfo selectionInfo)
    {
        // A null dc marks a selection pass: the backdrop is skipped, but the other steps still run
        // with the null dc.
        if (dc != null)
        {
            drawBackDrop(dc );
        }

        drawSeriesLines( dc, selectionInfo );
        drawSeries( dc, selectionInfo );
        drawDataLabelLines( dc, selectionInfo );
        drawDataPointLabels( dc, selectionInfo );
    }

    @Override
    public void init()
    {
        super.init();
        m_delegate.init();
    }

    @Override
    public boolean isPaintable()
    {
        return m_delegate.isPaintable();
    }

    // layout related
    @Override
    public void layout(final DC dc1)
    {
         m_delegate.tile();
        updatePlotCoordinates(dc1);

        if (isPaintable())
        {
            layoutSeries(dc1);
        }
    }

    @Override
    public void preLayoutAutoLast(final DC dc)
    {
        m_delegate.preLayoutAutoLast( );
    }

    // computing data ranges
    @Override
    public int getSize()
    {
        int nSize = super.getSize();

        // When the delegate forbids multiple pies, only the first series counts, which also limits
        // the loops that use getSize.
        if (m_delegate.allowsMultiplePies() == false && nSize >= 2)
            return 1;
        else
            return nSize;
    }

    @Override
    protected void addChildren2ImageMap(DC dc)
    {
        for (int i = 0; i < getSize(); i++)
        {
            PieSeriesInfoDelegate pieDelegate = getSeriesInfo( i).getPieDelegate();

            // Adds one pie element per series, holding its index, centre and axis radii, before
            // the base class adds its own children.
            com.f1j.impl.paint.ImageMapElement elemPie = dc.getImageMap().addChild(ImageMapElement.ePieElement );
            elemPie.setIndexAttribute( i );
            elemPie.addCoordinates( pieDelegate.m_centerX, pieDelegate.m_centerY, "center", true );
            elemPie.addCoordinates( pieDelegate.m_majorAxis, pieDelegate.m_minorAxis, "radius", false );
        }
        super.addChildren2ImageMap( dc );
    }


    @Override
    protected void drawDataPointLabels(final DC dc, final SelectionInfo selectionInfo)
    {
        // The base class handles the main labels first, so the extra series' labels are drawn over
        // them.
        super.drawDataPointLabels( dc, selectionInfo );
        if (isBopPop())
        {
            PieBopPopSeriesInfo seriesInfo;
            // A selection pass: API selection is checked directly, while GUI selection is tested
            // per extra series and only where that series is paintable.
            if (dc == null)
            { // draw the selected label on the top
                if (selectionInfo.isAPIMode())
                { // API selection handles this
                    checkDataPointLabelsSelectionAPI( selectionInfo);
                }
                else
                { // check GUI selection
                    int count = getSize();
                    for (int i = 0; i < count; i++)
                    {
                        seriesInfo = (PieBopPopSeriesInfo) getSeriesInfo( i);
                        PieBopPopExtraSeriesInfo extraSeriesInfo = seriesInfo.getExtraSeriesInfo();

                        if (extraSeriesInfo.isPaintable())
                        {
                            extraSeriesInfo.checkGUISelectionDataLabels( selectionInfo);
                        }
                    }
                }
            }
            else
            {
                int count = getSize();
                for (int i = 0; i < count; i++)
                {
                    seriesInfo = (PieBopPopSeriesInfo) getSeriesInfo( i);
                    PieBopPopExtraSeriesInfo extraSeriesInfo = seriesInfo.getExtraSeriesInfo();
                    int labelCount = extraSeriesInfo.getSize();
                    for (int j = 0; j < labelCount; j++)
                    {
                        // draw the labels of the extra series
                        extraSeriesInfo.getPointLabelInfo( j).draw( dc);
                    }
                }
            }
        }
    }

    private boolean isBopPop(){
        int type = getChartType();
        return ( type == 10);
    }

}
