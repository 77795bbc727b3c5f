/*
 * Holds a line segment as four public int coordinates, copyable through the newInstance and copy
 * pair.
 */
package com.f1j.impl.paint;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

/**
 * A line segment from (x1, y1) to (x2, y2).
 */
public class Segment extends Obj {

    public int x1;
    public int y1;
    public int x2;
    public int y2;

    public Segment() {
        super();
    }

    /**
     * Returns a segment from (0,0) to (0,0) for copy to fill.
     */
    public Mutable newInstance(CopyInfo ctx) {
        return new Segment();
    }

    /**
     * src must be a Segment, or the cast throws ClassCastException; the four coordinates are
     * copied by value.
     */
    public void copy(Const src, CopyInfo copyInfo) {
        Segment other = (Segment) src;
        set(other.x1, other.y1, other.x2, other.y2);
    }

    public void set(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public void set(Point p1, Point p2) {
        set(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Tells whether the point lies on the segment.
     */
    public boolean contains(int x, int y) {
        return com.f1j.math.Math.isPointOnLine(x1, y1, x2, y2, x, y);
    }
}
