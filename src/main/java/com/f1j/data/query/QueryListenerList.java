/*
 * Holds QueryListener registrations and fans out each query lifecycle event to them. The
 * constructor builds one Event per kind, each with the query as its source and overriding notify
 * to call the matching callback. Each fire method hands its prebuilt event to notifyAll in
 * MediatedListenerList, which in turn calls notifyListener for every listener, where the event's
 * notify runs. fireBeforeOpen first stores the context in a field, because the before-open event
 * reads it only at notify time.
 */
package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.MediatedListenerList;

import java.sql.SQLException;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

// QueryListener list and notification management.

public class QueryListenerList extends MediatedListenerList
{
	public QueryListenerList(DataQueryImpl dataQuery)
	{
		super(QueryListener.class);
		m_beforeOpenEvent = new Event(dataQuery) {
			protected void notify(QueryListener l) throws F1Exception
			{
				try
				{
					l.onBeforeOpen(m_context);
				}
				catch (SQLException ex)
				{
					// Only the message is carried over; the SQLException is not attached as a
					// cause.
					throw new F1Exception(ex.getMessage());
				}
			}
		};
		m_afterOpenEvent = new Event(dataQuery) {
			protected void notify(QueryListener l)
			{
				l.onAfterOpen();
			}
		};
		m_openFailedEvent = new Event(dataQuery) {
			protected void notify(QueryListener l)
			{
				l.onOpenFailed();
			}
		};
		m_metadataEvent = new Event(dataQuery) {
			protected void notify(QueryListener l) throws F1Exception
			{
				l.onMetadata();
			}
		};
		m_beforeCloseEvent = new Event(dataQuery) {
			protected void notify(QueryListener l)
			{
				l.onBeforeClose();
			}
		};
		m_afterCloseEvent = new Event(dataQuery) {
			protected void notify(QueryListener l)
			{
				l.onAfterClose();
			}
		};
		m_closeFailedEvent = new Event(dataQuery) {
			protected void notify(QueryListener l)
			{
				l.onCloseFailed();
			}
		};
	}

	// Add the listeners of another list, in its order.
	public void addAll(QueryListenerList list)
	{
		// Walks the other list in order and adds each entry through addEntry.
		for (Iterator it = list.iterator(); it.hasNext(); )
			addEntry(it.next());
	}

// ----------------------------- CopyableImpl ----------------------------

	public void copy(Const source, CopyInfo copyInfo)
	{
		super.copy(source, copyInfo);
	}

// ----------------------------- QueryNotifying ----------------------------

	public boolean hasListeners()
	{
		return (size() > 0);
	}

	void fireBeforeOpen(QueryContext context) throws F1Exception
	{
		// The context must be set before notifyAll, because the before-open event reads m_context
		// during notification. It stays referenced until the next fireBeforeOpen.
		m_context = context;
		notifyAll(m_beforeOpenEvent);
	}
	void fireAfterOpen() throws F1Exception
	{
		notifyAll(m_afterOpenEvent);
	}
	void fireOpenFailed() throws F1Exception
	{
		notifyAll(m_openFailedEvent);
	}
	void fireMetadata() throws F1Exception
	{
		notifyAll(m_metadataEvent);
	}
	void fireBeforeClose() throws F1Exception
	{
		notifyAll(m_beforeCloseEvent);
	}
	void fireAfterClose() throws F1Exception
	{
		notifyAll(m_afterCloseEvent);
	}
	void fireCloseFailed() throws F1Exception
	{
		notifyAll(m_closeFailedEvent);
	}

	/**
	 * The fire methods pass only the Event objects built in the constructor, and the list is typed
	 * to QueryListener, which is what these casts rely on.
	 */
	protected void notifyListener(EventListener l, EventObject obj) throws F1Exception
	{
		((Event)obj).notify((QueryListener)l);
	}

// ----------------------------- Event ----------------------------

	abstract private static class Event extends EventObject
	{
		private Event(DataQuery dataQuery)
		{
			// The query becomes the EventObject source, and getQuerySource casts it back to
			// DataQuery.
			super(dataQuery);
		}
		public DataQuery getQuerySource()
		{
			return (DataQuery)getSource();
		}
		protected abstract void notify(QueryListener l) throws F1Exception;
	}

// ----------------------------- Attributes ----------------------------

	private QueryContext  m_context;

	/**
	 * The events are created once and reused for every fire, so they carry no per-call state
	 * except m_context.
	 */
	private final Event m_beforeOpenEvent;
	private final Event m_afterOpenEvent;
	private final Event m_openFailedEvent;
	private final Event m_metadataEvent;
	private final Event m_beforeCloseEvent;
	private final Event m_afterCloseEvent;
	private final Event m_closeFailedEvent;
}
