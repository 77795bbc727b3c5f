/*
 * Popup menu that refreshes its items' command state through MenuResourceManager as it opens and
 * resets that state as it closes. While shown, it listens to all mouse events in the application
 * and hides itself on a press that lands outside any menu component. Typed keys without Alt open a
 * submenu whose mnemonic matches.
 */
package com.f1j.swing.tools;

import com.obvivio.util.Debug;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.security.AccessControlException;

import javax.swing.MenuSelectionManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class JPopupMenu extends javax.swing.JPopupMenu implements Menu, PopupMenuListener, AWTEventListener {

    /**
     * Handed to MenuResourceManager.updateCommandUI each time the popup opens; the caller sets it.
     */
    public CommandListener  m_listener;
    public int              m_nID;

    public JPopupMenu() {
        addPopupMenuListener(this);
    }
    
    public JMenu addMenu(JMenu m)  {
        return (JMenu) add( m);
    }

    public javax.swing.JMenuItem addMenuItem( javax.swing.JMenuItem m)  {
        return add( m);
    }

    public void addSeparator() {
        super.addSeparator();
    }

    /**
     * Counts separators and any other components too, so indices match getComponent and getItem.
     */
    public int getItemCount() {
        return getComponentCount();
    }

    public javax.swing.JMenuItem getItem(int nIndex) {
        Component c = getComponent( nIndex);
        // Separators and other non-item components yield null.
        if( c instanceof javax.swing.JMenuItem)
            return (javax.swing.JMenuItem) c;
        return null;
    }

    public int getMenuComponentCount() {
        return getComponentCount();
    }

    public Component getMenuComponent(int nIndex) {
        return getComponent( nIndex);
    }

    public int getID() {
        return m_nID;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
        MenuResourceManager.updateCommandUI(this, m_listener);
        // Registered for mouse events only; the listener stays until the popup becomes invisible
        // or is canceled.
        try {
            Toolkit.getDefaultToolkit().addAWTEventListener(this,
                AWTEvent.MOUSE_EVENT_MASK);
        } catch (AccessControlException ex){
            // Listening to all AWT events may not be permitted;
            // the popup is then not hidden on clicks outside it
        }
    }
    
    public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
        MenuResourceManager.resetCommandUI( this);
        try {
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        } catch (AccessControlException ex){
            // same as above
        }
    }
    
    public void popupMenuCanceled(PopupMenuEvent evt) {
        MenuResourceManager.resetCommandUI( this);
        try {
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        } catch (AccessControlException ex){
            // same as above
        }
    }

	public void processKeyEvent(KeyEvent e) {
		boolean bProcessed = false;
        
		// With Alt held, the event is dropped entirely, neither matched here nor passed to super.
		if ( ( e.getModifiers() & InputEvent.ALT_MASK ) == 0 ) {
			char nChar = e.getKeyChar();
			if ( e.getID() == KeyEvent.KEY_TYPED && nChar != KeyEvent.CHAR_UNDEFINED) {

				int nItem = getItemCount();

				// Scans from the last item to the first and does not stop at a match, so each
				// enabled, visible submenu whose mnemonic equals the typed character, ignoring
				// case, is clicked; plain menu items are not matched here.
				while (nItem-- > 0) {
                    javax.swing.JMenuItem item = getItem(nItem);
					if ( item instanceof javax.swing.JMenu ) {
						javax.swing.JMenu childMenu = (javax.swing.JMenu)item;
						if (
							Character.toUpperCase((char)childMenu.getMnemonic()) == Character.toUpperCase(nChar)
							&& childMenu.isEnabled() && childMenu.isVisible() ) {
							childMenu.doClick();
							bProcessed = true;
						}
					}
				}
			}

			if (!bProcessed)
				super.processKeyEvent(e);
		}
	}


    // Closes the popup window if the mouse is pressed outside it
    public void eventDispatched(AWTEvent e) {
        if( e.getID() == MouseEvent.MOUSE_PRESSED) {
            MouseEvent evt = (MouseEvent) e;
            Component c =
                MenuSelectionManager.defaultManager().componentForPoint(
                    evt.getComponent(), evt.getPoint());
            // A null result means the press hit no component on the open menu path, so the popup
            // closes.
            if( c == null) {
                // The trace call runs only with assertions enabled.
                assert(Debug.actrace("Hiding popup menu"));
                setVisible( false);
            }
        }
    }
} // class JPopupMenu
