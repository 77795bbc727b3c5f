/*
 * Growable list of integer vertices kept in two parallel arrays, of which only the first npoints
 * entries are in use. Points are appended through addPoint, which grows the arrays, while add and
 * set build from another polygon or from a rectangle's four corners. getBounds recomputes the
 * bounding box on each call into one cached Rectangle, which translate also shifts and copy
 * clones, and contains uses that box to reject points before the exact test.
 */
package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

/**
 * Represents an enclosed figure given by a list of points
 */

public class Polygon extends Obj {

    /**
     * Count of vertices in use; the arrays may be longer, and entries past this count are ignored.
     */
    public int npoints;
    public int xpoints[];
    public int ypoints[];
    /**
     * Reused by calculateBounds, so each getBounds call returns the same object with fresh values.
     */
    private Rectangle bounds;

    //
    // Constructor
    //
    public Polygon() {
        super();

        xpoints = new int[4];
        ypoints = new int[4];
    }

    //
    // Constructor
    //
    public Polygon(int npoints) {
        super();

        // The vertices exist from the start, all at (0,0).
        this.npoints = npoints;

        xpoints = new int[this.npoints];
        ypoints = new int[this.npoints];
    }

    //
    // Constructor
    //
    public Polygon(int xpoints[], int ypoints[], int npoints) {
        this(npoints);

        // Copies only the first npoints entries, so the source arrays must hold at least that
        // many.
        System.arraycopy(xpoints, 0, this.xpoints, 0, this.npoints);
        System.arraycopy(ypoints, 0, this.ypoints, 0, this.npoints);
    }

    public Polygon(Polygon other) {
        this(other.xpoints, other.ypoints, other.npoints);
    }

    public Mutable newInstance(CopyInfo ctx) {
        Polygon polygon = new Polygon(this.npoints);

        // Same capacity as this polygon but no vertices, ready for copy to fill.
        polygon.npoints = 0;
        return (Mutable) (polygon);
    }

    //
    // Copy the specified polygon to this one
    //
    public void copy(Const original, CopyInfo ctx) {
        Polygon polygon = (Polygon) original;

        // Arrays are replaced only when too small, so larger existing capacity is kept.
        if (xpoints.length < polygon.npoints) {
            xpoints = new int[polygon.npoints];
            ypoints = new int[polygon.npoints];
        }

        npoints = polygon.npoints;

        System.arraycopy(polygon.xpoints, 0, xpoints, 0, npoints);
        System.arraycopy(polygon.ypoints, 0, ypoints, 0, npoints);
        // The bounds are cloned, so later getBounds calls on either polygon do not alter the
        // other's box.
        bounds = (polygon.bounds == null) ? null : (Rectangle) polygon.bounds.clone(ctx);
    }

    //
    // Append the specified polygon to this one
    //
    public void add(Polygon polygon) {
        for (int iPt = 0; iPt < polygon.npoints; iPt++) {
            addPoint(polygon.xpoints[iPt], polygon.ypoints[iPt]);
        }
    }

    public void add(Rectangle rectangle) {
        // Corners go top-left, top-right, bottom-right, bottom-left, the order getAsRectangle
        // relies on when it reads points 0 and 2.
        addPoint(rectangle.x, rectangle.y);
        addPoint(rectangle.right(), rectangle.y);
        addPoint(rectangle.right(), rectangle.bottom());
        addPoint(rectangle.x, rectangle.bottom());
    }

    //
    // Add a point to this polygon
    //
    public void addPoint(int x, int y) {
        if (npoints == xpoints.length) {
            // Capacity doubles, with 4 as the minimum: a length of 0 becomes 4, and 4 becomes 8.
            int newLength = Math.max(npoints * 2, 4);
            int tmp[] = new int[newLength];

            System.arraycopy(xpoints, 0, tmp, 0, npoints);

            xpoints = tmp;

            tmp = new int[newLength];

            System.arraycopy(ypoints, 0, tmp, 0, npoints);

            ypoints = tmp;
        }

        xpoints[npoints] = x;
        ypoints[npoints] = y;

        npoints++;
    }

    //
    // Does this polygon contain the specified point ?
    //
    public boolean contains(int x, int y) {
        // Points outside the bounding box are rejected without the exact polygon test.
        return (getBounds().contains(x, y))
                ? com.f1j.math.Math.isPointOnPolygon(xpoints, ypoints, npoints, x, y, false)
                : false;
    }

    //
    // Is equal to the specified polygon ?
    //
    public boolean equals(Polygon polygon) {
        // Compares only the used vertices in order, so the same shape started from another vertex
        // is unequal; this overload does not replace equals(Object).
        if (npoints != polygon.npoints)
            return (false);

        for (int i = 0; i < npoints; i++) {
            if (xpoints[i] != polygon.xpoints[i] || ypoints[i] != polygon.ypoints[i])
                return (false);
        }

        return (true);
    }

    //
    // Get the bounding rectangle
    //
    public Rectangle getBounds() {
        return calculateBounds();
    }

    public void getAsRectangle(Rectangle rectangle) {
        assert npoints == 4;
        int x = xpoints[0];
        int y = ypoints[0];
        // Example: points (10,20), (40,20), (40,60), (10,60) give x 10, y 20, width 30, height 40.
        int width = xpoints[2] - x;
        int height = ypoints[2] - y;
        rectangle.setBounds(x, y, width, height);
    }

    //
    // Reset this polygon
    //
    public void set(Polygon polygon) {
        // Passing this polygon itself leaves it empty, because the count is zeroed before add
        // reads it.
        npoints = 0;

        add(polygon);
    }

    public void set(Rectangle rectangle) {
        npoints = 0;

        add(rectangle);
    }

    //
    // Translate the polygon by the values specified
    //
    public void translate(int xtr, int ytr) {
        int i = npoints;

        while (i-- > 0) {
            xpoints[i] += xtr;
            ypoints[i] += ytr;
        }

        // Keeps the cached box in line with the moved vertices.
        if (bounds != null)
            bounds.translate(xtr, ytr);
    }

    public String toString() {
        IndirectValue<String> result = new IndirectValue<>(super.toString());

        // The vertex listing is built only when assertions are enabled.
        assert new Debug.AssertBlock() {
            protected void run() {
                String output = "\r\nPOLYGON\r\n";

                for (int i = 0; i < npoints; i++)
                    output += "(x=" + xpoints[i] + ", y=" + ypoints[i] + ")\r\n";

                result.set(result.get() + output);
            }
        }.result();

        return result.get();
    }

    private Rectangle calculateBounds() {
        // With no vertices the extremes keep their starting values, giving a box at
        // Integer.MAX_VALUE whose width and height wrap around to 1.
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;

        for (int i = 0; i < npoints; i++) {
            int x = xpoints[i];
            left = Math.min(left, x);
            right = Math.max(right, x);

            int y = ypoints[i];
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
        }
        if (bounds == null) {
            bounds = new Rectangle();
        }
        // Width and height are differences of the extremes, so a single point gives a zero-size
        // box.
        bounds.setBounds(left, top, right - left, bottom - top);
        return bounds;
    }
}
