/*
 * Builds JToolBar instances from toolbar resources. The public createToolBar looks up the resource
 * for nRsc, initialises it, constructs the toolbar, and hands over to the private overload. The
 * overload walks the resource's entries and adds buttons, toggle buttons, menu buttons and combo
 * boxes, with separators and an alignment spacer. Each control's initial state comes from the
 * listener. createDockableToolbar wraps the result for docking. The resource being walked is held
 * in a shared field, and each call replaces it.
 */
package com.f1j.swing.tools;

import com.f1j.stdgui.tools.Resources;
import com.f1j.swing.common.RscImageFactory;
import com.f1j.util.Debug;
import com.f1j.util.Group;
import com.f1j.util.RscBase;
import com.f1j.util.RscConstants;
import com.f1j.util.RscToolBar;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class ToolBarResourceManager implements RscConstants
{
	/**
	 * Set by the public createToolBar and consumed by next() in the private overload, so the two
	 * calls must run back to back.
	 */
	protected RscToolBar m_rscToolBar;
	protected Resources m_rscTools;
	protected RscBase m_rscImpl;
	protected ImageIcon m_blankIcon;
	protected Group m_group;

	public ToolBarResourceManager(Group group, RscBase rscImpl)
	{
		m_group = group;
		m_rscTools = Resources.lockAndGetResources(group);
		m_rscImpl = rscImpl;
		// Loaded once per manager and substituted for any toolbar entry whose image resource
		// yields no icon.
		m_blankIcon = new ImageIcon(RscImageFactory.getImage(m_rscTools, 1073741912, SystemColor.control));
	}

	public DockableToolbar createDockableToolbar(Window window,
		DockingArea topEdgeArea, DockingArea bottomEdgeArea,
		CommandListener listener, int nRsc, ToolbarPlacement placement)
	{
		JToolBar toolBar = createToolBar(listener, nRsc, true, true);
		return (toolBar == null)? null: new DockableToolbar(m_group,
			window, topEdgeArea, bottomEdgeArea, listener, m_rscImpl, toolBar, placement);
	}

	public JToolBar createToolBar(CommandListener listener, int nRsc, boolean bFloatable, boolean bOpaque)
	{
		// The default is no labels, with left alignment, so the spacer goes after the items.
		return createToolBar(listener, nRsc, bFloatable, bOpaque, false, Alignment.left);
	}

	public static enum Alignment { left, right, none };
	public JToolBar createToolBar(CommandListener listener, int nRsc, boolean bFloatable, boolean bOpaque, boolean showLabel, Alignment alignment)
	{
		m_rscToolBar = m_rscImpl.getToolBar(nRsc);
		// The resource is initialised against m_rscImpl before the private overload walks its
		// entries with next().
		Debug.verify(m_rscToolBar.init(m_rscImpl));
		JToolBar toolBar = new JToolBar(listener, nRsc, bFloatable);
		createToolBar(toolBar, listener, bOpaque, showLabel, alignment);
		return toolBar;
	}

	// ---------------------------------------------------------------------
	// ToolBarSpacer Class
	// ---------------------------------------------------------------------
	// Spacer used to left or right align the toolbar items.
	// Expands only in the horizontal direction, and only when not inside
	// a floating toolbar window.
	private static class ToolBarSpacer extends JComponent {
		private Dimension EMPTY_SPACE = new Dimension(0, 0);
		/**
		 * Short.MAX_VALUE lets the spacer take up all spare horizontal width, while its height
		 * stays 0.
		 */
		private Dimension BIG_SPACE = new Dimension(Short.MAX_VALUE, 0);

		public @Override Dimension getMaximumSize() {
			return isFloating()? EMPTY_SPACE: BIG_SPACE;
		}
		public @Override Dimension getMinimumSize() {
			return EMPTY_SPACE;
		}
		public @Override Dimension getPreferredSize() {
			return isFloating()? EMPTY_SPACE: BIG_SPACE;
		}

		/**
		 * Walks up the ancestors, so the spacer also collapses when the toolbar sits anywhere
		 * inside a FloatingToolbarWindow.
		 */
		private boolean isFloating() {
			Component parent = getParent();
			while (parent != null) {
				if (parent instanceof FloatingToolbarWindow)
					return true;
				parent = parent.getParent();
			}
			return false;
		}
	}

	// ---------------------------------------------------------------------
	// createToolBar method [private]: adds the toolbar items
	// ---------------------------------------------------------------------
	private void createToolBar(JToolBar toolBar, CommandListener listener, boolean bOpaque, boolean showLabel, Alignment alignment)
	{
		CommandUI commandUI = new CommandUI();
		// A separator entry only sets a pending flag, and only if a visible item has been added
		// since the last separator. The separator is added when the next non-separator entry
		// arrives. As a result, leading, trailing and repeated separators are dropped, as are
		// separators after groups whose items all report invisible.
		boolean bSeparator = false;
		boolean bGroupEmpty = true;

		// A right-aligned toolbar gets an expanding spacer first, which pushes the items to the
		// right edge; a left-aligned one gets it last.
		if (alignment == Alignment.right)
			toolBar.add(new ToolBarSpacer()); // Right justify

		while (m_rscToolBar.next())
		{
			if(m_rscToolBar.m_eType == 4) // separator
			{
				if(!bGroupEmpty)
				{
					bSeparator = true;
				}
				continue;
			}
			if(bSeparator)
			{
				toolBar.addSeparator();
				bSeparator = false;
				bGroupEmpty = true;
			}

			switch(m_rscToolBar.m_eType)
			{
			case 1: // button
			case 6: // menu button
			{

				ImageIcon icon = RscImageFactory.getImageIcon(m_rscImpl, m_rscToolBar.m_nID, toolBar.getBackground());
				if(icon == null)
				{
					icon = m_blankIcon;
				}

				AbstractButton button;
				if(m_rscToolBar.m_eType == 6)
				{
					button = new CommandButtonMenu(listener, m_group, m_rscImpl, m_rscToolBar.m_nID, m_rscToolBar.m_strLabel, m_rscToolBar.m_chMnemonic);
					button.setMargin(new Insets(0, 4, 0, 4));
				}
				else
				{
					// When a label is shown and only the blank placeholder icon was found, the
					// icon is passed as null so the button shows text alone.
					String str = showLabel? m_rscToolBar.m_strLabel: null;
					// Flag bit 2 makes the entry a toggle button; otherwise it is a plain button.
					if((m_rscToolBar.m_nFlags & 2) != 0) // check button
					{
						button = new CommandToggleButton(toolBar, listener, m_rscToolBar.m_nID, str,
							m_rscToolBar.m_strToolTip, (icon == m_blankIcon && str != null)? null: icon);
					}
					else
					{
						button = new CommandButton(toolBar, listener, m_rscToolBar.m_nID, str,
							m_rscToolBar.m_strToolTip, (icon == m_blankIcon && str != null)? null: icon);
					}
					button.setMargin(new Insets(1, 1, 1, 1));
				}

				button.setFocusable(false);

				button.setOpaque(bOpaque);
				toolBar.add(button);

				// The single CommandUI is reset before each call because the listener fills it in
				// place. m_bVisible starts true, so it stays visible unless the listener clears
				// it.
				commandUI.m_nID = m_rscToolBar.m_nID;
				commandUI.m_strText = null;
				commandUI.m_chMnemonic = 0;
				commandUI.m_multiText = null;
				commandUI.m_bEnabled = false;
				commandUI.m_bVisible = true;
				commandUI.m_icon = null;
				commandUI.m_nIndex = 0;
				commandUI.m_bChecked = false;
				commandUI.m_background = button.getBackground();
				listener.updateCommandUI(commandUI, button);

				// The group stays empty only while every item added since the last separator
				// reports invisible.
				bGroupEmpty &= !commandUI.m_bVisible;

				break;
			}
			case 5: // combo box
			{
				CommandComboBox comboBox = new CommandComboBox(listener, m_rscToolBar.m_nID,
					m_rscToolBar.m_strToolTip);

				// Flag bit 1 makes the combo box editable.
				if((m_rscToolBar.m_nFlags & 1) != 0) // editable
				{
					comboBox.setEditable(true);
				}
				comboBox.setRequestFocusEnabled(false);
				toolBar.add(comboBox);

				commandUI.m_nID = m_rscToolBar.m_nID;
				commandUI.m_strText = null;
				commandUI.m_chMnemonic = 0;
				commandUI.m_multiText = null;
				commandUI.m_bEnabled = false;
				commandUI.m_bVisible = true;
				commandUI.m_icon = null;
				commandUI.m_nIndex = 0;
				commandUI.m_bChecked = false;
				commandUI.m_background = comboBox.getBackground();
				listener.updateCommandUI(commandUI, comboBox);

				bGroupEmpty &= !commandUI.m_bVisible;

				break;
			}
			}
		}
		if (alignment == Alignment.left)
			toolBar.add(new ToolBarSpacer()); // Left justify
	}
}
