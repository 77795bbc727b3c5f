/*
 * Holds TextListeners and, on fireTextEvent, passes each one the source given at construction. One
 * event object is built up front and reused for every firing.
 */
package com.f1j.data.query;

import com.f1j.util.F1Exception;
import com.f1j.util.ListenerList;

import java.util.EventListener;
import java.util.EventObject;

// TextListener list and notification management.

public class TextListenerList extends ListenerList
{
	public TextListenerList(TextSource source)
	{
		m_textSource = source;
		m_textEvent = new EventObject(source);
	}

	// Hand the text source to every listener.
	public void fireTextEvent() throws F1Exception
	{
		notifyAll(m_textEvent);
	}

	/**
	 * The event is ignored; each listener gets the stored source directly.
	 */
	protected void notifyListener(EventListener listener, EventObject event) throws F1Exception
	{
		((TextListener)listener).onText(m_textSource);
	}

	private final TextSource m_textSource;
	private final EventObject m_textEvent;
}
