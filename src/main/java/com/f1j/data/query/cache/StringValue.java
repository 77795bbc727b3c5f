/*
 * Holds a possibly null string as a slice of a CharBuffer, together with a group and a comparator,
 * and converts it to a FieldValue. A null buffer means a null value, and a negative length means
 * the slice runs to the buffer's current length. compareTo puts null first and otherwise asks the
 * comparator. The default comparator is a fast character comparison; the locale comparator also
 * passes the group.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.data.query.CacheValue;
import com.f1j.data.query.FieldValue;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;

import java.util.Comparator;

class StringValue
{
   public StringValue()
   {
      this(null);
   }

   public StringValue(Group group)
   {
      this(group, null, 0, 0);
   }

   public StringValue(Group group, CharBuffer cb)
   {
      this(group, cb, 0, -1);
   }

   public StringValue(Group group, FieldValue fieldValue)
   {
      // A null field value becomes a null buffer of length 0; any other value uses its whole
      // buffer, with length -1.
      this(group, fieldValue.isNull() ? null : fieldValue.getCharBuffer(), 0, fieldValue.isNull() ? 0 : -1);
   }

   public StringValue(Group group, CharBuffer cb, int iOffset, int iLength)
   {
      this(group, cb, iOffset, iLength, null);
   }

   public StringValue(Group group, CharBuffer cb, int iOffset, int iLength, Comparator<Object> comparator)
   {
      m_group = group;
      m_cb = cb;
      m_iOffset = iOffset;
      m_iLength = iLength;
      if (comparator == null)
      {
         comparator = s_comparatorFast;
      }
      m_comparator = comparator;
   }

   private int length()
   {
      // For a negative m_iLength the buffer's full length is used without subtracting the offset;
      // every constructor that passes -1 also passes offset 0.
      return m_iLength < 0 ? m_cb.length() : m_iLength;
   }

   /**
    * Same buffer, offset and length give 0 without comparing characters; this includes two null
    * values built the same way. The comparator's result is reduced to -1, 0 or 1.
    */
   public int compareTo(StringValue other)
   {
      if (this.m_cb == other.m_cb &&
          this.m_iOffset == other.m_iOffset &&
          this.m_iLength == other.m_iLength)
      {
         return 0;
      }

      if (this.m_cb == null)
      {
         return -1;
      }

      if (other.m_cb == null)
      {
         return 1;
      }

      final int iResult = m_comparator.compare(this, other);

      if (iResult < 0)
      {
         return -1;
      }
      else if (iResult > 0)
      {
         return 1;
      }

      return 0;
   }

   public String getString()
   {
      return m_cb == null ? null : m_cb.toString(m_iOffset, length());
   }

   private CharBuffer createCharBuffer()
   {
      return new CharBuffer(m_cb, m_iOffset, length());
   }

   public void appendTo(CharBuffer cb)
   {
      assert(cb != null);
      cb.append(m_cb, m_iOffset, length(), 32768);
   }

   /**
    * A slice covering the whole buffer is passed on directly, while any other slice is first
    * copied into a new CharBuffer.
    */
   public FieldValue createFieldValue()
   {
      if (m_cb == null)
      {
         return createNullFieldValue();
      }
      if (length() == 0)
      {
         return CacheValue.createCacheValue("");
      }
      if (m_iOffset == 0 && m_iLength < 0)
      {
         return CacheValue.createCacheValue(m_cb);
      }
      return CacheValue.createCacheValue(createCharBuffer());
   }

   public static FieldValue createNullFieldValue()
   {
      return CacheValue.createCacheValue();
   }

   public String toString()
   {
      final IndirectValue<String> result = new IndirectValue<String>(super.toString());
      
      assert new Debug.AssertBlock(){
         protected void run() {
            result.set(result.get() + '\n'
                  + "      m_cb:" + m_cb + '\n'
                  + "      m_iOffset:" + m_iOffset + '\n'
                  + "      m_iLength:" + m_iLength + '\n'
                  + "      getString():" + getString());
         }
      }.result();
      
      return result.get();
   }

   private static class LocaleComparator implements Comparator<Object>
   {
      public int compare(Object object1, Object object2)
      {
         assert(object1 instanceof StringValue);
         assert(object2 instanceof StringValue);
         StringValue stringValue1 = (StringValue)object1;
         StringValue stringValue2 = (StringValue)object2;
         return stringValue1.m_cb.compare(stringValue1.m_group, stringValue1.m_iOffset, stringValue1.length(),
                                          stringValue2.m_cb, stringValue2.m_iOffset, stringValue2.length(),
                                          false);
      }
   }

   private static class FastComparator implements Comparator<Object>
   {
      public int compare(Object object1, Object object2)
      {
         assert(object1 instanceof StringValue);
         assert(object2 instanceof StringValue);
         StringValue stringValue1 = (StringValue)object1;
         StringValue stringValue2 = (StringValue)object2;
         return stringValue1.m_cb.fastCompare(stringValue1.m_iOffset, stringValue1.length(),
                                              stringValue2.m_cb, stringValue2.m_iOffset, stringValue2.length());
      }
   }

   /**
    * Shared instances without state; the fast one is used whenever the constructor receives a null
    * comparator.
    */
   public final static Comparator<Object> s_comparatorLocale = new LocaleComparator();
   public final static Comparator<Object> s_comparatorFast = new FastComparator();

   private final Group m_group;
   private final CharBuffer m_cb;
   private final int m_iOffset;
   private final int m_iLength;
   private final Comparator<Object> m_comparator;
}
