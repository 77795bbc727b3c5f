/*
 * Places a pie data label and its leader polyline around a pie centre, and converts a manually
 * placed label between screen coordinates and a stored offset. layoutAuto moves the label along
 * the line from the centre to its slice point; layoutLine4BestFit, layoutLine4Stacked and
 * layoutLine build or trim the label's polyline. model2ViewXYOffset and view2ModelXYOffset turn
 * the label's position into an angle and radial distance measured from its default centre
 * (m_iDefaultX/Y), and back, keeping the percent coordinates in step. Every method works on the
 * one label info given at construction.
 */
package com.f1j.chart;

import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Polyline;

/**
 * Delegate for PieDataLabelInfo.
 */
public class PieDataLabelInfoDelegate {

    DataLabelInfo m_dataLabelInfo;
    /**
     * Written by the owning label's layout methods, which store angles of 270 or more reduced by
     * 360.
     */
    public double m_dAngle; // proposed angle


    public PieDataLabelInfoDelegate(DataLabelInfo dataLabelInfo)
    {
        m_dataLabelInfo = dataLabelInfo;
    }

    /**
     * Only positions 2 and 3 move the label; any other value leaves x and y as they were. Position
     * 2 centres the label 75% of the way from the centre to the point, and position 3 centres it
     * halfway. For example, with centre (100,100) and point (200,100), position 2 puts the label's
     * middle at x 175.
     */
    public void layoutAuto(short nCurrentPosition, int xCenter, int yCenter, int xPoint, int yPoint )
    {
        switch (nCurrentPosition)
        {
            case 2:
                m_dataLabelInfo.x = xCenter + (((xPoint - xCenter) * 75) / 100) - m_dataLabelInfo.halfWidth();
                m_dataLabelInfo.y = yCenter + (((yPoint - yCenter) * 75) / 100) - m_dataLabelInfo.halfHeight();
                break;
            case 3:
                m_dataLabelInfo.x = xCenter + (((xPoint - xCenter) * 50) / 100) - m_dataLabelInfo.halfWidth();
                m_dataLabelInfo.y = yCenter + (((yPoint - yCenter) * 50) / 100) - m_dataLabelInfo.halfHeight();
                break;
            default:
                break;
        }
    }

    /*
     * Lays out the poly line for best fit.
     */
    public void layoutLine4BestFit( int iPointX, int iPointY, boolean bIsRight)
    {
        if (m_dataLabelInfo.isPolyline())
        {
            // The line meets the label on the edge that faces the pie: the left edge when the
            // label is right of the pie, otherwise the right edge.
            int xRoot = bIsRight ? m_dataLabelInfo.x : m_dataLabelInfo.right();
            int yRoot = m_dataLabelInfo.midY();
            m_dataLabelInfo.m_polyline.setFirstSegment( iPointX, iPointY, xRoot, yRoot );
        }
    }


    /**
     * Rebuilds the whole polyline. It runs from the point to a corner; for a bent line it then
     * runs beside the pie and to a spot nX before the label; it always ends on the label's near
     * edge.
     */
    public void layoutLine4Stacked(  int iPointX, int iPointY, boolean bIsRight, int iTop, int iBottom, PieSeriesInfoDelegate pieDelegate, Polyline polylineList )
    {
        if (m_dataLabelInfo.isPolyline())
        {
            int iOffset = 0;
            int iPadding = 2;
            int nX = m_dataLabelInfo.m_painter.m_iX72;
            int centerX = pieDelegate.m_centerX;
            int centerY = pieDelegate.m_centerY;
            // True when the point's y is not greater than the centre's y.
            boolean bIsUp = (iPointY <= centerY); // Note: centerY is the axis y
            int iRoot = bIsRight ? m_dataLabelInfo.x : m_dataLabelInfo.right();
            int yRoot = m_dataLabelInfo.midY();

            // Find the y coordinate of the corner of the polyline.
            DataLabelInfo cur = ( bIsRight) ? ( (bIsUp)? m_dataLabelInfo.m_next : m_dataLabelInfo.m_prev)
                                            : ( (bIsUp)? m_dataLabelInfo.m_prev : m_dataLabelInfo.m_next);
            // Clears the points so that the arrays are reused.
            m_dataLabelInfo.m_polyline.npoints = 0;
            m_dataLabelInfo.m_polyline.addPoint( iPointX, iPointY );
            // Walks the neighbouring labels in one direction. Each neighbour whose point y lies
            // within 2 of this point adds 2 to iOffset, which pushes the corner further out. The
            // offset is capped to keep the corner inside iTop or iBottom. For example, with
            // iPointY 50, nX 72 and iTop 0 going up, the first step gives 50-72-2 < 0, so iOffset
            // becomes 22.
            for (; Math.abs( cur.getPointY() - iPointY ) <= iPadding; cur = (bIsRight)? ((bIsUp)? cur.m_next : cur.m_prev)
                                                                            : ((bIsUp)? cur.m_prev : cur.m_next))
            {
                iOffset = iOffset + iPadding;
                if (bIsUp && (iPointY - nX - iOffset) < iTop)
                {
                    iOffset = Math.abs(iPointY - nX - iTop);
                    break;
                }
                else if ( !bIsUp && (iPointY + nX + iOffset) > iBottom)
                {
                    iOffset = Math.abs(iBottom - iPointY - nX);
                    break;
                }
            }

            cur = (bIsRight) ? ((bIsUp)? m_dataLabelInfo.m_next : m_dataLabelInfo.m_prev)
                              : ((bIsUp)? m_dataLabelInfo.m_prev : m_dataLabelInfo.m_next);

            // A straight line is only considered when no polyline is given, and only when the
            // label's middle is level with the point or further from the centre side.
            boolean bStraightLine = polylineList != null ? false : bIsUp ? iPointY >= yRoot : iPointY <= yRoot;
            // Length of the first leg of a bent line.
            int iDistance = nX + iOffset;
            int nPolyLineX = 0;
            int nPolyLineY = 0;

            if (polylineList == null)
            {
                if (iPointX == centerX) // vertical
                {
                    // The point lies straight above or below the centre. The line stays straight
                    // only if both the vertical and the horizontal gaps to the root are at least
                    // nX; squared values are compared so that no square root is needed.
                    bStraightLine = (bStraightLine && (yRoot - iPointY) * (yRoot - iPointY) >= nX * nX && (iPointX - iRoot) * (iPointX - iRoot) >= nX * nX)? true : false;

                    nPolyLineX = iPointX;
                    nPolyLineY = bStraightLine ? yRoot : iPointY + (iPointY > centerY ? iDistance : -iDistance);
                }
                else if (iPointY == centerY) // horizontal
                {
                    // The same test as the vertical case, with the axes swapped.
                    bStraightLine = (bStraightLine && (iRoot - iPointX) * (iRoot - iPointX) >= nX * nX && (iPointY - yRoot) * (iPointY - yRoot) >= nX * nX) ? true : false;
                    nPolyLineX = bStraightLine ? iRoot : iPointX  + (iPointX > centerX ? iDistance : -iDistance);
                    nPolyLineY = iPointY;
                }
                else
                {
                      // slope of the line through the center and the point
                    double m = ((double) (iPointY - centerY)) / (iPointX - centerX);
                    nPolyLineY = yRoot;
                    // The corner is where the radial line through the point reaches the label's
                    // mid y, so x = (yRoot - y)/m + x.
                    nPolyLineX = (int)((yRoot - iPointY) / m + iPointX + 0.5);// round up
                      // the corner must be at least nX away from both ends for a straight line
                    bStraightLine = (bStraightLine && (nPolyLineY - iPointY) * (nPolyLineY - iPointY) + (nPolyLineX - iPointX) * (nPolyLineX - iPointX)  >= nX * nX &&
                                                      (nPolyLineY - yRoot)  * (nPolyLineY - yRoot)  + (nPolyLineX - iRoot)   * (nPolyLineX - iRoot) >= nX * nX)? true : false;

                    if (bStraightLine)
                    {
                        // the corner would lie past the label; place it beside the pie instead
                        if (bIsRight && nPolyLineX >= iRoot || !bIsRight && nPolyLineX <= iRoot)
                        {
                            // The corner would lie at or past the label's edge. It moves to nX
                            // beyond the pie rectangle's side, its y is recomputed on the radial
                            // line, and the line becomes bent.
                            nPolyLineX = bIsRight ? (pieDelegate.m_rect.right() + m_dataLabelInfo.m_painter.m_iX72) : (pieDelegate.m_rect.x - m_dataLabelInfo.m_painter.m_iX72);
                            nPolyLineY = (int)(m * (nPolyLineX - iPointX) + iPointY + 0.5); //  y = mx + b
                            bStraightLine = false;
                        }
                    }
                    else
                    {
                        // use the slope of the line generated for the 'bent' line
                        nPolyLineX = bIsRight ? (int) ((iDistance / Math.sqrt( (m * m) + 1)) + iPointX  + 0.5) :
                                                (int) ((-iDistance / Math.sqrt( (m * m) + 1)) + iPointX + 0.5);
                        // The corner lies iDistance along the radial direction: dx =
                        // ±iDistance/sqrt(m²+1) and dy = m·dx. For example, m = 1 and iDistance 72
                        // on the right give a step of about (+51, +51).
                        nPolyLineY = bIsRight ? (int) ((m * iDistance / Math.sqrt( m * m + 1)) + iPointY  + 0.5) :
                                                (int) ((m * -iDistance / Math.sqrt( (m * m) + 1)) + iPointY + 0.5);
                    }
                }
            }
            else
            {
                // reuse the corner of the given polyline
                nPolyLineX = polylineList.xpoints[1];
                // The corner is copied from the given polyline's second point, so that polyline
                // needs at least two points; bStraightLine is false here.
                nPolyLineY = polylineList.ypoints[1];
            }
            m_dataLabelInfo.m_polyline.addPoint( nPolyLineX, nPolyLineY );

            if (!bStraightLine)
            {
                int nTempX = nPolyLineX;
                // The horizontal run ends nX beyond the pie's side, unless the corner is already
                // further out, in which case the corner's x is kept.
                nPolyLineX = bIsRight ? (pieDelegate.m_rect.right() + m_dataLabelInfo.m_painter.m_iX72) : pieDelegate.m_rect.x - m_dataLabelInfo.m_painter.m_iX72;
                if ( (bIsRight && nPolyLineX < nTempX ) || (bIsRight != true && nPolyLineX > nTempX) )
                {
                    nPolyLineX = nTempX ;
                }
                m_dataLabelInfo.m_polyline.addPoint( nPolyLineX, nPolyLineY );

                // The bend before the root sits nX outside the label, at the label's mid y.
                int xBeforeRoot = bIsRight ? m_dataLabelInfo.x - nX  : m_dataLabelInfo.right() + nX;
                m_dataLabelInfo.m_polyline.addPoint( xBeforeRoot, yRoot );
            }
            m_dataLabelInfo.m_polyline.addPoint( iRoot, yRoot );
        }
    }


    /*
     * Lays out the polyline.
     */
    public void layoutLine(int iPointX, int iPointY, int centerX, int centerY, int iMajorAxis, int iMinorAxis)
    {
        // Reads index 1, so the polyline must already hold at least two points. Nothing changes
        // when that corner equals the point.
        if (m_dataLabelInfo.isPolyline())
        {
            int xTemp = m_dataLabelInfo.m_polyline.xpoints[1];
            int yTemp = m_dataLabelInfo.m_polyline.ypoints[1];

            if (!(iPointX == xTemp && iPointY == yTemp))
            {
                boolean bPositionTop = false;
                // only a manually placed label may keep its corner
                if (!m_dataLabelInfo.isAutoLocation())
                    bPositionTop = PolarInfo.onOutsideOfTangentLine( iPointX, iPointY, xTemp, yTemp, centerX, centerY, iMajorAxis, iMinorAxis );
                if (!bPositionTop)
                    m_dataLabelInfo.m_polyline.setFirstSegment( iPointX, iPointY, iPointX, iPointY );
            }
        }
    }

    /**
     * When the location holds percent coordinates, the label's centre becomes its default centre
     * plus each fraction times the painter's width or height; an axis with a zero fraction is left
     * alone. For example, a width of 800 and an x fraction of 0.1 move the centre 80 to the right.
     * The angle and radius offset is then recomputed, and true tells the caller to skip its own
     * path.
     */
    public boolean checkPercentModel2ViewXYOffset(Location location, int xCenter, int yCenter, int iSeriesWidth)
    {
        boolean bHandled = false;
        if ( location.hasPercentCoordinates() ){
            double xOffset = location.getPercentCoordinates().getXOffset();
            double yOffset = location.getPercentCoordinates().getYOffset();

            // Rounds half away from zero, because the int cast truncates toward zero.
            double xRoundOff = ( xOffset > 0 ) ? 0.5 : -0.5;
            double yRoundOff = ( yOffset > 0 ) ? 0.5 : -0.5;

            if ( xOffset != 0 ) {
                m_dataLabelInfo.x = m_dataLabelInfo.m_iDefaultX
                        + (int) ( (m_dataLabelInfo.m_painter.width * xOffset) + xRoundOff ) - m_dataLabelInfo.halfWidth();
            }
            if ( yOffset != 0 ) {
                m_dataLabelInfo.y = m_dataLabelInfo.m_iDefaultY
                        + (int) ( (m_dataLabelInfo.m_painter.height * yOffset) + yRoundOff ) - m_dataLabelInfo.halfHeight();
            }
            view2ModelXYOffset( location, xCenter, yCenter, iSeriesWidth );
            bHandled = true;
        }
        return bHandled;
    }


    public void model2ViewXYOffset(Location location, int xCenter, int yCenter, int iSeriesWidth)
    {
        boolean bDone = checkPercentModel2ViewXYOffset( location, xCenter, yCenter, iSeriesWidth );

        if ( ! bDone ) {
            // Without percent coordinates, the stored offset's x is an angle in degrees and its y
            // is a radial distance in thousandths of the series width.
            Point offset = location.getOffset();

            moveToNearestAngle( offset.x, offset.y, xCenter, yCenter, iSeriesWidth );
            updatePercentCoordinates();
        }
    }


    public void view2ModelXYOffset(Location location, int xCenter, int yCenter, int iSeriesWidth)
    {
        int iAngle = 0, iRadialDistance = 0;

        // Auto-located labels store the offset (0,0).
        if (!m_dataLabelInfo.isAutoLocation())
        {
            int xView = m_dataLabelInfo.midX();
            int yView = m_dataLabelInfo.midY();

            double angle = getAngle( xView, yView, xCenter, yCenter ) - getDefaultAngle( xCenter, yCenter );
            iAngle = (angle < 0.0) ? (int)(angle - 0.5) : (int)(angle + 0.5);

            // Converts the radial difference to thousandths of the series width; for example, with
            // a width of 400, a label 20 further out than its default gives 50.
            double radialDistance = 1000.0 * (PolarInfo.getRadius( xCenter, yCenter, xView, yView )
                    - getDefaultRadialDistance( xCenter, yCenter )) / iSeriesWidth;
            iRadialDistance = (radialDistance < 0) ? (int)(radialDistance - 0.5) : (int)(radialDistance + 0.5);

            // The percent coordinates record the dragged position before the label is snapped to
            // the rounded angle and radius.
            updatePercentCoordinates();
            moveToNearestAngle( iAngle, iRadialDistance, xCenter, yCenter, iSeriesWidth );
        }

        location.setOffset( iAngle, iRadialDistance);
    }

    private void updatePercentCoordinates()
    {
        Location.PercentCoordinates pc = m_dataLabelInfo.m_dataLabel.getLabel().getLocation().createPercentCoordinates();
        // Fractions of the painter's size, measured from the default centre to the label's current
        // centre.
        double xPercentOffset = ( m_dataLabelInfo.midX() - m_dataLabelInfo.m_iDefaultX ) / (double) m_dataLabelInfo.m_painter.width;
        double yPercentOffset = ( m_dataLabelInfo.midY() - m_dataLabelInfo.m_iDefaultY ) / (double) m_dataLabelInfo.m_painter.height;

        pc.setXOffset( xPercentOffset );
        pc.setYOffset( yPercentOffset );
    }

    private static double getAngle( int xView, int yView, int xCenter, int yCenter)
    {
        // Uses atan2 with y first, so the result lies in the range (-180, 180] degrees.
        return Math.atan2( yView - yCenter, xView - xCenter ) * 180.0 / Math.PI;
    }

    private int getDefaultAngle(int xCenter, int yCenter)
    {
        // The angle is truncated toward zero, while view2ModelXYOffset rounds its result.
        return (int) getAngle( m_dataLabelInfo.m_iDefaultX, m_dataLabelInfo.m_iDefaultY, xCenter, yCenter);
    }

    private int getDefaultRadialDistance(int xCenter, int yCenter)
    {
        return (int) PolarInfo.getRadius( xCenter, yCenter, m_dataLabelInfo.m_iDefaultX, m_dataLabelInfo.m_iDefaultY );
    }


    private void moveToNearestAngle( int iAngle, int iRadialDistance, int xCenter, int yCenter, int iSeriesWidth)
    {
        // An offset of zero on both axes leaves the label where it is. Otherwise the radius is
        // rebuilt with integer division: a default radius of 150, a width of 400 and a value of 50
        // give 170. The label is then centred at that polar point.
        if (iAngle != 0 || iRadialDistance != 0)
        {
            iAngle = getDefaultAngle( xCenter, yCenter) + iAngle;
            iRadialDistance = getDefaultRadialDistance( xCenter, yCenter) + iSeriesWidth * iRadialDistance / 1000;
            m_dataLabelInfo.x = xCenter + (int)(PolarInfo.getAdjacent( iRadialDistance, iAngle) + 0.5)
                                        - m_dataLabelInfo.halfWidth();
            m_dataLabelInfo.y = yCenter + (int)(PolarInfo.getOpposite( iRadialDistance, iAngle) + 0.5)
                                        - m_dataLabelInfo.halfHeight();
        }
    }

}
