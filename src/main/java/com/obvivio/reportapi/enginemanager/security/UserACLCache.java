/*
 * Stores user ACL items in an LRU cache, widening the tracked expiration range on each add and
 * purging all entries on any cache event.
 */
package com.obvivio.reportapi.enginemanager.security;

import com.obvivio.common.Cache.ICacheEvent;
import com.obvivio.common.Cache.LRUCache;

import java.io.IOException;

public class UserACLCache extends LRUCache {
	public UserACLCache(String name) {
		super(name);
	}
	
	public void addItem(UserACLCacheItem userACLCacheItem) {
		int exptime = userACLCacheItem.getExpirationTime();
		// A time that raises the maximum never also lowers the minimum.
		if (exptime > maxExpirationTime)	maxExpirationTime = exptime;
		else if (exptime < minExpirationTime) minExpirationTime = exptime;
		put(userACLCacheItem);
	}

	protected void handleCacheEvent (ICacheEvent e) throws IOException {
		super.purge();
	}
}
