/*
 * Adapts an Iterator to Enumeration by forwarding each call, so the iterator's own end and
 * exhaustion behaviour carries through.
 */
package com.obvivio.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over the elements of an Iterator.
 */
public class IteratorEnumerator implements Enumeration
{
	private final Iterator m_iterator;

	public IteratorEnumerator( Iterator iterator )
	{
		m_iterator = iterator;
	}

	public boolean hasMoreElements( )
	{
		return m_iterator.hasNext( );
	}

	public Object nextElement( )
	{
		return m_iterator.next( );
	}
}
