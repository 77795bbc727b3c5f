/*
 * Defines a pivot-table autoformat as a fixed list of formatting rules, all built in the
 * constructor against the range from getPivotRange(). Each private helper follows one pattern:
 * build a Format with makeBold or makePlain, optionally add borders, create a Rule from a Rule
 * factory, set its header/data flags and an optional PositionalFilter, attach the Format with
 * setData, then register the rule with add. Many helpers come in pairs that share one
 * PositionalFilter. One uses setNoData(true) and the other uses setNoData(false) plus
 * setNoHeader(true), so header and data cells of the same selection get matching fonts. One bold
 * white-on-black Format is kept in a field and reused by several rules.
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * xlAutoformat "Report10" autoformat.
 */
public class Report10 extends AbstractAutoFormat {
    /**
     * Big bold white-on-black Format with no horizontal alignment; the same instance is handed to
     * the top-left, field-title, blank column header, grand-total and column-header rules instead
     * of building one per rule.
     */
    private final Format m_boldWhiteTextOnBlack;

    /**
     * Constructs an AutoFormat object.
     *
     * @param format the AutoFormat object which the new AutoFormat
     *        object contains.
     */
    public Report10(AutoFormat format) {
        super(format, true, true, EBlankLines.all);

        // Must be assigned before any helper runs, because seven of the helpers below pass this
        // field to setData; calling them first would give them the field's default null.
        m_boldWhiteTextOnBlack = makeBold(EFontSize.big, EFontColor.white,
                                          EBackgroundColor.black, EHorzAlign.none);
        addLeftBorder();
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

        addRowFieldDefaults();
        addRowFieldDefaultsIndented();
        addFirstRowField();
        addOddRowField();
        addOddRowFieldTitle();
        addEvenRowField();

        addLastRowField();

        addLastRowData();

        addFirstRowSubtotal();
        addOddRowSubtotal();
        addEvenRowSubtotal();

        addColumnData();
        addColumnSubtotalData();
    }

    /**
     * Thin dark-yellow left border on header cells only; its filter shares the last argument 24575
     * with the row field defaults but has 17 instead of 31 as its second argument.
     */
    private void addLeftBorder() {
        Format left = new Format(getPivotRange());
        setLeftBorder(left, EBorderStyle.thin, EBorderColor.darkYellow);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(left);
        r.addFilter(new PositionalFilter((short) 1, 17, 31, 24575));
        add(r);
    }

    private void addTopLeftRule() {
        Rule r = Rule.createTopLeftRule(getPivotRange(), false);
        r.setData(m_boldWhiteTextOnBlack);
        add(r);
    }

    /**
     * Both field-title rules use the shared Format and differ only in the first argument, 1 here
     * and 2 in addColumnFieldTitles; the PositionalFilter calls below take the same two values as
     * their first argument.
     */
    private void addRowFieldTitles() {
        Rule r = Rule.createPositionalFieldTitleRule(getPivotRange(),
                (short) 1,
                31);
        r.setData(m_boldWhiteTextOnBlack);
        add(r);
    }

    private void addColumnFieldTitles() {
        Rule r = Rule.createPositionalFieldTitleRule(getPivotRange(),
                (short) 2,
                31);
        r.setData(m_boldWhiteTextOnBlack);
        add(r);
    }

    private void addBlankColumnHeader() {
        Rule r = Rule.createBlankColumnHeaderRule(getPivotRange(), false);
        r.setData(m_boldWhiteTextOnBlack);
        add(r);
    }

    /**
     * Unlike the shared Format, this one right-aligns its text; it is a header-only rule on the
     * area that createEmptyAreaRule selects for argument 2.
     */
    private void addEmptyColumnHeader() {
        Format f = makeBold(EFontSize.big,
                                    EFontColor.white,
                                    EBackgroundColor.black,
                                    EHorzAlign.right);
        Rule r = Rule.createEmptyAreaRule(getPivotRange(), (short) 2);
        r.setNoData(true);
        r.setData(f);
        add(r);
    }

    /**
     * Pairs with addRowGrandTotalData: this header-only version left-aligns the big bold text,
     * while the data version, created with true as the last factory argument and
     * setNoHeader(true), uses the shared Format with no alignment.
     */
    private void addRowGrandTotal() {
        Format f = makeBold(EFontSize.big,
                                    EFontColor.white,
                                    EBackgroundColor.black,
                                    EHorzAlign.left);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setRowGrandTotal(true);
        r.setData(f);
        add(r);
    }

    private void addRowGrandTotalData() {
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, true);
        r.setNoHeader(true);
        r.setNoData(false);
        r.setRowGrandTotal(true);
        r.setData(m_boldWhiteTextOnBlack);
        add(r);
    }

    private void addColumnGrandTotal() {
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setColumnGrandTotal(true);
        r.setData(m_boldWhiteTextOnBlack);
        add(r);
    }

    /**
     * Header-only rule for filter (2, 31, 31, 8191); addColumnSubtotalData uses the same first
     * three arguments but 8190 as the last.
     */
    private void addColumnHeaders() {
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(m_boldWhiteTextOnBlack);
        r.addFilter(new PositionalFilter((short) 2, 31, 31, 8191));
        add(r);

    }

    /**
     * Shares filter (2, 24, 31, 1) with addColumnData: headers in that selection get normal-size
     * bold white on black, right-aligned, and the matching data cells are right-aligned through
     * getRightAligned().
     */
    private void addLastColumnHeaders() {
        Format f = makeBold(EFontSize.normal,
                                    EFontColor.white,
                                    EBackgroundColor.black,
                                    EHorzAlign.right);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(f);
        r.addFilter(new PositionalFilter((short) 2, 24, 31, 1));
        add(r);
    }

    private void addColumnData() {
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(getRightAligned());
        r.addFilter(new PositionalFilter((short) 2, 24, 31, 1));
        add(r);
    }

    /**
     * Data-only rule with a plain format and normal alignment; unlike the other makePlain calls
     * with arguments, it passes null for the font size.
     */
    private void addColumnSubtotalData() {
        Format f = makePlain(null, EHorzAlign.normal);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(f);
        r.addFilter(new PositionalFilter((short) 2, 31, 31, 8190));
        add(r);
    }

    private void addRowFieldDefaults() {
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(getLeftAligned());
        r.addFilter(new PositionalFilter((short) 1, 31, 31, 24575));
        add(r);
    }

    /**
     * Identical to addRowFieldDefaults except for setIndentedHeading(true), so both heading
     * layouts get left alignment under filter (1, 31, 31, 24575).
     */
    private void addRowFieldDefaultsIndented() {
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setIndentedHeading(true);
        r.setNoData(true);
        r.setData(getLeftAligned());
        r.addFilter(new PositionalFilter((short) 1, 31, 31, 24575));
        add(r);
    }

    /**
     * Gigantic bold for header cells under filter (1, 17, 31, 1); addFirstRowSubtotal applies the
     * same font to the data cells of that selection.
     */
    private void addFirstRowField() {
        Format f = makeBold(EFontSize.gigantic);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(f);
        r.setIndentedHeading(true);
        r.addFilter(new PositionalFilter((short) 1, 17, 31, 1));
        add(r);
    }

    /**
     * This and addOddRowFieldTitle are the only rules whose factory call passes true for both
     * flags. Both use filter (1, 2, 31, 1) and differ only in setPartialCol1, which is 1 here and
     * 0 there; the title rule also calls setPartialCol2(0).
     */
    private void addOddRowField() {
        Format f = makePlain();
        setBottomBorder(f, EBorderStyle.hair, EBorderColor.darkYellow);
        Rule r = Rule.createDataItemsRule(getPivotRange(), true, true);
        r.setNoData(true);
        r.setData(f);
        r.setIndentedHeading(true);
        r.setPartialCol1(1);
        r.addFilter(new PositionalFilter((short) 1, 2, 31, 1));
        add(r);
    }

    /**
     * White bold on dark yellow, left-aligned; addOddRowSubtotal gives the data cells of the same
     * selection these colours with no alignment.
     */
    private void addOddRowFieldTitle() {
        Format f = makeBold(EFontSize.normal,
                                    EFontColor.white,
                                    EBackgroundColor.darkYellow,
                                    EHorzAlign.left);
        Rule r = Rule.createDataItemsRule(getPivotRange(), true, true);
        r.setNoData(true);
        r.setData(f);
        r.setIndentedHeading(true);
        r.setPartialCol1(0);
        r.setPartialCol2(0);
        r.addFilter(new PositionalFilter((short) 1, 2, 31, 1));
        add(r);
    }

    /**
     * Headers under filter (1, 4, 31, 1) get a hair dark-yellow top border and a medium black
     * bottom border; addEvenRowSubtotal gives the data cells only the medium black bottom border.
     */
    private void addEvenRowField() {
        Format f = makeBold();
        setTopBorder(f, EBorderStyle.hair, EBorderColor.darkYellow);
        setBottomBorder(f, EBorderStyle.medium, EBorderColor.black);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(f);
        r.setIndentedHeading(true);
        r.addFilter(new PositionalFilter((short) 1, 4, 31, 1));
        add(r);
    }

    /**
     * Headers under filter (1, 24, 31, 1) get dark-yellow normal text, left-aligned;
     * addLastRowData uses the same colours without alignment and adds a hair black right border.
     */
    private void addLastRowField() {
        Format f = makePlain(EFontSize.normal,
                                     EFontColor.darkYellow,
                                     EBackgroundColor.automatic,
                                     EHorzAlign.left);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(f);
        r.addFilter(new PositionalFilter((short) 1, 24, 31, 1));
        add(r);
    }

    /**
     * setNoHeader(true) keeps this rule off the header cells that addLastRowField formats, so the
     * right border lands on data cells only.
     */
    private void addLastRowData() {
        Format f = makePlain(EFontSize.normal,
                                     EFontColor.darkYellow,
                                     EBackgroundColor.automatic,
                                     EHorzAlign.none);
        setRightBorder(f, EBorderStyle.hair, EBorderColor.black);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(f);
        r.addFilter(new PositionalFilter((short) 1, 24, 31, 1));
        add(r);
    }

    /**
     * Data-side half of addFirstRowField, reusing its gigantic bold font, indented-heading flag
     * and filter.
     */
    private void addFirstRowSubtotal() {
        Format f = makeBold(EFontSize.gigantic);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(f);
        r.setIndentedHeading(true);
        r.addFilter(new PositionalFilter((short) 1, 17, 31, 1));
        add(r);
    }

    private void addOddRowSubtotal() {
        Format f = makeBold(EFontSize.normal,
                                    EFontColor.white,
                                    EBackgroundColor.darkYellow,
                                    EHorzAlign.none);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(f);
        r.setIndentedHeading(true);
        r.addFilter(new PositionalFilter((short) 1, 2, 31, 1));
        add(r);
    }

    /**
     * Data-side half of addEvenRowField; only the bottom border is repeated, so these data cells
     * get no hair top border.
     */
    private void addEvenRowSubtotal() {
        Format f = makeBold();
        setBottomBorder(f, EBorderStyle.medium, EBorderColor.black);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(f);
        r.setIndentedHeading(true);
        r.addFilter(new PositionalFilter((short) 1, 4, 31, 1));
        add(r);
    }
}
