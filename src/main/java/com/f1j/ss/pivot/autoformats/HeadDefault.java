package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Filter;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * Rules applied before the auto-format's own, so the auto-format may override them. With merged
 * labels the item labels of the row and column fields are centered in their merged cells; in the
 * classic layout the field titles are left aligned, as the field buttons are.
 */
public class HeadDefault extends AbstractAutoFormat
{

/**
 * Constructor
 * @param theFormat the AutoFormat to get rules from
 * @param mergedLabels whether the pivot range merges its item labels
 * @param classicLayout whether the pivot range has the classic layout
 */
   public HeadDefault(AutoFormat theFormat, boolean mergedLabels, boolean classicLayout) {
      super(theFormat);

      if (classicLayout) {
         addFieldTitles((short) 1);
         addFieldTitles((short) 2);
      }
      if (mergedLabels) {
         addMergedLabels((short) 1);
         addMergedLabels((short) 2);
      }
   }

   private void addFieldTitles(short area) {
      Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(), area, Rule.kPositionAll);
      rule.setData(getLeftAligned());
      add(rule);
   }

   private void addMergedLabels(short area) {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setData(getCentered());
      rule.addFilter(new PositionalFilter(area, Rule.kPositionAll, Rule.kPositionAll,
                                          Filter.kAllLinesExceptGTs));
      add(rule);
   }
}
