package com.f1j.swing.ui.chart;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
* <p> Description: </p> Display panel of the error bars tab: one toggle
* button for each direction the error bars show (both, plus, minus, none),
* drawn along the X or the Y axis.
**/
class ErrorBarDisplayPanel
extends TogglePanelBase
{
	ErrorBarDisplayPanel(Tab tab, boolean bXValues)
	{
		super(tab);
		setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));
		ButtonGroup group = new ButtonGroup();
		JToggleButton[] buttons = new JToggleButton[4];
		for (int i = 0; i < buttons.length; i++)
		{
			buttons[i] = new JToggleButton(new DirectionIcon(i, bXValues));
			group.add(buttons[i]);
			add(buttons[i]);
		}
		setButtonTypes(buttons);
	}
	void select(boolean bPlus, boolean bMinus)
	{
		setSelectedIndex(bPlus ? (bMinus ? eBoth : ePlus) : (bMinus ? eMinus : eNone));
	}
	boolean isPlus()
	{
		int i = getSelectedIndex();
		return i == eBoth || i == ePlus;
	}
	boolean isMinus()
	{
		int i = getSelectedIndex();
		return i == eBoth || i == eMinus;
	}
	private static final int eBoth = 0;
	private static final int ePlus = 1;
	private static final int eMinus = 2;
	private static final int eNone = 3;

	/**
	 * Draws a point with its error bar in the direction of a button.
	 */
	private static class DirectionIcon implements Icon
	{
		DirectionIcon(int direction, boolean bXValues)
		{
			m_direction = direction;
			m_bXValues = bXValues;
		}
		public int getIconWidth() { return 32; }
		public int getIconHeight() { return 32; }
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(c.getForeground());
			int cx = x + 16, cy = y + 16;
			g.fillRect(cx - 2, cy - 2, 5, 5);
			if (m_direction == eBoth || m_direction == ePlus)
				drawBar(g, cx, cy, 1);
			if (m_direction == eBoth || m_direction == eMinus)
				drawBar(g, cx, cy, -1);
		}
		private void drawBar(Graphics g, int cx, int cy, int sign)
		{
			if (m_bXValues)
			{
				int ex = cx + sign * 12;
				g.drawLine(cx, cy, ex, cy);
				g.drawLine(ex, cy - 4, ex, cy + 4);
			}
			else
			{
				int ey = cy - sign * 12;
				g.drawLine(cx, cy, cx, ey);
				g.drawLine(cx - 4, ey, cx + 4, ey);
			}
		}
		private final int m_direction;
		private final boolean m_bXValues;
	}
}
