/*
 * Wraps a JToolBar in a panel that moves between two docked host windows, one in a top and one in
 * a bottom docking area, and a floating window owned by the given Window. Whether the panel is
 * docked depends only on whether a floating window exists. The shared ToolbarPlacement records the
 * side, docked position, floating location and size, and savePlacement refreshes it before each
 * show, hide or teardown. Each transition rebuilds the layout: docked shows a dotted gripper on
 * the west, floating shows a caption row with menu, dock and close buttons on the north. Buttons,
 * the popup menu and title-bar drags all end in dock, undock or close.
 */
package com.f1j.swing.tools;

import com.f1j.stdgui.tools.Resources;
import com.f1j.swing.common.JDKAdapter;
import com.f1j.swing.common.RscImageFactory;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class DockableToolbar extends javax.swing.JPanel implements
													PropertyChangeListener
{
	private String 				m_strTitle;
	/**
	 * Non-null only while floating; isDocked tests this field, so creating or destroying the
	 * floating window is what changes the docked state.
	 */
	private FloatingToolbarWindow	m_floatingWindow;
	/**
	 * Both docked hosts exist for the toolbar's whole life; getDockedWindow picks one by the side
	 * stored in m_placement.
	 */
	private DockedToolbarWindow		m_topDockedWindow;
	private DockedToolbarWindow		m_bottomDockedWindow;
	private TitleBar	m_titleBar;
	private javax.swing.JPanel	m_titlePanel;
	private javax.swing.JButton	m_closeButton;
	private javax.swing.JButton	m_dockButton;
	private javax.swing.JButton	m_menuButton;

	private ImageIcon	m_dockedMenuIcon;
	private ImageIcon	m_undockedMenuIcon;
	private ImageIcon	m_dockIcon;
	private ImageIcon	m_undockIcon;
	private String		m_strDock, m_strUndock;

	private Group		m_group;
	private Window		m_owner;
	private CommandListener m_listener;
	private JToolBar		m_toolbar;
	private int			m_nID;
	private RscBase		m_rscImpl;
	private DockableToolbar.ActionListenerImpl	m_actionListener;
	private CommandListenerImpl	m_commandListener;
	/**
	 * Mutated in place rather than copied: a negative m_x or m_y means no floating location is
	 * known yet, and m_eDockedSide is 0 for top and 1 for bottom.
	 */
	private ToolbarPlacement	m_placement;
	private JPopupMenu	m_menu;
	/**
	 * Controls both whether the floating layout adds the close button and whether the popup's
	 * close command is enabled.
	 */
	private boolean		m_bClosable = true;

	public DockableToolbar(Group group,
						   Window owner,
						   DockingArea topArea,
						   DockingArea bottomArea,
						   CommandListener listener,
						   RscBase rscImpl,
						   JToolBar toolbar,
						   ToolbarPlacement placement)
	{
		m_listener = listener;
		m_rscImpl = rscImpl;
		m_toolbar = toolbar;
		// The toolbar's ID serves as the resource key for the caption text and as the command ID
		// sent to the listener on close and in updateUIInfo.
		m_nID = toolbar.m_nID;
		m_placement = placement;

		// The fields above must be set first because init reads m_placement and m_rscImpl.
		init(group, owner, topArea, bottomArea, m_rscImpl.getString(m_nID));
	}

	/**
	 * Visibility is decided by the external listener: it receives a CommandUI for this toolbar's
	 * ID and may set m_bVisible; without a listener the panel's visibility is left unchanged.
	 */
	public void updateUIInfo()
	{
		m_toolbar.updateUIInfo();

		if (m_listener != null)
		{
			CommandUI cui = new CommandUI();
			cui.m_nID = m_nID;
			cui.m_strText = null;
			cui.m_chMnemonic = '\0';
			cui.m_multiText = null;
			cui.m_bEnabled = true;
			// Defaults to hidden, so a listener that ignores this ID ends up hiding the toolbar.
			cui.m_bVisible = false;
			cui.m_icon = null;
			cui.m_nIndex = 0;
			cui.m_bChecked = false;
			cui.m_background = getBackground();

			m_listener.updateCommandUI(cui, this);

			// Changing visibility through setVisible, not the field directly, also saves placement
			// and shows or hides the host window.
			if (cui.m_bVisible != isVisible())
				setVisible(cui.m_bVisible);
		}
	}

	/**
	 * Icons, strings and title widgets must exist before initLayout, and the three buttons before
	 * ActionListenerImpl, whose constructor registers on them; the panel is attached to a host
	 * window last.
	 */
	private void init(Group group,
					  Window owner,
					  DockingArea topArea,
					  DockingArea bottomArea,
					  String strTitle)
	{
		setLayout(new BorderLayout());
		m_group = group;
		m_owner = owner;
		m_strTitle = strTitle;

		Resources rsc = Resources.lockAndGetResources(group);

		m_dockIcon = RscImageFactory.getImageIcon(rsc,
										1073741844,
										SystemColor.control);
		m_undockIcon = RscImageFactory.getImageIcon(rsc,
										1073741845,
										SystemColor.control);

		m_strDock = rsc.getString(1073741849);
		m_strUndock = rsc.getString(1073741850);

		// Registers for focus-owner changes so that propertyChange can switch the floating caption
		// between active and inactive colours.
		JDKAdapter.getJDKAdapter().addKeyboardFocusListener(
										"focusOwner", this);

		m_titlePanel = new javax.swing.JPanel(new GridBagLayout());
		m_titlePanel.setBackground(SystemColor.inactiveCaption);
		m_titlePanel.setOpaque(true);

		m_titleBar = new TitleBar("");
		m_titleBar.setForeground(SystemColor.inactiveCaptionText);
		m_titleBar.setBackground(SystemColor.activeCaption);
		m_titleBar.setOpaque(true);

		m_menuButton = new javax.swing.JButton(m_dockedMenuIcon);
		m_dockedMenuIcon = RscImageFactory.getImageIcon(rsc,
										1073741913,
										SystemColor.control);
		m_undockedMenuIcon = RscImageFactory.getImageIcon(rsc,
										1073741846,
										SystemColor.control);
		m_menuButton.setToolTipText(rsc.getString(1073741851));
		JDKAdapter.getJDKAdapter().setFocusable(m_menuButton, false);
		m_menuButton.setMargin(new Insets(0, 0, 0, 0));
		Dimension dim = m_menuButton.getPreferredSize();
		// Each caption button is at least as tall as the title bar and one pixel narrower than
		// tall; a preferred height of 18 with a title bar of 20 gives 19 by 20.
		dim.height = Math.max(dim.height, m_titleBar.getPreferredSize().height);
		dim.width = dim.height - 1;
		m_menuButton.setPreferredSize(dim);
		m_menuButton.setMinimumSize(dim);
		m_menuButton.setMaximumSize(dim);
		m_menuButton.setUI(new DockableSystemButtonUI());

		m_dockButton = new javax.swing.JButton(m_undockIcon);
		JDKAdapter.getJDKAdapter().setFocusable(m_dockButton, false);
		m_dockButton.setMargin(new Insets(0, 0, 0, 0));
		dim = m_dockButton.getPreferredSize();
		dim.height = Math.max(dim.height, m_titleBar.getPreferredSize().height);
		dim.width = dim.height - 1;
		m_dockButton.setPreferredSize(dim);
		m_dockButton.setMinimumSize(dim);
		m_dockButton.setMaximumSize(dim);
		m_dockButton.setUI(new DockableSystemButtonUI());

		m_closeButton =
			new javax.swing.JButton(RscImageFactory.getImageIcon(rsc,
							1073741840, SystemColor.control));
		m_closeButton.setToolTipText(rsc.getString(1073741848));
		JDKAdapter.getJDKAdapter().setFocusable(m_closeButton, false);
		m_closeButton.setMargin(new Insets(0, 0, 0, 0));
		dim = m_closeButton.getPreferredSize();
		dim.height = Math.max(dim.height, m_titleBar.getPreferredSize().height);
		dim.width = dim.height - 1;
		m_closeButton.setPreferredSize(dim);
		m_closeButton.setMinimumSize(dim);
		m_closeButton.setMaximumSize(dim);
		m_closeButton.setUI(new DockableSystemButtonUI());

		javax.swing.JPanel northPanel = new javax.swing.JPanel(new BorderLayout());
		//	Layout panel initially.
		initLayout();
	//	init our two docking toolbar windows.
		createDockedWindows(topArea, bottomArea);
		// Creating the floating window here is what makes isDocked return false for a panel placed
		// as floating.
		if (!m_placement.m_bDocked)
			createFloatingWindow();
		m_actionListener = new ActionListenerImpl();
		m_commandListener = new CommandListenerImpl();
		MenuResourceManager mgr = new MenuResourceManager(
										m_group,
										Resources.lockAndGetResources(m_group));
		m_menu = mgr.createPopupMenu(m_commandListener,
						1073741863, 1073741863);
		// A JPanel starts visible, so this call saves placement and hides the host window; the
		// toolbar stays hidden until a caller or updateUIInfo shows it.
		setVisible(false);
		if (m_placement.m_bDocked)
		{
			getDockedWindow().restoreClient();
			// When docked at the bottom, tool tips are placed above the toolbar.
			m_toolbar.setToolTipAbove(!isDockedTop());
		}
		else
			getFloatingWindow().restoreClient();
	}

	/**
	 * Rebuilds the current layout so the close button appears or disappears; the docked layout has
	 * no close button in either case.
	 */
	public void setClosable(boolean bClosable)
	{
		m_bClosable = bClosable;
		initLayout();
	}

	private void initLayout()
	{
		if (m_placement.m_bDocked)
			initDockedLayout();
		else
			initFloatingLayout();
	}

	/**
	 * Docked layout: the title bar carries no text and serves as a gripper on the west edge,
	 * painted as dots by TitleBar.paint.
	 */
	private void initDockedLayout()
	{
		Resources rsc = Resources.lockAndGetResources(m_group);
		m_titlePanel.removeAll();
		m_titlePanel.setOpaque(false);
		// The internal padding of 6 by 4 gives the empty label enough room for the grip dots.
		m_titlePanel.add(m_titleBar, new GridBagConstraints(0, 1, 1, 1, 1.0,
					1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(1, 1, 1, 1), 6, 4));
		m_titleBar.setText("");
		m_titleBar.setOpaque(true);

		javax.swing.JPanel westPanel = new javax.swing.JPanel(new BorderLayout());
		westPanel.add(m_titlePanel, BorderLayout.WEST);
		removeAll();
		add(westPanel, BorderLayout.WEST);
		add(m_toolbar, BorderLayout.CENTER);
		revalidate();
	}

	/**
	 * Floating layout: the caption fills column 0 with all spare width, followed by the menu, dock
	 * and optional close buttons in columns 1 to 3.
	 */
	private void initFloatingLayout()
	{
		setLayout(new BorderLayout());
		Resources rsc = Resources.lockAndGetResources(m_group);
		// Layout panel initially.
		m_titlePanel.removeAll();
		m_titlePanel.setOpaque(true);
		m_titlePanel.add(m_titleBar, new GridBagConstraints(0, 0, 1, 1, 1.0,
						1.0, GridBagConstraints.WEST,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		m_titleBar.setText(m_strTitle);
		m_titleBar.setOpaque(false);
		m_titlePanel.add(m_menuButton, new GridBagConstraints(1, 0, 1, 1, 0.0,
			0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
			new Insets(1, 1, 1, 1), 0, 0));
		m_menuButton.setIcon(m_undockedMenuIcon);
		// The menu button takes the close button's size so the buttons match, even when the close
		// button is left out.
		Dimension dim = m_closeButton.getPreferredSize();
		m_menuButton.setPreferredSize(dim);
		m_menuButton.setMinimumSize(dim);
		m_menuButton.setMaximumSize(dim);
		m_titlePanel.add(m_dockButton, new GridBagConstraints(2, 0, 1, 1, 0.0,
			0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
			new Insets(1, 1, 1, 1), 0, 0));
		if (m_bClosable)
		{
			m_titlePanel.add(m_closeButton, new GridBagConstraints(3, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(1, 1, 1, 1), 0, 0));
		}
		javax.swing.JPanel northPanel = new javax.swing.JPanel(new BorderLayout());
		northPanel.add(m_titlePanel, BorderLayout.NORTH);
		removeAll();
		add(northPanel, BorderLayout.NORTH);
		add(m_toolbar, BorderLayout.CENTER);
		revalidate();
	}

	protected int getPreferredX()	{ return m_placement.m_x; }
	protected int getPreferredY()	{ return m_placement.m_y; }

	/**
	 * Runs only before showing the floating window; when either coordinate is negative it asks the
	 * top docking area for a default spot fitting this panel's preferred size and moves the window
	 * there.
	 */
	private void checkPlacement()
	{
	//	If we don't have valid preferred placement then try to find some placement.
		if (m_placement.m_x < 0 || m_placement.m_y < 0)
		{
		//	We are intially unplaced, so prefer top location.
			m_placement.m_x = m_topDockedWindow.getDefaultX(
											getPreferredSize().width);
			m_placement.m_y = m_topDockedWindow.getDefaultY(
											getPreferredSize().height);
			getFloatingWindow().setLocation(m_placement.m_x, m_placement.m_y);
		}
	}

	protected boolean isDockedTop()
	{
		return m_placement.m_eDockedSide == 0;
	}

	/**
	 * Docking from the floating state tears down the floating window; switching sides moves the
	 * panel between the two hosts; asking for the side it already occupies does nothing.
	 */
	protected void dock(boolean bTop)
	{
		if (isDocked() == false)
		{
			getFloatingWindow().removeClient();
			// Placement is saved while the floating window still exists, so its last bounds are
			// kept for a later undock.
			destroyFloatingWindow();
			initDockedLayout();
			// The side is set before getDockedWindow is called so that the call returns the target
			// host.
			m_placement.m_eDockedSide = bTop ? (short) 0 : (short) 1;
			getDockedWindow().restoreClient();
			getDockedWindow().setVisible(true);
			m_toolbar.setToolTipAbove(!bTop);
		}
		else if (isDockedTop() != bTop)
		{
			getDockedWindow().removeClient();
			getDockedWindow().setVisible(false);
			m_placement.m_eDockedSide = bTop ? (short) 0 : (short) 1;
			getDockedWindow().restoreClient();
			getDockedWindow().setVisible(true);
			m_toolbar.setToolTipAbove(!bTop);
		}
	}

	/**
	 * Undocking when no floating location is saved starts the window at the panel's current screen
	 * position moved 3 pixels up and left.
	 */
	protected void undock()
	{
		if (isDocked())
		{
			if (getPreferredX() < 0 || getPreferredY() < 0)
			{
				Point p = getLocationOnScreen();
				setPreferredLocation(p.x - 3, p.y - 3);
			}
			initFloatingLayout();
			getDockedWindow().removeClient();
			getDockedWindow().setVisible(false);
			// The floating window is created only after the docked host has released the panel;
			// from here on isDocked returns false and getFloatingWindow may be used.
			createFloatingWindow();
			getFloatingWindow().setVisible(true);
			revalidate();
			m_toolbar.setToolTipAbove(false);
		}
	}

	protected void setPreferredLocation(int x, int y)
	{
		m_placement.m_x = x;
		m_placement.m_y = y;
	}

	/**
	 * Before each paint the dock button's icon and tool tip are matched to the current state, the
	 * undock icon and text while docked and the dock ones while floating.
	 */
	public void paint(Graphics g)
	{
		if (m_dockButton != null)
		{
			Icon icon = m_dockButton.getIcon();
			ImageIcon newIcon = isDocked() ? m_undockIcon : m_dockIcon;
			if (icon != newIcon)
				m_dockButton.setIcon(newIcon);
			if (m_dockButton.getToolTipText()
					!= (isDocked() ? m_strUndock : m_strDock))
			{
				m_dockButton.setToolTipText(isDocked() ? m_strUndock
							: m_strDock);
			}
		}
		super.paint(g);
	}

	public RscBase getResources()	{ return m_rscImpl; }

	private void createFloatingWindow()
	{
		m_floatingWindow = new FloatingToolbarWindow(m_group, m_owner, this);
		m_floatingWindow.setLocation(getPreferredX(), getPreferredY());
	}

	/**
	 * savePlacement reads the floating window's bounds, so it runs before dispose; clearing the
	 * field afterwards switches isDocked to true.
	 */
	private void destroyFloatingWindow()
	{
		savePlacement();
		m_floatingWindow.dispose();
		m_floatingWindow = null;
	}

	/**
	 * Only a visible panel updates placement, so a hidden toolbar keeps the values saved when it
	 * was last shown; the docked position is recorded even while floating.
	 */
	public void savePlacement()
	{
		if (isVisible())
		{
			m_placement.m_nDockedPosition = getDockedWindow().getPosition();
			m_placement.m_bDocked = isDocked();
			if (!isDocked())
			{
				setPreferredLocation(getFloatingWindow().getX(),
									 getFloatingWindow().getY());
				m_placement.m_cx = getFloatingWindow().getWidth();
				m_placement.m_cy = getFloatingWindow().getHeight();
			}
		}
	}

	/**
	 * Both hosts start from the same saved position, and each registers itself with its docking
	 * area when constructed.
	 */
	private void createDockedWindows(DockingArea topArea,
									 DockingArea bottomArea)
	{
		m_topDockedWindow = new DockedToolbarWindow(m_group,
													this,
													topArea,
													m_placement.m_nDockedPosition);
		m_bottomDockedWindow = new DockedToolbarWindow(m_group,
													this,
													bottomArea,
													m_placement.m_nDockedPosition);
	}

	public JToolBar getToolBar()	{ return m_toolbar; }

	/**
	 * The assert only runs with assertions enabled; otherwise a docked panel gets null here.
	 */
	public FloatingToolbarWindow getFloatingWindow()
	{
		assert (isDocked() == false) :
			"Can't get FloatingWindow for a docked panel";
		return m_floatingWindow;
	}

	public DockedToolbarWindow getDockedWindow()
	{
		return isDockedTop() ? m_topDockedWindow : m_bottomDockedWindow;
	}

	public boolean isDocked()
	{
		return m_floatingWindow == null;
	}

	/**
	 * Placement is saved before super.setVisible changes state, while the old visibility still
	 * allows it; the matching host window is then shown or hidden.
	 */
	public void setVisible(boolean b)
	{
	//	If we are changing the value of our window we will save the current position
	//	so future calls to show the window will position itself to last position.
		if (b != isVisible())
		{
			savePlacement();
			super.setVisible(b);
		}
		if (isDocked())
		{
			if (b != getDockedWindow().isVisible())
			{
				getDockedWindow().setVisible(b);
			}
		}
		else
		{
			if (b)
			{
				// A floating panel being shown first gets a usable location if it has none.
				checkPlacement();
			}
			if (b != getFloatingWindow().isVisible())
			{
				getFloatingWindow().setVisible(b);
			}
		}
	}

	protected void onClose()
	{
		setVisible(false);
	}

	/**
	 * Handled only while floating: focus moving to a descendant of this panel gives the caption
	 * active colours, any other focus owner gives inactive ones, and the matching hook is called.
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals("focusOwner") && !isDocked())
		{
			if (isAncestorOf((Component)evt.getNewValue()))
			{
				m_titleBar.setForeground(SystemColor.activeCaptionText);
				m_titlePanel.setBackground(SystemColor.activeCaption);
				focusGained();
			}
			else
			{
				m_titleBar.setForeground(SystemColor.inactiveCaptionText);
				m_titlePanel.setBackground(SystemColor.inactiveCaption);
				focusLost();
			}
			getFloatingWindow().repaint();
		}
	}

	/**
	 * Empty hooks that subclasses can override to react to the floating caption gaining or losing
	 * focus.
	 */
	protected void focusGained()
	{
	}

	protected void focusLost()
	{
	}

	/**
	 * Re-docking returns to the side saved in m_placement.
	 */
	public void toggleDockedState()
	{
		if (isDocked())
			undock();
		else
			dock(isDockedTop());
	}

	/**
	 * The close button goes to the external listener with the toolbar's ID and value 0 when there
	 * is one, and otherwise just hides the panel.
	 */
	private class ActionListenerImpl implements ActionListener
	{
		ActionListenerImpl()
		{
			m_closeButton.addActionListener(this);
			m_dockButton.addActionListener(this);
			m_menuButton.addActionListener(this);
		}

		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() == m_closeButton)
			{
				if (m_listener == null)
					onClose();
				else
					m_listener.onCommand(m_nID, 0, DockableToolbar.this);
			}
			else if (e.getSource() == m_dockButton)
				toggleDockedState();
			else if (e.getSource() == m_menuButton)
			{
				m_menu.show(DockableToolbar.this, m_menuButton.getX(),
							m_menuButton.getY() + m_menuButton.getHeight());
			}
		}
	}

	/**
	 * Serves the popup menu: onCommand performs the action for each ID it knows and returns false
	 * for any other ID, so callers can pass that ID on.
	 */
	private class CommandListenerImpl implements CommandListener
	{
		public void afterUpdateCommandUI(int ID)
		{
		}

		public void beforeUpdateCommandUI(int ID)
		{
		}

		public int getCommandListCount(int ID)
		{
			return 0;
		}

		public RscAccelerator getDynamicAccelerators()
		{
			return null;
		}

		public boolean onCommand(int nID, int nValue, Component source)
		{
			boolean bHandled = true;
			switch (nID)
			{
				case 1073741854:
					undock();
					break;
				case 1073741859:
					dock(true);
					break;
				case 1073741860:
					dock(false);
					break;
				case 1073741861:
					getDockedWindow().moveUp();
					break;
				case 1073741862:
					getDockedWindow().moveDown();
					break;
				case 1073741857:
					if (m_listener == null)
						onClose();
					else
						m_listener.onCommand(m_nID, 0, DockableToolbar.this);
					break;
				default:
					bHandled = false;
			}
			return bHandled;
		}

		/**
		 * Mirrors onCommand: dock and undock entries are checked to show the current state, move
		 * entries are enabled only when docked and the area permits the move, and close follows
		 * m_bClosable.
		 */
		public boolean updateCommandUI(CommandUI ui, Component src)
		{
			boolean bHandled = true;
			switch (ui.m_nID)
			{
				case 1073741854:
					ui.m_bEnabled = true;
					ui.m_bChecked = !isDocked();
					break;
				case 1073741859:
					ui.m_bEnabled = true;
					ui.m_bChecked = isDocked() && isDockedTop();
					break;
				case 1073741860:
					ui.m_bEnabled = true;
					ui.m_bChecked = isDocked() && !isDockedTop();
					break;
				case 1073741861:
					ui.m_bEnabled = isDocked() && getDockedWindow().canMoveUp();
					break;
				case 1073741862:
					ui.m_bEnabled = isDocked() && getDockedWindow().canMoveDown();
					break;
				case 1073741857:
					ui.m_bEnabled = m_bClosable;
					break;
				default:
					bHandled = false;
			}
			return bHandled;
		}
	}

	/**
	 * Acts as the caption while floating and as the gripper while docked; a left drag moves the
	 * floating window, a right press opens the menu and a left double click toggles docking.
	 */
	class TitleBar extends JLabel
	{
		Point		m_windowLocation;
		int 		m_nMouseX;
		int 		m_nMouseY;
		boolean 	m_bDragging;
		Cursor 		m_cursor = new Cursor(Cursor.MOVE_CURSOR);

		/**
		 * The checks below compare the masked modifiers for equality, so a press counts as a left
		 * click only when button 1 is the only one held.
		 */
		private static final int	kButtonsMask = InputEvent.BUTTON1_MASK |
													InputEvent.BUTTON2_MASK |
													InputEvent.BUTTON3_MASK;

		TitleBar(String text)
		{
			// Text is padded with one space on each side; setText keeps that padding for non-empty
			// text and passes null or empty text through unchanged.
			super(" " + text + " ");
			setForeground(SystemColor.inactiveCaptionText);
			enableEvents(AWTEvent.MOUSE_EVENT_MASK |
						 AWTEvent.MOUSE_MOTION_EVENT_MASK);
			setCursor(m_cursor);
			setVerticalAlignment(SwingConstants.CENTER);
			Font font = getFont();
			if (font != null)
				setFont(font.deriveFont(Font.BOLD));
		}

		public void setText(String text)
		{
			super.setText(text != null && text.length() > 0 ?
										" " + text + " " : text);
		}

		public void paint(Graphics g)
		{
			if (isDocked())
			{
				// Draws one dot per 4 pixels after allowing 7 pixels of margin, centred
				// vertically: a height of 23 gives 4 dots starting at y 3, so at 3, 7, 11 and 15.
				int nDots = (getHeight() - 7) / 4;
				int nTop = (getHeight() - (nDots * 4)) / 2;
				for (int i = 0; i < nDots; i++)
				{
					int y = nTop + (i * 4);
					g.setColor(SystemColor.controlLtHighlight);
					// The light square is offset one pixel right and down under the dark one to
					// give a raised look.
					g.fillRect(3, y + 1, 2, 2);
					g.setColor(SystemColor.controlDkShadow);
					g.fillRect(2, y, 2, 2);
				}
			}
			else
				super.paint(g);
		}

		protected void processMouseEvent(MouseEvent e)
		{
			boolean bLeftClick = (e.getModifiers() & kButtonsMask)
										== InputEvent.BUTTON1_MASK;
			boolean bRightClick = (e.getModifiers() & kButtonsMask)
										== InputEvent.BUTTON3_MASK;
			switch (e.getID())
			{
				case MouseEvent.MOUSE_PRESSED:
					if (bLeftClick)
					{
						m_bDragging = true;
						m_nMouseX = e.getX();
						m_nMouseY = e.getY();

						// A drag starting while docked records the future floating origin 3 pixels
						// up and left of the gripper's screen position, matching undock.
						if (isDocked())
						{
							savePlacement();
							m_windowLocation = getLocationOnScreen();
							m_windowLocation.x -= 3;
							m_windowLocation.y -= 3;
							Point p =
								SwingUtilities.getWindowAncestor(this).getLocation();
							// The press point is shifted by the window origin. The first drag
							// undoes the shift before any delta is taken.
							m_nMouseX -= p.x;
							m_nMouseY -= p.y;
						}
						else
							m_windowLocation =
								getFloatingWindow().getLocation();
					}
					else if (bRightClick)
					{
						// The popup appears at the press point, relative to the component that got
						// the event.
						m_menu.show(e.getComponent(), e.getX(), e.getY());
					}
					break;
				case MouseEvent.MOUSE_RELEASED:
					if (bLeftClick)
						m_bDragging = false;
					break;
				case MouseEvent.MOUSE_CLICKED:
					if (bLeftClick && (e.getClickCount() == 2))
						toggleDockedState();
					break;
			}
		}

		/**
		 * Each drag moves the window by the offset from the press point; pressing at (10, 5) and
		 * dragging to (14, 5) moves the window 4 pixels right.
		 */
		protected void processMouseMotionEvent(MouseEvent e)
		{
			switch (e.getID())
			{
				case MouseEvent.MOUSE_DRAGGED:
					if (m_bDragging)
					{
						int x = e.getX();
						int y = e.getY();

						// The first drag of a docked toolbar puts back the window offset removed
						// on press, stores the recorded origin as the preferred location and
						// undocks, so the rest of this call moves the new floating window.
						if (isDocked())
						{
							Point p = SwingUtilities.getWindowAncestor(this).getLocation();
							m_nMouseX += p.x; m_nMouseY += p.y;
							setPreferredLocation(m_windowLocation.x,
												 m_windowLocation.y);
							toggleDockedState();
						}
						if (x != m_nMouseX || y != m_nMouseY)
						{
							m_windowLocation.x += x - m_nMouseX;
							m_windowLocation.y += y - m_nMouseY;
							// The stored origin itself advances, so each later event moves the
							// window again from the point it has reached.
							getFloatingWindow().setLocation(m_windowLocation);
						}
						setCursor(m_cursor);
					}
					break;
			}
		}
	}
}
