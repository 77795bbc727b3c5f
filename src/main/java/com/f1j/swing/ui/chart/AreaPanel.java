/*
 * Edits the fill of a chart format through three exclusive radio buttons (automatic, none,
 * custom), a color button and a fill effects button. init copies the fill into the controls and
 * sets the sample frame to refresh; actionPerformed writes each click straight into the format's
 * fill and then updates that sample, if init gave one.
 */
package com.f1j.swing.ui.chart;

import com.f1j.chart.Format;
import com.f1j.paint.FillFormat;
import com.f1j.swing.engine.drawing.DrawingClient;
import com.f1j.swing.ui.drawing.FillEffectsDlg;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The area panel of the patterns tab: automatic, no or a custom fill of the format, its color,
 * and the fill effects dialog of the drawing layer. Each change goes straight into the format
 * and the sample frame.
 */
class AreaPanel extends JPanel implements ActionListener
{
    AreaPanel(Tab tab, Format format, DrawingClient client)
    {
        // One column with as many rows as controls, in the order they are added: the three radio
        // buttons, then the two buttons.
        super(new GridLayout(0, 1, 2, 2));
        m_tab = tab;
        m_format = format;
        m_client = client;
        setBorder(BorderFactory.createTitledBorder(tab.getImplString(1073741845)));
        // The group keeps the three radio buttons exclusive; each button stays reachable through
        // its field.
        ButtonGroup group = new ButtonGroup();
        m_rbAuto = addRadio(group, 1073741846);
        m_rbNone = addRadio(group, 1073741847);
        m_rbCustom = addRadio(group, 1073741848);
        m_btnColor = addButton(1073741849);
        m_btnEffects = addButton(1073741850);
    }

    /**
     * Reads the fill of the format into the controls; sample is updated on each change.
     */
    void init(short sType, SampleFrame sample)
    {
        m_sample = sample;
        FillFormat fill = m_format.fill();
        // Visibility is tested before the automatic flag, so a hidden fill selects None even when
        // it is also automatic.
        if (!fill.isVisible())
            m_rbNone.setSelected(true);
        else if (fill.isAuto())
            m_rbAuto.setSelected(true);
        else
            m_rbCustom.setSelected(true);
        // The color button shows the current fore color as its background, which the color chooser
        // then starts from.
        m_btnColor.setBackground(new Color(fill.getForeColor()));
    }

    public void actionPerformed(ActionEvent e)
    {
        FillFormat fill = m_format.fill();
        Object src = e.getSource();
        if (src == m_rbAuto)
        {
            fill.setVisible(true);
            fill.setAuto(true);
        }
        else if (src == m_rbNone)
            fill.setVisible(false);
        else if (src == m_rbCustom)
        {
            fill.setVisible(true);
            fill.setAuto(false);
        }
        else if (src == m_btnColor)
        {
            // A cancelled chooser returns null, and the early return leaves the fill, the controls
            // and the sample as they were.
            Color c = JColorChooser.showDialog(this, m_tab.getImplString(1073741849), m_btnColor.getBackground());
            if (c == null)
                return;
            fill.setVisible(true);
            fill.setAuto(false);
            fill.setSolid();
            // Keeps only the 24 RGB bits, so opaque red 0xFFFF0000 is stored as 0xFF0000.
            fill.setForeColor(c.getRGB() & 0xffffff);
            m_btnColor.setBackground(c);
            m_rbCustom.setSelected(true);
        }
        else if (src == m_btnEffects)
        {
            new FillEffectsDlg(m_client, fill).show();
            // Selects Custom when the effects dialog leaves the fill visible and not automatic.
            m_rbCustom.setSelected(fill.isVisible() && !fill.isAuto());
        }
        // m_sample is null until init runs, so earlier clicks change only the format.
        if (m_sample != null)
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

    private JButton addButton(int id)
    {
        JButton btn = new JButton(m_tab.getImplString(id));
        btn.addActionListener(this);
        add(btn);
        return btn;
    }

    private final Tab m_tab;
    private final Format m_format;
    private final DrawingClient m_client;
    private final JRadioButton m_rbAuto;
    private final JRadioButton m_rbNone;
    private final JRadioButton m_rbCustom;
    private final JButton m_btnColor;
    private final JButton m_btnEffects;
    private SampleFrame m_sample;
}
