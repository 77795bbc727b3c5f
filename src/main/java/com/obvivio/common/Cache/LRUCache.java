package com.obvivio.common.Cache;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named cache of items that drops the least recently used item once it holds more than
 * MAX_SIZE items, and reports that to handleCacheEvent. purge() drops the items whose expiration
 * time has passed. The smallest and largest expiration times of the items are kept in
 * minExpirationTime and maxExpirationTime.
 */
public class LRUCache
{
	public static final int MAX_SIZE = 1000;

	protected int minExpirationTime = Integer.MAX_VALUE;
	protected int maxExpirationTime = Integer.MIN_VALUE;

	private final String m_name;
	private final Map<Object, ICacheItem> m_items = new LinkedHashMap<Object, ICacheItem>(16, 0.75f, true);

	public LRUCache( String name )
	{
		m_name = name;
	}

	/**
	 * Adds the item, replacing one of the same key, and drops the least recently used item if the
	 * cache is full.
	 */
	public void put( ICacheItem item )
	{
		ICacheItem evicted = null;
		synchronized ( this )
		{
			m_items.put( item.getKey(), item );
			if ( m_items.size() > MAX_SIZE )
			{
				Iterator<ICacheItem> it = m_items.values().iterator();
				evicted = it.next();
				it.remove();
			}
		}
		if ( evicted != null )
		{
			final ICacheItem evictedItem = evicted;
			try
			{
				handleCacheEvent( new ICacheEvent()
				{
					public ICacheItem getItem() { return evictedItem; }
				} );
			}
			catch ( IOException e )
			{
				java.util.logging.Logger.getLogger( LRUCache.class.getName() ).warning( m_name + ": " + e.getMessage() );
			}
		}
	}

	/**
	 * Drops every expired item and recomputes the expiration time bounds from the items left.
	 */
	public synchronized void purge()
	{
		int now = (int) ( System.currentTimeMillis() / 1000 );
		minExpirationTime = Integer.MAX_VALUE;
		maxExpirationTime = Integer.MIN_VALUE;
		for ( Iterator<ICacheItem> it = m_items.values().iterator(); it.hasNext(); )
		{
			int exptime = it.next().getExpirationTime();
			if ( exptime <= now )
			{
				it.remove();
				continue;
			}
			if ( exptime > maxExpirationTime )
				maxExpirationTime = exptime;
			if ( exptime < minExpirationTime )
				minExpirationTime = exptime;
		}
	}

	/**
	 * Called after an item was dropped for space. The default does nothing more.
	 */
	protected void handleCacheEvent( ICacheEvent e ) throws IOException
	{
	}
}
