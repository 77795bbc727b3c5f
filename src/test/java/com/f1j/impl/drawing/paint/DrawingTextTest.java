/*
 * Exercises text and device drawing: font runs in MFTextRuns after a font change and a removal,
 * reading order from a reused layout array, twips and device conversions and clipping on a
 * LogicalDC at 192 pixels per inch, character-wrapped layout in MFTextView, and the locale serif
 * font. TrialSwitch is off for every test.
 */
package com.f1j.impl.drawing.paint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.f1j.chart.ChartModel;
import com.f1j.impl.paint.AbstractFont;
import com.f1j.impl.paint.Rectangle;
import com.f1j.ss.BookModel;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.engine.chart.JChart;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;
import com.f1j.util.TrialSwitch;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DrawingTextTest {

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    private static Font font(String name) {
        // A font of size 200 with no group and both flags false.
        return new Font((Group) null, name, 200, false, false);
    }

    @Test
    public void fontRunsFollowAFontChangeAndARemoval() {
        Font a = font("Serif"), b = font("SansSerif"), c = font("Monospaced");

        // a font set on the character just before the last run leaves one run per position
        MFTextRuns runs = new MFTextRuns();
        runs.addFont(a, 0);
        runs.addFont(b, 5);
        // Setting c on the one character at 4 of a 10-character text adds a run at 4, while b
        // still starts at 5, so the runs are 0, 4, 5 and the third is still b.
        runs.setFont(c, 4, 1, 10);
        assertArrayEquals(new int[] {0, 4, 5}, runs.getPositions());
        assertEquals(b, runs.getFont(2));

        // removing characters 3 to 6 lets the run that started at 5 go on from 3
        runs = new MFTextRuns();
        runs.addFont(a, 0);
        runs.addFont(b, 5);
        runs.addFont(c, 9);
        // Removing 4 characters from 3 drops positions 3 to 6: a stays at 0, b's run now starts at
        // 3, and c moves from 9 to 5.
        runs.remove(3, 4);
        assertArrayEquals(new int[] {0, 3, 5}, runs.getPositions());
    }

    @Test
    public void readingOrderOfAShorterTextIgnoresTheLongerTextBefore() {
        TextLayoutInfo info = TextLayoutInfo.getTextLayoutInfo(0);
        // The first call gets a null array, so it makes a new one for the six-character text; that
        // array is passed to the next call.
        int[] layout = info.getTextLayoutInfo(null, new CharBuffer("abcdef"));
        // an Arabic digit alone reads right to left, whatever the reused array held
        layout = info.getTextLayoutInfo(layout, new CharBuffer("\u0661"));
        // A single Arabic-Indic digit must resolve to right-to-left, even though the reused array
        // first held the longer text's layout.
        assertEquals(TextLayoutInfo.eReadingOrderRTL, info.resolveContextReadingOrder(layout));
    }

    @Test
    public void logicalUnitsAtTwiceTheScreenResolutionMapBackToTwipsAndClipBounds() throws Exception {
        JChart jChart = JChart.create(null, 200, 100);
        ChartModel model = jChart.getChartModel();
        BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setClip(0, 0, 200, 100);
        model.getLock();
        try {
            LogicalDC dc = new LogicalDC();
            dc.setDC(((Adapter) model.getChartView().getAdapter()).getDC(g));
            // 192 pixels per inch is twice 96; 1440 twips are one inch, so 1440 becomes 192 pixels
            // and back, and 720 twips become 96 pixels and back.
            dc.setPixelRes(192, 192);
            assertEquals(1440, dc.device2TwipsX(dc.twips2DeviceX(1440)));
            assertEquals(720, dc.device2TwipsY(dc.twips2DeviceY(720)));

            dc.translate(40, 20);
            // After moving the origin by (40, 20), the clip is set at (0, 0) in the moved
            // coordinates, and getClipBounds must report it at (0, 0) in those same coordinates.
            dc.setClipRect(0, 0, 100, 60);
            Rectangle clip = dc.getClipBounds();
            assertEquals(0, clip.x);
            assertEquals(0, clip.y);
            // The logical DC is disposed inside the lock, before the model is released and the
            // Graphics is disposed.
            dc.dispose();
        } finally {
            model.releaseLock();
            g.dispose();
        }
    }

    @Test
    public void characterWrappedLinesKeepTheirOwnWidthAndFollowANewBoxWidth() {
        Group group = BookModel.Factory.create().getBook().getGroup();
        DCDefaultInfo dc = new DCDefaultInfo(group);
        Font f = font("SansSerif");
        dc.setFont(f);
        // The widths of three and four characters in this font are the measures the layout is
        // checked against.
        int three = dc.getTextWidth("abc"), four = dc.getTextWidth("abcd");
        MFText text = new MFText();
        text.setText("abcd", f);
        text.setCharacterWrap(true);
        MFTextView view = new MFTextView(text, group);
        // "abc" fits and "d" goes on a second line as wide as itself
        assertEquals(three, view.getWidth(dc, four - 1, 1000));
        // The height of the two-line layout, used below as the scale for a single line.
        int twoLines = view.getHeight(dc, four - 1, 1000);
        // with room for all, the text is laid out again on one line
        assertEquals(four, view.getWidth(dc, 1000, 1000));
        // One line is half the height of two, so the line height is the same after the text is
        // laid out again.
        assertEquals(twoLines / 2, view.getHeight(dc, 1000, 1000));
    }

    @Test
    public void localSerifFontTakesTheLocaleSerifName() {
        Group group = BookModel.Factory.create().getBook().getGroup();
        // A default Font passed to getLocalSerif gives a font named "Serif" for this group's
        // locale.
        assertEquals("Serif", AbstractFont.getLocalSerif(new Font(), group, 200, false, false).getName());
    }
}
