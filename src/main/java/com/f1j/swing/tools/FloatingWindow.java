/*
 * A borderless window, owned by the given window, that shows a client component inside a ring of
 * thin resize handles and lets the user resize it by dragging them. The constructor builds four
 * edge strips of three Sizer handles each around the BorderLayout center, where restoreClient
 * places the client and removeClient takes it out. A left-button drag on a handle feeds its offset
 * into adjustSize, which moves the matching edges and keeps the window at or above its minimum
 * size. setVisible fits the window to its preferred size when it is shown and makes it focusable
 * only while it is visible.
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
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JWindow;

/** 
	Этот класс используется для отображения плавающих окон с изменяемым размером.	
*/
public class FloatingWindow extends JWindow {
    ///Ссылка на компонент-клиент
	private Component m_client;		
    ///Панель, на которой отображается рамка окна
    private JPanel m_sizerLayer;
    
    /**
     * Конструктор окна.
     * @param gpManager не используется
     * @param parentWindow будет использован в качестве owner`а окна
     * @param client клиентский компонент, который будет отображаться во всплывающем окне
     */
    public FloatingWindow(Group gpManager, Window parentWindow, Component client) {
        super(parentWindow);
        m_client = client;
        m_sizerLayer = new SizerLayerPanel();
        // Handles in the top and bottom strips are horizontal, so the corners keep 12x3 and the
        // center handle stretches along the edge.
        JPanel top = new JPanel(new BorderLayout());
        top.add((new Sizer(Cursor.NW_RESIZE_CURSOR,false)),"West");
        top.add((new Sizer(Cursor.N_RESIZE_CURSOR, false)),"Center");
        top.add((new Sizer(Cursor.NE_RESIZE_CURSOR,false)),"East");
    
        // Handles in the side strips are vertical (3x12), so the side corners extend the diagonal
        // zone down or up from the corners in the top and bottom strips.
        JPanel right = new JPanel(new BorderLayout());
        right.add((new Sizer(Cursor.NE_RESIZE_CURSOR,true)),"North");
        right.add((new Sizer(Cursor.E_RESIZE_CURSOR, true)),"Center");
        right.add((new Sizer(Cursor.SE_RESIZE_CURSOR,true)),"South");
    
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add((new Sizer(Cursor.SE_RESIZE_CURSOR,false)),"East");
        bottom.add((new Sizer(Cursor.S_RESIZE_CURSOR, false)),"Center");
        bottom.add((new Sizer(Cursor.SW_RESIZE_CURSOR,false)),"West");
    
        JPanel left = new JPanel(new BorderLayout());
        left.add((new Sizer(Cursor.SW_RESIZE_CURSOR,true)),"South");
        left.add((new Sizer(Cursor.W_RESIZE_CURSOR, true)),"Center");
        left.add((new Sizer(Cursor.NW_RESIZE_CURSOR,true)),"North");
    
        m_sizerLayer.add(top, "North");
        m_sizerLayer.add(right, "East");
        m_sizerLayer.add(bottom, "South");
        m_sizerLayer.add(left, "West");
    
        // The client is added after the strips and fills the remaining center area.
        restoreClient();
        getContentPane().add(m_sizerLayer);
        // This calls the overridden setVisible, so the hidden window is also made non-focusable.
        setVisible(false);
		JDKAdapter.getJDKAdapter().setFocusableWindowState(this,false);
    }
    /// Добавляем клиента во всплывающее окно
    void restoreClient() {
        m_sizerLayer.add(m_client, "Center");
    }
    /// Удаляет клиента из окна 
    void removeClient() {
        m_sizerLayer.remove(m_client);
    }
    @Override
	public void setVisible(boolean b) {
        if (b) {
            // Layout is validated first so getPreferredSize reflects the current client and
            // handles.
            validate();
            setSize(getPreferredSize());
        }
        super.setVisible(b);
        // окно может получать фокус только пока оно видимо
		JDKAdapter.getJDKAdapter().setFocusableWindowState(this,b);
    }
    /**
     * Отрисовка рамки.
     */
    class SizerLayerPanel extends javax.swing.JPanel {
        
        SizerLayerPanel() {
            super(new BorderLayout());
        }
        
        @Override
		public void paint(Graphics g) {
            super.paint(g);
            // The border is drawn in the active caption color only while this window holds
            // keyboard focus.
            g.setColor(JDKAdapter.getJDKAdapter().getKeyboardFocusedWindow()==FloatingWindow.this
                ? SystemColor.activeCaption
                : SystemColor.inactiveCaption
                );
            // draw borders
            g.fillRect(0,               0,               getWidth(),  2);
            // Each strip is 2 pixels thick and is painted after super.paint, so it lies over the
            // outer edge of the handles.
            g.fillRect(0,               0,               2,           getHeight());
            g.fillRect(0,               getHeight()-2,   getWidth(),  2);
            g.fillRect(getWidth()-2,    0,               2,           getHeight());
        }
        
    }
  
    
    /**
     * A single resize handle whose cursor type decides which window edges a drag moves.
     */
    class Sizer extends javax.swing.JPanel {
        int  m_nMouseX, m_nMouseY;
        boolean m_bButtonDown;
        int m_nSide;                                // one of the Cursor.*_RESIZE_CURSOR values
        Cursor m_cursor;
        /**
         * m_bVertical marks handles in the left and right strips; m_bCorner marks diagonal
         * handles, which keep a fixed size on both axes.
         */
        boolean m_bVertical,m_bCorner;
        boolean m_bTop,m_bLeft,m_bBottom,m_bRight;
        /**
         * kButtonsMask covers the three mouse buttons, so a press with extra buttons held can be
         * told apart from a plain left press.
         */
        private final static int kButtonsMask = InputEvent.BUTTON1_MASK | 
                                                InputEvent.BUTTON2_MASK | 
                                                InputEvent.BUTTON3_MASK;

    	Sizer(int sideFlag, boolean vertical) {
            m_nSide = sideFlag;
            m_cursor = new Cursor(m_nSide); 
            m_bVertical = vertical;
            setCursor(m_cursor);
            // Each diagonal cursor sets two edge flags. For example, NE sets m_bRight and m_bTop,
            // so a drag changes the width and the top edge together.
            switch (sideFlag) {
                case Cursor.N_RESIZE_CURSOR:
                    m_bTop = true;
                    break;
                case Cursor.NE_RESIZE_CURSOR:
                    m_bRight = true;
                    m_bTop = true;
                    m_bCorner = true;
                    break;
                case Cursor.E_RESIZE_CURSOR:
                    m_bRight = true;
                    break;
                case Cursor.SE_RESIZE_CURSOR:
                    m_bRight = true;
                    m_bBottom = true;
                    m_bCorner = true;
                    break;
                case Cursor.S_RESIZE_CURSOR:
                    m_bBottom = true;
                    break;
                case Cursor.SW_RESIZE_CURSOR:
                    m_bLeft = true;
                    m_bBottom = true;
                    m_bCorner = true;
                    break;
                case Cursor.W_RESIZE_CURSOR:
                    m_bLeft = true;
                    break;
                case Cursor.NW_RESIZE_CURSOR:
                    m_bLeft = true;
                    m_bTop = true;
                    m_bCorner = true;
                    break;
                    
            }
            // Enabling these events makes the process* overrides receive mouse input without any
            // listener.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    	}
    	private int getPreferredHeight() {
            return m_bVertical ? 12 : 3;
     	}
    	private int getPreferredWidth() {
            return m_bVertical ? 3 : 12;
    	}
    	@Override
		public Dimension getPreferredSize() {
            return new Dimension(getPreferredWidth(),getPreferredHeight());
    	}
    	@Override
		public Dimension getMinimumSize() {
            // An edge handle has minimum 0 and maximum Integer.MAX_VALUE along the edge, so it can
            // shrink or stretch, while its thickness stays fixed. Corner handles are fixed on both
            // axes.
            return new Dimension((m_bVertical||m_bCorner)?getPreferredWidth():0,
                                 (!m_bVertical||m_bCorner)?getPreferredHeight():0);
    	}
    
    	@Override
		public Dimension getMaximumSize() {
            return new Dimension((m_bVertical||m_bCorner)?getPreferredWidth():Integer.MAX_VALUE,
                                 (!m_bVertical||m_bCorner)?getPreferredHeight():Integer.MAX_VALUE);
    	}
  
    	@Override
		protected void processMouseEvent(MouseEvent e) {
            // This is true only when button 1 is the sole mouse button in the modifiers; a left
            // press with the right button also held gives false.
            boolean isLeftButton = ((e.getModifiers() & kButtonsMask) == MouseEvent.BUTTON1_MASK);
            switch (e.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    if (isLeftButton) {
                        m_bButtonDown = true;
                        // The press point is stored in handle-local coordinates. The handle moves
                        // with its edge, so later drag coordinates measured from this point give
                        // the movement since the last resize.
                        m_nMouseX = e.getX();
                        m_nMouseY = e.getY();
                    }
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    if (isLeftButton)
                        m_bButtonDown = false;
                    break;
                default:
                    break;
            }
    	}
            
    	/**
    	 * Prevents a drag that arrives during adjustSize from starting a second resize. The
    	 * finally block clears it even if an exception is thrown.
    	 */
    	private boolean m_bIgnoreResize = false;
    	@Override
		protected void processMouseMotionEvent(MouseEvent e) {
            switch (e.getID()) {
                case MouseEvent.MOUSE_DRAGGED:{
                    int x = e.getX();
                    int y = e.getY();
                    if (m_bButtonDown && !m_bIgnoreResize && (x != m_nMouseX || y != m_nMouseY)) {
                        m_bIgnoreResize = true;
                        try {
                            // Only the deltas for the handle's own edges are passed on. For
                            // example, dragging the W handle 5 px right passes left=5, and the
                            // window moves right 5 and gets 5 narrower.
                            adjustSize(m_bLeft ? x - m_nMouseX : 0, 
                                           m_bTop ? y - m_nMouseY : 0, 
                                         m_bRight ? x - m_nMouseX : 0,
                                        m_bBottom ? y - m_nMouseY : 0);
                            }
                        finally {m_bIgnoreResize = false;}
                    }
                    setCursor(m_cursor);
                    }
                break;
            }
    	}
	}
    
    /**
     * left and top are shifts of the left and top edges, and right and bottom are shifts of the
     * right and bottom edges. A positive value moves an edge right or down.
     */
    void adjustSize(int left, int top, int right, int bottom) {
        validate();
        Rectangle bounds = getBounds();
        Dimension minSize = getMinimumSize();
        // When the left edge does not move, right is kept at or above minWidth-width. With width
        // 100 and minimum 30, right cannot go below -70. Otherwise left is capped at 70, so the
        // window is never narrower than its minimum.
        if (left == 0) {
            right=Math.max(right, minSize.width-bounds.width);
        } else {
            left=Math.min(left, bounds.width-minSize.width);
        }
        if (top == 0) {
            bottom=Math.max(bottom, minSize.height-bounds.height);
        } else {
            top=Math.min(top, bounds.height-minSize.height);
        }
        // setBounds is skipped when clamping leaves nothing to change.
        if (left != 0 || top != 0 || right != 0 || bottom != 0) {
           bounds.x += left;
           bounds.y += top;
           // A left shift of 5 with right 0 narrows the window by 5 while x grows by 5, so the
           // right edge stays in place.
           bounds.width += right - left;
           bounds.height += bottom - top;
           setBounds(bounds);
        }
    }
}
