package com.obvivio.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Read-only list over a copy of the list it is built from.
 */
public class UnmodifiableList<E> extends AbstractList<E>
{
	private final List<E> m_list;

	public UnmodifiableList( List<E> list )
	{
		m_list = new ArrayList<E>( list );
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
