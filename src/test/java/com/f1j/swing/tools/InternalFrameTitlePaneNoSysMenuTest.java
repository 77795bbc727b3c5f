package com.f1j.swing.tools;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JInternalFrame;

import org.junit.Test;

public class InternalFrameTitlePaneNoSysMenuTest {

    /** The title pane of a frame with all three buttons lays out and paints. */
    @Test
    public void theTitleOfAFrameWithButtonsPaints() {
        InternalFrameTitlePaneNoSysMenu pane = new InternalFrameTitlePaneNoSysMenu(
                new JInternalFrame("Title", true, true, true, true));
        pane.setSize(200, 18);
        pane.doLayout();
        Graphics g = new BufferedImage(200, 18, BufferedImage.TYPE_INT_RGB).createGraphics();
        pane.paint(g);
        g.dispose();
    }
}
