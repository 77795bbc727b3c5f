/*
 * Builds a report-style pivot format by creating formatting rules over the pivot range and
 * registering each one with add. The constructor passes the source AutoFormat and layout options
 * to the base class, builds one shared bold, big, white-on-black format, and then calls twenty
 * private helpers in a fixed order. Each helper gets a Rule from a Rule factory, sets header and
 * data flags and usually a PositionalFilter, attaches a Format from the base class's make and
 * border helpers, and adds it. Eight rules reuse the shared format; the other twelve build or
 * fetch their own.
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * Output format similar to a Report
 *
 */
public class Report9 extends AbstractAutoFormat
{

   /**
    * Shared by the top-left, field-title, blank-header, grand-total and column-header rules, so
    * changing this one format restyles all eight of them together.
    */
   private final Format m_boldWhiteTextOnBlack;

/**
 * Constructor
 * @param theFormat the AutoFormat to get rules from
 */
   public Report9(AutoFormat theFormat) {
      super(theFormat, true, true, EBlankLines.firstRow);

      // This must be assigned before the helper calls below, because eight of them pass this field
      // to setData; a helper called earlier would read null.
      m_boldWhiteTextOnBlack =
         makeBold(EFontSize.big, EFontColor.white, EBackgroundColor.black, EHorzAlign.none);

      // Rules are added in exactly this call order, with header, grand-total, column and row rules
      // interleaved, so moving a call changes the sequence in which the base class holds the
      // rules.
      addTopLeftRule();
      addRowFieldTitles();
      addColumnFieldTitles();
      addBlankColumnHeader();
      addRowGrandTotal();
      addRowGrandTotalData();
      addColumnGrandTotal();
      addEmptyColumnHeader();
      addColumnHeaders();
      addLastColumnHeaders();
      addFirstRowField();
      addOddRowField();
      addEvenRowField();
      addEvenRowFieldTitle();
      addLastRowField();
      addFirstRowSubtotal();
      addOddRowSubtotal();
      addEvenRowSubtotal();
      addColumnData();
      addColumnSubtotalData();
   }

   private void addTopLeftRule() {
      Rule rule = Rule.createTopLeftRule(getPivotRange(), false);
      rule.setData(m_boldWhiteTextOnBlack);
      add(rule);
   }

   private void addRowFieldTitles() {
      // This matches addColumnFieldTitles except for the short first argument, 1 here and 2 there,
      // so both groups of field titles get the shared format.
      Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short) 1, 31);
      rule.setData(m_boldWhiteTextOnBlack);
      add(rule);
   }

   private void addColumnFieldTitles() {
      Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short) 2, 31);
      rule.setData(m_boldWhiteTextOnBlack);
      add(rule);
   }

   private void addBlankColumnHeader() {
      Rule rule = Rule.createBlankColumnHeaderRule(getPivotRange(), false);
      rule.setData(m_boldWhiteTextOnBlack);
      add(rule);
   }

   /**
    * Same colours and size as the shared format, but right-aligned instead of EHorzAlign.none, so
    * it needs its own Format.
    */
   private void addEmptyColumnHeader() {
      Format format = makeBold(EFontSize.big, EFontColor.white,
                               EBackgroundColor.black, EHorzAlign.right);

      Rule rule = Rule.createEmptyAreaRule(getPivotRange(), (short) 2);
      rule.setNoData(true);
      rule.setData(format);
      add(rule);
   }

   private void addRowGrandTotal() {
      // This pairs with addRowGrandTotalData: both flag the row grand total and use the shared
      // format. This rule sets setNoData(true), and the other sets setNoHeader(true) with
      // setNoData(false), so labels and values look alike.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setRowGrandTotal(true);
      rule.setData(m_boldWhiteTextOnBlack);
      add(rule);
   }

   private void addRowGrandTotalData() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, true);
      rule.setNoHeader(true);
      rule.setNoData(false);
      rule.setRowGrandTotal(true);
      rule.setData(m_boldWhiteTextOnBlack);
      add(rule);
   }

   private void addColumnGrandTotal() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setColumnGrandTotal(true);
      rule.setData(m_boldWhiteTextOnBlack);
      add(rule);
   }

   private void addColumnHeaders() {
      // The first three filter arguments match addColumnSubtotalData; only the mask differs,
      // 0x01fff here and 0x01ffe there.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(m_boldWhiteTextOnBlack);
      rule.addFilter(new PositionalFilter((short) 2, 31, 31, 0x01fff));
      add(rule);
   }

   private void addLastColumnHeaders() {
      // Normal size rather than big, right-aligned; its filter (2, 24, 31, 0x01) is the same one
      // addColumnData uses for the data side.
      Format format = makeBold(EFontSize.normal, EFontColor.white,
                               EBackgroundColor.black, EHorzAlign.right);
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short) 2, 24, 31, 0x01));
      add(rule);
   }

   private void addColumnData() {
      // This is the data counterpart of addLastColumnHeaders, with the same filter but
      // setNoHeader(true) and setNoData(false), so those values are right-aligned through
      // getRightAligned.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(getRightAligned());
      rule.addFilter(new PositionalFilter((short) 2, 24, 31, 0x01));
      add(rule);
   }

   private void addColumnSubtotalData() {
      Format format = makePlain(null, EHorzAlign.normal);
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short) 2, 31, 31, 0x01ffe));
      add(rule);
   }

   private void addFirstRowField() {
      // addFirstRowSubtotal builds an identical format and filter (1, 17, 31, 0x01); the two rules
      // differ only in their setNoData and setNoHeader flags.
      Format format = makeBold(EFontSize.big, EFontColor.white,
                               EBackgroundColor.gray, EHorzAlign.normal);
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(format);
      rule.setIndentedHeading(true);
      rule.addFilter(new PositionalFilter((short) 1, 17, 31, 0x01));
      add(rule);
   }

   private void addOddRowField() {
      Format format = makeBold(EFontSize.normal, EFontColor.black,
                               EBackgroundColor.lightGray, EHorzAlign.normal);
      // Only the row-field rule gets this thick black left border; addOddRowSubtotal uses the same
      // bold light-gray format without it.
      setLeftBorder(format, EBorderStyle.thick, EBorderColor.black);

      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(format);
      rule.setIndentedHeading(true);
      rule.addFilter(new PositionalFilter((short) 1, 2, 31, 0x01));
      add(rule);
   }

   private void addEvenRowField() {
      // Thin black top and bottom borders and a thick gray40 left border. The filter (1, 4, 31,
      // 0x01) is also used by addEvenRowFieldTitle and addEvenRowSubtotal.
      Format format = makePlain();
      setTopBorder(format, EBorderStyle.thin, EBorderColor.black);
      setLeftBorder(format, EBorderStyle.thick, EBorderColor.gray40);
      setBottomBorder(format, EBorderStyle.thin, EBorderColor.black);

      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(format);
      rule.setIndentedHeading(true);
      rule.addFilter(new PositionalFilter((short) 1, 4, 31, 0x01));
      add(rule);
   }

   private void addEvenRowFieldTitle() {
      Format format = makePlain(AbstractAutoFormat.EFontSize.normal,
                               AbstractAutoFormat.EFontColor.white,
                               AbstractAutoFormat.EBackgroundColor.black,
                               AbstractAutoFormat.EHorzAlign.normal);

      // This is a second rule over the same filter as addEvenRowField, but the factory gets true,
      // true and both partial column limits are set to 0, with a plain white-on-black format.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), true, true);
      rule.setNoData(true);
      rule.setData(format);

      rule.setPartialCol1(0);
      rule.setPartialCol2(0);
      rule.setIndentedHeading(true);
      rule.addFilter(new PositionalFilter((short) 1, 4, 31, 0x01));
      add(rule);
   }

   private void addLastRowField() {
      // Italic only, with no indented heading; the position argument 24 matches the column rules,
      // but the axis here is 1.
      Format format = makeItalic();
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short) 1, 24, 31, 0x01));
      add(rule);
   }

   private void addFirstRowSubtotal() {
      // Same format and filter as addFirstRowField; setNoHeader(true) with setNoData(false) aims
      // it at data cells instead.
      Format format = makeBold(EFontSize.big, EFontColor.white,
                               EBackgroundColor.gray, EHorzAlign.normal);
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(format);
      rule.setIndentedHeading(true);
      rule.addFilter(new PositionalFilter((short) 1, 17, 31, 0x01));
      add(rule);
   }

   private void addOddRowSubtotal() {
      Format format = makeBold(EFontSize.normal, EFontColor.black,
                               EBackgroundColor.lightGray, EHorzAlign.normal);

      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(format);
      rule.setIndentedHeading(true);
      rule.addFilter(new PositionalFilter((short) 1, 2, 31, 0x01));
      add(rule);
   }

   private void addEvenRowSubtotal() {
      // Unlike addEvenRowField, this sets a thin right border and no left border, leaving the top
      // and bottom borders the same.
      Format format = makePlain(AbstractAutoFormat.EFontSize.normal);
      setTopBorder(format, EBorderStyle.thin, EBorderColor.black);
      setBottomBorder(format, EBorderStyle.thin, EBorderColor.black);
      setRightBorder(format, EBorderStyle.thin, EBorderColor.black);

      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(format);
      rule.setIndentedHeading(true);
      rule.addFilter(new PositionalFilter((short) 1, 4, 31, 0x01));
      add(rule);
   }
}
