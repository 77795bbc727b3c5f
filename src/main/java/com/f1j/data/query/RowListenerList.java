/*
 * Keeps row listeners and sends them rows and the end of the rows through ListenerList.notifyAll,
 * which hands each event to notifyListener. Each row gets a new RowEvent, while one end event,
 * built in the constructor, is reused for every end.
 */
package com.f1j.data.query;

import com.f1j.util.F1Exception;
import com.f1j.util.ListenerList;

import java.util.EventListener;
import java.util.EventObject;

// RowListener list and notification management.

public class RowListenerList extends ListenerList
{
	public RowListenerList(Object source)
	{
		m_endEvent = new EventObject(source);
		m_source = source;
	}

	// Hand the row to every listener.
	public void fireRowEvent(Row row) throws F1Exception
	{
		notifyAll(new RowEvent(m_source, row));
	}

	// Tell every listener that the rows have ended.
	public void fireEndEvent() throws F1Exception
	{
		notifyAll(m_endEvent);
	}

	protected void notifyListener(EventListener listener, EventObject event) throws F1Exception
	{
		// Any event that is not a RowEvent is read as the end; each listener must be a
		// RowListener, or the cast throws ClassCastException.
		if (event instanceof RowEvent)
			((RowListener)listener).onRow(((RowEvent)event).m_row);
		else
			((RowListener)listener).onEnd();
	}

	private static class RowEvent extends EventObject
	{
		RowEvent(Object source, Row row)
		{
			super(source);
			m_row = row;
		}

		private final Row m_row;
	}

	private final Object m_source;
	private final EventObject m_endEvent;
}
