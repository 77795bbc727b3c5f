/*
 * Holds the float values of a PrimitiveArray in m_fValues and supplies the hooks that the shown
 * code reaches through the superclass: storage resizing, swapping, sorting and comparing by index.
 * Adding goes from add through find and prepareForAdd to a private put that writes the slot. Every
 * search goes through one FloatValueContainer per array, reused and overwritten, so a container
 * handed out earlier changes with the next find or getValueContainer call.
 */
package com.f1j.util.array;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

import java.util.Arrays;

/**
Float array
*/
public class FloatArray extends PrimitiveArray {
  
  private float[] m_fValues;  
  
  /**
   * Created lazily by getValueContainer and reused after that; its value is whatever the latest
   * lookup put in.
   */
  private FloatValueContainer m_valueContainer;  

  /**
   * Copy constructor
   */  
  public FloatArray (FloatArray from, CopyInfo info) {
    super (from, info);
  }
  
  public FloatArray () {
    super ();
  } 

  public FloatArray(int maxWanted) {
    super (maxWanted);
  }

  public FloatArray(int cntWanted, int maxWanted) {
    super (cntWanted, maxWanted);
  }

  public FloatArray(int maxWanted, boolean bSorted, boolean bUnique, boolean bFastDel) {
    super (maxWanted, bSorted, bUnique, bFastDel);
  }

  public FloatArray(int cntWanted, int maxWanted, boolean bSorted, boolean bUnique, boolean bFastDel) {
    super (cntWanted, maxWanted, bSorted, bUnique, bFastDel);
  }
  
  public FloatArray (float [] values, boolean bSorted, boolean bUnique, boolean bFastDel) {
    super (values, bSorted, bUnique, bFastDel);
  }

  public FloatArray (float [] values, boolean bSorted, boolean bUnique, boolean bFastDel, boolean m_bCopyOnWrite) {
    super (values, bSorted, bUnique, bFastDel, m_bCopyOnWrite);
  }

  protected void init (Object values) {
    assert values instanceof float[];
    float[] fValues = (float[]) values;
    // The copy depends on setSize having made m_fValues hold at least fValues.length entries.
    setSize (fValues.length);      
      System.arraycopy (fValues, 0, m_fValues, 0, fValues.length);
  }

  protected Object _get () {
    return m_fValues;
  }
  
  protected void size (int nSize) {
    m_fValues = Utilities.realloc (m_fValues, nSize);
  }
  
  /**
   * Return the float for a specified index. 
   */
  public float get (int nIndex) {
    return m_fValues[nIndex];
  }
  
  /**
   * Add/insert/redace value
   */
  public int add (float nValue) {
	  
    // Only when shouldFindForAdd asks for a lookup does find give the existing index; otherwise
    // nPrev stays -1.
    int nPrev = shouldFindForAdd () ? find (nValue) : -1;
	  int nLoc = prepareForAdd (nPrev);
	  // Equal locations mean prepareForAdd kept the found entry, so nothing is written and that
	  // index is returned. A new slot is written without the size check, so prepareForAdd must
	  // already have made room for it.
	  if (nLoc != nPrev)
	    put (nLoc, nValue, false);
	  return nLoc;    
  }  
  
  /**
   * Replace value 
   */
  private void put (int nIndex, float nValue, boolean bCheckSize) {
    // Room for nIndex + 1 entries is asked of checkSize, so put(5, x) on a three-entry array needs
    // six entries first.
    if (bCheckSize)
      checkSize (nIndex + 1);

    m_fValues[nIndex] = nValue;
  }

  /**
   * Put value at the index
   */
  public void put (int nIndex, float nValue) {
    put (nIndex, nValue, true);
  }

  public int compare (int nIndexThis, int nIndexOther) {
    return getCompareValue (m_fValues [nIndexThis], m_fValues [nIndexOther]);
  }

  public int compare (int nIndexThis, Const iOther) {
    FloatArray other = (FloatArray) iOther;
    return getCompareValue (m_fValues [nIndexThis], other.m_fValues [nIndexThis]);
  }
  
  public void clear (int nIndex) {
    m_fValues [nIndex] = (float) -1;
  }
  
  public int length () {
    // This is the allocated storage, which can be more than getSize(); getArray calls shrink
    // before handing the array out.
    return m_fValues.length;
  }
  
  public final int find (float nValue) {
    // Searches only the used range; on an empty array the upper bound is -1.
    return find (nValue, 0, getSize () - 1);
  }
  
  public final int find (float nValue, int nLower, int nUpper) {
    // Wraps nValue in the shared container, overwriting the value any earlier caller left there.
    return find (getValueContainer (nValue), nLower, nUpper);
  }
  
  /**
   * Returns the array of floats.  This array should not be modified, or strange things may occur.
   */ 
  public float[] getArray () {
    shrink ();
    return m_fValues;
  }
  
  public void copy (Const iOther, CopyInfo info) {
    FloatArray other = (FloatArray) iOther;
    m_fValues = Utilities.clone (other.m_fValues);
    super.copy (iOther, info);
  }
  
  public Mutable newInstance (CopyInfo info) {
    return new FloatArray (this, info);
  }
  
  protected void swapPrimitives (int nIndex1, int nIndex2) {
    Utilities.swap (m_fValues, nIndex1, nIndex2);
  }
  
  /**
   * Float.compare orders NaN after every other value, so sorting and searching stay consistent.
   */
  private static int getCompareValue (float a, float b) {
    return Float.compare (a, b);
  }

  private class FloatValueContainer implements ValueContainer {
    
    private float m_dValue;
    
    private FloatValueContainer (float dValue) {
      m_dValue = dValue;
    }
    
    private void setValue (float dValue) {
      m_dValue = dValue;
    }

    public int compare (int nIndex) {
      return getCompareValue (m_dValue, m_fValues[nIndex]);
    }
 
  }
  
  private ValueContainer getValueContainer (float dValue) {
    if (m_valueContainer == null) {
      m_valueContainer = new FloatValueContainer (dValue);
    } else {
      m_valueContainer.setValue (dValue);
    }
    
    return m_valueContainer;
  }
  
  protected ValueContainer getValueContainerByIndex (int nIndex) {
    // Copies the element's value into the same shared container that find uses.
    return getValueContainer (m_fValues[nIndex]);
  }
  
  protected void primitiveSort () {
    // Only the first getSize() entries are sorted. Arrays.sort on floats puts -0.0 before 0.0 and
    // NaN last, the same order Float.compare gives, so a sorted array agrees with compare and
    // find.
    Arrays.sort (m_fValues, 0, getSize ());
  }

  public Number getNumberObject (int nIndex) {
    return new Float (get (nIndex));
  }
    
  public int addNumberObject (Number number) {
    return add (number.floatValue ());
  }

  public void putNumberObject (int nIndex, Number number) {
    put (nIndex, number.floatValue ());
  }    

  public ValueContainer getValueContainer (Number number) {
    return getValueContainer (number.floatValue ());
  }  
  

}
