/*
 * Index resolved through a lookup table and an optional chain of further links.
 */
package com.obvivio.util;

public class IndirectIndex extends Index {
	private final IndirectIndex m_next;
	private final Indexable m_indexable;

	public IndirectIndex(IndirectIndex next, Indexable indexable) {
		this(0, next, indexable);
	}

	public IndirectIndex(int iIndex, IndirectIndex next, Indexable indexable) {
		super(iIndex);
		m_next = next;
		m_indexable = indexable;
	}

	/**
	 * Stored 2, table maps 2 to 5, next link's table maps 5 to 9: returns 9 and leaves 5 stored in
	 * the next link.
	 */
	public int get() {
		assert m_indexable != null;
		assert m_indexable.get(super.get()) instanceof Integer;
		int iIndex = (Integer) m_indexable.get(super.get());
		if (m_next != null) {
			m_next.set(iIndex);
			return m_next.get();
		} else {
			return iIndex;
		}
	}
}
