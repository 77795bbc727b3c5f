/*
 * Runs the shared drag loop for chart elements: startDrag records the start point, drag moves or
 * resizes the shape and repaints when its position changes, and endDrag writes the result back to
 * the model. Subclasses supply the geometry and the model update through the abstract hooks. The
 * repaint mode is chosen once at construction from the chart. With on-screen painting the view is
 * invalidated; otherwise the shape is drawn inverted on the view's DC, and endDrag ends that
 * painting.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.MouseConstants;

public abstract class DragBase implements Draggable, MouseConstants
{
    //===============================================================
    // Instance variables:

    public Mouser    m_mouser;
    public Painter   m_painter;
    public Rectangle m_paintRect;
    /**
     * True once an inverted outline is on screen, so the next drag inverts it again before drawing
     * the new one.
     */
    public boolean   m_bIsInverted;
    /**
     * Set to the drag start point in startDrag.
     */
    public int       m_iCurX;
    public int       m_iCurY;

    /**
     * Read from the chart only in the constructor and fixed for the life of this object.
     */
    private boolean   m_bOnScreenPaint;

    //===============================================================
    public DragBase(final Mouser mouser)
    {
        m_mouser     = mouser;
        m_painter    = m_mouser.getPainter();
        m_bOnScreenPaint = m_painter.getChart().isOnScreenPainting();
        m_paintRect = new Rectangle();
    }

    //===============================================================
    public abstract boolean doInvalidateAfterOnScreenDrag();

    //===============================================================
    public abstract void copyCurrent();

    //===============================================================
    public abstract Rectangle getCurPaintRect(final Rectangle r);

    //===============================================================
    public abstract void invalidateView(final boolean bNow);

    //===============================================================
    public abstract void invertCurrent(final DC dc);

    //===============================================================
    public abstract void invertLast(final DC dc);

    //===============================================================
    public abstract boolean isNewPosition();

    //===============================================================
    public abstract void move(final int x, final int y);

    //===============================================================
    public abstract void size(final int x, final int y);

    //===============================================================
    public abstract void view2Model();

    //===============================================================
    @Override
    public void drag(final int x, final int y) // implements Dragable
    {
        copyCurrent();

        // In on-screen mode the area before the move is stored in m_paintRect; invalidatePaintRect
        // later joins it with the new area.
        if (m_bOnScreenPaint) getCurPaintRect(m_paintRect);

        // The default cursor means a move, and any other cursor means a resize.
        if (m_mouser.isDefaultCursor())
            move(x, y);
        else
            size(x, y); // size 2D

        // If the position has not changed, nothing is repainted.
        if (isNewPosition()) // test if position has changed
        {
            if (m_bOnScreenPaint)
                invalidateView(false);
            else
                invertView();
        }
    }

    //===============================================================
    @Override
    public void endDrag() // implements Dragable
    {
        view2Model();

        if (m_bOnScreenPaint)
        {
            // Each subclass decides whether an on-screen drag needs a final repaint.
            if (doInvalidateAfterOnScreenDrag()) invalidateView(true);
        }
        else
        {
            invalidateView(true);
            // Ends the painting that invertView started through startPaint.
            getChartView().endPaint();
        }
    }

    //===============================================================
    public void invalidateAll()
    {
        getChartView().invalidate();
    }

    //===============================================================
    public void invalidatePaintRect()
    {
        // The global rectangle is borrowed from the painter and released after use; m_paintRect
        // grows to cover both the old and the new area.
        Rectangle r = m_painter.getGlobalRectangle();

        m_paintRect.add(getCurPaintRect(r));

        m_painter.releaseGlobalRectangle();

        getChartView().invalidate(m_paintRect);
    }

    //===============================================================
    @Override
    public void startDrag(final int x, final int y) // implements Dragable
    {
        m_iCurX = x;
        m_iCurY = y;

        // In inverted mode the starting area is recorded, and no outline is on screen yet.
        if (!m_bOnScreenPaint)
        {
            getCurPaintRect(m_paintRect);
            m_bIsInverted = false;
        }
    }

    //===============================================================
    private View getChartView()
    {
        return m_mouser.getChartView();
    }

    //===============================================================
    private void invertView()
    {
        final View view = getChartView();

        // Drawing happens only when the view can start painting; otherwise this step is skipped.
        if (view.startPaint())
        {
            final DC dc = view.m_dc;
            dc.setNullFill();

            // The earlier outline is inverted a second time to erase it before the new one is
            // drawn.
            if (m_bIsInverted) invertLast(dc);
            invertCurrent(dc);
            m_bIsInverted = true;
        }
    }

} // DragBase class
