package com.f1j.swing.tools;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * An event-queue that blocks input for everything that is not contained within
 * a given semi-modal dialog or in a list of unblocked components.
 */
class SemiModalEventQueue extends EventQueue
{
	/**
	 * The holder for the active dialog.
	 */
	private class ActiveDialogHolder implements VetoableChangeListener
	{
		/**
		 * Intercepts the change of the active dialog. If the active dialog is changed away from the semi-modal dialog,
		 * throwing a veto exception will prevent the actual change and so the active dialog will stay.
		 * @param event The property change event.
		 * @exception PropertyVetoException Thrown when the given dialog is currently active and it should stay active.
		 */
		public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException
		{
			// The veto fires only when the semi-modal dialog is the window losing active status;
			// any other change of the active window passes through.
			if ("activeWindow".equals(event.getPropertyName()) && event.getOldValue() == m_dialog)
			{
				throw new PropertyVetoException("Semi-modal dialog should stay active", event);
			}
		}
	}

	/**
	 * The semi-modal dialog, for which to keep the input focus.
	 */
	private final java.awt.Dialog m_dialog;

	/**
	 * The list of components for which not to block input.
	 */
	private final List<Component> m_unblocked = new ArrayList<Component>();

	/**
	 * Prevents the active dialog from loosing focus.
	 */
	private final ActiveDialogHolder m_activeHolder = new ActiveDialogHolder();

	/**
	 * Whether the queue has been installed into the system.
	 */
	private boolean m_installed;

	/**
	 * Whether all input shouls be blocked for other components. Even for the ones that have been marked as un-blocked.
	 */
	private boolean m_blockAll;

	/**
	 * Creates a semi-modal event queue.
	 * @param dialog The dialog to keep the input focus for.
	 */
	SemiModalEventQueue(java.awt.Dialog dialog)
	{
		m_dialog = dialog;
	}

	/**
	 * Adds a component that should get input events even when the semi-modal dialog is active.
	 * It is not possible to remove them. Use this, for example, to add About or Exit menu items,
	 * which should be always available even during an exection of a semi-modal dialog.
	 * @param component The component to add.
	 */
	void addUnblockedComponent(Component component)
	{
		m_unblocked.add(component);
	}

	/**
	 * Installs this event queue into the system. This will start intercepting the events.
	 * Call this with <code>true</code> before the dialog is shown to make it modal.
	 * @param blockAll Whether or not to block all input for not only those components from other dialogs,
	 * but also for those marked as unblocked.
	 */
	void install(boolean blockAll)
	{
		// Repeated installs are ignored, so the queue is pushed once and the blockAll of a later
		// call has no effect until uninstall.
		if (!m_installed)
		{
			m_blockAll = blockAll;
			// From here on every event posted to the system queue goes through dispatchEvent
			// below; pop in uninstall ends this.
			java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().push(this);
			m_installed = true;
		}
	}

	/**
	 * Uninstalls this event queue from the system. This will stop intercepting the events.
	 * Call this after the dialog has been disposed.
	 */
	void uninstall()
	{
		if (m_installed)
		{
			pop();
			// Cleared after popping, so a second uninstall does nothing.
			m_installed = false;
		}
	}

	/**
	 * Set whether to block other input or not.
	 * <code>false</code> means the unblocked components can receive input even when the semi-modal dialog is active.
	 * <code>true</code> means only the components on the semi-modal dialog itself can receive inpu.
	 * @param blockAll What type of blocking to perform.
	 */
	void setBlockAll(boolean blockAll)
	{
		m_blockAll = blockAll;
	}

	/**
	 * Intercepts the dispatching of AWT events.
	 * @param event The event to dispatch.
	 */
	@Override protected void dispatchEvent(AWTEvent event)
	{
		// Only key and mouse events with a component source, and window-closing events for a root
		// of an unblocked component, can be blocked; every other event is dispatched.
		boolean blocked = false;

		// get the component the event originated in
		Component source = getSource(event);

		// key or mouse events?
		if ((event instanceof KeyEvent || event instanceof MouseEvent) && source != null)
		{
			// do not dispatch only if computed as not unblocked
			blocked = !isUnblocked(source);
		}

		// a root window of an unblocked component is being closed
		if (event instanceof WindowEvent && event.getID() == WindowEvent.WINDOW_CLOSING && isRootOfUnblocked(source))
		{
			// do not let it close while the semi-modal dialog is active
			blocked = true;
		}

		if (blocked)
		{
			// should beep when mouse pressed
			if (event.getID() == MouseEvent.MOUSE_PRESSED)
				java.awt.Toolkit.getDefaultToolkit().beep();
		}
		else
		{
			// Unblocked events go through normal dispatching.
			super.dispatchEvent(event);
		}
	}

	/**
	 * Gets whether the given component may receive input: it belongs to a dialog, to the semi-modal dialog's
	 * hierarchy, or (unless all input is blocked) to the list of un-blocked components.
	 * @param component The component to check.
	 * @return <code>true</code> if the given component can receive events, even though we are semi-modal dialog
	 * mode; <code>false</code> if we should block its events.
	 */
	private boolean isUnblocked(Component component)
	{
		// components from dialogs are not blocked
		Component root = SwingUtilities.getRoot(component);
		// Every Swing dialog counts as unblocked, so other JDialogs opened while the semi-modal
		// dialog is up still get input.
		if (root instanceof JDialog)
		{
			// it is from a dialog box - do not block
			return true;
		}

		// things from this dialog should NOT be blocked
		if (isInDialog(root))
			return true;

		// if block all requested, we have to block other components also
		if (m_blockAll)
			return false;

		// other compoments can be listed to remain unblocked
		for (Component none : m_unblocked)
		{
			// The listed component itself is matched by identity.
			if (none == component)
				return true;
			// Descendants of a listed container are unblocked too, so one menu bar entry covers
			// all its items.
			if (none instanceof java.awt.Container && ((java.awt.Container)none).isAncestorOf(component))
				return true;
		}

		// Anything outside the dialog, its owned windows and the listed components is blocked.
		return false;
	}

	/**
	 * Returns whether the given root component is a root of a component marked as un-blocked.
	 * @param root The component to find among the list of unblocked components' roots.
	 * @return Whether the given root component is a root of a component marked as un-blocked.
	 */
	private boolean isRootOfUnblocked(Component root)
	{
		boolean result = false;
		for (Component none : m_unblocked)
		{
			// Roots are compared by identity; this keeps the whole window of an unblocked
			// component from closing, not just that component.
			if (SwingUtilities.getRoot(none) == root)
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Gets the actual component in which the given event originated.
	 * @param event The event whose component to find.
	 * @return The component for the given event.
	 */
	private Component getSource(AWTEvent event)
	{
		Component source = null;
		Object object = event.getSource();
		if (object instanceof Component)
		{
			if (event instanceof MouseEvent)
			{
				MouseEvent mouseEvent = (MouseEvent)event;
				// The deepest child under the pointer is used, so a listed menu item inside a
				// blocked frame is recognized. A point outside the source gives null, and such an
				// event is never blocked.
				source = SwingUtilities.getDeepestComponentAt((Component)object, mouseEvent.getX(), mouseEvent.getY());
			}
			else
			{
				source = (Component)object;
			}
		}
		return source;
	}

	/**
	 * Gets whether the given component's root is within the semi-modal dialog's hierarchy.
	 * @param component The component to check.
	 * @return Whether the given component is within the semi-modal dialog's hierarchy.
	 */
	private boolean isInDialog(Component component)
	{
		// walk up from the root window through its owners
		boolean result = false;
		// For a window getRoot returns the window itself, so the walk starts at the root window.
		component = SwingUtilities.getRoot(component);
		while (component != null)
		{
			if (component == m_dialog)
			{
				result = true;
				break;
			}
			// A window's parent is its owner, so windows owned directly or indirectly by the
			// semi-modal dialog count as inside it.
			component = component.getParent();
		}
		return result;
	}
}
