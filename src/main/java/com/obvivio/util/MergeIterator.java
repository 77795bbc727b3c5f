/*
 * Chains many iterators into one. hasNext pulls inner iterators from the outer one until it finds
 * one with elements left, and next and remove act on that current inner iterator.
 */
package com.obvivio.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class MergeIterator<E>
	extends Collections.BaseIterator<E>
{
	
	final Iterator<Iterator<E>> m_iterators;
	Iterator<E> m_iterator;

	public MergeIterator( final Iterator<Iterator<E>> iterators )
	{
		m_iterators = iterators;
	}
	
	public MergeIterator( final Iterator<E> ... iterators )
	{
		this(new Collections.ArrayIterator<Iterator<E>>(iterators));
	}
	
	public void remove( )
	{
		if( m_iterator != null )
		{
			m_iterator.remove( );
		}
		else
			throw new IllegalStateException();
	}
	
	
	public boolean hasNext( )
	{
		// Loops so that empty inner iterators are skipped instead of ending the walk early.
		while( m_iterator == null || !m_iterator.hasNext( ) )
		{
			if( !m_iterators.hasNext( ) )
				return false;
			m_iterator = m_iterators.next( );
		}
		
		return true;
	}

	public E next( )
	{
		if( hasNext( ) )
		{
			return m_iterator.next( );
		}
		throw new NoSuchElementException();
	}
}
