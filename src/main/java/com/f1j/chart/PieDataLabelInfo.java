package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Polyline;
import com.f1j.impl.paint.Rectangle;

/**
 * DataLabelInfo subclass for {@code pie}, {@code doughnut}, and {@code pie-of-pie} chart types.
 */
public class PieDataLabelInfo extends DataLabelInfo {

    private PieDataLabelInfoDelegate m_delegate;

    /**
     * Set only by layout4Pie and layout4BarOfPie; reset and the line layouts reuse these values,
     * so one of those layouts must run first.
     */
    int m_iPointX; // x of the point the label line attaches to
    int m_iPointY; // y of the point the label line attaches to

    /**
     * Set by layout4BarOfPie before it lays out the line, and nothing here clears it, so layoutLine
     * and layout4PieBestFit take the bar-of-pie path from its first layout on.
     */
    boolean m_bIsBarOfPie;

    // ///////////////////////////////////////////////////////////
    // //////// Constructors //////////////
    // ///////////////////////////////////////////////////////////
    /**
     * Constructs a new {@code PieDataLabelInfo} object.
     *
     * @param painter
     * @param dataPointInfo
     */
    public PieDataLabelInfo(  final Painter painter,
                              final DataPointInfo dataPointInfo )
    {
        super( painter, dataPointInfo );
        m_bIsBarOfPie = false;

        // Delegates.
        m_delegate = new PieDataLabelInfoDelegate( this );
    }

    // ///////////////////////////////////////////////////////////
    // //////// Methods//////////////
    // ///////////////////////////////////////////////////////////
    /**
     * Returns the angle the label was laid out at.
     *
     * @return Returns the angle the label was laid out at.
     */
    @Override
    public double getAngle()
    {
        return m_delegate.m_dAngle;
    }

    /**
     * Offsets the start for the bar-of-pie data labels
     *
     * @param dc
     * @return int
     */
    public int getOffset(final DC dc)
    {
        // Zero unless the plot group is type 10 and reports isBOPPOPTypeBar. A text height below
        // m_iX144 + m_iX36 is replaced by m_iX72.
        int iResult = 0;
        if (isBopPopTypeBar()) {
            m_painter.selectFontForLayout(dc, getLabel());
            iResult = dc.getTextHeight();
            if (iResult < (m_painter.m_iX144 + m_painter.m_iX36)) {
                iResult = m_painter.m_iX72;
            }
        }
        return iResult;
    }

    // ///////////////////////////////////////////////////////////
    // //////// DataLabelInfo Overriden Methods ////////
    // ///////////////////////////////////////////////////////////

    @Override
    public int getPointX()
    {
        return m_iPointX;
    }

    @Override
    public int getPointY()
    {
        return m_iPointY;
    }


    @Override
    public void model2ViewXYOffset(final Location location)
    {
        final Rectangle rect = getSeriesRect();
        // The series rectangle's center is the polar origin, and its width scales the radial
        // offset, which is stored in thousandths of that width.
        m_delegate.model2ViewXYOffset( location, rect.midX(), rect.midY(), rect.width );
    }


    @Override
    public void view2ModelXYOffset(final Location location)
    {
        final Rectangle rect = getSeriesRect();
        m_delegate.view2ModelXYOffset( location, rect.midX(), rect.midY(), rect.width );
    }


    @Override
    public boolean doInvalidateAfterOnScreenDrag()
    {
        return true;
    }

    // ///////////////////////////////////////////////////////////
    // //////// PieDataLabelInfo public Methods ////////
    // ///////////////////////////////////////////////////////////
    /**
     * Lays out the label for best fit.
     *
     * @param rect
     * @param bIsRight
     */
    @Override
    public void layout4PieBestFit(final Rectangle rect, boolean bIsRight)
    {
        // in bar of pie or pie/doughnut of pie position along the ellipse
        if (!m_bIsBarOfPie) {
            // on the ellipse
            // use the angle to determine the position
            int iMajorAxis = (rect.halfWidth() + (rect.width / 15));
            // The radius is widened by a fifteenth of the width, e.g. width 300 gives 150 + 20 =
            // 170. Adding 0.5 before the cast rounds non-negative results to the nearest pixel.
            x = (int)(rect.midX() + PolarInfo.getAdjacent( iMajorAxis, m_delegate.m_dAngle ) + 0.5);
            // Subtracting half the height puts the label's middle, not its top, at the ellipse
            // point.
            y = (int)(rect.midY() + PolarInfo.getOpposite( iMajorAxis, m_delegate.m_dAngle ) + 0.5) - halfHeight();
            // On the left side the label's right edge, not its left, meets the point.
            if (!bIsRight)
                x -= width;
            view2Model( false );
        }
    }

    /**
     * Positions the label again at its stored angle.
     *
     * @param rect
     */
    @Override
    public void reset(final Rectangle rect)
    {
        // Unlike layout4Pie, this reuses the stored point and angle and leaves m_iDefaultX and
        // m_iDefaultY unchanged.
        int iMajorAxis = rect.halfWidth();
        int centerX = rect.midX();
        int centerY = rect.midY();

        PolarInfo.positionOutside( this, centerX, centerY, m_iPointX, m_iPointY, iMajorAxis, m_delegate.m_dAngle );

        if (isAutoLocation())
        {
            m_delegate.layoutAuto( getCurrentPosition(), centerX, centerY, m_iPointX, m_iPointY );
            view2Model( false );
        }
        else
        {
            model2View();
        }
        layoutLine( m_iPointX, m_iPointY );
    }

    /**
     * Lays out the label for a pie chart.
     *
     * @param dc
     * @param rect
     * @param dAngle
     */
    public void layout4Pie(final DC dc,
                           final Rectangle rect,
                           double dAngle)
    {

        if (isVisible()) {
            int iMajorAxis = rect.halfWidth();
            int centerX = rect.midX();
            int centerY = rect.midY();

            // Anchor on the ellipse edge at dAngle, rounded to the nearest pixel.
            m_iPointX = (int)(centerX + PolarInfo.getAdjacent( iMajorAxis, dAngle ) + 0.5);
            m_iPointY = (int)(centerY + PolarInfo.getOpposite( iMajorAxis, dAngle ) + 0.5);

            PolarInfo.positionOutside( this, centerX, centerY, m_iPointX, m_iPointY, iMajorAxis, dAngle );

            // The default is captured after positionOutside but before auto or manual placement,
            // because the delegate measures percent and angle offsets from it.
            m_iDefaultX = midX();
            m_iDefaultY = midY();

            if (isAutoLocation())
            {
                m_delegate.layoutAuto( getCurrentPosition(), centerX, centerY, m_iPointX, m_iPointY );
                view2Model( false );
            }
            else
            {
                model2View();
            }
            layoutLine( m_iPointX, m_iPointY );

            // Angles from 270 up are stored minus 360, e.g. 300 becomes -60; smaller angles are
            // kept.
            m_delegate.m_dAngle = (dAngle >= 270)? (dAngle - 360.0) : dAngle;
        }
    }

    /**
     * Lays out the label for a bar-of-pie chart.
     *
     * @param dc
     * @param rect
     * @param dAngle
     */
    public void layout4BarOfPie(final DC dc,
                                final Rectangle rect,
                                double dAngle)
    {
        if (isVisible())
        {
            // on the outer of the bar
            int iOff = getOffset( dc );
            // The default spot is right of the bar by getOffset, with the label vertically centred
            // on the bar.
            int xBop = rect.right() + iOff;
            int yBop = rect.midY() - halfHeight();

            m_iDefaultX = xBop;
            m_iDefaultY = yBop;
            if (isAutoLocation())
            {
                // Positions other than 1, 2, 3 and 9 keep whatever x and y the label already has.
                switch (getCurrentPosition())
                {
                    case 1:
                    case 9:
                        x = xBop;
                        y = yBop;
                        break;
                    case 2:
                        x = rect.midX() - halfWidth();
                        y = rect.y;
                        break;
                    case 3:
                        x = rect.midX() - halfWidth();
                        y = rect.midY() - halfHeight();
                        break;
                    default:
                        break;
                }
                view2Model( false );
            }
            else
            {
                model2View();
            }
            // Whatever position was chosen, the line starts at the middle of the bar's right edge.
            m_iPointX = rect.right();
            m_iPointY = rect.midY();
            m_bIsBarOfPie = true;
            layoutLine( m_iPointX, m_iPointY );

            m_delegate.m_dAngle = (dAngle >= 270)? (dAngle - 360.0) : dAngle;
        }
    }

    /**
     * Lays out the label for doughnut
     *
     * @param dc
     * @param polygon
     */
    void layout4Doughnut(final DC dc, final Polygon polygon)
    {
        if (isVisible())
        {
            computeSize( dc);
            // The label center is the midpoint of the vertices at 25% and 75% of the vertex list,
            // e.g. 40 vertices use indices 10 and 30.
            int x75 = polygon.xpoints[polygon.npoints * 75 / 100];
            int y75 = polygon.ypoints[polygon.npoints * 75 / 100];
            int x25 = polygon.xpoints[polygon.npoints * 25 / 100];
            int y25 = polygon.ypoints[polygon.npoints * 25 / 100];

            // Integer average, truncated: x 10 and 15 give 12.
            int xCenter = ((x75 + x25) * 50) / 100;
            int yCenter = ((y75 + y25) * 50) / 100;

            x = xCenter - halfWidth();
            y = yCenter - halfHeight();

            m_iDefaultX = midX();
            m_iDefaultY = midY();

            if (isAutoLocation()) {
                view2Model( false);
            } else {
                model2View();
            }

            // The line targets the computed center; m_iPointX and m_iPointY are left as they were.
            layoutLine( xCenter, yCenter );
        }
    }

    /**
     * Lays out the polyline for best fit.
     *
     * @param bIsRight
     */
    @Override
    public void layoutLine4BestFit(boolean bIsRight)
    {
        m_delegate.layoutLine4BestFit( m_iPointX, m_iPointY, bIsRight );
    }

    /**
     * Lays out the polyline for stacked.
     *
     * @param bIsRight
     * @param iTop
     * @param iBottom
     * @param polylineList
     */
    @Override
    public void layoutLine4Stacked(boolean bIsRight, int iTop, int iBottom, Polyline polylineList)
    {
        // The series info must be a PieSeriesInfo, or the cast throws ClassCastException.
        PieSeriesInfoDelegate pieDelegate = ((PieSeriesInfo)m_dataPointInfo.m_seriesInfo).m_delegate;
        m_delegate.layoutLine4Stacked( m_iPointX, m_iPointY, bIsRight, iTop, iBottom, pieDelegate, polylineList );
    }

    /**
     * Lays out the polyline.
     */
    @Override
    public void layoutLine(int x, int y)
    {
        super.layoutLine( x, y );
        PieDataLabelInfoDelegate d = m_delegate;

        if (m_bIsBarOfPie) {
            if (isPolyline()) {
                if ((midX() < x) || isAutoLocation()) {
                    // A bar-of-pie first segment collapses to a point at (x, y) when the label's
                    // middle lies left of it or the label is auto placed.
                    m_polyline.setFirstSegment( x, y, x, y );
                }
            }
        } else {
            Rectangle rect = getSeriesRect();
            // The series width is passed as both axes, so the tangent test uses a circle.
            d.layoutLine( x, y, rect.midX(), rect.midY(), rect.width, rect.width );
        }
    }

    // ///////////////////////////////////////////////////////////
    // Protected Methods
    // ///////////////////////////////////////////////////////////
    @Override
    protected boolean alwaysComputePercentCoordinates()
    {
        return true;
    }

    // ///////////////////////////////////////////////////////////
    // Helper Methods
    // ///////////////////////////////////////////////////////////
    private Rectangle getSeriesRect()
    {
        return ((PieSeriesInfo)getSeriesInfo()).m_delegate.m_rect;
    }

    private boolean isBopPopTypeBar()
    {
        // Type 10 is the one createSeriesInfo maps to PieBopPopSeriesInfo; the group must also
        // report isBOPPOPTypeBar.
        return (getSeriesInfo().getPlotGroup().getType() == 10) && getSeriesInfo().getPlotGroup().isBOPPOPTypeBar();
    }
}
