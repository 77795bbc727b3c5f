/*
 * Builds one pivot-table autoformat from a fixed set of formatting rules, registering each one
 * with the base class through add. Every private helper follows the same steps: get a Rule from a
 * Rule factory tied to getPivotRange, narrow it with flags such as setNoData, setNoHeader,
 * setIndentedHeading, a grand-total setter or a PositionalFilter, attach a Format, then add the
 * rule. The constructor is the only caller, and it runs each helper once in a fixed order. One
 * shared helper supplies the big, bold brown Format used by the title and column-header rules.
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

public class Report6 extends AbstractAutoFormat {
    public Report6(AutoFormat pivot) {
        // The base class is set up with the pivot, two flags and EBlankLines.all before any helper
        // calls getPivotRange or add.
        super(pivot, true, true, EBlankLines.all);
        // Each helper appends exactly one rule, so reordering these calls changes the order of
        // rules in the base-class list. The border rule goes in first and the even-row subtotal
        // rule goes in last.
        addTopLeftBorder();
        addTopLeftRule();
        addRowFieldTitles();
        addColumnFieldTitles();
        addBlankColumnHeader();
        addColumnData();
        addColumnSubtotalData();
        addColumnGrandTotal();
        addEmptyColumnArea();
        addColumnHeaders();
        addLastColumnHeaders();
        addRowGrandTotal();
        addRowGrandTotalTitle();
        addRowFieldDefaults();
        addRowFieldDefaultsIndented();
        addFirstRowField();
        addOddRowField();
        addEvenRowField();
        addLastRowField();
        addLastRowData();
        addFirstRowSubtotal();
        addOddRowSubtotal();
        addEvenRowSubtotal();
    }

    /**
     * Fixes big font, brown colour and automatic background, so callers choose only the alignment.
     * Eight rules in this class use it: six with none, one with right and one with left.
     */
    private Format makeBoldBrown(EHorzAlign horzAlign) {
        return this.makeBold(EFontSize.big, EFontColor.brown, EBackgroundColor.automatic, horzAlign);
    }

    private void addTopLeftRule() {
        Rule rule = Rule.createTopLeftRule(this.getPivotRange(), false);
        rule.setData(this.makeBoldBrown(EHorzAlign.none));
        this.add(rule);
    }

    private void addTopLeftBorder() {
        // This Format is built directly for the pivot range rather than through makeBold, so it
        // carries only the two thick black borders set below.
        Format format = new Format(this.getPivotRange());
        this.setTopBorder(format, EBorderStyle.thick, EBorderColor.black);
        this.setLeftBorder(format, EBorderStyle.thick, EBorderColor.black);
        // Unlike the other rules here, this one comes from the pivot-range factory and not from a
        // data-items or title factory.
        Rule rule = Rule.createPivotRangeRule(this.getPivotRange());
        rule.setData(format);
        this.add(rule);
    }

    private void addRowFieldTitles() {
        Rule rule = Rule.createPositionalFieldTitleRule(this.getPivotRange(), (short)1, 31);
        rule.setData(this.makeBoldBrown(EHorzAlign.none));
        this.add(rule);
    }

    private void addColumnFieldTitles() {
        Rule rule = Rule.createPositionalFieldTitleRule(this.getPivotRange(), (short)2, 31);
        rule.setData(this.makeBoldBrown(EHorzAlign.none));
        this.add(rule);
    }

    private void addBlankColumnHeader() {
        Rule rule = Rule.createBlankColumnHeaderRule(this.getPivotRange(), false);
        rule.setData(this.makeBoldBrown(EHorzAlign.none));
        this.add(rule);
    }

    private void addEmptyColumnArea() {
        Rule rule = Rule.createEmptyAreaRule(this.getPivotRange(), (short)2);
        // Of the rules that use makeBoldBrown, this is the only one aligned right.
        rule.setNoData(true);
        rule.setData(this.makeBoldBrown(EHorzAlign.right));
        this.add(rule);
    }

    private void addRowGrandTotal() {
        Format format = this.makeBold(EFontSize.big, EFontColor.darkBlue, EBackgroundColor.automatic, EHorzAlign.right);
        // All four sides get the same thick gray border, so this rule differs from the title rule
        // below in both its borders and its alignment.
        this.setTopBorder(format, EBorderStyle.thick, EBorderColor.gray);
        this.setLeftBorder(format, EBorderStyle.thick, EBorderColor.gray);
        this.setBottomBorder(format, EBorderStyle.thick, EBorderColor.gray);
        this.setRightBorder(format, EBorderStyle.thick, EBorderColor.gray);
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        // Pairs setNoData(false) with the row-grand-total flag. addRowGrandTotalTitle pairs the
        // same flag with setNoData(true) and factory flags (true, true), so the two rules are told
        // apart by those settings.
        rule.setNoData(false);
        rule.setRowGrandTotal(true);
        rule.setData(format);
        this.add(rule);
    }

    private void addRowGrandTotalTitle() {
        Format format = this.makeBold(EFontSize.big, EFontColor.darkBlue, EBackgroundColor.automatic, EHorzAlign.left);
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), true, true);
        rule.setNoData(true);
        rule.setRowGrandTotal(true);
        rule.setData(format);
        // Both partial-column bounds are set to 0. addEvenRowField is the only other rule that
        // makes this same pair of calls.
        rule.setPartialCol1(0);
        rule.setPartialCol2(0);
        this.add(rule);
    }

    private void addColumnGrandTotal() {
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        rule.setNoData(true);
        rule.setColumnGrandTotal(true);
        rule.setData(this.makeBoldBrown(EHorzAlign.none));
        this.add(rule);
    }

    private void addColumnHeaders() {
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        rule.setNoData(true);
        rule.setData(this.makeBoldBrown(EHorzAlign.none));
        // Its filter differs from the one in addColumnSubtotalData only in the last value, 8191
        // against 8190. Edit both together if that shared selection changes.
        rule.addFilter(new PositionalFilter((short)2, 31, 31, 8191));
        this.add(rule);
    }

    private void addLastColumnHeaders() {
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        rule.setNoData(true);
        rule.setData(this.makeBoldBrown(EHorzAlign.left));
        rule.addFilter(new PositionalFilter((short)2, 24, 31, 1));
        this.add(rule);
    }

    private void addRowFieldDefaults() {
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        rule.setNoData(true);
        rule.setData(this.getLeftAligned());
        // addRowFieldDefaultsIndented repeats this filter and format and adds only
        // setIndentedHeading(true), so the two rules cover the same positions with and without
        // that flag.
        rule.addFilter(new PositionalFilter((short)1, 31, 31, 24575));
        this.add(rule);
    }

    private void addRowFieldDefaultsIndented() {
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        rule.setNoData(true);
        rule.setData(this.getLeftAligned());
        rule.setIndentedHeading(true);
        rule.addFilter(new PositionalFilter((short)1, 31, 31, 24575));
        this.add(rule);
    }

    private void addFirstRowField() {
        // White bold text on a dark blue background. addFirstRowSubtotal uses the same colours and
        // the same filter (1, 17, 31, 1) but with setNoData(false) and setNoHeader(true).
        Format format = this.makeBold(EFontSize.normal, EFontColor.white, EBackgroundColor.darkBlue, EHorzAlign.left);
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        rule.setNoData(true);
        rule.setData(format);
        rule.setIndentedHeading(true);
        rule.addFilter(new PositionalFilter((short)1, 17, 31, 1));
        this.add(rule);
    }

    private void addOddRowField() {
        Format format = this.makeBold();
        // Plain makeBold with a thin brown bottom border. The odd rules pass 2 as the second
        // filter value and the even rules pass 4; otherwise the two filters match.
        this.setBottomBorder(format, EBorderStyle.thin, EBorderColor.brown);
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        rule.setNoData(true);
        rule.setData(format);
        rule.setIndentedHeading(true);
        rule.addFilter(new PositionalFilter((short)1, 2, 31, 1));
        this.add(rule);
    }

    private void addEvenRowField() {
        Format format = this.makeBold(EFontSize.normal, EFontColor.darkBlue, EBackgroundColor.automatic, EHorzAlign.left);
        this.setBottomBorder(format, EBorderStyle.thick, EBorderColor.indigo);
        // This is the only row-field rule created with factory flags (true, false). It also
        // narrows both partial-column bounds to 0.
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), true, false);
        rule.setNoData(true);
        rule.setData(format);
        rule.setIndentedHeading(true);
        rule.setPartialCol1(0);
        rule.setPartialCol2(0);
        rule.addFilter(new PositionalFilter((short)1, 4, 31, 1));
        this.add(rule);
    }

    private void addLastRowField() {
        // Uses makePlain, so unlike the earlier row-field rules it is not bold. It draws a dashed
        // dark blue left border, while addLastRowData uses the same filter with a dashed right
        // border.
        Format format = this.makePlain(EFontSize.normal, EFontColor.darkBlue, EBackgroundColor.automatic, EHorzAlign.left);
        this.setLeftBorder(format, EBorderStyle.dashed, EBorderColor.darkBlue);
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        rule.setNoData(true);
        rule.setData(format);
        rule.addFilter(new PositionalFilter((short)1, 24, 31, 1));
        this.add(rule);
    }

    private void addLastRowData() {
        Format format = this.makePlain(EFontSize.normal, EFontColor.darkBlue, EBackgroundColor.automatic, EHorzAlign.none);
        this.setRightBorder(format, EBorderStyle.dashed, EBorderColor.darkBlue);
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        // setNoData(false) together with setNoHeader(true) flips the noData setting of
        // addLastRowField under an identical filter, so the two dashed borders go on opposite
        // sides of the same selection.
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);
        rule.addFilter(new PositionalFilter((short)1, 24, 31, 1));
        this.add(rule);
    }

    private void addFirstRowSubtotal() {
        // The three subtotal rules reuse the filters of the first, odd and even row-field rules.
        // Each is indented and switches to setNoData(false) with setNoHeader(true), so changing
        // one filter of a pair without the other splits their coverage.
        Format format = this.makeBold(EFontSize.normal, EFontColor.white, EBackgroundColor.darkBlue, EHorzAlign.none);
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);
        rule.setIndentedHeading(true);
        rule.addFilter(new PositionalFilter((short)1, 17, 31, 1));
        this.add(rule);
    }

    private void addOddRowSubtotal() {
        Format format = this.makeBold(EFontSize.normal, EFontColor.white, EBackgroundColor.gray, EHorzAlign.none);
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);
        rule.setIndentedHeading(true);
        rule.addFilter(new PositionalFilter((short)1, 2, 31, 1));
        this.add(rule);
    }

    private void addEvenRowSubtotal() {
        Format format = this.makeBold(EFontSize.normal, EFontColor.darkBlue, EBackgroundColor.automatic, EHorzAlign.none);
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);
        rule.setIndentedHeading(true);
        rule.addFilter(new PositionalFilter((short)1, 4, 31, 1));
        this.add(rule);
    }

    private void addColumnData() {
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        // Right-aligned with no font change. Its filter (2, 24, 31, 1) is the same one
        // addLastColumnHeaders uses with setNoData(true).
        rule.setData(this.getRightAligned());
        rule.addFilter(new PositionalFilter((short)2, 24, 31, 1));
        this.add(rule);
    }

    private void addColumnSubtotalData() {
        Format format = this.makePlain(null, EHorzAlign.normal);
        Rule rule = Rule.createDataItemsRule(this.getPivotRange(), false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);
        // This filter matches the one in addColumnHeaders apart from the last value, 8190 instead
        // of 8191, while the format is plain rather than bold brown.
        rule.addFilter(new PositionalFilter((short)2, 31, 31, 8190));
        this.add(rule);
    }
}
