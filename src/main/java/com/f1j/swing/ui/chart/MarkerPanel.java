/*
 * Lets the user edit the marker part of a chart Format and repaints a SampleFrame after each
 * change. The constructor wires the radios, the style combo and the two color buttons to
 * actionPerformed, and the size spinner to stateChanged. Both handlers do nothing until init has
 * filled the controls and stored the sample. Setter exceptions are caught in both handlers, and
 * the sample is still refreshed. A style or color change also switches the marker to custom, but a
 * size change leaves the mode as it is.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.Format;
import com.f1j.chart.MarkerFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The marker panel of the patterns tab, shown for series lines: automatic, no or a custom
 * marker, its style, foreground and background colors and its size in points. Each change goes
 * straight into the format and the sample frame.
 */
class MarkerPanel extends JPanel implements ActionListener, ChangeListener
{
    MarkerPanel(Tab tab, Format format)
    {
        // One column with as many rows as there are controls, and 2 pixel gaps.
        super(new GridLayout(0, 1, 2, 2));
        m_tab = tab;
        m_format = format;
        setBorder(BorderFactory.createTitledBorder(tab.getImplString(1073741891)));
        ButtonGroup group = new ButtonGroup();
        m_rbAuto = addRadio(group, 1073741846);
        m_rbNone = addRadio(group, 1073741847);
        m_rbCustom = addRadio(group, 1073741848);
        m_cbStyle = new JComboBox<Icon>();
        // Style codes run from 1 to 11.
        for (short s = 1; s <= 11; s++)
            m_cbStyle.addItem(new MarkerIcon(s));
        // An entry's index is its style code minus one; init and actionPerformed both rely on that
        // offset.
        m_cbStyle.addActionListener(this);
        add(m_cbStyle);
        m_btnFore = addButton(1073741892);
        m_btnBack = addButton(1073741893);
        // Starts at 5 and is held between 2 and 72 in steps of 1; init then loads the format's
        // size into it.
        m_spSize = new JSpinner(new SpinnerNumberModel(5, 2, 72, 1));
        m_spSize.addChangeListener(this);
        add(m_spSize);
    }

    /**
     * Reads the marker of the format into the controls; sample is updated on each change.
     */
    void init(short sType, SampleFrame sample)
    {
        MarkerFormat marker = m_format.marker();
        if (marker.isNone())
            m_rbNone.setSelected(true);
        else if (marker.isAuto())
            m_rbAuto.setSelected(true);
        else
            m_rbCustom.setSelected(true);
        // Style code 1 selects entry 0, and a code of 0 or below is clamped to entry 0. The index
        // change fires actionPerformed, which returns early here.
        m_cbStyle.setSelectedIndex(Math.max(0, marker.getStyle().getValue() - 1));
        m_btnFore.setBackground(new Color(marker.getForeColor()));
        m_btnBack.setBackground(new Color(marker.getBackColor()));
        // The size is rounded to whole points, so 7.5 becomes 8. setValue fires stateChanged,
        // which returns early while m_sample is null.
        m_spSize.setValue(Integer.valueOf((int) Math.round(marker.getSizePoints())));
        // The sample is set last, so the selections above write nothing into the format.
        m_sample = sample;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Skips the events that init's own selections trigger.
        if (m_sample == null)
            return;
        MarkerFormat marker = m_format.marker();
        Object src = e.getSource();
        try
        {
            if (src == m_rbAuto)
                marker.setAuto();
            else if (src == m_rbNone)
                marker.setNone();
            else if (src == m_rbCustom)
                marker.setCustom();
            else
            {
                // The index is mapped back to a code through getEStyle: entry 4 becomes style code
                // 5.
                if (src == m_cbStyle)
                    marker.setStyle(marker.getEStyle((short) (m_cbStyle.getSelectedIndex() + 1)));
                else
                {
                    // Radios and the combo are handled above, so the only sources left are the
                    // foreground and background buttons.
                    JButton btn = (JButton) src;
                    // The button's text is the chooser title, and its current background is the
                    // starting color.
                    Color c = JColorChooser.showDialog(this, btn.getText(), btn.getBackground());
                    // A cancelled chooser returns null, and nothing changes or repaints.
                    if (c == null)
                        return;
                    btn.setBackground(c);
                    // The alpha byte is masked off before the color is stored: 0xFF00FF00 becomes
                    // 0x00FF00.
                    if (btn == m_btnFore)
                        marker.setForeColor(c.getRGB() & 0xffffff);
                    else
                        marker.setBackColor(c.getRGB() & 0xffffff);
                }
                // Any style or color edit makes the marker custom; setSelected fires no action
                // event, so this does not loop.
                marker.setCustom();
                m_rbCustom.setSelected(true);
            }
        }
        catch (Exception ex)
        {
            // the style codes offered are all valid
        }
        // This runs after the catch as well, so the sample shows whatever the format holds, even
        // when a setter threw.
        m_sample.update();
    }

    public void stateChanged(ChangeEvent e)
    {
        if (m_sample == null)
            return;
        try
        {
            // The spinner holds whole numbers, which are passed on as points: 10 becomes 10.0.
            m_format.marker().setSizePoints(((Number) m_spSize.getValue()).doubleValue());
        }
        catch (Exception ex)
        {
            // the spinner keeps the size in range
        }
        m_sample.update();
    }

    private JRadioButton addRadio(ButtonGroup group, int id)
    {
        JRadioButton rb = new JRadioButton(m_tab.getImplString(id));
        group.add(rb);
        rb.addActionListener(this);
        add(rb);
        return rb;
    }

    /**
     * The button's label is also used as the color chooser's title in actionPerformed.
     */
    private JButton addButton(int id)
    {
        JButton btn = new JButton(m_tab.getImplString(id));
        btn.addActionListener(this);
        add(btn);
        return btn;
    }

    /**
     * Draws a marker style on a list entry.
     */
    private static class MarkerIcon implements Icon
    {
        MarkerIcon(short style)
        {
            m_style = style;
        }
        public int getIconWidth() { return 16; }
        public int getIconHeight() { return 12; }
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.setColor(c.getForeground());
            // Each shape fits a 10 by 10 box from (x+3, y+1) to (x+13, y+11), centered at (x+8,
            // y+6) in the 16 by 12 icon.
            int l = x + 3, r = x + 13, t = y + 1, b = y + 11, cx = x + 8, cy = y + 6;
            switch (m_style)
            {
            case 1: g.drawRect(l, t, 10, 10); break;
            case 2: g.drawPolygon(new int[] {cx, r, cx, l}, new int[] {t, cy, b, cy}, 4); break;
            case 3: g.drawPolygon(new int[] {cx, r, l}, new int[] {t, b, b}, 3); break;
            case 4: g.drawLine(l, t, r, b); g.drawLine(l, b, r, t); break;
            case 5: g.drawLine(l, t, r, b); g.drawLine(l, b, r, t); g.drawLine(cx, t, cx, b); break;
            case 6: g.drawLine(cx, cy, r, cy); break;
            case 7: g.drawLine(l, cy, r, cy); break;
            case 8: g.drawOval(l, t, 10, 10); break;
            case 9: g.drawLine(l, cy, r, cy); g.drawLine(cx, t, cx, b); break;
            case 10: g.drawPolygon(new int[] {l, r, cx}, new int[] {t, t, b}, 3); break;
            // Code 11, and any code outside 1 to 10, draws a short line from the left edge to the
            // center.
            default: g.drawLine(l, cy, cx, cy); break;
            }
        }
        private final short m_style;
    }

    private final Tab m_tab;
    private final Format m_format;
    private final JRadioButton m_rbAuto;
    private final JRadioButton m_rbNone;
    private final JRadioButton m_rbCustom;
    private final JComboBox<Icon> m_cbStyle;
    private final JButton m_btnFore;
    private final JButton m_btnBack;
    private final JSpinner m_spSize;
    private SampleFrame m_sample;
}
