package com.obvivio.common.Cache;

/**
 * An event an LRUCache reports to handleCacheEvent: an item was dropped to keep the cache within
 * its size.
 */
public interface ICacheEvent
{
	/**
	 * @return the item the event is about
	 */
	ICacheItem getItem();
}
