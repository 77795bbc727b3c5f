package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * xlAutoformat "Report1" autoformat: the plainest report. Headings are bold, the first row field
 * stands out in a bigger font, and the grand totals are set off by a thin top border.
 */
public class Report1 extends AbstractAutoFormat
{

/**
 * Constructor
 * @param theFormat the AutoFormat to get rules from
 */
   public Report1(AutoFormat theFormat) {
      super(theFormat, true, false, EBlankLines.firstRow);

      // Rules are registered in this call order; a later rule wins where two apply.
      addTopLeftRule();
      addRowFieldTitles();
      addColumnFieldTitles();
      addColumnHeaders();
      addRowFieldDefaults();
      addFirstRowField();
      addFirstRowSubtotal();
      addRowSubtotals();
      addRowGrandTotal();
      addRowGrandTotalData();
      addColumnGrandTotal();
   }

   private void addTopLeftRule() {
      Rule rule = Rule.createTopLeftRule(getPivotRange(), false);
      rule.setData(getBold());
      add(rule);
   }

   private void addRowFieldTitles() {
      Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short) 1, 31);
      rule.setData(getLeftAlignedBold());
      add(rule);
   }

   private void addColumnFieldTitles() {
      Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short) 2, 31);
      rule.setData(getBold());
      add(rule);
   }

   /**
    * Column item headers are bold and right aligned over their numbers, with a thin bottom border.
    */
   private void addColumnHeaders() {
      Format format = makeBold(EFontSize.normal, EHorzAlign.right);
      setBottomBorder(format, EBorderStyle.thin, EBorderColor.black);
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short) 2, 31, 31, 8191));
      add(rule);
   }

   private void addRowFieldDefaults() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(getLeftAligned());
      rule.addFilter(new PositionalFilter((short) 1, 31, 31, 24575));
      add(rule);
   }

   private void addFirstRowField() {
      Format format = makeBold(EFontSize.big);
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(format);
      rule.setIndentedHeading(true);
      rule.addFilter(new PositionalFilter((short) 1, 17, 31, 1));
      add(rule);
   }

   /**
    * Data side of the first row field's lines, bold like its heading.
    */
   private void addFirstRowSubtotal() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setData(getBold());
      rule.setIndentedHeading(true);
      rule.addFilter(new PositionalFilter((short) 1, 17, 31, 1));
      add(rule);
   }

   private void addRowSubtotals() {
      Format format = makeItalic();
      setTopBorder(format, EBorderStyle.hair, EBorderColor.black);
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setData(format);
      rule.addFilter(new PositionalFilter((short) 1, 31, 31, 8190));
      add(rule);
   }

   private void addRowGrandTotal() {
      Format format = makeBold(EFontSize.normal, EHorzAlign.left);
      setTopBorder(format, EBorderStyle.thin, EBorderColor.black);
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setRowGrandTotal(true);
      rule.setData(format);
      add(rule);
   }

   private void addRowGrandTotalData() {
      Format format = makeBold();
      setTopBorder(format, EBorderStyle.thin, EBorderColor.black);
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(false);
      rule.setNoHeader(true);
      rule.setRowGrandTotal(true);
      rule.setData(format);
      add(rule);
   }

   private void addColumnGrandTotal() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setColumnGrandTotal(true);
      rule.setData(makeBold(EFontSize.normal, EHorzAlign.right));
      add(rule);
   }
}
