/*
 * Expands one matrix range of a template sheet into its output sheet and fills the result. build()
 * expands the template's X and Y section trees into ordered lists of leaf sections.
 * clearAndResizeRangeArea() must run next: it locates the matching range in the output sheet,
 * gives each leaf a consecutive destination row or column, clears the old area and shifts the
 * cells beyond it. write() then copies template cells band by band, evaluating the data range
 * callbacks that each copy produces, applies section formats, cell commands and rules, and finally
 * merges cells. Resizing, outlining and page breaks also read the destination offsets.
 */
package com.f1j.ss.matrix;

import com.f1j.data.SharedDataSet;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ss.Anchor;
import com.f1j.ss.AnchorIndex;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CellFormat;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.styles.Format;
import com.f1j.util.CharBuffer;
import com.f1j.util.CopyInfo;
import com.f1j.util.DataConflictException;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.NameSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class MatrixRangeBuilder
{
   /**
    * The range being expanded; it supplies the template bounds, the section trees and the rule
    * collection.
    */
   private final MatrixRangeImpl m_matrixRange;

   private final MatrixSheet m_matrixSheet;

   /**
    * Root builders for the column (X) and row (Y) section trees; a callback with no matching leaf
    * is resolved against these roots.
    */
   private SectionBuilder m_xTree;
   private SectionBuilder m_yTree;

   /**
    * Leaf sections in output order; index i maps to destination column or row (bounds start + i)
    * once clearAndResizeRangeArea has run.
    */
   private ArrayList<SectionBuilder> m_xLeafList;
   private ArrayList<SectionBuilder> m_yLeafList;

   /**
    * Filled only partway through write(), just before the rule builders run; before that the
    * getters return null.
    */
   private Map<SectionImpl, SectionBuilder> m_rowSectionMap;
   private Map<SectionImpl, SectionBuilder> m_colSectionMap;

   private final IntersectionRuleBuilder.Array m_ruleBuilders;

   // indexing for m_mergeKeys is: [y][x]
   private Token.Value[][] m_mergeKeys;

   /**
    * Bounds of the same-named range in the output sheet; set only by clearAndResizeRangeArea, and
    * read by write() and resizeRowsAndColumns.
    */
   private TArea m_dstRangeBounds;

   /**
    * Leaf index bounds of the band currently being copied by copyCellChunks; evaluateCallback uses
    * them to limit its search for proliferated sections.
    */
   private int m_currentYLeafStart;
   private int m_currentYLeafEnd;
   private int m_currentXLeafStart;
   private int m_currentXLeafEnd;

   /**
    * Lazily cached by getDefaultFacet.
    */
   private Facet m_defaultFacet;

   /**
    * Each result callback that evaluateCallback handed to the invoker; duplicates collapse because
    * this is a set.
    */
   private Set<DataRangeCallback> m_processedCallbacks = new HashSet<DataRangeCallback>();

   private final CallbackProliferator m_callbackProliferator;

   /**
    * The two callback iterators are consumed in step as pairs, so they must yield matching entries
    * in the same order.
    */
   MatrixRangeBuilder(MatrixRangeImpl matrixRange, MatrixSheet matrixSheet,
                      Iterator<DataRangeCallback> contextCallbacks, Iterator<DataRangeCallback> resultCallbacks)
   {
      m_matrixRange = matrixRange;
      m_matrixSheet = matrixSheet;
      // The rule builders receive this builder so they can reach the section maps and the sheet
      // while write() runs.
      m_ruleBuilders = matrixRange.getRuleCollection().getBuilderArray(this);

      m_callbackProliferator = new CallbackProliferator(contextCallbacks, resultCallbacks);
   }

   MatrixRangeImpl getMatrixRange()
   {
      return m_matrixRange;
   }

   BookImpl getBook()
   {
      return m_matrixRange.getBook();
   }

   MatrixGroupImpl getMatrixGroup()
   {
      return m_matrixSheet.getMatrixGroup();
   }

   MatrixSheet getMatrixSheet()
   {
      return m_matrixSheet;
   }

   Map<SectionImpl, SectionBuilder> getRowSectionMap()
   {
      return m_rowSectionMap;
   }

   Map<SectionImpl, SectionBuilder> getColSectionMap()
   {
      return m_colSectionMap;
   }

   boolean hidesSectionsWhenNoResults(String queryName)
   {
      return m_matrixSheet.hidesSectionsWhenNoResults(queryName);
   }

   /**
    * Get the <CODE>Facet</CODE> for some name in the <CODE>DataSet</CODE>.
    * <p>
    * @param name The name of a <CODE>DataSet</CODE>.
    * <p>
    * @return The <CODE>Facet</CODE> for the name.
    * @throws MatrixException
    */
   Facet getFacet(String name) throws MatrixException
   {
      return m_matrixSheet.getFacet(name);
   }

   Facet getDefaultFacet() throws MatrixException
   {
      // A missing default data set is not cached, so each later call looks it up again.
      if (m_defaultFacet == null)
      {
         SharedDataSet ds = getMatrixRange().getDefaultDataSet(true);
         if (ds == null)
         {
            return null;
         }
         m_defaultFacet = getFacet(ds.getName());
      }
      return m_defaultFacet;
   }

   void verifySectionExists(NameSpace.Name sectionName) throws MatrixException
   {
      verifySectionExists(sectionName.getLastKnownName());
   }

   void verifySectionExists(String sectionName) throws MatrixException
   {
      m_matrixRange.verifySectionExists(sectionName);
   }

   /**
    * Before build() the template's first row is used. Afterwards it is the first leaf's
    * destination offset, which is only meaningful once clearAndResizeRangeArea has assigned
    * offsets.
    */
   int getStartingRow()
   {
      return (m_yLeafList == null || m_yLeafList.size() < 1) ? getMatrixRange().getBounds().getRow1() : m_yLeafList.get(0).getDestinationOffset();
   }

   int getStartingCol()
   {
      return (m_xLeafList == null || m_xLeafList.size() < 1) ? getMatrixRange().getBounds().getCol1() : m_xLeafList.get(0).getDestinationOffset();
   }

   /**
    * With no leaves the ending row is one less than the starting row, so a loop from start to end
    * runs zero times. For example, a start of 10 gives an end of 9.
    */
   int getEndingRow()
   {
      if (m_yLeafList == null)
         return getMatrixRange().getBounds().getRow2();
      return (m_yLeafList.size() > 0) ? m_yLeafList.get(m_yLeafList.size() - 1).getDestinationOffset() : getStartingRow() - 1;
   }

   int getEndingCol()
   {
      if (m_xLeafList == null)
         return getMatrixRange().getBounds().getCol2();
      return (m_xLeafList.size() > 0) ? m_xLeafList.get(m_xLeafList.size() - 1).getDestinationOffset() : getStartingCol() - 1;
   }

   /**
    * Expands the column tree fully before the row tree. Any failure is wrapped, with a distinct
    * code for each axis.
    */
   void build() throws MatrixException
   {
      m_xTree = new SectionBuilder(this, m_matrixRange.getXTree());
      // The template's first column index is passed as the starting point for the tree's column
      // widths.
      m_xTree.setInitialColumnWidth(m_matrixRange.getBounds().getCol1());
      try
      {
         m_xTree.build();
      }
      catch (Exception e)
      {
         throw new MatrixException(e, 1073742094);
      }

      // The leaf list is taken after the tree is built, because it reflects the expansion that
      // build() produced.
      m_xLeafList = m_xTree.createLeafList();

      m_yTree = new SectionBuilder(this, m_matrixRange.getYTree());
      m_yTree.setInitialRowHeight(m_matrixRange.getBounds().getRow1());
      try
      {
         m_yTree.build();
      }
      catch (Exception e)
      {
         throw new MatrixException(e, 1073742095);
      }

      m_yLeafList = m_yTree.createLeafList();
   }

   /**
    * Writes the contents of all updated
    * <CODE>Data Range</CODE>s as well as any other
    * associated data to an output <CODE>SheetImpl</CODE> instance.
    * <p>
    * @throws com.f1j.ss.matrix.MatrixException
    */
   void write() throws MatrixException
   {
      try
      {
         addDefinedNames();
         copyCellChunks();
         createMergeTable();
         applySectionCellFormats();
         processCells();

         m_colSectionMap = m_xTree.createSectionMap();
         m_rowSectionMap = m_yTree.createSectionMap();

         for (int n = 0; n < m_ruleBuilders.getSize(); n++)
            m_ruleBuilders.get(n).build();

         mergeCells();
      }
      catch (MatrixException me)
      {
         // Every failure is rewrapped with the range's name so the message identifies which matrix
         // range failed.
         throw new MatrixException(me, 1073742096, m_matrixRange.getName().toString());
      }
   }

   /**
    * Defines names on whole output columns and rows for each leaf section, using -1 for the other
    * coordinate. It does nothing when either axis has no leaves.
    */
   private void addDefinedNames() throws MatrixException
   {
      Invoker invoker = getMatrixGroup().getInvoker();

      String sheetName = getMatrixSheet().getSheetName();

      int nCol = m_xLeafList.size();
      int nRow = m_yLeafList.size();
      if (nCol != 0 && nRow != 0)
      {
         for (int n = 0; n < nCol; n++)
         {
            SectionBuilder section = m_xLeafList.get(n);

            int col = section.getDestinationOffset();

            for (String nameStr : section.getNamedRanges())
               invoker.addDefinedName(nameStr, sheetName, -1, col);
         }

         for (int n = 0; n < nRow; n++)
         {
            SectionBuilder section = m_yLeafList.get(n);

            int row = section.getDestinationOffset();

            for (String nameStr : section.getNamedRanges())
               invoker.addDefinedName (nameStr, sheetName, row, -1);
         }
      }
   }

   /**
    * Applies each leaf's size limits to its destination column or row. Equal non-negative min and
    * max means a fixed size. Anything else means auto-fit across the output range, then clamping
    * when min is non-negative.
    */
   void resizeRowsAndColumns() throws MatrixException
   {
      final int nCol = m_xLeafList.size();
      final int nRow = m_yLeafList.size();

      // Auto-fit spans only the rows and columns this range occupies, which are counted from the
      // leaf lists rather than the old bounds.
      int startRow = m_dstRangeBounds.getRow1();

      int endRow = startRow + nRow - 1;

      int startCol = m_dstRangeBounds.getCol1();
      int endCol = startCol + nCol - 1;

      SheetImpl sheet = m_matrixSheet.getSheet();

      for (int n = 0; n < nCol; n++)
      {
         SectionBuilder section = m_xLeafList.get(n);

         int pos = section.getDestinationOffset();

         int min = section.getMinSize();
         int max = section.getMaxSize();

         try
         {
            if (min == max && min >= 0)
            {
               // fixed size

               if (!getMatrixSheet().isColumnAutoSized(pos))
               {
                  if (sheet.getColWidth(pos) != min)
                     sheet.setColWidth(pos, pos, min, false);
               }
            }
            else
            {
               // auto size

               getMatrixSheet().setColumnAutoSized(pos);
               // Fits the column to the range's rows, then clamps the result. For example, with
               // min 5 and max 20, an auto width of 30 is set to 20 and an auto width of 3 is set
               // to 5.
               sheet.setColWidthAuto(startRow, pos, endRow, pos, true);

               if (min >= 0)
               {
                  int current = sheet.getColWidth(pos);

                  if (current < min)
                     sheet.setColWidth(pos, pos, min, false);
                  else if (current > max)
                     sheet.setColWidth(pos, pos, max, false);
               }
            }
         }
         catch (F1Exception e)
         {
            throw new MatrixException(e, 1073741960);
         }
      }

      for (int n = 0; n < nRow; n++)
      {
         SectionBuilder section = m_yLeafList.get(n);

         int pos = section.getDestinationOffset();

         int min = section.getMinSize();
         int max = section.getMaxSize();

         try
         {
            if (min == max && min >= 0)
            {
               // fixed size

               if (!getMatrixSheet().isRowAutoSized(pos))
               {
                  if (sheet.getRowHeight(pos) != min)
                     sheet.setRowHeight(pos, pos, min, false, false);
               }
            }
            else
            {
               // auto size

               getMatrixSheet().setRowAutoSized(pos);
               // Mirrors the column case: fits the row height across the range's columns, then
               // clamps it to min and max when min is non-negative.
               sheet.setRowHeightAuto(pos, startCol, pos, endCol, true);

               if (min >= 0)
               {
                  int current = sheet.getRowHeight(pos);

                  if (current < min)
                     sheet.setRowHeight(pos, pos, min, false, false);
                  else if (current > max)
                     sheet.setRowHeight(pos, pos, max, false, false);
               }
            }
         }
         catch (F1Exception e)
         {
            throw new MatrixException(e, 1073741959);
         }
      }
   }

   /**
    * Apply the template's outline levels and collapsed states to the output rows and columns.
    */
   void applyOutlining() throws MatrixException
   {
      SheetImpl src = m_matrixRange.getSheet();
      SheetImpl dst = m_matrixSheet.getSheet();

      int row1 = m_matrixRange.getBounds().getRow1();
      int col1 = m_matrixRange.getBounds().getCol1();

      for (SectionBuilder section : m_yLeafList)
      {
         int level = src.getRowOutlineLevel(row1 + section.getSourceRangeOffset());

         int pos = section.getDestinationOffset();

         try
         {
            // The level is written only when it differs, so rows that already match are not
            // touched.
            if (dst.getRowOutlineLevel(pos) != level)
               dst.setRowOutlineLevel(pos, pos, level, false);
         }
         catch (F1Exception oe)
         {
            throw new MatrixException(oe, 1073742102);
         }
      }

      for (SectionBuilder section : m_yLeafList)
      {
         int pos = row1 + section.getSourceRangeOffset();

         int dstRow = section.getDestinationOffset();

         try
         {
            // The collapsed state is looked up by template position through the matrix sheet, not
            // read from the template sheet directly.
            if (getMatrixSheet().wasTemplateRowOutlineCollapsed(pos))
               dst.setRowOutlineCollapsed(dstRow, true);
         }
         catch (F1Exception oe)
         {
            throw new MatrixException(oe, 1073742102);
         }
      }

      for (SectionBuilder section : m_xLeafList)
      {
         int level = src.getColOutlineLevel(col1 + section.getSourceRangeOffset());

         int pos = section.getDestinationOffset();

         try
         {
            if (dst.getColOutlineLevel(pos) != level)
               dst.setColOutlineLevel(pos, pos, level, false);
         }
         catch (F1Exception oe)
         {
            throw new MatrixException(oe, 1073742102);
         }
      }

      for(SectionBuilder section : m_xLeafList)
      {
         int xPos = col1 + section.getSourceRangeOffset();

         int dstCol = section.getDestinationOffset();

         try
         {
            if (getMatrixSheet().wasTemplateColOutlineCollapsed(xPos))
               dst.setColOutlineCollapsed(dstCol, true);
         }
         catch (F1Exception oe)
         {
            throw new MatrixException(oe, 1073742102);
         }
      }
   }

   /**
    * A break before a section goes at its own destination row or column, and a break after goes at
    * the next one. For example, a row leaf at 12 with a break after adds a break at row 13.
    */
   void applyPageBreaks()
   {
      SheetImpl dstSheet = m_matrixSheet.getSheet();

      for (SectionBuilder section : m_yLeafList)
      {
         if (section.pageBreakBefore())
            dstSheet.addRowPageBreak(section.getDestinationOffset());
         if (section.pageBreakAfter())
            dstSheet.addRowPageBreak(section.getDestinationOffset() + 1);
      }

      for (SectionBuilder section : m_xLeafList)
      {
         if (section.pageBreakBefore())
            dstSheet.addColPageBreak(section.getDestinationOffset());
         if (section.pageBreakAfter())
            dstSheet.addColPageBreak(section.getDestinationOffset() + 1);
      }
   }

   /**
    * Finds the range with the same name in the output sheet, assigns consecutive destination
    * offsets to the leaves, clears the old area and removes its shapes. It then shifts the cells
    * beyond the area so the area holds exactly one row per Y leaf and one column per X leaf.
    */
   void clearAndResizeRangeArea() throws MatrixException
   {
      CharBuffer matrixRangeName = m_matrixRange.getName();
      MatrixRangeImpl nameMatchMatrixRange = null;
      int nDataRange = m_matrixSheet.getSheet().getDataRangeCount();

      int n;

      // The lookup relies on a range with this name existing in the output sheet; the assertion
      // only checks this when assertions are enabled.
      for (n = 0; n < nDataRange; n++)
      {
         nameMatchMatrixRange = m_matrixSheet.getSheet().getMatrixRangeImpl(n);
         if (nameMatchMatrixRange.getName().equalsCharBuffer(matrixRangeName))
            break;
      }

      assert (n < nDataRange) : "No matching name for MatrixRange in output sheet";

      assert (nameMatchMatrixRange != null);

      m_dstRangeBounds = nameMatchMatrixRange.getBounds();
      TArea a = m_dstRangeBounds;

      for (int i = 0; i < m_xLeafList.size(); i++)
         m_xLeafList.get(i).setDestinationOffset(a.getCol1() + i);
      for (int i = 0; i < m_yLeafList.size(); i++)
         m_yLeafList.get(i).setDestinationOffset(a.getRow1() + i);

      // This is the leaf count minus the current height. For example, bounds covering rows 10 to
      // 12 with 5 row leaves give 5 - 2 - 1 = 2, so the rows below move down 2. With 1 leaf the
      // delta is -2 and they move up.
      int deltaRow = (m_yLeafList.size() - (a.getRow2() - a.getRow1()) - 1);
      int deltaCol = (m_xLeafList.size() - (a.getCol2() - a.getCol1()) - 1);

      SheetImpl sheet = m_matrixSheet.getSheet();

      try
      {
         sheet.clearRange(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(), (short) 7);

         // Shapes anchored inside the cleared area are deleted. The anchor hit list is reset in
         // the finally block even when a deletion throws.
         Anchor deleteShapes = sheet.m_anchors.getAnchorsLinkedList(Anchor.eShape, a);
         try
         {
            for (Anchor anc = deleteShapes; anc != null; anc = anc.getNextHit())
               anc.deleteAnchor(sheet, false);
         }
         finally
         {
            AnchorIndex.clearAnchorHits(deleteShapes);
         }
      }
      catch (F1Exception e)
      {
         throw new MatrixException(e, 1073742099);
      }

      try
      {
         // When growing, the moved block ends deltaRow short of the limit, so shifting it down by
         // deltaRow stays within the same limit. When shrinking, the whole block up to the limit
         // moves up.
         if (deltaRow > 0)
            sheet.move(a.getRow2() + 1, a.getCol1(), 0x3fffffff - deltaRow, a.getCol2(), deltaRow, 0, false, false, true, false, 80);
         else if (deltaRow < 0)
            sheet.move(a.getRow2() + 1, a.getCol1(), 0x3fffffff, a.getCol2(), deltaRow, 0, false, false, true, false, 80);

         // Columns are shifted after rows, so the block height uses a.getRow2() + deltaRow, the
         // range's new last row. In the example above that is 12 + 2 = 14.
         if (deltaCol > 0)
            sheet.move(a.getRow1(), a.getCol2() + 1, a.getRow2() + deltaRow, 32767 - deltaCol, 0, deltaCol, false, false, true, false, 80);
         else if (deltaCol < 0)
            sheet.move(a.getRow1(), a.getCol2() + 1, a.getRow2() + deltaRow, 32767, 0, deltaCol, false, false, true, false, 80);
      }
      catch (F1Exception e)
      {
         throw new MatrixException(e, 1073742100, matrixRangeName.toString());
      }
   }

   /**
    * Copies template cells into the output in rectangular bands. Each band is a run of consecutive
    * leaves whose source offsets are also consecutive, so one copyRange call covers the whole
    * block. The callbacks proliferated by each copy are evaluated and discarded before the next
    * band.
    */
   private void copyCellChunks() throws MatrixException
   {
      if (m_xLeafList.size() == 0 || m_yLeafList.size() == 0)
         return;

      SheetImpl source = m_matrixSheet.getTemplateSheet();
      SheetImpl dest = m_matrixSheet.getSheet();

      int rangeRow1 = m_matrixRange.getBounds().getRow1();
      int rangeCol1 = m_matrixRange.getBounds().getCol1();

      int nCol = m_xLeafList.size();
      int nRow = m_yLeafList.size();

      // outer loop: process columns == X band
      // inner loop: process rows == Y band

      int xStart;
      int yStart;

      int xEnd = -1; /* we'll increment at start of copy band loop */
      int yEnd;

      // The X run ends where the next leaf's source offset is not one more than the previous one.
      // For example, source offsets [0,1,1,2] give bands 0–1 (source 0–1) and 2–3 (source 1–2).
      do
      {
         xStart = xEnd + 1;
         xEnd = xStart + 1;
         int srcC1 = m_xLeafList.get(xStart).getSourceRangeOffset();
         int srcC2 = srcC1;
         while (xEnd < nCol
                 && m_xLeafList.get(xEnd).getSourceRangeOffset() == srcC2 + 1)
         {
            xEnd++;
            srcC2++;
         }
         // The loop leaves xEnd one past the run, so it is stepped back to the run's last leaf.
         xEnd--;

         yEnd = -1; /* [ditto] */
         do
         {
            yStart = yEnd + 1;
            yEnd = yStart + 1;

            int srcR1 = m_yLeafList.get(yStart).getSourceRangeOffset();
            int srcR2 = srcR1;
            while (yEnd < nRow
                    && m_yLeafList.get(yEnd).getSourceRangeOffset() == srcR2 + 1)
            {
               yEnd++;
               srcR2++;
            }
            yEnd--;

            int dstR1 = m_yLeafList.get(yStart).getDestinationOffset();
            int dstR2 = m_yLeafList.get(yEnd).getDestinationOffset();
            int dstC1 = m_xLeafList.get(xStart).getDestinationOffset();
            int dstC2 = m_xLeafList.get(xEnd).getDestinationOffset();

            // Source offsets are relative to the template range, so the range's first row and
            // column are added to get absolute template cells.
            srcR1 = rangeRow1 + m_yLeafList.get(yStart).getSourceRangeOffset();
            srcR2 = rangeRow1 + m_yLeafList.get(yEnd).getSourceRangeOffset();
            srcC1 = rangeCol1 + m_xLeafList.get(xStart).getSourceRangeOffset();
            srcC2 = rangeCol1 + m_xLeafList.get(xEnd).getSourceRangeOffset();

            // These are published before copyArea so that evaluateCallback searches only the
            // leaves in this band.
            m_currentYLeafStart = yStart;
            m_currentYLeafEnd = yEnd;
            m_currentXLeafStart = xStart;
            m_currentXLeafEnd = xEnd;

            copyArea(dest, dstR1, dstC1, dstR2, dstC2, source, srcR1, srcC1, srcR2, srcC2);

            // Callbacks collected during this band's copy are evaluated now and then cleared, so
            // none is evaluated twice or against another band's sections.
            m_callbackProliferator.evaluateProliferatedCallbacks();

            m_callbackProliferator.clear();
         }
         while (yEnd < nRow - 1);
      }
      while (xEnd < nCol - 1);
   }

   private void copyArea(SheetImpl dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2, SheetImpl srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2)
           throws MatrixException
   {
      try
      {
         // The proliferator is passed as the copy listener, so each copy iteration can record
         // destination copies of data range callbacks.
         dstSheet.copyRange(dstRow1, dstCol1, dstRow2, dstCol2, srcSheet, srcRow1, srcCol1, srcRow2, srcCol2, false, (short) 7, false, true, m_callbackProliferator);
      }
      catch (DataConflictException e)
      {
         // A conflict with a partially covered merged cell gets its own error code. Any other data
         // conflict is rethrown with only its message.
         if (e.getType() == com.f1j.ss.datarange.DataConflictException.ePartialMergedCell)
            throw new MatrixException(e, 1073742098);
         // all other data range conflicts should not be tolerated. so rethrow the exception
         throw new MatrixException(e.getMessage());
      }
      catch (F1Exception e)
      {
         throw new MatrixException(e, 1073742101);
      }
   }

   /**
    * Applies the sheet-wide fill, font and lock settings first, then column settings, then row
    * settings. Where a row and a column meet, the row's change is applied to the format the column
    * produced. Positions use the start + index mapping that clearAndResizeRangeArea gave the leaf
    * destination offsets.
    */
   private void applySectionCellFormats() throws MatrixException
   {
      int row1 = m_dstRangeBounds.getRow1();
      int col1 = m_dstRangeBounds.getCol1();

      int row2 = row1 + m_yLeafList.size() - 1;
      int col2 = col1 + m_xLeafList.size() - 1;

      // An axis with no leaves gives row2 < row1 or col2 < col1, so nothing is formatted.
      if (row2 < row1 || col2 < col1)
         return;

      ColorImpl color = getMatrixSheet().getFillColor();
      if (color != null)
         applyFillColor(color, row1, col1, row2, col2);

      color = getMatrixSheet().getFontColor();
      if (color != null)
         applyFontColor(color, row1, col1, row2, col2);

      if (getMatrixSheet().getLockState() != null)
         applyCellLocking(getMatrixSheet().getLockState(), row1, col1, row2, col2);

      // apply the fill and font colors of each column section, then of each row section

      for (int n = 0, nMax = m_xLeafList.size(); n < nMax; n++)
      {
         SectionBuilder section = m_xLeafList.get(n);

         color = section.getFillColor();
         if (color != null)
         {
            int col = col1 + n;
            applyFillColor(color, row1, col, row2, col);
         }

         color = section.getFontColor();
         if (color != null)
         {
            int col = col1 + n;
            applyFontColor(color, row1, col, row2, col);
         }
      }

      for (int n = 0, nMax = m_yLeafList.size(); n < nMax; n++)
      {
         SectionBuilder section = m_yLeafList.get(n);

         color = section.getFillColor();
         if (color != null)
         {
            int row = row1 + n;
            applyFillColor(color, row, col1, row, col2);
         }

         color = section.getFontColor();
         if (color != null)
         {
            int row = row1 + n;
            applyFontColor(color, row, col1, row, col2);
         }
      }

      // Unlock passes for both axes run before the lock passes. Where a column and a row meet, a
      // section that locks is therefore applied after one that unlocks.
      for (int n = 0, nMax = m_xLeafList.size(); n < nMax; n++)
         if (m_xLeafList.get(n).getLockState() == Boolean.FALSE)
         {
            int col = col1 + n;
            applyCellLocking(false, row1, col, row2, col);
         }

      for (int n = 0, nMax = m_yLeafList.size(); n < nMax; n++)
         if (m_yLeafList.get(n).getLockState() == Boolean.FALSE)
         {
            int row = row1 + n;
            applyCellLocking(false, row, col1, row, col2);
         }


      for (int n = 0, nMax = m_xLeafList.size(); n < nMax; n++)
         if (m_xLeafList.get(n).getLockState() == Boolean.TRUE)
         {
            int col = col1 + n;
            applyCellLocking(true, row1, col, row2, col);
         }

      for (int n = 0, nMax = m_yLeafList.size(); n < nMax; n++)
         if (m_yLeafList.get(n).getLockState() == Boolean.TRUE)
         {
            int row = row1 + n;
            applyCellLocking(true, row, col1, row, col2);
         }
   }

   /**
    * Returns the existing cell, or creates one so that a format can be set on cells that were
    * empty after the copy.
    */
   private com.f1j.ss.Cell getCell(int row, int col)
   {
      SheetImpl sheet = getMatrixSheet().getSheet();
      com.f1j.ss.Cell cell = sheet.getCell(row, col);
      if (cell == null)
         cell = sheet.newCell(row, col, false, true, false);
      return cell;
   }

   /**
    * Each cell's format is replaced with a derived format from the group's format builder, so
    * other attributes of the format are carried into the result.
    */
   private void applyCellLocking(boolean lockState, int row1, int col1, int row2, int col2)
   {
      for (int row = row1; row <= row2; row++)
         for (int col = col1; col <= col2; col++)
         {
            com.f1j.ss.Cell cell = getCell(row, col);
            Format format = cell.getFormat();
            cell.setFormat(getMatrixGroup().getFormatBuilder().getFormatForLockedCell(format, lockState));
         }
   }

   private void applyFillColor(ColorImpl color, int row1, int col1, int row2, int col2)
   {
      for (int row = row1; row <= row2; row++)
         for (int col = col1; col <= col2; col++)
         {
            com.f1j.ss.Cell cell = getCell(row, col);
            Format format = cell.getFormat();
            cell.setFormat(getMatrixGroup().getFormatBuilder().getFormatForFillColor(format, color));
         }
   }

   private void applyFontColor(ColorImpl color, int row1, int col1, int row2, int col2)
   {
      for (int row = row1; row <= row2; row++)
         for (int col = col1; col <= col2; col++)
         {
            com.f1j.ss.Cell cell = getCell(row, col);
            Format format = cell.getFormat();
            cell.setFormat(getMatrixGroup().getFormatBuilder().getFormatForFontColor(format, color));
         }
   }

   /**
    * Visits every output cell, pairing each X leaf with each Y leaf, and runs the commands stored
    * for the template cell both were generated from. A failure reports the formatted template cell
    * location.
    */
   private void processCells() throws MatrixException
   {
      int nRow = m_yLeafList.size();
      int nCol = m_xLeafList.size();

      int rangeRow1 = m_matrixRange.getBounds().getRow1();
      int rangeCol1 = m_matrixRange.getBounds().getCol1();

      Invoker invoker = m_matrixSheet.getMatrixGroup().getInvoker();

      for (int xOffset = 0; xOffset < nCol; xOffset++)
      {
         SectionBuilder xAxis = m_xLeafList.get(xOffset);
         int srcCol = rangeCol1 + xAxis.getSourceRangeOffset();

         for (int yOffset = 0; yOffset < nRow; yOffset++)
         {
            SectionBuilder yAxis = m_yLeafList.get(yOffset);
            int srcRow = rangeRow1 + yAxis.getSourceRangeOffset();

            Commands commands = m_matrixSheet.getCellCommands(srcRow, srcCol);

            try
            {
               if (commands != null)
                  invoker.invokeCellCommands(yAxis, xAxis, commands);
            }
            catch (Exception e)
            {
               String location = m_matrixRange.getBook().formatRCNr(srcRow, srcCol);

               throw new MatrixException(e, 1073742097, location);
            }
         }
      }
   }

   /**
    * Seeds the merge grid from section merge keys. A column key fills its whole column, then a row
    * key fills its whole row and overwrites column keys where the two cross.
    */
   private void createMergeTable()
   {
      final int nRow = m_yLeafList.size();
      final int nCol = m_xLeafList.size();

      m_mergeKeys = new Token.Value[nRow][nCol];

      for (int xOffset = 0; xOffset < nCol; xOffset++)
      {
         Token.Value key = m_xLeafList.get(xOffset).getMergeKey();
         if (key != null)
            for (int yOffset = 0; yOffset < nRow; yOffset++)
               m_mergeKeys[yOffset][xOffset] = key;
      }

      for (int yOffset = 0; yOffset < nRow; yOffset++)
      {
         Token.Value key = m_yLeafList.get(yOffset).getMergeKey();
         if (key != null)
            for (int xOffset = 0; xOffset < nCol; xOffset++)
               m_mergeKeys[yOffset][xOffset] = key;
      }
   }

   /**
    * Takes absolute output coordinates and converts them to grid offsets from the output range's
    * top-left corner, which requires that clearAndResizeRangeArea has set the bounds.
    */
   void addMerge(int row, int col, Token.Value key)
   {
      int y = row - m_dstRangeBounds.getRow1();
      int x = col - m_dstRangeBounds.getCol1();
      m_mergeKeys[y][x] = key;
   }

   /**
    * Scans column by column. mergeCell nulls every entry it merges, so later scans skip cells that
    * are already covered.
    */
   private void mergeCells() throws MatrixException
   {
      int nRow = m_yLeafList.size();
      int nCol = m_xLeafList.size();

      CellFormat cf = new CellFormat(getBook());
      cf.align().setMergeCells(true);

      for (int xOffset = 0; xOffset < nCol; xOffset++)
         for (int yOffset = 0; yOffset < nRow; yOffset++)
            if (m_mergeKeys[yOffset][xOffset] != null)
               mergeCell(cf, yOffset, xOffset);
   }

   /**
    * Grows the region greedily from the given cell. It first extends right while keys are equal,
    * then extends down while every cell in that width matches. For example, rows "A A B" and "A A
    * B" starting at (0,0) give a 2×2 merge.
    */
   private void mergeCell(CellFormat cf, int yOffset, int xOffset) throws MatrixException
   {
      int maxY = m_yLeafList.size() - 1;
      int maxX = m_xLeafList.size() - 1;

      Group group = getMatrixGroup().getBook().getGroup();

      Token.Value key = m_mergeKeys[yOffset][xOffset];
      int toX = xOffset;
      int toY = yOffset;

      // let's expand as far we can right
      while (toX < maxX)
      {
         Token.Value test = m_mergeKeys[yOffset][toX + 1];
         try
         {
            // Keys must be the same type and compare equal in the book's group. A
            // ClassCastException from compareTo is reported with both type names.
            if (test == null || !key.isSameType(test) || key.compareTo(test, group) != 0)
               break;
         }
         catch (ClassCastException c)
         {
            Resources resources = getMatrixSheet().getMatrixGroup().getResources();
            throw new MatrixException(1073741930, test.getTypeAsString(resources), key.getTypeAsString(resources));
         }
         toX++;
      }

      // let's check if we can expand down
      boolean done = false;

      while (toY < maxY)
      {
         int offset = xOffset;

         while (offset <= toX)
         {
            Token.Value test = m_mergeKeys[toY + 1][offset];
            try
            {
               if (test == null || !key.isSameType(test) || key.compareTo(test, group) != 0)
               {
                  done = true;
                  break;
               }
            }
            catch (ClassCastException c)
            {
               Resources resources = getMatrixSheet().getMatrixGroup().getResources();
               throw new MatrixException(1073741930, test.getTypeAsString(resources), key.getTypeAsString(resources));
            }
            offset++;
         }

         if (done)
            break;
         toY++;
      }

      // clear entries that we're going to merge
      for (int y = yOffset; y <= toY; y++)
         for (int x = xOffset; x <= toX; x++)
            m_mergeKeys[y][x] = null;

      // now merge

      int row1 = m_dstRangeBounds.getRow1() + yOffset;
      int col1 = m_dstRangeBounds.getCol1() + xOffset;

      int row2 = m_dstRangeBounds.getRow1() + toY;
      int col2 = m_dstRangeBounds.getCol1() + toX;

      try
      {
         cf.setCellFormats(getMatrixSheet().getSheet(), row1, col1, row2, col2);
      }
      catch (F1Exception e)
      {
         String cell1 = "" + row1 + "," + col1;
         String cell2 = "" + row2 + "," + col2;

         throw new MatrixException(e, 1073742103, cell1, cell2);
      }
   }

   /**
    * Evaluates the callbacks exactly as passed to the constructor, resolving each against the tree
    * roots.
    */
   void evaluateCallbacks() throws MatrixException
   {
      m_callbackProliferator.evaluateOriginalCallbacks();
   }

   /**
    * Returns the first leaf in the inclusive index range that has the given section as an
    * ancestor, or null if none has.
    */
   private SectionBuilder findProcessedSection(SectionImpl orgSection, ArrayList<SectionBuilder> list, int start, int end)
   {
      for(int i = start; i <= end; ++i)
      {
         SectionBuilder pBuilder = list.get(i).findParentSection(orgSection);
         if(pBuilder != null) return pBuilder;
      }
      return null;
   }

   /**
    * Resolves the row and column section a callback belongs to, runs its command relative to them
    * and stores the result on the result callback. A callback with no commands is skipped and not
    * recorded.
    */
   void evaluateCallback(DataRangeCallback ctxCallback, DataRangeCallback rsltCallback, boolean proliferated)
           throws MatrixException
   {
      SectionImpl colDataRangeCallbackSection = ctxCallback.getColSectionImpl();
      SectionImpl rowDataRangeCallbackSection = ctxCallback.getRowSectionImpl();

      Commands cmd = rsltCallback.getCommands();

      if (cmd == null || cmd.getCommandList().size() == 0)
         return;

      SectionBuilder colSection = null;
      SectionBuilder rowSection = null;

      // If proliferated then hunt through the leaf lists looking for sections that are from this range
      // and were generated from the DataRangeCallback's sections.

      if(proliferated)
      {
         if(colDataRangeCallbackSection != null)
         {
            assert (colDataRangeCallbackSection.getMatrixRange() == getMatrixRange()) :
                    "assertion: data range column section doesn't match this range";
            colSection = findProcessedSection(colDataRangeCallbackSection, m_xLeafList, m_currentXLeafStart,
                    m_currentXLeafEnd);
         }
         if(rowDataRangeCallbackSection != null)
         {
            assert (rowDataRangeCallbackSection.getMatrixRange() == getMatrixRange()) :
                    "assertion: data range row section doesn't match this range";
            rowSection = findProcessedSection(rowDataRangeCallbackSection, m_yLeafList,
                    m_currentYLeafStart, m_currentYLeafEnd);
         }
      }

      // If we didn't find a "parent" then its a callback on either by-ref assignment or prior to proliferation and so
      // by convention we assign the Tree Root.

      if(colSection == null) colSection = m_xTree;
      if(rowSection == null) rowSection = m_yTree;

      // invoke the command address relative to the section.
      rsltCallback.setResult(getMatrixGroup().getInvoker().invokeCallbackCommand(rowSection, colSection, cmd));

      m_processedCallbacks.add(rsltCallback);
   }

   /**
    * Return a set of all DataCallbacks that were executed.
    * <P>
    * @return A read-only Set of DataRangeCallbacks
    */
   Set<DataRangeCallback> getProcessedCallbacks()
   {
      // The returned view reflects later additions but cannot be changed through it.
      return Collections.unmodifiableSet(m_processedCallbacks);
   }

   /**
    * Listens to copyRange and pairs each original context callback with the destination copy
    * produced by a copy iteration. Those pairs are held until copyCellChunks evaluates and clears
    * them after each band.
    */
   private class CallbackProliferator implements SheetImpl.CopyRangeListener
   {
      private final ArrayList<DataRangeCallback> m_orgCtxCallbacks = new ArrayList<DataRangeCallback>();
      private final ArrayList<DataRangeCallback> m_orgRsltCallbacks = new ArrayList<DataRangeCallback>();
      private final ArrayList<DataRangeCallback> m_burstCtxCallbacks = new ArrayList<DataRangeCallback>();
      private final ArrayList<DataRangeCallback> m_burstRsltCallbacks = new ArrayList<DataRangeCallback>();

      public CallbackProliferator(Iterator<DataRangeCallback> ctxCallbacks, Iterator<DataRangeCallback> rsltCallbacks)
      {
         // Stops when either iterator runs out; the assertion checks that both ran out together.
         while (ctxCallbacks.hasNext() && rsltCallbacks.hasNext())
         {
            m_orgCtxCallbacks.add(ctxCallbacks.next());
            m_orgRsltCallbacks.add(rsltCallbacks.next());
         }

         assert (!ctxCallbacks.hasNext() && !rsltCallbacks.hasNext()) : "context and result callbacks MUST correspond";
         assert (m_orgCtxCallbacks.size() == m_orgRsltCallbacks.size());
      }

      public void proliferate(CopyInfo cpInfo)
      {
         if (cpInfo == null) return;

         for (DataRangeCallback callback : m_orgCtxCallbacks)
         {
            // A pair is recorded only when the copy yields a non-null callback that is a different
            // object from the original.
            DataRangeCallback newCallback = Helpers.getDstCopy(callback, cpInfo);

            if (newCallback != null && newCallback != callback)
            {
               m_burstCtxCallbacks.add(callback);
               m_burstRsltCallbacks.add(newCallback);
            }
         }
         assert (m_burstCtxCallbacks.size() == m_burstRsltCallbacks.size()) : "program error in proliferate; should have added the same number of elements to both org and new";
      }

      public void evaluateOriginalCallbacks() throws MatrixException
      {
         assert (m_orgCtxCallbacks.size() == m_orgRsltCallbacks.size());
         for (int i = 0; i < m_orgCtxCallbacks.size(); i++)
            evaluateCallback(m_orgCtxCallbacks.get(i), m_orgRsltCallbacks.get(i), false);
      }

      public void evaluateProliferatedCallbacks() throws MatrixException
      {
         assert (m_burstCtxCallbacks.size() == m_burstRsltCallbacks.size());
         for (int i = 0; i < m_burstCtxCallbacks.size(); i++)
            evaluateCallback(m_burstCtxCallbacks.get(i), m_burstRsltCallbacks.get(i), true);
      }

      public void clear()
      {
         m_burstCtxCallbacks.clear();
         m_burstRsltCallbacks.clear();
      }

      /**
       * Called by copyRange for each copy iteration; a null copy info adds nothing.
       */
      @Override
      public void onCopyIteration(com.f1j.ss.CopyInfo cpInfo)
      {
         proliferate(cpInfo);
      }
   }
}
