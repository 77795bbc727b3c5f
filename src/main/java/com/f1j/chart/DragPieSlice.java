package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rectangle;

/**
 * Drags a pie slice out of its pie or back in. The slice moves only along the line from the pie's
 * center through its outer point, and the distance it has moved, as a percentage of the radius,
 * becomes the data point's explosion.
 */
public class DragPieSlice extends DragBase
{
    //===============================================================
    // Instance variables:

    protected DataPointInfo m_pointInfo;

    // the center of the pie, in device coordinates
    protected int m_centerX;
    protected int m_centerY;

    // the outer point of the slice, where its middle line leaves it
    protected int m_xVal;
    protected int m_yVal;

    private Polygon m_curPolygon = new Polygon();
    private Polygon m_lastPolygon = new Polygon();

    // the explosion when the drag started, and the offset along the middle line since then
    private int m_iStartExplosion;
    private int m_iOffset;
    private int m_iTranslatedX;
    private int m_iTranslatedY;

    //===============================================================
    public DragPieSlice(final Mouser mouser, final DataPointInfo pointInfo)
    {
        super(mouser);
        m_pointInfo = pointInfo;
    }

    //===============================================================
    @Override
    public void copyCurrent()
    {
        m_lastPolygon.set(getCurPolygon());
    }

    //===============================================================
    @Override
    public boolean doInvalidateAfterOnScreenDrag()
    {
        return true;
    }

    //===============================================================
    @Override
    public Rectangle getCurPaintRect(final Rectangle r)
    {
        r.setBounds(getCurBounds());
        return r;
    }

    //===============================================================
    @Override
    public void invalidateView(final boolean bNow)
    {
        if (bNow)
            invalidateAll();
        else
            invalidatePaintRect();
    }

    //===============================================================
    @Override
    public void invertCurrent(final DC dc)
    {
        frame(dc, getCurPolygon());
    }

    //===============================================================
    @Override
    public void invertLast(final DC dc)
    {
        frame(dc, getLastPolygon());
    }

    //===============================================================
    @Override
    public boolean isNewPosition()
    {
        return !getLastPolygon().equals(getCurPolygon());
    }

    //===============================================================
    /**
     * Moves the slice by the part of the mouse's way that runs along the slice's middle line; it
     * never moves in past its unexploded place.
     */
    @Override
    public void move(final int x, final int y)
    {
        final double dLength = Math.sqrt((double) (m_xVal - m_centerX) * (m_xVal - m_centerX)
            + (double) (m_yVal - m_centerY) * (m_yVal - m_centerY));
        if (dLength == 0)
            return;
        final double dirX = (m_xVal - m_centerX) / dLength;
        final double dirY = (m_yVal - m_centerY) / dLength;
        final int iRadius = Math.max(1, getRadius());
        final int iStartOffset = m_iStartExplosion * iRadius / 100;

        double dOffset = (x - m_iCurX) * dirX + (y - m_iCurY) * dirY;
        // back in no further than the unexploded slice
        dOffset = Math.max(dOffset, -iStartOffset);
        m_iOffset = (int) Math.round(dOffset);

        final int iNewX = (int) Math.round(m_iOffset * dirX);
        final int iNewY = (int) Math.round(m_iOffset * dirY);
        translate(iNewX - m_iTranslatedX, iNewY - m_iTranslatedY);
        m_iTranslatedX = iNewX;
        m_iTranslatedY = iNewY;
    }

    //===============================================================
    @Override
    public void size(final int x, final int y)
    {
        move(x, y);
    }

    //===============================================================
    @Override
    public void startDrag(final int x, final int y)
    {
        final PieSeriesInfoDelegate delegate = getSeriesInfo().getPieDelegate();
        m_centerX = delegate.m_centerX;
        m_centerY = delegate.m_centerY;
        m_iStartExplosion = Math.max(0, m_pointInfo.m_dataPoint.getExplosionForLayout());
        m_iOffset = 0;
        m_iTranslatedX = m_iTranslatedY = 0;
        m_curPolygon.set(getSeriesInfo().getImageMapPolygon(getLayoutIndex()));
        m_lastPolygon.set(m_curPolygon);
        setOuterPoint(getCurPolygon());
        super.startDrag(x, y);
    }

    //===============================================================
    /**
     * Sets the explosion from the distance the slice was moved.
     */
    @Override
    public void view2Model()
    {
        final int iRadius = Math.max(1, getRadius());
        final int iExplosion = Math.max(0, m_iStartExplosion + m_iOffset * 100 / iRadius);
        if (iExplosion != m_iStartExplosion)
            m_pointInfo.m_dataPoint.setExplosion(iExplosion);
    }

    //===============================================================
    protected Rectangle getCurBounds()
    {
        return getCurPolygon().getBounds();
    }

    //===============================================================
    protected Polygon getCurPolygon()
    {
        return m_curPolygon;
    }

    //===============================================================
    protected Polygon getLastPolygon()
    {
        return m_lastPolygon;
    }

    //===============================================================
    protected int getLayoutIndex()
    {
        return m_pointInfo.getLayoutIndex();
    }

    //===============================================================
    /**
     * Returns the radius of the pie, in device units.
     */
    protected int getRadius()
    {
        return getSeriesInfo().getPieDelegate().m_majorAxis;
    }

    //===============================================================
    protected SeriesInfo getSeriesInfo()
    {
        return m_pointInfo.m_seriesInfo;
    }

    //===============================================================
    protected void translate(final int dx, final int dy)
    {
        m_curPolygon.translate(dx, dy);
    }

    //===============================================================
    private static void frame(final DC dc, final Polygon polygon)
    {
        final int n = polygon.npoints;
        dc.framePolygon(polygon);
        if (n > 2)
            dc.line(polygon.xpoints[n - 1], polygon.ypoints[n - 1], polygon.xpoints[0], polygon.ypoints[0]);
    }

    //===============================================================
    /**
     * The outer point is the point of the slice farthest from the pie's center.
     */
    private void setOuterPoint(final Polygon polygon)
    {
        long lMax = -1;
        m_xVal = m_centerX;
        m_yVal = m_centerY;
        for (int i = 0; i < polygon.npoints; i++)
        {
            final long dx = polygon.xpoints[i] - m_centerX;
            final long dy = polygon.ypoints[i] - m_centerY;
            if (dx * dx + dy * dy > lMax)
            {
                lMax = dx * dx + dy * dy;
                m_xVal = polygon.xpoints[i];
                m_yVal = polygon.ypoints[i];
            }
        }
    }
}
