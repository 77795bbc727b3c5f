/*
 * Draws a solid red sphere through a device context whose viewport maps the cube from -1 to 1 onto
 * a 100 by 100 image, then checks that the pixel at the image's centre is red.
 */
package com.f1j.chart.threed.paint;

import static org.junit.Assert.assertEquals;

import com.f1j.chart.ChartModel;
import com.f1j.impl.paint.Brush;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.engine.chart.JChart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class SphereTest {

    @Test
    public void sphereIsFilledAtTheMiddleOfTheViewport() {
        ChartModel model = JChart.create(null, 100, 100).getChartModel();
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        model.getLock();
        try {
            DC dc = new DC();
            dc.setDC2(((Adapter) model.getChartView().getAdapter()).getDC(g));
            // The cube's centre falls on pixel 50, 50 of this viewport.
            dc.getTransform().viewport(new Rectangle(0, 0, 100, 100), new Point(-1, -1, -1), new Point(1, 1, 1));
            dc.getTransform().updateModelStack();
            Brush brush = new Brush();
            brush.setSolid();
            brush.setFillColor(new RGBColor(0xFF0000));
            Sphere sphere = new Sphere();
            sphere.getPaintInfo().setBrush(brush);
            sphere.drawPrimary(dc);
            // The mask drops the alpha byte that getRGB returns.
            assertEquals(0xFF0000, img.getRGB(50, 50) & 0xFFFFFF);
        } finally {
            // This runs on failure too, so the lock is always released and the graphics freed.
            model.releaseLock();
            g.dispose();
        }
    }
}
