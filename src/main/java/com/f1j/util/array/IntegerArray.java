/*
 * Int array kept in a growable int[] whose count, sorting, uniqueness and growth rules come from
 * PrimitiveArray; this class supplies the storage, comparisons and value lookups. add first calls
 * find when the base class asks for it, then lets prepareForAdd pick the slot. Searches go through
 * one reusable IntegerValueContainer that compares a held value against stored entries.
 */
package com.f1j.util.array;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

import java.util.Arrays;

/**
Int array
*/
public class IntegerArray extends PrimitiveArray {
  
  /**
   * Backing storage; its length is the capacity, while the base class tracks how many leading
   * entries are in use.
   */
  private int[] m_iValues;  
  
  private IntegerValueContainer m_valueContainer;  

  /**
   * Copy constructor
   */  
  public IntegerArray (IntegerArray from, CopyInfo info) {
    super (from, info);
  }
  
  public IntegerArray () {
    super ();
  } 

  public IntegerArray(int maxWanted) {
    super (maxWanted);
  }

  public IntegerArray(int cntWanted, int maxWanted) {
    super (cntWanted, maxWanted);
  }

  public IntegerArray(int maxWanted, boolean bSorted, boolean bUnique, boolean bFastDel) {
    super (maxWanted, bSorted, bUnique, bFastDel);
  }

  public IntegerArray(int cntWanted, int maxWanted, boolean bSorted, boolean bUnique, boolean bFastDel) {
    super (cntWanted, maxWanted, bSorted, bUnique, bFastDel);
  }
  
  public IntegerArray (int [] values, boolean bSorted, boolean bUnique, boolean bFastDel) {
    super (values, bSorted, bUnique, bFastDel);
  }

  public IntegerArray (int [] values, boolean bSorted, boolean bUnique, boolean bFastDel, boolean m_bCopyOnWrite) {
    super (values, bSorted, bUnique, bFastDel, m_bCopyOnWrite);
  }

  /**
   * After setSize the backing array must hold at least iValues.length slots, because the copy
   * writes into m_iValues, not into a new array.
   */
  protected void init (Object values) {
    assert values instanceof int[];
    int[] iValues = (int[]) values;
    setSize (iValues.length);      
      System.arraycopy (iValues, 0, m_iValues, 0, iValues.length);
  }

  protected Object _get () {
    return m_iValues;
  }
  
  protected void size (int nSize) {
    m_iValues = Utilities.realloc (m_iValues, nSize);
  }
  
  /**
   * Return the int for a specified index. 
   */
  public int get (int nIndex) {
    return m_iValues[nIndex];
  }
  
  /**
   * Add/insert/redace value
   */
  public int add (int nValue) {
	  
    // With no search nPrev is -1; when prepareForAdd returns the very index find reported, nothing
    // is written, otherwise the value goes into the reserved slot without a size check.
    int nPrev = shouldFindForAdd () ? find (nValue) : -1;
	  int nLoc = prepareForAdd (nPrev);
	  if (nLoc != nPrev)
	    put (nLoc, nValue, false);
	  return nLoc;    
  }  
  
  /**
   * Replace value 
   */
  private void put (int nIndex, int nValue, boolean bCheckSize) {
    // checkSize(nIndex + 1) makes room up to the slot, e.g. put(10, v) needs 11 entries; add skips
    // it because prepareForAdd has already prepared the slot.
    if (bCheckSize)
      checkSize (nIndex + 1);

    m_iValues[nIndex] = nValue;
  }

  /**
   * Put value at the index
   */
  public void put (int nIndex, int nValue) {
    put (nIndex, nValue, true);
  }

  public int compare (int nIndexThis, int nIndexOther) {
    return getCompareValue (m_iValues [nIndexThis], m_iValues [nIndexOther]);
  }

  public int compare (int nIndexThis, Const iOther) {
    IntegerArray other = (IntegerArray) iOther;
    return getCompareValue (m_iValues [nIndexThis], other.m_iValues [nIndexThis]);
  }
  
  public void clear (int nIndex) {
    m_iValues [nIndex] = -1;
  }
  
  public int length () {
    return m_iValues.length;
  }
  
  /**
   * Searches the used range 0 to getSize() - 1; on an empty array the upper bound is -1.
   */
  public final int find (int nValue) {
    return find (nValue, 0, getSize () - 1);
  }
  
  public final int find (int nValue, int nLower, int nUpper) {
    return find (getValueContainer (nValue), nLower, nUpper);
  }
  
  /**
   * Returns the array of ints.  This array should not be modified, or strange things may occur.
   */ 
  public int[] getArray () {
    // Shrinks first, then returns the field itself, so later writes through this array change the
    // stored values.
    shrink ();
    return m_iValues;
  }
  
  public void copy (Const iOther, CopyInfo info) {
    IntegerArray other = (IntegerArray) iOther;
    // The other array's storage is cloned before the base state is copied, so the two arrays do
    // not share an int[].
    m_iValues = Utilities.clone (other.m_iValues);
    super.copy (iOther, info);
  }
  
  public Mutable newInstance (CopyInfo info) {
    return new IntegerArray (this, info);
  }
  
  protected void swapPrimitives (int nIndex1, int nIndex2) {
    Utilities.swap (m_iValues, nIndex1, nIndex2);
  }
  
  /**
   * Comparing instead of subtracting avoids int overflow: Integer.MIN_VALUE - 1 would wrap to a
   * positive number and report the wrong order.
   */
  private static int getCompareValue (int a, int b) {
    if (a < b) return -1;
    else if (a > b) return 1;
    else return 0;
  }

  /**
   * Holds one search value and compares it against a stored entry by index, returning -1, 0 or 1.
   */
  private class IntegerValueContainer implements ValueContainer {
    
    private int m_iValue;
    
    private IntegerValueContainer (int iValue) {
      m_iValue = iValue;
    }
    
    private void setValue (int iValue) {
      m_iValue = iValue;
    }

    public int compare (int nIndex) {
      return getCompareValue (m_iValue, m_iValues[nIndex]);
    }
 
  }
  
  /**
   * One container is reused per array, so each call overwrites the value of any container returned
   * earlier; finish with one before asking for another.
   */
  private ValueContainer getValueContainer (int iValue) {
    if (m_valueContainer == null) {
      m_valueContainer = new IntegerValueContainer (iValue);
    } else {
      m_valueContainer.setValue (iValue);
    }
    
    return m_valueContainer;
  }
  
  protected ValueContainer getValueContainerByIndex (int nIndex) {
    return getValueContainer (m_iValues[nIndex]);
  }
  
  /**
   * Sorts only the used entries; slots past getSize() keep whatever they hold.
   */
  protected void primitiveSort () {
    Arrays.sort (m_iValues, 0, getSize ());
  }
  
  protected int getMaxIncreaseSize () {
    return 16384;
  }

  public Number getNumberObject (int nIndex) {
    return new Integer (get (nIndex));
  }
    
  public int addNumberObject (Number number) {
    return add (number.intValue ());
  }

  public void putNumberObject (int nIndex, Number number) {
    put (nIndex, number.intValue ());
  }    

  public ValueContainer getValueContainer (Number number) {
    return getValueContainer (number.intValue ());
  }

}
