/*
 * Builds a pivot-table auto-format as a list of styling rules. The constructor hands the base
 * format to the parent, then calls one private builder per region. Each builder creates a Rule
 * over the pivot range, attaches a Format, usually adds a PositionalFilter, and registers the rule
 * with add. Three helpers fix the size and colors of bold formats, so callers pick only the
 * alignment. Most regions come in pairs that share a factory call and filter but flip setNoData
 * and setNoHeader, giving headings one look and values another.
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * Holds no fields of its own; every rule and format lives in the parent once add has been called.
 */
public class Report5 extends AbstractAutoFormat {
   /**
    * Each builder appends exactly one rule, so this call sequence fixes the order of the parent's
    * rule list, and moving a call changes that order.
    */
   public Report5(AutoFormat format) {
      // The parent is initialised first, as Java requires, so getPivotRange and the make helpers
      // are ready for every builder below.
      super(format, true, false, EBlankLines.all);
      this.addTopLeftRule();
      this.addDataAreaDefault();
      this.addRowFieldTitles();
      this.addColumnFieldTitles();
      this.addEmptyColumnArea();
      this.addColumnGrandTotal();
      this.addColumnGrandTotalData();
      this.addColumnHeaders();
      this.addColumnData();
      this.addColumnSubtotalData();
      this.addEmptyColumnHeader();
      this.addRowGrandTotalHeader();
      this.addRowGrandTotalData();
      this.addLastColumnHeaders();
      this.addRowFieldDefaults();
      this.addRowFieldDefaultsIndented();
      this.addFirstRowHeaders();
      this.addHiddenDetailRowHeaders();
      this.addHiddenDetailRowData();
      this.addOddRowHeaders();
      this.addOddRowHeaderTitle();
      this.addEvenRowHeaders();
      this.addLastRowHeaders();
      this.addOddRowData();
      this.addEvenRowData();
      this.addLastRowData();
      this.addFirstRowSubtotalHeaders();
      this.addOddRowSubtotalHeaders();
      this.addEvenRowSubtotalHeaders();
      this.addFirstRowSubtotalData();
      this.addOddRowSubtotalData();
      this.addEvenRowSubtotalData();
      this.addEmptyColumnData();
   }

   /**
    * Bold gray text in normal size on the automatic background; the even-row header, data and
    * subtotal rules all draw on it, so alternate rows share one text color.
    */
   private Format makeBoldGray(EHorzAlign align) {
      return this.makeBold(EFontSize.normal, EFontColor.gray, EBackgroundColor.automatic, align);
   }

   /**
    * Bold white on a black fill; it styles the corner, the field titles, the blank and data column
    * headings and the row grand total band.
    */
   private Format makeWhiteOnBlack(EHorzAlign align) {
      return this.makeBold(EFontSize.normal, EFontColor.white, EBackgroundColor.black, align);
   }

   /**
    * Bold text in the automatic color on light gray; the first-row, hidden-detail and first-row
    * subtotal rules use it for both headings and values.
    */
   private Format makeBlackOnGray(EHorzAlign align) {
      return this.makeBold(EFontSize.normal, EFontColor.automatic, EBackgroundColor.lightGray, align);
   }

   private void addTopLeftRule() {
      Rule rule = Rule.createTopLeftRule(this.getPivotRange(), false);
      rule.setData(this.makeWhiteOnBlack(EHorzAlign.none));
      this.add(rule);
   }

   /**
    * Spans the whole pivot range but targets only value cells (noData false, noHeader true),
    * right-aligning them as a baseline beneath the narrower data rules added later.
    */
   private void addDataAreaDefault() {
      Rule rule = Rule.createPivotRangeRule(this.getPivotRange());
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(this.getRightAligned());
      this.add(rule);
   }

   /**
    * Identical to addColumnFieldTitles except that the first positional argument is 1 rather than
    * 2.
    */
   private void addRowFieldTitles() {
      Rule rule = Rule.createPositionalFieldTitleRule(this.getPivotRange(), (short)1, 31);
      rule.setData(this.makeWhiteOnBlack(EHorzAlign.none));
      this.add(rule);
   }

   private void addColumnFieldTitles() {
      Rule rule = Rule.createPositionalFieldTitleRule(this.getPivotRange(), (short)2, 31);
      rule.setData(this.makeWhiteOnBlack(EHorzAlign.none));
      this.add(rule);
   }

   private void addEmptyColumnArea() {
      Rule rule = Rule.createBlankColumnHeaderRule(this.getPivotRange(), false);
      rule.setData(this.makeWhiteOnBlack(EHorzAlign.none));
      this.add(rule);
   }

   /**
    * Heading half of a pair with addEmptyColumnData: same factory arguments, but this one sets
    * noData true and right-aligns white on black.
    */
   private void addEmptyColumnHeader() {
      Format format = this.makeWhiteOnBlack(EHorzAlign.right);
      Rule rule = Rule.createEmptyAreaRule(this.getPivotRange(), (short)2);
      rule.setNoData(true);
      rule.setData(format);
      this.add(rule);
   }

   /**
    * Value half of the empty-area pair; the font size passed to makePlain is null, and noHeader
    * keeps this plain format off the heading cells styled above.
    */
   private void addEmptyColumnData() {
      Format format = this.makePlain(null, EHorzAlign.normal);
      Rule rule = Rule.createEmptyAreaRule(this.getPivotRange(), (short)2);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(format);
      this.add(rule);
   }

   /**
    * Heading half of the row grand total pair; the third factory argument is true here, unlike the
    * column rules, and setRowGrandTotal narrows the match further.
    */
   private void addRowGrandTotalHeader() {
      Format format = this.makeWhiteOnBlack(EHorzAlign.left);
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, true);
      rule.setNoData(true);
      rule.setRowGrandTotal(true);
      rule.setData(format);
      this.add(rule);
   }

   /**
    * Same selection as addRowGrandTotalHeader, but for value cells, with right alignment instead
    * of left.
    */
   private void addRowGrandTotalData() {
      Format format = this.makeWhiteOnBlack(EHorzAlign.right);
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, true);
      rule.setNoHeader(true);
      rule.setNoData(false);
      rule.setRowGrandTotal(true);
      rule.setData(format);
      this.add(rule);
   }

   /**
    * Column grand total headings; addColumnGrandTotalData uses the same factory call but styles
    * the values plain and right-aligned.
    */
   private void addColumnGrandTotal() {
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setColumnGrandTotal(true);
      rule.setData(this.makeWhiteOnBlack(EHorzAlign.none));
      this.add(rule);
   }

   private void addColumnGrandTotalData() {
      Format format = this.makePlain(null, EHorzAlign.right);
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setColumnGrandTotal(true);
      rule.setData(format);
      this.add(rule);
   }

   /**
    * Same factory call as addColumnSubtotalData; apart from the style and the header/data switch,
    * the filters differ only in the last argument, 8191 here versus 8190 there.
    */
   private void addColumnHeaders() {
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(this.makeWhiteOnBlack(EHorzAlign.none));
      rule.addFilter(new PositionalFilter((short)2, 31, 31, 8191));
      this.add(rule);
   }

   /**
    * Shares its filter with addLastColumnHeaders; the two split the same cells into values
    * (right-aligned) and headings (white on black).
    */
   private void addColumnData() {
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(this.getRightAligned());
      rule.addFilter(new PositionalFilter((short)2, 24, 31, 1));
      this.add(rule);
   }

   private void addColumnSubtotalData() {
      Format format = this.makePlain(null, EHorzAlign.right);
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short)2, 31, 31, 8190));
      this.add(rule);
   }

   private void addLastColumnHeaders() {
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(this.makeWhiteOnBlack(EHorzAlign.right));
      rule.addFilter(new PositionalFilter((short)2, 24, 31, 1));
      this.add(rule);
   }

   /**
    * Left-aligns row headings matched by this filter; addRowFieldDefaultsIndented repeats it with
    * setIndentedHeading(true), so indented and non-indented layouts both receive the style.
    */
   private void addRowFieldDefaults() {
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(this.getLeftAligned());
      rule.addFilter(new PositionalFilter((short)1, 31, 31, 24575));
      this.add(rule);
   }

   private void addRowFieldDefaultsIndented() {
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setIndentedHeading(true);
      rule.setNoData(true);
      rule.setData(this.getLeftAligned());
      rule.addFilter(new PositionalFilter((short)1, 31, 31, 24575));
      this.add(rule);
   }

   /**
    * Unlike most builders, this passes true as the second factory argument and sets both partial
    * columns to 0; addOddRowHeaderTitle uses the same combination.
    */
   private void addFirstRowHeaders() {
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), true, false);
      rule.setNoData(true);
      rule.setData(this.makeBlackOnGray(EHorzAlign.left));
      rule.setIndentedHeading(true);
      rule.setPartialCol1(0);
      rule.setPartialCol2(0);
      rule.addFilter(new PositionalFilter((short)1, 17, 31, 1));
      this.add(rule);
   }

   /**
    * Heading half of the hidden-detail pair; noHeader is set false explicitly, while
    * addHiddenDetailRowData flips both flags and right-aligns the same gray style.
    */
   private void addHiddenDetailRowHeaders() {
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setNoHeader(false);
      rule.setIndentedHeading(true);
      rule.setData(this.makeBlackOnGray(EHorzAlign.left));
      rule.addFilter(new PositionalFilter((short)1, 31, 31, 8192));
      this.add(rule);
   }

   private void addHiddenDetailRowData() {
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(this.makeBlackOnGray(EHorzAlign.right));
      rule.addFilter(new PositionalFilter((short)1, 31, 31, 8192));
      this.add(rule);
   }

   /**
    * Odd-row headings share the filter (1, 2, 31, 1) with addOddRowHeaderTitle and addOddRowData;
    * only the styling and factory arguments tell them apart.
    */
   private void addOddRowHeaders() {
      Format format = this.makeBold(EFontSize.normal, EHorzAlign.left);
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(format);
      rule.setIndentedHeading(true);
      rule.addFilter(new PositionalFilter((short)1, 2, 31, 1));
      this.add(rule);
   }

   private void addOddRowHeaderTitle() {
      Format format = this.makeBold(EFontSize.normal, EHorzAlign.left);
      // The border is applied to the format before setData attaches it, so the rule carries the
      // bordered version.
      this.setBottomBorder(format, EBorderStyle.thin, EBorderColor.black);
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), true, false);
      rule.setNoData(true);
      rule.setData(format);
      rule.setIndentedHeading(true);
      rule.setPartialCol1(0);
      rule.setPartialCol2(0);
      rule.addFilter(new PositionalFilter((short)1, 2, 31, 1));
      this.add(rule);
   }

   /**
    * Even rows use the filter (1, 4, 31, 1); addEvenRowData matches the same cells for values and
    * keeps the same gray bold style.
    */
   private void addEvenRowHeaders() {
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(this.makeBoldGray(EHorzAlign.left));
      rule.setIndentedHeading(true);
      rule.addFilter(new PositionalFilter((short)1, 4, 31, 1));
      this.add(rule);
   }

   /**
    * Last-row headings and values (addLastRowData) use plain dark-gray text instead of bold, with
    * left and right alignment respectively.
    */
   private void addLastRowHeaders() {
      Format format = this.makePlain(EFontSize.normal, EFontColor.darkGray, EBackgroundColor.automatic, EHorzAlign.left);
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short)1, 24, 31, 1));
      this.add(rule);
   }

   private void addLastRowData() {
      Format format = this.makePlain(EFontSize.normal, EFontColor.darkGray, EBackgroundColor.automatic, EHorzAlign.right);
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short)1, 24, 31, 1));
      this.add(rule);
   }

   /**
    * getBold comes from the parent with no alignment passed, unlike the other odd-row builders,
    * which left-align.
    */
   private void addOddRowData() {
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(this.getBold());
      rule.setIndentedHeading(true);
      rule.addFilter(new PositionalFilter((short)1, 2, 31, 1));
      this.add(rule);
   }

   private void addEvenRowData() {
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(this.makeBoldGray(EHorzAlign.none));
      rule.setIndentedHeading(true);
      rule.addFilter(new PositionalFilter((short)1, 4, 31, 1));
      this.add(rule);
   }

   /**
    * First-row subtotal headings reuse the first-row filter with the last argument changed from 1
    * to 8190; addFirstRowSubtotalData styles the matching values the same way, right-aligned.
    */
   private void addFirstRowSubtotalHeaders() {
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(this.makeBlackOnGray(EHorzAlign.left));
      rule.addFilter(new PositionalFilter((short)1, 17, 31, 8190));
      this.add(rule);
   }

   /**
    * A thin black top border marks the odd subtotal rows; addOddRowSubtotalData applies the same
    * border to its right-aligned values.
    */
   private void addOddRowSubtotalHeaders() {
      Format format = this.makeBold(EFontSize.normal, EHorzAlign.left);
      this.setTopBorder(format, EBorderStyle.thin, EBorderColor.black);
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short)1, 2, 31, 8190));
      this.add(rule);
   }

   /**
    * Even subtotals get a dashed gray top border instead, and this factory call passes true as its
    * third argument, as the row grand total rules do.
    */
   private void addEvenRowSubtotalHeaders() {
      Format format = this.makeBoldGray(EHorzAlign.left);
      this.setTopBorder(format, EBorderStyle.dashed, EBorderColor.gray);
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, true);
      rule.setNoData(true);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short)1, 4, 31, 8190));
      this.add(rule);
   }

   private void addFirstRowSubtotalData() {
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(this.makeBlackOnGray(EHorzAlign.right));
      rule.addFilter(new PositionalFilter((short)1, 17, 31, 8190));
      this.add(rule);
   }

   private void addOddRowSubtotalData() {
      Format format = this.makeBold(EFontSize.none, EHorzAlign.right);
      this.setTopBorder(format, EBorderStyle.thin, EBorderColor.black);
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short)1, 2, 31, 8190));
      this.add(rule);
   }

   /**
    * Value half of the even subtotal pair; its border and factory arguments match
    * addEvenRowSubtotalHeaders, but it uses alignment none instead of left.
    */
   private void addEvenRowSubtotalData() {
      Format format = this.makeBoldGray(EHorzAlign.none);
      this.setTopBorder(format, EBorderStyle.dashed, EBorderColor.gray);
      Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, true);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short)1, 4, 31, 8190));
      this.add(rule);
   }
}
