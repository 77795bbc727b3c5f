/*
 * Declares an element that a view can size, show or hide, and paint at a position.
 */
package com.f1j.ss.matrix;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Size;

public interface Adornment {
    Size getSize();

    boolean isVisible();

    void paint(DC dc, int x, int y);
}
