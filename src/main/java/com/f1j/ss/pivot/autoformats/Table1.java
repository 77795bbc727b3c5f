/*
 * Builds a table-style pivot format. The constructor passes only the source AutoFormat to the base
 * class, then calls twenty-nine private helpers in a fixed order. Each helper gets one Rule over
 * the pivot range, sets header and data flags, optional partial row limits and a PositionalFilter,
 * attaches a Format, and registers it with add. Formats come from base-class getters such as
 * getBold and getCentered, from makeBold and makePlain, or from getWhiteOnBlack. Many helpers form
 * header/data pairs that share a filter and differ only in setNoData and setNoHeader; no format is
 * kept in a field.
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * "Table" style
 *
 */
public class Table1 extends AbstractAutoFormat
{

/**
 * Constructor
 * @param theFormat the AutoFormat to get rules from
 */
   public Table1(AutoFormat theFormat) {
      super(theFormat);

      // Rules are added in this exact order; header, data, subtotal and column rules are
      // interleaved, so reordering these calls changes the sequence the base class holds.
      addTopLeftRule();
      addRowFieldTitles();
      addColumnFieldTitles();
      addRowGrandTotal();
      addRowGrandTotalData();
      addColumnGrandTotal();
      addColumnGrandTotalTitle();
      addColumnGrandTotalData();
      addFirstRowHeader();
      addFirstRowData();
      addOddRowHeader();
      addEvenRowHeader();
      addLastRowHeader();
      addFirstRowSubtotalHeader();
      addFirstRowBlankLine();
      addOddRowSubtotalHeader();
      addEvenRowSubtotalHeader();
      addFirstRowSubtotalData();
      addOddRowSubtotalData();
      addEmptyColumnArea();
      addOnly1ColumnHeader();
      addFirstColumnHeader();
      addDefaultColumnSubtotal();
      addFirstColumnSubtotal();
      addOddEvenColumnHeader();
      addLastColumnHeader();
      addLastColumnData();
      addEmptyColumnHeader();
      addEmptyColumnHeaderBorder();
   }

   /**
    * Fixes bold white text on a black background and leaves size and alignment to the caller. Nine
    * helpers use it, and several of them then adjust borders on the returned format.
    */
   private Format getWhiteOnBlack(EFontSize theSize, EHorzAlign theAlignment) {
      return makeBold(theSize, EFontColor.white, EBackgroundColor.black, theAlignment);
   }

   private void addTopLeftRule() {
      Rule rule = Rule.createTopLeftRule(getPivotRange(), false);
      rule.setData(getBold());
      add(rule);
   }

   private void addRowFieldTitles() {
      // Row field titles are left-aligned bold, while column field titles use plain getBold.
      Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short) 1, 31);
      rule.setData(getLeftAlignedBold());
      add(rule);
   }

   private void addColumnFieldTitles() {
      Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short) 2, 31);
      rule.setData(getBold());
      add(rule);
   }

   private void addRowGrandTotal() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setRowGrandTotal(true);
      rule.setData(getBold());
      add(rule);
   }

   private void addRowGrandTotalData() {
      // This is the data side of addRowGrandTotal: the same flag and format, but with
      // setNoData(false), so values and labels are both bold.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setRowGrandTotal(true);
      rule.setData(getBold());
      add(rule);
   }

   private void addColumnGrandTotal() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setColumnGrandTotal(true);
      rule.setData(getCenteredBold());
      add(rule);
   }

   private void addColumnGrandTotalTitle() {
      Format format = getWhiteOnBlack(EFontSize.normal, EHorzAlign.center);
      // A second column-grand-total header rule. The factory gets true, true and both partial row
      // limits are 0, and it uses centered white-on-black on top of the centered bold from
      // addColumnGrandTotal.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), true, true);
      rule.setNoData(true);
      rule.setColumnGrandTotal(true);
      rule.setData(format);
      rule.setPartialRow1(0);
      rule.setPartialRow2(0);
      add(rule);
   }

   private void addColumnGrandTotalData() {
      // setNoHeader(true) limits this to grand-total values, which are centered but not bold.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setColumnGrandTotal(true);
      rule.setData(getCentered());
      add(rule);
   }

   private void addEmptyColumnHeader() {
      Format bold = getBold();

      // The false factory argument separates this from addEmptyColumnHeaderBorder, which passes
      // true and adds a thick white left border.
      Rule rule = Rule.createBlankColumnHeaderRule(getPivotRange(), false);
      rule.setNoData(true);
      rule.setData(bold);
      add(rule);
   }

   private void addEmptyColumnHeaderBorder() {
      Format format = makeBold(EFontSize.normal);
      setLeftBorder(format, EBorderStyle.thick, EBorderColor.white);

      Rule rule = Rule.createBlankColumnHeaderRule(getPivotRange(), true);
      rule.setNoData(true);
      rule.setData(format);

      rule.setPartialRow1(0);
      rule.setPartialRow2(0);
      rule.setPartialRow1(-1);
      rule.setPartialRow2(-1);
      add(rule);
   }

   private void addEmptyColumnArea() {
      // This uses the same small, centered white-on-black format as addOnly1ColumnHeader, so the
      // empty column area matches that header.
      Format format = getWhiteOnBlack(EFontSize.small, EHorzAlign.center);

      Rule rule = Rule.createEmptyAreaRule(getPivotRange(), (short) 2);
      rule.setNoData(true);
      rule.setData(format);
      add(rule);
   }

   private void addOnly1ColumnHeader() {
      Format format = getWhiteOnBlack(EFontSize.small, EHorzAlign.center);

      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(format);

      // The filter differs from addFirstColumnHeader only in the second argument, 16 here and 17
      // there, and uses small centered text instead of normal unaligned text.
      rule.addFilter(new PositionalFilter((short) 2, 16, 31, 0x01));
      add(rule);
   }

   private void addFirstColumnHeader() {
      Format format = getWhiteOnBlack(EFontSize.normal, EHorzAlign.none);
      // The vertical inside border is set to style none, so it draws no lines between cells in
      // this header.
      setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.automatic);

      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short) 2, 17, 31, 0x01));
      add(rule);
   }

   private void addDefaultColumnSubtotal() {
      // Bold for any column position matching mask 0x01ffe with 31; addFirstColumnSubtotal narrows
      // the position to 17 and restyles it white-on-black.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(getBold());
      rule.addFilter(new PositionalFilter((short) 2, 31, 31, 0x01ffe));
      add(rule);
   }

   private void addFirstColumnSubtotal() {
      Format format = getWhiteOnBlack(EFontSize.normal, EHorzAlign.none);

      // The factory gets true, true, both partial row limits are 0, and the mask 0x01ffe matches
      // addDefaultColumnSubtotal.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), true, true);
      rule.setNoData(true);
      rule.setData(format);
      rule.setPartialRow1(0);
      rule.setPartialRow2(0);
      rule.addFilter(new PositionalFilter((short) 2, 17, 31, 0x01ffe));
      add(rule);
   }

   private void addOddEvenColumnHeader() {
      // Position 6 with mask 0x01fff; addLastColumnHeader uses 24 with the same mask and small
      // centered bold instead.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(getBold());
      rule.addFilter(new PositionalFilter((short) 2, 6, 31, 0x01fff));
      add(rule);
   }

   private void addLastColumnHeader() {
      Format format = makeBold(EFontSize.small, EHorzAlign.center);
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short) 2, 24, 31, 0x01fff));
      add(rule);
   }

   private void addLastColumnData() {
      // The data counterpart of the last-column header position, using mask 0x01 rather than the
      // header's 0x01fff, with centered values.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(getCentered());
      rule.addFilter(new PositionalFilter((short) 2, 24, 31, 0x01));
      add(rule);
   }

   private void addFirstRowHeader() {
      Format format = getWhiteOnBlack(EFontSize.normal, EHorzAlign.none);

      // The factory gets true, false and both partial row limits are 0; addOddRowHeader and
      // addEvenRowHeader follow the same pattern with bold and plain formats.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), true, false);
      rule.setNoData(true);
      rule.setData(format);
      rule.setPartialRow1(0);
      rule.setPartialRow2(0);
      rule.addFilter(new PositionalFilter((short) 1, 17, 31, 0x01));
      add(rule);
   }

   private void addFirstRowData() {
      Format format = getWhiteOnBlack(EFontSize.normal, EHorzAlign.none);

      // Same format and partial rows as addFirstRowHeader, but the filter mask is 0x02000 rather
      // than 0x01, so it does not cover the header rule's positions.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), true, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(format);
      rule.setPartialRow1(0);
      rule.setPartialRow2(0);
      rule.addFilter(new PositionalFilter((short) 1, 17, 31, 0x02000));
      add(rule);
   }

   private void addOddRowHeader() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), true, false);
      rule.setNoData(true);
      rule.setData(getBold());
      rule.setPartialRow1(0);
      rule.setPartialRow2(0);
      rule.addFilter(new PositionalFilter((short) 1, 2, 31, 0x01));
      add(rule);
   }

   private void addEvenRowHeader() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), true, false);
      rule.setNoData(true);
      rule.setData(getPlain());
      rule.setPartialRow1(0);
      rule.setPartialRow2(0);
      rule.addFilter(new PositionalFilter((short) 1, 4, 31, 0x01));
      add(rule);
   }

   private void addLastRowHeader() {
      // Unlike the other row-header rules, this one uses factory arguments false, false and sets
      // no partial row limits.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(getPlain());
      rule.addFilter(new PositionalFilter((short) 1, 24, 31, 0x01));
      add(rule);
   }

   private void addFirstRowSubtotalHeader() {
      Format format = getWhiteOnBlack(EFontSize.normal, EHorzAlign.none);
      // The top, left and vertical inside borders are set to style none, so this subtotal header
      // band draws none of those edges.
      setTopBorder(format, EBorderStyle.none, EBorderColor.black);
      setLeftBorder(format, EBorderStyle.none, EBorderColor.black);
      setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.red);

      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setNoHeader(false);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short) 1, 17, 31, 0x01ffe));
      add(rule);
   }

   private void addFirstRowBlankLine() {
      Format format = makePlain();
      setLeftBorder(format, EBorderStyle.none, EBorderColor.black);
      setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.red);

      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setNoHeader(false);
      rule.setData(format);

      // Mask 0x04000 is used only here; with setNoData(true) this styles header cells in plain
      // text with the left and vertical inside borders turned off.
      rule.addFilter(new PositionalFilter((short) 1, 17, 31, 0x04000));
      add(rule);
   }

   private void addFirstRowSubtotalData() {
      Format format = getWhiteOnBlack(EFontSize.normal, EHorzAlign.none);
      // Like addFirstRowSubtotalHeader, but the right border is also set to style none, and
      // setNoHeader(true) aims it at subtotal values.
      setTopBorder(format, EBorderStyle.none, EBorderColor.black);
      setLeftBorder(format, EBorderStyle.none, EBorderColor.black);
      setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.white);
      setRightBorder(format, EBorderStyle.none, EBorderColor.black);

      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short) 1, 17, 31, 0x01ffe));
      add(rule);
   }

   private void addOddRowSubtotalHeader() {
      // The header and data halves in addOddRowSubtotalData share filter (1, 2, 31, 0x01ffe) and
      // getBold, so odd subtotal labels and values match.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setNoHeader(false);
      rule.setData(getBold());
      rule.addFilter(new PositionalFilter((short) 1, 2, 31, 0x01ffe));
      add(rule);
   }

   private void addOddRowSubtotalData() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(getBold());
      rule.addFilter(new PositionalFilter((short) 1, 2, 31, 0x01ffe));
      add(rule);
   }

   private void addEvenRowSubtotalHeader() {
      // This uses the same filter shape as the odd subtotal rules but with position 4 and plain
      // text.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setNoHeader(false);
      rule.setData(getPlain());
      rule.addFilter(new PositionalFilter((short) 1, 4, 31, 0x01ffe));
      add(rule);
   }
}
