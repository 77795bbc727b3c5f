/*
 * Keeps CacheListener registrations and delivers cache-closed notifications through one Event
 * built in the constructor; fireCacheCleared stores the cause in a field that the event reads as
 * each listener is notified.
 */
package com.f1j.data.query;

import com.f1j.util.F1Exception;
import com.f1j.util.MediatedListenerList;

import java.util.EventListener;
import java.util.EventObject;

public class CacheListenerList extends MediatedListenerList
{
  public CacheListenerList (QueryCache cache)
  {
    super (CacheListener.class);

    m_cache = cache;

    m_cacheEvent = new Event (m_cache)
    {
      protected void notify (CacheListener listener)
      {
        listener.onCacheClosed (m_cache, m_cause);
      }
    };
  }

  protected void notifyListener (EventListener listener, EventObject event)
  {
    ((Event)event).notify ((CacheListener)listener);
  }

  protected void fireCacheCleared (CacheCloseCause cause) throws F1Exception
  {
    // Must be set before notifyAll, because the shared event reads m_cause at dispatch time.
    m_cause = cause;

    notifyAll (m_cacheEvent);
  }

  private abstract static class Event extends EventObject
  {
    Event(QueryCache cache)
    {
      super (cache);
    }

    protected abstract void notify (CacheListener listener);
  }

  private final QueryCache m_cache;
  private final Event m_cacheEvent;
  private CacheCloseCause m_cause;
}
