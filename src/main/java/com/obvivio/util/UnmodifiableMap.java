package com.obvivio.util;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Read-only map over a copy of the keys and values it is built from, in their order.
 */
public class UnmodifiableMap<K,V> extends AbstractMap<K,V>
{
	private final Map<K,V> m_map;

	public UnmodifiableMap( )
	{
		m_map = java.util.Collections.emptyMap();
	}

	/**
	 * A null map gives an empty one.
	 */
	public UnmodifiableMap( Map<K,V> map )
	{
		m_map = map != null
				? java.util.Collections.unmodifiableMap( new LinkedHashMap<K,V>( map ) )
				: java.util.Collections.<K,V>emptyMap();
	}

	/**
	 * keys[i] maps to values[i]; both arrays have the same length.
	 */
	public UnmodifiableMap( K[] keys, V[] values )
	{
		Map<K,V> map = new LinkedHashMap<K,V>( );
		for( int i = 0; i < keys.length; i++ )
			map.put( keys[i], values[i] );
		m_map = java.util.Collections.unmodifiableMap( map );
	}

	public Set<Map.Entry<K,V>> entrySet( )
	{
		return m_map.entrySet( );
	}

	public V get( Object key )
	{
		return m_map.get( key );
	}

	public boolean containsKey( Object key )
	{
		return m_map.containsKey( key );
	}
}
