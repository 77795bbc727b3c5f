package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Rule;

/**
 * Rules applied after the auto-format's own. Whatever the auto-format chose, the grand total
 * headers stay bold.
 */
public class TailDefault extends AbstractAutoFormat
{

/**
 * Constructor
 * @param theFormat the AutoFormat to get rules from
 */
   public TailDefault(AutoFormat theFormat) {
      super(theFormat);

      addRowGrandTotal();
      addColumnGrandTotal();
   }

   private void addRowGrandTotal() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setRowGrandTotal(true);
      rule.setData(getBold());
      add(rule);
   }

   private void addColumnGrandTotal() {
      Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
      rule.setNoData(true);
      rule.setColumnGrandTotal(true);
      rule.setData(getBold());
      add(rule);
   }
}
