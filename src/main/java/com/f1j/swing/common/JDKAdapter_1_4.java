/*
 * Supplies the JDK 1.4 behaviour behind JDKAdapter: getJDKAdapter loads this class by name on a
 * 1.4 or later runtime and falls back to the base class if loading fails. Each override replaces a
 * base-class stub or fallback with the matching call on AWT, Swing or the keyboard focus manager.
 * The stubs it replaces include a no-op, a fixed true or null, and a plain frame state.
 * setFocusable and setRollover reach their targets through reflection and catch every Throwable.
 */
package com.f1j.swing.common;

import com.obvivio.util.Debug;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.RepaintManager;
import javax.swing.event.TreeSelectionListener;

public class JDKAdapter_1_4 extends JDKAdapter
{
	//Key modifiers checked by isControlKeyDown;
	//Meta and the mouse buttons are not checked.
	private static final int kKeyModifiersMask = 
		InputEvent.SHIFT_DOWN_MASK
		| InputEvent.CTRL_DOWN_MASK 
		| InputEvent.ALT_DOWN_MASK
		| InputEvent.ALT_GRAPH_DOWN_MASK;
	
	/**
	 * The method is looked up on the component's runtime class, and a null component is skipped. A
	 * failure is only logged through an assert, so with assertions off it passes silently.
	 */
	public void setFocusable(Component component, boolean focusable)
	{
		try
		{
			if (component != null)
			{
				Method method = component.getClass().getMethod("setFocusable", new Class[]{Boolean.TYPE});
				method.invoke(component, new Object[]{new Boolean(focusable)});
			}
		}
		catch (Throwable t)
		{
			assert Debug.logExceptionAndAssert(t);
		}
	}

	public void setRollover(boolean rollover, JToolBar toolbar)
	{
		try
		{
			Method method = JToolBar.class.getMethod("setRollover", new Class[]{Boolean.TYPE});
			method.invoke(toolbar, new Object[]{new Boolean(rollover)});
		}
		catch (Throwable t)
		{
			// not supposed to be here
		}
	}

	public int getExtendedState(Frame frame)
	{
		return frame.getExtendedState();
	}

	/**
	 * The base class passes on only NORMAL and ICONIFIED, but here every state, including the
	 * maximized ones, reaches the frame.
	 */
	public void setExtendedState(Frame frame, int extendedState)
	{
		frame.setExtendedState(extendedState);
	}
	
	/**
	 * Returns the image flavor.
	 * @return the DataFlavor.
	 */
	public DataFlavor getImageFlavor()
	{
		return DataFlavor.imageFlavor;
	}
	
	public boolean isCursorSet(Component component)
	{
		return component.isCursorSet();
	}
	
	public int getButton(MouseEvent event)
	{
		return event.getButton();
	}

	public MouseEvent createMouseEvent(Component component, int eventType, MouseEvent srcEvent, int nRight, int nTop)
	{
		// This uses the extended modifiers and copies the button, so the new event keeps which
		// button was pressed; the base version passes no button.
		return new MouseEvent(component, eventType, srcEvent.getWhen(), srcEvent.getModifiersEx(), 
			nRight, nTop, srcEvent.getClickCount(), srcEvent.isPopupTrigger(), srcEvent.getButton());
	}

	public void setFocusableWindowState(Window window, boolean focusableWindow)
	{
		window.setFocusableWindowState(focusableWindow);
	}

	public boolean isActive(Window window)
	{
		return window.isActive();
	}

	public Insets getScreenInsets(GraphicsConfiguration gc)
	{
		return Toolkit.getDefaultToolkit().getScreenInsets(gc);
	}

	public void addKeyboardFocusListener(String propertiesName, PropertyChangeListener listener)
	{
		KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		manager.addPropertyChangeListener(propertiesName, listener);
	}
	
	public Component getKeyboardFocusOwner()
	{
		KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		return manager.getFocusOwner();
	}

	public Component getKeyboardFocusedWindow()
	{
		KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		return manager.getFocusedWindow();
	}
	
	/**
	 * Returns whether or not the "CTRL" key is depressed.
	 * @return true if the "CTRL" key is depressed.
	 */
	public boolean isControlKeyDown(KeyEvent e)
	{
		//CTRL must be the only one of the masked modifiers that is down; META is ignored.
		int allModifiers = e.getModifiersEx();
		// Example: Ctrl+Shift masks to CTRL|SHIFT, which is not CTRL alone, so the result is
		// false. Ctrl+Meta masks to CTRL, so the result is true.
		return (allModifiers & kKeyModifiersMask) == InputEvent.CTRL_DOWN_MASK;
	}
	
	public void addInvalidComponent(RepaintManager rm, Object component)
	{
		// The cast needs a JComponent, and the assert reports a wrong type only when assertions
		// are enabled.
		assert component instanceof JComponent;
		rm.addInvalidComponent((JComponent) component);
	}
	
	public TreeSelectionListener[] getTreeSelectionListeners(JTree tree)
	{
		return tree.getTreeSelectionListeners();
	}
}
