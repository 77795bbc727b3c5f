/*
 * Value set backed by a BTree over the given chunk; put, iterator and getSize all delegate to the
 * tree.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.ChunkArray;

import java.util.Iterator;

class TreeValueSet implements ValueSet {

	private final BTree m_btree;

	public TreeValueSet(ChunkArray.Chunk content) {
		m_btree = new BTree(content);
	}

	protected int getSize() {
		return m_btree.size();
	}

	public ValueHandle put(ValueHandle valueAccessor) {
		return m_btree.add(valueAccessor);
	}

	public Iterator iterator() {
		return m_btree.iterator();
	}

}
