/*
 * Walks a W3C node list by index and hands out the raw W3C nodes, not wrappers.
 */
package com.f1j.xml.dom;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the nodes of a W3C node list in order.
 */
public class NodeListEnumeration implements Enumeration
{
	private final org.w3c.dom.NodeList m_list;
	private int m_nNext;

	public NodeListEnumeration(org.w3c.dom.NodeList list)
	{
		m_list = list;
	}

	public boolean hasMoreElements()
	{
		// The length is read on each call, so a live list that grows or shrinks is followed.
		return m_nNext < m_list.getLength();
	}

	public Object nextElement()
	{
		if (!hasMoreElements())
			throw new NoSuchElementException();
		return m_list.item(m_nNext++);
	}
}
