package com.f1j.ss;

import com.f1j.io.ARL;
import com.f1j.util.CharBuffer;
import com.f1j.util.WeightTable;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

/**
 * Static sheet helpers: range checks for rows, columns and API codes, and the A1 formatting of
 * cell and area references. Rows run from 0 to kMaxRow and columns from 0 to kMaxCol.
 */
public class Helpers extends com.f1j.util.Helpers implements FormControlTypes
{
   public static final int kMaxRow = 1073741823;
   public static final int kMaxCol = 32767;
   public static final int kMaxOutlineLevel = 7;

   /**
    * Orders sheets by their position in the book.
    */
   private static final Comparator<SheetImpl> s_sheetIndexComparator = new Comparator<SheetImpl>()
   {
      public int compare(SheetImpl a, SheetImpl b)
      {
         return a.getSheetNumber() - b.getSheetNumber();
      }
   };

   public static Comparator<SheetImpl> getSheetIndexComparator()
   {
      return s_sheetIndexComparator;
   }

   // ****************************************************************************
   // Check methods
   // ****************************************************************************

   public static void checkRow(int row) throws InvalidArgumentException
   {
      if (row < 0 || row > kMaxRow)
         throw new InvalidArgumentException(InvalidArgumentException.eArgumentOutOfBounds);
   }

   public static void checkCol(int col) throws InvalidArgumentException
   {
      if (col < 0 || col > kMaxCol)
         throw new InvalidArgumentException(InvalidArgumentException.eArgumentOutOfBounds);
   }

   /**
    * Both rows must be valid and row1 may not follow row2.
    */
   public static void checkRows(int row1, int row2) throws InvalidArgumentException
   {
      checkRow(row1);
      checkRow(row2);
      if (row1 > row2)
         throw new InvalidArgumentException(InvalidArgumentException.eIllegalRange);
   }

   public static void checkCols(int col1, int col2) throws InvalidArgumentException
   {
      checkCol(col1);
      checkCol(col2);
      if (col1 > col2)
         throw new InvalidArgumentException(InvalidArgumentException.eIllegalRange);
   }

   public static void checkRowAndCol(int row, int col) throws InvalidArgumentException
   {
      checkRow(row);
      checkCol(col);
   }

   public static void checkRowsAndCols(int row1, int col1, int row2, int col2) throws InvalidArgumentException
   {
      checkRows(row1, row2);
      checkCols(col1, col2);
   }

   /**
    * Shift types run from 1 to 4: columns (1, 4) or rows (2, 3). Callers mask off any flag bits
    * first.
    */
   public static void checkShiftType(short shiftType) throws InvalidArgumentException
   {
      if (shiftType < 1 || shiftType > 4)
         throw new InvalidArgumentException(InvalidArgumentException.eArgumentOutOfBounds);
   }

   /**
    * 0 is off, 1 on and 2 automatic.
    */
   public static void checkOffOnAuto(short mode) throws InvalidArgumentException
   {
      if (mode < 0 || mode > 2)
         throw new InvalidArgumentException(InvalidArgumentException.eArgumentOutOfBounds);
   }

   /**
    * Outline levels run from 0 to 7; the collapsed state takes any value.
    */
   public static void checkOutlineLevel(int level, boolean collapsed) throws InvalidArgumentException
   {
      if (level < 0 || level > kMaxOutlineLevel)
         throw new InvalidArgumentException(InvalidArgumentException.eArgumentOutOfBounds);
   }

   // ****************************************************************************
   // Type code helpers
   // ****************************************************************************

   /**
    * -1 gives null. A code that is no form control type throws.
    */
   public static EFormControl getEFormControl(short nType) throws InvalidArgumentException
   {
      switch (nType)
      {
      case -1: return null;
      case 5:  return eControlChart;
      case 7:  return eControlButton;
      case 18: return eControlListBox;
      case 20: return eControlComboBox;
      case 0x7fff: return eControlFieldButton;
      }
      throw new InvalidArgumentException();
   }

   // ****************************************************************************
   // CopyInfo Helpers
   // ****************************************************************************

   /**
    * Copy info for copying drawing objects from one sheet to another: the sheets, their books and
    * their drawings are paired with their destinations.
    */
   public static com.f1j.util.CopyInfo getCopyInfoForDrawing(SheetImpl src, SheetImpl dst)
   {
      CopyInfo copyInfo = (src.m_book == dst.m_book) ? new CopyInfo() : new CopyInfo(dst.m_book, src.m_book);
      src.setDstCopy(dst, copyInfo);
      com.f1j.drawing.Helpers.initCopyInfo(copyInfo, src.getDrawingImpl(), dst.getDrawingImpl());
      return copyInfo;
   }

   // ****************************************************************************
   // File helpers
   // ****************************************************************************

   /**
    * Locates a file named in the book. An absolute path stands as it is; a relative one is taken
    * from the folder of the book's working file, when the book has one.
    */
   public static ARL processFilePath(BookImpl book, String path) throws IOException
   {
      File file = new File(path);
      ARL base = book.getWorkingFile();
      if (file.isAbsolute() || base == null)
         return ARL.getARL(file);
      return base.resolve(ARL.getARL(path.replace(File.separatorChar, '/')));
   }

   // ****************************************************************************
   // Reference formatting
   // ****************************************************************************

   /**
    * Appends the column letters: 0 is A, 25 is Z, 26 is AA.
    */
   public static void formatColNr(int col, CharBuffer buf)
   {
      int start = buf.length();
      col++;
      do
      {
         col--;
         buf.append((char) ('A' + col % 26));
         col /= 26;
      }
      while (col > 0);
      // The letters were appended lowest first.
      for (int i = start, j = buf.length() - 1; i < j; i++, j--)
      {
         char ch = buf.charAt(i);
         buf.setCharAt(i, buf.charAt(j));
         buf.setCharAt(j, ch);
      }
   }

   /**
    * Appends the 1-based row number.
    */
   public static void formatRowNr(int row, CharBuffer buf)
   {
      buf.append(row + 1);
   }

   /**
    * Appends a cell reference in A1 style, with a '$' before each absolute part.
    */
   public static void formatRCNr(int row, int col, boolean bRowAbs, boolean bColAbs, CharBuffer buf)
   {
      if (bColAbs)
         buf.append('$');
      formatColNr(col, buf);
      if (bRowAbs)
         buf.append('$');
      formatRowNr(row, buf);
   }

   /**
    * Appends an area reference. A single cell is written as one cell. With bCollapse, an area over
    * whole columns is written as columns only (A:B) and one over whole rows as rows only (1:2).
    */
   public static void formatArea(int row1, int col1, int row2, int col2, boolean bRow1Abs, boolean bCol1Abs,
         boolean bRow2Abs, boolean bCol2Abs, boolean bCollapse, CharBuffer buf)
   {
      if (bCollapse && row1 == 0 && row2 == kMaxRow)
      {
         if (bCol1Abs)
            buf.append('$');
         formatColNr(col1, buf);
         buf.append(':');
         if (bCol2Abs)
            buf.append('$');
         formatColNr(col2, buf);
      }
      else if (bCollapse && col1 == 0 && col2 == kMaxCol)
      {
         if (bRow1Abs)
            buf.append('$');
         formatRowNr(row1, buf);
         buf.append(':');
         if (bRow2Abs)
            buf.append('$');
         formatRowNr(row2, buf);
      }
      else
      {
         formatRCNr(row1, col1, bRow1Abs, bCol1Abs, buf);
         if (row1 != row2 || col1 != col2 || bRow1Abs != bRow2Abs || bCol1Abs != bCol2Abs)
         {
            buf.append(':');
            formatRCNr(row2, col2, bRow2Abs, bCol2Abs, buf);
         }
      }
   }

   /**
    * As above, with the sheet name and '!' in front. The name is quoted when it needs quotes.
    */
   public static void formatArea(SheetImpl sheet, int row1, int col1, int row2, int col2, boolean bRow1Abs,
         boolean bCol1Abs, boolean bRow2Abs, boolean bCol2Abs, boolean bCollapse, CharBuffer buf)
   {
      String name = sheet.getName();
      WeightTable weightTable = WeightTable.getWeightTable(sheet.m_book.getGroup());
      boolean quoted = weightTable.needsQuotes(name, true);
      if (quoted)
         buf.append('\'');
      buf.concat3dPart(weightTable, name, quoted);
      if (quoted)
         buf.append('\'');
      buf.append('!');
      formatArea(row1, col1, row2, col2, bRow1Abs, bCol1Abs, bRow2Abs, bCol2Abs, bCollapse, buf);
   }
}
