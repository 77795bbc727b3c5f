/*
 * Builds a pivot-table auto format as a fixed set of formatting rules, all registered while the
 * object is constructed. The constructor calls one private helper per table region. Each helper
 * gets a Format from an inherited factory such as makeBold, makePlain, getPlain or getCentered,
 * and may adjust its borders. It then wraps the Format in a Rule bound to getPivotRange(), sets
 * flags, partial bounds or a PositionalFilter on it, and hands it to add. The helpers share no
 * fields of their own, so the constructor's call sequence sets the only order among the rules.
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.paint.AlignFormat;
import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * Every helper it calls, from makeBold and setTopBorder to getPivotRange and add, is inherited
 * from AbstractAutoFormat; this class only decides which rules exist.
 */
public class Table8
    extends AbstractAutoFormat {
    /**
     * Passes af and EBlankLines.none to the superclass, then runs 27 helpers that each call add
     * exactly once, so the format ends up with 27 rules in the listed sequence, which differs from
     * the order the helpers are declared in.
     */
    public Table8(AutoFormat af) {
        super(af, EBlankLines.none);

        // Row field titles
        addRowFieldTitles();

        // Column field titles
        addColumnFieldTitles();

        // First row subtotal data
        addFirstRowSubtotalData();

        // Row grand total
        addRowGrandTotal();

        // Column grand total
        addColumnGrandTotal();

        // Column grand total title
        addColumnGrandTotalTitle();

        // Column grand total data
        addColumnGrandTotalData();

        // Row grand total data
        addRowGrandTotalData();

        // First row subtotal title
        addFirstRowSubtotalTitle();

        // Odd row subtotal header
        addOddRowSubtotalHeader();

        // Odd row subtotal data
        addOddRowSubtotalData();

        // Empty column area
        addEmptyColumnArea();

        // First column header
        addFirstColumnHeader();

        // First column header title
        addFirstColumnHeaderTitle();

        // First column subtotal
        addFirstColumnSubtotal();

        // First column subtotal title
        addFirstColumnSubtotalTitle();

        // First column subtotal data
        addFirstColumnSubtotalData();

        // Odd column header
        addOddColumnHeader();

        // Odd column data
        addOddColumnData();

        // Even column header
        addEvenColumnHeader();

        // Even column data
        addEvenColumnData();

        // Last column header
        addLastColumnHeader();

        // Last column data
        addLastColumnData();

        // First column data
        addFirstColumnData();

        // Only 1 column header
        addOnly1ColumnHeader();

        // Empty column header
        addEmptyColumnHeader();

        // First row subtotal header; goes last
        addFirstRowSubtotalHeader();
    }

    /**
     * Bold, left-aligned dark red title text with thin dark red top and left borders.
     */
    private void addRowFieldTitles()
    {
        Format format = makeBold(EFontSize.normal, EFontColor.darkRed, EBackgroundColor.automatic, EHorzAlign.left);

        setTopBorder(format, EBorderStyle.thin, EBorderColor.darkRed);
        setLeftBorder(format, EBorderStyle.thin, EBorderColor.darkRed);

        // The short argument 1 selects a different positional field-title rule from the 2 used by
        // addColumnFieldTitles, while 31 is passed unchanged to both.
        Rule r = Rule.createPositionalFieldTitleRule(getPivotRange(), (short)1, 31);
        r.setData(format);
        add(r);
    }

    /**
     * Top and left borders are set to style none explicitly rather than left unset, so this rule
     * carries a stated borderless plain style.
     */
    private void addColumnFieldTitles()
    {
        Format format = makePlain();

        setTopBorder(format, EBorderStyle.none, EBorderColor.black);
        setLeftBorder(format, EBorderStyle.none, EBorderColor.black);

        Rule r = Rule.createPositionalFieldTitleRule(getPivotRange(), (short)2, 31);
        r.setData(format);
        add(r);
    }

    /**
     * Counterpart of addRowGrandTotalData flagged setNoData(true): the same big bold black text
     * and thick top and thin bottom dark red borders, plus a thin left border that the data rule
     * lacks.
     */
    private void addRowGrandTotal()
    {
        Format format = makeBold(EFontSize.big, EFontColor.black, EBackgroundColor.automatic, EHorzAlign.none);

        setTopBorder(format, EBorderStyle.thick, EBorderColor.darkRed);
        setLeftBorder(format, EBorderStyle.thin, EBorderColor.darkRed);
        setBottomBorder(format, EBorderStyle.thin, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setRowGrandTotal(true);
        r.setData(format);
        add(r);
    }

    /**
     * Marks the data side with setNoData(false) plus setNoHeader(true); the header-side rules in
     * this class use setNoData(true) instead.
     */
    private void addRowGrandTotalData()
    {
        Format format = makeBold(EFontSize.big, EFontColor.black, EBackgroundColor.automatic, EHorzAlign.none);

        setTopBorder(format, EBorderStyle.thick, EBorderColor.darkRed);
        setBottomBorder(format, EBorderStyle.thin, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setRowGrandTotal(true);
        r.setData(format);
        add(r);
    }

    /**
     * Plain left-aligned text between thin dark red left and right borders, flagged
     * setNoData(true) for the column grand total; addColumnGrandTotalData repeats this format with
     * data flags.
     */
    private void addColumnGrandTotal()
    {
        Format format = makePlain(EFontSize.normal, EHorzAlign.left);

        setLeftBorder(format, EBorderStyle.thin, EBorderColor.darkRed);
        setRightBorder(format, EBorderStyle.thin, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setColumnGrandTotal(true);
        r.setData(format);
        add(r);
    }

    /**
     * Bold huge text rotated counterclockwise inside a full thin dark red box. It is created with
     * both booleans true and both partial row bounds set to 0, the same pattern as
     * addFirstColumnSubtotalTitle.
     */
    private void addColumnGrandTotalTitle()
    {
        Format format = makeBold(EFontSize.huge, EHorzAlign.left, AlignFormat.eOrientationCounterClockwise);

        setTopBorder(format, EBorderStyle.thin, EBorderColor.darkRed);
        setLeftBorder(format, EBorderStyle.thin, EBorderColor.darkRed);
        setBottomBorder(format, EBorderStyle.thin, EBorderColor.darkRed);
        setRightBorder(format, EBorderStyle.thin, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), true, true);
        r.setNoData(true);
        r.setColumnGrandTotal(true);
        r.setData(format);
        r.setPartialRow1(0);
        r.setPartialRow2(0);
        add(r);
    }

    /**
     * Same format as addColumnGrandTotal, but the rule's second boolean is true and it carries
     * data flags instead of setNoData(true).
     */
    private void addColumnGrandTotalData()
    {
        Format format = makePlain(EFontSize.normal, EHorzAlign.left);

        setLeftBorder(format, EBorderStyle.thin, EBorderColor.darkRed);
        setRightBorder(format, EBorderStyle.thin, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, true);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setColumnGrandTotal(true);
        r.setData(format);
        add(r);
    }

    /**
     * Sets top, left, right and vertical inside borders to none on a plain format for the blank
     * column header rule; the constructor adds it second to last.
     */
    private void addEmptyColumnHeader()
    {
        Format format = makePlain();

        setTopBorder(format, EBorderStyle.none, EBorderColor.darkRed);
        setLeftBorder(format, EBorderStyle.none, EBorderColor.darkRed);
        setRightBorder(format, EBorderStyle.none, EBorderColor.darkRed);
        setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.darkRed);

        Rule r = Rule.createBlankColumnHeaderRule(getPivotRange(), false);
        r.setNoData(true);
        r.setData(format);
        add(r);
    }

    /**
     * Empty-area rule built with the short 2 that every column-side filter also uses; bold huge
     * rotated text with thin top, left and right borders but no bottom border.
     */
    private void addEmptyColumnArea()
    {
        Format format = makeBold(EFontSize.huge, EHorzAlign.left, AlignFormat.eOrientationCounterClockwise);

        setTopBorder(format, EBorderStyle.thin, EBorderColor.darkRed);
        setLeftBorder(format, EBorderStyle.thin, EBorderColor.darkRed);
        setRightBorder(format, EBorderStyle.thin, EBorderColor.darkRed);

        Rule r = Rule.createEmptyAreaRule(getPivotRange(), (short)2);
        r.setNoData(true);
        r.setData(format);
        add(r);
    }

    /**
     * Its filter (2, 16, 31, 1) differs from the first column rules' (2, 17, 31, 1) only in the
     * second value; this is the one rule here with a black visible border.
     */
    private void addOnly1ColumnHeader()
    {
        Format format = makeBold(EFontSize.huge, EHorzAlign.left, AlignFormat.eOrientationCounterClockwise);

        setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(format);
        r.addFilter(new PositionalFilter((short)2, 16, 31, 1));
        add(r);
    }

    /**
     * Header side of the first column rules, sharing the filter (2, 17, 31, 1) with
     * addFirstColumnData. Font color and background are passed explicitly to the longer makeBold
     * overload.
     */
    private void addFirstColumnHeader()
    {
        Format format = makeBold(EFontSize.huge, EFontColor.black, EBackgroundColor.automatic, EHorzAlign.left,
                                 AlignFormat.eOrientationCounterClockwise);

        setLeftBorder(format, EBorderStyle.thin, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(format);
        r.addFilter(new PositionalFilter((short)2, 17, 31, 1));
        add(r);
    }

    /**
     * Dark yellow bold rotated text with no borders, created with booleans (true, false) and both
     * partial column bounds set to 0; its filter uses 1 as second value.
     */
    private void addFirstColumnHeaderTitle()
    {
        Format format = makeBold(EFontSize.huge, EFontColor.darkYellow, EBackgroundColor.automatic, EHorzAlign.left,
                                 AlignFormat.eOrientationCounterClockwise);

        Rule r = Rule.createDataItemsRule(getPivotRange(), true, false);
        r.setNoData(true);
        r.setData(format);
        r.setPartialCol1(0);
        r.setPartialCol2(0);
        r.addFilter(new PositionalFilter((short)2, 1, 31, 1));
        add(r);
    }

    /**
     * Data side of addFirstColumnHeader with the same filter and thin left border. It is added
     * after the odd, even and last column rules.
     */
    private void addFirstColumnData()
    {
        Format format = makePlain();

        setLeftBorder(format, EBorderStyle.thin, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(format);
        r.addFilter(new PositionalFilter((short)2, 17, 31, 1));
        add(r);
    }

    /**
     * These three subtotal rules share the filter (2, 17, 31, 8190), which has the first column's
     * second value but 8190 in place of 1 as the last value.
     */
    private void addFirstColumnSubtotal()
    {
        Format format = makePlain();

        setLeftBorder(format, EBorderStyle.thin, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(format);
        r.addFilter(new PositionalFilter((short)2, 17, 31, 8190));
        add(r);
    }

    /**
     * Unlike the other two subtotal rules this uses a right border instead of a left one, with
     * both booleans true and partial row bounds set to 0.
     */
    private void addFirstColumnSubtotalTitle()
    {
        Format format = makeBold(EFontSize.huge, EHorzAlign.left, AlignFormat.eOrientationCounterClockwise);

        setRightBorder(format, EBorderStyle.thin, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), true, true);
        r.setNoData(true);
        r.setData(format);
        r.setPartialRow1(0);
        r.setPartialRow2(0);
        r.addFilter(new PositionalFilter((short)2, 17, 31, 8190));
        add(r);
    }

    /**
     * Created with its second boolean true, like addColumnGrandTotalData, and otherwise matches
     * addFirstColumnSubtotal apart from the data flags.
     */
    private void addFirstColumnSubtotalData()
    {
        Format format = makePlain();

        setLeftBorder(format, EBorderStyle.thin, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, true);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(format);
        r.addFilter(new PositionalFilter((short)2, 17, 31, 8190));
        add(r);
    }

    /**
     * Odd column rules draw a dotted left border and even column rules a hair one, so the border
     * style tells the two filters (2, 2, 31, 1) and (2, 4, 31, 1) apart.
     */
    private void addOddColumnHeader()
    {
        Format format = makePlain();

        setLeftBorder(format, EBorderStyle.dotted, EBorderColor.darkRed);

        // The header rule passes true as its second boolean, while addOddColumnData passes false
        // for the same filter.
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, true);
        r.setNoData(true);
        r.setData(format);
        r.addFilter(new PositionalFilter((short)2, 2, 31, 1));
        add(r);
    }

    private void addOddColumnData()
    {
        Format format = makePlain();

        setLeftBorder(format, EBorderStyle.dotted, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(format);
        r.addFilter(new PositionalFilter((short)2, 2, 31, 1));
        add(r);
    }

    /**
     * Header side of the even column rules, with the same hair left border and filter as
     * addEvenColumnData.
     */
    private void addEvenColumnHeader()
    {
        Format format = makePlain();

        setLeftBorder(format, EBorderStyle.hair, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(format);
        r.addFilter(new PositionalFilter((short)2, 4, 31, 1));
        add(r);
    }

    /**
     * Data side of addEvenColumnHeader; only the setNoData and setNoHeader flags differ between
     * the two.
     */
    private void addEvenColumnData()
    {
        Format format = makePlain();

        setLeftBorder(format, EBorderStyle.hair, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(format);
        r.addFilter(new PositionalFilter((short)2, 4, 31, 1));
        add(r);
    }

    /**
     * Centered plain text with no borders; its filter ends in 8191, while addLastColumnData uses 1
     * with the same other values.
     */
    private void addLastColumnHeader()
    {
        Format format = makePlain(EFontSize.normal, EHorzAlign.center);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(format);
        r.addFilter(new PositionalFilter((short)2, 24, 31, 8191));
        add(r);
    }

    private void addLastColumnData()
    {
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        // Takes the inherited centered format as is, so no border is set for last column data.
        r.setData(getCentered());
        r.addFilter(new PositionalFilter((short)2, 24, 31, 1));
        add(r);
    }

    /**
     * Bold black text on light gray with vertical inside borders cleared. Its filter (1, 17, 31,
     * 8190) is shared with the row subtotal title and data; the first value 1 matches
     * addRowFieldTitles, where column-side rules use 2.
     */
    private void addFirstRowSubtotalHeader()
    {
        Format format = makeBold(EFontSize.normal, EFontColor.black, EBackgroundColor.lightGray, EHorzAlign.none);

        setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setNoHeader(false);
        r.setData(format);
        r.addFilter(new PositionalFilter((short)1, 17, 31, 8190));
        add(r);
    }

    /**
     * Same gray bold style with top and left borders set to none, created with both booleans true
     * and partial column bounds 0, mirroring how addFirstColumnSubtotalTitle uses row bounds.
     */
    private void addFirstRowSubtotalTitle()
    {
        Format format = makeBold(EFontSize.normal, EFontColor.black, EBackgroundColor.lightGray, EHorzAlign.none);

        setTopBorder(format, EBorderStyle.none, EBorderColor.darkRed);
        setLeftBorder(format, EBorderStyle.none, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), true, true);
        r.setNoData(true);
        r.setNoHeader(false);
        r.setData(format);
        r.setPartialCol1(0);
        r.setPartialCol2(0);
        r.addFilter(new PositionalFilter((short)1, 17, 31, 8190));
        add(r);
    }

    /**
     * Same format and filter as addFirstRowSubtotalHeader, but the constructor adds this rule
     * third while the header rule is added last.
     */
    private void addFirstRowSubtotalData()
    {
        Format format = makeBold(EFontSize.normal, EFontColor.black, EBackgroundColor.lightGray, EHorzAlign.none);

        setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.darkRed);

        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(format);
        r.addFilter(new PositionalFilter((short)1, 17, 31, 8190));
        add(r);
    }

    /**
     * Odd row subtotal rules use the inherited plain format with filter (1, 2, 31, 8190); header
     * and data differ only in the setNoData and setNoHeader flags.
     */
    private void addOddRowSubtotalHeader()
    {
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setNoHeader(false);
        r.setData(getPlain());
        r.addFilter(new PositionalFilter((short)1, 2, 31, 8190));
        add(r);
    }

    private void addOddRowSubtotalData()
    {
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(getPlain());
        r.addFilter(new PositionalFilter((short)1, 2, 31, 8190));
        add(r);
    }
}
