package com.f1j.swing.tools;

import com.f1j.util.Group;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;

import java.awt.Window;
import java.util.HashMap;

import javax.swing.AbstractButton;

/**
 * Builds menus from menu resources and keeps their items up to date. A menu resource is read as
 * a dialog resource whose controls are the items, in order: an item without text is a
 * separator, and an item that other items name as their parent is a sub-menu holding them. The
 * state of the items comes from the command listener each time a menu opens.
 */
public class MenuResourceManager
{
	private final Group m_group;
	private final RscBase m_rscImpl;

	/**
	 * @param group the group the menus are for
	 * @param rscImpl the resources holding the menus
	 */
	public MenuResourceManager(Group group, RscBase rscImpl)
	{
		m_group = group;
		m_rscImpl = rscImpl;
	}

	/**
	 * The popup menu of the resource, whose commands go to the listener; null if the resource
	 * holds no items.
	 */
	public JPopupMenu createPopupMenu(CommandListener listener, int nIDLayout, int nIDText)
	{
		JPopupMenu menu = new JPopupMenu();
		menu.m_listener = listener;
		menu.m_nID = nIDLayout;
		return fill(menu, listener, nIDLayout, nIDText) ? menu : null;
	}

	/**
	 * The menu bar of the resource, whose top items are its menus.
	 *
	 * The keys of the accelerators are handled by the accelerators themselves, not by the items.
	 */
	public JMenuBar createMenuBar(CommandListener listener, int nIDLayout, int nIDText, RscAccelerator accel, boolean bNoAccelerators)
	{
		JMenuBar bar = new JMenuBar();
		fill(bar, listener, nIDLayout, nIDText);
		return bar;
	}

	/**
	 * A dockable toolbar holding the menu bar of the resource, for a frame that shows its menus on
	 * a toolbar.
	 */
	public DockableToolbar createToolbar(Window window, DockingArea topEdgeArea, DockingArea bottomEdgeArea,
		CommandListener listener, int nIDLayout, int nIDText, RscAccelerator accel, ToolbarPlacement placement)
	{
		JToolBar toolBar = new JToolBar(listener, nIDLayout, false);
		toolBar.add(createMenuBar(listener, nIDLayout, nIDText, accel, false));
		return new DockableToolbar(m_group, window, topEdgeArea, bottomEdgeArea, listener, m_rscImpl, toolBar,
			placement);
	}

	private boolean fill(Menu top, CommandListener listener, int nIDLayout, int nIDText)
	{
		RscDialog rsc = m_rscImpl.getDialog(nIDLayout, nIDText);
		if (rsc == null || !rsc.init())
			return false;
		HashMap<Integer, Menu> menus = new HashMap<Integer, Menu>();
		java.util.ArrayList<Object[]> items = new java.util.ArrayList<Object[]>();
		while (rsc.next())
			items.add(new Object[] { Integer.valueOf(rsc.m_nID), Integer.valueOf(rsc.m_nIDParent), rsc.m_strText,
				Character.valueOf(rsc.m_chMnemonic) });
		java.util.HashSet<Integer> parents = new java.util.HashSet<Integer>();
		for (Object[] item : items)
			parents.add((Integer)item[1]);
		for (Object[] item : items)
		{
			int nID = ((Integer)item[0]).intValue();
			Menu parent = menus.get(item[1]);
			if (parent == null)
				parent = top;
			String text = (String)item[2];
			char mnemonic = ((Character)item[3]).charValue();
			if (text == null || text.length() == 0)
				parent.addSeparator();
			else if (parents.contains(Integer.valueOf(nID)))
			{
				JMenu menu = new JMenu();
				menu.m_nID = nID;
				menu.m_listener = listener;
				menu.setText(text);
				if (mnemonic != 0)
					menu.setMnemonic(mnemonic);
				parent.addMenu(menu);
				menus.put(Integer.valueOf(nID), menu);
			}
			else
				parent.addMenuItem(new JMenuItem(listener, nID, 0, text, mnemonic, null, null, null));
		}
		return !items.isEmpty();
	}

	/**
	 * Asks the listener for the state of every item of the menu and shows it.
	 */
	public static void updateCommandUI(Menu menu, CommandListener listener)
	{
		if (listener == null)
			return;
		listener.beforeUpdateCommandUI(menu.getID());
		CommandUI ui = new CommandUI();
		for (int i = 0; i < menu.getItemCount(); i++)
		{
			javax.swing.JMenuItem item = menu.getItem(i);
			if (item == null || item instanceof javax.swing.JMenu)
				continue;
			int nID;
			int nIndex;
			String[] multiText;
			String strDefaultText;
			if (item instanceof JMenuItem)
			{
				JMenuItem mi = (JMenuItem)item;
				nID = mi.m_nID;
				nIndex = mi.m_nIndex;
				multiText = mi.m_multiText;
				strDefaultText = mi.m_strDefaultText;
			}
			else if (item instanceof JCheckBoxMenuItem)
			{
				JCheckBoxMenuItem mi = (JCheckBoxMenuItem)item;
				nID = mi.m_nID;
				nIndex = mi.m_nIndex;
				multiText = mi.m_multiText;
				strDefaultText = mi.m_strDefaultText;
			}
			else if (item instanceof JRadioButtonMenuItem)
			{
				JRadioButtonMenuItem mi = (JRadioButtonMenuItem)item;
				nID = mi.m_nID;
				nIndex = mi.m_nIndex;
				multiText = mi.m_multiText;
				strDefaultText = mi.m_strDefaultText;
			}
			else
				continue;
			ui.m_nID = nID;
			ui.m_strText = null;
			ui.m_chMnemonic = 0;
			ui.m_multiText = multiText;
			// An item the listener does not handle comes out disabled.
			ui.m_bEnabled = false;
			ui.m_bVisible = true;
			ui.m_icon = item.getIcon();
			ui.m_nIndex = nIndex;
			ui.m_bChecked = item.isSelected();
			ui.m_background = item.getBackground();
			listener.updateCommandUI(ui, item);
			apply(item, ui, strDefaultText);
		}
		listener.afterUpdateCommandUI(menu.getID());
	}

	private static void apply(AbstractButton item, CommandUI ui, String strDefaultText)
	{
		item.setEnabled(ui.m_bEnabled);
		item.setVisible(ui.m_bVisible);
		item.setSelected(ui.m_bChecked);
		item.setText(ui.m_strText != null ? ui.m_strText : strDefaultText);
		if (ui.m_chMnemonic != 0)
			item.setMnemonic(ui.m_chMnemonic);
		if (ui.m_icon != item.getIcon())
			item.setIcon(ui.m_icon);
	}

	/**
	 * Enables every item again once the menu closes, so that no command is left unreachable.
	 */
	public static void resetCommandUI(Menu menu)
	{
		for (int i = 0; i < menu.getItemCount(); i++)
		{
			javax.swing.JMenuItem item = menu.getItem(i);
			if (item != null)
				item.setEnabled(true);
		}
	}
}
