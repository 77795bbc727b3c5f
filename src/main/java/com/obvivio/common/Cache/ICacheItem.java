package com.obvivio.common.Cache;

/**
 * An item an LRUCache holds.
 */
public interface ICacheItem
{
	/**
	 * @return the key the item is found by
	 */
	Object getKey();

	/**
	 * @return the time the item expires, in seconds since 1970-01-01 UTC
	 */
	int getExpirationTime();
}
