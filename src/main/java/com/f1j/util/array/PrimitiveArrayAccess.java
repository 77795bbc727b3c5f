/*
 * Declares the storage-specific operations that a primitive array subclass must supply: access to
 * and resizing of the backing array, element comparison and swapping, Number boxing, and the value
 * containers that searches use.
 */
package com.f1j.util.array;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Obj;

public abstract class PrimitiveArrayAccess extends Obj
{	

   public PrimitiveArrayAccess()
   {
  	 super();
   }

   public PrimitiveArrayAccess(PrimitiveArrayAccess other, CopyInfo ci)
   {
   	 super(other, ci);
   }

   abstract protected Object _get();

   abstract protected void size(int iSize);

   abstract public void clear(int iPos);

   abstract public int length();
   
   abstract protected int prepareForAdd(int iPos);
   
   abstract protected boolean shouldFindForAdd();
   
   abstract protected ValueContainer getValueContainerByIndex(int iIndex);
   
   abstract protected void init(Object primArray);
   
   abstract protected void swapPrimitives(int i1, int i2);
   
   abstract public int compare(int iIndex1, int iIndex2);
   
   abstract public int compare(int iIndex, Const other);
   
   abstract public Number getNumberObject(int iIndex);

   abstract public int addNumberObject(Number valObj);
   
   abstract public void putNumberObject(int iIndex, Number valObj);
   
   abstract public ValueContainer getValueContainer(Number valObj);
  
   /**
    * Holds one value to search for. compare returns a negative number when that value sorts before
    * the element at iIndex, zero when they are equal and a positive number otherwise, which is how
    * binary search picks a side.
    */
   public interface ValueContainer
   {
   	public int compare(int iIndex);
   }
   
}
