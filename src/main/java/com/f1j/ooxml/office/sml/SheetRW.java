/*
 * Reads and writes one SpreadsheetML worksheet or chartsheet part, moving content between the XML
 * stream and an RWSheet model. On read, read() resets per-sheet state, sends each child of the
 * root element to a matching read helper, and then loads pivot tables through the part's
 * relationships. Cell formulas go through readCellFormula, which reuses shared formulas by their
 * si index and records array-formula ranges per column in m_arrayFormulaInfo, so that later cells
 * inside a range receive the anchor's formula. On write, write() emits either the worksheet or the
 * chartsheet sequence. writeSheetData first runs buildSharedFormulas, which groups repeated
 * formula objects into shared ranges that writeCellFormula then looks up. Rows and columns beyond
 * 1048576 by 16384 are clamped or skipped, and the package writer is flagged with setLostData.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.sml.pivot.PivotRangeRW;
import com.f1j.ooxml.pkg.Relationship;
import com.f1j.ss.AnchorIndex;
import com.f1j.ss.BookView;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.RWCell;
import com.f1j.ss.RWConditionalFormat;
import com.f1j.ss.RWConditionalFormatInfo;
import com.f1j.ss.RWFormula;
import com.f1j.ss.RWPageBreaks;
import com.f1j.ss.RWPrintInfo;
import com.f1j.ss.RWRCInfoItem;
import com.f1j.ss.RWRow;
import com.f1j.ss.RWSheet;
import com.f1j.ss.RWSheetView;
import com.f1j.ss.Region;
import com.f1j.ss.TArea;
import com.f1j.ss.TCell;
import com.f1j.ss.filter.RWDataFilter;
import com.f1j.ss.filter.RWFilter;
import com.f1j.ss.hyperlink.RWHyperlink;
import com.f1j.ss.pivot.RWPivotRange;
import com.f1j.ss.styles.RWDifferentialFormat;
import com.f1j.ss.styles.RWFormat;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidFileException;
import com.f1j.util.StringParser;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.enums.IntentionalOrder;
import com.f1j.util.enums.PublishName;
import com.f1j.util.enums.UnpublishName;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The type arguments make RWSheet both the object read and the object written, and give the two
 * nested enums as the element and attribute vocabulary that the switches below match on.
 */
public class SheetRW extends AbstractSmlRW<RWSheet, RWSheet, SheetRW.Element, SheetRW.Attribute> {
   /**
    * Element names handled by the read and write helpers. The enum class is handed to the base
    * class in the constructor, and childElements() yields these constants for dispatch.
    */
   public enum Element {
      worksheet,
      chartsheet,
      dimension,
      sheetViews,
      sheetView,
      sheetFormatPr,
      sheetData,
      row,
      c,
      f,
      is,
      v,
      t,
      pageMargins,
      drawing,
      conditionalFormatting,
      cfRule,
      formula,
      cols,
      col,
      hyperlinks,
      hyperlink,
      pane,
      selection,
      autoFilter,
      filterColumn,
      customFilters,
      customFilter,
      filters,
      filter,
      top10,
      pageSetup,
      sheetPr,
      pageSetUpPr,
      outlinePr,
      rowBreaks,
      colBreaks,
      brk,
      headerFooter,
      oddFooter,
      oddHeader,
      printOptions,
      mergeCells,
      mergeCell,
      sheetProtection,
   }

   /**
    * Attribute names shared by all elements. Several of them, such as r, t, s, ref, val and pane,
    * mean different things on different elements, so each helper reads them only in the context of
    * its own element.
    */
   public enum Attribute {
      ref,
      tabSelected,
      workbookViewId,
      defaultRowHeight,
      defaultColWidth,
      r,
      spans,
      t,
      left,
      right,
      top,
      bottom,
      header,
      footer,
      aca,
      bx,
      ca,
      del1,
      del2,
      dt2D,
      dtr,
      r1,
      r2,
      si,
      r_id,
      sqref,
      dxfId,
      operator,
      type,
      priority,
      stopIfTrue,
      bestFit,
      collapsed,
      customWidth,
      customHeight,
      hidden,
      max,
      min,
      outlineLevel,
      style,
      width,
      tooltip,
      location,
      showFormulas,
      showGridLines,
      showZeros,
      showRowColHeaders,
      showOutlineSymbols,
      zoomScale,
      topLeftCell,
      rightToLeft,
      defaultGridColor,
      activePane,
      state,
      xSplit,
      ySplit,
      activeCell,
      activeCellId,
      pane,
      ht,
      s,
      customFormat,
      colId,
      blank,
      val,
      and,
      filterVal,
      percent,
      blackAndWhite,
      copies,
      useFirstPageNumber,
      firstPageNumber,
      fitToHeight,
      fitToWidth,
      orientation,
      pageOrder,
      paperSize,
      scale,
      codeName,
      enableFormatConditionsCalculation,
      filterMode,
      published,
      syncHorizontal,
      syncRef,
      syncVertical,
      transitionEntry,
      transitionEvaluation,
      autoPageBreaks,
      fitToPage,
      applyStyles,
      summaryBelow,
      summaryRight,
      count,
      manualBreakCount,
      id,
      display,
      gridLines,
      gridLinesSet,
      headings,
      horizontalCentered,
      verticalCentered,
      password,
      autoFilter,
      deleteColumns,
      deleteRows,
      formatCells,
      formatColumns,
      formatRows,
      insertColumns,
      insertHyperlinks,
      insertRows,
      objects,
      pivotTables,
      scenarios,
      selectLockedCells,
      selectUnlockedCells,
      sheet,
      sort,
      zoomToFit,
      man,
   }

   /**
    * Error literals for cells of type e. Reading stores an error's published ordinal as the cell's
    * error code. Writing looks that code up again and falls back to #N/A when the adapter has no
    * published name, which is the case for FORMULA because it is marked unpublished.
    */
   @IntentionalOrder(ordinalBase = 1)
   public static enum ErrorValue {
      @PublishName("#NULL!") NULL,
      @PublishName("#DIV/0!") DIV0,
      @PublishName("#VALUE!") VALUE,
      @PublishName("#REF!") REF,
      @PublishName("#NAME?") NAME,
      @PublishName("#NUM!") NUM,
      @PublishName("#N/A") NA,
      @UnpublishName FORMULA,
   }

   /**
    * The chart-sheet flag picks the part's content type here. Later it makes read() mark the sheet
    * as a chart sheet and makes write() emit the shorter chartsheet sequence.
    */
   public SheetRW(WorkbookRW workbookRW, boolean bIsChartSheet) {
      super(s_namespaceMap, Element.class, Attribute.class,
            bIsChartSheet ? Constants.CONTENT_SML_CHART_SHEET_XML : Constants.CONTENT_SML_WORKSHEET_XML);
      m_workbookRW = workbookRW;
      m_chartSheet = bIsChartSheet;
   }

   private WorkbookRW getWorkbookRW() {
      return m_workbookRW;
   }

   /**
    * Add a RWSheet to this reader/writer.
    *
    * @param sheetNum
    *           The number of the sheet we're reading. It is zero based.
    */
   void add(int sheetNum,
            RWSheet sheet) {
      // A sheet number may be registered only once. With assertions disabled, a duplicate put
      // silently replaces the earlier sheet in the map.
      assert !m_sheets.containsKey(sheetNum);
      m_sheets.put(sheetNum, sheet);
   }

   /**
    * Retrieves the RWSheet associated with the specified sheet.
    *
    * @param sheetNum
    *           The number of the sheet we're reading. It is zero based.
    */
   RWSheet getSheet(int sheetNum) {
      // Returns null when no sheet was added under that zero-based number.
      return m_sheets.get(sheetNum);
   }

   /**
    * Per-sheet state is reset before the children are walked. m_group and m_bli come from this
    * sheet and are needed by formula parsing. Protection flags get their defaults, so that
    * readSheetProtection only overrides the attributes it finds. Header and footer are cleared, so
    * a sheet without headerFooter ends up with empty strings. Children are handled in document
    * order, and unknown ones fall through the default branch.
    */
   @Override
   protected RWSheet read(RWSheet rw,
                          ReaderDecorator<Element, Attribute> reader,
                          ReaderContext context) throws Throwable {
      assert rw != null;
      if (m_chartSheet) {
         rw.setChartSheet();
      }

      m_group = rw.getGroup();
      m_bli = m_group.getBasicLocaleInfo(1073741828);
      // Array-formula ranges are indexed by column only, so ranges left from the previously read
      // sheet must not reach this one.
      m_arrayFormulaInfo.clear();
      initializeSheetProtection(rw);
      rw.getPrintInfo().setHeader("");
      rw.getPrintInfo().setFooter("");

      for (Element element : reader.childElements()) {
         switch (element) {
         case sheetViews:
            readSheetViews(rw, reader, context);
            break;

         case sheetFormatPr:
            readSheetFormatProperties(rw, reader);
            break;

         case sheetData:
            readSheetData(rw, reader);
            break;

         case pageMargins:
            readPageMargins(rw, reader);
            break;

         case pageSetup:
            readPageSetup(rw, reader);
            break;

         case printOptions:
            readPrintOptions(rw, reader);
            break;

         case headerFooter:
            readHeaderFooter(rw, reader);
            break;

         case conditionalFormatting:
            readConditionalFormatting(rw, reader);
            break;

         case drawing:
            readDrawing(rw, reader, context);
            break;

         case cols:
            readCols(rw, reader);
            break;

         case hyperlinks:
            readHyperlinks(rw, reader, context);
            break;

         case autoFilter:
            readAutoFilter(rw, reader, context);
            break;

         case sheetProtection:
            readSheetProtection(rw, reader);
            break;

         case mergeCells:
            readMergeCells(rw, reader);
            break;

         case sheetPr:
            readSheetProperties(rw, reader);
            break;

         case rowBreaks:
            // Row breaks run across columns, so the last column index is their limit, and
            // colBreaks below use the last row index. readBrk stores any max at or past the limit
            // as -1.
            readBreaks(rw.getPrintInfo().getRowPageBreaks(), reader, 16383);
            break;

         case colBreaks:
            readBreaks(rw.getPrintInfo().getColPageBreaks(), reader, 1048575);
            break;

         case dimension:
            for (Attribute attribute : reader.attributes()) {
               switch (attribute) {
               case ref:
                  // The dimension ref sizes the row array to the last used row plus one, after
                  // clamping to the grid. For example, A1:C10 has row2 9, which gives 10 rows. The
                  // last column only reserves capacity in m_arrayFormulaInfo: ensureCapacity adds
                  // no elements, so size() is unchanged.
                  TArea area = reader.getArea(m_tmpArea);
                  rw.setRowArraySize(getValidValueForExcel2007(area.getRow2(), true) + 1);
                  int lastCol = getValidValueForExcel2007(area.getCol2(), false);
                  if (m_arrayFormulaInfo.size() <= lastCol) {
                     m_arrayFormulaInfo.ensureCapacity(lastCol + 1);
                  }
                  break;
               }
            }
            break;

         default:
            break;
         }
      }

      // Pivot tables are separate parts found through relationships rather than child elements, so
      // they are read after the sheet's own XML.
      readPivotRanges(rw, context);
      return rw;
   }

   private void readPivotRanges(RWSheet rw,
                                ReaderContext context) throws AccessDeniedException,
                                                      InvalidFileException,
                                                      XMLException,
                                                      IOException {
      // Each pivot-table relationship gets a new RWPivotRange on the sheet and its own
      // PivotRangeRW, backed by the workbook's shared pivot cache reader, which then reads the
      // related part.
      for (Relationship rel : context.getRelationships(Constants.RELATIONSHIP_PIVOT_TABLE)) {
         RWPivotRange rwPivotRange = rw.makePivotRange();
         PivotRangeRW rangeRW = new PivotRangeRW(getWorkbookRW().getPivotCacheRW());
         rangeRW.read(rwPivotRange, context.getRelatedContext(rel.getID()));
      }
   }

   /**
    * Builds rows and cells in document order. Each new row and cell is chained to the previous one
    * through lastRow and lastCell, which initRow, newCell and newCalcCell receive. formulas holds
    * shared formulas by si index. sharedFormulaRefs records the text of array formulas by range,
    * so that normal formulas lying inside a range are not parsed again.
    */
   private void readSheetData(RWSheet rw,
                              ReaderDecorator<Element, Attribute> reader) throws InvalidFileException,
                                                                          XMLException,
                                                                          IOException {
      CharBuffer text = new CharBuffer();
      ArrayList<RWFormula> formulas = new ArrayList<RWFormula>();
      RWRow lastRow = null;
      RWCell lastCell = null;
      HashMap<TArea, String> sharedFormulaRefs = new HashMap<TArea, String>();

      // start reading the sheet data
      for (Element element : reader.childElements(Element.row)) {
         assert element == Element.row;
         // -1 marks a missing r attribute; the row is then rejected after the attributes are read.
         int rowNum = -1;
         int spans2 = 0;
         boolean collapsed = false;
         boolean customFormat = false;
         boolean customHeight = false;
         boolean hidden = false;
         // Height is kept in twentieths of a point and starts at the sheet default, so a row
         // without ht compares equal to the default in setRowInfo.
         int height = rw.getDefaultRowHeight();
         int outlineLevel = 0;
         int styleIndex = 0;

         for (Attribute attribute : reader.attributes()) {
            switch (attribute) {
            case r:
               // r is 1-based in the file. Row 1 becomes index 0.
               rowNum = reader.getInt() - 1;
               break;

            case spans:
               // spans holds column numbers such as 1:5. It is parsed as a row range and
               // transposed so the bounds become columns. For 1:5 this gives col2 4, clamped to
               // the last column, so initRow sizes the row for 5 cells.
               TArea spans = reader.getArea(m_tmpArea);
               spans.transpose();
               spans2 = getValidValueForExcel2007(spans.getCol2(), false);
               break;

            case collapsed:
               collapsed = reader.getBoolean();
               break;

            case customFormat:
               customFormat = reader.getBoolean();
               break;

            case customHeight:
               customHeight = reader.getBoolean();
               break;

            case hidden:
               hidden = reader.getBoolean();
               break;

            case ht:
               // ht is in points, and the cast truncates any fraction. For example, 15.0 becomes
               // 300 and 12.75 becomes 255.
               height = (int)(reader.getDouble() * 20);
               break;

            case outlineLevel:
               outlineLevel = reader.getInt();
               break;

            case s:
               styleIndex = reader.getInt();
               break;
            }
         }

         if (rowNum < 0) {
            throw new InvalidFileException();
         }

         RWRow row = rw.initRow(lastRow, rowNum, spans2 + 1);
         // The height counts as automatic unless customHeight is set, and as default when it
         // equals the sheet default. The row's style index is applied only when customFormat is
         // true; otherwise format 0 is used.
         rw.setRowInfo(rowNum, rowNum, !customHeight, (rw.getDefaultRowHeight() == height), height,
                       getCellFormat(customFormat ? styleIndex : 0), outlineLevel, collapsed, hidden);
         lastRow = row;
         // Only capacity is reserved. The column-indexed list grows its size only in
         // readCellFormula.
         if (m_arrayFormulaInfo.size() <= spans2) {
            m_arrayFormulaInfo.ensureCapacity(spans2 + 1);
         }

         // read the cells for the row
         for (Element cElement : reader.childElements(Element.c)) {
            assert cElement == Element.c;
            TCell cellNum = null;
            // A c element without t is numeric.
            Types.ST_CellType dataType = Types.ST_CellType.n;
            int cellStyle = 0;
            for (Attribute attribute : reader.attributes()) {
               switch (attribute) {
               case r:
                  cellNum = reader.getCell(m_tmpCell);
                  break;
               case s:
                  cellStyle = reader.getInt();
                  break;
               case t:
                  dataType = reader.getEnum(Types.ST_CellType.class);
                  break;
               }
            }

            // Every c needs an r reference, because the cell is placed by its column and array
            // ranges are tested against it.
            if (cellNum == null) {
               throw new InvalidFileException();
            }

            RWCell cell = null;
            double value = Double.NaN;
            boolean bValueRead = false;

            // read the value of the cell
            for (Element valueElement : reader.childElements()) {
               switch (valueElement) {
               case f:
                  // A second f inside the same c is rejected. readCellFormula may return null, for
                  // an empty formula text or a normal formula inside a recorded array range. cell
                  // then stays null, and the array fallback or the cached value below decides what
                  // is stored.
                  if (cell != null) {
                     throw new InvalidFileException();
                  }

                  cell = readCellFormula(lastCell, rw, reader, formulas, cellNum, sharedFormulaRefs);
                  break;

               case v:
                  bValueRead = true;
                  // The cached value is parsed according to t. For b, the text 0 or 1 is read as a
                  // number. For e, the error text becomes its published ordinal. For str, the text
                  // goes into the buffer. For s, the number is a shared-string index. An
                  // unexpected type clears bValueRead, so no value is stored.
                  switch (dataType) {
                  case b:
                     value = reader.getDouble();
                     break;

                  case e:
                     EnumAdapter adapter = reader.getEnumAdapter(ErrorValue.class);
                     value = adapter.getPublishedOrdinal();
                     break;

                  case str:
                     reader.getText(text);
                     break;

                  case s:
                     value = reader.getDouble();
                     break;

                  case n:
                     value = reader.getDouble();
                     break;

                  default:
                     bValueRead = false;
                     break;
                  }
                  break;

               case is:
                  // Inline text is read only when t is inlineStr. An is element under any other
                  // type is ignored.
                  if (dataType == Types.ST_CellType.inlineStr) {
                     for (Element tElement : reader.childElements(Element.t)) {
                        assert tElement == Element.t;
                        reader.getText(text);
                        bValueRead = true;
                     }
                  }

                  break;
               }
            }

            // If we're part of an array formula, then we need to get the
            // formula stored.
            if (cell == null && cellNum.getCol() < m_arrayFormulaInfo.size()) {
               ArrayFormulaInfo afi = m_arrayFormulaInfo.get(cellNum.getCol());
               if (afi != null) {
                  if (afi.contains(cellNum)) {
                     cell = newFormulaCell(lastCell, rw, cellNum.getRow(), cellNum.getCol(), afi.m_formula);
                  } else {
                     m_arrayFormulaInfo.set(cellNum.getCol(), null);
                  }
               }
            }

            // get cell contents
            if (bValueRead) {
               // A cached value creates a plain cell only when no formula cell exists. For a
               // formula cell, the same setters store the cached result on it.
               if (cell == null) {
                  cell = rw.newCell(lastCell, getCellFormat(cellStyle));
               }

               switch (dataType) {
               case b:
                  cell.setValue(value != 0);
                  break;
               case e:
                  cell.setError((short)value);
                  break;
               case inlineStr:
               case str:
                  cell.setValue(text);
                  break;
               case n:
                  cell.setValue(value);
                  break;

               case s:
                  // The shared-string index read from v is looked up in the workbook's table.
                  cell.setValue(getWorkbookRW().getSharedStringValue((int)value));
                  break;
               }
            }

            // If we have no contents, just store blank cell
            if (cell == null) {
               cell = rw.newCell(lastCell, getCellFormat(cellStyle));
            } else {
               cell.setFormat(getCellFormat(cellStyle));
            }

            row.putCell(cellNum.getCol(), cell);
            lastCell = cell;
         }
      }
   }

   /**
    * Looks up a cell format by style index in the workbook's style sheet. Callers pass 0 when no
    * usable index was given.
    */
   private RWFormat getCellFormat(int index) {
      return getWorkbookRW().getStyleSheet().getCellFormatBuilder().get(index);
   }

   /**
    * The drawing lives in a related part. r:id is required and names the relationship whose
    * context DrawingRW reads into a drawing the sheet creates.
    */
   private void readDrawing(RWSheet rw,
                            ReaderDecorator<Element, Attribute> reader,
                            ReaderContext context) throws AccessDeniedException,
                                                   InvalidFileException,
                                                   XMLException,
                                                   IOException {
      DrawingRW drawingRW = new DrawingRW(rw);
      String id = null;
      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case r_id:
            id = reader.getText();
            break;
         }
      }

      if (id == null) {
         throw new InvalidFileException();
      }

      drawingRW.read(rw.makeDrawing(), context.getRelatedContext(id));
   }

   /**
    * Each col covers an inclusive, 1-based min..max run. width is in characters and is stored in
    * 256ths, so 8.43 becomes 2158 after truncation. The default width is divided by 256 first, so
    * that the same multiplication yields it back. Outline levels above 7 are clamped to 7, and a
    * missing or non-positive min or max throws.
    */
   private void readCols(RWSheet rw,
                         ReaderDecorator<Element, Attribute> reader) throws InvalidFileException, XMLException {
      for (Element element : reader.childElements(Element.col)) {
         assert element == Element.col;
         int colMin = -1;
         int colMax = -1;
         boolean bestFit = false;
         boolean collapsed = false;
         boolean customWidth = false;
         boolean hidden = false;
         int outlineLevel = 0;
         int styleIndex = 0;
         double width = rw.getDefaultColWidth() / 256.0;
         for (Attribute attribute : reader.attributes()) {
            switch (attribute) {
            case collapsed:
               collapsed = reader.getBoolean();
               break;

            case hidden:
               hidden = reader.getBoolean();
               break;

            case outlineLevel:
               outlineLevel = reader.getInt();
               break;

            case bestFit:
               bestFit = reader.getBoolean();
               break;

            case customWidth:
               customWidth = reader.getBoolean();
               break;

            case max:
               colMax = reader.getInt();
               break;

            case min:
               colMin = reader.getInt();
               break;

            case style:
               styleIndex = reader.getInt();
               break;

            case width:
               width = reader.getDouble();
               break;
            }
         }
         if (colMin <= 0 || colMax <= 0) {
            throw new InvalidFileException();
         }

         if (outlineLevel > 7) {
            outlineLevel = 7;
         }

         int widthInBiffUnits = (int)(width * 256);
         // min and max become zero-based here. The width counts as automatic unless customWidth is
         // set.
         rw.setColInfo(colMin - 1, colMax - 1, !customWidth, bestFit, widthInBiffUnits, getCellFormat(styleIndex),
                       outlineLevel, collapsed, hidden);
      }
   }

   /**
    * One conditionalFormatting element becomes one RWConditionalFormatInfo. All areas of the
    * space-separated sqref are merged into one Region, and each cfRule child adds a rule to the
    * same info.
    */
   private void readConditionalFormatting(RWSheet rw,
                                          ReaderDecorator<Element, Attribute> reader) throws XMLException,
                                                                                      InvalidFileException {
      RWConditionalFormatInfo cfInfo = rw.createConditionalFormatInfo();
      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case sqref:
            TArea[] sqref = reader.getAreas();
            Region rgn = new Region();
            for (TArea area : sqref) {
               rgn.add(area);
            }
            cfInfo.add(rgn);
            break;
         }
      }

      for (Element child : reader.childElements(Element.cfRule)) {
         assert child == Element.cfRule;
         readConditionalFormatRule(reader, rw, cfInfo);
      }
   }

   /**
    * Only cellIs and expression rules are kept. Any other type, or a missing type, reports the
    * info's unsupported-feature value to the book and removes the whole info from the sheet. dxfId
    * selects a differential format from the style sheet, and the operator is stored as its
    * published ordinal.
    */
   private void readConditionalFormatRule(ReaderDecorator<Element, Attribute> reader,
                                          RWSheet rw,
                                          RWConditionalFormatInfo cfInfo) throws XMLException,
                                                                         InvalidFileException {
      EnumAdapter type = null;
      RWConditionalFormat cf = cfInfo.createConditionalFormat(null);
      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case dxfId:
            int dxfId = reader.getInt();
            RWDifferentialFormat dxf = getWorkbookRW().getStyleSheet()
                                                                            .getDifferentialFormatBuilder()
                                                                            .get(dxfId);
            cf.setDifferentialFormat(dxf);
            break;

         case type:
            type = reader.getEnumAdapter(Types.ST_CfType.class);
            break;

         case operator:
            EnumAdapter operator = reader.getEnumAdapter(Types.ST_ConditionalFormattingOperator.class);
            cf.setOperator((short)operator.getPublishedOrdinal());
            break;
         }
      }

      // Verify that the conditional formatting rule type is supported
      Types.ST_CfType conditionalFormatRuleType = (type == null) ? null : (Types.ST_CfType)type.getEnumValue();
      if (conditionalFormatRuleType != Types.ST_CfType.cellIs
            && conditionalFormatRuleType != Types.ST_CfType.expression) {
         rw.getBook().addUnsupportedFeature(cfInfo.getUnsupportedTypeFeatureEnum());
         rw.removeConditionalFormatInfo(cfInfo);
         return;
      }

      cf.setType((short)type.getPublishedOrdinal());
      try {
         int formulaCount = 0;

         for (Element formulaElement : reader.childElements(Element.formula)) {
            assert formulaElement == Element.formula;
            reader.getText(m_tmpBuf);

            // Formulas are parsed relative to the info's top-left cell, so relative references are
            // resolved from that corner. The first formula child becomes formula1 and every later
            // one formula2, which means a third child overwrites the second.
            RWFormula formula = rw.parseFormula(m_group.getStringParser(m_tmpBuf), cfInfo.getTopRow(),
                                                cfInfo.getLeftColumn(), false, m_bli);

            if (formulaCount == 0) {
               cf.setFormula1(formula);
               formulaCount++;
            } else {
               cf.setFormula2(formula);
            }
         }
      } catch (F1Exception e) {
         // Parse failures surface as InvalidFileException, so one bad rule aborts reading the
         // sheet.
         throw new InvalidFileException(e);
      }

      cfInfo.addConditionalFormat(cf);
   }

   /**
    * A link needs r:id, location, or both. location alone is a target inside the workbook and gets
    * type 0. With r:id, the external path comes from the relationship, and any location is
    * appended after '#'.
    */
   private void readHyperlinks(RWSheet rw,
                               ReaderDecorator<Element, Attribute> reader,
                               ReaderContext context) throws InvalidFileException, XMLException {
      for (Element element : reader.childElements(Element.hyperlink)) {
         assert element == Element.hyperlink;
         TArea range = null;
         String tooltip = null;
         String action = null;
         String relationID = null;

         for (Attribute attribute : reader.attributes()) {
            switch (attribute) {
            case r_id:
               relationID = reader.getText();
               break;

            case location:
               action = reader.getText();
               break;

            case ref:
               range = reader.getArea(range);
               break;

            case tooltip:
               tooltip = reader.getText();
               break;
            }
         }

         if (relationID == null && action == null) {
            throw new InvalidFileException();
         }

         try {
            // link types: 0 location in the workbook, 1 URL or mail, 3 file, 4 other path
            String linkString;
            int linkType;
            if (relationID == null) {
               assert action != null;
               linkString = action;
               linkType = 0;
            } else {
               linkString = context.getRelatedExternalPath(relationID) + ((action == null) ? "" : ("#" + action));

               if (linkString.startsWith(FILE_PROTOCOL_PREFIX)) {
                  linkString = linkString.substring(FILE_PROTOCOL_PREFIX.length());
                  linkType = 3;
               } else if (linkString.startsWith(MAILTO_PROTOCOL_PREFIX)
                     || linkString.indexOf(PROTOCOL_SEPARATOR) >= 0) {
                  linkType = 1;
               } else {
                  linkType = 4;
               }
            }

            // %20 is used by a spaces in hyperlinks in OOXML, so we need to
            // remove the %20 and replace with spaces since that's what Excel
            // displays in the UI.
            linkString = linkString.replaceAll("%20", " ");
            rw.addHyperlink(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), linkString, linkType,
                            tooltip);
         } catch (F1Exception e) {
            throw new InvalidFileException(e);
         }
      }
   }

   /**
    * Reads every sheetView, but only the one with workbookViewId 0 creates a sheet view and has
    * its pane and selection children read. A view without workbookViewId throws. Zoom defaults to
    * 100 and the display flags to their schema defaults.
    */
   private void readSheetViews(RWSheet rw,
                               ReaderDecorator<Element, Attribute> reader,
                               ReaderContext context) throws XMLException,
                                                      InvalidFileException {
      for (Element element : reader.childElements(Element.sheetView)) {
         assert element == Element.sheetView;
         boolean showFormulas = false;
         boolean showGridLines = true;
         boolean showZeros = true;
         boolean showRowColHeaders = true;
         boolean showOutlineSymbols = true;
         int zoom = 100;
         int topRow = 0, leftCol = 0, id = -1;
         boolean rightToLeft = false;
         boolean defaultGridColor = true;
         boolean selected = false;

         for (Attribute attribute : reader.attributes()) {
            switch (attribute) {
            case defaultGridColor:
               defaultGridColor = reader.getBoolean();
               break;

            case rightToLeft:
               rightToLeft = reader.getBoolean();
               break;

            case tabSelected:
               selected = reader.getBoolean();
               break;

            case showFormulas:
               showFormulas = reader.getBoolean();
               break;

            case showGridLines:
               showGridLines = reader.getBoolean();
               break;

            case showOutlineSymbols:
               showOutlineSymbols = reader.getBoolean();
               break;

            case showRowColHeaders:
               showRowColHeaders = reader.getBoolean();
               break;

            case showZeros:
               showZeros = reader.getBoolean();
               break;

            case topLeftCell:
               // topLeftCell sets the first visible row and column of the view.
               m_tmpCell = reader.getCell(m_tmpCell);
               topRow = m_tmpCell.getRow();
               leftCol = m_tmpCell.getCol();
               break;

            case zoomScale:
               zoom = reader.getInt();
               break;
            case workbookViewId:
               id = reader.getInt();
               break;
            }
         }

         if (id < 0) {
            throw new InvalidFileException();
         }

         if (id == 0) {
            RWSheetView sheetView = rw.createSheetView(id, defaultGridColor, rightToLeft, selected, showFormulas,
                                                       showGridLines, showOutlineSymbols, showRowColHeaders, showZeros,
                                                       topRow, leftCol, zoom);

            // Both the active pane and the selection pane start at the top-left pane's published
            // ordinal. Selection values carry over to a later selection element that omits them.
            int activePane = context.getEnumAdapter(Types.ST_Pane.topLeft).getPublishedOrdinal();
            int paneNumber = activePane;
            Types.ST_PaneState state = Types.ST_PaneState.split;
            int splitTopRow = 0;
            int splitLeftCol = 0;
            double xSplit = 0;
            double ySplit = 0;
            TCell activeCellRef = null;
            int activeCellId = 0;
            TArea[] selectedAreas = {
                  new TArea(0, 0),
            };
            for (Element pElement : reader.childElements()) {
               switch (pElement) {
               case pane:
                  for (Attribute attribute : reader.attributes()) {
                     switch (attribute) {
                     case activePane:
                        EnumAdapter adapter = reader.getEnumAdapter(Types.ST_Pane.class);
                        activePane = adapter.getPublishedOrdinal();
                        break;

                     case state:
                        state = reader.getEnum(Types.ST_PaneState.class);
                        break;

                     case xSplit:
                        xSplit = reader.getDouble();
                        break;

                     case ySplit:
                        ySplit = reader.getDouble();
                        break;

                     case topLeftCell:
                        m_tmpCell = reader.getCell(m_tmpCell);
                        splitTopRow = m_tmpCell.getRow();
                        splitLeftCol = m_tmpCell.getCol();
                        break;
                     }
                  }

                  // frozen and frozenSplit both mark the pane as frozen, and only frozen sets the
                  // second flag. Split positions are truncated to int.
                  sheetView.setPane((state == Types.ST_PaneState.frozen || state == Types.ST_PaneState.frozenSplit),
                                    (state == Types.ST_PaneState.frozen), (int)xSplit, (int)ySplit, splitTopRow,
                                    splitLeftCol, activePane);
                  break;
               case selection:
                  for (Attribute attribute : reader.attributes()) {
                     switch (attribute) {
                     case pane:
                        EnumAdapter adapter = reader.getEnumAdapter(Types.ST_Pane.class);
                        paneNumber = adapter.getPublishedOrdinal();
                        break;

                     case activeCell:
                        activeCellRef = reader.getCell(activeCellRef);
                        break;

                     case activeCellId:
                        activeCellId = reader.getInt();
                        break;

                     case sqref:
                        selectedAreas = reader.getAreas();
                        break;
                     }
                  }

                  // Each selection is applied to its pane. Without sqref, the selection defaults
                  // to a single A1 area.
                  sheetView.setSelection(paneNumber, activeCellRef, activeCellId, selectedAreas);
                  break;
               }
            }
         }
      }
   }

   private void readAutoFilter(RWSheet rw,
                               ReaderDecorator<Element, Attribute> reader,
                               ReaderContext context) throws InvalidFileException, XMLException {
      // The ref creates one filter per column of the area. colId in filterColumn then indexes
      // these filters, counting from 0.
      for (Attribute attribute : reader.attributes(Attribute.ref)) {
         assert attribute == Attribute.ref;
         m_tmpArea = reader.getArea(m_tmpArea);
         rw.getDataFilter().createAutoFilters(m_tmpArea);
      }

      for (Element element : reader.childElements()) {
         switch (element) {
         case filterColumn:
            readFilterColumn(rw, reader, context);
            break;
         }
      }
   }

   private void readFilterColumn(RWSheet rw,
                                 ReaderDecorator<Element, Attribute> reader,
                                 ReaderContext context) throws InvalidFileException, XMLException {
      int colID = -1;

      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case colId:
            colID = reader.getInt();
            break;
         }
      }

      // colId is required, because it picks which of the created filters receives the criteria.
      if (colID < 0) {
         throw new InvalidFileException();
      }

      RWFilter rwFilter = rw.getDataFilter().getAutoFilter(colID);

      for (Element element : reader.childElements()) {
         switch (element) {
         case customFilters:
            readCustomFilters(rwFilter, reader, context);
            break;
         case filters:
            readFilters(rwFilter, reader);
            break;
         case top10:
            readTop10(rwFilter, reader);
            break;
         }
      }
   }

   /**
    * Holds at most two criteria values, and i counts the slots used. blank takes the first slot as
    * null, and each filter val fills the next one. A third entry stops the loop with i at 3, so no
    * criteria are set. For example, blank plus one value gives (null, value), two values give (v1,
    * v2), and blank plus two values sets nothing.
    */
   private void readFilters(RWFilter rwFilter,
                            ReaderDecorator<Element, Attribute> reader) throws XMLException {
      // Handle the filters case
      boolean bShowBlanks = false;
      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case blank:
            bShowBlanks = reader.getBoolean();
         }
      }

      String[] filterValues = new String[2];
      int i = 0;
      if (bShowBlanks) {
         filterValues[i] = null;
         i++;
      }

      for (Element element : reader.childElements(Element.filter)) {
         assert element == Element.filter;
         if (++i > 2) {
            break;
         }

         for (@SuppressWarnings("unused") Attribute attribute : reader.attributes(Attribute.val)) {
            assert attribute == Attribute.val;
            filterValues[i - 1] = reader.getText();
         }
      }

      // Initialize the filter.
      if (i > 0 && i < 3) {
         rwFilter.initializeFilterCriteriaValues(filterValues[0], filterValues[1]);
      }
   }

   /**
    * At most two customFilter children fill the two criteria slots. A third trips the assertion
    * and is otherwise ignored. A missing second child leaves operation 0 and a null value, which
    * writeSingleCustomFilter later skips.
    */
   private void readCustomFilters(RWFilter filter,
                                  ReaderDecorator<Element, Attribute> reader,
                                  ReaderContext context) throws XMLException {
      boolean and = false;
      int[] operations = {
            0, 0
      };
      String[] values = {
            null, null
      };

      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case and:
            and = reader.getBoolean();
            break;
         }
      }

      int currentIndex = 0;
      for (Element element : reader.childElements(Element.customFilter)) {
         assert element == Element.customFilter;
         if (currentIndex < 2) {
            for (Attribute attribute : reader.attributes()) {
               switch (attribute) {
               case operator:
                  EnumAdapter adapter = reader.getEnumAdapter(Types.ST_FilterOperator.class);
                  operations[currentIndex] = adapter.getPublishedOrdinal();
                  break;

               case val:
                  values[currentIndex] = reader.getText();
                  break;
               }
            }

            // An operator still at 0 means none was read, so the criterion defaults to equal.
            if (operations[currentIndex] == 0) {
               operations[currentIndex] = context.getEnumAdapter(Types.ST_FilterOperator.equal).getPublishedOrdinal();
            }
            currentIndex++;
         } else {
            assert false : "We only support 2 conditions on a custom filter.";
            break;
         }
      }

      filter.initializeCustomFilter(operations[0], operations[1], values[0], values[1], and);
   }

   private void readTop10(RWFilter rwFilter,
                          ReaderDecorator<Element, Attribute> reader) throws XMLException {
      double filterVal = 0.0;
      boolean percent = false;
      boolean top = true;
      double val = 0.0;

      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case filterVal:
            filterVal = reader.getDouble();
            break;

         case percent:
            percent = reader.getBoolean();
            break;

         case top:
            top = reader.getBoolean();
            break;

         case val:
            val = reader.getDouble();
            break;
         }
      }

      // The threshold is handed over as text built from the double, so 5 becomes 5.0. val is
      // truncated to an int count.
      rwFilter.initializeTop10Filter(String.valueOf(filterVal), top, percent, (int)val);
   }

   /**
    * Defaults follow a single-sheet page setup. newPrint stays true only when none of paperSize,
    * scale, orientation or copies appear.
    */
   private void readPageSetup(RWSheet rw,
                              ReaderDecorator<Element, Attribute> reader) throws XMLException, InvalidFileException {
      // Some attrs have default values of 0 for row/col scenarios,
      // which should never be the case for a single sheet page setup.
      // So these attrs default to their state in Excel, where possible.
      int paperSize = 1;
      int scale = 100;
      int firstPageNumber = 1;
      int fitToWidth = 1;
      int fitToHeight = 1;
      int useFirstPageNumber = 0;
      int useFirstPageNumberValue = 0;
      Types.ST_PageOrder pageOrder = Types.ST_PageOrder.downThenOver;
      Types.ST_Orientation orientation = Types.ST_Orientation._default;
      boolean bw = false;
      int numCopies = 1;
      @SuppressWarnings("unused")
      Object relationID = null;

      boolean newPrint = true;

      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case r_id:
            relationID = reader.getText();
            break;

         case paperSize:
            paperSize = reader.getInt();
            // Paper sizes above 41 are reset to 1. Negative values are rejected by the check
            // below.
            if ((paperSize > 41)) {
               paperSize = 1;
            }
            newPrint = false;
            break;

         case scale:
            scale = reader.getInt();
            newPrint = false;
            break;

         case useFirstPageNumber:
            useFirstPageNumberValue = 1;
            useFirstPageNumber = reader.getInt() != 0 ? 1 : 0;
            break;

         case firstPageNumber:
            firstPageNumber = reader.getInt();
            break;

         case fitToWidth:
            fitToWidth = reader.getInt();
            break;

         case fitToHeight:
            fitToHeight = reader.getInt();
            break;

         case pageOrder:
            pageOrder = reader.getEnum(Types.ST_PageOrder.class);
            break;

         case orientation:
            orientation = reader.getEnum(Types.ST_Orientation.class);
            newPrint = false;
            break;

         case blackAndWhite:
            bw = reader.getBoolean();
            break;

         case copies:
            numCopies = reader.getInt();
            newPrint = false;
            break;
         }
      }

      // A negative paper size or fit value throws, as does a scale outside 0..400.
      if (paperSize < 0 || scale < 0 || scale > 400 || fitToWidth < 0 || fitToHeight < 0) {
         throw new InvalidFileException();
      }

      RWPrintInfo printInfo = rw.getPrintInfo();

      printInfo.setNew(newPrint);
      printInfo.setPaperSize((short)paperSize);
      printInfo.setScale(scale);
      // With useFirstPageNumber present, automatic numbering is on only when it is 0. Without it,
      // automatic numbering is assumed only when firstPageNumber is 1. For example,
      // useFirstPageNumber 1 with firstPageNumber 3 gives fixed numbering from 3, and
      // firstPageNumber 3 alone also gives fixed numbering.
      if (useFirstPageNumberValue != 0) {
         printInfo.setAutoPageNumbering(useFirstPageNumber == 0);
         printInfo.setFirstPageNumber(firstPageNumber);
      } else {
         printInfo.setAutoPageNumbering(firstPageNumber == 1);
         printInfo.setFirstPageNumber(firstPageNumber);
      }
      printInfo.setFitToWidth(fitToWidth);
      printInfo.setFitToHeight(fitToHeight);
      printInfo.setLeftToRight((pageOrder == Types.ST_PageOrder.overThenDown));
      printInfo.setLandscape((orientation == Types.ST_Orientation.landscape));
      printInfo.setNoColor(bw);
      printInfo.setNumberOfCopies(numCopies);
   }

   private void readSheetProperties(RWSheet rw,
                                    ReaderDecorator<Element, Attribute> reader) throws XMLException {
      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case codeName:
            rw.setCodeName(reader.getText());
            break;

         case filterMode:
            // filterMode can only turn data hiding on. A false value leaves the current state as
            // it is.
            if (reader.getBoolean()) {
               rw.setHidingData(true);
            }
            break;

         case transitionEvaluation:
            rw.setLotusEvaluation(reader.getBoolean());
            break;
         }
      }

      for (Element element : reader.childElements()) {
         switch (element) {
         case pageSetUpPr:
            readPageSetupProperties(rw, reader);
            break;

         case outlinePr:
            readOutlineProperties(rw, reader);
            break;
         }
      }
   }

   private void readPageSetupProperties(RWSheet rw,
                                        ReaderDecorator<Element, Attribute> reader) throws XMLException {
      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case fitToPage:
            rw.getPrintInfo().setFitToPage(reader.getBoolean());
            break;
         }
      }
   }

   /**
    * summaryBelow and summaryRight describe summary after detail, while the model keeps
    * before-detail flags, so each value is negated. Absent attributes leave the model's flags
    * untouched.
    */
   private void readOutlineProperties(RWSheet rw,
                                      ReaderDecorator<Element, Attribute> reader) throws XMLException {
      // There are 2 parameters not supported by the Outline object:
      // applyStyles - Indicates whether the Office Open XML consumer shall
      // automatically apply the outline styles when the outline view is
      // displayed.
      // showOutlineSymbols - Indicates whether a worksheet has outline symbols
      // visible.
      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case summaryBelow:
            rw.setSummaryRowsBeforeDetail(!reader.getBoolean());
            break;

         case summaryRight:
            rw.setSummaryColsBeforeDetail(!reader.getBoolean());
            break;
         }
      }
   }

   private void readBreaks(RWPageBreaks pageBreaks,
                           ReaderDecorator<Element, Attribute> reader,
                           int defaultMax) throws XMLException {
      // the counts are read but not used, the breaks are added one by one
      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case count:
            reader.getInt();
            break;

         case manualBreakCount:
            reader.getInt();
            break;
         }
      }

      for (Element element : reader.childElements(Element.brk)) {
         assert element == Element.brk;
         readBrk(reader, pageBreaks, defaultMax);
      }
   }

   /**
    * id is the break position and defaults to 0, and min defaults to 0. A max at or past the
    * limit, such as 16383 for row breaks, is stored as -1. writeBreaks turns -1 back into the
    * limit.
    */
   private void readBrk(ReaderDecorator<Element, Attribute> reader,
                        RWPageBreaks pageBreaks,
                        int max) throws XMLException {
      int breakID = 0;
      int minimum = 0;
      int maximum = -1;

      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case max:
            maximum = reader.getInt();
            if (maximum >= max) {
               maximum = -1;
            }
            break;

         case min:
            minimum = reader.getInt();
            break;

         case id:
            breakID = reader.getInt();
            break;
         }
      }

      pageBreaks.addBreak(breakID, minimum, maximum);
   }

   private void readHeaderFooter(RWSheet rw,
                                 ReaderDecorator<Element, Attribute> reader) throws XMLException {
      /* currently parsing only those values which already exist */

      RWPrintInfo printInfo = rw.getPrintInfo();

      // Only the odd-page header and footer are kept, and their text is stored as read. Any other
      // child of headerFooter is ignored.
      for (Element element : reader.childElements()) {
         switch (element) {
         case oddFooter:
            printInfo.setFooter(reader.getText());
            break;

         case oddHeader:
            printInfo.setHeader(reader.getText());
            break;
         }
      }
   }

   private void readPrintOptions(RWSheet rw,
                                 ReaderDecorator<Element, Attribute> reader) throws XMLException {
      /* currently parsing only those values which already exist */

      RWPrintInfo printInfo = rw.getPrintInfo();

      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case gridLines:
            printInfo.setShowGridLines(reader.getBoolean());
            break;

         // One headings attribute drives both row and column headings. writePrintOptions merges
         // them the same way.
         case headings:
            boolean headings = reader.getBoolean();
            printInfo.setShowRowHeadings(headings);
            printInfo.setShowColHeadings(headings);
            break;

         case horizontalCentered:
            printInfo.setHorizontalCentered(reader.getBoolean());
            break;

         case verticalCentered:
            printInfo.setVerticalCentered(reader.getBoolean());
            break;
         }
      }
   }

   private void readPageMargins(RWSheet rw,
                                ReaderDecorator<Element, Attribute> reader) throws XMLException {
      RWPrintInfo printInfo = rw.getPrintInfo();

      // Each margin present is stored as read. Absent ones keep their current values.
      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case top:
            printInfo.setTopPageMargin(reader.getDouble());
            break;

         case bottom:
            printInfo.setBottomPageMargin(reader.getDouble());
            break;

         case footer:
            printInfo.setFooterPageMargin(reader.getDouble());
            break;

         case header:
            printInfo.setHeaderPageMargin(reader.getDouble());
            break;

         case left:
            printInfo.setLeftPageMargin(reader.getDouble());
            break;

         case right:
            printInfo.setRightPageMargin(reader.getDouble());
            break;
         }
      }
   }

   private void readSheetFormatProperties(RWSheet rw,
                                          ReaderDecorator<Element, Attribute> reader) throws XMLException {
      // baseColWidth, outlineLevelCol, outlineLevelRow and the other
      // attributes of the CT_SheetFormatPr are skipped, as we don't store them.

      for (Attribute attribute : reader.attributes()) {
         // customHeight true means the default row height is not automatic. Widths are stored in
         // 256ths of a character and heights in twentieths, so defaultRowHeight 15 becomes 300.
         switch (attribute) {
         case customHeight:
            rw.setDefRowHeightAuto(!reader.getBoolean());
            break;
         case defaultColWidth:
            rw.setDefaultColumnWidth((int)(reader.getDouble() * 256.0));
            break;
         case defaultRowHeight:
            rw.setDefaultRowHeight((int)(reader.getDouble() * 20.0));
            break;
         default:
            break;
         }
      }
   }

   private void readMergeCells(RWSheet rw,
                               ReaderDecorator<Element, Attribute> reader) throws XMLException, InvalidFileException {
      // the 'count' attribute is not used, only the area refs are read
      for (Element element : reader.childElements(Element.mergeCell)) {
         assert element == Element.mergeCell;
         // Each mergeCell adds its area. The shared m_tmpArea is refilled for every entry.
         for (Attribute attribute : reader.attributes(Attribute.ref)) {
            assert attribute == Attribute.ref;
            m_tmpArea = reader.getArea(m_tmpArea);
            rw.addMergedCell(m_tmpArea);
         }
      }
   }

   /**
    * Excel by default has the default protection values set to true apparently.
    * A number of elements defaults to true if there is no object protection
    * element being overridden. The elements are: autoFilter, deleteColumns,
    * deleteRows, formatCells, formatColumns, formatRows, insertColumns,
    * insertHyperlinks, insertRows, objects, pivotTables, scenarios, sort.
    */
   private void initializeSheetProtection(RWSheet rw) {
      rw.setObjectsLocked(true);
      rw.setScenariosLocked(true);
      rw.setAutoFilterLocked(true);
      rw.setDeleteColumnsLocked(true);
      rw.setDeleteRowsLocked(true);
      rw.setFormatCellsLocked(true);
      rw.setFormatColumnsLocked(true);
      rw.setFormatRowsLocked(true);
      rw.setInsertColumnsLocked(true);
      rw.setInsertHyperlinksLocked(true);
      rw.setInsertRowsLocked(true);
      rw.setPivotTablesLocked(true);

      rw.setSelectLockedCellsLocked(false);
      rw.setSelectUnlockedCellsLocked(false);
      rw.setSheetLocked(false);
      rw.setSortLocked(true);
   }

   private void readSheetProtection(RWSheet rw,
                                    ReaderDecorator<Element, Attribute> reader) throws XMLException, InvalidFileException {
      boolean objectProtectionSet = false;
      boolean scenariosProtectionSet = false;

      for (Attribute attribute : reader.attributes()) {
         switch (attribute) {
         case sheet:
            rw.setSheetLocked(reader.getBoolean());
            break;
         case objects:
            objectProtectionSet = true;
            rw.setObjectsLocked(reader.getBoolean());
            break;
         case scenarios:
            scenariosProtectionSet = true;
            rw.setScenariosLocked(reader.getBoolean());
            break;

         case formatCells:
            rw.setFormatCellsLocked(reader.getBoolean());
            break;
         case formatColumns:
            rw.setFormatColumnsLocked(reader.getBoolean());
            break;
         case formatRows:
            rw.setFormatRowsLocked(reader.getBoolean());
            break;
         case insertColumns:
            rw.setInsertColumnsLocked(reader.getBoolean());
            break;
         case insertRows:
            rw.setInsertRowsLocked(reader.getBoolean());
            break;
         case insertHyperlinks:
            rw.setInsertHyperlinksLocked(reader.getBoolean());
            break;
         case deleteColumns:
            rw.setDeleteColumnsLocked(reader.getBoolean());
            break;
         case deleteRows:
            rw.setDeleteRowsLocked(reader.getBoolean());
            break;

         case selectLockedCells:
            rw.setSelectLockedCellsLocked(reader.getBoolean());
            break;
         case sort:
            rw.setSortLocked(reader.getBoolean());
            break;
         case autoFilter:
            rw.setAutoFilterLocked(reader.getBoolean());
            break;
         case pivotTables:
            rw.setPivotTablesLocked(reader.getBoolean());
            break;
         case selectUnlockedCells:
            rw.setSelectUnlockedCellsLocked(reader.getBoolean());
            break;

         case password:
            rw.setProtectionPassword(reader.getHexShort());
            break;
         }
      }

      // After the attributes are read, a locked sheet that does not mention objects or scenarios
      // gets both as false. For example, sheet true alone leaves objects and scenarios false and
      // the other flags at their defaults. Without a sheetProtection element, the sheet stays
      // unlocked and both stay true.
      if (rw.isSheetLocked()) {
         if (!objectProtectionSet) {
            // These default to true, so if they are not set in the sheet
            // protection element and sheet protection is enabled, then they
            // should be set to false.
            rw.setObjectsLocked(false);
         }
         if (!scenariosProtectionSet) {
            rw.setScenariosLocked(false);
         }
      }
   }

   /**
    * Resolves the f element of one cell into an RWFormula, or null when nothing is parsed. A
    * shared formula with an unknown si is parsed at this cell and stored at that index. A later
    * shared cell with the same si then gets the very same object without reading its text, so
    * every cell of the group shares one formula instance.
    */
   private RWCell readCellFormula(RWCell lastCell,
                                  RWSheet sheet,
                                  ReaderDecorator<Element, Attribute> reader,
                                  ArrayList<RWFormula> formulas,
                                  TCell cellNum,
                                  Map<TArea, String> sharedFormulaRefs) throws InvalidFileException,
                                                                        XMLException,
                                                                        IOException {
      try {
         TArea sharedArea = null;
         int sharedFormID = -1;
         Types.ST_CellFormulaType type = Types.ST_CellFormulaType.normal;

         for (Attribute attribute : reader.attributes()) {
            switch (attribute) {
            case t:
               type = reader.getEnum(Types.ST_CellFormulaType.class);
               break;

            case ref:
               sharedArea = reader.getArea(m_tmpArea);
               break;

            case si:
               sharedFormID = reader.getInt();
               break;
            }
         }

         RWFormula formula = null;
         boolean bInterpretFormula = true;
         if (type == Types.ST_CellFormulaType.shared) {
            // A shared formula must carry si, and any other formula type must not.
            if (sharedFormID < 0) {
               throw new InvalidFileException();
            }
            if (sharedFormID < formulas.size()) {
               formula = formulas.get(sharedFormID);
            }
         } else if (sharedFormID >= 0) {
            throw new InvalidFileException();
         }

         if (formula == null) {
            reader.getText(m_tmpBuf);

            // An empty formula text is not parsed, and the cell then keeps only its cached value.
            if (m_tmpBuf.length() <= 0) {
               bInterpretFormula = false;
            }

            if (type == Types.ST_CellFormulaType.array) {
               if (sharedArea == null) {
                  throw new InvalidFileException();
               }

               // The array formula's text is recorded by range. A normal formula inside a recorded
               // range is not parsed again, because such cells get the anchor's formula instead.
               sharedFormulaRefs.put(new TArea(sharedArea), m_tmpBuf.toString());
            } else {
               for (TArea area : sharedFormulaRefs.keySet()) {
                  if (area.contains(cellNum)) {
                     bInterpretFormula = false;
                     break;
                  }
               }
            }

            if (bInterpretFormula) {
               StringParser text = m_group.getStringParser(m_tmpBuf);

               try {
                  formula = sheet.parseFormula(text, cellNum.getRow(), cellNum.getCol(),
                                               type == Types.ST_CellFormulaType.array, m_bli);

                  // An unrecognised formula is still kept, and the book records an unsupported
                  // feature whose text includes the zero-based row, column and raw formula.
                  if (formula.isInvalidFormula()) {
                     String cellLocInfo = "row(" + cellNum.getRow() + "), column(" + cellNum.getCol() + ")";
                     String cellFormula = m_tmpBuf.toString();
                     String featureInfo = ", " + cellLocInfo + ", " + cellFormula;
                     sheet.getBook().addUnsupportedFeature(formula.getUnrecognizedFormulaFeatureEnum(featureInfo));
                  }
               } finally {
                  // The parser is taken from the group's pool and is returned even when parsing
                  // throws.
                  m_group.release(text);
               }
            }

            if (type == Types.ST_CellFormulaType.shared) {
               // The list grows with nulls until si is a valid index. For example, si 3 with size
               // 1 adds entries 1, 2 and 3 and then stores at index 3.
               while (formulas.size() <= sharedFormID) {
                  formulas.add(null);
               }
               formulas.set(sharedFormID, formula);
            }
         }

         // The formula is marked with its range and stored under every column from col1 to col2,
         // so the list index always equals the column. Missing columns before col1 are padded with
         // null. For example, ref C2:D3 on an empty list adds null for A and B and the same info
         // for C and D.
         if (type == Types.ST_CellFormulaType.array) {
            formula.setArrayRange(sharedArea.getRow1(), sharedArea.getCol1(), sharedArea.getRow2(), sharedArea.getCol2());
            for (int col = m_arrayFormulaInfo.size(); col < sharedArea.getCol1(); col++) {
               m_arrayFormulaInfo.add(col, null);
            }
            ArrayFormulaInfo afi = new ArrayFormulaInfo(formula, sharedArea);
            for (int col = sharedArea.getCol1(); col <= sharedArea.getCol2(); col++) {
               // the list is indexed by column, so existing entries are replaced
               if (col < m_arrayFormulaInfo.size()) {
                  m_arrayFormulaInfo.set(col, afi);
               } else {
                  m_arrayFormulaInfo.add(col, afi);
               }
            }
         }

         return (formula == null) ? null : newFormulaCell(lastCell, sheet, cellNum.getRow(), cellNum.getCol(), formula);
      } catch (InvalidArgumentException e) {
         throw new InvalidFileException(e);
      }
   }

   /**
    * Creates a calculated cell at the given row and column, chained after lastCell, and attaches
    * the formula to it.
    */
   private RWCell newFormulaCell(RWCell lastCell,
                                 RWSheet sheet,
                                 int row,
                                 int col,
                                 RWFormula formula) {
      RWCell cell = sheet.newCalcCell(lastCell, row, col);
      cell.setFormula(formula);
      return cell;
   }

   @Override
   protected void write(RWSheet readWriteObject,
                        WriterDecorator<Element, Attribute> writer,
                        WriterContext writerContext) throws Throwable {
      // m_group and m_bli are refreshed for the sheet being written, because formula unparsing in
      // the helpers uses them.
      m_group = readWriteObject.getGroup();
      m_bli = m_group.getBasicLocaleInfo(1073741828);
      if (m_chartSheet) {
         writeChartSheet(readWriteObject, writer, writerContext);
      } else {
         writeWorkSheet(readWriteObject, writer, writerContext);
      }
   }

   private void writeWorkSheet(RWSheet sheet,
                               WriterDecorator<Element, Attribute> writer,
                               WriterContext context) throws IOException, XMLException {
      // Children are written in a fixed sequence. Changing the order of these calls changes the
      // order of the elements in the part.
      writer.startDocument(Element.worksheet);
      writeSheetProperties(sheet, writer);

      writer.startElement(Element.dimension);

      sheet.getDimensions(m_tmpArea);
      // The dimension area is clamped in place, and the package is flagged when clamping was
      // needed.
      if (isInvalidInExcel2007(m_tmpArea, true)) {
         context.getPackageRW().setLostData();
      }
      writer.writeAttribute(Attribute.ref, m_tmpArea);

      // The per-column cache is sized to the clamped last column plus one, so it holds at most
      // 16384 entries. It is reallocated only when too small and is otherwise cleared, so no range
      // from a previous sheet survives.
      if (m_sharedFormulaInfo == null || m_tmpArea.getCol2() >= m_sharedFormulaInfo.length) {
         m_sharedFormulaInfo = new SharedFormulaInfo[m_tmpArea.getCol2() + 1];
      } else {
         Arrays.fill(m_sharedFormulaInfo, null);
      }

      writer.finishElement();

      writeSheetViews(sheet, writer, context);
      writeSheetFormatProperties(sheet, writer);
      writeCols(sheet, writer, context);
      writeSheetData(sheet, writer, context);
      writeSheetProtection(sheet, writer);

      writeAutoFilter(sheet, writer, context);
      writeMergeCells(sheet, writer);
      writeConditionalFormatting(sheet, writer, context);
      writeHyperlinks(sheet, writer, context);
      writePrintOptions(sheet, writer);
      writePageMargins(sheet, writer);
      writePageSetup(sheet, writer);
      writeHeaderFooter(sheet, writer);
      writeRowBreaks(sheet, writer);
      writeColBreaks(sheet, writer);
      writeDrawing(sheet, writer, context);
      writePivotRanges(sheet, writer, context);
      writer.finishDocument();
   }

   /**
    * Chart sheets have no cell data, columns, filters, merges or pivot tables, so only these
    * elements are written.
    */
   private void writeChartSheet(RWSheet sheet,
                                WriterDecorator<Element, Attribute> writer,
                                WriterContext context) throws IOException, XMLException {
      writer.startDocument(Element.chartsheet);
      writeSheetProperties(sheet, writer);
      writeSheetViews(sheet, writer, context);
      writeSheetProtection(sheet, writer);
      writePrintOptions(sheet, writer);
      writePageMargins(sheet, writer);
      writePageSetup(sheet, writer);
      writeHeaderFooter(sheet, writer);
      writeDrawing(sheet, writer, context);
      writer.finishDocument();
   }

   /**
    * A row-info run counts as default when its height equals the sheet default and it is not
    * hidden, outlined or collapsed. Format and custom-height flags are not checked.
    */
   private boolean isDefaultRowInfo(RWSheet sheet,
                                    RWRCInfoItem info) {
      return info.getActualSize() == sheet.getDefaultRowHeight() && !info.isHidden() && info.getOutlineLevel() == 0
            && !info.isCollapsed();
   }

   /**
    * Walks row-info runs rather than stored rows, so formatted rows without cells are written too.
    * Past the last stored row, a run that is default or last stops early instead of listing every
    * index it covers.
    */
   private void writeSheetData(RWSheet sheet,
                               WriterDecorator<Element, Attribute> writer,
                               WriterContext context) throws IOException, XMLException {
      // Must run before any cell is written, because writeCellFormula looks up the shared ranges
      // this call records.
      buildSharedFormulas(sheet);
      writer.startElement(Element.sheetData);
      int nRowEnd = sheet.getRowCount();
      RWCell cell = null;
      if (nRowEnd > 1024 * 1024) // Max rows for Excel 2007
      {
         context.getPackageRW().setLostData();
      }

      for (RWRCInfoItem rowItem = sheet.getRowInfo(null, 0); rowItem != null; rowItem = rowItem.getNext(rowItem)) {
         RWRow row = null;
         for (int i = rowItem.getFirstRC(); i <= rowItem.getLastRC(); i++) {
            if (i >= nRowEnd && (rowItem.isLast() || isDefaultRowInfo(sheet, rowItem))) {
               break;
            }

            row = sheet.getRow(row, i);

            if (row != null) {
               // Called before the row's size and cells are read.
               row.prepareForWrite();
            }

            // Don't write an empty rows that are just repeats of the single
            // default row type.
            if ((row == null || row.getSize() <= 0) && isDefaultRowInfo(sheet, rowItem)) {
               continue;
            }

            writer.startElement(Element.row);
            writer.writeAttribute(Attribute.r, i + 1);

            // get the start and end columns of the row.
            if (row != null) {
               // spans is written from the row's first and last cell columns, each clamped to the
               // last column index.
               Integer startColumn = getValidValueForExcel2007(row.getCell1(), false);
               Integer endColumn = getValidValueForExcel2007(row.getCell2(), false);
               writer.writeAreaAttribute(Attribute.spans, startColumn, 0, endColumn, 32767);
            }
            RWFormat format = rowItem.getFormat();
            if (format != null) {
               writer.writeAttribute(Attribute.s, format.getIndex());
               // customFormat is true only for a non-zero style index, which matches how
               // readSheetData applies s.
               writer.writeAttribute(Attribute.customFormat, format.getIndex() != 0);
            }
            int rowHeight = rowItem.getActualSize();
            if (rowHeight != sheet.getDefaultRowHeight()) {
               // Twentieths are written as points, so 300 becomes 15.0.
               double height = rowHeight / 20.0;
               writer.writeAttribute(Attribute.ht, height);
            }
            if (rowItem.isHidden()) {
               writer.writeAttribute(Attribute.hidden, true);
            }
            if (!rowItem.isAutoSize()) {
               writer.writeAttribute(Attribute.customHeight, true);
            }
            if (rowItem.getOutlineLevel() != 0) {
               writer.writeAttribute(Attribute.outlineLevel, rowItem.getOutlineLevel());
            }
            if (rowItem.isCollapsed()) {
               writer.writeAttribute(Attribute.collapsed, true);
            }

            if (row != null) {
               cell = null;
               // A row without cells reports -1 as its first column, so the col >= 0 guard skips
               // the loop entirely.
               for (int col = row.getCell1(); col >= 0 && col <= row.getCell2(); col++) {
                  cell = row.getCell(cell, col);

                  if (cell != null && col > 16383) // Max columns for Excel 2007
                  {
                     context.getPackageRW().setLostData();
                  }

                  // Cells past the last column are dropped after the package is flagged.
                  if (cell == null || col > 16383) // Max columns for Excel 2007
                  {
                     continue;
                  }

                  writer.startElement(Element.c);
                  writer.writeCellAttribute(Attribute.r, i, col);
                  int cellStyle = cell.getFormat().getIndex();
                  if (cellStyle != 0) {
                     writer.writeAttribute(Attribute.s, cellStyle);
                  }
                  Types.ST_CellType dataType = null;
                  // Type codes map to value types: 1 is a number, 2 a string, 3 a boolean and 4 an
                  // error. Any other code leaves dataType null, so no v element is written and the
                  // cell stays blank.
                  switch (cell.getType()) {
                  case 3:
                     dataType = Types.ST_CellType.b;
                     break;
                  case 4:
                     dataType = Types.ST_CellType.e;
                     break;
                  case 1:
                     dataType = Types.ST_CellType.n;
                     break;
                  case 2:
                     // formula results are written inline, other strings go to
                     // the shared string table
                     dataType = (cell.isFormula()) ? Types.ST_CellType.str : Types.ST_CellType.s;
                     break;
                  }
                  if (dataType != null && dataType != Types.ST_CellType.n) // not writing
                                                                           // default
                                                                           // value
                  {
                     writer.writeAttribute(Attribute.t, dataType);
                  }
                  // The f element goes before v, and a formula cell still writes its cached
                  // result.
                  if (cell.isFormula()) {
                     writeCellFormula(sheet, cell, writer);
                  }

                  if (dataType != null) {
                     writer.startElement(Element.v);
                     switch (dataType) {
                     case b:
                     case n:
                        writer.writeText(cell.getNumber());
                        break;
                     case e:
                        // An error code without a published name, such as FORMULA, is written as
                        // #N/A.
                        EnumAdapter adapter = context.getEnumAdapter(ErrorValue.class, (int)cell.getNumber());
                        writer.writeText((adapter.hasPublishedName()) ? adapter : context.getEnumAdapter(ErrorValue.NA));
                        break;
                     case str:
                        CharBuffer text = cell.getCharBuffer();

                        // Preserve the spaces if needed
                        if (text.needsXMLSpacePreserve()) {
                           writer.preserveWhitespace();
                        }
                        writer.writeText(text);
                        break;
                     case inlineStr:
                        break;
                     case s:
                        // Plain strings are added to the workbook's shared-string table, and only
                        // their index goes into v.
                        writer.writeText(getWorkbookRW().makeSharedStringIndex(cell.getCharBuffer()));
                        break;
                     }
                     writer.finishElement();
                  }

                  writer.finishElement();
               }
            }

            writer.finishElement();
         }
      }
      writer.finishElement();
   }

   /**
    * The drawing part is named after the sheet number plus one, so sheet 0 gets drawing1.xml. Only
    * the relationship id goes into the sheet XML.
    */
   private void writeDrawing(RWSheet sheet,
                             WriterDecorator<Element, Attribute> writer,
                             WriterContext context) throws IOException, XMLException {
      if (sheet.hasDrawing()) {
         DrawingRW drawingRW = new DrawingRW(sheet);
         writer.startElement(Element.drawing);
         String id = context.addRelatedWrite(drawingRW, sheet.getDrawing(), Constants.RELATIONSHIP_DRAWING,
                                             "../drawings/drawing" + (sheet.getSheetNumber() + 1) + ".xml");
         writer.writeAttribute(Attribute.r_id, id);
         writer.finishElement();
      }
   }

   /**
    * Pivot tables add relationships and related parts only, and nothing is written into the sheet
    * XML. m_numPivotRanges keeps counting across every sheet written by this instance, so part
    * names stay unique: the first range written anywhere becomes pivotTable1.xml.
    */
   private void writePivotRanges(RWSheet sheet,
                                 WriterDecorator<Element, Attribute> writer,
                                 WriterContext context) throws IOException, XMLException {
      assert writer != null;

      int pivotRangeCount = sheet.getPivotRangeCount();
      for (int i = 0; i < pivotRangeCount; i++) {
         RWPivotRange pivotRange = sheet.getPivotRange(i);
         PivotRangeRW pivotRangeRW = new PivotRangeRW(getWorkbookRW().getPivotCacheRW());
         context.addRelatedWrite(pivotRangeRW, pivotRange, Constants.RELATIONSHIP_PIVOT_TABLE, "../pivotTables/pivotTable"
               + ++m_numPivotRanges + ".xml");
      }
   }

   private void writeCols(RWSheet sheet,
                          WriterDecorator<Element, Attribute> writer,
                          WriterContext context) throws XMLException, IOException {
      int defColWidth = sheet.getDefaultColWidth();
      boolean bWroteCols = false;
      for (RWRCInfoItem col = sheet.getColInfo(null, 0); col != null; col = col.getNext(col)) {
         int min = col.getFirstRC();
         int max = col.getLastRC();
         boolean hidden = col.isHidden();
         boolean bestFit = col.isAutoSize();
         int width = col.getActualSize();
         int outlineLevel = col.getOutlineLevel();
         boolean collapsed = col.isCollapsed();
         int styleIndex = col.getFormat().getIndex();

         final int colLimit = 16384; // Max columns for Excel 2007

         // If we're in a state where we have 'default' values of the column,
         // and dont' have to write out an entry for it, so don't.
         if (min >= colLimit || (!hidden && styleIndex == 0 && !bestFit && width == defColWidth && outlineLevel == 0 && !collapsed)) {
            continue;
         }

         // The cols wrapper is opened lazily, so a sheet whose columns are all default gets no
         // cols element at all.
         if (!bWroteCols) // If we haven't written the cols element start to
                          // write.
         {
            writer.startElement(Element.cols);
            bWroteCols = true;
         }

         writer.startElement(Element.col);

         // Zero-based bounds are clamped and written 1-based. For example, a run over columns 2..4
         // with width 2560 is written as min 3, max 5, width 10.0.
         writer.writeAttribute(Attribute.min, getValidValueForExcel2007(min, false) + 1);
         writer.writeAttribute(Attribute.max, getValidValueForExcel2007(max, false) + 1);

         long w = width;
         if (sheet.isColWidthInTwips()) {
            // Widths kept in twips are converted before being written in 256ths of a character.
            w = sheet.convertColWidth(w, false);
         }
         double colWidth = w / 256.0;
         writer.writeAttribute(Attribute.width, colWidth); // Convert from
                                                            // 256ths of a
                                                            // character
         if (hidden) {
            writer.writeAttribute(Attribute.hidden, hidden);
         }
         if (bestFit) {
            writer.writeAttribute(Attribute.bestFit, bestFit);
         }
         if (styleIndex != 0) {
            writer.writeAttribute(Attribute.style, styleIndex);
         }
         if (width != defColWidth) {
            writer.writeAttribute(Attribute.customWidth, true);
         }
         if (outlineLevel != 0) {
            // Outline levels of 256 or more are not written, and the package is flagged instead.
            if (outlineLevel < 256) {
               writer.writeAttribute(Attribute.outlineLevel, outlineLevel);
            } else {
               context.getPackageRW().setLostData();
            }
         }
         if (collapsed) {
            writer.writeAttribute(Attribute.collapsed, collapsed);
         }

         writer.finishElement();
      }
      if (bWroteCols) {
         writer.finishElement();
      }
   }

   private void writeConditionalFormatting(RWSheet sheet,
                                           WriterDecorator<Element, Attribute> writer,
                                           WriterContext context) throws XMLException {
      RWConditionalFormatInfo cfInfo = null;
      // Infos without areas are skipped. Priorities are numbered from 1 within each info, so they
      // restart for every conditionalFormatting element.
      for (int i = 0; i < sheet.getConditionalFormatInfoCount(); i++) {
         cfInfo = sheet.getConditionalFormatInfo(cfInfo, i);
         if (cfInfo == null || cfInfo.getAreas() == null || cfInfo.getAreas().length <= 0) {
            continue;
         }

         writer.startElement(Element.conditionalFormatting);
         writer.writeAttribute(Attribute.sqref, cfInfo.getAreas());

         RWConditionalFormat cf = null;
         for (int j = 0; j < cfInfo.getConditionalFormatCount(); j++) {
            cf = cfInfo.getConditionalFormat(cf, j);
            writeConditionalFormatRule(writer, sheet, cfInfo, cf, j + 1, context);
         }
         writer.finishElement();
      }
   }

   private void writeConditionalFormatRule(WriterDecorator<Element, Attribute> writer,
                                           RWSheet sheet,
                                           RWConditionalFormatInfo cfInfo,
                                           RWConditionalFormat cf,
                                           int priority,
                                           WriterContext context) throws XMLException {
      writer.startElement(Element.cfRule);
      // Type 0 and operator 0 are left out. dxfId is written only when the differential format
      // changes some property.
      if (cf.getType() != 0) {
         EnumAdapter adapter = context.getEnumAdapter(Types.ST_CfType.class, cf.getType());
         writer.writeAttribute(Attribute.type, adapter);
      }

      RWDifferentialFormat diffFormat = cf.getDifferentialFormat();
      if (diffFormat.appliesAnyProperty()) {
         writer.writeAttribute(Attribute.dxfId, cf.getDifferentialFormat().getIndex());
      }

      writer.writeAttribute(Attribute.priority, priority);

      // stopIfTrue is always written as true
      writer.writeAttribute(Attribute.stopIfTrue, true);

      if (cf.getOperator() != 0) {
         EnumAdapter adapter = context.getEnumAdapter(Types.ST_ConditionalFormattingOperator.class, cf.getOperator());
         writer.writeAttribute(Attribute.operator, adapter);
      }

      RWFormula formula1 = cf.getFormula1();
      if (formula1 != null) {
         // Formulas are unparsed relative to the info's top-left cell, mirroring how
         // readConditionalFormatRule parsed them.
         CharBuffer formulaStr = sheet.unparseFormula(formula1, cfInfo.getTopRow(), cfInfo.getLeftColumn(), m_bli);
         writer.writeElement(Element.formula, formulaStr);
      }

      RWFormula formula2 = cf.getFormula2();
      if (formula2 != null) {
         CharBuffer formulaStr = sheet.unparseFormula(formula2, cfInfo.getTopRow(), cfInfo.getLeftColumn(), m_bli);
         writer.writeElement(Element.formula, formulaStr);
      }

      writer.finishElement();
   }

   private void writeHyperlinks(RWSheet sheet,
                                WriterDecorator<Element, Attribute> writer,
                                WriterContext context) throws XMLException {
      int numHyperLinks = sheet.getHyperlinkCount();
      if (numHyperLinks <= 0) {
         return;
      }

      writer.startElement(Element.hyperlinks);
      for (int i = 0; i < numHyperLinks; i++) {
         RWHyperlink hl = sheet.getHyperlink(i);
         writer.startElement(Element.hyperlink);
         writer.writeAttribute(Attribute.ref, hl.getBounds().toString());
         String location = hl.getLinkString();
         // Type 0 is written as location only. Every other type becomes an external relationship,
         // and any part after the first '#' goes into location.
         if (hl.getType() == 0) {
            // links inside the workbook are written as a location
            writer.writeAttribute(Attribute.location, location);
         } else {
            // file links need to be prepended with file:///
            if (hl.getType() == 3
                  || hl.getType() == 5 && !location.startsWith(MAILTO_PROTOCOL_PREFIX)) {
               location = FILE_PROTOCOL_PREFIX + location;
            }
            String subLocation = null;
            int index = location.indexOf('#');
            if (index >= 0) {
               subLocation = location.substring(index + 1);
               location = location.substring(0, index);
            }

            // Replace spaces with their code value as that's what Excel does.
            location = location.replaceAll(" ", "%20");

            String relationID = context.addRelatedExternalPath(hl, Constants.RELATIONSHIP_HYPERLINK, location);
            writer.writeAttribute(Attribute.r_id, relationID);

            if (subLocation != null) {
               writer.writeAttribute(Attribute.location, subLocation);
            }
         }

         if (hl.getToolTipString() != null) {
            writer.writeAttribute(Attribute.tooltip, hl.getToolTipString());
         }
         writer.finishElement();
      }

      writer.finishElement();
   }

   private void writeSheetViews(RWSheet sheet,
                                WriterDecorator<Element, Attribute> writer,
                                WriterContext context) throws XMLException, IOException {
      writer.startElement(Element.sheetViews);

      // use the book view to get the right RWSheetView
      BookView bookView = context.getPackageRW().getDocumentSaveCallback().getBookView();

      RWSheetView sheetView = sheet.getSheetView(sheet.getBook().getBookView(bookView));

      writer.startElement(Element.sheetView);

      if (sheetView.isShowFormulas()) {
         writer.writeAttribute(Attribute.showFormulas, true);
      }
      if (!sheetView.isShowGridLines()) {
         writer.writeAttribute(Attribute.showGridLines, false);
      }
      boolean bShowRowHeaders = sheetView.isShowRowHeaders();
      boolean bShowColHeaders = sheetView.isShowColHeaders();
      // One attribute covers both headers, so a mismatch is flagged. Headers are written as hidden
      // only when both are hidden.
      if (bShowRowHeaders != bShowColHeaders) {
         // Row and column headers can only be shown or hidden together.
         context.getPackageRW().setLostData();
      }
      if (!bShowRowHeaders && !bShowColHeaders) {
         writer.writeAttribute(Attribute.showRowColHeaders, false);
      }
      if (!sheetView.isShowZeros()) {
         writer.writeAttribute(Attribute.showZeros, false);
      }
      if (sheetView.isRightToLeft()) {
         writer.writeAttribute(Attribute.rightToLeft, true);
      }
      if (sheetView.isSelected()) {
         writer.writeAttribute(Attribute.tabSelected, true);
      }
      if (!sheetView.isShowOutline()) {
         writer.writeAttribute(Attribute.showOutlineSymbols, false);
      }
      if (!sheetView.usesDefaultGridColor()) {
         writer.writeAttribute(Attribute.defaultGridColor, false);
      }
      // Chart sheets get zoomToFit instead of a top-left cell. A top-left cell outside the grid is
      // clamped in place and flagged.
      if (sheet.isChartSheet()) {
         writer.writeAttribute(Attribute.zoomToFit, true);
      } else {
         TCell topLeftCell = sheetView.getTopLeftCell();
         if (isNotJustA1(topLeftCell)) {
            if (isInvalidInExcel2007(topLeftCell, true)) {
               context.getPackageRW().setLostData();
            }
            writer.writeAttribute(Attribute.topLeftCell, topLeftCell);
         }
      }
      if (sheetView.getZoomScale() != 100) {
         writer.writeAttribute(Attribute.zoomScale, sheetView.getZoomScale());
      }

      // always use id 0 because we're just writing one sheetView per sheet.
      int element = 0;
      writer.writeAttribute(Attribute.workbookViewId, element);

      // A pane element is written only when the view is split or frozen. Zero split positions and
      // an A1 top-left cell are left out.
      if (sheetView.isSplit() || sheetView.isFrozen() || sheetView.isFrozenWithoutSplit()) {
         writer.startElement(Element.pane);
         int xVal = sheetView.getSplitX();
         if (xVal != 0) {
            writer.writeAttribute(Attribute.xSplit, xVal);
         }
         int yVal = sheetView.getSplitY();
         if (yVal != 0) {
            writer.writeAttribute(Attribute.ySplit, yVal);
         }
         TCell splitCell = sheetView.getSplitTopLeftCell();
         if (isNotJustA1(splitCell)) {
            writer.writeAttribute(Attribute.topLeftCell, splitCell);
         }

         int activePane;
         // For a frozen view, the active pane follows the split direction. It is 2 when only a
         // vertical split exists, 1 when only a horizontal split exists, and 0 otherwise. Unfrozen
         // views keep their stored active pane, and the top-left value is not written.
         if (sheetView.isFrozen()) {
            activePane = 0;
            if (sheetView.getSplitX() != 0 || sheetView.getSplitY() != 0) {
               if (sheetView.getSplitX() <= 0) {
                  activePane = 2;
               } else if (sheetView.getSplitY() <= 0) {
                  activePane = 1;
               }
            }
         } else {
            activePane = sheetView.getActivePane();
         }
         if (activePane != Types.ST_Pane.topLeft.ordinal()) {
            writer.writeAttribute(Attribute.activePane, context.getEnumAdapter(Types.ST_Pane.class, activePane));
         }

         // state is written unless the view is a plain split. A freeze without a split gives
         // frozen, and any other case gives frozenSplit.
         if (!sheetView.isSplit() || sheetView.isFrozen()) {
            Types.ST_PaneState splitState;
            if (sheetView.isFrozenWithoutSplit()) {
               splitState = Types.ST_PaneState.frozen;
            } else {
               splitState = Types.ST_PaneState.frozenSplit;
            }
            writer.writeAttribute(Attribute.state, splitState);
         }

         writer.finishElement();
      }

      for (int i = 0; i < 4; ++i) {
         int pane = (i == 3) ? 0 : (i == 0) ? 3 : i; // pane 3 is written first
                                                      // and pane 0 last

         // activeCell=Cell Ref
         TCell RWactiveCell = sheetView.getActiveCell(pane);
         // An active cell outside the grid is clamped in the returned cell object and flagged.
         if (isInvalidInExcel2007(RWactiveCell, true)) {
            context.getPackageRW().setLostData();
         }

         int RWactiveCellIdx = sheetView.getActiveCellId(pane);

         // sqref Sequence of References
         TArea[] RWselections = sheetView.getSelectedAreas(pane);
         // A selection is written only for a pane that exists for the current splits. It must also
         // carry something non-default, or belong to a split or frozen view and not be pane 3. The
         // pane attribute is left out for pane 3 and for views without splits.
         if (paneExists(pane, sheetView.getSplitX(), sheetView.getSplitY())
               && (isNotJustA1(RWactiveCell) || RWactiveCellIdx != 0
                     || (sheetView.isSplit() || sheetView.isFrozen() || sheetView.isFrozenWithoutSplit()) && pane != 3
                     || isNotJustA1(RWselections))) {
            writer.startElement(Element.selection);

            if (pane != 3) {
               if (sheetView.isSplit() || sheetView.isFrozen() || sheetView.isFrozenWithoutSplit()) {
                  writer.writeAttribute(Attribute.pane, context.getEnumAdapter(Types.ST_Pane.class, pane));
               }
            }
            if (isNotJustA1(RWactiveCell)) {
               writer.writeAttribute(Attribute.activeCell, RWactiveCell);
            }
            if (RWactiveCellIdx != 0) {
               writer.writeAttribute(Attribute.activeCellId, RWactiveCellIdx);
            }
            if (isNotJustA1(RWselections)) {
               for (TArea selection : RWselections) {
                  if (isInvalidInExcel2007(selection, true)) {
                     context.getPackageRW().setLostData();
                  }
               }
               writer.writeAttribute(Attribute.sqref, RWselections);
            }

            writer.finishElement();
         }
      }

      // Closes the sheetView and then the sheetViews element.
      writer.finishElement();
      writer.finishElement();
   }

   private void writeAutoFilter(RWSheet sheet,
                                WriterDecorator<Element, Attribute> writer,
                                WriterContext context) throws XMLException {
      // Columns whose filter shows everything are skipped, so colId values may jump. They stay
      // indexes into the filters, matching readFilterColumn.
      if (sheet.hasAutoFilter()) {
         writer.startElement(Element.autoFilter);
         RWDataFilter filter = sheet.getDataFilter();
         writer.writeAttribute(Attribute.ref, filter.getAutoFilterRef());
         for (int column = 0; column < filter.getAutoFilterCount(); column++) {
            writeFilterColumn(filter, writer, column, context);
         }
         writer.finishElement();
      }
   }

   private void writeFilterColumn(RWDataFilter filter,
                                  WriterDecorator<Element, Attribute> writer,
                                  int column,
                                  WriterContext context) throws XMLException {
      RWFilter rwFilter = filter.getAutoFilter(column);
      if (rwFilter.isShowAll()) {
         return;
      }

      writer.startElement(Element.filterColumn);
      writer.writeAttribute(Attribute.colId, column);

      // If top 10 filter, write that out.
      if (rwFilter.isTopTenFilter()) {
         writeTop10(rwFilter, writer);
         // write filters
      } else {
         String secondValue = rwFilter.getSecondFilterValue();
         String firstValue = rwFilter.getFirstFilterValue();
         // customFilters is needed when the first operator is not equal or the first value has a
         // wildcard. It is also needed when a second criterion exists and is not equal, has a
         // wildcard, or is joined by AND. Otherwise a plain value list suffices. For example,
         // equal a OR equal b gives filters, while equal a* gives customFilters.
         if (rwFilter.getFirstOperation() != context.getEnumAdapter(Types.ST_FilterOperator.equal).getPublishedOrdinal()
               || isWildCardValue(firstValue)
               || rwFilter.getSecondOperation() != 0
                     && (rwFilter.getSecondOperation() != context.getEnumAdapter(Types.ST_FilterOperator.equal).getPublishedOrdinal()
                           || isWildCardValue(secondValue) || rwFilter.isAndOperation())) {
            writeCustomFilter(rwFilter, writer, context);
         } else {
            writeFilters(rwFilter, writer);
         }
      }
      writer.finishElement();
   }

   private boolean isWildCardValue(String value) {
      // Only a leading or trailing '*' counts, so a*b is written as a plain value.
      return value != null && (value.startsWith("*") || value.endsWith("*"));
   }

   private void writeTop10(RWFilter filter,
                           WriterDecorator<Element, Attribute> writer) throws XMLException {
      writer.startElement(Element.top10);
      writer.writeAttribute(Attribute.top, filter.isTop(), true);
      writer.writeAttribute(Attribute.percent, filter.isPercent(), false);
      writer.writeAttribute(Attribute.val, filter.getTopValue());
      writer.writeAttribute(Attribute.filterVal, filter.getFirstFilterValue());
      writer.finishElement();
   }

   private void writeFilters(RWFilter filter,
                             WriterDecorator<Element, Attribute> writer) throws XMLException {
      writer.startElement(Element.filters);
      // A null first value stands for blanks, mirroring readFilters, which stores blank as a null
      // first slot.
      if (filter.getFirstFilterValue() == null) {
         writer.writeAttribute(Attribute.blank, true);
      } else {
         writer.startElement(Element.filter);
         writer.writeAttribute(Attribute.val, filter.getFirstFilterValue());
         writer.finishElement();
      }

      // Second value is only valid if there are two criteria
      if (filter.getSecondFilterValue() != null) {
         writer.startElement(Element.filter);
         writer.writeAttribute(Attribute.val, filter.getSecondFilterValue());
         writer.finishElement();
      }
      writer.finishElement();
   }

   private void writeCustomFilter(RWFilter filter,
                                  WriterDecorator<Element, Attribute> writer,
                                  WriterContext context) throws XMLException {
      writer.startElement(Element.customFilters);
      // Both criteria slots are passed on. An empty slot, with a null value and operation 0,
      // produces no customFilter element.
      if (filter.isAndOperation()) {
         writer.writeAttribute(Attribute.and, true);
      }

      // Write the filter criteria.
      String value = filter.getFirstFilterValue();
      int operation = filter.getFirstOperation();
      writeSingleCustomFilter(value, operation, writer, context);

      value = filter.getSecondFilterValue();
      operation = filter.getSecondOperation();
      writeSingleCustomFilter(value, operation, writer, context);

      writer.finishElement();
   }

   private void writeSingleCustomFilter(String value,
                                        int operation,
                                        WriterDecorator<Element, Attribute> writer,
                                        WriterContext context) throws XMLException {
      // A criterion with an operator but no value is written with an empty val.
      if (value != null || operation != 0) {
         writer.startElement(Element.customFilter);
         EnumAdapter adapter = context.getEnumAdapter(Types.ST_FilterOperator.class, operation);
         writer.writeAttribute(Attribute.operator, adapter);
         writer.writeAttribute(Attribute.val, value == null ? "" : value);

         writer.finishElement();
      }
   }

   private void writePageSetup(RWSheet sheet,
                               WriterDecorator<Element, Attribute> writer) throws XMLException {
      RWPrintInfo printInfo = sheet.getPrintInfo();
      int paperSize = printInfo.getPaperSize();
      int scale = printInfo.getScale();
      boolean useFirstPageNumber = printInfo.isAutoPageNumbering();
      int firstPageNumber = printInfo.getFirstPageNumber();
      int fitToWidth = printInfo.getFitToWidth();
      int fitToHeight = printInfo.getFitToHeight();
      boolean leftToRight = printInfo.isLeftToRight();
      boolean noColor = printInfo.isNoColor();
      int numCopies = printInfo.getNumberOfCopies();
      boolean landscape = printInfo.isLandscape();

      // Default values: paperSize=1, scale=100, firstPageNumber=1,
      // fitToWidth=1, fitToHeight=1, no left to right,
      // portrait, numCopies=1, and no no-color.
      if (paperSize != 1 || scale != 100 || !useFirstPageNumber || firstPageNumber > 1 || fitToWidth != 1 || fitToHeight != 1
            || leftToRight || noColor || numCopies != 1 || landscape) {
         writer.startElement(Element.pageSetup);
         writer.writeAttribute(Attribute.paperSize, paperSize, 1);
         writer.writeAttribute(Attribute.scale, scale, 100);

         // If we can't use the first sheet page number, then store the first
         // page number
         // else don't as in excel when you turn off first page number you get
         // the numbers
         // starting at one opposed to the default value of what's displayed in
         // excel.
         if (useFirstPageNumber) {
            if (firstPageNumber > 1) {
               writer.writeAttribute(Attribute.useFirstPageNumber, 1, 0);
               writer.writeAttribute(Attribute.firstPageNumber, firstPageNumber, 0);
            }
         } else {
            writer.writeAttribute(Attribute.useFirstPageNumber, 1, 0);
            writer.writeAttribute(Attribute.firstPageNumber, firstPageNumber, 1);
         }
         writer.writeAttribute(Attribute.fitToWidth, fitToWidth, 1);
         writer.writeAttribute(Attribute.fitToHeight, fitToHeight, 1);

         // write first then down vs. top down/left to right
         if (leftToRight) {
            writer.writeAttribute(Attribute.pageOrder, Types.ST_PageOrder.overThenDown);
         }

         // write orientation of the sheet.
         if (landscape) {
            writer.writeAttribute(Attribute.orientation, Types.ST_Orientation.landscape);
         } else {
            writer.writeAttribute(Attribute.orientation, Types.ST_Orientation.portrait);
         }

         writer.writeAttribute(Attribute.blackAndWhite, noColor, false);
         writer.writeAttribute(Attribute.copies, numCopies, 1);
         writer.finishElement();
      }
   }

   private void writeSheetProperties(RWSheet sheet,
                                     WriterDecorator<Element, Attribute> writer) throws XMLException {
      String codeName = sheet.getCodeName();
      boolean transEval = sheet.isLotusEvaluation();

      writer.startProvisionalElement(Element.sheetPr);
      if (transEval) {
         writer.writeAttribute(Attribute.transitionEvaluation, transEval);
      }
      if (codeName != null && codeName.length() > 0) {
         writer.writeAttribute(Attribute.codeName, codeName);
      }
      if (sheet.isHidingData()) {
         writer.writeAttribute(Attribute.filterMode, true);
      }

      // outlinePr is written before pageSetUpPr, as child elements of sheetPr.
      writeOutlineProperties(sheet, writer);
      writePageSetupProperties(sheet, writer);
      writer.finishElement();
   }

   private void writePageSetupProperties(RWSheet sheet,
                                         WriterDecorator<Element, Attribute> writer) throws XMLException {
      writer.startProvisionalElement(Element.pageSetUpPr);
      if (sheet.getPrintInfo().isFitToPage()) {
         // Only write out this attribute if it is true.
         writer.writeAttribute(Attribute.fitToPage, true);
      }
      writer.finishElement();
   }

   private void writeOutlineProperties(RWSheet sheet,
                                       WriterDecorator<Element, Attribute> writer) throws XMLException {
      writer.startProvisionalElement(Element.outlinePr);

      boolean bSummaryRowsBefore = sheet.isSummaryRowsBeforeDetail();
      boolean bSummaryColsBefore = sheet.isSummaryColsBeforeDetail();

      if (bSummaryRowsBefore) {
         // summaryBelow false is written when summary rows come before the detail, the reverse of
         // readOutlineProperties.
         writer.writeAttribute(Attribute.summaryBelow, false); // opposite of
                                                               // what Excel
                                                               // needs.
      }

      if (bSummaryColsBefore) {
         writer.writeAttribute(Attribute.summaryRight, false); // opposite of
                                                               // what Excel
                                                               // needs.
      }

      // There are 2 parameters not supported by the Outline object:
      // applyStyles - Indicates whether the Office Open XML consumer shall
      // automatically apply the outline styles when the outline view is
      // displayed.
      // showOutlineSymbols - Indicates whether a worksheet has outline symbols
      // visible.
      writer.finishElement();
   }

   private void writeRowBreaks(RWSheet sheet,
                               WriterDecorator<Element, Attribute> writer) throws XMLException {
      writer.startProvisionalElement(Element.rowBreaks);
      // Row breaks take the last column index as their limit, and column breaks take the last row
      // index.
      writeBreaks(sheet.getPrintInfo().getRowPageBreaks(), writer, 16383);
      writer.finishElement();
   }

   private void writeColBreaks(RWSheet sheet,
                               WriterDecorator<Element, Attribute> writer) throws XMLException {
      writer.startProvisionalElement(Element.colBreaks);
      writeBreaks(sheet.getPrintInfo().getColPageBreaks(), writer, 1048575);
      writer.finishElement();
   }

   private void writeBreaks(RWPageBreaks pageBreaks,
                            WriterDecorator<Element, Attribute> writer,
                            int max) throws XMLException {
      // count and manualBreakCount both equal the number of breaks, and every break is written as
      // manual. A max of -1, meaning unbounded, is written as the limit.
      int breakCount = pageBreaks.getBreakCount();
      if (breakCount == 0) {
         return;
      }

      writer.writeAttribute(Attribute.count, breakCount);
      writer.writeAttribute(Attribute.manualBreakCount, breakCount);

      for (int i = 0; i < breakCount; i++) {
         writer.startElement(Element.brk);

         writer.writeAttribute(Attribute.id, pageBreaks.getBreakPosition(i));

         // a minimum of zero is left out
         int minimum = pageBreaks.getBreakMinimum(i);
         if (minimum > 0) {
            writer.writeAttribute(Attribute.min, minimum);
         }
         int maximum = pageBreaks.getBreakMaximum(i);
         if (maximum < 0) {
            maximum = max;
         }
         writer.writeAttribute(Attribute.max, maximum);
         writer.writeAttribute(Attribute.man, 1);

         writer.finishElement();
      }
   }

   private void writeHeaderFooter(RWSheet sheet,
                                  WriterDecorator<Element, Attribute> writer) throws XMLException {
      writer.startProvisionalElement(Element.headerFooter);
      RWPrintInfo printInfo = sheet.getPrintInfo();

      // Only the odd-page header and footer are kept, and empty ones are left out.
      String header = printInfo.getHeader();
      if (header != null && header.length() > 0) {
         writer.writeElement(Element.oddHeader, header);
      }

      String footer = printInfo.getFooter();
      if (footer != null && footer.length() > 0) {
         writer.writeElement(Element.oddFooter, footer);
      }

      writer.finishElement();
   }

   private void writePrintOptions(RWSheet sheet,
                                  WriterDecorator<Element, Attribute> writer) throws XMLException {
      writer.startProvisionalElement(Element.printOptions);
      RWPrintInfo printInfo = sheet.getPrintInfo();
      writer.writeAttribute(Attribute.gridLines, printInfo.isShowGridLines(), false);
      // headings is true if either row or column headings are shown, because the reader sets both
      // from this one attribute.
      writer.writeAttribute(Attribute.headings, printInfo.isShowRowHeadings() || printInfo.isShowColHeadings(), false); // Excel
                                                                                                                         // doesn't
                                                                                                                         // support
                                                                                                                         // row
                                                                                                                         // and/or
                                                                                                                         // col
                                                                                                                         // headings
                                                                                                                         // separately.
      writer.writeAttribute(Attribute.horizontalCentered, printInfo.isHorizontalCentered(), false);
      writer.writeAttribute(Attribute.verticalCentered, printInfo.isVerticalCentered(), false);
      writer.finishElement();
   }

   private void writePageMargins(RWSheet sheet,
                                 WriterDecorator<Element, Attribute> writer) throws XMLException {
      // All six margins are always written.
      writer.startElement(Element.pageMargins);
      RWPrintInfo printInfo = sheet.getPrintInfo();
      writer.writeAttribute(Attribute.left, printInfo.getLeftPageMargin());
      writer.writeAttribute(Attribute.right, printInfo.getRightPageMargin());
      writer.writeAttribute(Attribute.top, printInfo.getTopPageMargin());
      writer.writeAttribute(Attribute.bottom, printInfo.getBottomPageMargin());
      writer.writeAttribute(Attribute.header, printInfo.getHeaderPageMargin());
      writer.writeAttribute(Attribute.footer, printInfo.getFooterPageMargin());
      writer.finishElement();
   }

   private void writeSheetFormatProperties(RWSheet sheet,
                                           WriterDecorator<Element, Attribute> writer) throws XMLException {
      writer.startElement(Element.sheetFormatPr);

      long width = sheet.getDefaultColWidth();
      if (sheet.isColWidthInTwips()) {
         // Twip-based widths are converted first. The width is then written in characters and the
         // row height in points, so 300 twentieths becomes 15.0.
         width = sheet.convertColWidth(width, false);
      }
      double colWidth = width / 256.0;

      writer.writeAttribute(Attribute.defaultColWidth, colWidth); // Convert
                                                                  // from 256ths
                                                                  // of a unit
                                                                  // to a full
                                                                  // unit
      writer.writeAttribute(Attribute.defaultRowHeight, sheet.getDefaultRowHeight() / 20.0);
      writer.writeAttribute(Attribute.customHeight, !sheet.isDefaultRowHeightAutomatic());
      writer.finishElement();
   }

   private void writeMergeCells(RWSheet sheet,
                                WriterDecorator<Element, Attribute> writer) throws XMLException {
      writer.startProvisionalElement(Element.mergeCells);
      // count and the mergeCell children are written only when the sheet has merged areas.
      int mergeCount = sheet.getMergedCellsCount();

      if (mergeCount > 0) {
         // Write the number of merge cells in this sheet, and then for each, write
         // out the range that
         // is merged.
         writer.writeAttribute(Attribute.count, mergeCount);

         TArea[] mergeCells = sheet.getMergedCellAreas(mergeCount);

         for (TArea area : mergeCells) {
            writer.startElement(Element.mergeCell);
            writer.writeAttribute(Attribute.ref, area);
            writer.finishElement();
         }
      }
      writer.finishElement();
   }

   private void writeSheetProtection(RWSheet sheet,
                                     WriterDecorator<Element, Attribute> writer) throws XMLException {
      writer.startProvisionalElement(Element.sheetProtection);
      short protectionPassword = sheet.getProtectionPassword();
      if (protectionPassword != 0) {
         // The password is written as hex of the unsigned 16-bit value, so a short of -1 becomes
         // FFFF. A value of 0 is left out.
         writer.writeHexIntAttribute(Attribute.password, protectionPassword & 0xFFFF); // write
                                                                                        // short
                                                                                        // to
                                                                                        // plaintext
                                                                                        // hex-coded
                                                                                        // short.
      }

      writer.writeAttribute(Attribute.sheet, sheet.isSheetLocked(), false);

      // objects and scenarios are written only for a locked sheet, matching the defaults
      // readSheetProtection applies when they are absent. Chart sheets get only the password,
      // sheet and objects.
      if (sheet.isSheetLocked()) {
         writer.writeAttribute(Attribute.objects, sheet.isObjectsLocked(), false);
      }

      if (!sheet.isChartSheet()) {
         if (sheet.isSheetLocked()) {
            writer.writeAttribute(Attribute.scenarios, sheet.isScenariosLocked(), false);
         }
         writer.writeAttribute(Attribute.formatCells, sheet.isFormatCellsLocked(), true);
         writer.writeAttribute(Attribute.formatColumns, sheet.isFormatColumnsLocked(), true);
         writer.writeAttribute(Attribute.formatRows, sheet.isFormatRowsLocked(), true);
         writer.writeAttribute(Attribute.insertColumns, sheet.isInsertColumnsLocked(), true);
         writer.writeAttribute(Attribute.insertRows, sheet.isInsertRowsLocked(), true);
         writer.writeAttribute(Attribute.insertHyperlinks, sheet.isInsertHyperlinksLocked(), true);

         writer.writeAttribute(Attribute.deleteColumns, sheet.isDeleteColumnsLocked(), true);
         writer.writeAttribute(Attribute.deleteRows, sheet.isDeleteRowsLocked(), true);
         writer.writeAttribute(Attribute.selectLockedCells, sheet.isSelectLockedCellsLocked(), false);
         writer.writeAttribute(Attribute.sort, sheet.isSortLocked(), true);
         writer.writeAttribute(Attribute.autoFilter, sheet.isAutoFilterLocked(), true);
         writer.writeAttribute(Attribute.pivotTables, sheet.isPivotTablesLocked(), true);

         writer.writeAttribute(Attribute.selectUnlockedCells, sheet.isSelectUnlockedCellsLocked(), false);
      }

      writer.finishElement();
   }

   private void writeCellFormula(RWSheet sheet,
                                 RWCell cell,
                                 WriterDecorator<Element, Attribute> writer) throws IOException, XMLException {
      RWFormula rwFormula = cell.getFormula();
      int row = cell.getRow();
      int col = cell.getCol();
      writer.startElement(Element.f);

      // Array cells other than the anchor get an empty f element, because the reader rebuilds them
      // from the anchor's range.
      if (rwFormula.isInvalidFormula()) {
         // invalid formulas are written as the NA() expression
         writer.writeText(sheet.getNAFormulaUnparse(m_group, m_bli));
      } else if (rwFormula.isArrayFormula() && (row != rwFormula.getArrayRow1() || col != rwFormula.getArrayCol1())) {
         // Omit all but the upper left that has the formula
      } else {
         Types.ST_CellFormulaType type = rwFormula.isArrayFormula() ? Types.ST_CellFormulaType.array
                                                                    : cell.isSharedFormula() ? Types.ST_CellFormulaType.shared
                                                                                             : Types.ST_CellFormulaType.normal;

         boolean writeFormula = true;
         TArea sharedRef = null;
         int sharedID = -1;
         switch (type) {
         case normal:
            break;

         case array:
            assert row == rwFormula.getArrayRow1() && col == rwFormula.getArrayCol1();
            sharedRef = m_tmpArea;
            sharedRef.set(rwFormula.getArrayRow1(), rwFormula.getArrayCol1(), rwFormula.getArrayRow2(),
                          rwFormula.getArrayCol2());
            break;

         case shared:
            writeFormula = true;
            // m_sharedFormulaInfo caches, per column, the shared range last found. A miss tries
            // the left neighbour's range, which covers rectangles spanning several columns, and
            // then searches the index. When no range is found, the formula is written as a normal
            // formula.
            SharedFormulaInfo sharedInfo = m_sharedFormulaInfo[cell.getCol()];
            if (sharedInfo == null || !sharedInfo.contains(row, col)) {
               boolean existing = false;
               if (col > 0) {
                  sharedInfo = m_sharedFormulaInfo[col - 1];
                  existing = null != sharedInfo && sharedInfo.contains(row, col);
                  if (existing) // We can reuse the shared formula area info
                                 // from the prior column
                  {
                     m_sharedFormulaInfo[col] = sharedInfo;
                  }
               }

               if (!existing) {
                  sharedInfo = m_sharedFormulaInfo[col] = (SharedFormulaInfo)m_sharedFormulas.findItem(row, col, null);
               }
            }
            if (sharedInfo == null) {
               type = Types.ST_CellFormulaType.normal;
            } else {
               assert sharedInfo.contains(row, col);
               // Only the range's top-left cell writes ref and the formula text. The other cells
               // write just t and si, so the reader reuses the anchor's formula by si.
               writeFormula = row == sharedInfo.getRow1() && col == sharedInfo.getCol1();
               sharedID = sharedInfo.m_index;
               if (writeFormula) {
                  sharedRef = sharedInfo;
               }
            }
            break;
         }

         if (type != Types.ST_CellFormulaType.normal) {
            writer.writeAttribute(Attribute.t, type);
         }
         if (sharedRef != null) {
            writer.writeAttribute(Attribute.ref, sharedRef);
         }
         if (sharedID >= 0) {
            writer.writeAttribute(Attribute.si, sharedID);
         }
         if (writeFormula) {
            writer.writeText(sheet.unparseFormula(rwFormula, row, col, m_bli));
         }
      }
      writer.finishElement();
   }

   /**
    * Scans rows top to bottom for rectangles of cells that hold the same RWFormula object. Rows
    * rotate through slots A (being scanned), B (the next row) and C (rows further down). Each
    * range found is marked on its rows and indexed with a sequential si number.
    */
   private void buildSharedFormulas(final RWSheet sheet) {
      int nShareCount = 0;
      if (m_sharedFormulas == null) {
         m_sharedFormulas = new AnchorIndex();
      } else {
         m_sharedFormulas.clear();
      }

      RWRow rowA = null; // the row being scanned
      RWRow rowB = sheet.getRow(null, 0); // the row after it
      RWRow rowC = null; // the rows further down
      RWCell cellA = null;
      RWCell cellB = null;
      for (int nRow = 0; nRow < sheet.getRowCount(); nRow++) {
         RWRow rowReuse = rowA;
         rowA = rowB;
         // rowB is null on the last stored row, so no range can grow downward from it.
         rowB = (nRow < sheet.getRow2()) ? sheet.getRow(rowReuse, nRow + 1) : null;
         if (rowA == null) {
            continue;
         }

         int nCellA = rowA.getCell1();
         int nCellEnd = rowA.getCell2();
         int nCellB = rowB == null ? -1 : rowB.getCell1();
         int nCellB2 = rowB == null ? -1 : rowB.getCell2();
         if (nCellA == -1) // There are no cells in the row.
         {
            continue;
         }

         for (; nCellA <= nCellEnd; ++nCellA) {
            cellA = rowA.getCell(cellA, nCellA);
            if (cellA != null && cellA.isUnsharedFormula()) {
               RWFormula formulaA = cellA.getFormula();
               // Formulas flagged as not shareable are always written as normal formulas.
               if (formulaA.isNoSharedFormulas()) {
                  continue;
               }

               // See how far we can reach on the first row
               int nReachLimit = nCellA + 16; // how far should we reach?
               int nCellA2 = nCellA + 1;
               for (; nCellA2 <= nCellEnd && nCellA2 < nReachLimit; ++nCellA2) {
                  cellB = rowA.getCell(cellB, nCellA2);
                  if (cellB == null || !cellB.isUnsharedFormula() || cellB.getFormula() != formulaA) {
                     break;
                  }
               }
               nCellA2--;

               // See if the next row continues the range
               int nRowEnd = nRow;
               // The next row continues the range only when its used columns cover the whole span
               // and every cell from nCellA to nCellA2 holds the same formula.
               if (nCellA >= nCellB && nCellA2 <= nCellB2) {
                  cellB = rowB.getCell(cellB, nCellA);
                  if (cellB != null && cellB.isUnsharedFormula() && cellB.getFormula() == formulaA) {
                     if (nCellA2 > nCellA) {
                        cellB = rowB.getCell(cellB, nCellA2);
                        if (cellB != null && cellB.isUnsharedFormula() && cellB.getFormula() == formulaA) {
                           int nCellC = nCellA + 1;
                           for (; nCellC < nCellA2; ++nCellC) {
                              cellB = rowB.getCell(cellB, nCellC);
                              if (cellB == null || !cellB.isUnsharedFormula() || cellB.getFormula() != formulaA) {
                                 break;
                              }
                           }
                           if (nCellC >= nCellA2) {
                              nRowEnd++;
                           }
                        }
                     } else {
                        nRowEnd++;
                     }
                  }
               }

               // See how far down we can reach.
               if (nRowEnd > nRow) {
                  // Growing downward stops at 16 rows in total, or at the first row that does not
                  // hold the formula across the full span.
                  int nReachDown = nRow + 16;
                  for (nRowEnd++; nRowEnd <= sheet.getRowCount() && nRowEnd < nReachDown; nRowEnd++) {
                     rowC = sheet.getRow(rowC, nRowEnd);

                     // We need the entire (sub)range to be in this row
                     if (rowC == null || nCellA < rowC.getCell1() || nCellA2 > rowC.getCell2()) {
                        break;
                     }

                     cellB = rowC.getCell(cellB, nCellA);
                     if (cellB == null || !cellB.isUnsharedFormula() || cellB.getFormula() != formulaA) {
                        break;
                     }

                     if (nCellA2 > nCellA) {
                        cellB = rowC.getCell(cellB, nCellA2);
                        if (cellB == null || !cellB.isUnsharedFormula() || cellB.getFormula() != formulaA) {
                           break;
                        }
                        int nCellC = nCellA + 1;
                        for (; nCellC < nCellA2; ++nCellC) {
                           cellB = rowC.getCell(cellB, nCellC);
                           if (cellB == null || !cellB.isUnsharedFormula() || cellB.getFormula() != formulaA) {
                              break;
                           }
                        }
                        if (nCellC < nCellA2) {
                           break;
                        }
                     }
                  }
                  nRowEnd--;
               }

               // At this point nCellA, nCellA2, nRow and nRowEnd tell us the
               // range we can cover. We need the range to cover at least 8 cells.
               if ((nCellA2 - nCellA + 1) * (nRowEnd - nRow + 1) >= 8) {
                  // Mark the cells in the range as sharing the formula
                  for (int thisRow = nRow; thisRow <= nRowEnd; thisRow++) {
                     rowC = sheet.getRow(rowC, thisRow);
                     rowC.setSharedFormula(nCellA, nCellA2);
                  }

                  SharedFormulaInfo sharedInfo = new SharedFormulaInfo(nShareCount++, nRow, nCellA, nRowEnd, nCellA2);
                  m_sharedFormulas.insert(sharedInfo);
                  // The scan resumes after the range's last column, because the loop increment
                  // moves past nCellA2.
                  nCellA = nCellA2; // So we can continue solving for the next
               }
            }
         }
      }
   }

   /**
    * False for an empty array or for a single area covering only A1.
    */
   private boolean isNotJustA1(TArea[] areas) {
      return (areas.length != 0) && (areas.length > 1 || isNotJustA1(areas[0]));
   }

   private boolean isNotJustA1(TArea area) {
      return area.getCol1() != 0 || area.getCol2() != 0 || area.getRow1() != 0 || area.getRow2() != 0;
   }

   private boolean isNotJustA1(TCell cell) {
      return cell.getCol() != 0 || cell.getRow() != 0;
   }

   /**
    * Reports whether an area lies outside the grid and, with bUpdate, clamps it in place. A single
    * row or column keeps both of its ends equal after clamping.
    */
   private boolean isInvalidInExcel2007(TArea area,
                                        boolean bUpdate) {
      boolean bResult = false;
      if (area.isSingleCell()) {
         TCell cell = new TCell(area.getRow1(), area.getCol1());
         bResult = isInvalidInExcel2007(cell, bUpdate);
         if (bUpdate) {
            if (area.getRow1() != cell.getRow()) {
               area.setRow1(cell.getRow());
               area.setRow2(cell.getRow());
            }

            if (area.getCol1() != cell.getCol()) {
               area.setCol1(cell.getCol());
               area.setCol2(cell.getCol());
            }
         }
      } else {
         boolean bSingleRow = area.isSingleRow();
         boolean bSingleCol = area.isSingleCol();
         int row1 = area.getRow1();
         int row2 = area.getRow2();
         int col1 = area.getCol1();
         int col2 = area.getCol2();

         assert (row2 >= row1) : "The rows are messed up.";
         assert (col2 >= col1) : "The columns are messed up.";

         // Always allow full column area refs, regardless of row
         bResult = row1 < 0 || row2 > 1048575 && (row1 != 0 || row2 != 1073741823);

         if (!bResult) {
            // Always allow full row refs, regardless of column
            bResult = col1 < 0 || col2 > 16383 && (col1 != 0 || col2 != 32767);
         }

         if (bUpdate) {
            if (row1 < 0) {
               row1 = 0;
               area.setRow1(row1);
               if (bSingleRow) {
                  row2 = row1;
                  area.setRow2(row2);
               }
            }

            if (row2 > 1048575) {
               row2 = 1048575;
               area.setRow2(row2);
               if (bSingleRow) {
                  row1 = row2;
                  area.setRow1(row1);
               }
            }

            if (col1 < 0) {
               col1 = 0;
               area.setCol1(col1);
               if (bSingleCol) {
                  col2 = col1;
                  area.setCol2(col2);
               }
            }

            if (col2 > 16383) {
               col2 = 16383;
               area.setCol2(col2);
               if (bSingleCol) {
                  col1 = col2;
                  area.setCol1(col1);
               }
            }
         }
      }
      return bResult;
   }

   private boolean isInvalidInExcel2007(TCell cell,
                                        boolean bUpdate) {
      boolean bResult = false;
      int cellCol = cell.getCol();
      int cellRow = cell.getRow();

      // Any coordinate below 0, or above 1048575 rows or 16383 columns, is invalid. With bUpdate,
      // each coordinate is clamped into range.
      bResult = cellRow < 0 || cellRow > 1048575 || cellCol < 0 || cellCol > 16383;

      if (bResult && bUpdate) {
         if (cellRow < 0) {
            cellRow = 0;
            cell.setRow(cellRow);
         }

         if (cellRow > 1048575) {
            cellRow = 1048575;
            cell.setRow(cellRow);
         }

         if (cellCol < 0) {
            cellCol = 0;
            cell.setCol(cellCol);
         }

         if (cellCol > 16383) {
            cellCol = 16383;
            cell.setCol(cellCol);
         }
      }
      return bResult;
   }

   /**
    * Clamps a zero-based row or column into the grid. For example, column 20000 becomes 16383 and
    * -1 becomes 0.
    */
   private int getValidValueForExcel2007(int value,
                                         boolean bIsRow) {
      if ((value < 0 || ((bIsRow) ? (value > 1048575) : (value > 16383)))) {
         if (value < 0) {
            value = 0;
         } else if (bIsRow) {
            if (value > 1048575) {
               value = 1048575;
            }
         } else {
            if (value > 16383) {
               value = 16383;
            }
         }
      }
      return value;
   }

   /**
    * Pane 0 needs both splits, pane 1 a horizontal split position and pane 2 a vertical one. Pane
    * 3 always exists, and any other number does not.
    */
   private boolean paneExists(int pane,
                              int splitX,
                              int splitY) {
      switch (pane) {
      case 0:
         return splitX > 0 && splitY > 0; // needs both splits

      case 1:
         return splitX > 0; // needs a horizontal split position

      case 2:
         return splitY > 0; // needs a vertical split position

      case 3:
         return true; // Always exists even with no splits.

      default:
         return false;
      }
   }

   /**
    * An array formula's range together with the anchor's formula, stored per column so that later
    * cells in the range can take the formula over.
    */
   private static final class ArrayFormulaInfo extends TArea {
      ArrayFormulaInfo(RWFormula formula,
                       TArea area) {
         super(area);
         m_formula = formula;
      }

      final RWFormula m_formula;
   }

   /**
    * A shared-formula rectangle together with the si index that writeCellFormula writes for every
    * cell in it.
    */
   private static final class SharedFormulaInfo extends TArea {
      SharedFormulaInfo(int index,
                        int row1,
                        int col1,
                        int row2,
                        int col2) {
         super(row1, col1, row2, col2);
         m_index = index;
      }

      final int m_index;
   }

   /**
    * Maps the SpreadsheetML main namespace as the default and the relationships namespace to the r
    * prefix used by r:id attributes.
    */
   public static final NamespaceMap s_namespaceMap = new NamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main")
                                                                                                   .add("r",
                                                                                                        "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

   /**
    * These prefixes decide link types on read and are prepended again on write.
    */
   private static final String FILE_PROTOCOL_PREFIX = "file:///";
   private static final String MAILTO_PROTOCOL_PREFIX = "mailto:";
   private static final String PROTOCOL_SEPARATOR = "://";

   /**
    * Set at the start of each read and each write from the current sheet's group.
    */
   private Group m_group;
   private BasicLocaleInfo m_bli;

   private final WorkbookRW m_workbookRW;

   /**
    * Indexed by zero-based column. An entry is null when the column has no active array range.
    */
   private final ArrayList<ArrayFormulaInfo> m_arrayFormulaInfo = new ArrayList<ArrayFormulaInfo>();
   private final Map<Integer, RWSheet> m_sheets = new HashMap<Integer, RWSheet>();
   /**
    * Kept across writes and cleared by buildSharedFormulas before each sheet.
    */
   private AnchorIndex m_sharedFormulas; // Avoid multiple memory allcoations.
   /**
    * Indexed by column and sized to the sheet's last used column in writeWorkSheet.
    */
   private SharedFormulaInfo[] m_sharedFormulaInfo;
   /**
    * Counts pivot tables over all sheets written by this instance, so their part names do not
    * repeat.
    */
   private int m_numPivotRanges = 0;
   private final boolean m_chartSheet;
}
