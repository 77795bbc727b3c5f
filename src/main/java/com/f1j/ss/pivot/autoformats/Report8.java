/*
 * Builds one pivot table auto-format as an ordered list of formatting rules over the pivot range.
 * The constructor passes its settings to the base class and then calls private helpers in a fixed
 * order, and each helper adds exactly one Rule through add(). Most helpers follow one pattern:
 * create a rule over getPivotRange(), use setNoData and setNoHeader to pick header cells or data
 * cells, attach a Format from the inherited factories, and sometimes narrow the rule with a
 * PositionalFilter. Many helpers come in header and data pairs that share the same filter
 * arguments, so the two halves of a region are selected the same way.
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * Holds no fields of its own, so every rule reads the pivot range and format factories from
 * AbstractAutoFormat.
 */
public class Report8 extends AbstractAutoFormat
{
	public Report8(AutoFormat pAutoFormat)
	{
		// The base class gets the wrapped AutoFormat, two flags and EBlankLines.firstRow before
		// any rule is built, because each helper reads getPivotRange() from it.
		super(pAutoFormat, true, false, AbstractAutoFormat.EBlankLines.firstRow);

		// The rules are registered in exactly the order of these calls, so moving a call changes
		// where its rule sits in the list.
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
		addEmptyColumnHeader();
		addRowGrandTotalHeader();
		addRowGrandTotalData();

		// The row rules below are grouped into headers first and then data, and each header rule
		// has a data twin further down that uses the same filter arguments.
		addLastColumnHeaders();
		addRowFieldDefaults();
		addRowFieldDefaultsIndented();

		addFirstRowHeaderTitle();

		addOddRowHeaders();
		addEvenRowHeaders();
		addLastRowHeaders();

		addOddRowData();
		addEvenRowData();
		addLastRowData();

		addFirstRowSubtotalHeaders();
		addOddRowSubtotalHeaders();
		addEvenRowSubtotalHeaders();

		addFirstRowSubtotalData();
		addOddRowSubtotalData();
		addEvenRowSubtotalData();

		// The empty-area data rule is added last of all, after its header counterpart, which is
		// added near the top of the list.
		addEmptyColumnData();
	}

	/**
	 * Shared by the field titles, column headers, top-left rule and column grand total, so
	 * changing it restyles every one of them; only the alignment differs between callers.
	 */
	private Format makeWhiteOnDarkGray(AbstractAutoFormat.EHorzAlign halign)
	{
		return makeBold(AbstractAutoFormat.EFontSize.normal, AbstractAutoFormat.EFontColor.white,
										AbstractAutoFormat.EBackgroundColor.darkGray, halign);
	}

	private void addTopLeftRule()
	{
		Rule r = Rule.createTopLeftRule(getPivotRange(), false);
		r.setData(makeWhiteOnDarkGray(AbstractAutoFormat.EHorzAlign.none));
		add(r);
	}

	/**
	 * Rule for data cells of the whole pivot range (noData false, noHeader true), right-aligned.
	 */
	private void addDataAreaDefault()
	{
		Rule r = Rule.createPivotRangeRule(getPivotRange());
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(getRightAligned());
		add(r);
	}

	private void addRowFieldTitles()
	{
		// Differs from addColumnFieldTitles only in the first positional argument, (short)1 here
		// and (short)2 there.
		Rule r = Rule.createPositionalFieldTitleRule(getPivotRange(), (short)1, 31);
		r.setData(makeWhiteOnDarkGray(AbstractAutoFormat.EHorzAlign.none));
		add(r);
	}

	private void addColumnFieldTitles()
	{
		Rule r = Rule.createPositionalFieldTitleRule(getPivotRange(), (short)2, 31);
		r.setData(makeWhiteOnDarkGray(AbstractAutoFormat.EHorzAlign.none));
		add(r);
	}

	private void addBlankColumnHeader()
	{
		Rule r = Rule.createBlankColumnHeaderRule(getPivotRange(), false);
		r.setData(makeWhiteOnDarkGray(AbstractAutoFormat.EHorzAlign.none));
		add(r);
	}

	/**
	 * Header half of the empty area selected by createEmptyAreaRule(range, 2); setNoData(true)
	 * picks its header cells and styles them right-aligned white on dark gray.
	 */
	private void addEmptyColumnHeader()
	{
		Format xfFormat = makeWhiteOnDarkGray(AbstractAutoFormat.EHorzAlign.right);

		Rule r = Rule.createEmptyAreaRule(getPivotRange(), (short)2);
		r.setNoData(true);
		r.setData(xfFormat);

		add(r);
	}

	private void addEmptyColumnData()
	{
		// A null font size goes to makePlain here, so this plain format keeps normal alignment and
		// sets no size; addColumnGrandTotalData and addColumnSubtotalData build the same format.
		Format xfFormat = makePlain(null, AbstractAutoFormat.EHorzAlign.normal);

		Rule r = Rule.createEmptyAreaRule(getPivotRange(), (short)2);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(xfFormat);

		add(r);
	}

	/**
	 * Builds a dotted-top, thin-bottom bold format identical to the one in addRowGrandTotalData,
	 * so the header and data cells of the row grand total share borders.
	 */
	private void addRowGrandTotalHeader()
	{
		Format xfFormat = makeBold(AbstractAutoFormat.EFontSize.normal, AbstractAutoFormat.EHorzAlign.left);

		setTopBorder(xfFormat, AbstractAutoFormat.EBorderStyle.dotted, AbstractAutoFormat.EBorderColor.black);
		setBottomBorder(xfFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);

		// The third argument is true here, while the column rules pass false;
		// setRowGrandTotal(true) then limits the rule to the row grand total.
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, true);
		r.setNoData(true);
		r.setRowGrandTotal(true);
		r.setData(xfFormat);

		add(r);
	}

	private void addRowGrandTotalData()
	{
		Format xfFormat = makeBold(AbstractAutoFormat.EFontSize.normal, AbstractAutoFormat.EHorzAlign.left);

		setTopBorder(xfFormat, AbstractAutoFormat.EBorderStyle.dotted, AbstractAutoFormat.EBorderColor.black);
		setBottomBorder(xfFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);

		// Same rule as the header version except for setNoHeader(true) and setNoData(false), which
		// move it onto the data cells.
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, true);
		r.setNoHeader(true);
		r.setNoData(false);
		r.setRowGrandTotal(true);
		r.setData(xfFormat);

		add(r);
	}

	/**
	 * Header half of the column grand total; addColumnGrandTotalData covers the data half with a
	 * plain format.
	 */
	private void addColumnGrandTotal()
	{
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setColumnGrandTotal(true);
		r.setData(makeWhiteOnDarkGray(AbstractAutoFormat.EHorzAlign.none));

		add(r);
	}

	private void addColumnGrandTotalData()
	{
		Format xfFormat = makePlain(null, AbstractAutoFormat.EHorzAlign.normal);

		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setColumnGrandTotal(true);
		r.setData(xfFormat);

		add(r);
	}

	private void addColumnHeaders()
	{
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(makeWhiteOnDarkGray(AbstractAutoFormat.EHorzAlign.none));
		// Selects the column header cells by position; addColumnSubtotalData passes the same first
		// three arguments but a last argument of 0x1FFE instead of 0x1FFF.
		r.addFilter(new PositionalFilter((short)2, 31, 31, 0x1FFF));
		add(r);
	}

	private void addColumnData()
	{
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(getRightAligned());
		// Uses the same filter as addLastColumnHeaders, pairing right-aligned data cells with the
		// right-aligned header style added there.
		r.addFilter(new PositionalFilter((short)2, 24, 31, 1));
		add(r);
	}

	private void addColumnSubtotalData()
	{
		Format xfFormat = makePlain(null, AbstractAutoFormat.EHorzAlign.normal);

		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(xfFormat);
		r.addFilter(new PositionalFilter((short)2, 31, 31, 0x1FFE));

		add(r);
	}

	private void addLastColumnHeaders()
	{
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(makeWhiteOnDarkGray(AbstractAutoFormat.EHorzAlign.right));
		r.addFilter(new PositionalFilter((short)2, 24, 31, 0x0001));
		add(r);
	}

	/**
	 * Both this rule and the indented variant use filter mask 0x5FFF and left alignment, so they
	 * differ only in setIndentedHeading.
	 */
	private void addRowFieldDefaults()
	{
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(getLeftAligned());
		r.addFilter(new PositionalFilter((short)1, 31, 31, 0x5FFF));
		add(r);
	}

	private void addRowFieldDefaultsIndented()
	{
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setIndentedHeading(true);
		r.setNoData(true);
		r.setData(getLeftAligned());
		r.addFilter(new PositionalFilter((short)1, 31, 31, 0x5FFF));
		add(r);
	}

	/**
	 * White on blue-gray bold header, the same format built by addFirstRowSubtotalHeaders.
	 */
	private void addFirstRowHeaderTitle()
	{
		Format xfFormat = makeBold(AbstractAutoFormat.EFontSize.normal, AbstractAutoFormat.EFontColor.white,
								AbstractAutoFormat.EBackgroundColor.blueGray, AbstractAutoFormat.EHorzAlign.left);

		// Unlike the other row rules, this passes true for both flags and sets both partial column
		// values to 0, in addition to the indented-heading flag.
		Rule r = Rule.createDataItemsRule(getPivotRange(), true, true);
		r.setNoData(true);
		r.setData(xfFormat);
		r.setIndentedHeading(true);
		r.setPartialCol1(0);
		r.setPartialCol2(0);
		r.addFilter(new PositionalFilter((short)1, 17, 31, 0x0001));
		add(r);
	}

	/**
	 * Reuses getBold() rather than a new format; addOddRowData applies the same format and filter
	 * to the matching data cells.
	 */
	private void addOddRowHeaders()
	{
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(getBold());
		r.setIndentedHeading(true);
		r.addFilter(new PositionalFilter((short)1, 2, 31, 0x0001));
		add(r);
	}

	/**
	 * The header, data and subtotal rules built with filter value 4 all use a gray bold font on an
	 * automatic background.
	 */
	private void addEvenRowHeaders()
	{
		Format xfFormat = makeBold(AbstractAutoFormat.EFontSize.normal, AbstractAutoFormat.EFontColor.gray,
								AbstractAutoFormat.EBackgroundColor.automatic, AbstractAutoFormat.EHorzAlign.left);

		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(xfFormat);
		r.setIndentedHeading(true);
		r.addFilter(new PositionalFilter((short)1, 4, 31, 0x0001));

		add(r);
	}

	/**
	 * Unlike the rows above, the last-row header is plain gray and has no indented-heading flag;
	 * addLastRowData mirrors it with alignment none.
	 */
	private void addLastRowHeaders()
	{
		Format xfFormat = makePlain(AbstractAutoFormat.EFontSize.normal, AbstractAutoFormat.EFontColor.gray,
								AbstractAutoFormat.EBackgroundColor.automatic, AbstractAutoFormat.EHorzAlign.left);

		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(xfFormat);
		r.addFilter(new PositionalFilter((short)1, 24, 31, 0x0001));

		add(r);
	}

	private void addLastRowData()
	{
		Format xfFormat = makePlain(AbstractAutoFormat.EFontSize.normal, AbstractAutoFormat.EFontColor.gray,
								AbstractAutoFormat.EBackgroundColor.automatic, AbstractAutoFormat.EHorzAlign.none);

		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(xfFormat);
		r.addFilter(new PositionalFilter((short)1, 24, 31, 0x0001));

		add(r);
	}

	private void addOddRowData()
	{
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(getBold());
		r.setIndentedHeading(true);
		r.addFilter(new PositionalFilter((short)1, 2, 31, 0x0001));
		add(r);
	}

	private void addEvenRowData()
	{
		Format xfFormat = makeBold(AbstractAutoFormat.EFontSize.normal, AbstractAutoFormat.EFontColor.gray,
								AbstractAutoFormat.EBackgroundColor.automatic, AbstractAutoFormat.EHorzAlign.none);

		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(xfFormat);
		r.setIndentedHeading(true);
		r.addFilter(new PositionalFilter((short)1, 4, 31, 0x0001));

		add(r);
	}

	/**
	 * The three row-subtotal header rules share mask 0x1FFE and differ in their second filter
	 * argument, 17, 2 or 4, each matched by a data rule with the same value.
	 */
	private void addFirstRowSubtotalHeaders()
	{
		Format xfFormat = makeBold(AbstractAutoFormat.EFontSize.normal, AbstractAutoFormat.EFontColor.white,
								AbstractAutoFormat.EBackgroundColor.blueGray, AbstractAutoFormat.EHorzAlign.left);
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(xfFormat);
		r.addFilter(new PositionalFilter((short)1, 17, 31, 0x1FFE));
		add(r);
	}

	/**
	 * Thin black top and bottom borders are set on the format before it is attached, so they apply
	 * to these header cells; addOddRowSubtotalData sets the same borders.
	 */
	private void addOddRowSubtotalHeaders()
	{
		Format xfFormat = makeBold(AbstractAutoFormat.EFontSize.normal, AbstractAutoFormat.EHorzAlign.left);

		setTopBorder(xfFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
		setBottomBorder(xfFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);

		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(xfFormat);
		r.addFilter(new PositionalFilter((short)1, 2, 31, 0x1FFE));

		add(r);
	}

	private void addEvenRowSubtotalHeaders()
	{
		Format xfFormat = makeBold(AbstractAutoFormat.EFontSize.normal, AbstractAutoFormat.EFontColor.gray,
								AbstractAutoFormat.EBackgroundColor.automatic, AbstractAutoFormat.EHorzAlign.left);

		setTopBorder(xfFormat, AbstractAutoFormat.EBorderStyle.dashed, AbstractAutoFormat.EBorderColor.black);
		setBottomBorder(xfFormat, AbstractAutoFormat.EBorderStyle.dashed, AbstractAutoFormat.EBorderColor.black);

		// Passes true as the third argument, as the row grand total rules do, while the odd and
		// first subtotal rules pass false.
		Rule r = Rule.createDataItemsRule(getPivotRange(), false, true);
		r.setNoData(true);
		r.setData(xfFormat);
		r.addFilter(new PositionalFilter((short)1, 4, 31, 0x1FFE));

		add(r);
	}

	private void addFirstRowSubtotalData()
	{
		Format xfFormat = makeBold(AbstractAutoFormat.EFontSize.normal, AbstractAutoFormat.EFontColor.white,
								AbstractAutoFormat.EBackgroundColor.blueGray, AbstractAutoFormat.EHorzAlign.none);

		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(xfFormat);
		r.addFilter(new PositionalFilter((short)1, 17, 31, 0x1FFE));

		add(r);
	}

	/**
	 * Starts from the no-argument makeBold() and adds thin black top and bottom borders, matching
	 * the odd subtotal header style.
	 */
	private void addOddRowSubtotalData()
	{
		Format xfFormat = makeBold();

		setTopBorder(xfFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);
		setBottomBorder(xfFormat, AbstractAutoFormat.EBorderStyle.thin, AbstractAutoFormat.EBorderColor.black);

		Rule r = Rule.createDataItemsRule(getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(xfFormat);
		r.addFilter(new PositionalFilter((short)1, 2, 31, 0x1FFE));

		add(r);
	}

	/**
	 * Matches addEvenRowSubtotalHeaders in font, dashed borders, third argument and filter, but
	 * marks data cells (noHeader true, noData false).
	 */
	private void addEvenRowSubtotalData()
	{
		Format xfFormat = makeBold(AbstractAutoFormat.EFontSize.normal, AbstractAutoFormat.EFontColor.gray,
								AbstractAutoFormat.EBackgroundColor.automatic, AbstractAutoFormat.EHorzAlign.left);

		setTopBorder(xfFormat, AbstractAutoFormat.EBorderStyle.dashed, AbstractAutoFormat.EBorderColor.black);
		setBottomBorder(xfFormat, AbstractAutoFormat.EBorderStyle.dashed, AbstractAutoFormat.EBorderColor.black);

		Rule r = Rule.createDataItemsRule(getPivotRange(), false, true);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(xfFormat);
		r.addFilter(new PositionalFilter((short)1, 4, 31, 0x1FFE));

		add(r);
	}
}
