/*
 * Keeps a growable array of primitives whose element count is tracked apart from the backing
 * store's length, with optional sorted order, merging of duplicates and a per-element frequency
 * array kept parallel to the values. An add first runs find, which records the matching or
 * insertion position in m_iLastPosSearched; prepareForAdd then uses that position to open a slot
 * or raise a count, and the subclass stores the value. Storage, comparison and value lookup come
 * from subclasses through the parent's abstract methods. Every resize goes through realloc so that
 * the value and frequency arrays keep the same length.
 */
package com.f1j.util.array;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;

public abstract class PrimitiveArray extends PrimitiveArrayAccess implements Cloneable
{	

   /**
    * Number of elements in use; the backing array may be longer, and positions from m_iSize up to
    * length() are spare capacity.
    */
   private int		m_iSize;
   /**
    * How many times each stored value was added while frequency tracking is on, indexed like the
    * values; null when tracking is off.
    */
   private int		m_iFreq[]			   = null;
   private boolean	m_bSorted 			   = false;
   private boolean	m_bDoFrequency		   = false;
   private boolean	m_bAllowDuplicates	   = true;
   /**
    * Upper bound on capacity, or -1 for no bound; growing beyond it throws
    * ArrayIndexOutOfBoundsException.
    */
   private int 		m_maxSize			   = -1;
   
   // determines whether sort() may use primitiveSort()
   private boolean  m_bPrimitiveSort	   = true;

   /**
    * Resets every tracking field, then copy() takes the size, flags and frequencies from other;
    * the capacity limit stays at -1.
    */
   public PrimitiveArray(PrimitiveArray other, CopyInfo ci)
   {
   	  super(other, ci);
   	  m_iSize  = 0;
   	   m_iFreq = null;
   	   m_iLastPosSearched			 = 0;
   	   m_bSorted 			   = false;
   	   m_bDoFrequency		   = false;
   	   m_bAllowDuplicates	   = true;
   	   m_maxSize 			   = -1;
   	  copy(other, ci);
   }
   
   public PrimitiveArray()
   {
       this(0);
   }
   
   /**
    * Allocates iSize slots but leaves the element count at zero, so the array starts empty with
    * that capacity.
    */
   public PrimitiveArray(int iSize)
   {
      realloc(iSize);
   }  

   /**
    * The limit is set after the initial allocation, so iSize itself is never checked against
    * iMaxSize.
    */
   public PrimitiveArray(int iSize, int iMaxSize)
   {
      this(iSize);
      m_maxSize = iMaxSize;
   }  
   
   public PrimitiveArray(int iSize, boolean bSorted, boolean bAllowDuplicates, boolean bDoFrequency)
   {
      this(iSize);
      setSorted(bSorted);
      setDoFrequency(bDoFrequency);
      setAllowDuplicates(bAllowDuplicates);
   }  

   public PrimitiveArray(int iSize, int iMaxSize, boolean bSorted, boolean bAllowDuplicates, boolean bDoFrequency)
   {
      this(iSize, iMaxSize);
      setSorted(bSorted);
      setDoFrequency(bDoFrequency);
      setAllowDuplicates(bAllowDuplicates);
   }  

   public PrimitiveArray(Object primArray, boolean bSorted, boolean bAllowDuplicates, boolean bDoFrequency)
   {
      this(primArray, bSorted, bAllowDuplicates, bDoFrequency, true); // use primitive sort by default
   }
   
   /**
    * Order matters here: the primitive-sort flag is set before sorting, and the sort runs while
    * frequency tracking is still off, so primitiveSort may be used. Frequencies are then filled
    * with 1, and duplicates are removed last, each removal raising the count of the copy that is
    * kept.
    */
   public PrimitiveArray(Object primArray, boolean bSorted, boolean bAllowDuplicates, boolean bDoFrequency, boolean bUsePrimitiveSort)
   {
      this();
      if(primArray == null)
      {
         setSize(0);
      }
      else
      {
         init(primArray);
      }
      setUsePrimitiveSort(bUsePrimitiveSort);
      setSorted(bSorted);
      setDoFrequency(bDoFrequency);
      setAllowDuplicates(bAllowDuplicates);
   }  
   
   /**
    * With bCheckSize the element count is first grown to cover the destination range; internal
    * shifts pass false because the count has already been adjusted.
    */
   private void arraycopy(PrimitiveArray source, int iSourceStart, int iDestStart, int iCount, boolean bCheckSize)
   {
      if(bCheckSize == true)
      {
         checkSize(iDestStart + iCount);
      }
      System.arraycopy(source._get(), iSourceStart, this._get(), iDestStart, iCount);
   }

   public void arraycopy(PrimitiveArray source, int iSourceStart, int iDestStart, int iCount)
   {
      arraycopy(source, iSourceStart, iDestStart, iCount, true);
   }
   
   private void swapFrequency(int iIndex1, int iIndex2)
   {
      if(m_bDoFrequency == true)
      { 
         Utilities.swap(m_iFreq, iIndex1, iIndex2);
      }
   }

   public void swap(int iIndex1, int iIndex2)
   {
      if(iIndex1 != iIndex2)
      {
         swapPrimitives(iIndex1, iIndex2);
         swapFrequency(iIndex1, iIndex2);
      }
   }
   
   private void moveFrequency(int iSourceStart, int iDestStart, int iCount)
   {
      if(m_bDoFrequency == true)
      {
         System.arraycopy(m_iFreq, iSourceStart, m_iFreq, iDestStart, iCount);
      }
   }

   /**
    * Shifts a block of values together with their frequencies; System.arraycopy handles
    * overlapping ranges, so this works both for a right shift on insert and for a left shift on
    * delete.
    */
   private void move(int iSourceStart, int iDestStart, int iCount)
   {
      if(iCount > 0)
      {
         arraycopy(this, iSourceStart, iDestStart, iCount, false); // shift when insert and delete elements
         moveFrequency(iSourceStart, iDestStart, iCount);
      }
   }

   /**
    * Takes the result of find, where a negative iPos means the value was absent. A slot is opened
    * when the value is absent or duplicates are allowed: in sorted mode at iPos, or on a miss at
    * the insertion point that find left in m_iLastPosSearched, with later elements shifted right;
    * unsorted adds append at the end. Otherwise only the frequency of the existing entry rises.
    * Example: with 10,20,30, find(25) leaves 2; the count becomes 4, 30 moves to index 3, and 2 is
    * returned.
    */
   public int prepareForAdd(int iPos)
   {
      if((iPos < 0) || m_bAllowDuplicates)
      {
         increaseSize(1);
         if(m_bSorted == true)
         {
            if(iPos < 0)
            {
               iPos = m_iLastPosSearched;
            }
            move(iPos, iPos + 1, m_iSize - iPos - 1);
         }
         else
         {
            iPos = m_iSize - 1;
         }
         setFrequency(iPos, 1);
      }
      else
      {
         increaseFrequency(iPos);
      }
      return iPos;
   }
   
   public void clear()
   {
      setSize(0);
   }
   
   /**
    * Tests equality only: returns 0 when the sizes, every value and, with tracking on, every count
    * match, and -1 otherwise; it never returns a positive ordering.
    */
   public int compare(Const other, CopyInfo ci)
   {
      PrimitiveArray s = (PrimitiveArray)other;//share simplifying assumption

	  if (m_iSize != s.m_iSize)
	  {
	  	return -1;//different size
	  }

	  for(int i = 0; i < m_iSize; i++)
	  {
	  	if((compare(i, other) != 0) 
	  	  || (m_bDoFrequency && (m_iFreq[i] != s.getFrequency(i)))) 
	  	{	
	  		return -1;
	  	}
	  }

      return 0;
   }

   public void copy(Const other, CopyInfo ci)
   {
      PrimitiveArray s = (PrimitiveArray)other;//share simplifying assumption      
	  this.m_iSize             = s.m_iSize;
	  this.m_bSorted           = s.m_bSorted;
	  this.m_bDoFrequency      = s.m_bDoFrequency;
	  this.m_bAllowDuplicates  = s.m_bAllowDuplicates;
	  this.m_iFreq             = Utilities.clone(s.m_iFreq);
      super.copy(other, ci);
   }

   public final int find(ValueContainer vc)
   {
      return find(vc, 0, m_iSize - 1);
   }
   
   public int getFrequency(int iIndex)
   {
      return (m_iFreq == null) ? -1 : m_iFreq[iIndex];
   }

   public int getMaxSize()
   {
   	return m_maxSize;
   }
   
   public int getSize()
   {
      return m_iSize;
   }
   
   public boolean isEmpty()
   {
     return (m_iSize == 0);
   }

   /**
    * Closes the gap by shifting later elements left, then clears the vacated last slot and zeroes
    * its frequency; capacity is not reduced.
    */
   public void removePos(int iPos)
   {
      move(iPos + 1, iPos, m_iSize - iPos - 1);
      m_iSize--;
      clear(m_iSize);
      setFrequency(m_iSize, 0);
   }

   public void setAllowDuplicates(boolean bAllowDuplicates)
   {
      if(bAllowDuplicates != m_bAllowDuplicates)
      {
         m_bAllowDuplicates = bAllowDuplicates;
         if(bAllowDuplicates == false)
         {
            removeDuplicates();
         }
      }
   }
   
   /**
    * Turning tracking on sizes the counts to the full backing length, with every entry starting at
    * 1; turning it off discards them.
    */
   public void setDoFrequency(boolean bDoFrequency)
   {
      if(bDoFrequency != m_bDoFrequency)
      {
         m_bDoFrequency = bDoFrequency;
         if((bDoFrequency == true) && (_get() != null))
         {
            m_iFreq = new int[length()];
            Utilities.fill(m_iFreq, 1);
         }
         else
         {
            m_iFreq = null;
         }
      }
   }

   public void setFrequency(int iIndex, int iValue)
   {
      if(m_bDoFrequency == true)
      {
        m_iFreq[iIndex] = iValue;
      }
   }

   /**
    * A sort runs only when the array is switched to sorted and holds more than one element;
    * switching off keeps the current order.
    */
   public void setSorted(boolean bSorted)
   {
      if(m_bSorted != bSorted)
      {
         m_bSorted = bSorted;
         if((bSorted == true) && (m_iSize > 1))
         {
            sort();
         }
      }
   }

   public void shrink()
   {
      realloc(m_iSize);
   }
   
   /**
    * Reallocates only when the length actually changes. The frequency array follows the new
    * length, and a length of zero drops it. m_iSize is untouched, so callers such as setSize set
    * it afterwards.
    */
   public void realloc(int iSize)
   {
   	  if((m_maxSize > -1) && (iSize > m_maxSize))
   	  {
	  	throw new ArrayIndexOutOfBoundsException();
   	  }
      if((_get() == null) || (length() != iSize))
      {
         size(iSize);         
         if(iSize == 0)
         {
            m_iFreq = null;
         }
         else if(m_bDoFrequency == true)
         {
			 m_iFreq = Utilities.realloc(m_iFreq, iSize);
         }
      }
   }

   protected void setSize(int iSize)
   {
      realloc(iSize);
      m_iSize = iSize;
   }

   protected void setSizeDirect(int iSize)
   {
      m_iSize = iSize;
   }
   
   abstract protected void primitiveSort();
   
   private void sort()
   {
      // primitive sort cannot keep frequencies in step
      if(m_bPrimitiveSort && !m_bDoFrequency)
	  {
	    primitiveSort();
	  }
	  else
	  {
        bubbleSort();
	  } 
   }

   // selection sort via compare(); swap() keeps frequencies in step
   protected void bubbleSort()
   {
      int iTmpPos;

      for(int i = 0; i < m_iSize - 1; i++)
      {
         iTmpPos = i;
         for(int j = i + 1; j < m_iSize; j++)
         {
            if(compare(iTmpPos, j) > 0)
            {
               iTmpPos = j;
            }
         }
         // swap values to sort
         swap(i, iTmpPos);
      }
   }
   
   private int m_iLastPosSearched = 0;
   /**
    * Returns the matching index, or on a miss -(insertion point)-1: the loop ends with iFirst =
    * iLast + 1, so Math.max picks iFirst. Example: searching 10,20,30 for 25, mid 1 gives iFirst
    * 2, mid 2 gives iLast 1, and the result is -3.
    */
   private static int binarySearch(ValueContainer vc, int iFirst, int iLast)
   {
      while(iFirst <= iLast)
      {
         int iMid = (iFirst + iLast) >> 1;
        
         
         int nCompare = vc.compare(iMid);
         

         if(nCompare == 0)
         {
            return iMid;
         }
         if(nCompare < 0)
         {
            iLast = iMid - 1;
         }
         else
         {
            iFirst = iMid + 1;
         }
      }
      int iPos = - Math.max(iFirst, iLast) - 1; 

      return iPos;
   }
   
   /**
    * The position cached by the previous search is probed first. A hit returns at once; in sorted
    * mode a miss narrows the range to one side of it. A sorted miss stores the insertion point in
    * m_iLastPosSearched for prepareForAdd, an unsorted miss stores 0, and both return -1.
    */
   protected int find(ValueContainer vc, int iFirst, int iLast)
   {
   	  
   	  int iLastPosSearchedHere = m_iLastPosSearched;
   	  if ((iLastPosSearchedHere >= iFirst) && (iLastPosSearchedHere <= iLast))
   	  {
   	  	 int iCompareVal = vc.compare(iLastPosSearchedHere);
   	  	 if (iCompareVal == 0)
   	  	 {
   	  	 	return iLastPosSearchedHere;
   	  	 }
   	  	 else if (m_bSorted == true)
   	  	 {
   	  	 	if (iCompareVal < 0)
   	  	 	{
				iLast = Math.min(iLast, iLastPosSearchedHere - 1);
			}
			else
			{
				iFirst = Math.max(iFirst, iLastPosSearchedHere + 1);
   	  	 	}
   	  	 }
   	  }

      //search
      if(m_bSorted == true)
      {                                  
        int iPosFound = binarySearch(vc, iFirst, iLast);
		  
		if(iPosFound >= 0) 
		{
			m_iLastPosSearched = iPosFound;
			return iPosFound;
		}
        m_iLastPosSearched = -iPosFound - 1;
      }
      else
      {
         for(int i = iFirst; i <= iLast; i++)
         {
         	
            if(vc.compare(i) == 0)
            {
               m_iLastPosSearched = i;
               return i;
            }
         }
         m_iLastPosSearched = 0;
      }
      return -1;
   }

   /**
    * For each kept element, equal values further right are removed one at a time, and each removal
    * adds one to the kept element's frequency.
    */
   private void removeDuplicates()
   {
      if(m_iSize > 1)
      {
         for(int i = 0; i < m_iSize; i++)
         {
            int iPos = find(getValueContainerByIndex(i), i + 1, m_iSize - 1);         
            while(iPos >= 0)
            {
               removePos(iPos);
               increaseFrequency(i);
               iPos = find(getValueContainerByIndex(i), i + 1, m_iSize - 1);
            }
         }
      }
   }   

   // inc freq of existing value. use when know value exists in array
   public void increaseFrequency(int iPos)
   {
      if(m_bDoFrequency == true)
      {
         m_iFreq[iPos]++;
      }
   }

   protected int getMaxIncreaseSize()
   {
   	return 8 * 1024;
   }

   /**
    * Raises the element count. When more room is needed, the backing length becomes min(twice the
    * new count, new count + getMaxIncreaseSize()), capped at m_maxSize. Example with the default
    * 8192: a new count of 11 gives length 22, and a new count of 100000 gives 108192.
    */
   private void increaseSize(int iCount)
   {
      int iNewSize = m_iSize + iCount;
   	  if((m_maxSize > -1) && (iNewSize > m_maxSize))
   	  {
	  	throw new ArrayIndexOutOfBoundsException();
   	  }
      if(iNewSize > length())
      {  
        int iLen = Math.min(iNewSize << 1, iNewSize + getMaxIncreaseSize());
        if(m_maxSize > -1)
        {	
          iLen = Math.min(m_maxSize, iLen);
        }
        realloc(iLen);
      }

      m_iSize = iNewSize;
   }

   /**
    * Only grows; a smaller iSize leaves the count unchanged.
    */
   protected void checkSize(int iSize)
   {   
      if(iSize > m_iSize)
      {
         increaseSize((iSize - m_iSize));
      }
   }

   /**
    * A search before adding is needed only when duplicates must be merged or a sorted insertion
    * point is required.
    */
   protected boolean shouldFindForAdd()
   {
      return !m_bAllowDuplicates || m_bSorted;
   }
   
   public String toString()
   {
	  // The detailed dump, which lists at most the first 100 elements, is built inside an assert
	  // statement, so it is produced only when assertions are enabled; otherwise the superclass
	  // string is returned.
	  final IndirectValue result = new IndirectValue(super.toString());
	  assert new Debug.AssertBlock(){
		protected void run()
		{
			String sOutput = (String)result.get();
			sOutput += "  ";		 
			sOutput += "array size:" + ((_get() == null) ? 0 : length()) + " m_iSize:" + m_iSize + 
			" m_bSorted:" + m_bSorted + " m_bDoFrequency:" + m_bDoFrequency + " m_bAllowDuplicates:" + m_bAllowDuplicates + "\n";
			 for (int i =0, iLim = Math.min(100, m_iSize); i < iLim; i++) {
			  sOutput += "   " + i + ") " + getNumberObject(i) + " " + ((m_bDoFrequency) ?  " ," + m_iFreq[i] : "") + "\n";
			 }
			result.set(sOutput);
		}			
      }.result();
	  return (String)result.get();
   }
   public void setUsePrimitiveSort(boolean bDoPrimSort)
   {
   		m_bPrimitiveSort = bDoPrimSort;
   }
   public boolean usePrimitiveSort()
   {
   		return m_bPrimitiveSort;
   }
}
