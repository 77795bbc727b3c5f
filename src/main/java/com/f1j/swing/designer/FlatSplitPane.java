/*
 * Split pane whose divider is drawn as a flat block of one colour: the custom UI creates a Divider
 * that fills its whole area with m_color and then paints its child components over it. The border
 * uses the same colour but zero widths on every side, so it draws nothing.
 */
package com.f1j.swing.designer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class FlatSplitPane extends JSplitPane {
	
	Color m_color;
	
	/**
	 * Continuous layout makes the panes resize while the divider is dragged, not only on release.
	 */
	private static boolean DEFAULT_CONTINUOUS_LAYOUT = true;
	
	public FlatSplitPane(Color dividerColor, int newSplitOrientation, double resizeWeight) {
		super(newSplitOrientation);
		
		m_color = dividerColor;
		this.setBorder(new MatteBorder(0, 0, 0, 0, m_color));
		this.setContinuousLayout(DEFAULT_CONTINUOUS_LAYOUT);
		this.setUI(new Ui());
	}
	
	class Ui extends BasicSplitPaneUI {
		@Override
		public BasicSplitPaneDivider createDefaultDivider() {
			return new Divider(this);
		}
	}
	
	
	class Divider extends BasicSplitPaneDivider {

		Divider(BasicSplitPaneUI ui) {
			super(ui);
		}

		@Override
		public void paint(final Graphics g) {
			final Dimension size = getSize();

			// Fills the divider, in its own coordinates, with the color, then paints child
			// components such as one-touch buttons on top.
			g.setColor(m_color);
			g.fillRect(0, 0, (int) size.getWidth(), (int) size.getHeight());

			paintComponents(g);
		}
	}
}
