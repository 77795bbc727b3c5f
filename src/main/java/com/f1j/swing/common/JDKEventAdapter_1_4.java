/*
 * Connects a container to this adapter as a mouse wheel listener and forwards unit wheel scrolls
 * to the adapter. Registration and removal each follow the superclass's own listener setup and
 * only apply when wantsMouseEvents accepts the container. The listener methods are found by
 * reflection on the container's runtime class.
 */
package com.f1j.swing.common;

import com.obvivio.util.Debug;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.Method;

public class JDKEventAdapter_1_4 extends JDKEventAdapter implements MouseWheelListener
{
	public void removeListeners(Component container)
	{
		super.removeListeners(container);

		if (wantsMouseEvents(container))
		{	
			// Mouse wheel listener
			try
			{
				Method removeMouseWheelListener = container.getClass().getMethod("removeMouseWheelListener", new Class[] {MouseWheelListener.class});
				
				// If the lookup or call throws, the exception is caught. When assertions are
				// disabled the assert expression is not evaluated, so the failure is neither
				// logged nor reported.
				removeMouseWheelListener.invoke(container, new Object[] {this});
			}
			catch (Exception e)
			{
				assert Debug.logExceptionAndAssert(e);
			}
		}
	}

	public void addListeners(Component container)
	{
		super.addListeners(container);

		if (wantsMouseEvents(container))
		{	
			// Mouse wheel listener
			try
			{
				Method addMouseWheelListener = container.getClass().getMethod("addMouseWheelListener", new Class[] {MouseWheelListener.class});
				
				// Uses the same reflective pattern as removal, passing this adapter as the
				// listener.
				addMouseWheelListener.invoke(container, new Object[] {this});
			}
			catch (Exception e)
			{
				assert Debug.logExceptionAndAssert(e);
			}
		}
	}

	public void mouseWheelMoved(MouseWheelEvent e)
	{
		// Block scrolls (WHEEL_BLOCK_SCROLL) are ignored. Only unit scrolls reach the adapter.
		if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
		{
			// The sign is flipped. A wheel turned toward the user gives, for example,
			// getUnitsToScroll() == 3, and the adapter receives -3.
			m_adapter.mouseWheelMoved(-e.getUnitsToScroll());
		}
	}
	
	public void requestFocusInWindow(Component container)
	{
		container.requestFocusInWindow();
	}
}
