/*
 * Stores short values for PrimitiveArray, supplying the backing short array, comparisons, swaps
 * and a reusable value container through which searches compare a candidate with stored elements.
 * An add runs find, then prepareForAdd, and stores the value only when a new slot was opened.
 */
package com.f1j.util.array;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

import java.util.Arrays;

public class ShortArray extends PrimitiveArray
{
  private short m_sValues[];
  
  /**
   * Three-way comparison that returns exactly -1, 0 or 1.
   */
  private static int getCompareValue(short s1, short s2)
  {
  	if(s1 < s2)
	{
		return -1;
	}
	else if(s1 > s2)
	{
	  	return 1;
	}
	return 0;
  }

  public ShortArray(ShortArray other, CopyInfo ci)
  {
  	super(other, ci);
  }
  
  public ShortArray()
  {
    super();
  }

  public ShortArray(int iSize)
  {
    super(iSize);
  }
  
  public ShortArray(int iSize, int iMaxSize)
  {
    super(iSize, iMaxSize);
  }
  
  public ShortArray(int iSize, boolean bSorted, boolean bAllowDuplicates, boolean bDoFrequency)
  {
    super(iSize, bSorted, bAllowDuplicates, bDoFrequency);
  }
  
  public ShortArray(int iSize, int iMaxSize, boolean bSorted, boolean bAllowDuplicates, boolean bDoFrequency)
  {
    super(iSize, iMaxSize, bSorted, bAllowDuplicates, bDoFrequency);
  }
  
  public ShortArray(short primArray[], boolean bSorted, boolean bAllowDuplicates, boolean bDoFrequency)
  {
    super(primArray, bSorted, bAllowDuplicates, bDoFrequency);
  }

  public ShortArray(short primArray[], boolean bSorted, boolean bAllowDuplicates, boolean bDoFrequency, boolean bDoPrimitiveSort)
  {
    super(primArray, bSorted, bAllowDuplicates, bDoFrequency, bDoPrimitiveSort);
  }
  
  /**
   * setSize both resizes the backing array to the source length and sets the element count, so the
   * copy fills the array exactly.
   */
  protected void init(Object primArray)
  {
     assert primArray instanceof short[];
     short shortPrim[] = (short[])primArray;
     setSize(shortPrim.length);
     System.arraycopy(shortPrim, 0, m_sValues, 0, shortPrim.length);
  }

  protected Object _get()
  {
    return m_sValues;
  }
  
  protected void size(int iSize)
  {
    m_sValues = Utilities.realloc(m_sValues, iSize);
  }

  public short get(int iPos)
  {
    return m_sValues[iPos];
  }
  
  /**
   * find runs only when shouldFindForAdd asks for it; otherwise -1 makes prepareForAdd append at
   * the end.
   */
  public int add(short lVal)
  {
    int iFound = (shouldFindForAdd()) ? find(lVal) : -1;
    int iPos = prepareForAdd(iFound);
    // an unchanged position already holds an equal value
    if(iPos != iFound)
    {
      put(iPos, lVal, false);
    }
    return iPos;
  }
  
  private void put(int iPos, short lVal, boolean bCheckSize)
  {
    if(bCheckSize)
    {
      checkSize(iPos + 1);
    }
    m_sValues[iPos] = lVal;
  }
  
  public void put(int iPos, short lVal)
  {
    put(iPos, lVal, true);
  }

  public int compare(int iIndex1, int iIndex2)
  {
  	return getCompareValue(m_sValues[iIndex1], m_sValues[iIndex2]);
  }
  
  /**
   * Compares the elements at the same index in both arrays, which is what the element-by-element
   * equality test in PrimitiveArray.compare needs.
   */
  public int compare(int iIndex, Const other)
  {
  	assert(other instanceof ShortArray);
  	return getCompareValue(m_sValues[iIndex], ((ShortArray)other).m_sValues[iIndex]);
  }

  /**
   * -1 marks a slot vacated by removePos.
   */
  public void clear(int iPos)
  {
    m_sValues[iPos] = -1;
  }

  public int length()
  {
    return m_sValues.length;
  }

  public final int find(short iVal)
  {
     return find(iVal, 0, getSize() - 1);
  }

  public final int find(short iVal, int iFirst, int iLast)
  {
     return find(getValueContainer(iVal), iFirst, iLast);
  }

  /**
   * Shrinks the backing array to the element count first, then returns that array itself, so later
   * writes through it change this object.
   */
  public short[] getArray()
  {
  	shrink();
  	return m_sValues;
  }
  
  public void copy(Const other, CopyInfo ci)
  {
  	this.m_sValues = Utilities.clone(((ShortArray)other).m_sValues);
    super.copy(other, ci);
  }
  
  public Mutable newInstance(CopyInfo ci) { return new ShortArray(this, ci); }

  protected void swapPrimitives(int i1, int i2)
  {
     Utilities.swap(m_sValues, i1, i2);
  }
  
  private class ShortValueContainer implements PrimitiveArrayAccess.ValueContainer
  {
  	private ShortValueContainer(short val)
  	{
  		m_sValue = val;
  	}
  	private void setValue(short val)
  	{
  		m_sValue = val;
  	}
  	public int compare(int iPos)
  	{
  		return getCompareValue(m_sValue, m_sValues[iPos]);
  	}
   	private short m_sValue;
  }
  
  // reused for every lookup
  private ValueContainer m_valueContainer;
  /**
   * A second call overwrites the value held by the container returned by the first call, so only
   * the latest container is valid.
   */
  private ValueContainer getValueContainer(short val)
  {
  	if(m_valueContainer == null)
  	{
  		m_valueContainer = this.new ShortValueContainer(val);
  	}
  	else
  	{
  		ShortValueContainer svc = (ShortValueContainer)m_valueContainer;
  		svc.setValue(val);
  	}
  	return m_valueContainer;
  }
  
  protected ValueContainer getValueContainerByIndex(int iIndex)
  {
  	return getValueContainer(m_sValues[iIndex]);
  }
  
  /**
   * Sorts only the used prefix and leaves spare capacity untouched.
   */
  protected void primitiveSort()
  {
  	Arrays.sort(m_sValues, 0, getSize());
  }
  
  /**
   * Raises the per-step growth cap above the base 8192, so a new count of 100000 grows the length
   * to 132768.
   */
  protected int getMaxIncreaseSize()
  {
  	return 32*1024; //32k
  }

	public Number getNumberObject(int iIndex)
	{
		return new Short(get(iIndex));
	}

	public int addNumberObject(Number valObj)
	{
		return add(valObj.shortValue());
	}
	
	public void putNumberObject(int iIndex, Number valObj)
	{
		put(iIndex, valObj.shortValue());
	}
	
  public ValueContainer getValueContainer(Number valObj)
  {
      return getValueContainer(valObj.shortValue());
  }
  
}
