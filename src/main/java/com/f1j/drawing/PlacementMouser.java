/*
 * Lets the user drag out or drag an outline in a drawing view, from a start point to the current
 * pointer position. down() works out the snap and minimum sizes, records the start and anchor
 * points and snaps the start to the grid. move() runs once per pointer position: it clamps the
 * point to the minimum size, snaps it, lets the subclass restrict it, then erases and redraws the
 * outline by inverting. up() erases the last outline and calls finishPlacement() unless super.up()
 * returns true. Subclasses supply the drawing, the movement restriction and the final placement,
 * and can override the size, anchor and cursor hooks.
 */
package com.f1j.drawing;

import com.obvivio.util.Debug;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.mvc.Mouser;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;
import com.f1j.util.UnsupportedFeatureException;

public abstract class PlacementMouser extends Mouser<DC> {
    /**
     * Fixed point that minimum-size clamping and snap distances are measured from; down() fills it
     * through getAnchorPoint.
     */
    private final Point m_anchorPoint = new Point();
    boolean m_bDragging;
    boolean m_bMouseDown;
    Point m_lastPos;
    int m_nPane;
    Point m_ofs;
    Point m_startPos;
    /**
     * Smallest allowed extent from the anchor on each axis; a zero component turns clamping off
     * for that axis, because adjustForMinimumSize only acts on values above zero.
     */
    private final Point m_minimumSize;
    /**
     * Rectangle spanning the minimum extent on the side of the anchor where the pointer is;
     * adjustForSnapSize skips points inside it and measures snap steps from its edges.
     */
    private final Rect m_minimumSizeRect;
    /**
     * Snap step per axis; zero disables step snapping on that axis and lets the Alt-key grid snap
     * apply instead.
     */
    private final Point m_snapSize;
    Point m_tmpPos;

    PlacementMouser(Controller controller, short mouserType, boolean scrollable)
    {
        // Scrolling is requested only when the caller asks for it and the view's client reports
        // itself scrollable.
        super(controller, mouserType, scrollable && ((View)controller.getView()).m_client.isScrollable());

        m_startPos = new Point();
        m_lastPos = new Point();
        m_tmpPos = new Point();
        m_ofs = new Point();
        m_minimumSize = new Point();
        m_snapSize = new Point();
        m_minimumSizeRect = new Rect();
        m_bMouseDown = false;
        m_bDragging = false;
    }


    PlacementMouser(Controller controller, short mouserType, boolean scrollable, com.f1j.ui.mvc.UIEvent.EContext context)
    {
        super(controller, mouserType, scrollable && ((View)controller.getView()).m_client.isScrollable(), context);

        m_startPos = new Point();
        m_lastPos = new Point();
        m_tmpPos = new Point();
        m_ofs = new Point();
        m_minimumSize = new Point();
        m_snapSize = new Point();
        m_minimumSizeRect = new Rect();
        m_bMouseDown = false;
        m_bDragging = false;
    }

    public boolean down()
    {
        calculateSnapSize(m_snapSize);

        calculateMinimumSize(m_minimumSize);

        setStartPos();

        getAnchorPoint(m_anchorPoint);

        // Builds m_minimumSizeRect around the new anchor, so later moves measure from it; move()
        // overwrites m_lastPos with the pointer before clamping it again.
        adjustForMinimumSize();

        // The start point snaps to the grid only while Alt is held; see clientPainterSnap.
        clientPainterSnap(m_startPos);

        m_bMouseDown = true;

        return true;
    }

    protected void setStartPos()
    {
        m_startPos.set(getX(), getY());
    }

    private void clientPainterSnap(Point point)
    {
        // Grid snapping is applied only on an axis with no snap step, so the two kinds of snapping
        // never act on the same axis.
        if (controller.isAltDown()) {
            View view = (View)getView();
            int paneIndex = view.getPane(getX(), getY());;
            if (m_snapSize.x == 0) {
                point.x = view.getClientPainter(paneIndex).snapToGridX(point.x);
            }
            if (m_snapSize.y == 0) {
                point.y = view.getClientPainter(paneIndex).snapToGridY(point.y);
            }
        }
    }

    /**
     * Default hooks write zero into the field, which disables both clamping and step snapping;
     * overrides supply real sizes.
     */
    protected void calculateMinimumSize(Point point) {
        m_minimumSize.set(0, 0);
    }

    protected void calculateSnapSize(Point point) {
        m_snapSize.set(0, 0);
    }

    protected void adjustForMinimumSize()
    {
        m_minimumSizeRect.clear();

        if(m_minimumSize.x > 0)
        {
            // Example: anchor x 100, minimum 20, pointer x 110 gives x 120 and a rect from 100 to
            // 120; pointer x 90 is only 10 left of the anchor, so it moves to 80 and the rect
            // spans 80 to 100.
            if(m_lastPos.x >= m_anchorPoint.x)
            {
                if(m_lastPos.x - m_anchorPoint.x < m_minimumSize.x) {
                    m_lastPos.x = m_anchorPoint.x + m_minimumSize.x;
                }
                m_minimumSizeRect.left = m_anchorPoint.x;
                m_minimumSizeRect.right = m_anchorPoint.x + m_minimumSize.x ;
            }
            else
            {
                if(m_anchorPoint.x - m_lastPos.x < m_minimumSize.x) {
                    m_lastPos.x = m_anchorPoint.x - m_minimumSize.x;
                }
                m_minimumSizeRect.left = m_anchorPoint.x - m_minimumSize.x;
                m_minimumSizeRect.right = m_anchorPoint.x;
            }
        }

        if(m_minimumSize.y > 0)
        {
            if(m_lastPos.y >= m_anchorPoint.y)
            {
                if(m_lastPos.y - m_anchorPoint.y < m_minimumSize.y) {
                    m_lastPos.y = m_anchorPoint.y + m_minimumSize.y;
                }
                m_minimumSizeRect.top = m_anchorPoint.y;
                m_minimumSizeRect.bottom = m_anchorPoint.y + m_minimumSize.y;
            }
            else
            {
                if(m_anchorPoint.y - m_lastPos.y < m_minimumSize.y) {
                    m_lastPos.y = m_anchorPoint.y - m_minimumSize.y;
                }
                m_minimumSizeRect.top = m_anchorPoint.y - m_minimumSize.y;
                m_minimumSizeRect.bottom = m_anchorPoint.y;
            }
        }
    }


    /**
     * Gets the anchor point for this mouser, which defaults to the start point.
     * The anchor point is used to ensure that the minimum size and the snap size are respected.
     *
     * @param anchorPoint the point to update with the anchor point.
     */
    protected void getAnchorPoint(Point anchorPoint) {
        anchorPoint.copy(m_startPos);
    }

    private void adjustForSnapSize()
    {
        // Rounds the distance from the nearer rect edge to the closest multiple of the step.
        // Example: rect right 120, step 10, pointer x 137 gives a remainder of 7, which is not
        // below round(5.0) = 5, so x becomes 140; pointer x 132 gives a remainder of 2, so x
        // becomes 130.
        if (!m_minimumSizeRect.contains(m_lastPos.x, m_lastPos.y)) {
            if(m_snapSize.x > 0)
            {
                boolean bLessThanLeft = (m_lastPos.x <= m_minimumSizeRect.left);
                int iDelta = ((bLessThanLeft) ?
                    m_minimumSizeRect.left - m_lastPos.x :
                    m_lastPos.x - m_minimumSizeRect.right);
                iDelta %= m_snapSize.x;

                if(iDelta < Math.round(m_snapSize.x / 2.0))
                    m_lastPos.x = (bLessThanLeft) ? m_lastPos.x + iDelta : m_lastPos.x - iDelta;
                else
                    m_lastPos.x = (bLessThanLeft) ? m_lastPos.x - (m_snapSize.x - iDelta) : m_lastPos.x + (m_snapSize.x - iDelta);
            }

            if(m_snapSize.y > 0)
            {
                boolean bLessThanTop = (m_lastPos.y <= m_minimumSizeRect.top);
                int iDelta = ((bLessThanTop) ?
                    m_minimumSizeRect.top - m_lastPos.y :
                    m_lastPos.y - m_minimumSizeRect.bottom);
                iDelta %= m_snapSize.y;

                if(iDelta < Math.round(m_snapSize.y / 2.0))
                    m_lastPos.y = (bLessThanTop) ? m_lastPos.y + iDelta : m_lastPos.y - iDelta;
                else
                    m_lastPos.y = (bLessThanTop) ? m_lastPos.y - (m_snapSize.y - iDelta) : m_lastPos.y + (m_snapSize.y - iDelta);
            }
        }
    }


    protected Rect findShapeRect(ShapeImpl si)
    {
        View view = (View)getView();
        int paneIndex = view.getPane(getX(), getY());
        // Returns null when the painter of the pane under the pointer has no view for the shape,
        // so callers must handle null.
        ShapeView sv = view.getPainter(paneIndex, 3).findShapeView(si);

        return (sv == null) ? null : sv.getRC();
    }

    protected abstract void finishPlacement() throws AccessDeniedException, UnsupportedFeatureException;

    protected DC getDC()
    {
        View view = (View)getView();
        DC dc = view.getDC();
        // Clipping to the pane's painter keeps inverted outlines inside that pane; release()
        // undoes the saved clip.
        dc.saveClip(view.getPainter(getPaneForDC(), 1).getClipRect());
        return dc;
    }

    protected int getPaneForDC()
    {
        return m_nPane;
    }

    /**
     * Gets a DC, draws one inversion and releases it, for callers that hold no DC.
     */
    protected void invert(Point startPoint, Point lastPoint)
    {
        DC dc = getDC();
        invert(dc, startPoint, lastPoint);
        release(dc);
    }

    protected abstract void invert(DC dc, Point startPoint, Point lastPoint);


    public boolean hit() {
        // Records the pane under the pointer; getDC clips drawing to this pane.
        m_nPane = ((View)getView()).getPane(getX(), getY());
        return true;
    }

    /**
     * Redraws the current outline only while a drag is in progress, so nothing appears for a plain
     * click.
     */
    public void invert(DC dc)
    {
        if (m_bDragging) {
            invert(dc, m_startPos, m_lastPos);
        }
    }

    public boolean move()
    {
        boolean bWasDragging = m_bDragging;
        m_tmpPos.copy(m_lastPos);
        m_lastPos.set(getX(), getY());
        adjustForMinimumSize();
        adjustForSnapSize();
        clientPainterSnap(m_lastPos);

        // Offset from the start point; restrictMovement may change it, and the end point is then
        // rebuilt from the start plus the offset.
        m_ofs.set(m_lastPos.x - m_startPos.x, m_lastPos.y - m_startPos.y);
        if (restrictMovement()) {
            m_lastPos.set(m_startPos.x + m_ofs.x, m_startPos.y + m_ofs.y);
        }

        // A drag starts only once the pointer is more than one pixel from the start on some axis;
        // after that it stays on until up().
        if(!m_bDragging)
            m_bDragging = (m_ofs.x < -1) || (m_ofs.x > 1) || (m_ofs.y < -1) || (m_ofs.y > 1);

        // bWasDragging means an outline from an earlier move is on screen. Inverting again at the
        // old position erases it. On the first dragging move, only the new outline is drawn.
        if (m_bDragging && (!m_lastPos.equals(m_tmpPos) || !bWasDragging)) {
            setDraggingCursor();

            DC dc = getDC();
            invert(dc, m_startPos, m_lastPos);
            if (bWasDragging)
                invert(dc, m_startPos, m_tmpPos);
            release(dc);
        }

        return true;
    }

    /**
     * Moves both ends of the outline by the same delta, so its size stays the same.
     */
    public void offsetInvert(int xDelta, int yDelta) {
        m_startPos.offset(xDelta, yDelta);
        m_lastPos.offset(xDelta, yDelta);
    }

    protected void release(DC dc)
    {
        dc.restoreClip();
        ((View)getView()).release(dc);
    }

    protected abstract boolean restrictMovement();

    protected void setDraggingCursor() {}

    protected void setRestingCursor() {}

    public boolean up()
    {
        if (m_bDragging) {
            try {
                setRestingCursor();
                // The outline is erased before placement is finished; when super.up() returns
                // true, finishPlacement is skipped.
                boolean bFlushPaint = super.up();
                invert(m_startPos, m_lastPos);

                if (!bFlushPaint) {
                    finishPlacement();
                }
            }
            catch (F1Exception ex) {
                // The exception is caught, so the state reset below still runs.
                assert Debug.logExceptionAndAssert(ex);
            }
        } else {
            super.up();
        }

        // Reset so the next press starts a fresh gesture.
        m_bDragging = false;
        m_bMouseDown = false;
        return true;
    }

    /**
     * Moves arriving after release are wanted only while a press is still recorded.
     */
    public boolean wantMovesWithMouseUp() {
        return m_bMouseDown;
    }

    @Override
    protected com.f1j.ui.mvc.UIEvent createUIEvent(com.f1j.ui.mvc.UIEvent.EAction action) {
        return new com.f1j.drawing.UIEvent(this, action);
    }

}
