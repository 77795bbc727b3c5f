package com.f1j.ss;

import com.f1j.util.StringParser;

/**
 * Reads a reference written as text, as INDIRECT takes it: an optional [book] and sheet prefix
 * ending in '!', then a cell, an area or a defined name. The sheet may be quoted, with a doubled
 * quote standing for one. Only the book of the calling sheet can be named.
 */
public class ReferenceParser
{
   /**
    * The book named in the prefix, or null when there was none.
    */
   public BookImpl m_book;
   /**
    * The first and last sheet of the prefix, or null when it named none.
    */
   public SheetImpl m_sheet1;
   public SheetImpl m_sheet2;
   /**
    * The name read, or null when the text held a cell or area.
    */
   public DefinedName m_definedName;
   /**
    * The cell or area read.
    */
   public final TArea m_range = new TArea();
   public final AreaParser m_rangeParser = new AreaParser();

   public ReferenceParser()
   {
   }

   public void clear()
   {
      m_book = null;
      m_sheet1 = null;
      m_sheet2 = null;
      m_definedName = null;
      m_range.set(0, 0, 0, 0);
   }

   /**
    * Reads a reference from the parser's position, relative to sheet. On success the parser stands
    * after the reference; on failure it is back where it started.
    *
    * @param bNormalize whether the corners of an area are put in order
    */
   public boolean getReference(StringParser parser, SheetImpl sheet, boolean bNormalize)
   {
      clear();
      int start = parser.m_nNext;
      parser.clipWhiteSpace();
      if (!getPrefix(parser, sheet) || !getTarget(parser, sheet, bNormalize))
      {
         clear();
         parser.m_nNext = start;
         return false;
      }
      return true;
   }

   /**
    * Reads "[book]sheet1:sheet2!" when the text has a '!' outside quotes. Without one there is no
    * prefix and nothing is read.
    */
   private boolean getPrefix(StringParser parser, SheetImpl sheet)
   {
      int end = findBang(parser);
      if (end < 0)
         return true;

      StringBuilder name = new StringBuilder();
      int i = parser.m_nNext;
      boolean bQuoted = parser.getChar(i) == '\'';
      if (bQuoted)
         i++;
      for (; i < end; i++)
      {
         char ch = parser.getChar(i);
         if (bQuoted && ch == '\'')
         {
            if (parser.getChar(i + 1) == '\'')
               i++;
            else
               continue;
         }
         name.append(ch);
      }
      parser.m_nNext = end + 1;

      String prefix = name.toString();
      BookImpl book = sheet.m_book;
      if (prefix.startsWith("["))
      {
         int close = prefix.indexOf(']');
         if (close < 0)
            return false;
         String bookName = prefix.substring(1, close);
         if (!bookName.equalsIgnoreCase(book.getName()) && !bookName.equalsIgnoreCase(book.getRealName()))
            return false;
         m_book = book;
         prefix = prefix.substring(close + 1);
      }
      if (prefix.length() == 0)
         return m_book != null;

      int colon = prefix.indexOf(':');
      m_sheet1 = book.findSheet(colon < 0 ? prefix : prefix.substring(0, colon));
      m_sheet2 = colon < 0 ? m_sheet1 : book.findSheet(prefix.substring(colon + 1));
      return m_sheet1 != null && m_sheet2 != null;
   }

   /**
    * The position of the '!' that ends a prefix, or -1.
    */
   private static int findBang(StringParser parser)
   {
      boolean bQuoted = false;
      for (int i = parser.m_nNext; i < parser.m_nLength; i++)
      {
         char ch = parser.getChar(i);
         if (ch == '\'')
            bQuoted = !bQuoted;
         else if (ch == '!' && !bQuoted)
            return i;
      }
      return -1;
   }

   /**
    * A cell or area first; otherwise a defined name, looked up on the prefix's sheet or on the
    * given sheet.
    */
   private boolean getTarget(StringParser parser, SheetImpl sheet, boolean bNormalize)
   {
      if (m_rangeParser.cvtArea(parser, m_range, bNormalize))
         return true;

      int start = parser.m_nNext;
      while (parser.m_nNext < parser.m_nLength && isNameChar(parser.getChar(parser.m_nNext), parser.m_nNext == start))
         parser.m_nNext++;
      if (parser.m_nNext == start)
         return false;

      String name = parser.getString(start, parser.m_nNext - start);
      BookImpl book = m_book != null ? m_book : sheet.m_book;
      m_definedName = book.findDefinedName(name, m_sheet1 != null ? m_sheet1 : sheet);
      return m_definedName != null;
   }

   private static boolean isNameChar(char ch, boolean bFirst)
   {
      return Character.isLetter(ch) || ch == '_' || ch == '\\' || (!bFirst && (Character.isDigit(ch) || ch == '.'));
   }
}
