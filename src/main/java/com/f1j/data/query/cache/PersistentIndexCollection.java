/*
 * Lists the sorting model information for the indexes stored under one query name, converting each
 * index yielded by the index collection with a collector.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.Collections;

import java.util.Iterator;

public class PersistentIndexCollection
{
	final IndexCollection m_indexes;
	final String m_queryName;

	public PersistentIndexCollection(IndexCollection indexes, String queryName)
	{
		m_indexes = indexes;
		m_queryName = queryName;
	}

	public Iterator iterator()
	{
		return Collections.collect(m_indexes.iterator(m_queryName), new IndexCollection.SortingModelInfoCollector());
	}
}
