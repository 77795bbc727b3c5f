/*
 * Lays out a stack of docked components along one edge of a window, horizontally for left and
 * right edges and vertically for top and bottom. Components are kept in dock order in m_docked.
 * Every revalidate clears the box and re-adds them from that array, reversed for bottom and right,
 * so index 0 sits at the outer edge. The move methods shift a component past its nearest visible
 * neighbour and then revalidate, and the canMove methods report whether such a neighbour exists.
 * Both kinds skip hidden components. getDefaultX and getDefaultY return screen positions, in some
 * cases advancing a running value kept in m_nDefaultPos.
 */
package com.f1j.swing.tools;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class DockingArea extends Box {

    /**
     * Only the first m_nDocked entries are used; the array grows by 8 slots when full, so the
     * ninth dock copies 8 entries into a 16-slot array.
     */
    private Component[] m_docked = new Component[8];
    private int m_nDocked;
    private short m_eSide;
    /**
     * Running default position, -1 until first used; it holds an x for right-side areas and a y
     * for top areas.
     */
    private int m_nDefaultPos = -1;

    public static final short eSideTop = 0;
    public static final short eSideBottom = 1;
    public static final short eSideLeft = 2;
    public static final short eSideRight = 3;

    public DockingArea(short eSide) {
        // Side edges stack their windows left to right; top and bottom edges stack them top to
        // bottom.
        super(eSide == eSideLeft || eSide == eSideRight ? BoxLayout.X_AXIS
                : BoxLayout.Y_AXIS);
        m_eSide = eSide;
        m_nDocked = 0;
    }

    public short getSide() {
        return m_eSide;
    }

    public void dock(Component c) {
        if (m_nDocked >= m_docked.length) {
            Component[] tmp = new Component[m_docked.length + 8];
            System.arraycopy(m_docked, 0, tmp, 0, m_docked.length);
            m_docked = tmp;
        }
        m_docked[m_nDocked++] = c;
        revalidate();
    }

    /**
     * Any call to revalidate rebuilds the children from m_docked, so the array alone decides the
     * displayed order.
     */
    public void revalidate() {
        removeAll();
        addAll();
        super.revalidate();
    }

    private void addAll() {
        if (m_eSide == eSideLeft || m_eSide == eSideTop) {
            for (int ii = 0; ii < m_nDocked; ii++) {
                add(m_docked[ii]);
            }
        } else {
            // Right and bottom areas add in reverse: [A,B,C] on the right is added C,B,A, which
            // places A at the far right.
            for (int ii = m_nDocked; ii-- > 0; ) {
                add(m_docked[ii]);
            }
        }
    }

    /**
     * Looks for a visible neighbour in the up or left direction: a lower index on top or left
     * areas, a higher index on bottom or right ones. It returns false if c is not docked, or if
     * only hidden components lie that way.
     */
    private boolean canMoveUpOrLeft(Component c) {
        for (int ii = 0; ii < m_nDocked; ii++) {
            if (m_docked[ii] == c) {
                switch (m_eSide) {
                    case eSideTop:
                    case eSideLeft:
                        for (int jj = 0; jj < ii; jj++) {
                            if (m_docked[jj].isVisible()) {
                                return true;
                            }
                        }
                        break;

                    case eSideBottom:
                    case eSideRight:
                        for (int jj = m_nDocked; --jj > ii; ) {
                            if (m_docked[jj].isVisible()) {
                                return true;
                            }
                        }
                        break;
                }
                break;
            }
        }
        return false;
    }

    private boolean canMoveDownOrRight(Component c) {
        for (int ii = 0; ii < m_nDocked; ii++) {
            if (m_docked[ii] == c) {
                switch (m_eSide) {
                    case eSideTop:
                    case eSideLeft:
                        for (int jj = m_nDocked; --jj > ii; ) {
                            if (m_docked[jj].isVisible()) {
                                return true;
                            }
                        }
                        break;

                    case eSideBottom:
                    case eSideRight:
                        for (int jj = 0; jj < ii; jj++) {
                            if (m_docked[jj].isVisible()) {
                                return true;
                            }
                        }
                        break;
                }
                break;
            }
        }
        return false;
    }

    boolean canMoveLeft(Component c) {
        // A horizontal query on a top or bottom area, or a vertical one on a side area, is always
        // false.
        return (m_eSide == eSideLeft || m_eSide == eSideRight) &&
                canMoveUpOrLeft(c);
    }

    boolean canMoveUp(Component c) {
        return (m_eSide == eSideTop || m_eSide == eSideBottom) &&
                canMoveUpOrLeft(c);
    }

    boolean canMoveRight(Component c) {
        return (m_eSide == eSideLeft || m_eSide == eSideRight) &&
                canMoveDownOrRight(c);
    }

    boolean canMoveDown(Component c) {
        return (m_eSide == eSideTop || m_eSide == eSideBottom) &&
                canMoveDownOrRight(c);
    }

    private void moveUpOrLeft(Component c) {
        for (int ii = 0; ii < m_nDocked; ii++) {
            if (m_docked[ii] == c) {
                switch (m_eSide) {
                    case eSideTop:
                    case eSideLeft:
                        // Walks back to the nearest visible entry jj, shifts entries jj to ii-1 up
                        // by one and puts c at jj, so c also passes any hidden entries in between.
                        // Example: [A, B hidden, C] moving C gives [C, A, B].
                        for (int jj = ii; --jj >= 0; ) {
                            if (m_docked[jj].isVisible()) {
                                System.arraycopy(m_docked, jj, m_docked,
                                        jj + 1, ii - jj);
                                m_docked[jj] = c;
                                revalidate();
                                // This break leaves only the search loop; the switch and
                                // outer-loop breaks follow, so each call makes at most one move.
                                break;
                            }
                        }
                        break;

                    case eSideBottom:
                    case eSideRight:
                        // Finds the nearest visible entry at a higher index, shifts entries ii+1
                        // to jj down by one and puts c at jj. Example: [A, B hidden, C] moving A
                        // gives [B, C, A], which a right area shows with A furthest left.
                        for (int jj = ii; ++jj < m_nDocked; ) {
                            if (m_docked[jj].isVisible()) {
                                System.arraycopy(m_docked, ii + 1, m_docked,
                                        ii, jj - ii);
                                m_docked[jj] = c;
                                revalidate();
                                break;
                            }
                        }
                        break;
                }
                break;
            }
        }
    }

    /**
     * Uses the same two shifts as moveUpOrLeft, with the direction for each side swapped.
     */
    private void moveDownOrRight(Component c) {
        for (int ii = 0; ii < m_nDocked; ii++) {
            if (m_docked[ii] == c) {
                switch (m_eSide) {
                    case eSideTop:
                    case eSideLeft:
                        for (int jj = ii; ++jj < m_nDocked; ) {
                            if (m_docked[jj].isVisible()) {
                                System.arraycopy(m_docked, ii + 1, m_docked,
                                        ii, jj - ii);
                                m_docked[jj] = c;
                                revalidate();
                                break;
                            }
                        }
                        break;

                    case eSideBottom:
                    case eSideRight:
                        for (int jj = ii; --jj >= 0; ) {
                            if (m_docked[jj].isVisible()) {
                                System.arraycopy(m_docked, jj, m_docked,
                                        jj + 1, ii - jj);
                                m_docked[jj] = c;
                                revalidate();
                                break;
                            }
                        }
                        break;
                }
                break;
            }
        }
    }

    void moveLeft(Component c) {
        if (m_eSide == eSideLeft || m_eSide == eSideRight) {
            moveUpOrLeft(c);
        }
    }

    void moveRight(Component c) {
        if (m_eSide == eSideLeft || m_eSide == eSideRight) {
            moveDownOrRight(c);
        }
    }

    void moveUp(Component c) {
        if (m_eSide == eSideTop || m_eSide == eSideBottom) {
            moveUpOrLeft(c);
        }
    }

    void moveDown(Component c) {
        if (m_eSide == eSideTop || m_eSide == eSideBottom) {
            moveDownOrRight(c);
        }
    }

    /**
     * Position in dock order, where 0 is the outer edge; -1 if c is not docked here.
     */
    int getPosition(Component c) {
        for (int ii = 0; ii < m_nDocked; ii++) {
            if (m_docked[ii] == c) {
                return ii;
            }
        }
        return -1;
    }

    int getDefaultX(int nOffset) {
        // Right areas keep a running x that starts 32 pixels plus the area's width to the left of
        // its screen x; each call moves it left by nOffset and then returns it. Example: area at
        // x=900, width 100, offset 20: first call 768-20=748, next call 728. getLocationOnScreen
        // requires the area to be showing.
        if (m_eSide == eSideRight) {
            if (m_nDefaultPos < 0) {
                m_nDefaultPos = getLocationOnScreen().x - getWidth() - 32;
            }
            m_nDefaultPos -= nOffset;
            return m_nDefaultPos;
        } else {
            assert (m_eSide == eSideTop);
            // Every side other than right is asserted to be top. The top x keeps no running value:
            // an area at x=0 and width 600 gives 600*5/6 = 500, minus nOffset.
            return (getLocationOnScreen().x + getWidth()) * 5 / 6 - nOffset;
        }
    }

    int getDefaultY(int nOffset) {
        if (m_eSide == eSideRight) {
            // Right areas: y is 32 pixels above the area's bottom, less nOffset, and keeps no
            // running value.
            return getLocationOnScreen().y + getHeight() - nOffset - 32;
        } else {
            assert (m_eSide == eSideTop);
            // Top areas keep a running y that starts 64 pixels below the area's bottom; the
            // current value is returned and then advanced by nOffset. Example: area at y=100,
            // height 40, offset 20: calls return 204, 224, 244.
            if (m_nDefaultPos < 0) {
                m_nDefaultPos = getLocationOnScreen().y + getHeight() + 64;
            }
            int nPos = m_nDefaultPos;
            m_nDefaultPos += nOffset;
            return nPos;
        }
    }
}
