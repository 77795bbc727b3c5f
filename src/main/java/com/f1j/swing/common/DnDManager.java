package com.f1j.swing.common;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Drags objects between the views of the application. A drag begins on a mouse press or drag
 * and follows the mouse until the button is released: the drop target under the mouse, the
 * nearest component that is a DropTarget, or else the default target of the drag, is told when
 * the object enters, moves over and leaves it, and when it is dropped on it. The cursor the
 * target answers is shown over the source; no target shows the no-drop cursor.
 */
public class DnDManager implements AWTEventListener
{
	private static DnDManager s_drag;

	private final Object m_source;
	private final Component m_sourceComponent;
	private final Cursor m_dragCursor;
	private final Cursor m_sourceCursor;
	private final DropTarget m_defaultTarget;
	private DropTarget m_target;

	private DnDManager(Object source, Component sourceComponent, Cursor dragCursor, DropTarget defaultTarget)
	{
		m_source = source;
		m_sourceComponent = sourceComponent;
		m_dragCursor = dragCursor;
		m_sourceCursor = sourceComponent == null ? null : sourceComponent.getCursor();
		m_defaultTarget = defaultTarget;
	}

	public static void beginDrag(Object source, MouseEvent cause)
	{
		beginDrag(source, Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR), null, cause);
	}

	public static void beginDrag(Object source, Cursor cursor, MouseEvent cause)
	{
		beginDrag(source, cursor, null, cause);
	}

	/**
	 * Begins dragging the object; a drag already going on is ended first.
	 *
	 * @param defaultTarget the target when the mouse is over none, or null
	 */
	public static synchronized void beginDrag(Object source, Cursor cursor, DropTarget defaultTarget, MouseEvent cause)
	{
		if (s_drag != null)
			s_drag.end();
		Component comp = cause == null ? null : cause.getComponent();
		s_drag = new DnDManager(source, comp, cursor, defaultTarget);
		try
		{
			Toolkit.getDefaultToolkit().addAWTEventListener(s_drag,
				AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}
		catch (SecurityException e)
		{
			// Without the global listener the drag cannot follow the mouse.
			s_drag = null;
			return;
		}
		if (cause != null)
			s_drag.move(cause);
	}

	private void end()
	{
		Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		if (m_sourceComponent != null)
			m_sourceComponent.setCursor(m_sourceCursor);
		synchronized (DnDManager.class)
		{
			if (s_drag == this)
				s_drag = null;
		}
	}

	public void eventDispatched(AWTEvent event)
	{
		if (!(event instanceof MouseEvent))
			return;
		MouseEvent e = (MouseEvent)event;
		switch (e.getID())
		{
			case MouseEvent.MOUSE_DRAGGED:
				move(e);
				break;
			case MouseEvent.MOUSE_RELEASED:
				drop(e);
				break;
		}
	}

	/**
	 * The drop target under the mouse, or the default target.
	 */
	private DropTarget findTarget(Point screen)
	{
		Window[] windows = Window.getWindows();
		for (int i = windows.length; i-- > 0;)
		{
			Window w = windows[i];
			if (!w.isShowing())
				continue;
			Point p = new Point(screen);
			SwingUtilities.convertPointFromScreen(p, w);
			if (!w.contains(p))
				continue;
			for (Component c = SwingUtilities.getDeepestComponentAt(w, p.x, p.y); c != null; c = c.getParent())
				if (c instanceof DropTarget)
					return (DropTarget)c;
		}
		return m_defaultTarget;
	}

	private Cursor send(int nID, DropTarget target, MouseEvent cause, Point screen)
	{
		Point origin = target.getLocationOnScreen();
		DragDropEvent e = new DragDropEvent(m_source, nID, target, cause, screen.x - origin.x, screen.y - origin.y);
		return target.processDragDropEvent(e);
	}

	private void move(MouseEvent cause)
	{
		Point screen = cause.getLocationOnScreen();
		DropTarget target = findTarget(screen);
		Cursor cursor = null;
		if (target != m_target)
		{
			if (m_target != null)
				send(DragDropEvent.DRAG_EXIT, m_target, cause, screen);
			m_target = target;
			if (target != null)
				cursor = send(DragDropEvent.DRAG_ENTER, target, cause, screen);
		}
		else if (target != null)
			cursor = send(DragDropEvent.DRAG_OVER, target, cause, screen);
		if (m_sourceComponent != null)
			m_sourceComponent.setCursor(target == null ? Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
				: cursor != null ? cursor : m_dragCursor);
	}

	private void drop(MouseEvent cause)
	{
		try
		{
			Point screen = cause.getLocationOnScreen();
			DropTarget target = findTarget(screen);
			if (target != m_target && m_target != null)
				send(DragDropEvent.DRAG_EXIT, m_target, cause, screen);
			if (target != null)
				send(DragDropEvent.DROP, target, cause, screen);
		}
		finally
		{
			end();
		}
	}
}
