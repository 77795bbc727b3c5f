/*
 * Builds a pivot table auto format by registering a list of Rule objects from its constructor,
 * each pairing an area of the pivot range with a cell Format. Four private helpers build bold
 * Formats through makeBold with a fixed size, font color and background, and take only the
 * horizontal alignment as a parameter. Each add method creates a Rule through a Rule factory for
 * getPivotRange(), attaches a Format, sometimes with borders or a PositionalFilter, and passes it
 * to add. Most heading rules set noData to true; their data counterparts reuse the same factory
 * and filter arguments but set noData false and noHeader true, so a heading and its values are
 * formatted separately. The class keeps no fields and works only through inherited base class
 * methods.
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * Provides a pivot table style with a white on blue header area and
 * bold row headings. The first row headings are bold and black on ice
 * blue, the last row headings are bold and blue gray, and even row
 * headings are bold and indigo. Subtotal rows are bold, with indigo
 * borders for odd and even rows.
 */
public class Report4 extends AbstractAutoFormat {

      /**
       * Creates the rules for this AutoFormat subtype.
       */
	public Report4(AutoFormat format) {
		// Hands the wrapped AutoFormat to the base class with fixed settings, including
		// EBlankLines.all; every add method below depends on the inherited getPivotRange and add.
		super(format, true, false, EBlankLines.all);

		// Each call below registers one rule, and this sequence is the sequence in which rules
		// reach add, so moving a call changes the registration order. Groups run from the top-left
		// corner through data columns, titles and grand totals, column headers, row headers and
		// data, to subtotals.
		addTopLeftRule();
		addTopLeftRuleLeftColumn();

		// Added before addEmptyColumnHeader, which builds the same empty area rule with 2 but
		// keeps data off; this half turns headers off and uses the plain format.
		addEmptyColumnData();
		addColumnData();

		addRowFieldTitles();
		addFirstRowFieldTitle();
		addColumnFieldTitles();
		addEmptyColumnArea();
		addRowGrandTotalHeader();
		addRowGrandTotalData();
		addColumnGrandTotal();

		addEmptyColumnHeader();
		addColumnHeaders();
		addLastColumnHeaders();

		addRowFieldDefaults();
		addRowFieldDefaultsIndented();
		addFirstRowHeaders();
		addHiddenDetailRowHeaders();
		addHiddenDetailRowData();
		addOddRowHeaders();
		addEvenRowHeaders();
		addLastRowHeaders();

		addEvenRowData();
		addLastRowData();

		addFirstRowSubtotalHeaders();
		addOddRowSubtotalHeaders();
		addEvenRowSubtotalHeaders();

		addFirstRowSubtotalData();
		addOddRowSubtotalData();
		addEvenRowSubtotalData();
	}

   /**
    * Gets the bold black on ice blue format.
    */
	private Format getBoldOnPurple(EHorzAlign horzAlign) {
		return makeBold(
			EFontSize.big,
			EFontColor.black,
			EBackgroundColor.iceBlue,
			horzAlign);
	}

   /**
    * Gets the blue on white format.
    *
    */
	private Format getBlueOnWhite(EHorzAlign horzAlign) {
		// Unlike the big formats, this uses normal size and an automatic background, so only the
		// bold blue gray font marks it; last row headings and values use it.
		return makeBold(
			EFontSize.normal,
			EFontColor.blueGray,
			EBackgroundColor.automatic,
			horzAlign);
	}

	/**
	 * Gets the white on blue (bold) format.
	 *
	 */
	private Format getWhiteOnBlue(EHorzAlign horzAlign) {
		return makeBold(
			EFontSize.big,
			EFontColor.white,
			EBackgroundColor.blueGray,
			horzAlign);
	}

	  /**
		    * Gets the purple on white (bold) format.
		    *
		    * @param horzAlign	The horizontal alignment.
		    */
	private Format getPurpleOnWhite(EHorzAlign horzAlign) {
		// Same normal size and automatic background as getBlueOnWhite, differing only in the
		// indigo font; even row headings and values use it.
		return makeBold(
			EFontSize.normal,
			EFontColor.indigo,
			EBackgroundColor.automatic,
			horzAlign);
	}

   private void addTopLeftRule() {
		Rule rule = Rule.createTopLeftRule( getPivotRange(), false);
		rule.setData(getWhiteOnBlue(EHorzAlign.none));
		add(rule);
	}

   private void addTopLeftRuleLeftColumn() {
		Rule rule = Rule.createTopLeftRule(getPivotRange(), true);
		rule.setData(getWhiteOnBlue(EHorzAlign.left));
		// Start and end partial column are both 0, confining this left-aligned variant to a single
		// column, unlike the previous top-left rule.
		rule.setPartialCol1(0);
		rule.setPartialCol2(0);
		add(rule);
	}

  private void addRowFieldTitles() {
		// Both row field title rules pass area 1; this one passes 31 with no alignment, while
		// addFirstRowFieldTitle passes 17 and aligns left.
		Rule rule =
			Rule.createPositionalFieldTitleRule(
				getPivotRange(),
				(short) 1,
				31);
		rule.setData(getWhiteOnBlue(EHorzAlign.none));
		add(rule);
	}

   /**
    * Adds the rule for formatting the first row field title area.
    */
	private void addFirstRowFieldTitle() {
		Rule rule =
			Rule.createPositionalFieldTitleRule(
				getPivotRange(),
				(short) 1,
				17);
		rule.setData(getWhiteOnBlue(EHorzAlign.left));
		add(rule);
	}

  /**
    * Adds the rule for formatting the column field titles.
    */
		
	private void addColumnFieldTitles() {
		Rule rule =
			Rule.createPositionalFieldTitleRule(
				getPivotRange(),
				(short) 2,
				31);
		rule.setData(getWhiteOnBlue(EHorzAlign.left));
		add(rule);
	}

  /**
    * Adds the rule for formatting the blank column header area.
    */
		
	private void addEmptyColumnArea() {
		Rule rule = Rule.createBlankColumnHeaderRule(getPivotRange(), false);
		rule.setData(getWhiteOnBlue(EHorzAlign.none));
		add(rule);
	}

	private void addRowGrandTotalHeader() {
		Format format = getWhiteOnBlue(EHorzAlign.left);
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		// Heading half of the row grand total; addRowGrandTotalData builds the same rule with
		// noHeader true and noData false and gives the values alignment none instead of left.
		rule.setNoData(true);
		rule.setRowGrandTotal(true);
		rule.setData(format);
		add(rule);
	}

	private void addRowGrandTotalData() {
		Format format = getWhiteOnBlue(EHorzAlign.none);
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoHeader(true);
		rule.setNoData(false);
		rule.setRowGrandTotal(true);
		rule.setData(format);
		add(rule);
	}

	private void addColumnGrandTotal() {
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		// Only a heading rule is built for the column grand total; no data rule for it is added in
		// this class.
		rule.setNoData(true);
		rule.setColumnGrandTotal(true);
		rule.setData(getWhiteOnBlue(EHorzAlign.none));
		add(rule);
	}

	private void addEmptyColumnHeader() {
		Rule rule = Rule.createEmptyAreaRule(getPivotRange(), (short) 2);
		rule.setNoData(true);
		rule.setData(getWhiteOnBlue(EHorzAlign.right));
		add(rule);
	}

	private void addEmptyColumnData() {
		Rule rule = Rule.createEmptyAreaRule(getPivotRange(), (short) 2);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(getPlain());
		add(rule);
	}

	private void addColumnHeaders() {
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(getWhiteOnBlue(EHorzAlign.none));
		// Filter arguments match addColumnData exactly, so header and value cells of these columns
		// are separated only by the noData and noHeader flags.
		rule.addFilter(new PositionalFilter((short) 2, 31, 31, 8191));
		add(rule);
	}

	private void addColumnData() {
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(getRightAligned());
		rule.addFilter(new PositionalFilter((short) 2, 31, 31, 8191));
		add(rule);
	}

	private void addLastColumnHeaders() {
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(getWhiteOnBlue(EHorzAlign.right));
		// Its filter differs from addColumnHeaders in the second and last arguments, and the
		// matching headers get right alignment rather than none.
		rule.addFilter(new PositionalFilter((short) 2, 24, 31, 1));
		add(rule);
	}

	private void addRowFieldDefaults() {
		Format format = getLeftAligned();
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short) 1, 31, 31, 24575));
		add(rule);
	}

	private void addRowFieldDefaultsIndented() {
		Format format = getLeftAligned();
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(format);
		// This rule and addRowFieldDefaults share format, filter and flags and differ only here,
		// so left alignment applies whether or not headings are indented.
		rule.setIndentedHeading(true);
		rule.addFilter(new PositionalFilter((short) 1, 31, 31, 24575));
		add(rule);
	}

	private void addFirstRowHeaders() {
		Format format = getBoldOnPurple(EHorzAlign.left);
		// Passing true to the factory and limiting partial columns to 0 through 0 confines these
		// first row headings to one column; addOddRowHeaders uses the same combination.
		Rule rule = Rule.createDataItemsRule(getPivotRange(), true, false);
		rule.setNoData(true);
		rule.setData(format);
		rule.setIndentedHeading(true);
		rule.setPartialCol1(0);
		rule.setPartialCol2(0);
		rule.addFilter(new PositionalFilter((short) 1, 17, 31, 1));
		add(rule);
	}

	private void addHiddenDetailRowHeaders() {
		Format format = getBoldOnPurple(EHorzAlign.left);
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setNoHeader(false);
		rule.setIndentedHeading(true);
		rule.setData(format);
		// Shares its filter with addHiddenDetailRowData; both use the ice blue format, headings
		// aligned left and values aligned right.
		rule.addFilter(new PositionalFilter((short) 1, 31, 31, 8192));
		add(rule);
	}

	private void addHiddenDetailRowData() {
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(getBoldOnPurple(EHorzAlign.right));
		rule.addFilter(new PositionalFilter((short) 1, 31, 31, 8192));
		add(rule);
	}

	private void addOddRowHeaders() {
		Format format = makeBold(EFontSize.normal, EHorzAlign.left);
		// The border is set on the Format before the rule receives it; odd row headings get a
		// thick blue gray bottom border on plain bold text.
		setBottomBorder(format, EBorderStyle.thick, EBorderColor.blueGray);

		Rule rule = Rule.createDataItemsRule(getPivotRange(), true, false);
		rule.setNoData(true);
		rule.setData(format);
		rule.setIndentedHeading(true);
		rule.setPartialCol1(0);
		rule.setPartialCol2(0);
		rule.addFilter(new PositionalFilter((short) 1, 2, 31, 1));
		add(rule);
	}

	private void addEvenRowHeaders() {
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(getPurpleOnWhite(EHorzAlign.left));
		rule.setIndentedHeading(true);
		// Same filter as addEvenRowData, so the indigo format covers both the headings and the
		// values of those rows.
		rule.addFilter(new PositionalFilter((short) 1, 4, 31, 1));
		add(rule);
	}

	private void addLastRowHeaders() {
		Format format = getBlueOnWhite(EHorzAlign.left);
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short) 1, 24, 31, 1));
		add(rule);
	}

	private void addEvenRowData() {
		Format format = getPurpleOnWhite(EHorzAlign.none);
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(format);
		rule.setIndentedHeading(true);
		rule.addFilter(new PositionalFilter((short) 1, 4, 31, 1));
		add(rule);
	}

	private void addLastRowData() {
		Format format = getBlueOnWhite(EHorzAlign.none);
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(format);
		// Set to false explicitly, whereas addEvenRowData sets true and addLastRowHeaders leaves
		// it unset.
		rule.setIndentedHeading(false);
		rule.addFilter(new PositionalFilter((short) 1, 24, 31, 1));
		add(rule);
	}

	private void addFirstRowSubtotalHeaders() {
		Format format = getBoldOnPurple(EHorzAlign.left);
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(format);
		// The subtotal rules reuse the second argument of the first, odd and even row filters, 17,
		// 2 and 4, but end with 8190 instead of 1; each subtotal data rule repeats its heading
		// rule's arguments.
		rule.addFilter(new PositionalFilter((short) 1, 17, 31, 8190));
		add(rule);
	}

	private void addOddRowSubtotalHeaders() {
		Format format = makeBold(EFontSize.normal, EHorzAlign.left);
		setBottomBorder(format, EBorderStyle.thick, EBorderColor.indigo);
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short) 1, 2, 31, 8190));
		add(rule);
	}

	private void addEvenRowSubtotalHeaders() {
		Format format =
			makeBold(
				EFontSize.normal,
				EFontColor.indigo,
				EBackgroundColor.automatic,
				EHorzAlign.left);
		// A thin top plus thick bottom indigo border frames even subtotal headings, while the odd
		// subtotal heading has only the bottom border.
		setTopBorder(format, EBorderStyle.thin, EBorderColor.indigo);
		setBottomBorder(format, EBorderStyle.thick, EBorderColor.indigo);
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short) 1, 4, 31, 8190));
		add(rule);
	}

	private void addFirstRowSubtotalData() {
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(getBoldOnPurple(EHorzAlign.none));
		rule.addFilter(new PositionalFilter((short) 1, 17, 31, 8190));
		add(rule);
	}

	private void addOddRowSubtotalData() {
		// Built with makeBold and no arguments, unlike the odd subtotal heading, which passes
		// normal size and left alignment; the thick indigo bottom border matches it.
		Format format = makeBold();
		setBottomBorder(format, EBorderStyle.thick, EBorderColor.indigo);
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short) 1, 2, 31, 8190));
		add(rule);
	}

	private void addEvenRowSubtotalData() {
		Format format =
			makeBold(
				EFontSize.normal,
				EFontColor.indigo,
				EBackgroundColor.automatic,
				EHorzAlign.none);
		// Same borders and indigo font as addEvenRowSubtotalHeaders, only the alignment is none
		// instead of left.
		setTopBorder(format, EBorderStyle.thin, EBorderColor.indigo);
		setBottomBorder(format, EBorderStyle.thick, EBorderColor.indigo);
		Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rule.setNoData(false);
		rule.setNoHeader(true);
		rule.setData(format);
		rule.addFilter(new PositionalFilter((short) 1, 4, 31, 8190));
		add(rule);
	}

}
