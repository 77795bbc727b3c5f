/*
 * Lets the user edit the line part of a chart Format in the patterns tab, and repaints a
 * SampleFrame as the line changes. The constructor builds the controls and wires each one to
 * actionPerformed, but nothing is written until init has read the format's line into them and
 * stored the sample. Until then the null sample is what stops init's own selection events from
 * writing back. After init, the radio buttons set the line mode directly, while a style, weight or
 * color change also forces the custom mode. STYLES and WEIGHTS map combo indexes to format values
 * in both directions.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.Format;
import com.f1j.chart.LineFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The line panel of the patterns tab: automatic, no or a custom line (the border where an area
 * is shown), its style, color and weight, and the shadow of the basic fill. Each change goes
 * straight into the format and the sample frame.
 */
class LinePanel extends JPanel implements ActionListener
{
    LinePanel(Tab tab, Format format, boolean bBorder)
    {
        // One column with as many rows as there are controls, and 2 pixel gaps.
        super(new GridLayout(0, 1, 2, 2));
        m_tab = tab;
        m_format = format;
        // bBorder only chooses which of two resource strings titles the border.
        setBorder(BorderFactory.createTitledBorder(tab.getImplString(bBorder ? 1073741888 : 1073741889)));
        ButtonGroup group = new ButtonGroup();
        m_rbAuto = addRadio(group, 1073741846);
        m_rbNone = addRadio(group, 1073741847);
        m_rbCustom = addRadio(group, 1073741848);
        m_cbStyle = new JComboBox<Icon>();
        // Each style entry is drawn at width 1 in STYLES order, so a combo index is also a STYLES
        // index.
        for (int i = 0; i < STYLES.length; i++)
            m_cbStyle.addItem(new LineIcon(STYLES[i].getValue(), 1));
        m_cbWeight = new JComboBox<Icon>();
        // Weight entries are solid lines of widths 1 to 4 in WEIGHTS order, so entry i stands for
        // WEIGHTS[i].
        for (int i = 0; i < WEIGHTS.length; i++)
            m_cbWeight.addItem(new LineIcon((short) 1, i + 1));
        // These listeners are attached now but do nothing until init stores the sample.
        m_cbStyle.addActionListener(this);
        m_cbWeight.addActionListener(this);
        add(m_cbStyle);
        m_btnColor = new JButton(tab.getImplString(1073741849));
        m_btnColor.addActionListener(this);
        add(m_btnColor);
        add(m_cbWeight);
        m_chkShadow = new JCheckBox(tab.getImplString(1073741890));
        m_chkShadow.addActionListener(this);
        add(m_chkShadow);
    }

    /**
     * Reads the line of the format into the controls; sample is updated on each change.
     */
    void init(short sType, SampleFrame sample)
    {
        LineFormat line = m_format.line();
        if (line.isNone())
            m_rbNone.setSelected(true);
        else if (line.isAuto())
            m_rbAuto.setSelected(true);
        else
            m_rbCustom.setSelected(true);
        // Changing the selected index fires actionPerformed, which returns early because m_sample
        // is still null.
        m_cbStyle.setSelectedIndex(indexOf(STYLES, line.getStyle()));
        m_cbWeight.setSelectedIndex(indexOf(WEIGHTS, line.getWeight()));
        // new Color(int) reads the low 24 bits as RGB and gives an opaque color.
        m_btnColor.setBackground(new Color(line.getColor()));
        // The box is shown only for the basic fill with shadow type; for other types it stays
        // hidden but still holds the format's value.
        m_chkShadow.setVisible(sType == TabPatterns.eBasicFillWithShadow);
        m_chkShadow.setSelected(line.isShadow());
        // The sample is set last, so the selections above write nothing into the format.
        m_sample = sample;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (m_sample == null)
            return;
        LineFormat line = m_format.line();
        Object src = e.getSource();
        if (src == m_rbAuto)
            line.setAuto();
        else if (src == m_rbNone)
            line.setNone();
        else if (src == m_rbCustom)
            line.setCustom();
        else if (src == m_chkShadow)
            line.setShadow(m_chkShadow.isSelected());
        else
        {
            // Each branch here sets something only a custom line has, so the line is made custom
            // below and its radio selected; setSelected fires no action event, so this does not
            // re-enter.
            if (src == m_btnColor)
            {
                Color c = JColorChooser.showDialog(this, m_tab.getImplString(1073741849), m_btnColor.getBackground());
                // A cancelled chooser returns null, and the format, the button and the sample are
                // left unchanged.
                if (c == null)
                    return;
                // Masking drops the alpha byte, so opaque red 0xFFFF0000 is stored as 0xFF0000.
                line.setColor(c.getRGB() & 0xffffff);
                m_btnColor.setBackground(c);
            }
            else if (src == m_cbStyle)
                line.setStyle(STYLES[m_cbStyle.getSelectedIndex()]);
            else if (src == m_cbWeight)
                line.setWeight(WEIGHTS[m_cbWeight.getSelectedIndex()]);
            line.setCustom();
            m_rbCustom.setSelected(true);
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
     * Compares by identity and falls back to index 0, so a value not found in the array selects
     * the first entry.
     */
    private static int indexOf(Object[] values, Object value)
    {
        for (int i = 0; i < values.length; i++)
            if (values[i] == value)
                return i;
        return 0;
    }

    /**
     * Draws a line of a style and a width on a list entry.
     */
    private static class LineIcon implements Icon
    {
        LineIcon(short style, int width)
        {
            m_style = style;
            m_width = width;
        }
        public int getIconWidth() { return 80; }
        public int getIconHeight() { return 12; }
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // Drawing on a copy keeps the dashed stroke out of the caller's Graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(c.getForeground());
            // Dash and gap lengths grow with the width: width 1 gives a dot of 2 and a dash of 6,
            // and width 4 gives 8 and 24.
            float d = 2 * m_width, l = 6 * m_width;
            // Style codes other than 3, 6, 7 and 8 get no dash array and are drawn solid.
            float[] dash = m_style == 3 ? new float[] {d, d}
                : m_style == 6 ? new float[] {l, d}
                : m_style == 7 ? new float[] {l, d, d, d}
                : m_style == 8 ? new float[] {l, d, d, d, d, d} : null;
            g2.setStroke(new BasicStroke(m_width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
            // The line is centered in the 12 pixel height and leaves 2 pixels free at each end of
            // the 80 pixel width.
            g2.drawLine(x + 2, y + 6, x + 78, y + 6);
            g2.dispose();
        }
        private final short m_style;
        private final int m_width;
    }

    /**
     * The order must match the entries added to m_cbStyle, because actionPerformed indexes this
     * array with the combo index.
     */
    private static final LineFormat.EStyle[] STYLES = {LineFormat.eLineSolid, LineFormat.eLineDash,
        LineFormat.eLineDot, LineFormat.eLineDashDot, LineFormat.eLineDashDotDot};
    /**
     * Same rule as STYLES: entry i of m_cbWeight is drawn at width i + 1 and stands for
     * WEIGHTS[i].
     */
    private static final LineFormat.EWeight[] WEIGHTS = {LineFormat.eHairline, LineFormat.eNarrow,
        LineFormat.eMedium, LineFormat.eWide};

    private final Tab m_tab;
    private final Format m_format;
    private final JRadioButton m_rbAuto;
    private final JRadioButton m_rbNone;
    private final JRadioButton m_rbCustom;
    private final JComboBox<Icon> m_cbStyle;
    private final JComboBox<Icon> m_cbWeight;
    private final JButton m_btnColor;
    private final JCheckBox m_chkShadow;
    /**
     * Null until init runs; both handlers test it to tell whether the panel is live.
     */
    private SampleFrame m_sample;
}
