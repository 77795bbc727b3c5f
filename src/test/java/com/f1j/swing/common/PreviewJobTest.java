/*
 * Puts a number, a text and a formula into a new JBook and builds a print preview for its view.
 * The test expects exactly one page image back, with some dark pixels on it.
 */
package com.f1j.swing.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.f1j.ss.Printer;
import com.f1j.ss.View;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.TrialSwitch;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PreviewJobTest {

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    @Test
    public void previewPaintsTheSheetsPage() throws Exception {
        JBook jbook = new JBook();
        jbook.setNumber(0, 0, 1);
        jbook.setText(1, 0, "second row text");
        jbook.setFormula(2, 0, "SUM(A1:A1)");
        View view = jbook.getSSView();
        // The lock is held around the printer and the preview job and released in finally.
        view.getLock();
        try {
            Printer printer = new Printer(view, true, null);
            printer.init();
            ArrayList<BufferedImage> pages = ((PreviewJob) view.getAdapter().createPreviewJob(printer)).paintPages();
            assertEquals(1, pages.size());
            BufferedImage page = pages.get(0);
            int dark = 0;
            for (int y = 0; y < page.getHeight(); y++)
                for (int x = 0; x < page.getWidth(); x++)
                    if ((page.getRGB(x, y) & 0xff) < 128)
                        dark++;
            assertTrue("painted pixels: " + dark, dark > 50);
        } finally {
            view.releaseLock();
        }
    }
}
