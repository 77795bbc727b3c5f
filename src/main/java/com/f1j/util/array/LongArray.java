/*
 * Long array kept in a growable long[] whose count, ordering, uniqueness and growth rules come
 * from PrimitiveArray; this class provides the storage, element comparison and search values. add
 * consults find when the base class asks for it and lets prepareForAdd choose the slot. Searches
 * share one reusable LongValueContainer per array.
 */
package com.f1j.util.array;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

import java.util.Arrays;

/**
Long array
*/
public class LongArray extends PrimitiveArray {
  
  /**
   * Backing storage; its length is the capacity, while the base class tracks how many leading
   * slots are used.
   */
  private long[] m_lValues;  
  
  private LongValueContainer m_valueContainer;  

  /**
   * Copy constructor
   */  
  public LongArray (LongArray from, CopyInfo info) {
    super (from, info);
  }
  
  public LongArray () {
    super ();
  } 

  public LongArray(int maxWanted) {
    super (maxWanted);
  }

  public LongArray(int cntWanted, int maxWanted) {
    super (cntWanted, maxWanted);
  }

  public LongArray(int maxWanted, boolean bSorted, boolean bUnique, boolean bFastDel) {
    super (maxWanted, bSorted, bUnique, bFastDel);
  }

  public LongArray(int cntWanted, int maxWanted, boolean bSorted, boolean bUnique, boolean bFastDel) {
    super (cntWanted, maxWanted, bSorted, bUnique, bFastDel);
  }
  
  public LongArray (long [] values, boolean bSorted, boolean bUnique, boolean bFastDel) {
    super (values, bSorted, bUnique, bFastDel);
  }

  public LongArray (long [] values, boolean bSorted, boolean bUnique, boolean bFastDel, boolean m_bCopyOnWrite) {
    super (values, bSorted, bUnique, bFastDel, m_bCopyOnWrite);
  }

  /**
   * After setSize the backing array must already hold lValues.length slots, as the copy writes
   * into m_lValues itself.
   */
  protected void init (Object values) {
    assert values instanceof long[];
    long[] lValues = (long[]) values;
    setSize (lValues.length);      
      System.arraycopy (lValues, 0, m_lValues, 0, lValues.length);
  }

  protected Object _get () {
    return m_lValues;
  }
  
  protected void size (int nSize) {
    m_lValues = Utilities.realloc (m_lValues, nSize);
  }
  
  /**
   * Return the long for a specified index. 
   */
  public long get (int nIndex) {
    return m_lValues[nIndex];
  }
  
  /**
   * Add/insert/redace value
   */
  public int add (long nValue) {
	  
    // Without a search nPrev is -1; if prepareForAdd returns the same index find gave, nothing is
    // written, otherwise the value lands in the reserved slot with no size check.
    int nPrev = shouldFindForAdd () ? find (nValue) : -1;
	  int nLoc = prepareForAdd (nPrev);
	  if (nLoc != nPrev)
	    put (nLoc, nValue, false);
	  return nLoc;    
  }  
  
  /**
   * Replace value 
   */
  private void put (int nIndex, long nValue, boolean bCheckSize) {
    // checkSize(nIndex + 1) makes the array cover the slot, e.g. put(5, v) needs 6 entries; add
    // passes false because prepareForAdd already prepared the slot.
    if (bCheckSize)
      checkSize (nIndex + 1);

    m_lValues[nIndex] = nValue;
  }

  /**
   * Put value at the index
   */
  public void put (int nIndex, long nValue) {
    put (nIndex, nValue, true);
  }

  public int compare (int nIndexThis, int nIndexOther) {
    return getCompareValue (m_lValues [nIndexThis], m_lValues [nIndexOther]);
  }

  public int compare (int nIndexThis, Const iOther) {
    LongArray other = (LongArray) iOther;
    return getCompareValue (m_lValues [nIndexThis], other.m_lValues [nIndexThis]);
  }
  
  public void clear (int nIndex) {
    m_lValues [nIndex] = (long) -1;
  }
  
  public int length () {
    return m_lValues.length;
  }
  
  /**
   * Searches used entries 0 to getSize() - 1; an empty array gives an upper bound of -1.
   */
  public final int find (long nValue) {
    return find (nValue, 0, getSize () - 1);
  }
  
  public final int find (long nValue, int nLower, int nUpper) {
    return find (getValueContainer (nValue), nLower, nUpper);
  }
  
  /**
   * Returns the array of longs.  This array should not be modified, or strange things may occur.
   */ 
  public long[] getArray () {
    // Shrinks, then returns the field itself, so writing into the result changes the stored
    // values.
    shrink ();
    return m_lValues;
  }
  
  public void copy (Const iOther, CopyInfo info) {
    LongArray other = (LongArray) iOther;
    // The other's storage is cloned before the base state is copied, so no long[] is shared.
    m_lValues = Utilities.clone (other.m_lValues);
    super.copy (iOther, info);
  }
  
  public Mutable newInstance (CopyInfo info) {
    return new LongArray (this, info);
  }
  
  protected void swapPrimitives (int nIndex1, int nIndex2) {
    Utilities.swap (m_lValues, nIndex1, nIndex2);
  }
  
  /**
   * Explicit comparison avoids the overflow of subtraction, and the int result cannot hold a long
   * difference such as Long.MAX_VALUE - (-1).
   */
  private static int getCompareValue (long a, long b) {
    if (a < b) return -1;
    else if (a == b) return 0;
    else return 1;
  }

  /**
   * Holds one search value and compares it against the stored entry at an index, returning -1, 0
   * or 1.
   */
  private class LongValueContainer implements ValueContainer {
    
    private long m_dValue;
    
    private LongValueContainer (long dValue) {
      m_dValue = dValue;
    }
    
    private void setValue (long dValue) {
      m_dValue = dValue;
    }

    public int compare (int nIndex) {
      return getCompareValue (m_dValue, m_lValues[nIndex]);
    }
 
  }
  
  /**
   * A single container is reused, so each call replaces the value of any container handed out
   * before.
   */
  private ValueContainer getValueContainer (long dValue) {
    if (m_valueContainer == null) {
      m_valueContainer = new LongValueContainer (dValue);
    } else {
      m_valueContainer.setValue (dValue);
    }
    
    return m_valueContainer;
  }
  
  protected ValueContainer getValueContainerByIndex (int nIndex) {
    return getValueContainer (m_lValues[nIndex]);
  }
  
  /**
   * Sorts only the used prefix; slots beyond getSize() are untouched.
   */
  protected void primitiveSort () {
    Arrays.sort (m_lValues, 0, getSize ());
  }

  public Number getNumberObject (int nIndex) {
    return new Long (get (nIndex));
  }
    
  public int addNumberObject (Number number) {
    return add (number.longValue ());
  }

  public void putNumberObject (int nIndex, Number number) {
    put (nIndex, number.longValue ());
  }    

  public ValueContainer getValueContainer (Number number) {
    return getValueContainer (number.longValue ());
  }  
  

}
