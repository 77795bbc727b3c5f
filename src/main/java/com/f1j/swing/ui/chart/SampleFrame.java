/*
 * Paints a small preview of a chart Format inside a titled border, reading the line, fill and
 * marker again on each paint. The panels that edit the format call update after each write, and
 * update only schedules a repaint. The type given at construction picks what is drawn: line types
 * get one horizontal line, series lines add three markers, and other types get a filled rectangle
 * with an optional shadow and an outline. The line's color, weight and dash are set once on a
 * Graphics copy and used by both the horizontal line and the outline.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.Format;
import com.f1j.chart.LineFormat;
import com.f1j.chart.MarkerFormat;
import com.f1j.paint.FillFormat;
import com.f1j.swing.tools.Dialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The sample frame of the patterns tab: shows the fill, line and marker of the format as they
 * are set in the tab. The panels of the tab call update after each change.
 */
class SampleFrame extends JPanel
{
    SampleFrame(Dialog dialog, short sType, String title, Format format)
    {
        m_sType = sType;
        m_format = format;
        setBorder(BorderFactory.createTitledBorder(title));
        setPreferredSize(new Dimension(120, 70));
    }

    /**
     * Shows the format as it stands now.
     */
    void update()
    {
        repaint();
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Insets in = getInsets();
        int x = in.left + 8, y = in.top + 6;
        // The drawing area sits 8 pixels inside the border on the left and right and 6 pixels
        // inside at top and bottom; if no room is left, nothing is drawn.
        int w = getWidth() - in.left - in.right - 16, h = getHeight() - in.top - in.bottom - 12;
        if (w <= 0 || h <= 0)
            return;
        Graphics2D g2 = (Graphics2D) g.create();
        LineFormat line = m_format.line();
        boolean bLine = !line.isNone();
        if (bLine)
        {
            g2.setColor(line.isAuto() ? Color.black : new Color(line.getColor()));
            // The weight value divided by 15, with a minimum of 1 pixel: 45 gives a 3 pixel line,
            // and any value up to 15 gives 1.
            float weight = Math.max(1f, line.getWeight().getValue() / 15f);
            float[] dash = getDash(line.getStyle().getValue(), weight);
            g2.setStroke(new BasicStroke(weight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
        }
        if (m_sType == TabPatterns.eSeriesLine || m_sType == TabPatterns.eBasicLine)
        {
            int cy = y + h / 2;
            if (bLine)
                g2.drawLine(x, cy, x + w, cy);
            if (m_sType == TabPatterns.eSeriesLine)
                paintMarkers(g2, x, cy, w);
        }
        else
        {
            // The shadow is drawn first and offset by 4 pixels, so the fill covers all of it
            // except a strip along the right and bottom edges.
            if (m_sType == TabPatterns.eBasicFillWithShadow && line.isShadow())
            {
                g.setColor(Color.gray);
                g.fillRect(x + 4, y + 4, w, h);
            }
            FillFormat fill = m_format.fill();
            if (fill.isVisible())
            {
                g.setColor(fill.isAuto() ? Color.white : new Color(fill.getForeColor()));
                g.fillRect(x, y, w, h);
            }
            // The outline is drawn last with the line stroke, so it sits on top of the fill.
            if (bLine)
                g2.drawRect(x, y, w, h);
        }
        g2.dispose();
    }

    private void paintMarkers(Graphics2D g2, int x, int cy, int w)
    {
        MarkerFormat marker = m_format.marker();
        if (marker.isNone())
            return;
        // The size in twips divided by 15, with a minimum of 4 pixels: 150 twips gives 10.
        int size = Math.max(4, marker.getSizeTwips() / 15);
        // A plain 1 pixel stroke, so the markers do not take the line's dash or weight.
        g2.setStroke(new BasicStroke(1f));
        for (int i = 1; i <= 3; i++)
        {
            // The three markers are centered at a quarter, a half and three quarters of the width:
            // with w 96, at x+24, x+48 and x+72.
            int mx = x + w * i / 4 - size / 2, my = cy - size / 2;
            if (!marker.isBackColorNone())
            {
                g2.setColor(marker.isAuto() ? Color.white : new Color(marker.getBackColor()));
                g2.fillRect(mx, my, size, size);
            }
            if (!marker.isForeColorNone())
            {
                g2.setColor(marker.isAuto() ? Color.black : new Color(marker.getForeColor()));
                g2.drawRect(mx, my, size, size);
            }
        }
    }

    /**
     * The dash pattern of a line style (1 solid, 3 dot, 6 dash, 7 dash dot, 8 dash dot dot).
     */
    private static float[] getDash(short style, float weight)
    {
        // Lengths scale with the weight: weight 2 gives a dash of 12 and a dot of 4.
        float d = 2 * weight, l = 6 * weight;
        switch (style)
        {
        case 3:
            return new float[] {d, d};
        case 6:
            return new float[] {l, d};
        case 7:
            return new float[] {l, d, d, d};
        case 8:
            return new float[] {l, d, d, d, d, d};
        default:
            return null;
        }
    }

    private final short m_sType;
    private final Format m_format;
}
