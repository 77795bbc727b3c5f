/*
 * Builds one pivot-table auto format as a sequence of formatting rules, all tied to the pivot
 * range of the AutoFormat passed to the constructor. Each private helper follows the same steps.
 * It creates a Format with makePlain or makeBold and adjusts its border edges. It then creates a
 * Rule from a Rule factory bound to getPivotRange(), attaches the format with setData and
 * registers it with add. Helpers run only from the constructor, so the constructor's call order
 * fixes the order in which rules reach the inherited list. Most helpers come in header and data
 * pairs: header rules set setNoData(true), and data rules set setNoData(false) with
 * setNoHeader(true).
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * Holds no fields of its own; every rule it contributes is added to the base class during
 * construction.
 */
public class Table6 extends AbstractAutoFormat
{
	/**
	 * Passes EBlankLines.none to the base constructor, then adds every rule in a fixed sequence.
	 * Moving a call moves its rule within the list. The field title rule and the row grand total
	 * data rule are added last, even though their helpers are defined beside related ones.
	 */
	public Table6(AutoFormat autoFormat)
	{
		super(autoFormat, EBlankLines.none);

		// Added first, so its thin gray top and left edges are already in the list before any
		// area-specific rule.
		addPivotRangeRule();

		addRowFieldTitles();
		addRowGrandTotal();
		addColumnGrandTotal();
		addColumnGrandTotalTitle();
		addColumnGrandTotalData();
		
		// Row-side subtotal trio: header, title and data all share PositionalFilter((short)1, 17,
		// 31, 8190).
		addFirstRowSubtotalHeader();
		addFirstRowSubtotalTitle();
		addFirstRowSubtotalData();

		// Column header and data rules. The header's filter uses 1 as its second argument and the
		// data's uses 17.
		addEmptyColumnArea();
		addColumnHeader();
		addFirstColumnHeader();
		addFirstColumnData();
		
		// Column subtotal header filters with 30 while its data rule filters with 31, both with 31
		// and 8190 after.
		addColumnSubtotal();
		addColumnSubtotalData();
		
		// Two subtotal title rules, then their data rule. The first uses factory flags true,true
		// with filter 31, 31, 8190, and the second uses true,false with 16, 31, 8191.
		addFirstColumnSubtotal();
		addFirstColumnSubtotal2();
		addFirstColumnSubtotalData();

		addLastColumnHeader();
		addLastColumnData();
		
		// The Only1 header and data rules share filter ((short)2, 16, 31, 1). The subtotal rule
		// keeps 16 and 31 but uses 8190.
		addEmptyColumnHeader();
		addOnly1ColumnHeader();
		addOnly1ColumnData();
		addOnly1ColumnSubtotal();
		
		addFieldTitleRule();
		addRowGrandTotalData();
	}

    /**
     * Plain text for the whole range with thin gray top and left edges; right and bottom edges
     * stay as makePlain leaves them.
     */
    private void addPivotRangeRule()
	{
		Format PivotRangeFormat = makePlain();
		setTopBorder(PivotRangeFormat, EBorderStyle.thin, EBorderColor.gray);
		setLeftBorder(PivotRangeFormat, EBorderStyle.thin, EBorderColor.gray);
		
		Rule PivotRangeRule = Rule.createPivotRangeRule(getPivotRange());
		PivotRangeRule.setData(PivotRangeFormat);

		add(PivotRangeRule);
	}

	/**
	 * Bold, normal-size black text on dark yellow with the left and right borders set to none. It
	 * uses the positional field title factory with (short)2 and 31.
	 */
	private void addFieldTitleRule()
	{
		Format FieldTitleFormat = makeBold(EFontSize.normal, EFontColor.black, EBackgroundColor.darkYellow, EHorzAlign.normal);
		setLeftBorder(FieldTitleFormat, EBorderStyle.none, EBorderColor.black);
		setRightBorder(FieldTitleFormat, EBorderStyle.none, EBorderColor.black);

		Rule FieldTitleRule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short)2, 31);
		FieldTitleRule.setData(FieldTitleFormat);

		add(FieldTitleRule);
	}
	
	/**
	 * Row-side counterpart of addFieldTitleRule. It uses the same factory and 31, but with
	 * (short)1 and a plain format whose right and top edges are set to none.
	 */
	private void addRowFieldTitles()
	{
		Format rowFieldTitlesFormat = makePlain();
		setRightBorder(rowFieldTitlesFormat, EBorderStyle.none, EBorderColor.black);
		setTopBorder(rowFieldTitlesFormat, EBorderStyle.none, EBorderColor.black);

		Rule rowFieldTitleRule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short)1, 31);
		rowFieldTitleRule.setData(rowFieldTitlesFormat);

		add(rowFieldTitleRule);		
	}

	private void addColumnFieldTitles()
	{
		Format columnFieldTitlesFormat = makeBold(EFontSize.none, EFontColor.automatic, EBackgroundColor.darkYellow, EHorzAlign.none);
		setLeftBorder(columnFieldTitlesFormat, EBorderStyle.none, EBorderColor.black);

		Rule columnFieldTitleRule = Rule.createPositionalFieldTitleRule(getPivotRange(), (short)2, 31);
		columnFieldTitleRule.setData(columnFieldTitlesFormat);

		add(columnFieldTitleRule);
	}
	
	/**
	 * Header half of the row grand total. Its format is identical to the one built in
	 * addRowGrandTotalData: big bold text, a thick dark red top and a thin dark red bottom. Only
	 * this half calls setNoHeader, passing false.
	 */
	private void addRowGrandTotal()
	{
		Format rowGrandTotalFormat = makeBold(EFontSize.big, EFontColor.automatic, EBackgroundColor.automatic, EHorzAlign.none);
		setTopBorder(rowGrandTotalFormat, EBorderStyle.thick, EBorderColor.darkRed);
		setBottomBorder(rowGrandTotalFormat, EBorderStyle.thin, EBorderColor.darkRed);

		Rule rowGrandTotalRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rowGrandTotalRule.setNoData(true);
		rowGrandTotalRule.setNoHeader(false);
		rowGrandTotalRule.setRowGrandTotal(true);
		rowGrandTotalRule.setData(rowGrandTotalFormat);

		add (rowGrandTotalRule);
	}

	/**
	 * Data half of the row grand total. It sets setNoData(false) and never calls setNoHeader, so
	 * that flag keeps whatever createDataItemsRule(range, false, false) gives it.
	 */
	private void addRowGrandTotalData()
	{
		Format rowGrandTotalDataFormat = makeBold(EFontSize.big, EFontColor.automatic, EBackgroundColor.automatic, EHorzAlign.none);
		setTopBorder(rowGrandTotalDataFormat, EBorderStyle.thick, EBorderColor.darkRed);
		setBottomBorder(rowGrandTotalDataFormat, EBorderStyle.thin, EBorderColor.darkRed);

		Rule rowGrandTotalDataRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		rowGrandTotalDataRule.setNoData(false);
		rowGrandTotalDataRule.setRowGrandTotal(true);
		rowGrandTotalDataRule.setData(rowGrandTotalDataFormat);

		add (rowGrandTotalDataRule);
	}
	
	/**
	 * Header half of the column grand total: centred, normal-size plain text framed left and right
	 * in thin dark red. addColumnGrandTotalData repeats these borders but uses font size none
	 * instead of normal.
	 */
	private void addColumnGrandTotal()
	{
		Format columnGrandTotalFormat = makePlain(EFontSize.normal, EHorzAlign.center);
		setLeftBorder(columnGrandTotalFormat, EBorderStyle.thin, EBorderColor.darkRed);
		setRightBorder(columnGrandTotalFormat, EBorderStyle.thin, EBorderColor.darkRed);

		Rule columnGrandTotalRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		columnGrandTotalRule.setNoData(true);
		columnGrandTotalRule.setColumnGrandTotal(true);
		columnGrandTotalRule.setData(columnGrandTotalFormat);

		add (columnGrandTotalRule);
	}
	
	/**
	 * Title variant of the column grand total. It uses factory flags true,true and zeroes both
	 * partial-row values. Its filter, ((short)2, 31, 31, 8190), is the same one
	 * addFirstColumnSubtotal uses.
	 */
	private void addColumnGrandTotalTitle()
	{
		Format columnGrandTotalTitleFormat = makeBold(EFontSize.normal, EFontColor.darkYellow, EBackgroundColor.oliveGreen, EHorzAlign.center);
		setTopBorder(columnGrandTotalTitleFormat, EBorderStyle.none, EBorderColor.black);

		Rule columnGrandTotalTitleRule = Rule.createDataItemsRule(getPivotRange(), true, true);
		columnGrandTotalTitleRule.setData(columnGrandTotalTitleFormat);
		columnGrandTotalTitleRule.setNoData(true);
		columnGrandTotalTitleRule.setColumnGrandTotal(true);
		columnGrandTotalTitleRule.setPartialRow1(0);
		columnGrandTotalTitleRule.setPartialRow2(0);
		columnGrandTotalTitleRule.addFilter(new PositionalFilter((short)2, 31, 31, 8190));

		add(columnGrandTotalTitleRule);
	}

	/**
	 * Data half of the column grand total. It keeps the thin dark red left and right edges so data
	 * cells line up with the header half.
	 */
	private void addColumnGrandTotalData()
	{
		Format columnGrandTotalDataFormat = makePlain(EFontSize.none, EHorzAlign.center);
		setLeftBorder(columnGrandTotalDataFormat, EBorderStyle.thin, EBorderColor.darkRed);
		setRightBorder(columnGrandTotalDataFormat, EBorderStyle.thin, EBorderColor.darkRed);

		Rule columnGrandTotalDataRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		columnGrandTotalDataRule.setNoData(false);
		columnGrandTotalDataRule.setNoHeader(true);
		columnGrandTotalDataRule.setColumnGrandTotal(true);
		columnGrandTotalDataRule.setData(columnGrandTotalDataFormat);

		add (columnGrandTotalDataRule);
	}

	/**
	 * Blank column header cells get bold text on dark yellow, with left, right and inside vertical
	 * borders all set to none.
	 */
	private void addEmptyColumnHeader()
	{
		Format emptyColumnHeaderFormat = makeBold(EFontSize.none, EFontColor.automatic, EBackgroundColor.darkYellow, EHorzAlign.none);
		setLeftBorder(emptyColumnHeaderFormat, EBorderStyle.none, EBorderColor.black);
		setRightBorder(emptyColumnHeaderFormat, EBorderStyle.none, EBorderColor.black);
		setVerticalInsideBorder(emptyColumnHeaderFormat, EBorderStyle.none, EBorderColor.black);
		
		Rule emptyColumnHeaderRule = Rule.createBlankColumnHeaderRule(getPivotRange(), false);
		emptyColumnHeaderRule.setNoData(true);
		emptyColumnHeaderRule.setData(emptyColumnHeaderFormat);
		
		add(emptyColumnHeaderRule);
	}
	
	/**
	 * Uses the same bold, centred dark-yellow-on-olive-green look as the column subtotal titles,
	 * plus a thin black left edge. createEmptyAreaRule takes (short)2, the same first value as the
	 * column-side filters.
	 */
	private void addEmptyColumnArea()
	{
		Format emptyColumnAreaFormat = makeBold(EFontSize.none, EFontColor.darkYellow, EBackgroundColor.oliveGreen, EHorzAlign.center);
		setLeftBorder(emptyColumnAreaFormat, EBorderStyle.thin, EBorderColor.black);

		Rule emptyColumnAreaRule = Rule.createEmptyAreaRule(getPivotRange(), (short)2);
		emptyColumnAreaRule.setNoData(true);
		emptyColumnAreaRule.setData(emptyColumnAreaFormat);

		add(emptyColumnAreaRule);
	}
	
	/**
	 * The header clears its top, left and inside vertical borders. The matching data rule clears
	 * only the inside vertical border.
	 */
	private void addOnly1ColumnHeader()
	{
		Format only1ColumnHeaderFormat = makeBold(EFontSize.none, EFontColor.darkYellow, EBackgroundColor.oliveGreen, EHorzAlign.center);
		setTopBorder(only1ColumnHeaderFormat, EBorderStyle.none, EBorderColor.black);
		setLeftBorder(only1ColumnHeaderFormat, EBorderStyle.none, EBorderColor.black);
		setVerticalInsideBorder(only1ColumnHeaderFormat, EBorderStyle.none, EBorderColor.black);

		Rule only1ColumnHeaderRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		only1ColumnHeaderRule.setNoData(true);
		only1ColumnHeaderRule.setData(only1ColumnHeaderFormat);
		only1ColumnHeaderRule.addFilter(new PositionalFilter((short)2, 16, 31, 1));

		add(only1ColumnHeaderRule);
	}

	/**
	 * Shares its filter exactly with addOnly1ColumnHeader. Only the setNoData and setNoHeader
	 * flags and the format differ.
	 */
	private void addOnly1ColumnData()
	{
		Format only1ColumnDataFormat = makePlain(EFontSize.none,EHorzAlign.center);
		setVerticalInsideBorder(only1ColumnDataFormat, EBorderStyle.none, EBorderColor.black);

		Rule only1ColumnDataRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		only1ColumnDataRule.setNoData(false);
		only1ColumnDataRule.setNoHeader(true);
		only1ColumnDataRule.setData(only1ColumnDataFormat);
		only1ColumnDataRule.addFilter(new PositionalFilter((short)2, 16, 31, 1));

		add(only1ColumnDataRule);
	}

	/**
	 * Uses factory flags true,false and zeroes both partial-row values, like
	 * addFirstColumnSubtotal2. Its filter is (16, 31, 8190) rather than (16, 31, 8191).
	 */
	private void addOnly1ColumnSubtotal()
	{
		Format only1ColumnSubtotalFormat = makeBold(EFontSize.normal, EFontColor.darkYellow, EBackgroundColor.oliveGreen, EHorzAlign.none);
		setLeftBorder(only1ColumnSubtotalFormat,EBorderStyle.none, EBorderColor.black);
		
		Rule only1ColumnSubtotalRule = Rule.createDataItemsRule(getPivotRange(), true, false);
		only1ColumnSubtotalRule.setNoData(true);
		only1ColumnSubtotalRule.setData(only1ColumnSubtotalFormat);
		only1ColumnSubtotalRule.setPartialRow1(0);
		only1ColumnSubtotalRule.setPartialRow2(0);
		only1ColumnSubtotalRule.addFilter(new PositionalFilter((short)2, 16, 31, 8190));

		add(only1ColumnSubtotalRule);
	}
	
	/**
	 * Normal-size bold text on olive green with no top border and a thin dark red left edge. Its
	 * filter's second argument is 1, while addFirstColumnData uses 17.
	 */
	private void addFirstColumnHeader()
	{
		Format firstColumnHeaderFormat = makeBold(EFontSize.normal, EFontColor.darkYellow, EBackgroundColor.oliveGreen, EHorzAlign.none);
		setTopBorder(firstColumnHeaderFormat, EBorderStyle.none, EBorderColor.black);
		setLeftBorder(firstColumnHeaderFormat, EBorderStyle.thin, EBorderColor.darkRed);

		Rule firstColumnHeaderRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		firstColumnHeaderRule.setNoData(true);
		firstColumnHeaderRule.setData(firstColumnHeaderFormat);
		firstColumnHeaderRule.addFilter(new PositionalFilter((short)2, 1, 31, 1));

		add(firstColumnHeaderRule);
	}

	/**
	 * Centred plain data with no border changes, filtered on ((short)2, 17, 31, 1).
	 */
	private void addFirstColumnData()
	{
		Format firstColumnDataFormat = makePlain(EFontSize.none, EHorzAlign.center);

		Rule firstColumnDataRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		firstColumnDataRule.setNoData(false);
		firstColumnDataRule.setNoHeader(true);
		firstColumnDataRule.setData(firstColumnDataFormat);
		firstColumnDataRule.addFilter(new PositionalFilter((short)2, 17, 31, 1));

		add(firstColumnDataRule);
	}

	/**
	 * Data rule for the first-column subtotals. Normal-size plain text with a thin black left
	 * edge, filtered on 17, 31, 8190.
	 */
	private void addFirstColumnSubtotalData()
	{
		Format firstColumnSubtotalDataFormat = makePlain(EFontSize.normal, EHorzAlign.normal);
		setLeftBorder(firstColumnSubtotalDataFormat, EBorderStyle.thin, EBorderColor.black);

		Rule firstColumnSubtotalDataRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		firstColumnSubtotalDataRule.setNoData(false);
		firstColumnSubtotalDataRule.setNoHeader(true);
		firstColumnSubtotalDataRule.setData(firstColumnSubtotalDataFormat);
		firstColumnSubtotalDataRule.addFilter(new PositionalFilter((short)2, 17, 31, 8190));

		add(firstColumnSubtotalDataRule);
	}
	
	/**
	 * Title rule with factory flags true,true. It calls setData before the flag setters, unlike
	 * the true,false variant.
	 */
	private void addFirstColumnSubtotal()
	{
		Format firstColumnSubtotalFormat = makeBold(EFontSize.normal, EFontColor.darkYellow, EBackgroundColor.oliveGreen, EHorzAlign.none);

		Rule firstColumnSubtotalRule = Rule.createDataItemsRule(getPivotRange(), true, true);
		firstColumnSubtotalRule.setData(firstColumnSubtotalFormat);
		firstColumnSubtotalRule.setNoData(true);
		firstColumnSubtotalRule.setPartialRow1(0);
		firstColumnSubtotalRule.setPartialRow2(0);
		firstColumnSubtotalRule.addFilter(new PositionalFilter((short)2, 31, 31, 8190));

		add(firstColumnSubtotalRule);
	}

	/**
	 * Second subtotal title rule. It has the same format as addFirstColumnSubtotal, but different
	 * factory flags and a filter ending in 8191 instead of 8190.
	 */
	private void addFirstColumnSubtotal2()
	{
		Format firstColumnSubtotalFormat = makeBold(EFontSize.normal, EFontColor.darkYellow, EBackgroundColor.oliveGreen, EHorzAlign.none);

		Rule firstColumnSubtotalRule = Rule.createDataItemsRule(getPivotRange(), true, false);
		firstColumnSubtotalRule.setNoData(true);
		firstColumnSubtotalRule.setData(firstColumnSubtotalFormat);
		firstColumnSubtotalRule.setPartialRow1(0);
		firstColumnSubtotalRule.setPartialRow2(0);
		firstColumnSubtotalRule.addFilter(new PositionalFilter((short)2, 16, 31, 8191));

		add(firstColumnSubtotalRule);
	}
	
	/**
	 * Plain header with no top border and a thin dark red left edge, filtered on 31, 31, 1.
	 */
	private void addColumnHeader()
	{
		Format columnHeaderFormat = makePlain();
		setTopBorder(columnHeaderFormat, EBorderStyle.none, EBorderColor.black);
		setLeftBorder(columnHeaderFormat, EBorderStyle.thin, EBorderColor.darkRed);

		Rule columnHeaderRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		columnHeaderRule.setNoData(true);
		columnHeaderRule.setData(columnHeaderFormat);
		columnHeaderRule.addFilter(new PositionalFilter((short)2, 31, 31, 1));

		add(columnHeaderRule);
	}
	
	/**
	 * Plain header with left and top borders set to none. Its second filter argument is 30, while
	 * addColumnSubtotalData uses 31.
	 */
	private void addColumnSubtotal()
	{
		Format columnSubtotalFormat = makePlain();
		setLeftBorder(columnSubtotalFormat, EBorderStyle.none, EBorderColor.black);
		setTopBorder(columnSubtotalFormat, EBorderStyle.none, EBorderColor.black);

		Rule columnSubtotalRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		columnSubtotalRule.setNoData(true);
		columnSubtotalRule.setData(columnSubtotalFormat);
		columnSubtotalRule.addFilter(new PositionalFilter((short)2, 30, 31, 8190));

		add(columnSubtotalRule);
	}

	/**
	 * Normal-size plain data. No border setters are called, so edges stay as makePlain leaves
	 * them.
	 */
	private void addColumnSubtotalData()
	{
		Format columnSubtotalDataFormat = makePlain(EFontSize.normal, EHorzAlign.normal);

		Rule columnSubtotalDataRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		columnSubtotalDataRule.setNoData(false);
		columnSubtotalDataRule.setNoHeader(true);
		columnSubtotalDataRule.setData(columnSubtotalDataFormat);
		columnSubtotalDataRule.addFilter(new PositionalFilter((short)2, 31, 31, 8190));

		add(columnSubtotalDataRule);
	}
	
	/**
	 * Last column header and data share filter ((short)2, 24, 31, 1). Only the header adds thin
	 * dark red left and inside vertical edges and clears the top.
	 */
	private void addLastColumnHeader()
	{
		Format lastColumnHeaderFormat = makePlain(EFontSize.none, EHorzAlign.center);
		setTopBorder(lastColumnHeaderFormat, EBorderStyle.none, EBorderColor.black);
		setLeftBorder(lastColumnHeaderFormat, EBorderStyle.thin, EBorderColor.darkRed);
		setVerticalInsideBorder(lastColumnHeaderFormat, EBorderStyle.thin, EBorderColor.darkRed);

		Rule lastColumnHeaderRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		lastColumnHeaderRule.setNoData(true);
		lastColumnHeaderRule.setData(lastColumnHeaderFormat);
		lastColumnHeaderRule.addFilter(new PositionalFilter((short)2, 24, 31, 1));

		add(lastColumnHeaderRule);
	}
	
	/**
	 * Centred plain data with no border changes. The pairing with addLastColumnHeader rests
	 * entirely on the identical filter.
	 */
	private void addLastColumnData()
	{
		Format lastColumnDataFormat = makePlain(EFontSize.none, EHorzAlign.center);

		Rule lastColumnDataRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		lastColumnDataRule.setNoData(false);
		lastColumnDataRule.setNoHeader(true);
		lastColumnDataRule.setData(lastColumnDataFormat);
		lastColumnDataRule.addFilter(new PositionalFilter((short)2, 24, 31, 1));

		add(lastColumnDataRule);
	}
	
	/**
	 * Row-side subtotal header: bold on dark yellow with the inside vertical and right borders set
	 * to none, filtered with (short)1 instead of the column helpers' (short)2.
	 */
	private void addFirstRowSubtotalHeader()
	{
		Format firstRowSubtotalHeaderFormat = makeBold(EFontSize.normal, EFontColor.automatic, EBackgroundColor.darkYellow, EHorzAlign.none);
		setVerticalInsideBorder(firstRowSubtotalHeaderFormat, EBorderStyle.none, EBorderColor.black);
		setRightBorder(firstRowSubtotalHeaderFormat, EBorderStyle.none, EBorderColor.black);

		Rule firstRowSubtotalHeaderRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		firstRowSubtotalHeaderRule.setNoData(true);
		firstRowSubtotalHeaderRule.setNoHeader(false);
		firstRowSubtotalHeaderRule.setData(firstRowSubtotalHeaderFormat);
		firstRowSubtotalHeaderRule.addFilter(new PositionalFilter((short)1, 17, 31, 8190));

		add(firstRowSubtotalHeaderRule);
	}

	/**
	 * Row-side title rule. Where the column title rules zero partial rows, this one zeroes
	 * setPartialCol1 and setPartialCol2, and it passes false to setNoHeader.
	 */
	private void addFirstRowSubtotalTitle()
	{
		Format firstRowSubtotalTitleFormat = makeBold(EFontSize.normal, EFontColor.automatic, EBackgroundColor.darkYellow, EHorzAlign.none);
		setTopBorder(firstRowSubtotalTitleFormat,EBorderStyle.none, EBorderColor.black);

		Rule firstRowSubtotalTitleRule = Rule.createDataItemsRule(getPivotRange(), true, true);
		firstRowSubtotalTitleRule.setData(firstRowSubtotalTitleFormat);
		firstRowSubtotalTitleRule.setNoData(true);
		firstRowSubtotalTitleRule.setNoHeader(false);
		firstRowSubtotalTitleRule.setPartialCol1(0);
		firstRowSubtotalTitleRule.setPartialCol2(0);
		firstRowSubtotalTitleRule.addFilter(new PositionalFilter((short)1, 17, 31, 8190));

		add(firstRowSubtotalTitleRule);
	}

	/**
	 * Data half of the row subtotal trio. It is bold and centred on dark yellow with the left
	 * border set to none, sharing the trio's (short)1, 17, 31, 8190 filter.
	 */
	private void addFirstRowSubtotalData()
	{
		Format firstRowSubtotalDataFormat = makeBold(EFontSize.normal, EFontColor.automatic, EBackgroundColor.darkYellow, EHorzAlign.center);
		setLeftBorder(firstRowSubtotalDataFormat, EBorderStyle.none, EBorderColor.black);

		Rule firstRowSubtotalDataRule = Rule.createDataItemsRule(getPivotRange(), false, false);
		firstRowSubtotalDataRule.setNoData(false);
		firstRowSubtotalDataRule.setNoHeader(true);
		firstRowSubtotalDataRule.setData(firstRowSubtotalDataFormat);
		firstRowSubtotalDataRule.addFilter(new PositionalFilter((short)1, 17, 31, 8190));

		add(firstRowSubtotalDataRule);
	}	
}
