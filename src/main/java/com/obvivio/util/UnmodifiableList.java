package com.obvivio.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Read-only list over a copy of the collection it is built from. A null collection gives an empty
 * list.
 */
public class UnmodifiableList<E> extends AbstractList<E>
{
	private final List<E> m_list;

	public UnmodifiableList( Collection<? extends E> list )
	{
		m_list = list != null ? new ArrayList<E>( list ) : new ArrayList<E>( );
	}

	public E get( int index )
	{
		return m_list.get( index );
	}

	public int size( )
	{
		return m_list.size( );
	}
}
