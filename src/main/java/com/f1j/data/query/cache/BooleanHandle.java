/*
 * Represents a boolean field value in the query cache as a ValueHandle whose ordering puts null
 * before false and false before true, so handles can serve as sorted keys. BooleanHandleImpl
 * stores the value, while NullHandle marks null positions by index. setValue and setHandle return
 * the handle when it can hold the value and null when it cannot, and Collection relies on that
 * answer when visiting its handles. getValueHandle hands out a clone.
 */
package com.f1j.data.query.cache;

import com.obvivio.io.DataInputStream;
import com.obvivio.io.DataOutputStream;
import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.data.query.CacheValue;
import com.f1j.data.query.FieldValue;
import com.f1j.util.array.BitSet;

import java.io.IOException;

abstract class BooleanHandle implements FieldValueHandle, Cloneable 
{
   /**
    * Marks which positions hold null in a bit set keyed by getIndex(); these bits are what read
    * and write serialize. Its boolean reading is the fixed null value, false.
    */
   abstract protected static class NullHandle  extends BooleanHandle implements Values.SubRecord.Contents
   {
      private final BitSet m_nullIndexes = new BitSet(); 
      
      public ValueHandle setValue( Object rhs)
      {
         assert rhs instanceof FieldValue;
         // A non-null value is refused with null so another handle can take it; a null value sets
         // the bit for the current index.
         if(((FieldValue)rhs).isNull())
         {
            setNull( getIndex());
            return this;
         }
         else
            return null;
      }

      public boolean isNullHandle()
      {
         return true;
      }

      public boolean getHandle()
      {
         return getNullHandle();
      }

      public BooleanHandle setHandle( boolean rhs)
      {
         // Accepts only false, and only when the current index is already marked null, because
         // that is the value a null handle reads as.
         return !rhs && isNull( getIndex()) ? this : null;
      }   
   
      public FieldValue getFieldValue()
      {
         // Null slots report the no-argument CacheValue rather than one built from a boolean.
         return CacheValue.createCacheValue();
      }

      protected abstract int getIndex();
      
      private boolean isNull( int index)
      {
         return (m_nullIndexes != null && m_nullIndexes.get( index));
      }

      private void setNull( int index)
      {
         m_nullIndexes.set( index);
      }

      public String toString()
      {
         final IndirectValue result = new IndirectValue( super.toString());
         assert new Debug.AssertBlock()
         {
            protected void run()
            {
               result.set((String)result.get() + "\n handle: (null)\n");
            }
         }.result();
         return (String)result.get();
      }
      
      // Contents
      public void read(DataInputStream in) throws IOException
      {
         m_nullIndexes.read( in);
      }

      public void write(DataOutputStream out) throws IOException
      {
         m_nullIndexes.write( out);
      }
   }

   public int compareTo( BooleanHandle other)
   {
      // Null against false returns -1 because the left side is null. False against true returns -1
      // because getHandle() is false and other.getHandle() is true. True against either returns 1,
      // and false against null returns 1 because a null handle reads as false.
      if( this == other         // self reference.
      || (isNullHandle() && other.isNullHandle())         // when both are NULL, they are equal for indexing in a tree.
      || (!isNullHandle() && !other.isNullHandle() && getHandle() == other.getHandle()))    
         return 0;
      
      return !isNullHandle() && (getHandle() || !other.getHandle()) ? 1 : -1;                 // null < non null. NULL <= NULL
   }

   public boolean isNullHandle()
   {
      return false;
   }
   
   // ValueHandle
   // compare, set value, get value
   public int compareTo( ValueHandle rhs)
   {
      assert rhs instanceof BooleanHandle;
      return compareTo( (BooleanHandle)rhs);
   }

   public FieldValue getFieldValue()
   {
      return CacheValue.createCacheValue( getHandle());     
   }

   public Object getValue()
   {
      return getFieldValue();
   }
 
   public ValueHandle setValue( Object rhs)
   {
      assert rhs instanceof FieldValue;
      FieldValue fieldValue = (FieldValue)rhs;
      assert fieldValue.isBoolean();
      // Null values are meant for NullHandle's override; here only the boolean is passed on to
      // setHandle.
      assert !fieldValue.isNull(); // known to not be null.
      return setHandle( fieldValue.getBoolean());
   }

   public abstract boolean getHandle();
   public abstract BooleanHandle setHandle( boolean rhs);
   
   protected Object clone()
   {
      try
      {
         return super.clone();
      }
      catch( CloneNotSupportedException  e)
      {
         assert Debug.logException( e);
      }
      // Reached only if clone fails, which the Cloneable declaration rules out.
      return null;
   }
   // indirect handle access
   public void setHandle( ValueHandle rhs)
   {
      assert rhs instanceof BooleanHandle;
      // Copies the other handle's boolean; whether this handle accepted it is not reported.
      setHandle( ((BooleanHandle)rhs).getHandle());
   }
   
   public ValueHandle getValueHandle()
   {
      // For BooleanHandleImpl the clone is independent, so later setHandle calls on this instance
      // leave a key handed out here unchanged.
      return (ValueHandle)clone();
   }

   public String toString()
   {
      final IndirectValue result = new IndirectValue( super.toString());
      // The detail is appended only when assertions are enabled, because the block runs inside an
      // assert.
      assert new Debug.AssertBlock()
      {
         protected void run()
         {
            result.set((String)result.get() + "\n handle:" + getHandle() + " " + Boolean.toString( getHandle()) + "\n");        }
      }.result();
      return (String)result.get();
   }

   public static boolean getNullHandle()
   {
      return s_null;
   }

   public static class Collection extends ValueHandle.Collection
   {
      public Collection( final ValueHandle [] handles)
      {
         // The array passed with the handles holds a single BooleanHandleImpl, which accepts any
         // boolean.
         super( handles, new BooleanHandle[] {new BooleanHandleImpl()});
      }
      
      public BooleanHandle getBooleanHandle( final FieldValue fieldValue)
      {
         return (BooleanHandle)getValueHandle( fieldValue);
      }
      
      public BooleanHandle getBooleanHandle( final boolean booleanHandle)
      {
         // Each visited handle is offered the value; setHandle answers with itself when it takes
         // the value and with null otherwise.
         return (BooleanHandle)visit( new Visitor()
         {
            public ValueHandle visit( final ValueHandle rhs)
            {
               return  ((BooleanHandle)rhs).setHandle( booleanHandle);
            }
         });
      }
   }

   private static class BooleanHandleImpl extends BooleanHandle
   {
      public boolean getHandle()
      {
         return m_handle;
      }

      public BooleanHandle setHandle( boolean rhs)
      {
         // Overwrites the value in place and always accepts, so this handle never refuses a
         // boolean.
         m_handle = rhs;
         return this;
      }

      protected boolean m_handle;
   }

   /**
    * compareTo depends on this being false: with true, false against null would return -1 instead
    * of 1.
    */
   private static final boolean s_null = false; // non trivial for true or false to be null.
}
