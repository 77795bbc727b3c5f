package com.f1j.drawing;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.Pen;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.color.RGBColor;

/**
 * Paints the arrowheads a pen asks for at the ends of a line, and tells how far the line itself
 * must be shortened so that it does not show through a head. Arrowhead codes are those of
 * LineFormat: 1 solid, 2 stealth, 3 diamond, 4 oval, 5 open. The width and length codes 0 to 2
 * make a head 2, 3 or 5 times the line width.
 */
public class ArrowPainter
{
    private static final double[] s_sizeFactors = { 2, 3, 5 };

    private final Point m_startOffset = new Point();
    private final Point m_endOffset = new Point();
    private final int[] m_xs = new int[16];
    private final int[] m_ys = new int[16];

    public ArrowPainter()
    {
    }

    /**
     * How far the start of the line moves, towards its end, for the head drawn last.
     */
    public Point getLineStartOffset()
    {
        return m_startOffset;
    }

    /**
     * How far the end of the line moves, towards its start, for the head drawn last.
     */
    public Point getLineEndOffset()
    {
        return m_endOffset;
    }

    /**
     * The line width in device pixels, at least one.
     */
    private static double getDeviceWidth(DC dc, Pen pen)
    {
        return Math.max(1.0, pen.getWidth() * dc.getLogicalResolutionX() / 914400.0);
    }

    private static double getSizeFactor(int code)
    {
        return s_sizeFactors[Math.max(0, Math.min(code, s_sizeFactors.length - 1))];
    }

    /**
     * The length (or, with bLength false, the width) in device pixels of the head at the start (or
     * end) of a line drawn with the pen.
     */
    public int getDeviceLength(DC dc, Pen pen, boolean bStart, boolean bLength)
    {
        int code = bStart
            ? (bLength ? pen.getStartArrowLength() : pen.getStartArrowWidth())
            : (bLength ? pen.getEndArrowLength() : pen.getEndArrowWidth());
        return (int) Math.round(getSizeFactor(code) * getDeviceWidth(dc, pen));
    }

    /**
     * Paints the heads at both ends of the line from (x1, y1) to (x2, y2).
     */
    public void paint(DC dc, Pen pen, int x1, int y1, int x2, int y2)
    {
        m_startOffset.set(0, 0);
        m_endOffset.set(0, 0);
        if (pen.isNull() || (x1 == x2 && y1 == y2))
            return;

        dc.setFill(new RGBColor(pen.getColor(), true));
        dc.setPen(pen);
        double back = paintHead(dc, pen.getStartArrowhead(), x1, y1, x2, y2,
            getDeviceLength(dc, pen, true, true), getDeviceLength(dc, pen, true, false));
        setOffset(m_startOffset, x1, y1, x2, y2, back);
        back = paintHead(dc, pen.getEndArrowhead(), x2, y2, x1, y1,
            getDeviceLength(dc, pen, false, true), getDeviceLength(dc, pen, false, false));
        setOffset(m_endOffset, x2, y2, x1, y1, back);
    }

    private static void setOffset(Point offset, int x, int y, int xOther, int yOther, double back)
    {
        double len = Math.hypot(xOther - x, yOther - y);
        offset.set((int) Math.round((xOther - x) * back / len), (int) Math.round((yOther - y) * back / len));
    }

    /**
     * Paints one head with its tip at (x, y), pointing away from (xFrom, yFrom). Returns how far
     * back from the tip the line must end.
     */
    private double paintHead(DC dc, int style, int x, int y, int xFrom, int yFrom, double length, double width)
    {
        if (style == 0)
            return 0;
        double len = Math.hypot(x - xFrom, y - yFrom);
        // unit vector along the line towards the tip, and its normal
        double ux = (x - xFrom) / len;
        double uy = (y - yFrom) / len;
        double nx = -uy;
        double ny = ux;
        double halfWidth = width / 2;
        double bx = x - ux * length;
        double by = y - uy * length;

        switch (style)
        {
            case 1: // solid
                fill(dc, new double[] { x, bx + nx * halfWidth, bx - nx * halfWidth },
                    new double[] { y, by + ny * halfWidth, by - ny * halfWidth });
                return length;

            case 2: // stealth
            {
                double notch = length / 2;
                fill(dc, new double[] { x, bx + nx * halfWidth, x - ux * notch, bx - nx * halfWidth },
                    new double[] { y, by + ny * halfWidth, y - uy * notch, by - ny * halfWidth });
                return notch;
            }

            case 3: // diamond, centred on the end of the line
            {
                double half = length / 2;
                fill(dc, new double[] { x + ux * half, x + nx * halfWidth, x - ux * half, x - nx * halfWidth },
                    new double[] { y + uy * half, y + ny * halfWidth, y - uy * half, y - ny * halfWidth });
                return 0;
            }

            case 4: // oval, centred on the end of the line
            {
                int n = m_xs.length;
                double[] xs = new double[n];
                double[] ys = new double[n];
                for (int i = 0; i < n; i++)
                {
                    double a = 2 * Math.PI * i / n;
                    double along = Math.cos(a) * length / 2;
                    double across = Math.sin(a) * halfWidth;
                    xs[i] = x + ux * along + nx * across;
                    ys[i] = y + uy * along + ny * across;
                }
                fill(dc, xs, ys);
                return 0;
            }

            case 5: // open
                m_xs[0] = (int) Math.round(bx + nx * halfWidth);
                m_ys[0] = (int) Math.round(by + ny * halfWidth);
                m_xs[1] = x;
                m_ys[1] = y;
                m_xs[2] = (int) Math.round(bx - nx * halfWidth);
                m_ys[2] = (int) Math.round(by - ny * halfWidth);
                dc.polyLine(m_xs, m_ys, 3);
                return 0;

            default:
                return 0;
        }
    }

    private void fill(DC dc, double[] xs, double[] ys)
    {
        for (int i = 0; i < xs.length; i++)
        {
            m_xs[i] = (int) Math.round(xs[i]);
            m_ys[i] = (int) Math.round(ys[i]);
        }
        dc.fillPolygon(m_xs, m_ys, xs.length);
    }
}
