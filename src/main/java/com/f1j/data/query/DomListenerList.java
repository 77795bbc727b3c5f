/*
 * Keeps DomListeners for one DOM source. When fired, notifyListener hands each listener that
 * source rather than the event.
 */
package com.f1j.data.query;

import com.f1j.util.F1Exception;
import com.f1j.util.ListenerList;

import java.util.EventListener;
import java.util.EventObject;

// DomListener list and notification management.

public class DomListenerList extends ListenerList
{
	public DomListenerList(DomSource source)
	{
		m_domSource = source;
		// One event object is built here and reused for every firing.
		m_domEvent = new EventObject(source);
	}

	// Hand the DOM source to every listener.
	public void fireDomEvent() throws F1Exception
	{
		notifyAll(m_domEvent);
	}

	protected void notifyListener(EventListener listener, EventObject event)
	{
		((DomListener)listener).onDom(m_domSource);
	}

	private final DomSource m_domSource;
	private final EventObject m_domEvent;
}
