package com.f1j.ss;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.ss.styles.Format;
import com.f1j.util.FormatBuffer;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the visible sheets of a book as HTML tables, one table for each sheet's used range. Cells
 * show their formatted values; hidden rows and columns are left out, and merged cells span their
 * rows and columns. With flags set, each cell also carries its font style and alignment; with
 * flags 0 only the data is written. The writer is to encode UTF-8, which the head declares.
 */
class HTMLWriter
{
   private int m_nFlags;

   HTMLWriter()
   {
   }

   void setFlags(int flags)
   {
      m_nFlags = flags;
   }

   /**
    * Writes the book and closes the writer.
    */
   void write(BookImpl book, Writer out) throws IOException
   {
      try
      {
         out.write("<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>");
         writeText(out, book.getName());
         out.write("</title>\n</head>\n<body>\n");
         for (int i = 0; i < book.getSheetCount(); i++)
         {
            SheetImpl sheet = book.getSheetImpl(i);
            if (sheet.getHiddenState() == 0)
               writeSheet(sheet, out);
         }
         out.write("</body>\n</html>\n");
      }
      finally
      {
         out.close();
      }
   }

   private void writeSheet(SheetImpl sheet, Writer out) throws IOException
   {
      TArea used = new TArea();
      sheet.getActiveRange(used);
      FormatBuffer text = new FormatBuffer();

      out.write("<table border=\"1\" cellspacing=\"0\">\n<caption>");
      writeText(out, sheet.getName());
      out.write("</caption>\n");
      for (int row = used.getRow1(); row <= used.getRow2(); row++)
      {
         if (sheet.getRowInfo(row).isHidden())
            continue;
         out.write("<tr>");
         for (int col = used.getCol1(); col <= used.getCol2(); col++)
         {
            if (sheet.getColInfo(col).isHidden())
               continue;
            Cell cell = sheet.getCell(row, col);
            TArea merged = null;
            if (cell != null && cell.getFormat().isMergedCell())
            {
               merged = sheet.getMergedCell(row, col);
               // Only the top left cell of a merged range is written; it spans the rest.
               if (merged != null && (merged.getRow1() != row || merged.getCol1() != col))
                  continue;
            }
            out.write("<td");
            if (merged != null)
            {
               if (merged.getNrRows() > 1)
                  out.write(" rowspan=\"" + merged.getNrRows() + "\"");
               if (merged.getNrCols() > 1)
                  out.write(" colspan=\"" + merged.getNrCols() + "\"");
            }
            if (m_nFlags != 0 && cell != null)
               writeStyle(cell, out);
            out.write(">");
            sheet.getFormattedText(row, col, true, text);
            writeText(out, text.toString());
            out.write("</td>");
         }
         out.write("</tr>\n");
      }
      out.write("</table>\n");
   }

   /**
    * The font style and the horizontal alignment of the cell. General alignment puts numbers to
    * the right.
    */
   private static void writeStyle(Cell cell, Writer out) throws IOException
   {
      Format format = cell.getFormat();
      Font font = format.getFont();
      StringBuilder style = new StringBuilder();
      if (font.isBold())
         style.append("font-weight:bold;");
      if (font.isItalic())
         style.append("font-style:italic;");
      if (font.getUnderline() != UnderlineStyle.NONE)
         style.append("text-decoration:underline;");
      switch (format.getHorizontalAlignment())
      {
      case 0:
         if (cell.isNumber())
            style.append("text-align:right;");
         break;
      case 2:
      case 6:
         style.append("text-align:center;");
         break;
      case 3:
         style.append("text-align:right;");
         break;
      case 5:
      case 7:
         style.append("text-align:justify;");
         break;
      default:
         break;
      }
      if (style.length() > 0)
         out.write(" style=\"" + style + "\"");
   }

   private static void writeText(Writer out, String text) throws IOException
   {
      if (text == null)
         return;
      for (int i = 0; i < text.length(); i++)
      {
         char ch = text.charAt(i);
         switch (ch)
         {
         case '<':
            out.write("&lt;");
            break;
         case '>':
            out.write("&gt;");
            break;
         case '&':
            out.write("&amp;");
            break;
         case '"':
            out.write("&quot;");
            break;
         case '\n':
            out.write("<br>");
            break;
         default:
            out.write(ch);
            break;
         }
      }
   }
}
