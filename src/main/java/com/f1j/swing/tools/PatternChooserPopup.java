package com.f1j.swing.tools;

import com.f1j.impl.paint.Brush;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.common.DC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A drop-down of the fill patterns, each item drawn as a swatch in the current fill and pattern
 * colours. Item 0 is pattern 2, the first after none and solid, and the last is pattern 18.
 * Being a combo box, it tells its dialog of a new choice by an action event.
 */
public class PatternChooserPopup extends JComboBox
{
	public static final long serialVersionUID = 1L;

	private static final int kFirstPattern = 2;
	private static final int kLastPattern = 18;

	private final Adapter m_adapter;
	private final Brush m_brush = new Brush();
	private int m_rgbFill = 0xffffffff;
	private int m_rgbPattern = 0xff000000;

	/**
	 * @param bLightWeightPopup whether the drop-down is drawn inside the window rather than in a
	 * window of its own
	 */
	public PatternChooserPopup(Adapter adapter, boolean bLightWeightPopup)
	{
		m_adapter = adapter;
		for (int i = kFirstPattern; i <= kLastPattern; i++)
			addItem(Integer.valueOf(i));
		setLightWeightPopupEnabled(bLightWeightPopup);
		setRenderer(new Swatch());
		setSelectedIndex(0);
	}

	/**
	 * Sets the fill (background) and pattern (foreground) colours of the swatches, as ARGB.
	 */
	public void setColor(int rgbFill, int rgbPattern)
	{
		m_rgbFill = rgbFill;
		m_rgbPattern = rgbPattern;
		repaint();
	}

	private class Swatch extends JComponent implements ListCellRenderer
	{
		public static final long serialVersionUID = 1L;

		private int m_nPattern = kFirstPattern;
		private boolean m_bSelected;

		Swatch()
		{
			setPreferredSize(new Dimension(48, 16));
		}

		public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
		{
			m_nPattern = (value instanceof Integer) ? ((Integer)value).intValue() : kFirstPattern;
			m_bSelected = isSelected && index >= 0;
			setEnabled(PatternChooserPopup.this.isEnabled());
			return this;
		}

		protected void paintComponent(Graphics g)
		{
			Dimension size = getSize();
			if (m_bSelected)
			{
				g.setColor(javax.swing.UIManager.getColor("List.selectionBackground"));
				g.fillRect(0, 0, size.width, size.height);
			}
			// A disabled popup shows its swatch hollow.
			if (!isEnabled())
				return;
			m_brush.setPattern(m_nPattern);
			m_brush.setFillColor(ColorImpl.fromAWTColor(new Color(m_rgbFill, true)));
			m_brush.setPatternColor(ColorImpl.fromAWTColor(new Color(m_rgbPattern, true)));
			DC dc = m_adapter.getDC(this, g, m_adapter, false);
			dc.setFill(m_brush);
			dc.rectangle(2, 2, size.width - 4, size.height - 4);
			m_adapter.release(dc);
		}
	}
}
