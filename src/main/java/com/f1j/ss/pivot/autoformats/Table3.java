package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * Creates a table-style autoformat with centered positional field items and
 * borders.
 */
public class Table3 extends AbstractAutoFormat {

    /**
     * Creates the autoformat.
     *
     * @param af the <code>AutoFormat</code> object we are inserting into.
     */
    public Table3(AutoFormat af) {
        // Every rule is built and handed to add() during construction, one add() per helper, so
        // the rule set is fixed once this returns. The calls below run in exactly this order, and
        // several helpers reuse the same PositionalFilter arguments. Reordering them changes which
        // of two overlapping rules is added first.
        super(af);

        // set all the rules for this autoformat.
        addTopLeftRule();		// top left corner rule

        // Title rules take a short first argument: 2 for column field titles and 1 for row field
        // titles. The PositionalFilters in this class follow the same split: the row helpers pass
        // 1 and the column helpers pass 2.
        addColumnFieldTitles();	     // column dimension field titles
        addEmptyColumnHeader();        // empty column header

        addRowFieldTitles();		// row fields and titles.
        addRowGrandTotal();	        // row grand total
        addRowGrandTotalData();

        // The row header and title rules come in pairs that share a filter. addOddRowHeader and
        // addOddRowTitle both use (1, 2, 31, 1), and the even pair both use (1, 4, 31, 1). In each
        // pair only the title rule is built with true as the second argument and partial rows of
        // 0.
        addEmptyColumnHeaderBorder();
        addOddRowHeader();
        addEvenRowHeader();
        addOddRowTitle();
        addEvenRowTitle();
        // The filter (1, 24, 31, 1) mirrors the (2, 24, 31, 1) used by addLastColumnHeader below.
        addLastRowHeader();

        // The subtotal rules pair up on filters ending in 8190. addRowSubtotalHeader and
        // addRowSubtotalData share (1, 31, 31, 8190). addFirstRowSubtotalData shares (1, 17, 31,
        // 8190) with addFirstRowSubtotalHeader, which is added much later.
        addRowSubtotalHeader();
        addFirstRowSubtotalData();
        addRowSubtotalData();

        // The filter (2, 16, 31, 1) is used three times: by this header rule, by
        // addOnly1EvenColumnData, and by addOnly1ColumnHeader, which is the final call. Both
        // header rules set noData true, so the last one is added after this one for the same
        // filter.
        addOnly1EvenColumnHeader();
        // addMoreThanOneEvenColumnHeader and addRestOfThemColumnData share (2, 1, 29, 1). Their
        // third argument is 29 rather than the 31 used by every other filter here.
        addMoreThanOneEvenColumnHeader();
        addColumnHeader();
        addLastColumnHeader();
        // addOddColumnHeader depends on coming after the even header rules, as its own comment
        // states. Its filter (2, 2, 31, 1) is reused by addOddColumnData.
        addOddColumnHeader();

        // addColumnSubtotal and addColumnSubtotalData share (2, 31, 31, 8190): the first is the
        // header form and the second is the data form.
        addColumnSubtotal();
        addOnly1EvenColumnData();
        addRestOfThemColumnData();

        // addColumnData shares (2, 31, 31, 1) with addColumnHeader, added earlier, so the two form
        // a data and header pair.
        addFirstRowBlankLine();		// first row after column headers.
        addColumnData();
        addColumnSubtotalData();

        addFirstRowSubtotalHeader();
        addFirstRowHeader();		// first row items
        addMiddleRowData();		// all but the last row
        addLastRowData();		// last row before grand total
        addOddColumnData();

        addColumnGrandTotalTitle();	// column grand total
        addColumnGrandTotalData();		// column grand total data
        // Kept last so it follows the earlier header rule that uses the same (2, 16, 31, 1)
        // filter.
        addOnly1ColumnHeader();		// only 1 column overrides grand total
    }

    // adds a rule to the <code>AutoFormat</code> which specifies the format
    // to apply to the top left corner field area.
    private void addTopLeftRule() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.normal, EHorzAlign.center);

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createTopLeftRule(getPivotRange(), false);
        // Only the format is attached here. This rule sets no noData or noHeader flag and adds no
        // filter.
        rule.setData(format);

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds a rule to the <code>AutoFormat</code> which specifies the format
    // to apply to the blank line after the column field headers.
    private void addFirstRowBlankLine() {
        // get a reference to the <code>Format</code> to apply
        Format format = makePlain(EFontSize.normal, EFontColor.automatic, EBackgroundColor.white, EHorzAlign.normal);

        // set all the desired attributes for this Format
        setRightBorder(format, EBorderStyle.thin, EBorderColor.black);
        setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.automatic);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
        // Both flags are cleared here. Every other data-items rule in this class sets at least one
        // of them true.
        rule.setNoData(false);
        rule.setNoHeader(false);
        rule.setData(format);
        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 1, 17, 31, 16384));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds a rule to the <code>AutoFormat</code> which specifies the 
    // the format to apply to the empty corner section of a two dimension
    // crosstab.
    private void addEmptyColumnHeader() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.none, EHorzAlign.center);

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.none, EBorderColor.black);
        setTopBorder(format, EBorderStyle.none, EBorderColor.black);
        setRightBorder(format, EBorderStyle.none, EBorderColor.black);
        setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createBlankColumnHeaderRule(getPivotRange(), false);
        // This is one of two blank-column-header rules. This one is built with false, while
        // addEmptyColumnHeaderBorder is built with true and also sets partial rows of -1.
        rule.setNoData(true);
        rule.setData(format);

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the column field titles of the pivot table
    private void addColumnFieldTitles() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.none, EHorzAlign.center);

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.none, EBorderColor.black);
        setRightBorder(format, EBorderStyle.none, EBorderColor.black);
        setTopBorder(format, EBorderStyle.none, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short) 2, 31);
        // The 2 marks the column side, matching the first argument of the column
        // PositionalFilters.
        rule.setData(format);

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the row field titles of the pivot table.
    private void addRowFieldTitles() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.normal, EHorzAlign.center);

        // create a rule to apply this Format
        Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short) 1, 31);
        // The 1 marks the row side, matching the first argument of the row PositionalFilters.
        rule.setData(format);

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // right above where the grand total will be displayed we need
    // a header for the column items in the case there is only one column.
    private void addOnly1ColumnHeader() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.small, EHorzAlign.center);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
        // This is a header-only rule (noData true). The filter added next is identical to the one
        // in addOnly1EvenColumnHeader.
        rule.setNoData(true);
        rule.setData(format);

        // set the filter doesn't apply unless the row items == 1
        rule.addFilter(new PositionalFilter((short) 2, 16, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the title for the grand total of the columns
    private void addColumnGrandTotalTitle() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.normal, EHorzAlign.center);

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), true, true);
        // Header half of the column grand total pair. addColumnGrandTotalData sets the same grand
        // total flag but flips noData and sets noHeader.
        rule.setNoData(true);
        rule.setColumnGrandTotal(true);
        rule.setData(format);
        // Every rule here built with true as the second argument sets both partial rows to 0.
        // addEmptyColumnHeaderBorder is the only exception, with -1.
        rule.setPartialRow1(0);
        rule.setPartialRow2(0);

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the grand total data at the column
    // dimension.
    private void addColumnGrandTotalData() {
        // get a reference to the <code>Format</code> to apply
        Format format = makePlain(EFontSize.normal, EHorzAlign.right);

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);
        setRightBorder(format, EBorderStyle.thin, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, true);
        // Data half of the column grand total pair: noData is false and noHeader is true, the same
        // flag pattern every data rule here uses.
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setColumnGrandTotal(true);
        rule.setData(format);

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds a rule to the <code>AutoFormat</code> which specifies the 
    // the format to apply to the corner empty headers.
    private void addEmptyColumnHeaderBorder() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.normal, EHorzAlign.center);

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.thick, EBorderColor.white);

        // create a rule to apply this Format
        // This is the rule that overrides the "partial" box created
        // at the first column header.  
        Rule rule = Rule.createBlankColumnHeaderRule(getPivotRange(), true);
        rule.setNoData(true);
        rule.setData(format);
        // Both partial rows are -1 rather than the 0 used everywhere else. Per the comment above,
        // this is what lets the rule override the partial box at the first column header.
        rule.setPartialRow1(-1);
        rule.setPartialRow2(-1);

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for first row of items after the column field
    // headers.
    private void addFirstRowHeader() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.big, EFontColor.black, EBackgroundColor.automatic, EHorzAlign.normal);
        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), true, false);  // partial row top & bottom
        // (1, 15, 31, 1) appears only here; no other rule in this class uses it.
        rule.setNoData(true);
        rule.setData(format);
        rule.setPartialRow1(0);
        rule.setPartialRow2(0);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 1, 15, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the format for all rows of data other than the first and 
    // last row which are formatted differently.
    private void addMiddleRowData() {
        // get a reference to the <code>Format</code> to apply
        Format format = makePlain();

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.none, EBorderColor.automatic);
        setBottomBorder(format, EBorderStyle.medium, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
        // Data-only rule (noData false, noHeader true). Its filter (1, 31, 31, 1) is the row
        // counterpart of the (2, 31, 31, 1) used by addColumnData.
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 1, 31, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the last row of items before the
    // grand total if one exists.
    private void addLastRowData() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeItalic();

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);
        setBottomBorder(format, EBorderStyle.medium, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
        rule.setNoData(false);
        // The filter (1, 8, 31, 1) appears only here. The last row header uses (1, 24, 31, 1)
        // instead, so header and data do not share a filter for the last row.
        rule.setNoHeader(true);
        rule.setData(format);
        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 1, 8, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the odd row headers only.
    private void addOddRowHeader() {
        // get a reference to the <code>Format</code> to apply
        Format format = makePlain();

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.none, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);  // no partial
        // This has the same filter as addOddRowTitle and differs from it in being built with false
        // and having no partial rows.
        rule.setNoData(true);
        rule.setData(format);
        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 1, 2, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the even row headers only.
    private void addEvenRowHeader() {
        // get a reference to the <code>Format</code> to apply
        Format format = makePlain();

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.none, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);  // no partial
        rule.setNoData(true);
        rule.setData(format);
        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 1, 4, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the odd row titles only.
    private void addOddRowTitle() {
        // get a reference to the <code>Format</code> to apply
        Format format = makePlain();

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), true, false);	// partial row
        rule.setNoData(true);
        rule.setData(format);
        rule.setPartialRow1(0);
        rule.setPartialRow2(0);
        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 1, 2, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the even row titles only.
    private void addEvenRowTitle() {
        // get a reference to the <code>Format</code> to apply
        Format format = makePlain();

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.none, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), true, false);	// partial row
        rule.setNoData(true);
        rule.setData(format);
        rule.setPartialRow1(0);
        rule.setPartialRow2(0);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 1, 4, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the last row header before the grand total.
    private void addLastRowHeader() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeItalic();

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.none, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);  // no partial
        // Header-only rule; its data counterpart is addLastRowData with a different filter.
        rule.setNoData(true);
        rule.setData(format);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 1, 24, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the row subtotal header.
    private void addRowSubtotalHeader() {
        // get a reference to the <code>Format</code> to apply
        Format format = makePlain();

        // set all the desired attributes for this Format
        setTopBorder(format, EBorderStyle.none, EBorderColor.black);
        setLeftBorder(format, EBorderStyle.none, EBorderColor.black);
        setRightBorder(format, EBorderStyle.none, EBorderColor.black);
        setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.black);
        setBottomBorder(format, EBorderStyle.medium, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);  // no partial
        // Header rule (noData true, noHeader false). It shares its filter with addRowSubtotalData,
        // which is the data form.
        rule.setNoData(true);
        rule.setNoHeader(false);
        rule.setData(format);

        // set the strip the position value completely.  No matter which
        // column item it is this will apply.
        rule.addFilter(new PositionalFilter((short) 1, 31, 31, 8190));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the first row of the row label items
    private void addFirstRowSubtotalHeader() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold();

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);
        setRightBorder(format, EBorderStyle.none, EBorderColor.black);
        setBottomBorder(format, EBorderStyle.medium, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);  // no partial
        // Header form of the first row subtotal. addFirstRowSubtotalData uses the same filter as
        // the data form and is added before this rule.
        rule.setNoData(true);
        rule.setNoHeader(false);
        rule.setData(format);

        // set the strip the position value completely.  No matter which
        // column item it is this will apply.
        rule.addFilter(new PositionalFilter((short) 1, 17, 31, 8190));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the row labels for the last row item only.
    // This rule gets applied only if there are row subtotals to see.  If
    // the row labels do not total the number of row labels will be equal.
    private void addRowSubtotalData() {
        // get a reference to the <code>Format</code> to apply
        Format format = makePlain(EFontSize.normal, EFontColor.black, EBackgroundColor.automatic, EHorzAlign.center);

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.none, EBorderColor.black);
        setHorizontalInsideBorder(format, EBorderStyle.medium, EBorderColor.black);
        setBottomBorder(format, EBorderStyle.medium, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
        // The data rule for the shared (1, 31, 31, 8190) filter; it is added after
        // addFirstRowSubtotalData, which uses 17 in place of 31.
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 1, 31, 31, 8190));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the row labels for the first row item only.
    // This rule gets applied only if there are row subtotals to see.  If
    // the row labels do not total the number of row labels will be equal.
    private void addFirstRowSubtotalData() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.normal, EHorzAlign.center);

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.none, EBorderColor.black);
        setBottomBorder(format, EBorderStyle.medium, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 1, 17, 31, 8190));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the row items grand total label
    private void addRowGrandTotal() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold();

        // set all the desired attributes for this Format
        setTopBorder(format, EBorderStyle.medium, EBorderColor.black);
        setBottomBorder(format, EBorderStyle.medium, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);  // no partial
        // The row grand total pair adds no PositionalFilter. The title and data rules differ only
        // in their noData and noHeader flags and their format.
        rule.setNoData(true);
        rule.setNoHeader(false);
        rule.setRowGrandTotal(true);
        rule.setData(format);

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the row items grand total
    private void addRowGrandTotalData() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.normal, EHorzAlign.center);

        // set all the desired attributes for this Format
        setTopBorder(format, EBorderStyle.medium, EBorderColor.black);
        setBottomBorder(format, EBorderStyle.medium, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
        // Data half of the row grand total pair; it has the same borders as the title so the two
        // line up.
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setRowGrandTotal(true);
        rule.setData(format);

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the first even column header.
    private void addOnly1EvenColumnHeader() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.normal, EFontColor.automatic, EBackgroundColor.automatic, EHorzAlign.center);

        // set all the desired attributes for this Format
        setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.automatic);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);  // no partial
        rule.setNoData(true);
        rule.setData(format);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 2, 16, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the section before the odd column headers 
    // a.k.a. the even column items.  This overrides the rule above in the
    // case where there are three or more column items
    private void addMoreThanOneEvenColumnHeader() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.normal, EFontColor.white, EBackgroundColor.darkGray, EHorzAlign.center);

        // set all the desired attributes for this Format
        setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.automatic);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);  // no partial
        // Header form for the (2, 1, 29, 1) filter; addRestOfThemColumnData is its data form.
        rule.setNoData(true);
        rule.setData(format);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 2, 1, 29, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the column headers only which is the
    // last item in the view zone (a.k.a. the column items).
    // This rule is overridden by other rules if either a more than one column
    // header rule or an only one column header rule are in effect.
    private void addColumnHeader() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.normal, EHorzAlign.center);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
        // Header form for (2, 31, 31, 1); addColumnData uses the same filter for data.
        rule.setNoData(true);
        rule.setData(format);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 2, 31, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the odd column header which is the first
    // item in the view zone (a.k.a. the column items).  This rule is overridden
    // by other rules if either a more than one column header rule or an only
    // one column header rule are in effect.  Also the even rules are added 
    // properly before this rule so they are overridden.
    private void addOddColumnHeader() {
        // get a reference to the <code>Format</code> to apply
        Format format = makePlain();

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.thick, EBorderColor.black);
        setVerticalInsideBorder(format, EBorderStyle.thick, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
        // Header form for (2, 2, 31, 1); addOddColumnData uses the same filter and borders for
        // data.
        rule.setNoData(true);
        rule.setData(format);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 2, 2, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the last column header which is the
    // last item in the view zone (a.k.a. the column items).  This rule
    // overrides the column header work if there exists a column grand total.
    private void addLastColumnHeader() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.small, EHorzAlign.center);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
        // This is a header-only rule with a small bold font, like addOnly1ColumnHeader.
        rule.setNoData(true);
        rule.setData(format);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 2, 24, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for column subtotal labels.
    private void addColumnSubtotal() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeBold(EFontSize.normal, EHorzAlign.center);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), true, true);
        // Built with true as the second argument like the other partial rules, so both partial
        // rows are reset to 0.
        rule.setNoData(true);
        rule.setData(format);
        rule.setPartialRow1(0);
        rule.setPartialRow2(0);

        // set the filter to cover every column item
        rule.addFilter(new PositionalFilter((short) 2, 31, 31, 8190));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for column subtotal data.
    private void addColumnSubtotalData() {
        // get a reference to the <code>Format</code> to apply
        Format format = makePlain(EFontSize.normal, EHorzAlign.right);

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.thick, EBorderColor.black);
        setRightBorder(format, EBorderStyle.thick, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, true);
        // This has the same filter as addColumnSubtotal, marked here as data-only.
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);

        // set the strip the position value completely.  No matter which
        // column item it is this will apply.
        rule.addFilter(new PositionalFilter((short) 2, 31, 31, 8190));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the data
    private void addColumnData() {
        // get a reference to the <code>Format</code> to apply
        Format format = makePlain();

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 2, 31, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the first odd column.
    private void addOddColumnData() {
        // get a reference to the <code>Format</code> to apply
        Format format = makePlain();

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.thick, EBorderColor.black);
        setVerticalInsideBorder(format, EBorderStyle.thick, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 2, 2, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the single even column
    private void addOnly1EvenColumnData() {
        // get a reference to the <code>Format</code> to apply
        Format format = makePlain(EFontSize.normal, EFontColor.automatic, EBackgroundColor.automatic, EHorzAlign.center);

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.none, EBorderColor.automatic);
        setRightBorder(format, EBorderStyle.none, EBorderColor.automatic);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, true);
        // Data form of the (2, 16, 31, 1) filter, built with true as its third argument like the
        // other even-column data rule.
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 2, 16, 31, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }

    // adds the formatting for the rest of the even columns.  This override
    // the only 1 even column data rule.
    private void addRestOfThemColumnData() {
        // get a reference to the <code>Format</code> to apply
        Format format = makeItalic(EFontSize.normal, EFontColor.white, EBackgroundColor.darkGray, EHorzAlign.center);

        // set all the desired attributes for this Format
        setLeftBorder(format, EBorderStyle.thick, EBorderColor.black);
        setRightBorder(format, EBorderStyle.thick, EBorderColor.black);

        // create a rule to apply this Format
        Rule rule = Rule.createDataItemsRule(getPivotRange(), false, true);
        // Data form of the (2, 1, 29, 1) filter, added after addOnly1EvenColumnData, which its own
        // comment says it overrides.
        rule.setNoData(false);
        rule.setNoHeader(true);
        rule.setData(format);

        // set the filter to whole row and column fields to the bottom.
        rule.addFilter(new PositionalFilter((short) 2, 1, 29, 1));

        // apply the new rule to this <code>AutoFormat</code>
        add(rule);
    }
} // end of the Table3 AutoFormat
