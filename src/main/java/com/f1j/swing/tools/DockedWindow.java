/*
 * Hosts a client component inside a docking area at a width the user can change and that stays
 * fixed otherwise. The constructor puts a thin Sizer on the edge facing the rest of the window
 * (east when docked left, west otherwise) inside a SizerLayerPanel. It then hides the window,
 * makes it unfocusable and registers it with the DockingArea. The client is placed in the centre
 * only by restoreClient. Dragging the Sizer calls adjustSize, which changes m_nWidth, and the size
 * getters pin the window's width to that value. Reordering and default-position queries are handed
 * to the DockingArea.
 */
package com.f1j.swing.tools;

import com.f1j.swing.common.JDKAdapter;
import com.f1j.util.Group;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class DockedWindow extends AbstractDockedWindow {

    // data
    private int m_nWidth = 0;
    private DockingArea m_dockingArea;
    private boolean m_bLeftSide; // docked on left or right side
    private Component m_client; // client component

    /**
     * Holds the Sizer on its inner edge and, after restoreClient, the client in its centre; it
     * also paints the focus strip.
     */
    private javax.swing.JPanel m_sizerLayer;

    //// constructor

    public DockedWindow(Group group, Component client,
                        DockingArea dockingArea) {
        this(group, client, dockingArea, Integer.MAX_VALUE);
    }

    public DockedWindow(Group group, Component client,
                        DockingArea dockingArea, int nOrder) {

        super(nOrder);

        setLayout(new BorderLayout());

        m_client = client;
        m_dockingArea = dockingArea;

        // Only eSideLeft counts as left, so right, top and bottom areas all get the sizer on the
        // west edge.
        m_bLeftSide = (dockingArea.getSide() == DockingArea.eSideLeft);

        // build sizer line on the inner edge
        m_sizerLayer = new SizerLayerPanel();

        m_sizerLayer.add(new Sizer(
                m_bLeftSide ? Cursor.E_RESIZE_CURSOR : Cursor.W_RESIZE_CURSOR),
                m_bLeftSide ? BorderLayout.EAST : BorderLayout.WEST);

        add(m_sizerLayer);

        setVisible(false);

        // not focusable while hidden
        JDKAdapter.getJDKAdapter().setFocusable(this, false);

        // Docking comes last so the area's rebuild adds a fully built, hidden window.
        dockingArea.dock(this);
    }

    /* package */ void restoreClient() {
        // The constructor does not add the client, so it is absent until this runs; removeClient
        // takes it out again and leaves the sizer in place.
        m_sizerLayer.add(m_client, BorderLayout.CENTER);
    }

    /* package */ void removeClient() {
        m_sizerLayer.remove(m_client);
    }

    //// Sizer

    class Sizer extends javax.swing.JPanel
    {
        /**
         * The press position is in the sizer's own coordinates; drags measure travel from it, and
         * it is not updated while dragging.
         */
        int m_nMouseX, m_nMouseY;
        boolean m_bButtonDown;
        int m_nSide;
        Cursor m_cursor;
        /**
         * Only m_bLeft and m_bRight are ever set, by the constructor from the cursor kind, and
         * only m_bLeft is read, to choose the sign of the drag delta.
         */
        boolean m_bCorner, m_bTop, m_bLeft, m_bBottom, m_bRight;

        //// Construction

        Sizer(int nSide) {
            m_nSide = nSide;
            m_cursor = new Cursor(nSide);
            setCursor(m_cursor);
            switch (nSide) {

                case Cursor.W_RESIZE_CURSOR:
                    // West == left
                    m_bLeft = true;
                    break;

                case Cursor.E_RESIZE_CURSOR:
                    // East == right
                    m_bRight = true;
                    break;

                default:
                    break;

            }

            // Enabling these masks makes the process methods below receive mouse events even when
            // no listeners are registered.
            enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
            setVisible(true);

        } // Sizer::Sizer


        private int getPreferredHeight() {
            return 12;
        } /// getPreferredHeight


        private int getPreferredWidth() {

            return 4;

        } // Sizer::getPreferredWidth


        /**
         * BorderLayout gives east and west slots their preferred width and stretches their height,
         * so the sizer is a 4-pixel strip of any height.
         */
        public Dimension getPreferredSize() {

            return new Dimension(getPreferredWidth(), getPreferredHeight());

        } // Sizer::getPreferredSize


        public Dimension getMinimumSize() {

            return new Dimension(getPreferredWidth(), 0);

        } // Sizer::getMinimumSize


        public Dimension getMaximumSize() {

            return new Dimension(getPreferredWidth(), Integer.MAX_VALUE);

        } // Sizer::getMaximumSize


        protected void processMouseEvent(MouseEvent me) {
            // True only when button 1 is the sole button in the modifiers; a press with buttons 1
            // and 3 together gives BUTTON1|BUTTON3 and is ignored.
            boolean bPressed = (((me.getModifiers()) & kButtonsMask) ==
                    InputEvent.BUTTON1_MASK);

            switch (me.getID()) {
                case MouseEvent.MOUSE_PRESSED:

                    if (bPressed) {
                        m_bButtonDown = true;
                        m_nMouseX = me.getX();
                        m_nMouseY = me.getY();
                    }
                    break;

                case MouseEvent.MOUSE_RELEASED:

                    if (bPressed) {
                        m_bButtonDown = false;
                    }
                    break;

                default:
                    break;

            } // switch (me.getID())

            // Don't invoke listeners

        } // Sizer.processMouseEvent


        protected void processMouseMotionEvent(MouseEvent me) {

            switch (me.getID()) {

                case MouseEvent.MOUSE_MOVED:
                    break;

                case MouseEvent.MOUSE_DRAGGED: {
                    // Determine new size based on mouse travel
                    int nX = me.getX();
                    int nY = me.getY();

                    // The delta is travel from the press point. On a west-edge sizer moving left
                    // widens the window: pressing at x=3 and dragging to x=-7 gives 3-(-7)=10. On
                    // an east-edge sizer the sign flips. Drags with no recorded button-1 press, or
                    // with no travel, do nothing.
                    if (m_bButtonDown && !m_bIgnoreResize &&
                            (nX != m_nMouseX || nY != m_nMouseY)) {
                        // The flag is cleared in finally, so an exception from adjustSize cannot
                        // block later drags.
                        m_bIgnoreResize = true;
                        try {
                            DockedWindow.this.adjustSize(
                                    m_bLeft ? (m_nMouseX - nX) :
                                            (nX - m_nMouseX));
                        } finally {
                            m_bIgnoreResize = false;
                        }
                    }
                    setCursor(m_cursor);
                } // MouseEvent.MOUSE_DRAGGED
                break;

                default:
                    break;

            } // switch (me.getID())

            // Don't invoke listeners

        } // Sizer.processMouseMotionEvent


        // guards against re-entrant resizing
        private boolean m_bIgnoreResize = false;

        /**
         * Masking to the three buttons keeps modifier keys such as Shift from affecting the
         * button-1 test.
         */
        private static final int kButtonsMask =
                InputEvent.BUTTON1_MASK |
                        InputEvent.BUTTON2_MASK |
                        InputEvent.BUTTON3_MASK;

    } // Sizer


    // widen or narrow the window by nDelta, not below its minimum width
    /* package */ void adjustSize(int nDelta) {

        // Pending layout is run before the width is read; m_nWidth must already have been set by
        // an earlier getPreferredSize call for the assert to hold.
        validate();

        assert m_nWidth > 0;

        // This clamps against the inherited minimum, not this class's getMinimumSize, which
        // returns the current width and would stop any shrink. Example: width 200, inherited
        // minimum 120 and delta -100 give max(-100, -80) = -80, leaving the width at 120.
        nDelta = Math.max(nDelta,
                super.getMinimumSize().width - m_nWidth);

        if (nDelta == 0) {
            return;
        }

        m_nWidth += nDelta;

        // A hidden window keeps the new width for when it is next shown; a visible one is hidden
        // and shown again so its parent lays it out at the new width.
        if (isVisible()) {
            // re-layout
            setVisible(false);
            setVisible(true);
            repaint();
        }
    }

    // focusable only while visible
    public void setVisible(boolean b) {
        super.setVisible(b);

        JDKAdapter.getJDKAdapter().setFocusable(this, b);
    }

    /**
     * The first call records the natural width, and every later call reports m_nWidth instead, so
     * after that only adjustSize changes the width.
     */
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        if (m_nWidth == 0) {
            m_nWidth = dim.width;
        } else {
            dim.width = m_nWidth;
        }
        return dim;
    }

    /**
     * Minimum and maximum share the pinned width, so an X-axis BoxLayout can neither grow nor
     * shrink the window; the heights stay the inherited ones.
     */
    public Dimension getMinimumSize() {
        return new Dimension(getPreferredSize().width,
                super.getMinimumSize().height);
    }

    public Dimension getMaximumSize() {
        return new Dimension(getPreferredSize().width,
                super.getMaximumSize().height);
    }

    boolean canMoveLeft() {
        // These return false on top and bottom areas, since the area only allows left and right
        // moves on side edges.
        return m_dockingArea.canMoveLeft(this);
    }

    boolean canMoveRight() {
        return m_dockingArea.canMoveRight(this);
    }

    void moveLeft() {
        m_dockingArea.moveLeft(this);
    }

    void moveRight() {
        m_dockingArea.moveRight(this);
    }

    class SizerLayerPanel extends javax.swing.JPanel {

        SizerLayerPanel() {
            super(new BorderLayout());
        }

        /**
         * Children are painted first, then a 3-pixel strip over the inner edge: the active caption
         * colour while the keyboard focus owner is inside this panel, the inactive one otherwise.
         */
        public void paint(Graphics g) {
            super.paint(g);
            g.setColor(isAncestorOf(
                    JDKAdapter.getJDKAdapter().getKeyboardFocusOwner())
                    ? SystemColor.activeCaption
                    : SystemColor.inactiveCaption);

            if (m_bLeftSide) {
                g.fillRect(getWidth() - 3, 0, 3, getHeight());
            } else {
                g.fillRect(0, 0, 3, getHeight());
            }
        }
    }

    /* package */ int getPosition() {
        // Index in the area's dock order, or -1 if the area does not hold this window.
        return m_dockingArea.getPosition(this);
    }

    /* package */ int getDefaultX(int nOffset) {
        // The docking area may advance a running position on each of these calls, so repeated
        // calls can return different values.
        return m_dockingArea.getDefaultX(nOffset);
    }

    /* package */ int getDefaultY(int nOffset) {
        return m_dockingArea.getDefaultY(nOffset);
    }

} // DockedWindow
