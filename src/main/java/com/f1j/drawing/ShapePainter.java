package com.f1j.drawing;

import com.f1j.impl.drawing.paint.Brush;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.Pen;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Transform;
import com.f1j.util.Debug;

/**
 * Paints one kind of shape for a drawing view: its fill, its line and its content (a picture's
 * image, a text box's text), the selection handles, and the outline inverted while a shape is
 * dragged. Auto shapes and pictures use this class; graphic frames and form controls subclass it.
 */
public class ShapePainter
{
    /**
     * Distance in pixels from a handle's centre to its edge.
     */
    static final int kHandleReach = 3;
    /**
     * How far above the shape the rotation handle stands.
     */
    static final int kRotatorDistance = 20;

    final View m_view;
    private final ArrowPainter m_arrowPainter = new ArrowPainter();
    private final Point m_tmpPoint = new Point();

    ShapePainter(View v)
    {
        m_view = v;
    }

    /**
     * Paints fill, line and content with the view's transform, if any, concatenated onto the dc's.
     */
    void paint(DC dc, ShapeView sv)
    {
        Transform transform = sv.getTransform();
        Transform save = null;
        if (transform != null)
        {
            save = dc.getTransform();
            Transform tmp = m_view.getAdapter().createTransform();
            tmp.copy(save);
            tmp.concatenate(transform);
            dc.setTransform(tmp);
        }
        try
        {
            paintFill(dc, sv);
            paintLine(dc, sv);
            paintContent(dc, sv);
        }
        finally
        {
            if (transform != null)
                dc.setTransform(save);
        }
    }

    void paintFill(DC dc, ShapeView sv)
    {
        ShapeImpl sp = sv.getShape();
        if (!sp.usesFillFormat())
            return;
        Brush brush = new Brush(sp.m_dg.m_dgg, sp);
        if (!brush.msofFilled())
            return;
        dc.setFill(brush);
        dc.fillShape(sv.getShapeAdapter(), sv.getRC());
    }

    void paintLine(DC dc, ShapeView sv)
    {
        ShapeImpl sp = sv.getShape();
        if (!sp.usesLineFormat())
            return;
        Pen pen = new Pen();
        pen.set(sp.m_dg.m_dgg, sp);
        if (pen.isNull())
            return;
        Rect rc = sv.getRC();
        if (sp.usesArrowFormat() && pen.isArrowheads())
        {
            // A line runs from the top left to the bottom right of its rectangle; flips are in the
            // transform.
            m_arrowPainter.paint(dc, pen, rc.left, rc.top, rc.right, rc.bottom);
            Point start = m_arrowPainter.getLineStartOffset();
            Point end = m_arrowPainter.getLineEndOffset();
            dc.setPen(pen);
            dc.line(rc.left + start.x, rc.top + start.y, rc.right + end.x, rc.bottom + end.y);
            return;
        }
        dc.setPen(pen);
        dc.drawShape(sv.getShapeAdapter(), rc);
    }

    void paintContent(DC dc, ShapeView sv)
    {
        ShapeImpl sp = sv.getShape();
        if (sp instanceof PictureImpl && ((PictureImpl) sp).hasImage())
            dc.drawImage(((PictureImpl) sp).getImageObj().getImageAdapter(sv.getDrawingAdapter()), sv.getRC());
        if (sp.hasClientTextbox())
            sv.getPainter().getClientPainter().paintTextbox(dc, sp.m_ct, sv.m_rcTextRect);
    }

    /**
     * Paints the sizing handles, and the rotation handle, of a selected shape.
     */
    void paintHandles(DC dc, ShapeView sv)
    {
        Point[] sizers = sv.getSizers();
        Rect rc = sv.getRC();
        for (int i = 1; i < 9; i++)
        {
            // The middle handles are left out where the shape is too small for them.
            if ((i == 1 || i == 5) && !isMidHandleHorz(rc))
                continue;
            if ((i == 3 || i == 7) && !isMidHandleVert(rc))
                continue;
            dc.invert(sizers[i].x - kHandleReach, sizers[i].y - kHandleReach, 2 * kHandleReach + 1, 2 * kHandleReach + 1);
        }
        if (Debug.s_bAllowDrawingRotation && sv.getShape().isAllowTransform())
        {
            Point rotator = sv.getRotator();
            dc.invert(rotator.x - kHandleReach, rotator.y - kHandleReach, 2 * kHandleReach + 1, 2 * kHandleReach + 1);
        }
    }

    /**
     * The rectangle the text of the shape is laid out in: the shape's rectangle less its text
     * margins, which the shape keeps in EMUs.
     */
    void getClientTextRect(DC dc, ShapeView sv)
    {
        ShapeImpl sp = sv.getShape();
        Rect rc = sv.getRC();
        double xRes = dc.getLogicalResolutionX() / 914400.0;
        double yRes = dc.getLogicalResolutionY() / 914400.0;
        int left = (int) Math.round(sp.getInt((short) 129) * xRes);
        int top = (int) Math.round(sp.getInt((short) 130) * yRes);
        int right = (int) Math.round(sp.getInt((short) 131) * xRes);
        int bottom = (int) Math.round(sp.getInt((short) 132) * yRes);
        sv.m_rcTextRect.set(rc.left + left, rc.top + top,
            Math.max(rc.left + left, rc.right - right), Math.max(rc.top + top, rc.bottom - bottom));
    }

    /**
     * Places the sizing handles around the shape's rectangle, numbered clockwise from the top
     * middle (1) to the top left (8), and the rotation handle above the top middle.
     */
    void initHandles(ShapeView sv)
    {
        Rect rc = sv.getSizerHandleRect(new Rect());
        int midX = rc.left + rc.getWidth() / 2;
        int midY = rc.top + rc.getHeight() / 2;
        Point[] sizers = sv.getSizers();
        sizers[1].set(midX, rc.top);
        sizers[2].set(rc.right, rc.top);
        sizers[3].set(rc.right, midY);
        sizers[4].set(rc.right, rc.bottom);
        sizers[5].set(midX, rc.bottom);
        sizers[6].set(rc.left, rc.bottom);
        sizers[7].set(rc.left, midY);
        sizers[8].set(rc.left, rc.top);
        sv.getRotator().set(midX, rc.top - kRotatorDistance);
    }

    /**
     * A middle handle on the top and bottom edges needs room beside the corner handles.
     */
    boolean isMidHandleHorz(Rect rc)
    {
        return rc.getWidth() > 6 * kHandleReach;
    }

    boolean isMidHandleVert(Rect rc)
    {
        return rc.getHeight() > 6 * kHandleReach;
    }

    /**
     * Inverts the outline of a shape of the given type at the given place, through the transform
     * when one is given. Inverting twice restores the screen.
     */
    void invertOutline(DC dc, int x, int y, int w, int h, short eType, short eShape, boolean bWithText, Transform transform)
    {
        double[] pts;
        if (eType == 1 && eShape == 2) // line
        {
            pts = new double[] { x, y, x + w, y + h };
        }
        else if (eType == 1 && eShape == 1) // oval
        {
            int n = 24;
            pts = new double[2 * (n + 1)];
            for (int i = 0; i <= n; i++)
            {
                double a = 2 * Math.PI * i / n;
                pts[2 * i] = x + w / 2.0 + Math.cos(a) * w / 2.0;
                pts[2 * i + 1] = y + h / 2.0 + Math.sin(a) * h / 2.0;
            }
        }
        else
        {
            pts = new double[] { x, y, x + w, y, x + w, y + h, x, y + h, x, y };
        }
        if (transform != null)
            transform.transform(pts, 0, pts, 0, pts.length / 2);
        for (int i = 0; i + 3 < pts.length; i += 2)
            invertLine(dc, (int) Math.round(pts[i]), (int) Math.round(pts[i + 1]),
                (int) Math.round(pts[i + 2]), (int) Math.round(pts[i + 3]));
    }

    /**
     * Inverts the pixels of a one pixel line, a step at a time along its longer axis.
     */
    private void invertLine(DC dc, int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        if (steps == 0)
        {
            dc.invert(x1, y1, 1, 1);
            return;
        }
        // The end point is left out, so joined lines do not invert their shared corner twice.
        for (int i = 0; i < steps; i++)
        {
            m_tmpPoint.set(x1 + (int) Math.round((double) dx * i / steps), y1 + (int) Math.round((double) dy * i / steps));
            dc.invert(m_tmpPoint.x, m_tmpPoint.y, 1, 1);
        }
    }
}
