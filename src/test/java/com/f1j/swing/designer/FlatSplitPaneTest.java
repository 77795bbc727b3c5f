/*
 * Lays out a horizontal FlatSplitPane with two empty panels and moves its divider to 150. It then
 * paints the divider alone into an image of the divider's own size and expects the pane's red at
 * the image's centre.
 */
package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.junit.Test;

public class FlatSplitPaneTest {

    /** A divider away from the pane's origin is still filled with its color. */
    @Test
    public void theDividerIsFilledWhereverItSits() {
        FlatSplitPane pane = new FlatSplitPane(Color.RED, JSplitPane.HORIZONTAL_SPLIT, 0.0);
        pane.setLeftComponent(new JPanel());
        pane.setRightComponent(new JPanel());
        pane.setSize(300, 100);
        pane.setDividerLocation(150);
        // Laying out gives the divider its size. A zero width or height would make the
        // BufferedImage below throw.
        pane.doLayout();
        Component divider = ((BasicSplitPaneUI) pane.getUI()).getDivider();
        BufferedImage image = new BufferedImage(divider.getWidth(), divider.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.createGraphics();
        // The divider paints into g at the image's origin although it sits at about x 150 in the
        // pane, which is the case the test covers.
        divider.paint(g);
        g.dispose();
        assertEquals(Color.RED.getRGB(), image.getRGB(divider.getWidth() / 2, divider.getHeight() / 2));
    }
}
