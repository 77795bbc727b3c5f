/*
 * Stores pivot line items in 1000 buckets chosen from each item's long hash, so an equal item can
 * be found quickly. add, contains, find and remove all pick a bucket through getHash. getHash also
 * sets an overflow flag when a hash is negative or above the threshold, and the flag stays set
 * until clear. Until it is set, a matching hash alone counts as a match; after it is set, contains
 * and find also compare type, view index count and elements. The nested Iterator walks the buckets
 * in order, and copying throws UnsupportedOperationException.
 */
package com.f1j.ss.pivot;

import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

public class HashTable extends Array
{
	/**
	 * Number of buckets, fixed at construction through setSize.
	 */
	private static final int s_hashSize = 1000;

	/**
	 * A hash above this value, or below zero, is treated as having wrapped.
	 */
	private static final long s_hashOverflowThreshhold = 10000000000000L;

	/**
	 * Once set, stays set until clear, and it switches contains and find from hash-only matching
	 * to a field-by-field comparison.
	 */
	private boolean m_overflowed;

	/**
	 * One LineItem.Array per bucket; a slot stays null until the first add into it.
	 */
	private LineItem.Array[] m_lineItemArrays;

	public HashTable()
	{
		super(LineItem.Array.class);
		setSize(s_hashSize, true);
	}

	//========================================================================
	// com.f1j.util.Mutable Support
	//========================================================================
	public final Mutable newInstance(CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}

	protected void _copyImpl(Const rhsConst, CopyInfo info, boolean assign)
	{
		throw new UnsupportedOperationException();
	}

	//====================================================================
	// com.f1j.util.Array Support
	//====================================================================
	protected void setObjects(Object[] objects)
	{
		super.setObjects(objects);
		m_lineItemArrays = (LineItem.Array[])objects;
	}

	private int getHash(long hash)
	{
		/* if the hash was less than 0 or greater that s_hashOverflowThreshhold,
		   then we assume there was an overflow, so equal hashes no longer
		   prove that two line items are equal. */
		if(hash<0 || hash>s_hashOverflowThreshhold)
			m_overflowed=true;

		// The bucket is the absolute remainder. Hash 2345 gives 345; hash -2345 gives -345, which
		// becomes 345. Results always lie in 0..999.
		int intHash = (int)(hash%((long)s_hashSize));
		return (intHash>=0) ? intHash : -intHash;
	}

	/**
	 * if the item isn't found, it gets added.
	 */
	public boolean add(LineItem item)
	{
		// Duplicates are refused: when contains finds a match, the method returns false and adds
		// nothing.
		if(contains(item)) return false;
		else
		{
			int indice = getHash(item.getHash());
			if(m_lineItemArrays[indice] == null)
				m_lineItemArrays[indice] = new LineItem.Array();
			m_lineItemArrays[indice].add(item);
			return true;
		}
	}

	public void clear()
	{
		// Buckets are emptied but kept, so later adds reuse them.
		int indice = getSize();
		while(--indice>=0)
		{
			if(m_lineItemArrays[indice]!=null)
				m_lineItemArrays[indice].clear();
		}
		m_overflowed=false;
	}

	public boolean contains(LineItem item)
	{
		int indice = getHash(item.getHash());
		LineItem.Array lineItemArray = m_lineItemArrays[indice];
		if (lineItemArray != null)
		{
			int pos = lineItemArray.getSize();
			while(--pos>=0)
			{
				// Hash equality is the first test for each candidate in the bucket; the full
				// comparison runs only after an overflow has been seen.
				if(item.getHash() == lineItemArray.get(pos).getHash())
				{
					if(m_overflowed)
					{
						boolean equals = compareLIs(item, lineItemArray.get(pos));
						if(equals) return true;
					}
					else
					{
						return true; // return true! The hash matches exactly!
					}
				}
			}
		}
		return false; // return false if the hash did not match any element exactly.
	}

	private static boolean compareLIs(LineItem item1, LineItem item2)
	{
		if( item1.getMaxViewIndex() == item2.getMaxViewIndex() &&
			item1.getType() == item2.getType() &&
			item1.isSubtotal() == item2.isSubtotal())
		{
			// Elements at positions below getMaxViewIndex are compared by getLegacyNewIndex, and a
			// null element matches only a null.
			for(int i=0; i<item1.getMaxViewIndex(); i++)
			{
				AbstractItem pfi1 = item1.getElement(i);
				AbstractItem pfi2 = item2.getElement(i);
				if(pfi1!=null)
				{
					if(pfi2==null || pfi1.getLegacyNewIndex()!=pfi2.getLegacyNewIndex())
						return false;
				}
				else
				{
					if(pfi2!=null)
						return false;
				}
			}
			return true;
		}
		return false;
	}

	public LineItem find(long hash, int maxViewIndex, short type, boolean blocktotal,
		LineItem.Record newRecord)
	{
		int indice = getHash(hash);
		LineItem.Array lineItemArray = m_lineItemArrays[indice];
		if (lineItemArray != null)
		{
			int pos = lineItemArray.getSize();
			while(--pos>=0)
			{
				LineItem lineItem = lineItemArray.get(pos);
				if(lineItem.getHash()==hash)
				{
					if(m_overflowed)
					{
						if( (lineItem.getMaxViewIndex()==maxViewIndex) &&
							(lineItem.getType()==type) &&
							(blocktotal==lineItem.isBlockTotal()))
						{
							int iItem;
							for(iItem=0; iItem<maxViewIndex; iItem++)
							{
								AbstractItem nrFI = newRecord.get(iItem);
								// Only ItemImpl entries of the record are checked, by identity
								// against the line item's elements; other entries never reject a
								// match.
								if(nrFI instanceof ItemImpl && nrFI!=lineItem.getElement(iItem))
									break;
							}
							if(iItem>=maxViewIndex)
								return lineItem;
						}
					}
					else
					{
						return(lineItem);
					}
				}
			}
		}
		return null;
	}

	public java.util.Iterator iterator()
	{
		return new Iterator();
	}

	public boolean remove(LineItem item)
	{
		int indice = getHash(item.getHash());
		// Expects the item's bucket to have been created by an earlier add; find returns -1 when
		// the item is not in that bucket.
		assert(m_lineItemArrays[indice]!=null);
		int pos = m_lineItemArrays[indice].find(item);
		if(pos!=-1)
		{
			m_lineItemArrays[indice].remove(item);
			return true;
		}
		else
		{
			return false;
		}
	}

	public int size()
	{
		// Sums the bucket sizes on every call; no count is kept.
		int counter = 0;
		int indice = getSize();
		while(--indice>=0)
		{
			if(m_lineItemArrays[indice]!=null)
				counter+=m_lineItemArrays[indice].getSize();
		}
		return counter;
	}

/**
 * Walks the line items of all buckets in turn.
 */
public class Iterator implements java.util.Iterator
{
	/**
	 * m_arrayIndex and m_itemIndex give the position of m_next, and m_current is the item last
	 * returned.
	 */
	private int m_itemIndex;
	private LineItem m_next;
	private LineItem m_current;
	private int m_arrayIndex;

protected Iterator()
{
	m_itemIndex = 0;
	m_next = null;
	m_current = null;
	m_arrayIndex = 0;
	// Moves to the first bucket whose first entry is non-null; if there is none, hasNext is false
	// from the start.
	while (m_arrayIndex < m_lineItemArrays.length)
	{
		if (m_lineItemArrays[m_arrayIndex] != null)
		{
			m_next = m_lineItemArrays[m_arrayIndex].get(m_itemIndex);
			if (m_next != null)
				break;
		}
		m_arrayIndex++;
	}
}
public Object next()
{
	m_current = m_next;
	// A null from get ends the current bucket, and the search continues at index 0 of the next
	// non-empty bucket.
	m_next = m_lineItemArrays[m_arrayIndex].get(++m_itemIndex);
	if (m_next == null)
	{
		m_itemIndex = 0;
		m_arrayIndex++;
		while (m_arrayIndex < m_lineItemArrays.length)
		{
			if (m_lineItemArrays[m_arrayIndex] != null)
			{
				m_next = m_lineItemArrays[m_arrayIndex].get(m_itemIndex);
				if (m_next != null)
					break;
			}
			m_arrayIndex++;
		}
	}
	return m_current;
}
public boolean hasNext()
{
	return (m_next != null);
}
public void remove()
{
	throw new UnsupportedOperationException();
}
};//iterator
}
