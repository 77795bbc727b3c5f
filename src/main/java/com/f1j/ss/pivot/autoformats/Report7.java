package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * Report7
 *
 * 这是 Excel 的AutoFormat"Report #7"的Java API表示。
 */
public
class Report7 extends AbstractAutoFormat
{

    /**
     * Shared header style: bold, big, white text on black, with the caller choosing alignment. Six
     * callers pass EHorzAlign.none; addEmptyColumnHeader and addLastColumnHeaders pass
     * EHorzAlign.right.
     */
    private Format makeWhiteOnBlack(EHorzAlign horzAlign)
    {
        return makeBold(EFontSize.big,
                        EFontColor.white,
                        EBackgroundColor.black,
                        horzAlign);
    }

    /**
     * Same as makeWhiteOnBlack but with EFontSize.huge. Only addFirstRowHeaders calls it; the
     * first-row subtotal builders pass the identical makeBold arguments directly.
     */
    private Format makeHugeWhiteOnBlack(EHorzAlign horzAlign)
    {
        return makeBold(EFontSize.huge,
                        EFontColor.white,
                        EBackgroundColor.black,
                        horzAlign);
    }

    private void addLeftRightBorders()
    {
        // Gives the whole pivot range thin black left and right borders. The Format comes from new
        // Format(getPivotRange()) rather than a make* helper, and the rule keeps the factory's
        // default flags, unlike addDataAreaDefault.
        Format format = new Format(getPivotRange());
        setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);
        setRightBorder(format, EBorderStyle.thin, EBorderColor.black);
        Rule r = Rule.createPivotRangeRule(getPivotRange());
        r.setData(format);
        add(r);
    }

    private void addTopLeftRule()
    {
        Rule r = Rule.createTopLeftRule(getPivotRange(), false);
        r.setData(makeWhiteOnBlack(EHorzAlign.none));
        add(r);
    }

    private void addDataAreaDefault()
    {
        // Flag convention used throughout: header rules set noData to true, and data rules set
        // noData to false and noHeader to true. This range-wide data default right-aligns values
        // before the filtered rules refine them.
        Rule r = Rule.createPivotRangeRule(getPivotRange());
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(getRightAligned());
        add(r);
    }

    private void addRowFieldTitles()
    {
        // Row field titles pass selector (short) 1 and column field titles pass (short) 2, both
        // with 31. Every later PositionalFilter and empty-area rule keeps this split: row-named
        // builders pass 1 and column-named builders pass 2.
        Rule r = Rule.createPositionalFieldTitleRule(getPivotRange(), (short) 1, 31);
        r.setData(makeWhiteOnBlack(EHorzAlign.none));
        add(r);
    }

    private void addColumnFieldTitles()
    {
        // Identical to addRowFieldTitles except for the selector argument.
        Rule r = Rule.createPositionalFieldTitleRule(getPivotRange(), (short) 2, 31);
        r.setData(makeWhiteOnBlack(EHorzAlign.none));
        add(r);
    }

    private void addBlankColumnHeader()
    {
        Rule r = Rule.createBlankColumnHeaderRule(getPivotRange(), false);
        r.setData(makeWhiteOnBlack(EHorzAlign.none));
        add(r);
    }

    private void addEmptyColumnHeader()
    {
        // The empty area's header and data rules share createEmptyAreaRule(range, (short) 2) and
        // differ only in flags and style. This header rule right-aligns white-on-black text, while
        // addEmptyColumnData uses a plain format and is added near the end of the constructor.
        Format data = makeWhiteOnBlack(EHorzAlign.right);
        Rule r = Rule.createEmptyAreaRule(getPivotRange(), (short) 2);
        r.setNoData(true);
        r.setData(data);
        add(r);
    }

    private void addEmptyColumnData()
    {
        // makePlain receives null as its first argument here, as in addColumnGrandTotalData and
        // addColumnSubtotalData, so only EHorzAlign.normal is passed explicitly.
        Format data = makePlain(null, EHorzAlign.normal);
        Rule r = Rule.createEmptyAreaRule(getPivotRange(), (short) 2);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(data);
        add(r);
    }

    private void addRowGrandTotalHeader()
    {
        // Row grand total header: uses the one-argument makeBold, so no colors or alignment are
        // passed, and adds thick black top and bottom borders. The borders are set on data before
        // it is attached to the rule. addRowGrandTotalData repeats the same borders with right
        // alignment.
        Format data = makeBold(EFontSize.huge);
        setTopBorder(data, EBorderStyle.thick, EBorderColor.black);
        setBottomBorder(data, EBorderStyle.thick, EBorderColor.black);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setRowGrandTotal(true);
        r.setData(data);
        add(r);
    }

    private void addRowGrandTotalHeaderTitle()
    {
        Format data = makeBold(EFontSize.huge, EHorzAlign.left);
        // Unlike addRowGrandTotalHeader, this rule comes from createDataItemsRule(range, true,
        // true) and has both partial columns set to 0. Every createDataItemsRule call here whose
        // second argument is true also zeroes partialCol1 and partialCol2, and this is the only
        // call with both arguments true.
        Rule r = Rule.createDataItemsRule(getPivotRange(), true, true);
        r.setNoData(true);
        r.setRowGrandTotal(true);
        r.setData(data);
        r.setPartialCol1(0);
        r.setPartialCol2(0);
        add(r);
    }

    private void addRowGrandTotalData()
    {
        Format data = makeBold(EFontSize.huge, EHorzAlign.right);
        setTopBorder(data, EBorderStyle.thick, EBorderColor.black);
        setBottomBorder(data, EBorderStyle.thick, EBorderColor.black);
        // Data half of the row grand total: flipped flags plus setRowGrandTotal(true), as on both
        // header rules. It is the last rule the constructor adds.
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoHeader(true);
        r.setNoData(false);
        r.setRowGrandTotal(true);
        r.setData(data);
        add(r);
    }

    private void addColumnGrandTotal()
    {
        // The column grand total header and its data counterpart both set
        // setColumnGrandTotal(true) on an unfiltered createDataItemsRule. The header uses the
        // standard white-on-black style; the data rule uses a plain, normal-aligned format.
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setColumnGrandTotal(true);
        r.setData(makeWhiteOnBlack(EHorzAlign.none));
        add(r);
    }

    private void addColumnGrandTotalData()
    {
        Format data = makePlain(null, EHorzAlign.normal);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setColumnGrandTotal(true);
        r.setData(data);
        add(r);
    }

    private void addColumnHeaders()
    {
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(makeWhiteOnBlack(EHorzAlign.none));
        // Filter arguments are repeated as literals in each builder rather than shared.
        // addColumnData and addLastColumnHeaders pass the same four values (2, 24, 31, 1), whereas
        // this header rule passes (2, 31, 31, 8191). Change paired literals together.
        r.addFilter(new PositionalFilter((short) 2, 31,
                                         31, 8191));
        add(r);
    }

    private void addColumnData()
    {
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(getRightAligned());
        // Same filter values as addLastColumnHeaders; the two rules are separated only by their
        // noData/noHeader flags and their formats.
        r.addFilter(new PositionalFilter((short) 2, 24, 31,
                                         1));
        add(r);
    }

    private void addColumnSubtotalData()
    {
        Format data = makePlain(null, EHorzAlign.normal);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(data);
        // Column subtotal data uses the plain null-size format, with the trailing argument 8190
        // that every subtotal filter in this class also passes.
        r.addFilter(new PositionalFilter((short) 2, 31, 31,
                                         8190));
        add(r);
    }

    private void addLastColumnHeaders()
    {
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(makeWhiteOnBlack(EHorzAlign.right));
        r.addFilter(new PositionalFilter((short) 2, 24, 31,
                                         1));
        add(r);
    }

    private void addFirstRowHeaders()
    {
        Rule r = Rule.createDataItemsRule(getPivotRange(), true, false);
        r.setNoData(true);
        // First-row headers use the huge white-on-black variant with an indented heading. The
        // filter (1, 17, 31, 1) differs from the first-row subtotal filter only in its last
        // argument.
        r.setData(makeHugeWhiteOnBlack(EHorzAlign.none));
        r.setIndentedHeading(true);
        r.setPartialCol1(0);
        r.setPartialCol2(0);
        r.addFilter(new PositionalFilter((short) 1, 17,
                                         31, 1));
        add(r);
    }

    private void addHiddenDetailRowHeaders()
    {
        // Hidden-detail header and data rules share filter (1, 31, 31, 8192) and the huge
        // black-on-light-gray style, differing only in alignment (none versus right) and flags.
        // This is the only rule that calls setNoHeader(false) explicitly.
        Format data = makePlain(EFontSize.huge,
                                EFontColor.black,
                                EBackgroundColor.lightGray,
                                EHorzAlign.none);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setNoHeader(false);
        r.setIndentedHeading(true);
        r.setData(data);

        r.addFilter(new PositionalFilter((short) 1, 31, 31,
                                         8192));
        add(r);
    }

    private void addHiddenDetailRowData()
    {
        Format data = makePlain(EFontSize.huge,
                                EFontColor.black,
                                EBackgroundColor.lightGray,
                                EHorzAlign.right);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(data);
        r.addFilter(new PositionalFilter((short) 1, 31, 31,
                                         8192));
        add(r);
    }

    private void addOddRowHeaderTitle()
    {
        Format data = makePlain(EFontSize.normal,
                                EFontColor.automatic,
                                EBackgroundColor.lightGray,
                                EHorzAlign.none);

        // Odd row titles get a light gray fill plus thin black left and bottom borders, applied to
        // data before the rule takes it.
        setLeftBorder(data, EBorderStyle.thin, EBorderColor.black);
        setBottomBorder(data, EBorderStyle.thin, EBorderColor.black);
        Rule r = Rule.createDataItemsRule(getPivotRange(), true, false);
        r.setNoData(true);
        r.setData(data);
        r.setIndentedHeading(true);
        r.setPartialCol1(0);
        r.setPartialCol2(0);
        r.addFilter(new PositionalFilter((short) 1, 2,
                                         31, 1));
        add(r);
    }

    private void addEvenRowHeaders()
    {
        Format data = makeBold(EFontSize.normal,
                               EFontColor.darkGray,
                               EBackgroundColor.automatic,
                               EHorzAlign.none);
        // Same darkGray bold format and filter (1, 4, 31, 1) as addEvenRowHeaderTitle. The title
        // version adds thin left and bottom borders, passes true as the factory's second argument
        // and zeroes the partial columns.
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(data);
        r.setIndentedHeading(true);
        r.addFilter(new PositionalFilter((short) 1, 4, 31,
                                         1));
        add(r);
    }

    private void addEvenRowHeaderTitle()
    {
        Format data = makeBold(EFontSize.normal,
                               EFontColor.darkGray,
                               EBackgroundColor.automatic,
                               EHorzAlign.none);

        setLeftBorder(data, EBorderStyle.thin, EBorderColor.black);
        setBottomBorder(data, EBorderStyle.thin, EBorderColor.black);
        Rule r = Rule.createDataItemsRule(getPivotRange(), true, false);
        r.setNoData(true);
        r.setData(data);
        r.setIndentedHeading(true);
        r.setPartialCol1(0);
        r.setPartialCol2(0);
        r.addFilter(new PositionalFilter((short) 1, 4,
                                         31, 1));
        add(r);
    }

    private void addLastRowHeaders()
    {
        // Last-row headers switch to a white background with a dashed left border and a thin
        // bottom border. addLastRowData keeps the background and bottom border but sets no left
        // border. Both pass filter (1, 24, 31, 1), which matches the column data filter except for
        // the leading selector.
        Format data = makePlain(EFontSize.normal,
                                EFontColor.darkGray,
                                EBackgroundColor.white,
                                EHorzAlign.none);
        setLeftBorder(data, EBorderStyle.dashed, EBorderColor.black);
        setBottomBorder(data, EBorderStyle.thin, EBorderColor.black);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(data);
        r.addFilter(new PositionalFilter((short) 1, 24,
                                         31, 1));
        add(r);
    }

    private void addLastRowData()
    {
        Format data = makePlain(EFontSize.normal,
                                EFontColor.darkGray,
                                EBackgroundColor.white,
                                EHorzAlign.none);
        setBottomBorder(data, EBorderStyle.thin, EBorderColor.black);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(data);
        r.addFilter(new PositionalFilter((short) 1, 24,
                                         31, 1));
        add(r);
    }

    private void addEvenRowData()
    {
        Format data = makeBold(EFontSize.normal,
                               EFontColor.darkGray,
                               EBackgroundColor.automatic,
                               EHorzAlign.none);
        // Data counterpart of addEvenRowHeaders, with the same format and filter values but
        // flipped flags.
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(data);
        r.setIndentedHeading(true);
        r.addFilter(new PositionalFilter((short) 1, 4, 31,
                                         1));
        add(r);
    }

    private void addFirstRowSubtotalHeaders()
    {
        Format data = makeBold(EFontSize.huge,
                               EFontColor.white,
                               EBackgroundColor.black,
                               EHorzAlign.none);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(data);
        // Each row subtotal filter equals its non-subtotal counterpart with 8190 in place of the
        // final 1. For example, first row (1, 17, 31, 1) becomes (1, 17, 31, 8190), odd row (1, 2,
        // 31, 1) becomes (1, 2, 31, 8190), and even row (1, 4, 31, 1) becomes (1, 4, 31, 8190).
        r.addFilter(new PositionalFilter((short) 1, 17,
                                         31, 8190));
        add(r);
    }

    private void addOddRowSubtotalHeaders()
    {
        Format data = makePlain(EFontSize.normal,
                                EFontColor.automatic,
                                EBackgroundColor.lightGray,
                                EHorzAlign.none);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(true);
        r.setData(data);
        r.addFilter(new PositionalFilter((short) 1, 2,
                                         31, 8190));
        add(r);
    }

    private void addEvenRowSubtotalHeaders()
    {
        Format data = makeBold(EFontSize.normal,
                               EFontColor.darkGray,
                               EBackgroundColor.automatic,
                               EHorzAlign.none);
        // Even-row subtotal rules pass true as the factory's third argument, unlike the first-row
        // and odd-row subtotal builders. addEvenRowSubtotalData does the same, so the header and
        // data calls match.
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, true);
        r.setNoData(true);
        r.setData(data);
        r.addFilter(new PositionalFilter((short) 1, 4,
                                         31, 8190));
        add(r);
    }

    private void addFirstRowSubtotalData()
    {
        Format data = makeBold(EFontSize.huge,
                               EFontColor.white,
                               EBackgroundColor.black,
                               EHorzAlign.none);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(data);
        r.addFilter(new PositionalFilter((short) 1, 17,
                                         31, 8190));
        add(r);
    }

    private void addOddRowSubtotalData()
    {
        // Odd subtotal data repeats the odd subtotal header's light gray format but right-aligns
        // it.
        Format data = makePlain(EFontSize.normal,
                                EFontColor.automatic,
                                EBackgroundColor.lightGray,
                                EHorzAlign.right);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(data);
        r.addFilter(new PositionalFilter((short) 1, 2,
                                         31, 8190));
        add(r);
    }

    private void addEvenRowSubtotalData()
    {
        Format data = makeBold(EFontSize.normal,
                               EFontColor.darkGray,
                               EBackgroundColor.automatic,
                               EHorzAlign.right);
        Rule r = Rule.createDataItemsRule(getPivotRange(), false, true);
        r.setNoData(false);
        r.setNoHeader(true);
        r.setData(data);
        r.addFilter(new PositionalFilter((short) 1, 4,
                                         31, 8190));
        add(r);
    }

    /**
     * Report7 constructor.
     * @param af AutoFormat
     */
    public Report7(AutoFormat af)
    {
        // The base class receives the AutoFormat with EBlankLines.all before any builder runs;
        // every builder then reads the inherited getPivotRange().
        super(af, true, false, EBlankLines.all);
        // Rules that cover the whole range or fixed header cells are added first: borders, the
        // top-left cell, the data default, field titles, the blank header and the column grand
        // totals. The filtered column and row rules follow.
        addLeftRightBorders();
        addTopLeftRule();
        addDataAreaDefault();
        addRowFieldTitles();
        addColumnFieldTitles();
        addBlankColumnHeader();
        addColumnGrandTotal();
        addColumnGrandTotalData();

        addColumnHeaders();
        addColumnData();
        addColumnSubtotalData();

        // The empty-area header is added here, but its data counterpart is added only at the end,
        // next to addRowGrandTotalData. When inserting a call, keep these positions, since add
        // receives rules in exactly this sequence.
        addEmptyColumnHeader();
        addRowGrandTotalHeader();
        addRowGrandTotalHeaderTitle();

        addLastColumnHeaders();

        // Row rules follow in this order: first row, hidden detail, odd and even titles, last row,
        // then data rows, then subtotal headers before subtotal data.
        addFirstRowHeaders();

        addHiddenDetailRowHeaders();
        addHiddenDetailRowData();

        addOddRowHeaderTitle();

        addEvenRowHeaders();
        addEvenRowHeaderTitle();

        addLastRowHeaders();

        addEvenRowData();
        addLastRowData();

        addFirstRowSubtotalHeaders();
        addOddRowSubtotalHeaders();
        addEvenRowSubtotalHeaders();

        addFirstRowSubtotalData();
        addOddRowSubtotalData();
        addEvenRowSubtotalData();

        // These two data rules are added last, after all the row and subtotal rules.
        addEmptyColumnData();
        addRowGrandTotalData();
    }
}
