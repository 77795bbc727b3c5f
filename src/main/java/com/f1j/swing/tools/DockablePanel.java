/*
 * A panel whose title strip (a draggable label plus menu, dock/undock and close buttons) sits over
 * a content pane, hosted either in one of two DockedWindow hosts (left or right) or in a
 * FloatingWindow. The docked state is defined only by whether the floating window exists, and the
 * side by the shared ToolbarPlacement, which also holds the saved floating position, sizes and
 * docked position. savePlacement copies live geometry into that placement before each state change
 * and on component events. Button clicks, popup menu commands and title bar mouse gestures all go
 * through dock, undock and toggleDockedState, while keyboard focus changes recolour the title.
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
import java.awt.Container;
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
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 *
 * Implements the panel that can be docked/ undocked.
 * Contains the FloatingWindow used when the panel is undocked.
 */
public class DockablePanel extends JPanel implements java.beans.PropertyChangeListener {

  /**
   * The fields must be set before init, because init reads the title string through m_rscImpl and
   * m_nID and chooses the host from m_placement.m_bDocked.
   */
  public DockablePanel(Group group, Window owner, DockingArea leftDockingArea, DockingArea rightDockingArea,
    CommandListener cmdListener, RscBase rscClass, int rscid, ToolbarPlacement placement) {
    m_listener = cmdListener;
    m_rscImpl = rscClass;
    m_nID = rscid;
    m_placement = placement;
    init(group, owner, leftDockingArea, rightDockingArea, m_rscImpl.getString(m_nID));
  }

  private void init(Group group, Window owner, DockingArea leftDockingArea, DockingArea rightDockingArea, String szTitle) {
    setLayout(new BorderLayout());
    m_group = group;
    m_owner = owner;
    Resources res = Resources.lockAndGetResources(group);
    // dock / undock icons and tooltips
    m_dockIcon = RscImageFactory.getImageIcon(res, 1073741844, SystemColor.control);
    m_undockIcon = RscImageFactory.getImageIcon(res, 1073741845, SystemColor.control);
    m_strDock = res.getString(1073741849);
    m_strUndock = res.getString(1073741850);

    // Focus owner changes reach propertyChange, which recolours the title to show whether focus is
    // inside this panel.
    JDKAdapter.getJDKAdapter().addKeyboardFocusListener("focusOwner", this);

    //create the title pane
    m_titlePanel = new JPanel(new GridBagLayout());
    m_titlePanel.setBackground(SystemColor.inactiveCaption);
    m_titlePanel.setOpaque(true);
    m_titlePanel.add(m_titleBar = new TitleBar(szTitle), new GridBagConstraints(0, 0,
        1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    // menu button
    m_titlePanel.add(m_menuButton = new JButton(RscImageFactory.getImageIcon(res, 1073741846,
        SystemColor.control)), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    m_menuButton.setToolTipText(res.getString(1073741851));
    JDKAdapter.getJDKAdapter().setFocusable(m_menuButton, false);
    m_menuButton.setMargin(new Insets(0, 0, 0, 0));
    // Each title button is sized from the taller of its own and the title label's preferred
    // height, with width one less. A label 18 px high and a button 16 px high give 17x18. Fixing
    // preferred, minimum and maximum sizes keeps that size, since the GridBag cell uses NONE fill.
    Dimension dim = m_menuButton.getPreferredSize();
    dim.height = Math.max(dim.height, m_titleBar.getPreferredSize().height);
    dim.width = dim.height - 1;
    m_menuButton.setPreferredSize(dim);
    m_menuButton.setMinimumSize(dim);
    m_menuButton.setMaximumSize(dim);
    m_menuButton.setUI(new DockableSystemButtonUI());
    // The icon set here is only a starting value, because paint swaps icon and tooltip on every
    // repaint according to isDocked.
    m_titlePanel.add(m_dockButton = new JButton(m_undockIcon), new GridBagConstraints(2, 0,
        1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(1, 1, 1, 1), 0, 0));
    JDKAdapter.getJDKAdapter().setFocusable(m_dockButton, false);
    m_dockButton.setMargin(new Insets(0, 0, 0, 0));
    dim = m_dockButton.getPreferredSize();
    dim.height = Math.max(dim.height, m_titleBar.getPreferredSize().height);
    dim.width = dim.height - 1;
    m_dockButton.setPreferredSize(dim);
    m_dockButton.setMinimumSize(dim);
    m_dockButton.setMaximumSize(dim);
    m_dockButton.setUI(new DockableSystemButtonUI());

    // close button
    m_titlePanel.add(m_closeButton = new JButton(RscImageFactory.getImageIcon(res, 1073741840,
        SystemColor.control)), new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    m_closeButton.setToolTipText(res.getString(1073741848));
    JDKAdapter.getJDKAdapter().setFocusable(m_closeButton, false);
    m_closeButton.setMargin(new Insets(0, 0, 0, 0));
    dim = m_closeButton.getPreferredSize();
    dim.height = Math.max(dim.height, m_titleBar.getPreferredSize().height);
    dim.width = dim.height - 1;
    m_closeButton.setPreferredSize(dim);
    m_closeButton.setMinimumSize(dim);
    m_closeButton.setMaximumSize(dim);
    m_closeButton.setUI(new DockableSystemButtonUI());
    //add the title pane and content pane to the panel
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(m_titlePanel, BorderLayout.NORTH);
    panel.add(m_contentPane, BorderLayout.CENTER);
    add(panel, BorderLayout.NORTH);
    add(m_contentPane, BorderLayout.CENTER);

    // Both docked hosts exist for the panel's whole life, so getDockedWindow always has a target.
    // The floating window is created only when the placement is undocked, and its presence is what
    // makes isDocked false.
    createDockedWindows(leftDockingArea, rightDockingArea);
    if (!m_placement.m_bDocked) {
      createFloatingWindow();
    }
    // ActionListenerImpl registers itself on the three buttons in its constructor, so it must be
    // created after they exist.
    m_actionListener = new ActionListenerImpl();
    m_commandListener = new CommandListenerImpl();
    MenuResourceManager menuResource = new MenuResourceManager(m_group, Resources.lockAndGetResources(m_group));
    // docking popup menu
    m_menu = menuResource.createPopupMenu(m_commandListener,
        1073741858, 1073741858);
    // Component events are enabled so that processComponentEvent records the placement whenever
    // the panel is moved, resized, shown or hidden.
    enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
    // This goes through the overridden setVisible, which also brings the current host's visibility
    // into line.
    setVisible(false);
    // The panel is put into whichever host matches the placement's docked flag. removeClient in
    // dock and undock is the matching step.
    if (m_placement.m_bDocked) {
      getDockedWindow().restoreClient();
    } else {
      getFloatingWindow().restoreClient();
    }
  }

  /**
   * A negative value means no floating position has been saved. checkPlacement and undock then
   * work one out.
   */
  protected int getPreferredX() {
    return m_placement.m_x;
  }

  protected int getPreferredY() {
    return m_placement.m_y;
  }
  /**
   * This runs only from setVisible(true) while floating. When either saved coordinate is negative,
   * it takes the current preferred size and asks the right-side host for a default location, then
   * moves the floating window there.
   */
  private void checkPlacement() {
    if (m_placement.m_x < 0 || m_placement.m_y < 0) {
      Dimension dim = getPreferredSize();
      m_placement.m_cx = dim.width;
      m_placement.m_cy = dim.height;
      m_placement.m_x = m_rightDockedWindow.getDefaultX(m_placement.m_cx);
      m_placement.m_y = m_rightDockedWindow.getDefaultY(m_placement.m_cy);
      getFloatingWindow().setLocation(m_placement.m_x, m_placement.m_y);
    }
  }

  /**
   * The width is filled lazily from super's preferred size, not this class's override, which calls
   * back into these getters. Once stored, the value stays until setPreferredPlacement or
   * savePlacement replaces it.
   */
  protected int getPreferredWidth() {
    if (m_placement.m_cx <= 0) {
      m_placement.m_cx = (int) super.getPreferredSize().getWidth();
    }
    return m_placement.m_cx;
  }

  protected int getPreferredHeight() {
    if (m_placement.m_cy <= 0) {
      m_placement.m_cy = (int) super.getPreferredSize().getHeight();
    }
    return m_placement.m_cy;
  }

  protected int getPreferredDockedWidth() {
    if (m_placement.m_cxDocked <= 0) {
      m_placement.m_cxDocked = (int) super.getPreferredSize().getWidth();
    }
    return m_placement.m_cxDocked;
  }

  // docked side: 2 = left, 3 = right
  protected boolean isDockedLeft() {
    // Any value other than 2, including one never set, reads as right, so getDockedWindow falls
    // back to the right host.
    return m_placement.m_eDockedSide == 2;
  }

  /**
   * A floating panel is taken out of its window, which is disposed, and then docked on the
   * requested side. A panel docked on the other side moves between hosts. A panel already on that
   * side is left alone.
   */
  protected void dock(boolean bLeftSide) {
    if (!isDocked()) {
      // This must come before destroyFloatingWindow, because getFloatingWindow asserts the panel
      // is floating and returns null once the window is gone.
      getFloatingWindow().removeClient();
      destroyFloatingWindow();
      // The side is set before getDockedWindow is called again, because that call picks its host
      // from the side.
      m_placement.m_eDockedSide = bLeftSide ? (short) 2 : (short) 3;
      getDockedWindow().restoreClient();
      getDockedWindow().setVisible(true);
    } else if (isDockedLeft() != bLeftSide) {
      // These calls still reach the old side's host, because the side changes only on the next
      // line.
      getDockedWindow().removeClient();
      getDockedWindow().setVisible(false);
      m_placement.m_eDockedSide = bLeftSide ? (short) 2 : (short) 3;
      getDockedWindow().restoreClient();
      getDockedWindow().setVisible(true);
    }
  }

  /**
   * This does nothing while floating. With no saved floating position, the panel's current screen
   * location moved 3 px up and left is used, so a panel at (100,200) floats at (97,197).
   * getLocationOnScreen needs the panel to be showing.
   */
  protected void undock() {
    if (isDocked()) {
      if (getPreferredX() < 0 || getPreferredY() < 0) {
        Point location = getLocationOnScreen();
        setPreferredPlacement(location.x - 3, location.y - 3, getPreferredWidth(), getPreferredHeight());
      }
      getDockedWindow().removeClient();
      getDockedWindow().setVisible(false);
      // Creating the floating window is what makes isDocked false, so the placement is recorded
      // first while the docked state still holds.
      createFloatingWindow();
      getFloatingWindow().setVisible(true);
    }
  }

  protected void setPreferredPlacement(int x, int y, int cx, int cy) {
    m_placement.m_x = x;
    m_placement.m_y = y;
    m_placement.m_cx = cx;
    m_placement.m_cy = cy;
  }

  protected void setPreferredDockedWidth(int cx) {
    m_placement.m_cxDocked = cx;
  }

  /**
   * Docked, the stored docked width is used with the natural height. Floating, both stored
   * dimensions are used, so a user-resized floating size survives re-layout.
   */
  @Override
  public Dimension getPreferredSize() {
    return isDocked() ? new Dimension(getPreferredDockedWidth(),
        (int) super.getPreferredSize().getHeight()) : new Dimension(getPreferredWidth(),
        getPreferredHeight());
  }

  @Override
  public void paint(Graphics g) {
    // m_dockButton is assigned only in init, hence the null check.
    if (m_dockButton != null) {
      m_dockButton.setIcon(isDocked() ? m_undockIcon : m_dockIcon);
      m_dockButton.setToolTipText(isDocked() ? m_strUndock : m_strDock);
    }
    super.paint(g);
  }

  public RscBase getResources() {
    return m_rscImpl;
  }

  private void createFloatingWindow() {
    m_floatingWindow = new FloatingWindow(m_group, m_owner, this);
    m_floatingWindow.setLocation(getPreferredX(), getPreferredY());
  }

  private void destroyFloatingWindow() {
    // The placement is saved while the floating window still exists, because savePlacement reads
    // its location through getFloatingWindow.
    savePlacement();
    m_floatingWindow.dispose();
    m_floatingWindow = null;
  }

  // also called whenever the visibility is updated
  public void savePlacement() {
    // A hidden panel records nothing, so its hidden state cannot overwrite the saved geometry. The
    // floating position comes from the window, but width and height come from the panel itself.
    if (isVisible()) {
      m_placement.m_bDocked = isDocked();
      m_placement.m_nDockedPosition = getDockedWindow().getPosition();
      if (isDocked()) {
        setPreferredDockedWidth(getWidth());
      } else {
        setPreferredPlacement(getFloatingWindow().getX(), getFloatingWindow().getY(),
            getWidth(), getHeight());
      }

    }
  }

  private void createDockedWindows(DockingArea leftDockingArea, DockingArea rightDockingArea) {
    m_leftDockedWindow = new DockedWindow(m_group, this, leftDockingArea);
    m_rightDockedWindow = new DockedWindow(m_group, this, rightDockingArea);
  }

  public Container getContentPane() {
    return m_contentPane;
  }

  public FloatingWindow getFloatingWindow() {
    // The assertion fires only when assertions are enabled. Otherwise a docked panel gets null.
    assert !isDocked() : "Can't get FloatingWindow for a docked panel";
    return m_floatingWindow;
  }

  public DockedWindow getDockedWindow() {
    return isDockedLeft() ? m_leftDockedWindow : m_rightDockedWindow;
  }

  public boolean isDocked() {
    return m_floatingWindow == null;
  }

  @Override
  public void setVisible(boolean b) {
    // The placement is saved only on a real change, so when hiding it is captured while the panel
    // is still visible. Host visibility is brought into line even when the panel's own visibility
    // is unchanged.
    if (b != isVisible()) {
      savePlacement();
      super.setVisible(b);
    }
    if (isDocked()) {
      if (b != getDockedWindow().isVisible()) {
        getDockedWindow().setVisible(b);
      }
    } else {
      if (b) {
        // A floating panel without a saved position gets a default one before its window appears.
        checkPlacement();
      }
      if (b != getFloatingWindow().isVisible()) {
        getFloatingWindow().setVisible(b);
      }
    }
  }

  /**
   * This is used for close or hide when no CommandListener was supplied.
   */
  protected void onClose() {
    setVisible(false);
  }

  public void propertyChange(PropertyChangeEvent e) {
    if (e.getPropertyName().equals("focusOwner")) {
      // Any focus owner outside this panel, not only a transition out of it, sets the inactive
      // colours and calls focusLost.
      if (isAncestorOf((Component) e.getNewValue())) {
        m_titleBar.setForeground(SystemColor.activeCaptionText);
        m_titlePanel.setBackground(SystemColor.activeCaption);
        focusGained();
      } else {
        m_titleBar.setForeground(SystemColor.inactiveCaptionText);
        m_titlePanel.setBackground(SystemColor.inactiveCaption);
        focusLost();
      }
      if (isDocked()) {
        // Only the current host is repainted, which is enough to show the new caption colours.
        getDockedWindow().repaint();
      } else {
        getFloatingWindow().repaint();
      }
    }
  }

  /**
   * This is an empty hook for subclasses. focusLost below is the same.
   */
  protected void focusGained() {
  }

  protected void focusLost() {
  }

  /**
   * A CommandUI with the panel's id is prefilled with m_bVisible false and passed to the listener.
   * The panel's visibility then follows the result, so a listener that leaves the id unhandled
   * hides the panel. Without a listener nothing happens.
   */
  public void updateUIInfo() {
    if (m_listener != null) {
      CommandUI ui = new CommandUI();
      ui.m_nID = m_nID;
      ui.m_strText = null;
      ui.m_chMnemonic = '\0';
      ui.m_multiText = null;
      ui.m_bEnabled = true;
      ui.m_bVisible = false;
      ui.m_icon = null;
      ui.m_nIndex = 0;
      ui.m_bChecked = false;
      ui.m_background = getBackground();
      m_listener.updateCommandUI(ui, this);
      if (ui.m_bVisible != isVisible()) {
        setVisible(ui.m_bVisible);
      }
    }
  }

  public void toggleDockedState() {
    if (isDocked()) {
      undock();
    } else {
      // Docking from floating returns to the side last recorded in the placement.
      dock(isDockedLeft());
    }
  }

  /**
   * Every component event is turned into a placement save.
   */
  @Override
  protected void processComponentEvent(ComponentEvent e) {
    savePlacement();
  }

  /**
   * Actions are dispatched by event source. Close forwards the panel's id with code 0 to the
   * external listener if there is one, and otherwise hides the panel.
   */
  private class ActionListenerImpl implements ActionListener {

    ActionListenerImpl() {
      m_closeButton.addActionListener(this);
      m_dockButton.addActionListener(this);
      m_menuButton.addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == m_closeButton) {
        if (m_listener == null) {
          onClose();
        } else {
          m_listener.onCommand(m_nID, 0, DockablePanel.this);
        }
      } else if (e.getSource() == m_dockButton) {
        toggleDockedState();
      } else if (e.getSource() == m_menuButton) {
        m_menu.show(DockablePanel.this, m_menuButton.getX(), m_menuButton.getY() + m_menuButton.getHeight());
      }
    }
  }

  /**
   * This serves the docking popup menu. onCommand and updateCommandUI return true only for the six
   * ids they handle. Dock left, dock right and undock are checked to show the current state, and
   * the move items are enabled only while docked and when the host allows the move.
   */
  private class CommandListenerImpl implements CommandListener {

    public void beforeUpdateCommandUI(int nID) {
    }

    public void afterUpdateCommandUI(int nID) {
    }

    public int getCommandListCount(int nID) {
      return 0;
    }

    public RscAccelerator getDynamicAccelerators() {
      return null;
    }

    public boolean onCommand(int nID, int nCode, Component frame) {
      boolean handled = true;
      switch (nID) {
        case 1073741852: // dock left
          dock(true);
          break;
        case 1073741853: // dock right
          dock(false);
          break;
        case 1073741854: // undock
          undock();
          break;
        case 1073741855: // move left
          getDockedWindow().moveLeft();
          break;
        case 1073741856: // move right
          getDockedWindow().moveRight();
          break;
        case 1073741857: // hide
          if (m_listener == null) {
            onClose();
          } else {
            m_listener.onCommand(m_nID, 0, DockablePanel.this);
          }
          break;
        default:
          handled = false;
          break;
      }
      return handled;
    }

    public boolean updateCommandUI(CommandUI ui, Component frame) {
      boolean handled = true;
      switch (ui.m_nID) {
        case 1073741852: // dock left
          ui.m_bEnabled = true;
          ui.m_bChecked = isDocked() && isDockedLeft();

          break;
        case 1073741853: // dock right
          ui.m_bEnabled = true;
          ui.m_bChecked = isDocked() && !isDockedLeft();
          break;
        case 1073741854: // undock
          ui.m_bEnabled = true;
          ui.m_bChecked = !isDocked();
          break;
        case 1073741855: // move left
          ui.m_bEnabled = isDocked() && getDockedWindow().canMoveLeft();
          break;
        case 1073741856: // move right
          ui.m_bEnabled = isDocked() && getDockedWindow().canMoveRight();
          break;
        case 1073741857: // hide
          ui.m_bEnabled = true;
          break;
        default:
          handled = false;
          break;
      }
      return handled;
    }
  }

  /**
   * The label is the drag handle. A left double-click toggles docking, a left press starts a drag,
   * dragging moves the floating window (undocking first when docked), and a right press opens the
   * docking menu.
   */
  class TitleBar extends JLabel {

    /**
     * Title bar contructor.
     */
    TitleBar(String title) {
      super(" " + title + " ");  // Extra spaces provide nice white space padding.
      setForeground(SystemColor.inactiveCaptionText);
      // Specify JComponent events we want to respond to.
      enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
      setCursor(m_cursor);
      setVerticalAlignment(SwingConstants.CENTER);
      Font font = getFont();
      if (font != null) {
        font = font.deriveFont(java.awt.Font.BOLD);
        setFont(font);
      }
    }

    /**
     * Handle MouseEvents for the title bar.
     */
    @Override
    protected void processMouseEvent(MouseEvent e) {
      // Only an exact single-button match counts, so holding buttons 1 and 3 together makes both
      // flags false.
      boolean bButton1 = (e.getModifiers() & kButtonsMask) == InputEvent.BUTTON1_MASK;
      boolean bButton3 = (e.getModifiers() & kButtonsMask) == InputEvent.BUTTON3_MASK;
      switch (e.getID()) {
        case MouseEvent.MOUSE_CLICKED:
          if (bButton1 && e.getClickCount() == 2) {
            toggleDockedState();
          }
          break;

        case MouseEvent.MOUSE_PRESSED:
          if (bButton1) {
            m_bDragging = true;
            m_nMouseX = e.getX();
            m_nMouseY = e.getY();
            if (isDocked()) {
              savePlacement();
              if (getPreferredWidth() > 0 && getPreferredDockedWidth() > 0) {
                // The grab point is scaled by the floating-to-docked width ratio, so it keeps its
                // relative position when the panel widens on undock. Pressing at x=50 with widths
                // 300 and 150 gives 100.
                m_nMouseX = m_nMouseX * getPreferredWidth() / getPreferredDockedWidth();
              }
              m_windowLocation = getLocationOnScreen();
              // The 3 px offset matches the one undock uses for its default floating position.
              m_windowLocation.x -= 3;
              m_windowLocation.y -= 3;
              Point wndLoc = SwingUtilities.getWindowAncestor(this).getLocation();
              // The same window offset is subtracted from the event coordinates in the docked
              // branch of processMouseMotionEvent.
              m_nMouseX -= wndLoc.x;
              m_nMouseY -= wndLoc.y;
            } else {
              m_windowLocation = getFloatingWindow().getLocation();
            }
          } else if (bButton3) {
            m_menu.show(e.getComponent(), e.getX(), e.getY());
          }
          break;

        case MouseEvent.MOUSE_RELEASED:
          if (bButton1) {
            m_bDragging = false;
          }
          break;
      }
    }

    /**
     * Handle mouse motion events.
     * Mouse tracking is enabled whenever we're dragging the mouse.
     * @see #processMouseEvent
     */
    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
      switch (e.getID()) {
        case MouseEvent.MOUSE_DRAGGED:
          if (m_bDragging) {
            int x = e.getX();
            int y = e.getY();
            if (isDocked()) {
              Point wndLoc = SwingUtilities.getWindowAncestor(this).getLocation();
              x -= wndLoc.x;
              y -= wndLoc.y;
              // The location captured at press becomes the floating position, so the window
              // toggleDockedState creates opens there before the mouse delta is applied.
              setPreferredPlacement(m_windowLocation.x, m_windowLocation.y, getPreferredWidth(),
                  getPreferredHeight());
              toggleDockedState();
            }
            // The window moves by the mouse's offset from the grab point. Pressing at x=10 and
            // dragging to x=15 moves it 5 px right.
            if (x != m_nMouseX || y != m_nMouseY) {
              m_windowLocation.x += x - m_nMouseX;
              m_windowLocation.y += y - m_nMouseY;
              getFloatingWindow().setLocation(m_windowLocation);
            }
            setCursor(m_cursor);
          }
          break;
      }
    }
    /**
     * This is the floating window's target screen position, changed in place as the drag goes on.
     */
    Point m_windowLocation;
    /**
     * The grab point stays fixed during a drag because the label moves with the window, so each
     * event's offset from it is the step still to apply.
     */
    int m_nMouseX;
    int m_nMouseY;
    boolean m_bDragging;
    Cursor m_cursor = new Cursor(Cursor.MOVE_CURSOR);
    private static final int kButtonsMask = InputEvent.BUTTON1_MASK | InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK;
  }
  /**
   * These are the dock-direction icon and tooltip that paint chooses between, depending on the
   * docked state.
   */
  private ImageIcon m_dockIcon;
  private ImageIcon m_undockIcon;
  private String m_strDock;
  private String m_strUndock;
  private DockedWindow m_leftDockedWindow;
  private DockedWindow m_rightDockedWindow;
  /**
   * When this is null the panel is docked, and only createFloatingWindow and destroyFloatingWindow
   * change it.
   */
  private FloatingWindow m_floatingWindow;
  /**
   * This is the area callers fill through getContentPane.
   */
  private javax.swing.JPanel m_contentPane = new javax.swing.JPanel();
  private Window m_owner;
  private JPanel m_titlePanel;
  private TitleBar m_titleBar;
  private JButton m_closeButton;
  private JButton m_dockButton;
  private JButton m_menuButton;
  private JPopupMenu m_menu;
  private Group m_group;
  private CommandListener m_listener;
  private int m_nID;
  private CommandListenerImpl m_commandListener;
  private RscBase m_rscImpl;
  private ActionListenerImpl m_actionListener;
  /**
   * This placement record is passed in and updated in place, so the caller's object holds the
   * latest position, sizes and docked state.
   */
  private ToolbarPlacement m_placement;
}
