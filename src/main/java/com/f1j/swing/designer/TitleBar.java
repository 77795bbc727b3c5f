package com.f1j.swing.designer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The title bar of a dockable pane: its title on the left, then the pane's own buttons and the
 * dock buttons on the right. It shows the active caption colors while the pane holds the focus,
 * and the inactive ones otherwise.
 */
class TitleBar extends JPanel
{
	private final JLabel m_title;
	private boolean m_containsFocus;

	TitleBar(String title, JButton[] dockButtons, JComponent[] buttons)
	{
		super(new BorderLayout());
		m_title = new JLabel(title);
		m_title.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
		add(m_title, BorderLayout.CENTER);
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 1, 1));
		buttonPanel.setOpaque(false);
		if (buttons != null)
		{
			for (int i = 0; i < buttons.length; i += 1)
				buttonPanel.add(buttons[i]);
		}
		for (int i = 0; i < dockButtons.length; i += 1)
			buttonPanel.add(dockButtons[i]);
		add(buttonPanel, BorderLayout.EAST);
		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.borderColor()));
		setContainsFocus(false);
	}

	void setContainsFocus(boolean containsFocus)
	{
		m_containsFocus = containsFocus;
		final Color background = UIManager.getDefaults().getColor(containsFocus ? "activeCaption" : "inactiveCaption");
		final Color foreground = UIManager.getDefaults().getColor(containsFocus ? "activeCaptionText" : "inactiveCaptionText");
		if (background != null)
			setBackground(background);
		if (foreground != null)
			m_title.setForeground(foreground);
	}

	boolean containsFocus()
	{
		return m_containsFocus;
	}
}
