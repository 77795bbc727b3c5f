/*
 * Builds one fixed pivot-table style as a series of formatting rules, one per private helper
 * called from the constructor. Each helper follows the same steps: make or fetch a Format, set its
 * borders, create a Rule for getPivotRange() through a Rule factory, set flags and possibly a
 * PositionalFilter, then pass the rule to the inherited add. Header-style rules mostly set noData
 * true, and data-style rules set noData false and noHeader true. As a result, most cell kinds get
 * a header helper and a data helper with the same filter values.
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

public class Table4 extends AbstractAutoFormat {

    /**
     * The only ordering among the rules comes from the order of these calls. Moving a call moves
     * its rule relative to rules with the same filter values, such as the two helpers using (2,
     * 16, 31, 1) and the two using (2, 6, 31, 1).
     */
    public Table4(AutoFormat autoFormat) {
        // Java requires super first, and every helper below then depends on the inherited
        // getPivotRange() and add.
        super(autoFormat);

		addTopLeftRule();

		addColumnFieldTitles();
		addEmptyColumnHeader(); // columns

	// ROWS

		addRowFieldTitles();
		// The odd and even header helpers differ only in the filter's second value (2 versus 4)
		// and in bold versus plain text. The same 2/4 split recurs in the title, subtotal-header
		// and subtotal-data pairs below.
		addOddRowHeader();
		addEvenRowHeader();
		addOddRowTitle();
		addEvenRowTitle();
		addFirstRowHeader();

		addLastRowHeader();



		// The subtotal helpers reuse the odd, even and first-row filter values but end with 0x1FFE
		// where the plain row rules end with 1.
		addEvenRowSubtotalHeader();
		addOddRowSubtotalHeader();
		addFirstRowSubtotalHeader();

		addEvenRowSubtotalData();
		addOddRowSubtotalData();
		addRowData();

		addColumnGrandTotalTitle(); // before row grand total
		addColumnGrandTotalData(); // before row grand total

		addRowGrandTotal();

	// COLUMNS

		addOnly1OddColumnHeader();
		addRestOfThemColumnHeader();
		addColumnHeader();
		addLastColumnHeader();

		addColumnSubtotal();

		addColumnSubtotalData();
		addOnly1ColumnData();
		addRestOfThemColumnData();
		// Although called among the column helpers, this helper and addFirstRowSubtotalData build
		// filters whose first value is 1, like the row helpers above.
		addFirstRowBlankLine();

		addFirstRowSubtotalData();

		addColumnData();
		// Repeats addOnly1OddColumnHeader's factory call, flags and filter, but with a
		// right-aligned bold format instead of the default bold one.
		addOnly1ColumnHeader();
		addRowGrandTotalData();
		// Uses the same filter as addColumnData, but passes false as the factory's third argument
		// and sets only a left border.
		addColumnData2();
	}

	/**
	 * getBold() is used unchanged here. Helpers that edit borders start instead from a makeBold or
	 * makePlain result.
	 */
	private void addTopLeftRule(){
		Rule rule = Rule.createTopLeftRule(getPivotRange(), false);
		rule.setData(getBold());
		add(rule);
	}

	/**
	 * This is the one data-items rule that leaves both noData and noHeader false, and its filter
	 * ends with 16384 rather than 1 or 0x1FFE. It also sets an explicit white background.
	 */
	private void addFirstRowBlankLine(){
		Format dataFormat = makePlain(EFontSize.normal, EFontColor.automatic, EBackgroundColor.white, EHorzAlign.normal);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, true);
		rule.setNoData(false);
		rule.setNoHeader(false);
		rule.setData(dataFormat);
		rule.addFilter(new PositionalFilter((short)1, 17, 31, 16384));
		add(rule);
	}

	/**
	 * All four edges are set to style none with black color, and noData true keeps this format on
	 * the blank column header rather than on data cells.
	 */
	private void addEmptyColumnHeader(){
		Format format = makeBold();

		setLeftBorder(format, EBorderStyle.none, EBorderColor.black);
		setTopBorder (format, EBorderStyle.none, EBorderColor.black);
		setRightBorder (format, EBorderStyle.none, EBorderColor.black);
		setVerticalInsideBorder (format, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createBlankColumnHeaderRule(getPivotRange(), false);
		rule.setNoData(true);
		rule.setData(format);
		add(rule);
	}

	/**
	 * Uses the same field-title factory and 0x1F value as addRowFieldTitles, but passes 2 instead
	 * of 1 and clears left, right and top borders, where the row version keeps getBold() as is.
	 */
	private void addColumnFieldTitles(){
		Format format = makeBold();

		setLeftBorder (format, EBorderStyle.none, EBorderColor.black);
		setRightBorder (format, EBorderStyle.none, EBorderColor.black);
		setTopBorder (format, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short)2, 0x1F );
		rule.setData(format);
		add(rule);
	}

	private void addRowFieldTitles(){
		Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short)1, 0x1F );
		rule.setData(getBold());
		add(rule);
	}

	private void addOnly1ColumnHeader(){
		Format dataFormat = makeBold(EFontSize.normal, EHorzAlign.right);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(dataFormat);
		rule.addFilter(new PositionalFilter((short)2, 16, 31, 1));
		add(rule);

	}

	/**
	 * The column grand total is split into a title rule (noData true, partial rows 0) and a data
	 * rule (noHeader true, borders on both sides). Neither adds a filter, so the grand-total flag
	 * alone narrows them.
	 */
	private void addColumnGrandTotalTitle(){
		Format format = makeBold(EFontSize.normal, EHorzAlign.right);
		setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), true, true);
		rule.setNoData(true);
		rule.setColumnGrandTotal(true);
		rule.setData(format);
		rule.setPartialRow1(0);
		rule.setPartialRow2(0);
		add(rule);
	}

	private void addColumnGrandTotalData(){
		Format format = makePlain(EFontSize.normal, EHorzAlign.right);
		setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);
		setRightBorder(format, EBorderStyle.thin, EBorderColor.black);


		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, true);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setColumnGrandTotal(true);
		rule.setData(format);
		add(rule);
	}


	private void addFirstRowHeader(){
		Format format = makeBold(EFontSize.normal, EFontColor.automatic, EBackgroundColor.ivory, EHorzAlign.normal);

		setRightBorder(format, EBorderStyle.thin, EBorderColor.black);
		setBottomBorder(format, EBorderStyle.thin, EBorderColor.black);

		// Every rule created with true as the factory's second argument also zeroes both partial
		// rows, and no rule created with false does so.
		Rule rule = Rule.createDataItemsRule(getPivotRange(), true, false);
		rule.setNoData(true);
		rule.setData(format);
		rule.setPartialRow1(0);
		rule.setPartialRow2(0);

		// This filter (17, 31) is shared with addFirstRowSubtotalHeader and
		// addFirstRowSubtotalData, which differ only in the last value.
		rule.addFilter(new PositionalFilter((short)1, 17, 31, 1));

		add(rule);
	}


	private void addOddRowHeader(){
		Format dataFormat = makeBold();

		setLeftBorder(dataFormat, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(dataFormat);
		rule.addFilter(new PositionalFilter((short)1, 2, 31, 1));
		add(rule);
	}

	private void addEvenRowHeader(){
		Format dataFormat = makePlain();

		setLeftBorder (dataFormat, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(dataFormat);
		rule.addFilter(new PositionalFilter((short)1, 4, 31, 1));
		add(rule);
	}

	private void addOddRowTitle(){
		Format dataFormat = makePlain();

		setLeftBorder (dataFormat, EBorderStyle.none, EBorderColor.black);

		// Title rules copy the odd and even header filters but pass true to the factory and zero
		// the partial rows. Both title rules use plain text, unlike the odd header.
		Rule rule = Rule.createDataItemsRule(getPivotRange(), true, false);
		rule.setNoData(true);
		rule.setData(dataFormat);
		rule.setPartialRow1(0);
		rule.setPartialRow2(0);
		rule.addFilter(new PositionalFilter((short)1, 2, 31, 1));
		add(rule);
	}

	private void addEvenRowTitle(){
		Format dataFormat = makePlain();

		setLeftBorder (dataFormat, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), true, false);
		rule.setNoData(true);
		rule.setData(dataFormat);
		rule.setPartialRow1(0);
		rule.setPartialRow2(0);

		rule.addFilter(new PositionalFilter((short)1, 4, 31, 1));

		add(rule);
	}

	/**
	 * The filter's second value, 24, also appears in addLastColumnHeader's filter.
	 */
	private void addLastRowHeader(){
		Format dataFormat = makePlain();

		setLeftBorder (dataFormat, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(dataFormat);
		rule.addFilter(new PositionalFilter((short)1, 24, 31, 1));
		add(rule);
	}

	/**
	 * The odd subtotal header gets thin top and bottom borders, while the even one explicitly sets
	 * those edges to none. The same contrast holds for the two subtotal data helpers.
	 */
	private void addOddRowSubtotalHeader(){
		Format format = makeBold();

		setTopBorder(format, EBorderStyle.thin, EBorderColor.black);
		setLeftBorder(format, EBorderStyle.none, EBorderColor.black);
		setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.black);
		setBottomBorder(format, EBorderStyle.thin, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setNoHeader(false);
		rule.setData(format);

		rule.addFilter(new PositionalFilter((short)1, 2, 31, 0x1FFE));
		add(rule);
	}


	private void addEvenRowSubtotalHeader(){
		Format format = makePlain();

		setTopBorder(format, EBorderStyle.none, EBorderColor.black);
		setLeftBorder(format, EBorderStyle.none, EBorderColor.black);
		setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.black);
		setBottomBorder(format, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setNoHeader(false);
		rule.setData(format);

		rule.addFilter(new PositionalFilter((short)1, 4, 31, 0x1FFE));
		add(rule);
	}

	/**
	 * The first-row subtotal header and data rules share the ivory background, the bold-italic
	 * font, a thick bottom border and the same filter. Only the alignment and the side border
	 * differ.
	 */
	private void addFirstRowSubtotalHeader(){
		Format format = makeBoldItalic(EFontSize.normal, EFontColor.automatic, EBackgroundColor.ivory, EHorzAlign.normal);

		setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);
		setBottomBorder(format, EBorderStyle.thick, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setNoHeader(false);
		rule.setData(format);

		rule.addFilter(new PositionalFilter((short)1, 17, 31, 0x1FFE));
		add(rule);
	}
///////////////////////////data
	private void addOddRowSubtotalData(){
		// Right alignment plus the border pattern of addOddRowSubtotalHeader keeps subtotal values
		// in line with their header row.
		Format format = makeBold(EFontSize.normal, EHorzAlign.right);
		setTopBorder(format, EBorderStyle.thin, EBorderColor.black);
		setBottomBorder(format, EBorderStyle.thin, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short)1, 2, 31, 0x1FFE));
		add(rule);
	}

	private void addEvenRowSubtotalData(){
		Format format = makePlain(EFontSize.normal, EHorzAlign.right);
		setTopBorder(format, EBorderStyle.none, EBorderColor.black);
		setBottomBorder(format, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short)1, 4, 31, 0x1FFE));
		add(rule);
	}

	private void addRowData(){
		Format format = makePlain(EFontSize.normal, EHorzAlign.right);


		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(format);
		// Mirrors addColumnHeader's (31, 31, 1) values, but with first value 1.
		rule.addFilter(new PositionalFilter((short)1, 31, 31, 0x1));
		add(rule);
	}

	private void addFirstRowSubtotalData(){
		Format format = makeBoldItalic(EFontSize.normal, EFontColor.automatic, EBackgroundColor.ivory, EHorzAlign.right);

		setTopBorder(format, EBorderStyle.thin, EBorderColor.black);
		setBottomBorder(format, EBorderStyle.thick, EBorderColor.black);


		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short)1, 17, 31, 0x1FFE));
		add(rule);
	}

	/**
	 * The row grand total pair has no filter. setRowGrandTotal(true) selects the cells, and the
	 * header and data halves are separated by the noData and noHeader flags.
	 */
	private void addRowGrandTotal(){
		Format format = makeBold(EFontSize.normal, EFontColor.automatic, EBackgroundColor.ivory, EHorzAlign.normal);

		setTopBorder(format, EBorderStyle.thin, EBorderColor.black);
		setBottomBorder(format, EBorderStyle.thick, EBorderColor.black);


		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setNoHeader(false);
		rule.setRowGrandTotal(true);
		rule.setData(format);
		add(rule);
	}

	private void addRowGrandTotalData(){
		Format format = makeBold(EFontSize.normal, EFontColor.automatic, EBackgroundColor.ivory, EHorzAlign.right);

		setTopBorder(format, EBorderStyle.thin, EBorderColor.black);
		setBottomBorder(format, EBorderStyle.thick, EBorderColor.black);

		setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);
		setRightBorder(format, EBorderStyle.thin, EBorderColor.black);
		// The inside vertical border uses the automatic color here, as in
		// addRestOfThemColumnHeader, where other border calls use black.
		setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.automatic);


		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, true);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setRowGrandTotal(true);
		rule.setData(format);
		add(rule);
	}

	private void addOnly1OddColumnHeader(){
		Format format = makeBold();
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short)2, 16, 31, 1));
		add(rule);
	}

	/**
	 * The lightGray header and data rules share the filter (2, 1, 2, 1). The data rule adds thin
	 * left and right borders.
	 */
	private void addRestOfThemColumnHeader(){
		Format format = makeBold(EFontSize.normal, EFontColor.automatic, EBackgroundColor.lightGray, EHorzAlign.normal);
		setVerticalInsideBorder(format, EBorderStyle.none, EBorderColor.automatic);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short)2, 1, 2, 1));
		add(rule);
	}

	private void addColumnHeader(){
		Format format = makeBold();
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short)2, 31, 31, 1));
		add(rule);
	}

	/**
	 * The column subtotal header and data rules both pass true, true to the factory, zero the
	 * partial rows and share the filter (2, 31, 31, 0x1FFE). The data rule adds noHeader and a
	 * thin left border.
	 */
	private void addColumnSubtotal(){
		Rule rule = Rule.createDataItemsRule(getPivotRange(), true, true);
		rule.setNoData(true);
		rule.setData(getBold());
		rule.setPartialRow1(0);
		rule.setPartialRow2(0);

		rule.addFilter(new PositionalFilter((short)2, 31, 31, 0x1FFE));
		add(rule);
	}

	private void addColumnSubtotalData(){
		Format format = makePlain(EFontSize.normal, EHorzAlign.normal);
		setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);


		Rule rule = Rule.createDataItemsRule(getPivotRange(), true, true);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(format);
		rule.setPartialRow1(0);
		rule.setPartialRow2(0);
		rule.addFilter(new PositionalFilter((short)2, 31, 31, 0x1FFE));
		add(rule);
	}


	private void addOnly1ColumnData(){
		Format format = makePlain(EFontSize.normal, EHorzAlign.right);
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short)2, 16, 31, 1));
		add(rule);
	}

	private void addRestOfThemColumnData(){
		Format format = makePlain(EFontSize.normal, EFontColor.automatic, EBackgroundColor.lightGray, EHorzAlign.right);
		setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);
		setRightBorder(format, EBorderStyle.thin, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short)2, 1, 2, 1));
		add(rule);
	}

	/**
	 * Passes true as the factory's third argument and sets borders on both sides. addColumnData2
	 * later adds a rule with the same filter but false and a left border only.
	 */
	private void addColumnData(){
		Format format = makePlain();
		setRightBorder(format, EBorderStyle.thin, EBorderColor.black);
		setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, true);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short)2, 6, 31, 1));
		add(rule);
	}

	private void addColumnData2(){
		Format format = makePlain();
		setLeftBorder(format, EBorderStyle.thin, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short)2, 6, 31, 1));
		add(rule);
	}

	/**
	 * Right-aligned bold with no borders; the filter shares the 24 value used by addLastRowHeader,
	 * but with first value 2.
	 */
	private void addLastColumnHeader(){
		Format format = makeBold(EFontSize.normal, EHorzAlign.right);
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short)2, 24, 31, 1));
		add(rule);
	}
}
