/*
 * Makes an empty copy of a zero-point polyline with newInstance, then checks that setFirstSegment
 * grows it to two points.
 */
package com.f1j.impl.paint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PolylineTest {

    @Test
    public void firstSegmentFitsIntoAnEmptyCopy() {
        Polyline line = (Polyline) new Polyline(0).newInstance(null);
        // The arguments are the points (1, 2) and (3, 4), so the second point must be (3, 4).
        line.setFirstSegment(1, 2, 3, 4);
        assertEquals(2, line.npoints);
        assertEquals(3, line.xpoints[1]);
        assertEquals(4, line.ypoints[1]);
    }
}
