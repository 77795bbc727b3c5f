/*
 * Callback notified with the cause when a query cache is closed.
 */
package com.f1j.data.query;

import java.util.EventListener;

public interface CacheListener extends EventListener
{
  void onCacheClosed (QueryCache cache, CacheCloseCause cause);
}
