/*
 * Writes a small metafile into memory as 16-bit little-endian words, plays it through the drawing
 * context of a JBook's view onto a white 100 by 100 image, and checks chosen pixels. play() writes
 * the same records each time except for the function code of the drawing record, so the pie and
 * the arc share the same geometry and brush.
 */
package com.f1j.swing.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.TrialSwitch;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MetaFileTest {

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    private static void words(ByteArrayOutputStream out, int... words) {
        // Each value is written low byte first. ByteArrayOutputStream.write keeps only the low 8
        // bits of its argument, so 100 becomes the bytes 100 and 0.
        for (int w : words) {
            out.write(w);
            out.write(w >> 8);
        }
    }

    /**
     * Plays a metafile that selects a solid red brush and then draws the given record, from the
     * top (90 degrees) round to the left (180 degrees) of the box 0,0 to 100,100.
     */
    private static BufferedImage play(int function) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        words(out, 1, 9, 0x300, 100, 0, 1, 20, 0, 0);
        words(out, 7, 0, 0x02FC, 0, 0xFF, 0, 0);
        words(out, 4, 0, 0x012D, 0);
        words(out, 11, 0, function, 50, 0, 0, 50, 100, 100, 0, 0);
        words(out, 3, 0, 0);
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 100);
        JBook jbook = new JBook();
        jbook.getLock();
        try {
            // The drawing context comes from the view's adapter and wraps g, so what the metafile
            // draws lands in image. The lock is held while the context is taken and used.
            DC dc = ((Adapter) jbook.getSSView().getAdapter()).getDC(g);
            assertTrue(new MetaFile(out.toByteArray()).draw(dc, 0, 0, 100, 100));
        } finally {
            jbook.releaseLock();
        }
        return image;
    }

    @Test
    public void aPieIsAFilledWedgeFromItsStartToItsEndAndAnArcIsItsOutline() {
        BufferedImage pie = play(0x081A);
        // Masking with 0xFFFFFF drops the alpha byte that getRGB returns. In the pie, (25,25) in
        // the upper-left quarter is red, (25,75) in the lower-left quarter stays white, and
        // (50,25) on the straight edge from the centre to the top is black.
        assertEquals(0xFF0000, pie.getRGB(25, 25) & 0xFFFFFF);
        assertEquals(0xFFFFFF, pie.getRGB(25, 75) & 0xFFFFFF);
        assertEquals(0, pie.getRGB(50, 25) & 0xFFFFFF);
        BufferedImage arc = play(0x0817);
        // The arc fills nothing: the same upper-left point stays white, as does (15,85) in the
        // lower-left quarter, outside the arc's span.
        assertEquals(0xFFFFFF, arc.getRGB(25, 25) & 0xFFFFFF);
        assertEquals(0xFFFFFF, arc.getRGB(15, 85) & 0xFFFFFF);
    }
}
