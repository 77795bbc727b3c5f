/*
 * Fills A1:D5 with quarter labels and three columns of numbers, then adds a column, a line and a
 * pie chart linked to that range. The column chart is painted into an image and its category axis
 * checked, and it is also cloned. The book is then written and read back as two file types through
 * SheetShapesTest.writeAndRead, and each chart's type, title, series formula and data counts are
 * compared. Two smaller tests round-trip one error-bar setting and a time-scale minor unit in the
 * same way.
 */
package com.f1j.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.f1j.chart.AxisImpl;
import com.f1j.chart.Chart;
import com.f1j.chart.ErrorBar;
import com.f1j.chart.Scale;
import com.f1j.chart.TimeScaleImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.engine.chart.JChart;
import com.f1j.util.CharBuffer;
import com.f1j.util.TrialSwitch;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SheetChartTest {

    @Before
    public void setUp() {
        // The empty resource tables give every function the same empty name, which the matrix
        // parser's check for unique names refuses; the program runs without that check.
        getClass().getClassLoader().setClassAssertionStatus("com.f1j.ss.matrix.Parser", false);
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    @Test
    public void chartsOverARangePaintCopyAndComeBackFromXlsAndXlsxFiles() throws Exception {
        BookModel model = BookModel.Factory.create();
        // Row 1 holds the headers with an empty corner, and rows 2 to 5 hold Q1..Q4 plus numbers
        // r*10+c, for example 43 in D5. That gives three series of four points each.
        String[] heads = {"", "North", "South", "East"};
        for (int c = 0; c < 4; c++)
            model.setText(0, 0, c, heads[c]);
        for (int r = 1; r <= 4; r++) {
            model.setText(0, r, 0, "Q" + r);
            for (int c = 1; c < 4; c++)
                model.setNumber(0, r, c, r * 10 + c);
        }
        String[] titles = {"Column", "Line", "Pie"};
        // Chart type codes are paired by index with the titles, and read back in the same order.
        short[] types = {0, 1, 6};
        GRChart column = null;
        for (int i = 0; i < 3; i++) {
            // The anchor's second and fourth values move by 12 per chart (1..11, 13..23, 25..35),
            // so the three charts do not share a place.
            GRChart chart = (GRChart) model.addObject(GRObject.eChart, 5, 1 + 12 * i, 11, 11 + 12 * i);
            chart.setChartType(types[i]);
            chart.setLinkRange("$A$1:$D$5", false);
            chart.setTitle(titles[i]);
            // The column chart is kept so that it can be painted and cloned below.
            if (i == 0)
                column = chart;
        }

        Chart chart = column.getChartModel().getChart();
        // The chart, the image and the clip are all 400 by 300, so painting covers the whole
        // image.
        JChart jChart = JChart.create(chart, 400, 300);
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setClip(0, 0, 400, 300);
        jChart.getLock();
        try {
            // The device context comes from the chart view's adapter wrapped around g, and
            // painting happens while the chart lock is held.
            jChart.encodeDraw(((Adapter) jChart.getChartModel().getChartView().getAdapter()).getDC(g));
            Scale categories = chart.getAxisAPI((short) 0, 0).getScale();
            // The four categories come from A2:A5; value (0, 3) is the last one, whose text is Q4.
            assertEquals(4, categories.getValueCount());
            CharBuffer label = new CharBuffer();
            categories.getValue(0, 3).getText(label, model.getBook().getGroup());
            assertEquals("Q4", label.toString());
        } finally {
            jChart.releaseLock();
            g.dispose();
        }
        // The clone must keep the column type, code 0.
        Chart copy = chart.cloneWithModelSource();
        assertNotNull(copy);
        assertEquals(0, copy.getChartType());

        // The rectangle follows the three charts in object order, and the loop below only casts
        // the first three objects.
        model.addObject(GRObject.eRectangle, 12, 1, 14, 4);
        for (short fileType : new short[] {11, 19}) {
            // Each round trip starts again from the same in-memory model.
            BookModel read = SheetShapesTest.writeAndRead(model, fileType);
            read.getLock();
            try {
                GRObject object = read.getFirstObject();
                for (int i = 0; i < 3; i++, object = object.getNextObject()) {
                    GRChart back = (GRChart) object;
                    assertEquals(types[i], back.getChartType());
                    assertEquals(titles[i], back.getTitle());
                    // Series 1 takes its values from column C rows 2 to 5, with the sheet named
                    // '1' as the round trip writes it.
                    assertEquals("'1'!$C$2:$C$5", back.getSeriesYValueFormula(1));
                    Chart backChart = back.getChartModel().getChart();
                    assertEquals(1, backChart.validateData());
                    // There are three series from columns B to D, and series 1 has four points
                    // from rows 2 to 5.
                    assertEquals(3, backChart.getDataSource().getSeriesCount());
                    assertEquals(4, backChart.getDataSource().getDataPointCount(1));
                }
            } finally {
                read.releaseLock();
            }
        }
    }

    /** Error bars saved without end caps come back without them from an xlsx file. */
    @Test
    public void errorBarsWithoutEndCapsComeBackFromAnXlsxFile() throws Exception {
        BookModel model = BookModel.Factory.create();
        for (int r = 0; r < 4; r++) {
            // A1:A4 hold Q0..Q3 and B1:B4 hold 1..4, so the chart linked to A1:B4 has a single
            // series, index 0.
            model.setText(0, r, 0, "Q" + r);
            model.setNumber(0, r, 1, r + 1);
        }
        GRChart chart = (GRChart) model.addObject(GRObject.eChart, 5, 1, 11, 11);
        chart.setLinkRange("$A$1:$B$4", false);
        model.getLock();
        try {
            // The error bars are changed under the model's lock; the cleared end cap is what must
            // come back.
            ErrorBar bar = chart.getChartModel().getChart().getSeriesAPI(0).getErrorBarsFromType((short) 3);
            bar.setVisible(true);
            bar.setTeeTop(false);
        } finally {
            model.releaseLock();
        }

        BookModel read = SheetShapesTest.writeAndRead(model, (short) 19);
        read.getLock();
        try {
            // The chart is the book's only object, so the first object holds the error bars to
            // compare.
            ErrorBar back = ((GRChart) read.getFirstObject()).getChartModel().getChart().getSeriesAPI(0)
                .getErrorBarsFromType((short) 3);
            assertTrue(back.isVisible());
            assertFalse(back.isTeeTop());
        } finally {
            read.releaseLock();
        }
    }

    /** A date axis's own minor unit, as an xls file brings it, is kept by saving an xls file. */
    @Test
    public void dateAxisMinorUnitComesBackFromAnXlsFile() throws Exception {
        BookModel model = BookModel.Factory.create();
        for (int r = 0; r < 4; r++) {
            // Column A holds 40000..40003 as the category values; updateScaleType(2) then gives
            // axis 0 the time scale checked below.
            model.setNumber(0, r, 0, 40000 + r);
            model.setNumber(0, r, 1, r + 1);
        }
        GRChart chart = (GRChart) model.addObject(GRObject.eChart, 5, 1, 11, 11);
        chart.setLinkRange("$A$1:$B$4", false);
        model.getLock();
        try {
            AxisImpl axis = (AxisImpl) chart.getChartModel().getChart().getAxisAPI((short) 0, 0);
            axis.updateScaleType((short) 2);
            axis.getTimeScaleImpl().setAutoMinorUnit(false);
            // The interval is written straight into the field after automatic minor units are
            // switched off, so the value 5 is the one the round trip must keep.
            axis.getTimeScaleImpl().m_iMinorUnitInterval = 5;
        } finally {
            model.releaseLock();
        }

        BookModel read = SheetShapesTest.writeAndRead(model, (short) 11);
        read.getLock();
        try {
            TimeScaleImpl back = ((AxisImpl) ((GRChart) read.getFirstObject()).getChartModel().getChart()
                .getAxisAPI((short) 0, 0)).getTimeScaleImpl();
            assertFalse(back.isAutoMinorUnit());
            assertEquals(5, back.getMinorUnitInterval());
        } finally {
            read.releaseLock();
        }
    }
}
