/*
 * Fires the before and after run and view events to the registered report listeners and tracks the
 * failure of the current report. The before events clear the recorded failure, a failing run
 * records it through setReportFailure, and the after events hand it to listeners inside a fresh
 * ReportStatus. Each event is a reusable ReportEvent whose notify picks the matching listener
 * method. A shared copy duplicates both the listener list and the callback manager from the source
 * manager.
 */
package com.f1j.ss.reports;

import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.EventSource;
import com.f1j.util.F1Exception;
import com.f1j.util.MediatedListenerList;
import com.f1j.util.SharedObj;

import java.util.EventListener;
import java.util.EventObject;

/**
 * This class is responsible for firing before and after events of report runs and views to the registered
 * listeners, and for starting and ending the callback manager around them.
 */
public class ReportEventManager extends SharedObj implements EventSource
{
	private final ListenerList m_listeners;
	private final CallbackManagerImpl m_callbackManager;
	/**
	 * Null until a run fails; every notification copies its current value into the status passed
	 * to listeners.
	 */
	private Throwable m_reportFailure;

	public ReportEventManager(BookImpl book)
	{
		m_listeners = new ListenerList();
		m_callbackManager = new CallbackManagerImpl(book);
	}
	public class ListenerList extends MediatedListenerList
	{
		private ReportStatus m_reportStatus;

		private ListenerList()
		{
			super(ReportEventListener.class);
		}
		/**
		 * Creates a new report status holding the current report failure, then notifies the listeners.
		 */
		public void notifyAll(EventObject event) throws F1Exception
		{
			// The status is kept in a field because notifyListener receives only the listener and
			// the event, and a new one per notification keeps statuses of separate events apart.
			m_reportStatus = ReportStatus.create();
			m_reportStatus.setReportFailure(getReportFailure());
			super.notifyAll(event);
		}
		/**
		 * The casts assume every event fired here is a ReportEvent and every registered listener
		 * is a ReportEventListener, the type given to the super constructor.
		 */
		protected void notifyListener(EventListener listener, EventObject event) throws F1Exception
		{
			((ReportEvent) event).notifyListener((ReportEventListener)listener, m_reportStatus);
		}
	}
	public void sharedCopy(Const c, CopyInfo info)
	{
		// The argument must be another ReportEventManager or the cast throws ClassCastException.
		ReportEventManager sources = (ReportEventManager) c;
		m_listeners.copy(sources.m_listeners, info);
		m_callbackManager.copy(sources.m_callbackManager, info);
		super.sharedCopy(c, info);
	}
	public void clear()
	{
		m_listeners.clear();
		m_callbackManager.clear();
	}
	public CallbackManagerImpl getCallbackManager()
	{
		return m_callbackManager;
	}
	private BookModel getBookModel()
	{
		return getCallbackManager().getBookModel();
	}
	Throwable getReportFailure()
	{
		return m_reportFailure;
	}

	public void setReportFailure(Throwable failure)
	{
		m_reportFailure = failure;
	}
	public MediatedListenerList getListenerList()
	{
		return m_listeners;
	}
	protected abstract static class ReportEvent extends EventObject
	{
		ReportEvent(ReportEventManager manager)
		{
			super(manager);
		}
		private void notifyListener(ReportEventListener listener, ReportStatus status) throws F1Exception
		{
			notify(listener, status);
		}
		protected abstract void notify(ReportEventListener listener, ReportStatus status) throws F1Exception;
	}
	/**
	 * Each anonymous subclass maps notify to exactly one listener method, so a single instance
	 * serves every firing of that event.
	 */
	private final ReportEvent m_beforeRun = new ReportEvent(this)
	{
		protected void notify(ReportEventListener listener, ReportStatus status) throws F1Exception
		{
			listener.onBeforeRun(status);
		}
	};
	private final ReportEvent m_afterRun = new ReportEvent(this)
	{
		protected void notify(ReportEventListener listener, ReportStatus status) throws F1Exception
		{
			listener.onAfterRun(status);
		}
	};
	private final ReportEvent m_beforeView = new ReportEvent(this)
	{
		protected void notify(ReportEventListener listener, ReportStatus status) throws F1Exception
		{
			listener.onBeforeView(status);
		}
	};
	private final ReportEvent m_afterView = new ReportEvent(this)
	{
		protected void notify(ReportEventListener listener, ReportStatus status) throws F1Exception
		{
			listener.onAfterView(status);
		}
	};

	public void fireBeforeRun() throws F1Exception
	{
		// Cleared first so a failure left by an earlier report is not reported to this run's
		// listeners.
		setReportFailure(null);
		// The callback manager is started only when it has a book model.
		if (getBookModel() != null) getCallbackManager().start();
		m_listeners.notifyAll(m_beforeRun);
	}

	public void fireAfterRun() throws F1Exception
	{
		// The failure is left as set during the run, so after-run listeners can see it.
		m_listeners.notifyAll(m_afterRun);
	}

	public void fireBeforeView() throws F1Exception
	{
		setReportFailure(null);
		m_listeners.notifyAll(m_beforeView);
	}

	public void fireAfterView() throws F1Exception
	{
		try
		{
			m_listeners.notifyAll(m_afterView);
		}
		finally
		{
			// Runs in finally so the callback manager is ended even if an after-view listener
			// throws.
			getCallbackManager().end(false);
		}
	}
}
