/*
 * Builds a fixed pivot-table auto-format by registering formatting rules with the
 * AbstractAutoFormat base from the constructor. Each add method follows one pattern: get a Format
 * from a base-class factory or one of the four private colour helpers, adjust its borders, create
 * a Rule over getPivotRange(), attach the format with setData, narrow the rule with flags and
 * optional PositionalFilter objects, then hand it to add. The constructor alone fixes the order in
 * which rules reach the base class. That order is not the order in which the methods are declared.
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * Has no fields of its own; the pivot range and the collected rules are reached only through
 * base-class methods such as getPivotRange and add.
 */
public class Table2 extends AbstractAutoFormat {
	public Table2(AutoFormat af) {
    	// The super call runs first, so base-class state exists before the first rule is built and
    	// added.
    	super(af);
    	// Rules reach the base class in this call order, not declaration order; for example
    	// addRowGrandTotal is declared early but added after addFirstRowSubtotalHeader, so moving
    	// a call changes its position in the base's rule list.
    	addTopLeftRule();
    	addDataArea();
    	addBlankLine();
    	addRowFieldTitles();
    	addColumnFieldTitles();
    	addColumnGrandTotal();
    	addColumnGrandTotalTitle();
    	addColumnGrandTotalData();
    	addColumnSubtotalData();
    	addOnly1ColumnHeader();
    	addFirstColumnHeader();
    	addFirstColumnSubtotal();
    	addOddEvenColumnHeader();
    	addLastColumnHeader();
    	addFirstRowHeaderTitle();
    	addOddRowHeader();
    	addEvenRowHeader();
    	addLastRowHeader();
    	addOddRowSubtotalHeader();
    	addOddRowSubtotalData();
    	addEmptyColumnHeader();
    	addColumnData();
    	addFirstRowSubtotalHeader();
    	addRowGrandTotal();
    	addRowHiddenDetailTitle();
    	addRowHiddenDetailData();
    	addRowHiddenDetailNotFirstTitle();
    	addRowHiddenDetailNotFirstData();
	}
	
	/**
	 * All four helpers delegate to the four-argument makeBold with a fixed font colour and
	 * background; this one also fixes normal size and automatic colour on light gray, leaving only
	 * alignment to the caller.
	 */
	private Format makeBoldOnGray(EHorzAlign align) {
		return makeBold(EFontSize.normal, EFontColor.automatic, EBackgroundColor.lightGray, align);
	}
	
	/**
	 * Unlike makeBlueOnGray and makeDarkBlueOnGray, which take the size from the caller, this
	 * helper always uses the big font.
	 */
	private Format makeWhiteOnBlue(EHorzAlign align) {
		return makeBold(EFontSize.big, EFontColor.white, EBackgroundColor.blueGray, align);
	}
	
	private Format makeBlueOnGray(EFontSize size, EHorzAlign align) {
		return makeBold(size, EFontColor.blueGray, EBackgroundColor.lightGray, align);
	}
	
	private Format makeDarkBlueOnGray(EFontSize size, EHorzAlign align) {
		return makeBold(size, EFontColor.indigo, EBackgroundColor.lightGray, align);
	}
	
	private void addTopLeftRule() {
		// Uses getBold, as addOddRowHeader and addOddEvenColumnHeader do, rather than a Format
		// built by makeBold and then given its own borders.
		Rule r = Rule.createTopLeftRule(getPivotRange(), false);
		r.setData(getBold());
		add(r);
	}
	
	private void addDataArea() {
		Format f = getRightAligned();
		Rule r = Rule.createPivotRangeRule(getPivotRange());
		r.setData(f);
		// The pair noHeader true, noData false recurs in addColumnGrandTotalData,
		// addOddRowSubtotalData, addColumnSubtotalData and addRowHiddenDetailData; here it applies
		// to the whole pivot range with right alignment.
		r.setNoHeader(true);
		r.setNoData(false);
		add(r);
	}
	
	private void addRowFieldTitles() {
		Format f = makeBold();
		setTopBorder(f, AbstractAutoFormat.EBorderStyle.thin, EBorderColor.black);
		// Differs from addColumnFieldTitles in the first positional argument (1 here, 2 there) and
		// in its borders: only a thin black top border is set here.
		Rule r = Rule.createPositionalFieldTitleRule(getPivotRange(), (short) 1, 31);
		r.setData(f);
		add(r);
	}
	
	private void addColumnFieldTitles() {
		Format f = makeBold();
		// Top and left borders are set explicitly to none rather than left as makeBold produced
		// them.
		setTopBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		setLeftBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		Rule r = Rule.createPositionalFieldTitleRule(getPivotRange(), (short) 2, 31);
		r.setData(f);
		add(r);
	}

	private void addRowGrandTotal() {
		Format f = makeBlueOnGray(EFontSize.normal, EHorzAlign.none);
		setLeftBorder(f, AbstractAutoFormat.EBorderStyle.thin, EBorderColor.black);
		setRightBorder(f, AbstractAutoFormat.EBorderStyle.thin, EBorderColor.black);
		setVerticalInsideBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		setBottomBorder(f, AbstractAutoFormat.EBorderStyle.thick, EBorderColor.black);
		setTopBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		// The only rule in this class with setRowGrandTotal(true); it gets thin side borders, a
		// thick bottom border, and top and inside vertical borders set to none.
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(false);
		r.setRowGrandTotal(true);
		r.setData(f);
		add(r);
	}
	
	private void addColumnGrandTotal() {
		Format f = makeBold(EFontSize.none, EHorzAlign.right);
		setRightBorder(f, AbstractAutoFormat.EBorderStyle.thin, EBorderColor.black);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		// addColumnGrandTotal, addColumnGrandTotalTitle and addColumnGrandTotalData all set
		// columnGrandTotal and differ only in the createDataItemsRule flags, the noData/noHeader
		// flags and their formats.
		r.setColumnGrandTotal(true);
		r.setData(f);
		add(r);
	}

	private void addColumnGrandTotalTitle() {
		Format f = makeDarkBlueOnGray(EFontSize.normal, EHorzAlign.right);
		Rule r = Rule.createDataItemsRule(getPivotRange(), true, true);
		r.setNoData(true);
		r.setColumnGrandTotal(true);
		r.setData(f);
		// Every rule in this class created with a true first flag also sets both partial-row
		// values to 0; the rules created with false set neither.
		r.setPartialRow1(0);
		r.setPartialRow2(0);
		add(r);
	}
	
	private void addColumnGrandTotalData() {
		Format f = makePlain(EFontSize.normal, EHorzAlign.right);
		setLeftBorder(f, AbstractAutoFormat.EBorderStyle.thin, EBorderColor.black);
		setRightBorder(f, AbstractAutoFormat.EBorderStyle.thin, EBorderColor.black);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, true);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setColumnGrandTotal(true);
		r.setData(f);
		add(r);
	}

	private void addOnly1ColumnHeader() {
		Format f = makeDarkBlueOnGray(EFontSize.normal, EHorzAlign.right);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(f);
		// Same filter as addFirstColumnHeader except the second argument (16 here, 17 there), with
		// right alignment instead of none.
		r.addFilter(new PositionalFilter((short) 2, 16, 31, 1));
		add(r);
	}

	private void addFirstColumnHeader() {
		Format f = makeDarkBlueOnGray(EFontSize.normal, EHorzAlign.none);
		setVerticalInsideBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.automatic);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(f);
		r.addFilter(new PositionalFilter((short) 2, 17, 31, 1));
		add(r);
	}
	
	private void addFirstColumnSubtotal() {
		Format f = makeDarkBlueOnGray(EFontSize.normal, EHorzAlign.none);
		Rule r = Rule.createDataItemsRule(getPivotRange(), true, true);
		r.setNoData(true);
		r.setData(f);
		r.setPartialRow1(0);
		r.setPartialRow2(0);
		// Shares the first three filter arguments with addFirstColumnHeader but uses a different
		// last argument and is created with both flags true.
		r.addFilter(new PositionalFilter((short) 2, 17, 31,
				8190));		// all but first field
		add(r);
	}

	private void addEmptyColumnHeader() {
		Format f = makeBold();
		setTopBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		setLeftBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		setVerticalInsideBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		setRightBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		// All four outer and inside borders are set to none explicitly on this blank-header rule.
		Rule r = Rule.createBlankColumnHeaderRule(getPivotRange(), false);
		r.setNoData(true);
		r.setData(f);
		add(r);
	}
	
	private void addOddEvenColumnHeader() {
		Format f = getBold();
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(f);
		// addColumnData uses the same first three filter arguments (2, 6, 31) but a last argument
		// of 1 instead of 8191.
		r.addFilter(new PositionalFilter((short) 2, 6, 31, 
				8191));
		add(r);
	}
	
	private void addLastColumnHeader() {
		Format f = makeBold(EFontSize.normal, EHorzAlign.right);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(f);
		// Same second and third filter arguments as addLastRowHeader; that rule passes 1 as its
		// first and last arguments.
		r.addFilter(new PositionalFilter((short) 2, 24, 31, 8191));
		add(r);
	}
	
	private void addFirstRowHeaderTitle() {
		Format f = makeBlueOnGray(EFontSize.big, EHorzAlign.none);
		setBottomBorder(f, AbstractAutoFormat.EBorderStyle.thick, EBorderColor.black);
		Rule r = Rule.createDataItemsRule(getPivotRange(), true, false);
		r.setNoData(true);
		r.setData(f);
		r.setPartialRow1(0);
		r.setPartialRow2(0);
		r.addFilter(new PositionalFilter((short) 1, 17, 31, 1));
		add(r);
	}

	private void addOddRowHeader() {
		Rule r = Rule.createDataItemsRule(getPivotRange(), true, false);
		r.setNoData(true);
		r.setData(getBold());
		r.setPartialRow1(0);
		r.setPartialRow2(0);
		// addEvenRowHeader is identical except for the filter's second argument (4 instead of 2)
		// and a plain format instead of bold.
		r.addFilter(new PositionalFilter((short) 1, 2, 31, 1));
		add(r);
	}
	
	private void addEvenRowHeader() {
		Rule r = Rule.createDataItemsRule(getPivotRange(), true, false);
		r.setNoData(true);
		r.setData(getPlain());
		r.setPartialRow1(0);
		r.setPartialRow2(0);
		r.addFilter(new PositionalFilter((short) 1, 4, 31, 1));
		add(r);
	}
	
	private void addLastRowHeader() {
		Format f = makePlain(EFontSize.normal, EHorzAlign.right);
		setLeftBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(f);
		r.addFilter(new PositionalFilter((short) 1, 24, 31, 1));
		add(r);
	}

	private void addFirstRowSubtotalHeader() {
		Format f = makeWhiteOnBlue(EHorzAlign.none);
		setVerticalInsideBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		setBottomBorder(f, AbstractAutoFormat.EBorderStyle.thick, EBorderColor.black);
		setTopBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(false);
		// Both noData and noHeader are false here, unlike the title/data pairs further down, which
		// each set exactly one of them to true.
		r.setNoHeader(false);
		r.setData(f);
		// Uses the same white-on-blue format and borders as addRowHiddenDetailTitle and
		// addRowHiddenDetailData; the filters differ only in the last argument (8190 here, 8192
		// there).
		r.addFilter(new PositionalFilter((short) 1, 17, 31, 
				8190));
		add(r);
	}
	
	private void addBlankLine() {
		Format f = makePlain();
		setRightBorder(f, AbstractAutoFormat.EBorderStyle.thin, EBorderColor.black);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, true);
		r.setNoData(false);
		r.setNoHeader(false);
		r.setData(f);
		// The last argument 16384 appears in no other filter here; this rule is added second,
		// straight after the whole-range data rule.
		r.addFilter(new PositionalFilter((short) 1, 17, 31, 16384));
		add(r);
	}

	private void addOddRowSubtotalHeader() {
		Format f = makeBoldOnGray(EHorzAlign.none);
		setVerticalInsideBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.automatic);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setNoHeader(false);
		r.setData(f);
		// Pairs with addOddRowSubtotalData: same filter and base format, but this one takes the
		// header side (noData true) and also sets inside vertical borders to none.
		r.addFilter(new PositionalFilter((short) 1, 2, 31, 
				8190));		// all but 1st field
		add(r);
	}

	private void addOddRowSubtotalData() {
		Format f = makeBoldOnGray(EHorzAlign.none);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(f);
		r.addFilter(new PositionalFilter((short) 1, 2, 31, 
				8190));		// all but 1st field
		add(r);
	}

	private void addColumnData() {
		Format f = makePlain();
		setRightBorder(f, AbstractAutoFormat.EBorderStyle.thin, EBorderColor.black);
		setLeftBorder(f, AbstractAutoFormat.EBorderStyle.thin, EBorderColor.black);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, true);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(f);
		r.addFilter(new PositionalFilter((short) 2, 6, 31, 
				1));
	    add(r);
	}

	private void addColumnSubtotalData() {
		// Alignment here is EHorzAlign.normal, while the other rules use none or right.
		Format f = makePlain(EFontSize.normal, EHorzAlign.normal);
		setLeftBorder(f, AbstractAutoFormat.EBorderStyle.thin, EBorderColor.black);
		Rule r = Rule.createDataItemsRule(getPivotRange(), true, true);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(f);
		r.setPartialRow1(0);
		r.setPartialRow2(0);
		// The only filter in this class with 31 as its second argument.
		r.addFilter(new PositionalFilter((short) 2, 31, 31,
				8190));		// all but 1st field
		add(r);
	}

	private void addRowHiddenDetailTitle() {
		Format f = makeWhiteOnBlue(EHorzAlign.none);
		setVerticalInsideBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		setBottomBorder(f, AbstractAutoFormat.EBorderStyle.thick, EBorderColor.black);
		setTopBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setNoHeader(false);
		r.setData(f);
		// Pairs with addRowHiddenDetailData: same format, borders and filter, split between noData
		// true here and noHeader true there.
		r.addFilter(new PositionalFilter((short) 1, 17, 31, 8192));
		add(r);
	}

	private void addRowHiddenDetailData() {
		Format f = makeWhiteOnBlue(EHorzAlign.none);
		setVerticalInsideBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		setBottomBorder(f, AbstractAutoFormat.EBorderStyle.thick, EBorderColor.black);
		setTopBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.black);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(f);
		r.addFilter(new PositionalFilter((short) 1, 17, 31, 8192));
		add(r);
	}

	private void addRowHiddenDetailNotFirstTitle() {
		Format f = makeBoldOnGray(EHorzAlign.none);
		setVerticalInsideBorder(f, AbstractAutoFormat.EBorderStyle.none, EBorderColor.automatic);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setNoHeader(false);
		r.setData(f);
		// Pairs with addRowHiddenDetailNotFirstData with the same filter; only this header-side
		// rule also clears inside vertical borders, as addOddRowSubtotalHeader does.
		r.addFilter(new PositionalFilter((short) 1, 2, 31, 8192));
		add(r);
	}

	private void addRowHiddenDetailNotFirstData() {
		Format f = makeBoldOnGray(EHorzAlign.none);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(f);
		// The filter differs from addRowHiddenDetailData only in its second argument (2 instead of
		// 17), and the format is bold on gray instead of white on blue.
		r.addFilter(new PositionalFilter((short) 1, 2, 31, 8192));
		add(r);
	}
}
