package com.f1j.swing.tools;

import com.obvivio.util.Debug;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.security.AccessControlException;

import javax.swing.MenuSelectionManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/** 
 * Swing JMenu.
 */

public class JMenu extends javax.swing.JMenu implements Menu, MenuListener, AWTEventListener
{
	public CommandListener m_listener;
	public int m_nID;

	public JMenu()
	{
		// The menu listens to itself so selection updates commands and starts the outside-click
		// watch.
		addMenuListener(this);
	}
	
	/**
	 * Adds a pull down menu to this menu.
	 * @param menu Menu to add.
	 * @return Returns the same JMenu for construction purposes.
	 */
	public JMenu addMenu(JMenu menu)
	{
		// A JMenu can also be used for pull downs, so just add it
		return (JMenu)add(menu);
	}

	/**
	 * Adds a menu item to the drop down menu.
	 * @param menuItem Menu item to add.
	 * @return Returns the same menu item for construction purposes.
	 */
	public javax.swing.JMenuItem addMenuItem(javax.swing.JMenuItem menuItem)	
	{
		return add(menuItem);
	}

	/**
	 * Adds a menu separator to the drop down menu.
	 */
	public void addSeparator()
	{
		super.addSeparator();
	}


	/**
	 * Returns the number of menu items on this drop down menu.
	 * @return Number of menu items on this drop down menu.
	 */
	public int getItemCount()
	{
		return super.getItemCount();
	}


	/**
	 * Returns the menu item at the specified position.
	 * @param index Index of menu item to return. The index begins at zero.
	 * @return Menu item at the specified position.
	 */
	public javax.swing.JMenuItem getItem(int index)
	{
		return super.getItem(index);
	}

	/** 
	 * Returns the number of components on this drop down menu
	 * @return The number of components on this drop down menu
	 */
	public int getMenuComponentCount()
	{
		return super.getMenuComponentCount();
	}

	/** 
	 * Returns the component that is at the indicated position.
	 * @return The component at the indicated position.
	 */
	public Component getMenuComponent(int index)
	{
		return super.getMenuComponent(index);
	}
	
	/**
	 * Returns a unique cardinal identifier for this drop down menu.
	 * @return Unique Cardinal identifier for this drop down menu.
	 */
	public int getID()
	{
		return m_nID;
	}

	/**
	 * Called when the menu is selected.
	 * Update the status of commands and prepare the mnemonics on the menu items.
	 * @param e Menu event information.
	 */
	public void menuSelected(MenuEvent e)
	{
		MenuResourceManager.updateCommandUI(this, m_listener);

		// The menu must gain focus for mnemonics to work.
		requestFocus();
		
		// Add a mouse listener to check if user clicked mouse in another application
		// to cancel menu.
		try
		{
			// A global mouse listener detects clicks outside the menu. Under a security manager
			// that forbids it, the exception is swallowed and outside clicks do not cancel the
			// menu.
			Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);			
		} catch (AccessControlException e1){
			// If application/applet user doesn't have proper permission then
			// it will respond with this exception.	
		}		
	}

	/**
	 * Called when the menu is deselected.
	 * Reset the enabled state of all commands.
	 * @param e Menu event information.
	 */
	public void menuDeselected(MenuEvent e)
	{
		// Removes the global listener added in menuSelected so it does not outlive the open menu.
		MenuResourceManager.resetCommandUI(this);
		
		// Stop listening for mouse events outside our application
		try
		{
			Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		} 
		catch (AccessControlException e1)
		{
			// If application/applet user doesn't have proper permission then
			// it will respond with this exception.			
		}
	}

	/**
	 * Called when the menu selection is cancelled.
	 * Reset the enabled state of all commands.
	 * @param e Menu event information.
	 */
	public void menuCanceled(MenuEvent e)
	{
		MenuResourceManager.resetCommandUI(this);

		// Stop listening for mouse events outside our application
		try
		{
			Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		} 
		catch (AccessControlException e1)
		{
			// If application/applet user doesn't have proper permission then
			// it will respond with this exception.			
		}
	}

	/**
	 * Responds when user presses a key. Activates sub menus programmatically when the typed
	 * key matches their mnemonic.
	 */
    public void processKeyEvent(KeyEvent evt)
    {
        // ignore Alt-[key] for the purpose of processing mnemonics of the menu
        if ((evt.getModifiers() & KeyEvent.ALT_MASK) == 0)
        {
            boolean bMnemonicProcessed = false;
            
    		// Handle the case where we should act on menu mnemonics.
    		char ch;
    		if (evt.getID() == java.awt.event.KeyEvent.KEY_TYPED &&
                (ch = evt.getKeyChar()) != KeyEvent.CHAR_UNDEFINED)
            {
    			// Walks items from last to first, matching case-insensitively. Every enabled,
    			// visible submenu with a matching mnemonic is clicked, not only the first. Plain
    			// items are not matched.
    			int nItems = getItemCount();
                    
    			// search sub menu for a mnemonic match
    			while (nItems-- > 0)
    			{
    				javax.swing.JMenuItem menuItem = getItem(nItems);
    				if (menuItem instanceof javax.swing.JMenu)
                    {
    					javax.swing.JMenu subMenu = (javax.swing.JMenu)menuItem;
                        
    					// if the sub menu has a mnemonic match keep activating it.
    					if (Character.toUpperCase((char)subMenu.getMnemonic()) == Character.toUpperCase(ch) &&
    						subMenu.isEnabled() && subMenu.isVisible())
                        {
                            subMenu.doClick();
    						bMnemonicProcessed = true;
                        }
    				}
    			}
    		}

            // Now let the base class process this key if we haven't already processed a mnemonic.
            if (bMnemonicProcessed == false)
            {
                // The base class sees the key only when no submenu mnemonic matched.
                super.processKeyEvent(evt);
            }
        }
    }

    public void eventDispatched(AWTEvent event)
    {
    	// The listener sees presses anywhere in the application. A null component from the
    	// selection manager means the press was outside every open menu.
    	if (event.getID() == MouseEvent.MOUSE_PRESSED)
    	{
    		MouseEvent e = (MouseEvent)event;
    		Component component = e.getComponent();

    		// Check if we have an active drop down menu. If not,
    		// that means we clicked on another menu and this menu was already canceled.
    		Component dropDownComp =
    			MenuSelectionManager.defaultManager().componentForPoint(component, e.getPoint());
    		
    		// If we do not get a component, this means that the user clicked outside
    		// the menu, so cancel it.
    		if (dropDownComp == null)
    		{
    			// The trace call runs only when assertions are enabled.
    			assert( Debug.actrace("Hiding pulldown menu") );	
    			
				// Notifies menu listeners, including this one, whose menuCanceled removes the
				// global listener.
				fireMenuCanceled();
				MenuSelectionManager.defaultManager().clearSelectedPath();
    		}
    	}
    }    
}

// End Class JMenu
