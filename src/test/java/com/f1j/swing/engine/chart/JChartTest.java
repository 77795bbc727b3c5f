/*
 * Exercises chart rendering in four tests. A standalone chart with one four-point series is
 * painted into an RGB image and its pixels inspected. A Canvas drawn as BMP is checked against the
 * size field in its own header. Canvas chart elements are read from XML, and malformed XML must
 * raise F1Exception. The chart model is locked while its data source is filled and again while it
 * draws.
 */
package com.f1j.swing.engine.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.f1j.chart.ChartModel;
import com.f1j.chart.DataSource;
import com.f1j.swing.common.Adapter;
import com.f1j.util.F1Exception;
import com.f1j.util.Value;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class JChartTest {

    @Test
    public void aStandaloneChartWithASmallSeriesPaintsIntoAnImage() throws Exception {
        JChart jChart = JChart.create(null, 300, 200);
        ChartModel model = jChart.getChartModel();
        model.getLock();
        try {
            DataSource data = model.getDataSource();
            data.setSeriesCount(1);
            data.setDataPointCount(0, 4);
            // Sets series 0, points 0 to 3, to 10, 15, 20 and 25.
            for (int p = 0; p < 4; p++) {
                Value v = new Value();
                v.setValue(10 + 5 * p);
                data.setDataPointValue(0, p, 0, v);
            }
        } finally {
            model.releaseLock();
        }
        // The image is filled white first, so any pixel that is not white counts as painted.
        BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 300, 200);
        g.setClip(0, 0, 300, 200);
        model.getLock();
        try {
            // encodeDraw draws through the device context that the view's adapter builds around g.
            jChart.encodeDraw(((Adapter) model.getChartView().getAdapter()).getDC(g));
        } finally {
            model.releaseLock();
            g.dispose();
        }
        // painted counts pixels that are not white. coloured counts pixels whose red and blue
        // channels differ, which white and pure greys never do.
        int painted = 0, coloured = 0;
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 300; x++) {
                Color c = new Color(img.getRGB(x, y));
                if (c.getRGB() != Color.white.getRGB()) painted++;
                if (c.getRed() != c.getBlue()) coloured++; // the series' fill, not grey axes or text
            }
        assertTrue("the chart left the image blank", painted > 0);
        assertTrue("the series was not painted", coloured > 0);
    }

    @Test
    public void aCanvasDrawnAsBmpGivesItsFileSizeInTheHeader() throws Exception {
        Canvas canvas = new Canvas();
        canvas.setSize(2000, 1500);
        canvas.setReturnType("BMP");
        byte[] bmp = canvas.draw();
        // Bytes 2 to 5 of a BMP header hold the file size as a little-endian 32-bit integer. Each
        // byte is masked with 255 to drop Java's sign and then shifted by 0, 8, 16 and 24. For
        // example, bytes 0x36, 0x10, 0x00, 0x00 give 0x1036, which is 4150.
        assertEquals(bmp.length, (bmp[2] & 255) | (bmp[3] & 255) << 8 | (bmp[4] & 255) << 16 | (bmp[5] & 255) << 24);
    }

    private static Canvas canvasWithChart(String xml) {
        Canvas canvas = new Canvas();
        // The new element receives the chart XML as a byte stream. The tests then call
        // describeModel or draw, which read it.
        canvas.insertChartElement(-1).setByteArrayInputStream(new ByteArrayInputStream(xml.getBytes()));
        return canvas;
    }

    @Test
    public void aCanvasChartIsReadFromItsXml() throws Exception {
        ByteArrayOutputStream model = new ByteArrayOutputStream();
        // The whole output is used as the assertion message, so a failure shows what was written.
        canvasWithChart("<chart name=\"Sales\"/>").describeModel(model);
        assertTrue(model.toString(), model.toString().contains("name=\"Sales\""));
    }

    @Test(expected = F1Exception.class)
    public void aCanvasWithMalformedChartXmlReportsTheError() throws Exception {
        // The chart tag is never closed, so draw must throw F1Exception.
        canvasWithChart("<chart").draw();
    }
}
