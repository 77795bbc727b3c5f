package com.f1j.ss;

import com.f1j.util.IndexObj;

/**
 * An EXTERNSHEET record of a pre-BIFF8 file: which book and sheet a reference in the sheet being
 * read points to, and the external names read for it. The reader fills in m_nSupBook and
 * m_nSupSheet once the book is matched.
 */
public class OldExternSheet extends IndexObj
{
   /**
    * The type byte of the record: 0 same sheet, 1 an encoded external name, 2 to 4 a sheet of
    * this book, 0x3a an add-in library.
    */
   public short m_eType;
   public String m_bookName;
   public String m_sheetName;
   public int m_nSupBook;
   public int m_nSupSheet;
   /**
    * Index in the shared supbook of each external name read for this sheet.
    */
   public short[] m_extNameIndex = new short[4];
   public int m_nExtNames;

   public OldExternSheet()
   {
   }

   /**
    * Splits the record's name. An external name of the form [book]sheet gives both parts; one
    * without brackets names only the book. For the types that point into this book the whole
    * name is the sheet name.
    */
   public void setWholeName(String name, short eType)
   {
      m_eType = eType;
      m_bookName = null;
      m_sheetName = null;
      switch (eType)
      {
      case 0:
      case 0x3a:
         break;
      case 2:
      case 3:
      case 4:
         m_sheetName = name;
         break;
      default:
         int close = name.indexOf(']');
         if (close < 0)
         {
            m_bookName = name;
         }
         else
         {
            int open = name.startsWith("[") ? 1 : 0;
            m_bookName = name.substring(open, close);
            if (close + 1 < name.length())
               m_sheetName = name.substring(close + 1);
         }
         break;
      }
   }

   /**
    * Makes room for one more external name; the caller stores its index at m_nExtNames - 1.
    */
   public void newExtName()
   {
      if (m_nExtNames == m_extNameIndex.length)
      {
         short[] grown = new short[m_extNameIndex.length * 2];
         System.arraycopy(m_extNameIndex, 0, grown, 0, m_nExtNames);
         m_extNameIndex = grown;
      }
      m_nExtNames++;
   }
}
