/*
 * Packs string field values into single long handles and decodes them back. A Collection holds one
 * prototype of each handle kind and, given a long, asks the kinds in turn through setHandle until
 * one claims the bits; it remembers the last kind that matched a negative long. Null and empty
 * strings get the fixed values s_lNull and s_lEmpty. Short strings whose characters fit a table or
 * a bit width are packed into a negative long by SpecialHandle subclasses, and non-negative longs
 * belong to StringBufferHandle subclasses. Decoded text is built lazily as a StringValue and kept
 * until the long changes.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.data.query.CacheValue;
import com.f1j.data.query.FieldValue;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Each instance holds one current long and the StringValue decoded from it. Callers reuse an
 * instance by setting a new long, so instances are mutable and are cloned whenever a handle that
 * must keep its value is handed out.
 */
abstract class StringHandle implements FieldValueHandle, Cloneable
{
   /**
    * Grouping context passed to StringValue and to FieldValue.compare; the Collection constructor
    * sets it on each handle its visitor reaches.
    */
   protected Group m_group;

   public void setGroup(Group group)
   {
      m_group = group;
   }

   /**
    * The kinds agree on one order across each other: the null handle sorts lowest, the empty
    * handle next, and every other string above both.
    */
   protected abstract int compareTo(StringHandle other);

   /**
    * Kinds that can decode the long adopt it and return this; the others return null, so
    * Collection.getStringHandle(long) moves on to the next kind.
    */
   public abstract StringHandle setHandle(long lHandle);

   public long getHandle()
   {
      return m_lHandle;
   }

   /**
    * Callers must pass another StringHandle. The assert checks this only when assertions are
    * enabled; otherwise a wrong type fails at the cast with ClassCastException.
    */
   public int compareTo(ValueHandle handle)
   {
      assert(handle instanceof StringHandle);
      return compareTo((StringHandle)handle);
   }

   /**
    * Builds a new FieldValue on every call from the lazily decoded StringValue.
    */
   public FieldValue getFieldValue()
   {
      return getStringValue().createFieldValue();
   }

   public Object getValue()
   {
      return getFieldValue();
   }

   protected abstract StringValue createStringValue();

   /**
    * Decodes on first use only. updateHandle drops the cached value when the long changes, so the
    * next call decodes again.
    */
   protected StringValue getStringValue()
   {
      if (m_stringValue == null)
      {
         m_stringValue = createStringValue();
      }
      return m_stringValue;
   }

   /**
    * Shallow copy: the clone starts with the same group and cached StringValue, then changes its
    * own long independently. The class implements Cloneable, so the catch and the null return are
    * not reached by Object.clone.
    */
   protected Object clone()
   {
      try
      {
         return super.clone();
      }
      catch (CloneNotSupportedException e)
      {
         assert Debug.logException(e);
      }
      return null;
   }

   protected void updateHandle(long lHandle)
   {
      // Comparing first keeps the decoded StringValue when the same long is set again, which
      // avoids a second decode.
      if (m_lHandle != lHandle)
      {
         m_lHandle = lHandle;
         m_stringValue = null;
      }
   }

   /**
    * Copies the long from a handle of any kind and lets this kind's setHandle(long) decide whether
    * it accepts it.
    */
   public void setHandle(ValueHandle handle)
   {
      assert(handle instanceof StringHandle);
      setHandle(((StringHandle)handle).getHandle());
   }

   /**
    * Hands out a clone so the returned handle keeps its long when this prototype is later reused
    * for another value. NullHandle and EmptyHandle return themselves because their long never
    * changes.
    */
   public ValueHandle getValueHandle()
   {
      return (ValueHandle)clone();
   }

   public String toString()
   {
      final IndirectValue<String> result = new IndirectValue<String>(super.toString());
      
      // An assert statement evaluates its expression only when assertions are enabled, so in
      // normal runs the result is just Object.toString.
      assert new Debug.AssertBlock(){
         protected void run() {
            result.set(result.get() + "\n"
                  + "   m_lHandle:" + getHandle() + " " + Long.toBinaryString(getHandle()) + "\n"
                  + "   m_stringValue:" + (m_stringValue == null ? "NULL" : m_stringValue.toString()) + "\n"
                  + "   getStringValue:" + getStringValue());
         }
      }.result();
      
      return result.get();
   }

   protected long m_lHandle;
   protected StringValue m_stringValue;

   /**
    * s_lEmpty has only bit 63 set and s_lNull has bits 63 and 62 set. Both are negative, like the
    * SpecialHandle longs, and all their lower bits are zero.
    */
   protected static final long s_lEmpty = (long)0x1 << 63;
   protected static final long s_lNull = (long)0x3 << 62;

   /**
    * Kinds for strings that are not packed into the long. The long is a non-negative value that
    * the subclass derives from the FieldValue and decodes again in createStringValue.
    */
   abstract static class StringBufferHandle extends StringHandle
   {
      /**
       * Accepts only non-null, non-empty strings; null and empty values belong to NullHandle and
       * EmptyHandle.
       */
      public ValueHandle setValue(Object fieldValue)
      {
         assert(fieldValue instanceof FieldValue);
         FieldValue fv = (FieldValue)fieldValue;
         assert(fv.isString());
         assert(!fv.isNull());
         assert(fv.getString().length() > 0);

         setHandle(getHandle(fv));
         return this;
      }

      public StringHandle setHandle(long lHandle)
      {
         assert(lHandle >= 0);
         updateHandle(lHandle);
         return this;
      }

      protected abstract StringValue createStringValue();

      abstract long getHandle(FieldValue fv);

      public long getHandle()
      {
         return super.getHandle();
      }

      /**
       * Equal longs mean equal strings. Null and empty sort below any buffered string, and
       * everything else is ordered by the decoded strings, not by the numeric longs.
       */
      public int compareTo(StringHandle other)
      {
         if (getHandle() == other.getHandle())
         {
            return 0;
         }

         if (other.getHandle() == StringHandle.s_lNull
         ||  other.getHandle() == StringHandle.s_lEmpty)
         {
            return 1;
         }

         return getStringValue().compareTo(other.getStringValue());
      }
   }

   /**
    * Small most-recently-used list that maps recent field values to the handle and the long
    * produced for them. Its setHandle returns null, so long lookups in Collection skip it; only
    * setValue and putHandle do work.
    */
   private static class MRUCache extends StringHandle
   {
      public MRUCache(int cacheSize)
      {
         m_maxSize = cacheSize;
      }

      /**
       * Only an empty cache may be cloned. The clone gets its own list so that the two never share
       * entries.
       */
      protected Object clone()
      {
         assert(m_cache.size() == 0):"Cloning an MRUCache that is already populated is not supported.";

         MRUCache cloneObject = (MRUCache)super.clone();
         cloneObject.m_cache = new LinkedList();
         return cloneObject;
      }

      /**
       * Only the front entry is checked for an equal value, so a value already deeper in the list
       * gets a second entry. With m_maxSize 5, after five distinct values the sixth reuses the
       * oldest entry, the last one, and moves it to the front.
       */
      void putHandle(StringHandle handle, FieldValue fieldValue)
      {
         assert(handle != null && fieldValue != null);

         {
            MRUHandle mruHandle = this.getFirstHandle();
            if (mruHandle != null)
            {
               if (mruHandle.m_fieldValue.compare(fieldValue, m_group) == 0)
               {
                  return; // the most recently used handle is already in the cache
               }
            }
         }

         if (m_cache.size() < this.m_maxSize)
         {
            // the cache is not full, so just add a new MRUHandle to the front of the list
            m_cache.addFirst(new MRUHandle(fieldValue, handle));
         }
         else
         {
            // the cache is full, so move the last handle to the front of the list and reuse it
            MRUHandle mruHandle = (MRUHandle)m_cache.getLast();
            this.moveToFront(mruHandle);
            mruHandle.init(fieldValue, handle);
         }
      }

      /**
       * Walks from most to least recently used. The first entry whose value compares equal
       * restores its saved long into its original handle, moves to the front and returns that
       * handle; null means no entry matched.
       */
      public ValueHandle setValue(Object fieldValue)
      {
         assert(fieldValue instanceof FieldValue);

         Iterator itr = m_cache.iterator();
         while (itr.hasNext())
         {
            MRUHandle mruHandle = (MRUHandle)itr.next();

            ValueHandle valueHandle = mruHandle.setValue(fieldValue);
            if (valueHandle != null)
            {
               this.moveToFront(mruHandle);
               return valueHandle;
            }
         }

         return null;
      }

      private void moveToFront(MRUHandle handle)
      {
         // Reference comparison with the front entry skips the linear remove when the entry is
         // already first.
         if (handle != this.getFirstHandle())
         {
            m_cache.remove(handle);
            m_cache.addFirst(handle);
         }
      }

      private MRUHandle getFirstHandle()
      {
         return m_cache.size() == 0 ? null : (MRUHandle)m_cache.getFirst();
      }

      public StringHandle setHandle(long lHandle)
      {
         return null;
      }

      public FieldValue getFieldValue()
      {
         throw new UnsupportedOperationException();
      }

      public int compareTo(StringHandle other)
      {
         throw new UnsupportedOperationException();
      }

      protected StringValue createStringValue()
      {
         throw new UnsupportedOperationException();
      }

      /**
       * One cache entry: the field value, the handle that encoded it, and the long that handle
       * held then. The long is kept separately because the handle is later reused for other
       * values.
       */
      private static class MRUHandle extends StringHandle
      {
         public MRUHandle(FieldValue fieldValue, StringHandle handle)
         {
            init(fieldValue, handle);
         }

         public void init(FieldValue fieldValue, StringHandle handle)
         {
            m_fieldValue = fieldValue;
            m_handle = handle;
            // The long is read now, because the handle's own long changes when it encodes the next
            // value.
            m_longHandle = handle.getHandle();
         }

         public ValueHandle setValue(Object fieldValue)
         {
            assert(fieldValue instanceof FieldValue);
            if (((FieldValue)fieldValue).compare(m_fieldValue, m_group) == 0)
            {
               // Puts the saved long back so that the returned handle describes this value again.
               m_handle.updateHandle(m_longHandle);
               return m_handle;
            }
            return null;
         }         

         public StringHandle setHandle(long lHandle)
         {
            throw new UnsupportedOperationException();
         }

         public FieldValue getFieldValue()
         {
            throw new UnsupportedOperationException();
         }

         public int compareTo(StringHandle other)
         {
            throw new UnsupportedOperationException();
         }

         protected StringValue createStringValue()
         {
            throw new UnsupportedOperationException();
         }

         private FieldValue m_fieldValue;
         private StringHandle m_handle;
         private long m_longHandle;
      }

      private final int m_maxSize;
      private LinkedList m_cache = new LinkedList();
   }

   /**
    * Stateless kind for null values. Its long is always s_lNull, so cloning returns the same
    * instance.
    */
   private static class NullHandle extends StringHandle
   {
      public ValueHandle setValue(Object fieldValue)
      {
         assert(fieldValue instanceof FieldValue);
         return ((FieldValue)fieldValue).isNull() ? this : null;
      }

      protected Object clone()
      {
         return this;
      }

      public long getHandle()
      {
         return StringHandle.s_lNull;
      }

      public StringHandle setHandle(long lHandle)
      {
         return lHandle == StringHandle.s_lNull ? this : null;
      }

      public FieldValue getFieldValue()
      {
         return StringValue.createNullFieldValue();
      }

      public int compareTo(StringHandle other)
      {
         return getHandle() == other.getHandle() ? 0 : -1;
      }

      protected StringValue createStringValue()
      {
         return new StringValue();
      }
   }

   private static class EmptyHandle extends StringHandle
   {
      public ValueHandle setValue(Object fieldValue)
      {
         assert(fieldValue instanceof FieldValue);
         CharBuffer cb = ((FieldValue)fieldValue).getCharBuffer();
         // A value with no character buffer, or one of length zero, counts as empty.
         return (cb == null || cb.length() == 0) ? this : null;
      }

      protected Object clone()
      {
         return this;
      }

      public long getHandle()
      {
         return StringHandle.s_lEmpty;
      }

      public StringHandle setHandle(long lHandle)
      {
         return lHandle == StringHandle.s_lEmpty ? this : null;
      }

      public FieldValue getFieldValue()
      {
         return CacheValue.createCacheValue("");
      }

      public int compareTo(StringHandle other)
      {
         // Empty sorts above null and below every other kind.
         return getHandle() == other.getHandle() ? 0 : other.getHandle() == StringHandle.s_lNull ? 1 : -1;
      }

      protected StringValue createStringValue()
      {
         return new StringValue(m_group, new CharBuffer());
      }
   }

   // Special long handles
   //
   // This class and its subclasses assist in bit manipulation techniques
   // to store String values in a long value. A String value of zero length or
   // a String value that is null is not stored in a long value. Instead it is
   // handled by the s_lEmpty and s_lNull values above.

   private abstract static class SpecialHandle extends StringHandle
   {
      /**
       * Worked example for Table0Handle: special bits 0b1000 in 4 bits give m_iBitShift 60 and an
       * m_lBaseHandle with only bit 63 set. With 4 bits per character, m_iMaxNumChars is 15, the
       * first character sits at bits 56 to 59 (m_iStartShift 56) and m_lBitMask is 0xF.
       */
      private SpecialHandle(long lSpecialBits, int iSpecialBitSize, int iNumBitsPerChar)
      {
         m_lSpecialBits = lSpecialBits;
         m_iSpecialBitSize = iSpecialBitSize;

         m_iBitShift = 64 - iSpecialBitSize;
         m_lBaseHandle = lSpecialBits << m_iBitShift;
         m_lBaseHandleMask = ~m_lBaseHandle;

         m_iNumBitsPerChar = iNumBitsPerChar;
         m_iMaxNumChars = m_iBitShift/m_iNumBitsPerChar;
         m_iStartShift = m_iBitShift - m_iNumBitsPerChar;
         m_lBitMask = (1 << iNumBitsPerChar) - 1;

      }

      /**
       * Each kind claims only longs whose top m_iBitShift bits equal its own prefix, so the kinds
       * do not decode each other's longs.
       */
      private boolean isRightTypeOfHandle(long lHandle)
      {
         // make sure that the handle is negative
         // and has the same special bits as this implementation
         return lHandle < (long)0 && (lHandle >>> m_iBitShift) == m_lSpecialBits;
      }

      /**
       * Packs characters from the most significant end downward, m_iNumBitsPerChar apart. Unused
       * low slots stay zero, which marks the end. It returns null and leaves the long unchanged
       * when the string is too long or a character has no code, so another kind can be tried.
       * Example: Table0Handle with "12" stores codes 2 and 3 at shifts 56 and 52.
       */
      public ValueHandle setValue(Object fieldValue)
      {
         assert(fieldValue instanceof FieldValue);
         FieldValue fv = (FieldValue)fieldValue;
         assert(fv.isString());
         assert(!fv.isNull());
         assert(fv.getString().length() > 0);

         CharBuffer cb = fv.getCharBuffer();

         int iCharBits;
         int iLength = cb.length();
         if (iLength <= m_iMaxNumChars)
         {
            int iShift = m_iStartShift;
            long lHandle = m_lBaseHandle;
            for (int iIndex = 0; iIndex < iLength; iIndex++)
            {
               iCharBits = getCharBits(cb.getChar(iIndex));
               if (iCharBits < 0)
               {
                  return null;
               }
               lHandle |= ((long)(iCharBits) << iShift);
               iShift -= m_iNumBitsPerChar;
            }
            this.updateHandle(lHandle);
            return this;
         }
         return null;
      }

      protected abstract int getCharBits(char c);

      protected abstract char getChar(int iCharBits);

      /**
       * Reads codes from m_iStartShift downward until it finds a zero code or has read
       * m_iMaxNumChars characters, and maps each code back with getChar.
       */
      protected StringValue createStringValue()
      {
         CharBuffer cb = new CharBuffer(m_iMaxNumChars);
         StringValue stringValue = new StringValue(m_group, cb);

         int iShift = m_iStartShift;
         char c;
         int iCharBits;

         long lHandle = getHandle();
         for (int iIndex = 0; iIndex < m_iMaxNumChars; iIndex++)
         {
            iCharBits = (int)((lHandle >> iShift) & m_lBitMask);
            if (iCharBits == 0)
            {
               return stringValue;
            }
            c = getChar(iCharBits);
            cb.append(c);
            iShift -= m_iNumBitsPerChar;
         }
         return stringValue;
      }

      public StringHandle setHandle(long lHandle)
      {
         if (isRightTypeOfHandle(lHandle))
         {
            updateHandle(lHandle);
            return this;
         }
         return null;
      }

      /**
       * Clears the prefix bits, bit 63 among them, so only the packed characters remain and the
       * value is non-negative.
       */
      private long getMaskedHandle(long lHandle)
      {
         return lHandle & m_lBaseHandleMask;
      }

      /**
       * For two longs of the same kind, the masked values are compared as numbers. Because the
       * first character sits in the highest bits and zeros follow the end, this orders strings by
       * character code, and a prefix sorts before the longer string. Longs of other kinds fall
       * back to comparing the decoded strings.
       */
      public int compareTo(StringHandle other)
      {
         if (getHandle() == other.getHandle())
         {
            return 0;
         }

         if (other.getHandle() == StringHandle.s_lNull
         ||  other.getHandle() == StringHandle.s_lEmpty)
         {
            return 1;
         }

         if (isRightTypeOfHandle(other.getHandle()))
         {
            return getMaskedHandle(getHandle()) < getMaskedHandle(other.getHandle()) ? -1 : 1;
         }

         return getStringValue().compareTo(other.getStringValue());
      }

      public String toString()
      {
        final IndirectValue<String> result = new IndirectValue<String>(super.toString());
         
        assert new Debug.AssertBlock(){
           protected void run() {
              result.set(result.get() + "\n"
              + "      m_lBaseHandle:" + m_lBaseHandle + " " + Long.toBinaryString(m_lBaseHandle) + "\n"
              + "      m_lBaseHandleMask:" + m_lBaseHandleMask + " " + Long.toBinaryString(m_lBaseHandleMask) + "\n"
              + "      m_lSpecialBits:" + m_lSpecialBits + " " + Long.toBinaryString(m_lSpecialBits) + "\n"
              + "      m_lSpecialBitMask:" + m_lBitMask + " " + Long.toBinaryString(m_lBitMask) + "\n"
              + "      m_iSpecialBitSize:" + m_iSpecialBitSize + "\n"
              + "      m_iBitShift:" + m_iBitShift + "\n"
              + "      m_iMaxNumChars:" + m_iMaxNumChars + "\n"
               + "      m_iNumBitsPerChar:" + m_iNumBitsPerChar + "\n"
               + "      m_iStartShift:" + m_iStartShift + "\n"
               + "      m_iBitShift:" + m_iBitShift);
           }
        }.result();
        
        return result.get();
      }

      protected final long m_lBaseHandle;
      protected final long m_lBaseHandleMask;
      private final long m_lSpecialBits;
      private final int m_iSpecialBitSize;
      private final int m_iBitShift;
      private final int m_iMaxNumChars;
      private final int m_iNumBitsPerChar;
      private final int m_iStartShift;
      protected final int m_lBitMask;
   }

   // Each character is stored as its index in the table plus one,
   // so that zero bits mark the end of the string.

   private static abstract class TableHandle extends SpecialHandle
   {
      /**
       * Returns the smallest bit count whose range covers the table plus the zero end marker.
       * Example: 15 characters plus 1 make 16 choices; the loop goes 2, 4, 8, 16 and returns 4
       * bits.
       */
      private static int getNumBitsPerIndex(int iTableLength)
      {
         iTableLength++; // make room for the empty character
         int iNumBits = 1;
         int iNumChoices = 2;
         while (iNumChoices < iTableLength)
         {
            iNumChoices <<= 1;
            iNumBits++;
         }
         return iNumBits;
      }

      private TableHandle(int iIndex)
      {
         // The prefix is a 1 followed by the 3-bit table index, in the top 4 bits.
         super(8 | iIndex, 4, getNumBitsPerIndex(s_cTables[iIndex].length));
         m_cCharTable = s_cTables[iIndex];
      }

      /**
       * Linear search. A character outside the table gives -1, which makes setValue reject the
       * string.
       */
      protected int getCharBits(char c)
      {
         for (int iIndex = 0; iIndex < m_cCharTable.length; iIndex++)
         {
            if (m_cCharTable[iIndex] == c)
            {
               return iIndex + 1;
            }
         }
         return -1;
      }

      protected char getChar(int iCharBits)
      {
         return m_cCharTable[iCharBits - 1];
      }

      private static final char[][] s_cTables =
      {
         { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '(', ')', ' ', '.' },
      };

      private final char[] m_cCharTable;
   }

   private static class Table0Handle extends TableHandle
   {
      private Table0Handle()
      {
         super(0);
      }
   }

   // Special long handles
   //
   // The handle has a 2 bit prefix to indicate it is a *Handle object
   // followed by a 6 bit value indicating the number of bits per character
   // followed by the encoded string characters.
   //
   // This class and its subclasses assist in bit manipulation techniques
   // to store String values in a long value. A String value of zero length or
   // a String value that is null is not stored in a long value. Instead it is
   // handled by the s_lEmpty and s_lNull values above.

   private static abstract class BitHandle extends SpecialHandle
   {
      private BitHandle(int iBitSize)
      {
         this(iBitSize, 0);
      }

      private BitHandle(int iBitSize, int iOffset)
      {
         // The prefix is 0b11 followed by the 6-bit width in the top 8 bits, so each width claims
         // only its own longs. For Bit7Handle the prefix is 0xC7, which leaves 56 bits: 8
         // characters of 7 bits, the first at shift 49.
         super((0x3 << 6) | iBitSize, 8, iBitSize);
         m_iOffset = iOffset;
      }

      protected int getCharBits(char c)
      {
         // char arithmetic is unsigned, so a character below the offset wraps to a large value and
         // fails the range check. For Bit6Handle, 'A' (65) becomes code 1, while ' ' (32) becomes
         // 65504 and is rejected.
         c -= m_iOffset;
         return c >= (char)0 && c <= m_lBitMask ? c : -1;
      }

      protected char getChar(int iCharBits)
      {
         return (char)(iCharBits + m_iOffset);
      }

      private final int m_iOffset;
   }

   private static class Bit6Handle extends BitHandle // Ascii
   {
      private Bit6Handle()
      {
         super(6, 64);
      }
   }

   private static class Bit7Handle extends BitHandle // Ascii
   {
      private Bit7Handle()
      {
         super(7);
      }
   }

   private static class Bit8Handle extends BitHandle
   {
      private Bit8Handle()
      {
         super(8);
      }
   }

   private static class Bit9Handle extends BitHandle
   {
      private Bit9Handle()
      {
         super(9);
      }
   }

   private static class Bit11Handle extends BitHandle
   {
      private Bit11Handle()
      {
         super(11);
      }
   }

   private static class Bit14Handle extends BitHandle
   {
      private Bit14Handle()
      {
         super(14);
      }
   }

   private static class Bit16Handle extends BitHandle // Unicode
   {
      private Bit16Handle()
      {
         super(16);
      }
   }

   /**
    * Owns one fresh prototype per kind, built by getStringHandleArray, and converts between field
    * values, longs and handles.
    */
   public static class Collection extends ValueHandle.Collection
   {
      public StringHandle getStringHandle(final FieldValue fieldValue)
      {
         // The handle returned by getValueHandle is recorded in the MRU cache with its value, so
         // the cache's setValue can answer a repeat of that value. The assert checks by identity
         // that the handle belongs to this collection.
         final StringHandle handle = (StringHandle)getValueHandle(fieldValue);

         if (getMRUCache() != null)
         {
            assert visit(new Visitor() {
               public ValueHandle visit(ValueHandle valueHandle)
               {
                  return handle == valueHandle ? handle : null;
               }
            }) != null : "handle is not a member of this collection: " + handle;

            getMRUCache().putHandle(handle, fieldValue);
         }

         return handle;
      }

      public StringHandle getStringHandle(long lHandle)
      {

         StringHandle handle;
         int iIndex;

         // first check to see if the MRU handle "knows" what kind of long it is
         if (m_mruHandleType != null)
         {
            if ((handle = m_mruHandleType.setHandle(lHandle)) != null)
            {
               return handle;
            }
         }

         // find which StringHandle class handles this long value
         boolean bBuiltIn = isBuiltinHandle(lHandle);
         // Negative longs are looked up from index 0, and others from getBuiltInHandleCount().
         // Only a match on a negative long is remembered; any other match clears m_mruHandleType.
         int iStart = bBuiltIn ? 0 : getBuiltInHandleCount();
         for (iIndex = iStart; iIndex < m_handles.length; iIndex++)
         {
            if ((handle = ((StringHandle)m_handles[iIndex]).setHandle(lHandle)) != null)
            {
               m_mruHandleType = bBuiltIn ? handle : null;
               return handle;
            }
         }

         assert(false):"This should never happen.";

         return null;
      }

      public Collection(final Group group, ValueHandle[] builtInHandles, boolean bUseMRUCache)
      {
         super(getStringHandleArray(bUseMRUCache), builtInHandles);
         // Depends on the MRU cache sitting at index s_MRUCacheIndex in the array built by
         // getStringHandleArray.
         m_MRUCache = bUseMRUCache ? (MRUCache)m_handles[s_MRUCacheIndex] : null;

         // The visitor passes the group to each handle it is given and returns null, so the visit
         // never stops early.
         this.visit(new Visitor() {
            public ValueHandle visit(ValueHandle valueHandle)
            {
               ((StringHandle)valueHandle).setGroup(group);
               return null;
            }
         });
      }

      /**
       * Builds new instances on every call so that collections never share mutable handles.
       * Without the cache the array is one shorter, and each kind after index 2 moves down by one.
       */
      private static StringHandle[] getStringHandleArray(boolean bInclude)
      {
         StringHandle[] all =
         {
            new NullHandle(),
            new EmptyHandle(),
            new MRUCache(s_MRUCacheSize),
            new Table0Handle(),
            new Bit6Handle(),
            new Bit7Handle(),
            new Bit8Handle(),
            new Bit9Handle(),
            new Bit11Handle(),
            new Bit14Handle(),
            new Bit16Handle()
         };

         StringHandle[] rc = new StringHandle[bInclude ? all.length : all.length - 1];
         int iRC = 0;
         for (int iIndex = 0; iIndex < all.length; iIndex++)
         {
            if (bInclude || iIndex != s_MRUCacheIndex)
            { // skip the MRUCache
               rc[iRC++] = all[iIndex];
            }
         }

         return rc;
      }

      private MRUCache getMRUCache()
      {
         return m_MRUCache;
      }

      /**
       * NullHandle, EmptyHandle and every SpecialHandle use longs with bit 63 set, while
       * StringBufferHandle longs are non-negative.
       */
      private static boolean isBuiltinHandle(long lHandle)
      {
         return lHandle < (long)0x0;
      }

      /**
       * Exposes the private MRU cache, its front entry and its size limit to outside callers.
       */
      public class TestAPI
      {
         public StringHandle getMRUCache()
         {
            return Collection.this.getMRUCache();
         }

         public StringHandle getMRUHandle()
         {
            return Collection.this.getMRUCache().getFirstHandle();
         }
         
         public int getMRUCacheMaxSize()
         {
            return Collection.s_MRUCacheSize;
         }
      }

      public TestAPI getTestAPI()
      {
         return new TestAPI();
      }

      private final static int s_MRUCacheIndex = 2;
      private final static int s_MRUCacheSize = 5;
      private final MRUCache m_MRUCache;
      /**
       * The kind that last decoded a negative long, consulted first by getStringHandle(long).
       */
      private StringHandle m_mruHandleType;
   }
}
