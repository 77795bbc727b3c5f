/*
 * Mutable integer point with public x and y fields, supporting copy, offset, comparison against
 * plain values and Euclidean distance to another point.
 */
package com.f1j.impl.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

public class Point extends Obj implements Cloneable {

    public int x;
    public int y;

    //
    // Constructor
    //
    public Point() {
        super();
    }

    //
    // Constructor
    //
    public Point(int x, int y) {
        this();

        set(x, y);
    }

    public Mutable newInstance(CopyInfo ctx) {
        return (Mutable) (new Point());
    }

    //
    // Compare the specified point to this one
    //
    public int compare(Const other) {
        Point polyPt = (Point) other;

        // The OR of the two differences is zero only when both are zero, so 0 means equal and a
        // nonzero result carries no ordering.
        return (polyPt.x - x) | (polyPt.y - y);
    }

    public void copy(Const original, CopyInfo ctx) {
        copy((Point) original);
    }


    //
    // Copy the specified point to this one
    //
    public void copy(Point polyPt) {
        this.x = polyPt.x;
        this.y = polyPt.y;
    }

    //
    // Determine the distance to the given point
    //
    public double distanceTo(Point other) {

        // Example: (0,0) to (3,4) gives sqrt(9 + 16) = 5.0.
        double dx = Math.abs(other.x - x);
        double dy = Math.abs(other.y - y);

        return Math.sqrt((dx * dx) + (dy * dy));
    }

    //
    // Equal to the specified single values ?
    //
    public boolean equals(int x, int y) {
        return (x == this.x) && (y == this.y);
    }

    //
    // Is empty ?
    //
    public boolean isEmpty() {
        // Only the origin counts as empty.
        return (x == 0 && y == 0);
    }

    public void offset(int dx, int dy) {
        x += dx;
        y += dy;
    }

    //
    // Set the point
    //
    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public String toString() {
        // Coordinates are appended only when assertions are enabled.
        IndirectValue<String> result = new IndirectValue<>(super.toString());

        assert new Debug.AssertBlock() {
            protected void run() {
                result.set(result.get() + "[x=" + Point.this.x + ",y=" + Point.this.y + "]");
            }
        }.result();

        return result.get();
    }

}
