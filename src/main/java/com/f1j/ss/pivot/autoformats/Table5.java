/*
 * Builds a fixed pivot-table auto-format by appending thirty formatting rules to the
 * AbstractAutoFormat base while the object is constructed. Each private helper follows one
 * pattern: get a Format from a base make* factory (or getBold), adjust its borders through the
 * base border setters, create a Rule from a Rule factory against getPivotRange(), set the rule's
 * flags, attach the Format with setData, optionally narrow the rule with a PositionalFilter, and
 * pass it to add. The class keeps no fields of its own; all shared state is the base object, which
 * the helpers read and extend. Rules enter the base in exactly the order the constructor calls the
 * helpers.
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.paint.AlignFormat;
import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * Has no public members besides the constructor; its whole effect is the rule list it leaves in
 * the base, and each of the thirty helpers appends exactly one Rule through add.
 */
public class Table5 extends AbstractAutoFormat {
   public Table5(AutoFormat autoFormat) {
      // The helpers call base methods such as getPivotRange(), the make* factories and add, all of
      // which run on the object this call initialises.
      super(autoFormat);

      // Called first, so the whole-range rule heads the rule list; every later helper appends one
      // more rule after it, and reordering these calls reorders the list held by the base.
      this.addPivotRangeRule(); // Specifies everything used as part of the pivot

      this.addTopLeftRule();

      this.addFirstRowBlankLine();
      this.addColumnFieldTitles();
      this.addEmptyColumnHeader();
      this.addRowGrandTotal();
      this.addRowGrandTotalData();

      this.addFirstRowHeader();
      this.addLastRowData();

      this.addRowHeader();
      this.addLastRowHeader();
      this.addRowFieldTitles();
      this.addLastRowFieldTitle();

      this.addRowSubtotalHeader();
      this.addFirstRowSubtotalHeader();

      this.addRowSubtotalData();
      this.addFirstRowSubtotalData();

      this.addColumnHeader();
      this.addFirstColumnHeader();
      this.addLastColumnHeader();
      this.addColumnSubtotal();
      this.addFirstColumnSubtotal();

      // Its filter (2, 31, 31, 8190) is the same as the one addColumnSubtotal uses, but this rule
      // sets noData false and noHeader true.
      this.addFirstColumnSubtotalData();   

      this.addColumnData();
      this.addFirstColumnData();
      // Uses the same filter values as addColumnData just above and differs only in its format and
      // in the second createDataItemsRule boolean.
      this.addOddEvenColumnData();
      this.addLastColumnData();
      this.addColumnGrandTotalHeader();
      this.addColumnGrandTotalData();
            
      // Called last, so this rule ends the list, after every other rule that uses a
      // PositionalFilter with 2 as its first argument.
      this.addOnly1ColumnHeader();            

   }
   
   /**
    * The format comes from makePlain() with no arguments and has only its top and left borders set
    * to none. It is the only rule built with createPivotRangeRule, and it gets no flags and no
    * filter.
    */
   private void addPivotRangeRule() {
      Format pivotPlainFormat = this.makePlain();
      this.setTopBorder(pivotPlainFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      this.setLeftBorder(pivotPlainFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      Rule autoFormatRule = Rule.createPivotRangeRule(this.getPivotRange());
      // setData attaches the Format to the rule, not cell values; every helper in this class uses
      // it this way with the format it just built.
      autoFormatRule.setData(pivotPlainFormat);
      this.add(autoFormatRule);
   }

   /**
    * The format comes from getBold() instead of a make* call, and this method sets no borders on
    * it. It is the only rule made with createTopLeftRule.
    */
   private void addTopLeftRule() {
      Rule autoFormatRule = Rule.createTopLeftRule(this.getPivotRange(), false);
      autoFormatRule.setData(this.getBold());
      this.add(autoFormatRule);
   }

   /**
    * This is the only rule that sets both noData and noHeader to false, so neither flag excludes
    * anything. Its filter's first three values (1, 17, 31) are also used by addFirstRowHeader,
    * addFirstRowSubtotalHeader and addFirstRowSubtotalData.
    */
   private void addFirstRowBlankLine() {
      // This is the first row above the headers.
      Format dataPlainFormat = this.makePlain(EFontSize.normal, EFontColor.automatic, EBackgroundColor.white, EHorzAlign.normal);
      // This is the only border setter here that pairs style none with the automatic colour; every
      // other setter passes black.
      this.setTopBorder(dataPlainFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.automatic);

      Rule autoFormatRule = Rule.createDataItemsRule(this.getPivotRange(), false, true);
      autoFormatRule.setNoData(false);
      autoFormatRule.setNoHeader(false);
      autoFormatRule.setData(dataPlainFormat);
      
      // Passed to PositionalFilter unchanged as its last argument; no other rule in this class
      // uses this value.
      int filter = 16384;
            
      autoFormatRule.addFilter(new PositionalFilter((short) 1, 17, 31, filter));      
      this.add(autoFormatRule);
   }
  
   /**
    * This is the only rule built with createBlankColumnHeaderRule. It sets noData true and leaves
    * noHeader unset, and each of the four border setters it calls uses style none.
    */
   private void addEmptyColumnHeader() {
      // This is the cell above the row labels.
      Format blankColumnHeaderPlainFormat = this.makeBold();

      this.setLeftBorder(blankColumnHeaderPlainFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      this.setTopBorder(blankColumnHeaderPlainFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      this.setRightBorder(blankColumnHeaderPlainFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      this.setVerticalInsideBorder(blankColumnHeaderPlainFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);

      Rule autoFormatRule = Rule.createBlankColumnHeaderRule(this.getPivotRange(), false);
      autoFormatRule.setNoData(true);
      autoFormatRule.setData(blankColumnHeaderPlainFormat);
      this.add(autoFormatRule);
   }

   /**
    * Built by createPositionalFieldTitleRule with 2 and 31, where addRowFieldTitles passes 1 and
    * 31. It sets left, right and top to none and draws no edge.
    */
   private void addColumnFieldTitles() {
      Format columnFieldTitlePlaintFormat = this.makeBold();
      this.setLeftBorder(columnFieldTitlePlaintFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      this.setRightBorder(columnFieldTitlePlaintFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      this.setTopBorder(columnFieldTitlePlaintFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      
      Rule columnFieldTitleRule = Rule.createPositionalFieldTitleRule(this.getPivotRange(), (short) 2, 31);
      columnFieldTitleRule.setData(columnFieldTitlePlaintFormat);
      this.add(columnFieldTitleRule);      
   }

   /**
    * Same factory and 31 as addColumnFieldTitles, but with 1 as the first argument. Of the three
    * field-title rules it is the only one that draws a border: a medium bottom edge under the bold
    * text.
    */
   private void addRowFieldTitles() {
      // This is the cells above the row labels.
      Format rowFieldTitlePlaintFormat = this.makeBold();
      this.setTopBorder(rowFieldTitlePlaintFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      this.setBottomBorder(rowFieldTitlePlaintFormat, AbstractAutoFormat.EBorderStyle.medium, AbstractAutoFormat.EBorderColor.black);
      this.setLeftBorder(rowFieldTitlePlaintFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      
      Rule rowFieldTitleRule = Rule.createPositionalFieldTitleRule(this.getPivotRange(), (short) 1, 31);
      rowFieldTitleRule.setData(rowFieldTitlePlaintFormat);
      this.add(rowFieldTitleRule);  
      
   }

   /**
    * Differs from addRowFieldTitles only in passing 24 instead of 31, and in using makeBoldItalic
    * with no border changes. The same 24 appears in the filters of addLastRowData,
    * addLastRowHeader and addLastColumnHeader.
    */
   private void addLastRowFieldTitle() {
      // This is the cells above the row labels.
      Format rowFieldTitlePlaintFormat = this.makeBoldItalic();
      
      Rule rowFieldTitleRule = Rule.createPositionalFieldTitleRule(this.getPivotRange(), (short) 1, 24);
      rowFieldTitleRule.setData(rowFieldTitlePlaintFormat);
      this.add(rowFieldTitleRule);  
      
   }
   
   /**
    * Builds a huge, bold, right-aligned, counter-clockwise format in white on black, with thin
    * left and top edges. The filter (2, 16, 31, 1) has the same first three values as
    * addFirstColumnSubtotal, which passes 8190 last.
    */
   private void addOnly1ColumnHeader() {            
      // This is the only column field header that is preserved in the case of only having 1 column header.
      Format onlyColumnHeaderFormat = this.makeBold(EFontSize.huge, EFontColor.white, EBackgroundColor.black, EHorzAlign.right, AlignFormat.eOrientationCounterClockwise);
            
      this.setLeftBorder(onlyColumnHeaderFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
      this.setRightBorder(onlyColumnHeaderFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      this.setTopBorder(onlyColumnHeaderFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
      
      Rule autoFormatRule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      autoFormatRule.setNoData(true);
      autoFormatRule.setData(onlyColumnHeaderFormat);
      
      // Gives the same last filter argument as the literal 1 that addFirstRowHeader and the column
      // data rules pass directly.
      int filter = 1;
            
      autoFormatRule.addFilter(new PositionalFilter((short) 2, 16, 31, filter));      
      this.add(autoFormatRule);
   }
   
   /**
    * No PositionalFilter is added; cells are picked through setColumnGrandTotal(true), as in
    * addColumnGrandTotalData. This header variant sets noData true and never calls setNoHeader,
    * and it uses huge, bold, left-aligned text turned counter-clockwise.
    */
   private void addColumnGrandTotalHeader() {
      // This is the cell to the right of the biggest cluster.
      Format columnGrandTotalDataPlainFormat = this.makeBold(EFontSize.huge, EFontColor.automatic, EBackgroundColor.automatic, EHorzAlign.left, AlignFormat.eOrientationCounterClockwise);
      this.setLeftBorder(columnGrandTotalDataPlainFormat, AbstractAutoFormat.EBorderStyle.medium, AbstractAutoFormat.EBorderColor.black);
      this.setRightBorder(columnGrandTotalDataPlainFormat, AbstractAutoFormat.EBorderStyle.medium, AbstractAutoFormat.EBorderColor.black);
      this.setTopBorder(columnGrandTotalDataPlainFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      
      Rule autoFormatRule = Rule.createDataItemsRule(this.getPivotRange(), false, true);
      autoFormatRule.setNoData(true);
      autoFormatRule.setColumnGrandTotal(true);
      autoFormatRule.setData(columnGrandTotalDataPlainFormat);
      this.add(autoFormatRule);      
   }

   /**
    * This data variant of addColumnGrandTotalHeader sets noData false and noHeader true. Both
    * variants draw medium left and right edges, so the header and the value cells of the grand
    * total share the same vertical borders.
    */
   private void addColumnGrandTotalData() {
      // This is the cell to the right of the biggest cluster.
      Format columnGrandTotalDataPlainFormat = this.makePlain(EFontSize.normal, EHorzAlign.left);
      this.setLeftBorder(columnGrandTotalDataPlainFormat, AbstractAutoFormat.EBorderStyle.medium, AbstractAutoFormat.EBorderColor.black);
      this.setRightBorder(columnGrandTotalDataPlainFormat, AbstractAutoFormat.EBorderStyle.medium, AbstractAutoFormat.EBorderColor.black);
      

      Rule autoFormatRule = Rule.createDataItemsRule(this.getPivotRange(), false, true);
      autoFormatRule.setNoData(false);
      autoFormatRule.setNoHeader(true); // leave the label alone
      autoFormatRule.setColumnGrandTotal(true);
      autoFormatRule.setData(columnGrandTotalDataPlainFormat);
      this.add(autoFormatRule);      
   }

   /**
    * This is one of three rules, with addColumnSubtotal and addFirstColumnSubtotal, that pass true
    * as the first createDataItemsRule boolean. Each of those three also sets both partial rows to
    * 0.
    */
   private void addFirstRowHeader() {
      // This is the only row field header when there is one row header row field.
      Format firstRowHeaderPlaintFormat = this.makeBold();

      this.setTopBorder(firstRowHeaderPlaintFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      
      Rule firstRowHeaderRule = Rule.createDataItemsRule(this.getPivotRange(), true, false);
      firstRowHeaderRule.setNoData(true);
      firstRowHeaderRule.setData(firstRowHeaderPlaintFormat);
      // setPartialRow1 and setPartialRow2 are always called as a pair in this class, both with 0.
      firstRowHeaderRule.setPartialRow1(0);
      firstRowHeaderRule.setPartialRow2(0);
      firstRowHeaderRule.addFilter(new PositionalFilter((short) 1, 17, 31, 1));
      this.add(firstRowHeaderRule);
   }
  
   /**
    * Shares the filter (1, 24, 31, 1) with addLastRowHeader. This rule sets noData false and
    * noHeader true with italic right-aligned text, while the other sets noData true.
    */
   private void addLastRowData() {
      // this is the last row - along the bottom of the pivot.
      Format lastRowDataPlainFormat = this.makeItalic(EFontSize.normal, EHorzAlign.right);

      this.setTopBorder(lastRowDataPlainFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
            
      Rule autoFormatRule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      autoFormatRule.setNoData(false);
      autoFormatRule.setNoHeader(true);
      autoFormatRule.setData(lastRowDataPlainFormat);
      
      int filter = 1;
            
      autoFormatRule.addFilter(new PositionalFilter((short) 1, 24, 31, filter));      
      this.add(autoFormatRule);
   }

   /**
    * Filter (1, 31, 31, 1) has the same first three values as addRowSubtotalHeader and
    * addRowSubtotalData, which pass 8190 instead of 1 as the last argument.
    */
   private void addRowHeader() {
      // This is the address of all row fields, which is the most generic.
      Format rowHeaderPlainFormat = this.makePlain();
      
      this.setLeftBorder(rowHeaderPlainFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      this.setTopBorder(rowHeaderPlainFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      
      Rule rowHeaderRule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rowHeaderRule.setNoData(true);
      rowHeaderRule.setData(rowHeaderPlainFormat);
      
      int filter = 1;
            
      rowHeaderRule.addFilter(new PositionalFilter((short) 1, 31, 31, filter));      
      this.add(rowHeaderRule);
   }

   /**
    * This is the noData-true counterpart of addLastRowData on the same (1, 24, 31, 1) filter. It
    * uses an italic format from makeItalic() with no arguments, and its left and top edges are set
    * to none.
    */
   private void addLastRowHeader() {
      // This is the header of the last row - along the bottom of the pivot.
      
      Format lastRowHeaderPlainFormat = this.makeItalic();
      
      this.setLeftBorder(lastRowHeaderPlainFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      this.setTopBorder(lastRowHeaderPlainFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      
      Rule lastRowHeaderRule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      lastRowHeaderRule.setNoData(true);
      lastRowHeaderRule.setData(lastRowHeaderPlainFormat);
      int filter = 1;
            
      lastRowHeaderRule.addFilter(new PositionalFilter((short) 1, 24, 31, filter));      
      this.add(lastRowHeaderRule);
   }

   /**
    * Thin top and left edges with no inside vertical border. The 8190 passed here is the last
    * filter argument of all seven rules whose method names contain Subtotal, and of no other rule.
    */
   private void addRowSubtotalHeader() {
      // This is the address of all row fields that are subtotals.  There may be multiple subtotals.
      Format rowSubtotalHeaderFormat = this.makePlain();
      this.setTopBorder(rowSubtotalHeaderFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
      this.setLeftBorder(rowSubtotalHeaderFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
      this.setVerticalInsideBorder(rowSubtotalHeaderFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);

      Rule autoFormatRule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      autoFormatRule.setNoData(true);
      autoFormatRule.setNoHeader(false);

      autoFormatRule.setData(rowSubtotalHeaderFormat);
      
      int filter = 8190;
            
      autoFormatRule.addFilter(new PositionalFilter((short) 1, 31, 31, filter));      
      this.add(autoFormatRule);
   }
  
   /**
    * Identical to addRowSubtotalHeader except for bold text, a bottom edge set to none, and 17 in
    * place of 31 as the filter's second argument.
    */
   private void addFirstRowSubtotalHeader() {
      // This is the address of all row fields that are subtotals.  There may be multiple subtotals.
      Format firstRowSubtotalHeaderFormat = this.makeBold();
      this.setLeftBorder(firstRowSubtotalHeaderFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
      this.setTopBorder(firstRowSubtotalHeaderFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
      this.setBottomBorder(firstRowSubtotalHeaderFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
            
      Rule autoFormatRule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      autoFormatRule.setNoData(true);
      autoFormatRule.setNoHeader(false);
      autoFormatRule.setData(firstRowSubtotalHeaderFormat);
      
      int filter = 8190;
            
      autoFormatRule.addFilter(new PositionalFilter((short) 1, 17, 31, filter));      
      this.add(autoFormatRule);
   }
   
   /**
    * Data counterpart of addRowSubtotalHeader on the same (1, 31, 31, 8190) filter, with noData
    * false and noHeader true. It is right-aligned with a thin left edge, and its horizontal
    * inside, bottom and top borders are set to none.
    */
   private void addRowSubtotalData() {
      // This is the address of all row fields that are subtotals.  There may be multiple subtotals.
      Format rowHeaderFormat = this.makePlain(EFontSize.normal, EHorzAlign.right);
      this.setLeftBorder(rowHeaderFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);

      this.setHorizontalInsideBorder(rowHeaderFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      
      this.setBottomBorder(rowHeaderFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      this.setTopBorder(rowHeaderFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
                        
      Rule autoFormatRule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      autoFormatRule.setNoData(false);
      autoFormatRule.setNoHeader(true);
      autoFormatRule.setData(rowHeaderFormat);
      
      int filter = 8190;
            
      autoFormatRule.addFilter(new PositionalFilter((short) 1, 31, 31, filter));
      
      this.add(autoFormatRule);
   }   
   
   /**
    * Bold, right-aligned data counterpart of addFirstRowSubtotalHeader on the same (1, 17, 31,
    * 8190) filter. It sets only a thin top border.
    */
   private void addFirstRowSubtotalData() {
      // This is the address of all row fields that are subtotals.  There may be multiple subtotals.
      Format firstRowSubtotalDatatFormat = this.makeBold(EFontSize.normal, EHorzAlign.right);

      this.setTopBorder(firstRowSubtotalDatatFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
                        
      Rule autoFormatRule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      autoFormatRule.setNoData(false);
      autoFormatRule.setNoHeader(true);
      autoFormatRule.setData(firstRowSubtotalDatatFormat);
      
      int filter = 8190;
            
      autoFormatRule.addFilter(new PositionalFilter((short) 1, 17, 31, filter));      
      this.add(autoFormatRule);
   }

   /**
    * No PositionalFilter is added; setRowGrandTotal(true) picks the cells. This header variant
    * sets noData true and noHeader false, with thick top, thin bottom and thin left edges.
    */
   private void addRowGrandTotal() {
      // This is the address of all the row field headers that are grand totals.  There may be more than one grand total.
      Format rowGrandTotaltHeaderFormat = this.makeBold();
      this.setTopBorder(rowGrandTotaltHeaderFormat, AbstractAutoFormat.EBorderStyle.thick, AbstractAutoFormat.EBorderColor.black);
      this.setBottomBorder(rowGrandTotaltHeaderFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
      this.setLeftBorder(rowGrandTotaltHeaderFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
            
      Rule autoFormatRule = Rule.createDataItemsRule(this.getPivotRange(),  false, false);
      autoFormatRule.setNoData(true);
      autoFormatRule.setNoHeader(false);
      autoFormatRule.setRowGrandTotal(true);
      autoFormatRule.setData(rowGrandTotaltHeaderFormat);
      this.add(autoFormatRule);      
   }

   /**
    * Data variant of addRowGrandTotal, with the same thick top and thin bottom edges but no left
    * edge. It sets noData false and noHeader true.
    */
   private void addRowGrandTotalData() {
      // This is the data of all the rows that are grand totals.  There may be more than one grand total.
      Format rowGrandTotaltDataFormat = this.makeBold(EFontSize.normal, EHorzAlign.right);
      this.setTopBorder(rowGrandTotaltDataFormat, AbstractAutoFormat.EBorderStyle.thick, AbstractAutoFormat.EBorderColor.black);
      this.setBottomBorder(rowGrandTotaltDataFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
      
      Rule autoFormatRule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      autoFormatRule.setNoData(false);
      autoFormatRule.setNoHeader(true);
      autoFormatRule.setRowGrandTotal(true); 
      autoFormatRule.setData(rowGrandTotaltDataFormat);
      this.add(autoFormatRule);      
   }

   /**
    * Filter (2, 31, 31, 1) matches addRowHeader's (1, 31, 31, 1) except for the first value. It
    * uses a bold format with a thick left edge and a thin top edge.
    */
   private void addColumnHeader() {
      // This is the address of all column fields, which is the most generic.
      Format columnHeaderPlainFormat = this.makeBold();
      this.setLeftBorder(columnHeaderPlainFormat, AbstractAutoFormat.EBorderStyle.thick, AbstractAutoFormat.EBorderColor.black);
      this.setTopBorder(columnHeaderPlainFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
      
      Rule columnHeaderRule = Rule.createDataItemsRule(this.getPivotRange(), false, true);
      columnHeaderRule.setNoData(true);
      columnHeaderRule.setData(columnHeaderPlainFormat);
      
      int filter = 1;
            
      columnHeaderRule.addFilter(new PositionalFilter((short) 2, 31, 31, filter));      // Column header above the data
      this.add(columnHeaderRule);
   }   

   /**
    * Huge, bold, left-aligned text turned counter-clockwise. Filter (2, 17, 31, 1) matches
    * addFirstRowHeader's (1, 17, 31, 1) except for the first value, and the rule passes false for
    * both createDataItemsRule booleans.
    */
   private void addFirstColumnHeader() {
      // This is the address of the very first column field.
      Format firstColumnHeaderFormat = this.makeBold(EFontSize.huge, EHorzAlign.left, AlignFormat.eOrientationCounterClockwise);
      this.setLeftBorder(firstColumnHeaderFormat, AbstractAutoFormat.EBorderStyle.medium, AbstractAutoFormat.EBorderColor.black);
      this.setTopBorder(firstColumnHeaderFormat, AbstractAutoFormat.EBorderStyle.none, AbstractAutoFormat.EBorderColor.black);
      
      Rule firsColumnHeaderRule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      firsColumnHeaderRule.setNoData(true);
      firsColumnHeaderRule.setData(firstColumnHeaderFormat);
      
      int filter = 1;
            
      firsColumnHeaderRule.addFilter(new PositionalFilter((short) 2, 17, 31, filter));      
      this.add(firsColumnHeaderRule);
   }   

   /**
    * Normal-size, bold, right-aligned white text on black with no rotation and a thick left edge.
    * Filter (2, 24, 31, 1) matches addLastRowHeader's (1, 24, 31, 1) except for the first value.
    */
   private void addLastColumnHeader() {
      // This is the address of the very last column field
      Format lastColumnHeaderPlainFormat = this.makeBold(EFontSize.normal, EFontColor.white, EBackgroundColor.black, EHorzAlign.right, AlignFormat.eOrientationNone);
      this.setLeftBorder(lastColumnHeaderPlainFormat, AbstractAutoFormat.EBorderStyle.thick, AbstractAutoFormat.EBorderColor.black);
            
      Rule lastColumnHeaderRule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      lastColumnHeaderRule.setNoData(true);
      lastColumnHeaderRule.setData(lastColumnHeaderPlainFormat);
      
      int filter = 1;
            
      lastColumnHeaderRule.addFilter(new PositionalFilter((short) 2, 24, 31, filter));      
      this.add(lastColumnHeaderRule);
   }  
   
   /**
    * This is the only rule that passes true for both createDataItemsRule booleans. It also sets
    * both partial rows to 0 and filters on (2, 31, 31, 8190).
    */
   private void addColumnSubtotal() {
      // This is the address of the generic second+ column fields that are subtotals
      Format columnSubtotalFormat = this.makeBold(EFontSize.huge, EHorzAlign.left, AlignFormat.eOrientationCounterClockwise);
      this.setLeftBorder(columnSubtotalFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
      this.setTopBorder(columnSubtotalFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
            
      Rule columnSubtotalRule = Rule.createDataItemsRule(this.getPivotRange(), true, true);
      columnSubtotalRule.setNoData(true);
      columnSubtotalRule.setData(columnSubtotalFormat);
      columnSubtotalRule.setPartialRow1(0);
      columnSubtotalRule.setPartialRow2(0);
      
      int filter = 8190;
            
      columnSubtotalRule.addFilter(new PositionalFilter((short) 2, 31, 31, filter));      
      this.add(columnSubtotalRule);
   }   

   /**
    * Same format and borders as addColumnSubtotal. It differs in passing false as the second
    * createDataItemsRule boolean and 16 instead of 31 as the filter's second argument.
    */
   private void addFirstColumnSubtotal() {
      // This is the very first column field that is a subtotal (there may be 1 or none)
      Format firstColumnSubtotalFormat = this.makeBold(EFontSize.huge, EHorzAlign.left, AlignFormat.eOrientationCounterClockwise);
      this.setLeftBorder(firstColumnSubtotalFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
      this.setTopBorder(firstColumnSubtotalFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
      
      Rule firstColumnSubtotalRule = Rule.createDataItemsRule(this.getPivotRange(), true, false);
      firstColumnSubtotalRule.setNoData(true);
      firstColumnSubtotalRule.setData(firstColumnSubtotalFormat);
      firstColumnSubtotalRule.setPartialRow1(0);
      firstColumnSubtotalRule.setPartialRow2(0);

      int filter = 8190;
            
      firstColumnSubtotalRule.addFilter(new PositionalFilter((short) 2, 16, 31, filter));      
      this.add(firstColumnSubtotalRule);
   }  
   
   /**
    * Styles the values behind the (2, 31, 31, 8190) filter that addColumnSubtotal uses for
    * headers, with noData false and noHeader true. The format is plain and right-aligned, with
    * thin left and right edges.
    */
   private void addFirstColumnSubtotalData() {

      Format columnFirstSubtotalFormat = this.makePlain(EFontSize.normal, EHorzAlign.right);
      this.setLeftBorder(columnFirstSubtotalFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
      this.setRightBorder(columnFirstSubtotalFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);

      Rule columnSubtotalDetailRule = Rule.createDataItemsRule(this.getPivotRange(), false, true);
      columnSubtotalDetailRule.setNoData(false);
      columnSubtotalDetailRule.setNoHeader(true);
      columnSubtotalDetailRule.setData(columnFirstSubtotalFormat);
                                    
      int filter = 8190;
            
      columnSubtotalDetailRule.addFilter(new PositionalFilter((short) 2, 31, 31, filter));      
      this.add(columnSubtotalDetailRule);
   }  
   
   /**
    * Shares the filter (2, 6, 31, 1) with addOddEvenColumnData. This rule passes true as the
    * second createDataItemsRule boolean where that one passes false, and draws only a thin right
    * edge.
    */
   private void addColumnData() {
      // This is the generic, not first, not last, and not subtotal column data in the second row
      Format columnSubtotalFormat = this.makePlain();
      this.setRightBorder(columnSubtotalFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);

      Rule columnSecondRowDataRule = Rule.createDataItemsRule(this.getPivotRange(), false, true);
      columnSecondRowDataRule.setNoData(false);
      columnSecondRowDataRule.setNoHeader(true);
      columnSecondRowDataRule.setData(columnSubtotalFormat);
            
      columnSecondRowDataRule.addFilter(new PositionalFilter((short) 2, 6, 31, 1));
      this.add(columnSecondRowDataRule);
   }  
   
   /**
    * Narrowest column filter in the class, with 17 as both its second and third arguments. It adds
    * a thick left edge to a plain format.
    */
   private void addFirstColumnData() {
      // This is the first column of data column positions (even though the header is a subtotal or on a second row)
      Format columnSubtotalFormat = this.makePlain();
      this.setLeftBorder(columnSubtotalFormat, AbstractAutoFormat.EBorderStyle.thick, AbstractAutoFormat.EBorderColor.black);

      Rule columnSecondRowDataRule = Rule.createDataItemsRule(this.getPivotRange(), false, true);
      columnSecondRowDataRule.setNoData(false);
      columnSecondRowDataRule.setNoHeader(true);
      columnSecondRowDataRule.setData(columnSubtotalFormat);
            
      columnSecondRowDataRule.addFilter(new PositionalFilter((short) 2, 17, 17, 1));
      this.add(columnSecondRowDataRule);
   }  
   
   /**
    * Joins the thick left edge of addFirstColumnData with the thin right edge of addColumnData, on
    * the filter (2, 6, 31, 1) used by addColumnData.
    */
   private void addOddEvenColumnData() {
      // This is the generic odd/even column data
      Format columnSubtotalFormat = this.makePlain();
      this.setLeftBorder(columnSubtotalFormat, AbstractAutoFormat.EBorderStyle.thick, AbstractAutoFormat.EBorderColor.black);
      this.setRightBorder(columnSubtotalFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);

      Rule columnSecondRowDataRule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      columnSecondRowDataRule.setNoData(false);
      columnSecondRowDataRule.setNoHeader(true);
      columnSecondRowDataRule.setData(columnSubtotalFormat);
            
      columnSecondRowDataRule.addFilter(new PositionalFilter((short) 2, 6, 31, 1));
      this.add(columnSecondRowDataRule);
   }  
   
   /**
    * Filter (2, 16, 17, 1) takes the 16 of addFirstColumnSubtotal and the 17 of
    * addFirstColumnData. It applies a plain format with only a thin left edge.
    */
   private void addLastColumnData() {
      // This is the last column of data column positions
      Format columnLastRowDataFormat = this.makePlain();
      this.setLeftBorder(columnLastRowDataFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
      
      Rule columnSecondRowDataRule = Rule.createDataItemsRule(this.getPivotRange(), false, true);
      columnSecondRowDataRule.setNoData(false);
      columnSecondRowDataRule.setNoHeader(true);
      columnSecondRowDataRule.setData(columnLastRowDataFormat);
            
      columnSecondRowDataRule.addFilter(new PositionalFilter((short) 2, 16, 17, 1));
      this.add(columnSecondRowDataRule);
   }  
}
