/*
 * Shades a red color with alpha 0x80, then tints the result, checking that neither step changes
 * the alpha.
 */
package com.f1j.impl.paint.color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RGBColorTest {

    @Test
    public void shadingAHalfTransparentColorKeepsItsAlpha() {
        ColorImpl shaded = new RGBColor(0x80FF0000, true).transform(TransformType.SHADE, 0.5);
        // The unsigned shift by 24 leaves only the top byte, so alpha reads as 0x80 and not as a
        // negative number.
        assertEquals(0x80, shaded.getRGBA(null) >>> 24);
        assertEquals(0x80, shaded.transform(TransformType.TINT, 0.5).getRGBA(null) >>> 24);
    }
}
