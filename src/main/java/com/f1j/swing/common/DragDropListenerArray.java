package com.f1j.swing.common;

import java.awt.Cursor;
import java.util.ArrayList;

/**
 * The listeners of a drop target, each told of the drag events in the order added.
 */
public class DragDropListenerArray
{
	private final ArrayList<DragDropListener> m_listeners = new ArrayList<DragDropListener>();

	public synchronized void add(DragDropListener listener)
	{
		m_listeners.add(listener);
	}

	public synchronized void remove(DragDropListener listener)
	{
		m_listeners.remove(listener);
	}

	/**
	 * Tells every listener of the event; returns the cursor the last of them answered, or null.
	 */
	public Cursor fireEvent(DragDropEvent e)
	{
		DragDropListener[] listeners;
		synchronized (this)
		{
			listeners = m_listeners.toArray(new DragDropListener[m_listeners.size()]);
		}
		Cursor cursor = null;
		for (int i = 0; i < listeners.length; i++)
		{
			Cursor c;
			switch (e.getID())
			{
				case DragDropEvent.DROP:
					c = listeners[i].drop(e);
					break;
				case DragDropEvent.DRAG_ENTER:
					c = listeners[i].dragEnter(e);
					break;
				case DragDropEvent.DRAG_EXIT:
					c = listeners[i].dragExit(e);
					break;
				default:
					c = listeners[i].dragOver(e);
					break;
			}
			if (c != null)
				cursor = c;
		}
		return cursor;
	}
}
