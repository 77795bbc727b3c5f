package com.f1j.swing.ui.chart;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
* <p> Description: </p> Panel of the bar shape tab: one toggle button for
* each shape of the 3D bars (box, pyramid, cylinder and cone).
**/
class BarShapePanel
extends TogglePanelBase
{
	BarShapePanel(Tab tab)
	{
		super(tab);
		setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));
		ButtonGroup group = new ButtonGroup();
		JToggleButton[] buttons = new JToggleButton[4];
		for (int i = 0; i < buttons.length; i++)
		{
			buttons[i] = new JToggleButton(new ShapeIcon(i));
			group.add(buttons[i]);
			add(buttons[i]);
		}
		setButtonTypes(buttons);
	}
	/**
	 * Selects the button of the shape: the pyramid narrows to the top, the
	 * cylinder is round; a cone is both.
	 */
	void select(boolean bPyramid, boolean bCylinder)
	{
		setSelectedIndex((bPyramid ? ePyramid : 0) | (bCylinder ? eCylinder : 0));
	}
	boolean isPyramid()
	{
		return (getSelectedIndex() & ePyramid) != 0;
	}
	boolean isCylinder()
	{
		return (getSelectedIndex() & eCylinder) != 0;
	}
	private static final int ePyramid = 1;
	private static final int eCylinder = 2;

	/**
	 * Draws the outline of a shape on its button.
	 */
	private static class ShapeIcon implements Icon
	{
		ShapeIcon(int shape)
		{
			m_shape = shape;
		}
		public int getIconWidth() { return 32; }
		public int getIconHeight() { return 40; }
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(c.getForeground());
			int l = x + 4, r = x + 28, t = y + 6, b = y + 34, m = x + 16;
			boolean bPyramid = (m_shape & ePyramid) != 0;
			if ((m_shape & eCylinder) != 0)
			{
				if (bPyramid)
				{
					g.drawLine(m, t, l, b);
					g.drawLine(m, t, r, b);
				}
				else
				{
					g.drawOval(l, t - 3, r - l, 6);
					g.drawLine(l, t, l, b);
					g.drawLine(r, t, r, b);
				}
				g.drawOval(l, b - 3, r - l, 6);
			}
			else
			{
				if (bPyramid)
				{
					g.drawLine(m, t, l, b);
					g.drawLine(m, t, r, b);
					g.drawLine(m, t, m + 2, b - 4);
				}
				else
					g.drawRect(l, t, r - l, b - t);
				g.drawLine(l, b, r, b);
			}
		}
		private final int m_shape;
	}
}
