/*
 * Manages one panel that can sit docked beside the main content in a split pane, float in its own
 * owned JWindow, or be hidden. setContents wraps the supplied component in a DockablePane with a
 * title bar of toggle buttons, builds a FloatedWindow, and then docks or floats it according to
 * the saved settings; clearContents tears both down again. DividerLocator records the divider
 * while the pane is docked and visible, re-derives it for a new split size or a swapped side, and
 * getSettings turns it back into a DockSettings. A ChildFocusProbe remembers which child has
 * keyboard focus, so that docking and undocking can hand focus back to it.
 */
package com.f1j.swing.designer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import com.f1j.swing.tools.WindowSizePersister;

public class Dock
{
	private final MainAndDockedPane m_dockPane;
	/**
	 * Created by setContents and set to null by clearContents; isFloating depends on whether this
	 * window is showing.
	 */
	private FloatedWindow m_floatedWindow;
	/**
	 * The mode the user chose, which is kept while the pane is hidden, so that toggleVisible
	 * reopens the pane docked or floating as it was before.
	 */
	boolean m_isSetToDocked;

	DockablePane m_dockablePane = null;
	/**
	 * Set only when createButtons makes a swap button; doUndock hides it and doDock shows it
	 * again.
	 */
	JButton m_swapSidesButton = null;
	private final DividerLocator m_lastDividerLocation = new DividerLocator();
	/**
	 * Tells setContents whether to show the pane at once; clearContents stores the current
	 * visibility here, so the next setContents restores it.
	 */
	boolean m_startVisible;

	private boolean m_userHide;
	/**
	 * Starts true, so the clearContents call at the start of the first setContents returns at
	 * once.
	 */
	private boolean m_cleared = true;

	Dock(MainAndDockedPane dockPane, boolean userHide, DockSettings settings)
	{
		m_dockPane = dockPane;
		m_userHide = userHide;
		
		// This listener applies the saved divider position the first time the split pane is
		// resized to a nonzero size, because before layout getSplitSize is 0.
		m_dockPane.addComponentListener(new ComponentAdapter());
		m_dockPane.setDockLocation(settings.getDockLocation());
		m_isSetToDocked = settings.isDocked();
		m_startVisible = settings.isVisible();
	
		m_lastDividerLocation.initialize(settings);
	}

	/**
	 * Replaces any previous contents, which first saves their visibility and divider position,
	 * then shows the new pane docked, floating, or not at all, as m_isSetToDocked and
	 * m_startVisible dictate.
	 */
	public synchronized void setContents(String title, Component c, boolean wrap, JComponent[] buttons)
	{
		clearContents();
		
		c.setVisible(true);
		// The split orientation is passed as swapSides, so only a horizontal split gets a
		// swap-sides button.
		m_dockablePane = new DockablePane(title, wrap(c,wrap), m_userHide, m_dockPane.isHorizontalSplit(), buttons);
		m_floatedWindow = new FloatedWindow(title, m_dockPane.getOwner());
		m_cleared = false;
		
		// When m_startVisible is false, neither branch runs and the pane stays hidden until
		// toggleVisible or find shows it.
		if ((m_isSetToDocked) && (m_startVisible))
			doDock();
		else if (m_startVisible)
			doUndock();
	}
	
	/**
	 * Repeated calls do nothing until setContents runs again.
	 */
	public synchronized void clearContents()
	{
		if (m_cleared)
			return;
		
		m_startVisible = isVisible();
		if (isDocked())
		{
			// This is recorded only while the pane is docked, and before setDocked(null), because
			// update ignores calls once the pane is no longer docked.
			m_lastDividerLocation.update(m_dockPane.getDividerLocation(), getSplitSize(), isDockedRightOrBottom());
		}
		if (m_dockablePane != null)
			m_dockPane.setDocked(null);
		m_dockablePane = null;

		if (m_floatedWindow != null)
		{
			m_floatedWindow.setVisible(false);
			m_floatedWindow.dispose();
		}
		m_floatedWindow = null;
		m_cleared = true;
	}

	/**
	 * In the hidden state the pane is neither floating nor docked, so this does nothing and the
	 * chosen mode stays as it is.
	 */
	public synchronized void toggleDocked()
	{
		if (isFloating())
		{
			doDock();
			m_dockPane.setDocked(m_dockablePane);
			m_isSetToDocked = true;
		}
		else if (isDocked())
		{
			// doUndock reads the divider and focus while the pane is still docked.
			doUndock();
			m_dockPane.setDocked(null);
			m_isSetToDocked = false;
		}
	}

	public synchronized void toggleSide()
	{
		m_dockPane.swapDockLocation();
	}

	public synchronized void toggleVisible()
	{
		if (isFloating())
			m_floatedWindow.setVisible(false);
		else if (isDocked())
		{
			// The divider is saved before the pane is removed, because DividerLocator.update
			// ignores calls once isDocked turns false.
			m_lastDividerLocation.update(m_dockPane.getDividerLocation(), getSplitSize(), isDockedRightOrBottom());
			m_dockPane.setDocked(null);
		}
		else
		{
			// A hidden pane comes back in the mode last chosen.
			if(m_isSetToDocked)
				doDock();
			else
				doUndock();
		}
	}

	/**
	 * The call toggles only when the state differs, so repeated calls with the same value do
	 * nothing.
	 */
	public synchronized void setVisible(boolean on)
	{
		if (on != isVisible())
			toggleVisible();
	}
	
	public boolean isEmpty()
	{
		return m_floatedWindow == null && m_dockablePane == null;
	}
	

	public boolean isFloating()
	{
		return m_floatedWindow != null && m_floatedWindow.isVisible();
	}

	public boolean isDocked()
	{
		return m_dockPane != null && m_dockPane.hasDocked();
	}

	public boolean isVisible()
	{
		return isFloating() || isDocked();
	}
	
	/**
	 * If the pane is hidden, it is shown; if it floats, its window is raised; a pane that is
	 * docked and visible is left as it is.
	 */
	public synchronized void find()
	{
		if (!isVisible())
			toggleVisible();
		else if (isFloating())
			m_floatedWindow.toFront();
	}

	/**
	 * The focused child is read before the pane is moved and gets focus again once the window
	 * shows. The divider is recorded here while the pane is still docked, which is why
	 * toggleDocked calls this before setDocked(null).
	 */
	private void doUndock()
	{
        final Component focussedComponent = m_dockablePane.getFocussedComponent();
		m_lastDividerLocation.update(m_dockPane.getDividerLocation(), getSplitSize(), isDockedRightOrBottom());
		m_floatedWindow.setDockablePane(m_dockablePane);
		m_floatedWindow.setVisible(true);
		if (m_swapSidesButton != null)
			m_swapSidesButton.setVisible(false);
        if(focussedComponent != null)
        {
            focussedComponent.requestFocus();
        }
	}

	/**
	 * The pane is taken out of the floated window's content pane before it is handed to the split
	 * pane; then the saved divider is re-derived for the current split size and side.
	 */
	private void doDock()
	{
		final Component focussedComponent = m_dockablePane.getFocussedComponent();
		m_floatedWindow.setVisible(false);
		m_floatedWindow.getContentPane().remove(m_dockablePane);
		if (m_swapSidesButton != null)
			m_swapSidesButton.setVisible(true);
		m_dockPane.setVisible(true);
		m_dockPane.setDocked(m_dockablePane);
		if (m_lastDividerLocation.isSet())
			m_dockPane.setDividerLocation(m_lastDividerLocation.get(getSplitSize(), isDockedRightOrBottom()));
        if(focussedComponent != null)
        {
            focussedComponent.requestFocus();
        }
	}

	/**
	 * Returns null for a null component. Otherwise the component is placed in a horizontal Box.
	 * Because AWT components with no cursor of their own take their parent's, the default cursor
	 * on this Box keeps the resize cursors that mouseMoved sets on the floated window off the
	 * content.
	 */
	JComponent wrap(Component component, boolean wrap)
	{
		if (component == null)
			return null;
		
		JComponent wrapper = Box.createHorizontalBox();
		wrapper.add(component);
		wrapper.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		if(wrap)
		{
			wrapper.setBorder(new EmptyBorder(0,0,0,0));
			
			// With wrap set, the Box is placed inside a scroll pane whose scrollbars appear only
			// when needed.
			wrapper = new JScrollPane(wrapper, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	
		}
		
		return wrapper;
	}

	/**
	 * The divider is refreshed first, which takes effect only when the pane is docked and visible.
	 * It is then turned into a distance from the docked edge through DividerLocator.getDockSize.
	 */
	public synchronized DockSettings getSettings()
	{
		m_lastDividerLocation.update(m_dockPane.getDividerLocation(), getSplitSize(), isDockedRightOrBottom());
		final int dockSize = m_lastDividerLocation.getDockSize();
		return new DockSettings(isVisible(), m_isSetToDocked, dockSize, m_dockPane.getDockLocation());
	}

	private int getSplitSize()
	{
		// Width for a horizontal split, height otherwise; this is 0 before the pane has been laid
		// out.
		return m_dockPane.isHorizontalSplit() ? m_dockPane.getWidth() : m_dockPane.getHeight();

	}

	private boolean isDockedRightOrBottom()
	{
		return m_dockPane.getDockLocationCode() == 2;
	}
	
	/**
	 * Reapplies the saved divider, scaled to the current split size and side.
	 */
	void updateSplitterLocation()
	{
		m_dockPane.setDividerLocation(m_lastDividerLocation.get(getSplitSize(), isDockedRightOrBottom()));
	}

	class SideToggle implements LafHelper.Toggle
	{
		public boolean isToggled()
		{
			// Reports toggled when the pane's location code is 1.
			return m_dockPane.getDockLocationCode() == 1;
		}

		public boolean toggle()
		{
			m_dockPane.swapDockLocation();
			return isToggled();
		}
	}

	class VisibleToggle implements LafHelper.Toggle
	{

		public boolean isToggled()
		{
			return isVisible();
		}

		public boolean toggle()
		{
			// We don't care what the previous state was: we are sending a close
			// button clicked signal.
			toggleVisible();
			return isToggled();
		}
	}

	/**
	 * Reports the chosen mode rather than the current state, so it stays true while a docked pane
	 * is hidden.
	 */
	class DockedToggle implements LafHelper.Toggle
	{
		public boolean isToggled()
		{
			return m_isSetToDocked;
		}
		
		public boolean toggle()
		{
			toggleDocked();
			return isToggled();
		}

	}

	/**
	 * Stacks the title bar above the wrapped contents in a vertical Box.
	 */
	public class DockablePane extends Box
	{
		Component m_contents;
		boolean m_swapSides;
		boolean m_userHide;
		TitleBar m_titleBar;
		SpringLayout m_layout = new SpringLayout();

		DockablePane(String title, Component contents, boolean userHide, boolean swapSides, JComponent[] buttons)
		{
			super(BoxLayout.Y_AXIS);
			m_swapSides = swapSides;
			m_userHide = userHide;
			m_titleBar = new TitleBar(title, createButtons(), buttons);
			m_titleBar.setFocusable(false);
			m_contents = contents;
			add(m_titleBar);
			add(m_contents);
			// The probe registers on this pane and on every descendant, so focus anywhere inside
			// it reaches RootFocusListener.
			m_focusProbe = new ChildFocusProbe(new RootFocusListener(), this);
		}
		
		

		/**
		 * Buttons come in this order: swap sides, dock/undock, close. With both swapSides and
		 * userHide true the array holds 3; with neither it holds just the dock/undock button.
		 */
		JButton[] createButtons()
		{
			final JButton[] buttons = new JButton[1 + (m_swapSides ? 1 : 0) + (m_userHide ? 1 : 0)];
			int index = 0;
			if (m_swapSides)
			{
				m_swapSidesButton = LafHelper.getInstance().createSwapSidesButton(new SideToggle());
				buttons[index++] = m_swapSidesButton;
			}
			buttons[index++] = LafHelper.getInstance().createDockUndockButton(new DockedToggle());
			if (m_userHide)
					buttons[index] = LafHelper.getInstance().createDockCloseButton(new VisibleToggle());
			for(int i = 0; i < buttons.length; i += 1)
			{
				// Buttons that cannot take focus leave keyboard focus on the contents when they
				// are clicked, so the probe still knows which child to restore.
				buttons[i].setFocusable(false);
			}
			return buttons;
		}

	
		Component getContents()
		{
			return m_contents;
		}

		int getTitleBarHeight()
		{
			return m_titleBar.getHeight();
		}
		
		Component getFocussedComponent()
		{
		    return m_focusProbe.getFocussedComponent();
		}
        /**
         * Highlights the title bar whenever any component in the pane gains focus, and clears the
         * highlight when it loses focus.
         */
        private class RootFocusListener implements FocusListener
        {
            public void focusGained(FocusEvent e)
            {
                m_titleBar.setContainsFocus(true);
                m_titleBar.repaint();
            }

            public void focusLost(FocusEvent e)
            {
                m_titleBar.setContainsFocus(false);
                m_titleBar.repaint();
            }
        }
        private final ChildFocusProbe m_focusProbe;

	}

	/**
	 * Fires only once per instance, on the first resize that gives the split pane a positive size.
	 * For example, a saved right-side dock size of 200 with a first split width of 800 gives a
	 * divider at 600.
	 */
	class ComponentAdapter extends java.awt.event.ComponentAdapter
	{
		boolean m_firstTime = true;

		public void componentResized(ComponentEvent e)
		{
			if (getSplitSize() > 0 && m_firstTime)
			{
				m_dockPane.setDividerLocation(m_lastDividerLocation.get(getSplitSize(), isDockedRightOrBottom()));
				m_firstTime = false;
			}
		}
	}

	/**
	 * An undecorated window owned by the frame. It is moved by dragging the strip above the bottom
	 * of the title bar and resized from its bevelled border, both through custom mouse handling.
	 */
	class FloatedWindow extends JWindow
	{
		// Drag functions
		Point m_moveAnchor;
		private static final int FRAME_SIZE = 3;
		private static final int CORNER_RESIZE_SIZE = 12;

		SpringLayout m_layout = new SpringLayout();
		Border m_border;

		Cursor m_eastCursor = new Cursor(Cursor.E_RESIZE_CURSOR);
		Cursor m_westCursor = new Cursor(Cursor.W_RESIZE_CURSOR);
		Cursor m_northCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
		Cursor m_southCursor = new Cursor(Cursor.S_RESIZE_CURSOR);
		Cursor m_northEastCursor = new Cursor(Cursor.NE_RESIZE_CURSOR);
		Cursor m_northWestCursor = new Cursor(Cursor.NW_RESIZE_CURSOR);
		Cursor m_southEastCursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
		Cursor m_southWestCursor = new Cursor(Cursor.SW_RESIZE_CURSOR);

		Dimension m_defaultDimension = new Dimension(320, 240);

		FloatedWindow(String title, Frame owner)
		{
			super(owner);

			// The window starts 50 pixels right of and below the owner, unless the persisted
			// position overrides it.
			Point p = owner.getLocation();
			p.translate(50, 50);
			
			class Adapter implements MouseMotionListener, MouseListener
			{
				// Resize functions
				private Integer m_leftResizeAnchor;

				private Integer m_rightResizeAnchor;

				private Integer m_topResizeAnchor;

				private Integer m_bottomResizeAnchor;

				/**
				 * Each active anchor changes the window's size, clamped to its minimum size. Left
				 * and top drags also move the origin by the change in size, so the opposite edge
				 * stays put. For example, at width 300 a left drag of 20 pixels outward gives
				 * width 320, and x moves by 300 - 320 = -20.
				 */
				public void mouseDragged(MouseEvent e)
				{
					Point newPoint = getLocation();
					Dimension newSize = getSize();
					boolean change = false;
					boolean resize = false;
					if (m_leftResizeAnchor != null)
					{
						int diff = (int) e.getPoint().getX() - m_leftResizeAnchor.intValue();
						int width = Math.max((int) newSize.getWidth() - diff, (int) getMinimumSize().getWidth());
						newPoint.setLocation(newPoint.getX() + (getWidth() - width), newPoint.getY());
						change = true;
						newSize.setSize(width, newSize.getHeight());
						resize = true;
					}
					if (m_rightResizeAnchor != null)
					{
						int diff = (int) e.getPoint().getX() - m_rightResizeAnchor.intValue();
						int width = Math.max((int) newSize.getWidth() + diff, (int) getMinimumSize().getWidth());
						int adjust = width - getWidth();
						newSize.setSize(width, newSize.getHeight());
						// Mouse coordinates are relative to the window origin, which a right drag
						// does not move, so the anchor follows the new edge. For example, anchor
						// 298 dragged to 308 gives 10 more pixels of width and a new anchor of
						// 308.
						m_rightResizeAnchor = new Integer(m_rightResizeAnchor.intValue() + adjust);
						resize = true;
					}

					if (m_topResizeAnchor != null)
					{
						int diff = (int) e.getPoint().getY() - m_topResizeAnchor.intValue();
						int height = Math.max((int) newSize.getHeight() - diff, (int) getMinimumSize().getHeight());
						newPoint.setLocation(newPoint.getX(), newPoint.getY() + (getHeight() - height));
						change = true;
						newSize.setSize(newSize.getWidth(), height);
						resize = true;
					}
					if (m_bottomResizeAnchor != null)
					{
						int diff = (int) e.getPoint().getY() - m_bottomResizeAnchor.intValue();
						int height = Math.max((int) newSize.getHeight() + diff, (int) getMinimumSize().getHeight());
						int adjust = height - getHeight();
						newSize.setSize(newSize.getWidth(), height);
						m_bottomResizeAnchor = new Integer(m_bottomResizeAnchor.intValue() + adjust);
						resize = true;
					}

					if (m_moveAnchor != null)
					{
						// Translating by the offset from the press point keeps the pressed spot
						// under the pointer.
						Point drag = new Point((int) (e.getX() - m_moveAnchor.getX()), (int) (e.getY() - m_moveAnchor.getY()));

						newPoint.translate((int) drag.getX(), (int) drag.getY());
						change = true;
					}

					if (change)
						setLocation(newPoint);
					if (resize)
						setSize(newSize);
				}

				/**
				 * Zones are CORNER_RESIZE_SIZE pixels plus the border inset in from each edge;
				 * corners take precedence over sides, and the interior leaves the cursor
				 * unchanged.
				 */
				public void mouseMoved(MouseEvent e)
				{
					int x = (int) e.getPoint().getX();
					int y = (int) e.getPoint().getY();
					Insets insets = m_border.getBorderInsets(getContentPane());
					int leftMargin = CORNER_RESIZE_SIZE + insets.left;
					int topMargin = CORNER_RESIZE_SIZE + insets.top;
					int rightMargin = getWidth() - CORNER_RESIZE_SIZE - insets.right;
					int bottomMargin = getHeight() - CORNER_RESIZE_SIZE - insets.bottom;
					if (x < leftMargin)
					{
						if (y < topMargin)
							setCursor(m_southEastCursor);
						else if (y > bottomMargin)
							setCursor(m_northEastCursor);
						else
							setCursor(m_eastCursor);
					}
					else if (x > rightMargin)
					{
						if (y < topMargin)
							setCursor(m_southWestCursor);
						else if (y > bottomMargin)
							setCursor(m_northWestCursor);
						else
							setCursor(m_westCursor);
					}
					else if (y < topMargin)
						setCursor(m_northCursor);
					else if (y > bottomMargin)
						setCursor(m_southCursor);

				}

				public void mouseClicked(MouseEvent e)
				{
				}

				public void mouseEntered(MouseEvent e)
				{
				}

				public void mouseExited(MouseEvent e)
				{
				}

				public void mousePressed(MouseEvent e)
				{
					int x = (int) e.getPoint().getX();
					int y = (int) e.getPoint().getY();
					Insets insets = m_border.getBorderInsets(getContentPane());

					// A press within FRAME_SIZE plus the inset of any edge starts a resize.
					// Anchors are set only within CORNER_RESIZE_SIZE of an edge, so a corner sets
					// one horizontal and one vertical anchor, while a press on the middle of the
					// top edge sets only the top anchor.
					if (x < FRAME_SIZE + insets.left || x > getWidth() - FRAME_SIZE - insets.right 
							|| y < FRAME_SIZE + insets.top || y > getHeight() - FRAME_SIZE - insets.bottom )
					{
						if (x < CORNER_RESIZE_SIZE)
							m_leftResizeAnchor = new Integer(x);
						else if (x > getWidth() - CORNER_RESIZE_SIZE)
							m_rightResizeAnchor = new Integer(x);
						if (y < CORNER_RESIZE_SIZE)
							m_topResizeAnchor = new Integer(y);
						else if (y > getHeight() - CORNER_RESIZE_SIZE)
							m_bottomResizeAnchor = new Integer(y);
					}
					else if (y < (getDockablePane().getTitleBarHeight() + FRAME_SIZE))
						m_moveAnchor = e.getPoint();
					toFront();
				}

				public void mouseReleased(MouseEvent e)
				{
					// Clearing every anchor makes further drags do nothing until the next press.
					m_moveAnchor = null;
					m_leftResizeAnchor = null;
					m_rightResizeAnchor = null;
					m_topResizeAnchor = null;
					m_bottomResizeAnchor = null;
				}
			}

			// This separate Dock.ComponentAdapter has its own first-time flag, so it too applies
			// the saved divider to the split pane once, after the split pane has a size.
			addComponentListener(new ComponentAdapter());
			Adapter d = new Adapter();
			addMouseListener(d);
			addMouseMotionListener(d);

			JComponent panel = new JPanel();
			// mousePressed and mouseMoved read this border's insets to find the edges.
			m_border = BorderFactory.createBevelBorder(BevelBorder.RAISED);
			panel.setBorder(m_border);
			panel.setDoubleBuffered(true);
			setContentPane(panel);
			getContentPane().setLayout(m_layout);


			// The persisted bounds are keyed by the title, with the offset point and 320x240 as
			// the starting values.
			WindowSizePersister.manage("Undocked:" + title, this, p, m_defaultDimension);
		}

		/**
		 * Returns the first DockablePane in the content pane, or null if there is none.
		 */
		DockablePane getDockablePane()
		{
			DockablePane f = null;
			Component[] components = getContentPane().getComponents();
			for (int i = 0; i < components.length && f == null; i += 1)
			{
				f = (components[i] instanceof DockablePane) ? (DockablePane) components[i] : null;
			}
			return f;
		}

		/**
		 * Pins the pane FRAME_SIZE pixels in from every side, so the content pane's size follows
		 * the pane's.
		 */
		public void setDockablePane(DockablePane dockablePane)
		{
			dockablePane.invalidate();
			getContentPane().add(dockablePane);
			m_layout.getConstraints(dockablePane).setX(Spring.constant(FRAME_SIZE));
			m_layout.putConstraint(SpringLayout.WEST, dockablePane, FRAME_SIZE, SpringLayout.WEST, getContentPane());
			m_layout.putConstraint(SpringLayout.EAST, getContentPane(), FRAME_SIZE, SpringLayout.EAST, dockablePane);
			m_layout.getConstraints(getDockablePane()).setY(Spring.constant(FRAME_SIZE));
			m_layout.putConstraint(SpringLayout.NORTH, dockablePane, FRAME_SIZE, SpringLayout.NORTH, getContentPane());
			m_layout.putConstraint(SpringLayout.SOUTH, getContentPane(), FRAME_SIZE, SpringLayout.SOUTH, dockablePane);

			// A window still at the 320x240 default is resized to fit the pane; a persisted size
			// is kept.
			if (m_defaultDimension.equals(getSize()))
				setSize(getPreferredSize());

		}
	}

	/**
	 * Holds visibility, mode, dock size and side. The defaults are visible, docked and "left",
	 * with the dock size set to the marker constant that DividerLocator passes through unchanged.
	 */
	public static class DockSettings
	{
		boolean m_isVisible = true;
		boolean m_isDocked = true;
		int m_dockSize = -1073741824;
		String m_dockLocation = "left";

		public DockSettings()
		{
		}

		public DockSettings(String location)
		{
			m_dockLocation = location;
		}

		public DockSettings(boolean isVisible, boolean isDocked, int dockSize, String dockLocation)
		{
			m_isVisible = isVisible;
			m_isDocked = isDocked;
			m_dockSize = dockSize;
			m_dockLocation = dockLocation;
		}

		public boolean isVisible()
		{
			return m_isVisible;
		}

		public boolean isDocked()
		{
			return m_isDocked;
		}

		public int getDockSize()
		{
			return m_dockSize;
		}

		public String getDockLocation()
		{
			return m_dockLocation;
		}

		public void setVisible(boolean p)
		{
			m_isVisible = p;
		}

		public void setDocked(boolean p)
		{
			m_isDocked = p;
		}

		public void setDockSize(int p)
		{
			m_dockSize = p;
		}

		public void setDockLocation(String p)
		{
			m_dockLocation = p;
		}
	}

	/**
	 * Stores the divider location, the split size when it was taken, and the side. For the right
	 * or bottom side, the meaningful amount is size minus location.
	 */
	class DividerLocator
	{
		private int m_location = -1;
		private int m_size = -1;
		private boolean m_set = false;
		boolean m_rightOrBottom = false;

		void initialize(DockSettings settings)
		{
			// With a size of 0 and a negated dock size, get computes newSize - (0 - (-dockSize)),
			// which is newSize - dockSize. The side names are compared ignoring case.
			m_size = 0;
			m_rightOrBottom = settings.getDockLocation().equalsIgnoreCase("right") || settings.getDockLocation().equalsIgnoreCase("bottom");
			if (settings.getDockSize() == -1073741824)
				m_location = -1073741824;
			else
			{
				m_location = m_rightOrBottom ? (-1 * settings.getDockSize()) : settings.getDockSize();
			}
			m_set = true;
		}

		void update(int location, int size, boolean rightOrBottom)
		{
			// Ignored unless the pane is docked and visible, so a hidden or floating pane never
			// overwrites the last docked position.
			if (Dock.this.isDocked() && Dock.this.isVisible())
			{
				m_location = location;
				m_size = size;
				m_rightOrBottom = rightOrBottom;
				m_set = true;
			}
		}

		/**
		 * Throws if nothing has been set; the marker location is returned unchanged.
		 */
		int get(int newSize, boolean rightOrBottom)
		{
			if (!m_set)
			{
				 throw new IllegalStateException("Accessed without being set");
			}
			if (m_location != -1073741824)
			{
				if (m_rightOrBottom != rightOrBottom)
				{
					// A side change mirrors the location. For example, a left divider at 200 of
					// 800 becomes 600. The right-side step then gives newSize - (800 - 600), so a
					// split of 1000 puts it at 800 and keeps the docked width at 200.
					m_location = m_size - m_location;
					m_rightOrBottom = rightOrBottom;
				}
				if (m_rightOrBottom)
				{
					m_location = newSize - (m_size - m_location);
				}
				m_size = newSize;
			}
			return m_location;
		}

		/**
		 * Converts the stored location into a distance from the docked edge; for example, a right
		 * side with size 800 and location 600 gives 200.
		 */
		int getDockSize()
		{
			if (!m_set)
				throw new IllegalStateException("Accessed without being set");
			else if (m_location == -1073741824)
				return m_location;
			else
				return m_rightOrBottom ? (m_size - m_location) : m_location;
		}
		
		boolean isSet()
		{
			return m_set;
		}
	}
	
	/**
	 * Listens for focus on every component in the tree under the root, and as a container listener
	 * on every container, so components added or removed later are tracked too. The last focused
	 * component is kept until focus is lost, after which it reads null.
	 */
	private class ChildFocusProbe implements FocusListener, ContainerListener
	{
        ChildFocusProbe(FocusListener rootListener, Container root)
        {
            m_rootListener = rootListener;
            add(root);
        }
        /**
         * Invoked when a component gains the keyboard focus.
         */
        public void focusGained(FocusEvent e)
        {
            m_focusComponent = e.getComponent();
            m_rootListener.focusGained(e);
        }
        /**
         * Invoked when a component loses the keyboard focus.
         */
        public void focusLost(FocusEvent e)
        {
            m_focusComponent = null;
            m_rootListener.focusLost(e);
        }
        public void componentAdded(ContainerEvent e)
        {
            add(e.getComponent());
        }
        public void componentRemoved(ContainerEvent e)
        {
            remove(e.getComponent());
        }
        public Component getFocussedComponent()
        {
            return m_focusComponent;
        }
        private void insertInto(Container component)
        {
            Component[] subs = component.getComponents();
            component.addFocusListener(this);
            component.addContainerListener(this);
            for(int i = 0; i < subs.length; i += 1)
            {
                add(subs[i]);
            }
        }
        private void removeFrom(Container component)
        {
            Component[] subs = component.getComponents();
            component.removeFocusListener(this);
            component.removeContainerListener(this);
            for(int i = 0; i < subs.length; i += 1)
            {
                remove(subs[i]);
            }
        }
        /**
         * Recurses through containers; a plain component only gets the focus listener.
         */
        private void add(Component component)
        {
            if(component instanceof Container)
            {
                insertInto((Container)component);
            }
            else
            {
                component.addFocusListener(this);
            }
        }
        private void remove(Component component)
        {
            if(component instanceof Container)
            {
                removeFrom((Container)component);
            }
            else
            {
                component.removeFocusListener(this);
            }
        }
        private final FocusListener m_rootListener;
        private Component m_focusComponent = null;
	}

}
