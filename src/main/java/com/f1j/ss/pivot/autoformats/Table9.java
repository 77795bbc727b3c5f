/*
 * Builds the "Table9" auto-format by registering a list of rules with the base class, each made by
 * a Rule factory for one part of the pivot range and given a Format built by the base class
 * helpers. The constructor fixes the order: a full grid over the whole range first, then titles,
 * item headers, subtotals and grand totals, so the more specific rules come after the general
 * ones.
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * "Table9" style: light gray headings in a thin black grid, with bold grand totals on a darker
 * gray.
 */
public class Table9 extends AbstractAutoFormat
{

/**
 * Constructor
 * @param theFormat the AutoFormat to get rules from
 */
   public Table9(AutoFormat theFormat) {
      // Passes EBlankLines.none, so this format adds no blank lines between items.
      super(theFormat, EBlankLines.none);

      // Rules are registered in this call order; a later rule wins where two apply.
      addPivotRangeGrid();
      addTopLeftRule();
      addRowFieldTitles();
      addColumnFieldTitles();
      addRowHeaders();
      addColumnHeaders();
      addRowSubtotals();
      addColumnSubtotals();
      addRowGrandTotal();
      addColumnGrandTotal();
   }

   /**
    * Thin black borders on all four outer edges and on every inside edge, so each cell of the
    * range is boxed; the rule covers the whole pivot range, and the rules added after it lay their
    * fonts and fills over this grid.
    */
   private void addPivotRangeGrid() {
      Format format = makePlain();
      setTopBorder(format, EBorderStyle.thin, EBorderColor.black);
      setBottomBorder(format, EBorderStyle.thin, EBorderColor.black);
      setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);
      setRightBorder(format, EBorderStyle.thin, EBorderColor.black);
      setVerticalInsideBorder(format, EBorderStyle.thin, EBorderColor.black);
      setHorizontalInsideBorder(format, EBorderStyle.thin, EBorderColor.black);
      Rule rule = Rule.createPivotRangeRule(getPivotRange());
      rule.setData(format);
      add(rule);
   }

   private void addTopLeftRule() {
      Rule rule = Rule.createTopLeftRule(getPivotRange(), false);
      // EHorzAlign.none sets no alignment here, unlike the left alignment of the row field titles
      // below.
      rule.setData(makeBold(EFontSize.normal, EFontColor.black, EBackgroundColor.lightGray, EHorzAlign.none));
      add(rule);
   }

   private void addRowFieldTitles() {
      Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short) 1, 31);
      rule.setData(makeBold(EFontSize.normal, EFontColor.black, EBackgroundColor.lightGray, EHorzAlign.left));
      add(rule);
   }

   private void addColumnFieldTitles() {
      Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short) 2, 31);
      rule.setData(makeBold(EFontSize.normal, EFontColor.black, EBackgroundColor.lightGray, EHorzAlign.none));
      add(rule);
   }

   private void addRowHeaders() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      // With setNoData(true) the rule formats only the item labels and not the numbers beside
      // them.
      rule.setNoData(true);
      rule.setData(makePlain(EFontSize.normal, EFontColor.automatic, EBackgroundColor.lightGray, EHorzAlign.left));
      rule.addFilter(new PositionalFilter((short) 1, 31, 31, 1));
      add(rule);
   }

   private void addColumnHeaders() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(makeBold(EFontSize.normal, EFontColor.automatic, EBackgroundColor.lightGray, EHorzAlign.center));
      rule.addFilter(new PositionalFilter((short) 2, 31, 31, 1));
      add(rule);
   }

   private void addRowSubtotals() {
      // Subtotal rules do not call setNoData, so both the labels and the data cells of those lines
      // turn bold.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setData(getBold());
      rule.addFilter(new PositionalFilter((short) 1, 31, 31, 8190));
      add(rule);
   }

   private void addColumnSubtotals() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setData(getBold());
      rule.addFilter(new PositionalFilter((short) 2, 31, 31, 8190));
      add(rule);
   }

   private void addRowGrandTotal() {
      // Grand totals get white bold text on gray on both their labels and their data, since noData
      // is not set.
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setRowGrandTotal(true);
      rule.setData(makeBold(EFontSize.normal, EFontColor.white, EBackgroundColor.gray, EHorzAlign.none));
      add(rule);
   }

   private void addColumnGrandTotal() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setColumnGrandTotal(true);
      rule.setData(makeBold(EFontSize.normal, EFontColor.white, EBackgroundColor.gray, EHorzAlign.none));
      add(rule);
   }
}
