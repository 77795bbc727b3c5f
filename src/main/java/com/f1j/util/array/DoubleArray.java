/*
 * Keeps doubles in a primitive array whose size, sorting, uniqueness and copy-on-write handling
 * the PrimitiveArray base drives through size, init, _get, swapPrimitives and primitiveSort.
 * Adding first looks the value up when the base asks for it, then lets prepareForAdd choose the
 * slot before the value is written. Every lookup and comparison goes through Double.compare. Each
 * search reuses one value container, so each new search value replaces the one before. The Number
 * methods box and unbox values around the double methods.
 */
package com.f1j.util.array;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

import java.util.Arrays;

/**
Double array
*/
public class DoubleArray extends PrimitiveArray {
  
  /**
   * Only the first getSize() entries are in use, and the array may be longer; getArray shrinks it
   * before handing it out.
   */
  private double[] m_dValues;  
  
  /**
   * Made on first use and then reused, so a container returned earlier sees each later search
   * value too.
   */
  private DoubleValueContainer m_valueContainer;  

  /**
   * Copy constructor
   */  
  public DoubleArray (DoubleArray from, CopyInfo info) {
    super (from, info);
  }
  
  public DoubleArray () {
    super ();
  } 

  public DoubleArray(int maxWanted) {
    super (maxWanted);
  }

  public DoubleArray(int cntWanted, int maxWanted) {
    super (cntWanted, maxWanted);
  }

  public DoubleArray(int maxWanted, boolean bSorted, boolean bUnique, boolean bFastDel) {
    super (maxWanted, bSorted, bUnique, bFastDel);
  }

  public DoubleArray(int cntWanted, int maxWanted, boolean bSorted, boolean bUnique, boolean bFastDel) {
    super (cntWanted, maxWanted, bSorted, bUnique, bFastDel);
  }
  
  public DoubleArray (double [] values, boolean bSorted, boolean bUnique, boolean bFastDel) {
    super (values, bSorted, bUnique, bFastDel);
  }

  public DoubleArray (double [] values, boolean bSorted, boolean bUnique, boolean bFastDel, boolean m_bCopyOnWrite) {
    super (values, bSorted, bUnique, bFastDel, m_bCopyOnWrite);
  }

  protected void init (Object values) {
    assert values instanceof double[];
    double[] dValues = (double[]) values;
    // The copy depends on setSize having made m_dValues hold at least dValues.length entries.
    setSize (dValues.length);      
      System.arraycopy (dValues, 0, m_dValues, 0, dValues.length);
  }

  protected Object _get () {
    return m_dValues;
  }
  
  protected void size (int nSize) {
    m_dValues = Utilities.realloc (m_dValues, nSize);
  }
  
  /**
   * Return the double for a specified index. 
   */
  public double get (int nIndex) {
    return m_dValues[nIndex];
  }
  
  /**
   * Add/insert/redace value
   */
  public int add (double nValue) {
	  
    // When prepareForAdd returns the index that find found, the equal value is already stored and
    // no write happens. Otherwise the write skips the size check and relies on prepareForAdd
    // having given a slot inside m_dValues.
    int nPrev = shouldFindForAdd () ? find (nValue) : -1;
	  int nLoc = prepareForAdd (nPrev);
	  if (nLoc != nPrev)
	    put (nLoc, nValue, false);
	  return nLoc;    
  }  
  
  /**
   * Replace value 
   */
  private void put (int nIndex, double nValue, boolean bCheckSize) {
    if (bCheckSize)
      checkSize (nIndex + 1);

    m_dValues[nIndex] = nValue;
  }

  /**
   * Put value at the index
   */
  public void put (int nIndex, double nValue) {
    // Checking size against nIndex + 1 lets an index past the current end grow the array before
    // the write.
    put (nIndex, nValue, true);
  }

  public int compare (int nIndexThis, int nIndexOther) {
    return getCompareValue (m_dValues [nIndexThis], m_dValues [nIndexOther]);
  }

  public int compare (int nIndexThis, Const iOther) {
    DoubleArray other = (DoubleArray) iOther;
    // The entry of this array is compared with the entry at the same index of the other array.
    return getCompareValue (m_dValues [nIndexThis], other.m_dValues [nIndexThis]);
  }
  
  public void clear (int nIndex) {
    // Clearing writes -1 in place; the size does not change.
    m_dValues [nIndex] = (double) -1;
  }
  
  public int length () {
    // This is the allocated length, which can be larger than getSize().
    return m_dValues.length;
  }
  
  public final int find (double nValue) {
    // The search covers only the used range; when the array is empty the upper bound is -1.
    return find (nValue, 0, getSize () - 1);
  }
  
  public final int find (double nValue, int nLower, int nUpper) {
    return find (getValueContainer (nValue), nLower, nUpper);
  }
  
  /**
   * Returns the array of doubles.  This array should not be modified, or strange things may occur.
   */ 
  public double[] getArray () {
    shrink ();
    return m_dValues;
  }
  
  public void copy (Const iOther, CopyInfo info) {
    DoubleArray other = (DoubleArray) iOther;
    // The values are cloned before super.copy runs, so the two arrays do not share storage.
    m_dValues = Utilities.clone (other.m_dValues);
    super.copy (iOther, info);
  }
  
  public Mutable newInstance (CopyInfo info) {
    return new DoubleArray (this, info);
  }
  
  protected void swapPrimitives (int nIndex1, int nIndex2) {
    Utilities.swap (m_dValues, nIndex1, nIndex2);
  }
  
  /**
   * Double.compare orders NaN after every other value, so sorting and searching stay consistent.
   */
  private static int getCompareValue (double a, double b) {
    // Double.compare also orders -0.0 before 0.0, so the two are stored and found as distinct
    // values.
    return Double.compare (a, b);
  }

  private class DoubleValueContainer implements ValueContainer {
    
    private double m_dValue;
    
    private DoubleValueContainer (double dValue) {
      m_dValue = dValue;
    }
    
    private void setValue (double dValue) {
      m_dValue = dValue;
    }

    public int compare (int nIndex) {
      return getCompareValue (m_dValue, m_dValues[nIndex]);
    }
 
  }
  
  private ValueContainer getValueContainer (double dValue) {
    if (m_valueContainer == null) {
      m_valueContainer = new DoubleValueContainer (dValue);
    } else {
      m_valueContainer.setValue (dValue);
    }
    
    return m_valueContainer;
  }
  
  protected ValueContainer getValueContainerByIndex (int nIndex) {
    return getValueContainer (m_dValues[nIndex]);
  }
  
  protected void primitiveSort () {
    // Only the used part is sorted, and Arrays.sort orders doubles the same way as Double.compare,
    // which keeps later searches consistent.
    Arrays.sort (m_dValues, 0, getSize ());
  }

  public Number getNumberObject (int nIndex) {
    // Each call boxes a new Double.
    return new Double (get (nIndex));
  }
    
  public int addNumberObject (Number number) {
    return add (number.doubleValue ());
  }

  public void putNumberObject (int nIndex, Number number) {
    put (nIndex, number.doubleValue ());
  }    

  public ValueContainer getValueContainer (Number number) {
    return getValueContainer (number.doubleValue ());
  }  
  

}
