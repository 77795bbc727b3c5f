package com.f1j.chart.threed;

import com.f1j.chart.threed.paint.Block;
import com.f1j.chart.threed.paint.Point;
import com.f1j.chart.threed.paint.Tape;

/**
 * The points that a 3-D line or area series lays out, with the depth range they share and the
 * block around them. A line uses them as a polyline, an area as a closed outline.
 */
class AreaPoints
{
    private Point[] m_points = new Point[0];
    private int m_nPoints;
    private boolean m_bClosed;
    // the two depths of the series in x and y, as computeZCoordinates leaves them
    private Point m_zCoordinates = new Point();
    private Block m_block = new Block();

    /**
     * Drops the points.
     */
    void clear()
    {
        m_points = new Point[0];
        m_nPoints = 0;
    }

    /**
     * Sets the block around the points and the depth range. The block of a line, which is not
     * closed, also takes the tape's thickness above and below the points.
     */
    void createBlock(boolean bClosed)
    {
        assert bClosed == m_bClosed;

        float zMin = Math.min(m_zCoordinates.x, m_zCoordinates.y);
        float zMax = Math.max(m_zCoordinates.x, m_zCoordinates.y);
        float xMin = Float.MAX_VALUE, yMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (int i = 0; i < m_nPoints; i++)
        {
            Point p = m_points[i];
            xMin = Math.min(xMin, p.x);
            xMax = Math.max(xMax, p.x);
            yMin = Math.min(yMin, p.y);
            yMax = Math.max(yMax, p.y);
        }
        if (m_nPoints == 0)
            xMin = xMax = yMin = yMax = 0;
        if (!bClosed)
        {
            float fHalf = Tape.getThickness(zMax - zMin) / 2;
            yMin -= fHalf;
            yMax += fHalf;
        }
        m_block.setMin(xMin, yMin, zMin);
        m_block.setMax(xMax, yMax, zMax);
    }

    /**
     * Puts the points in forward order; if bForward is false, the points were laid out backwards
     * and their order is reversed.
     */
    void finish(boolean bForward)
    {
        if (!bForward)
        {
            for (int i = 0, j = m_nPoints - 1; i < j; i++, j--)
            {
                Point tmp = m_points[i];
                m_points[i] = m_points[j];
                m_points[j] = tmp;
            }
        }
    }

    Block getBlock()
    {
        return m_block;
    }

    /**
     * The array may be longer than the point count.
     */
    Point[] getPointArray()
    {
        return m_points;
    }

    int getPointCount()
    {
        return m_nPoints;
    }

    Point getZCoordinates()
    {
        return m_zCoordinates;
    }

    /**
     * Makes room for nPoints points; bClosed tells an area's outline from a line.
     */
    void init(int nPoints, boolean bClosed)
    {
        if (m_points.length < nPoints)
        {
            Point[] points = new Point[nPoints];
            System.arraycopy(m_points, 0, points, 0, m_points.length);
            for (int i = m_points.length; i < nPoints; i++)
                points[i] = new Point();
            m_points = points;
        }
        m_nPoints = nPoints;
        m_bClosed = bClosed;
    }

    void setPoint(int nIndex, float x, float y)
    {
        m_points[nIndex].set(x, y, 0);
    }
}
