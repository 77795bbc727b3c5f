/*
 * Defines one pivot-table auto-format as a set of formatting rules built from a gold, black and
 * plain palette. The constructor passes the owner and EBlankLines.none to AbstractAutoFormat, then
 * calls one private helper per rule. Each helper gets a Format from the inherited makeBold or
 * makePlain and adjusts its borders with the inherited setters. It then builds a Rule on
 * getPivotRange(), attaches the format with setData and passes the rule to add. Several areas get
 * a title rule with setNoData(true) and a value rule with setNoData(false) that are tuned side by
 * side.
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * Declares no fields of its own; everything it sets up goes through the inherited add and
 * getPivotRange, so the object is fully configured once the constructor returns.
 */
public class Table10
extends AbstractAutoFormat
{

	/**
	 * Each helper call hands exactly one rule to add, so this call sequence, not the order the
	 * helpers are declared in, sets the order rules are added; addEmptyColumnHeader, for example,
	 * is declared early but called near the end.
	 */
	public Table10(AutoFormat theOwner)
	{
		super(theOwner, EBlankLines.none);
		addAllRowFieldTitles();
		addRowFieldTitlesNotFirst();
		addRowFieldTitlesNotLast();
		addColumnFieldTitles();
		addRowGrandTotal();
		addRowGrandTotalData();
		addColumnGrandTotal();
		addColumnGrandTotalTitle();
		addColumnGrandTotalData();
		addFirstRowSubtotalHeader();
		addOtherRowHeader();
		addLastOfManyRowSubtotalHeader();

		addFirstRowSubtotalTitle();
		addFirstRowSubtotalData();

		addEmptyColumnArea();
		addOnly1ColumnHeader();
		addOnly1ColumnLeftBorder();
		addOtherColumnLeftBorder();
		addFirstColumnHeader();
		addFirstColumnSubtotal();
		addColumnHeader();
		addLastColumnHeader();
		addLastColumnData();
		addEmptyColumnHeader();

		addRowHiddenDetailTitle();
		addRowHiddenDetailData();
	} // ctor

	private void addAllRowFieldTitles()
	{
		Format fmtPlain = makeBold();

		// Bold on field titles with first argument 1 and mask 0x1F; the next two helpers pass the
		// same first argument with other masks and each changes one border on an otherwise
		// identical bold format.
		Rule r = Rule.createPositionalFieldTitleRule(this.getPivotRange(), (short)1, 0x1F);
		r.setData(fmtPlain);
		this.add(r);
	} // addAllRowFieldTitles

        /* Not (First)ROW Field Titles */

	private void addRowFieldTitlesNotFirst()
	{
		Format fmtPlain = makeBold();

		// The only differences from addAllRowFieldTitles are this left border set to none and the
		// mask passed below.
		setLeftBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);

		Rule r = Rule.createPositionalFieldTitleRule(this.getPivotRange(), (short)1, 0x0E);
		r.setData(fmtPlain);
		this.add(r);
	} // addRowFieldTitlesNotFirst

	private void addRowFieldTitlesNotLast()
	{
		Format fmtPlain = makeBold();

		setRightBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);

		Rule r = Rule.createPositionalFieldTitleRule(this.getPivotRange(), (short)1, 0x07);
		r.setData(fmtPlain);
		this.add(r);
	} // addRowFieldTitlesNotLast

	private void addColumnFieldTitles()
	{
		Format fmtPlain = makePlain();

		setTopBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);
		setLeftBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);

		Rule r = Rule.createPositionalFieldTitleRule(this.getPivotRange(), (short)2, 0x1F);
		r.setData(fmtPlain);
		this.add(r);
	} // addColumnFieldTitles

	private void addRowGrandTotal()
	{
		Format fmtPlain = makeBold(
				EFontSize.normal,
				EFontColor.gold,
				EBackgroundColor.black,
				EHorzAlign.none);

		// The title rule alone sets the vertical inside border to none; addRowGrandTotalData
		// builds the same font and colors without touching borders.
		setVerticalInsideBorder(fmtPlain, EBorderStyle.none, EBorderColor.automatic);

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		// Paired with setRowGrandTotal(true); addRowGrandTotalData repeats the same two flags with
		// setNoData(false) and, unlike most value rules here, never calls setNoHeader.
		r.setNoData(true);
		r.setRowGrandTotal(true);
		r.setData(fmtPlain);
		this.add(r);
	} // addRowGrandTotal

	private void addRowGrandTotalData()
	{
		Format fmtPlain = makeBold(
				EFontSize.normal,
				EFontColor.gold,
				EBackgroundColor.black,
				EHorzAlign.none);

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		r.setNoData(false);
		r.setRowGrandTotal(true);
		r.setData(fmtPlain);
		this.add(r);
	} // addRowGrandTotalData

	private void addColumnGrandTotal()
	{
		// Bold and centered, with no gold-on-black colors; addColumnGrandTotalTitle adds a second
		// title rule for the column grand total that does use them.
		Format fmtPlain = makeBold(EFontSize.normal, AbstractAutoFormat.EHorzAlign.center);

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		r.setNoData(true);
		r.setColumnGrandTotal(true);
		r.setData(fmtPlain);
		this.add(r);
	} // addColumnGrandTotal

        /* Bold, Gold, on Black background
         * applied in row1/2 and partial row 1/2
         */
	private void addColumnGrandTotalTitle()
	{
		Format fmtPlain = makeBold(
				EFontSize.normal,
				EFontColor.gold,
				EBackgroundColor.black,
				EHorzAlign.center);

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), true, true);
		r.setNoData(true);
		r.setColumnGrandTotal(true);
		r.setData(fmtPlain);
		// Both partial rows are zeroed on a rule made with the two true flags;
		// addFirstColumnSubtotal uses the same combination, while addFirstRowSubtotalTitle zeroes
		// the partial columns instead.
		r.setPartialRow1(0);
		r.setPartialRow2(0);
		this.add(r);
	} // addColumnGrandTotalTitle

	private void addColumnGrandTotalData()
	{
		// No Format is built here; getCentered() supplies it, and setNoHeader(true) with
		// setNoData(false) is the flag pattern most value rules in this class use.
		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setColumnGrandTotal(true);
		r.setData(getCentered());
		this.add(r);
	} // addColumnGrandTotalData

       /* Column Field Border, no border
        */
	private void addEmptyColumnHeader()
	{
		Format fmtPlain = makePlain();

		// Top, left, right and vertical inside borders are all set to none with black color.
		setTopBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);
		setLeftBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);
		setRightBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);
		setVerticalInsideBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);

		// The only rule built with createBlankColumnHeaderRule.
		Rule r = Rule.createBlankColumnHeaderRule(this.getPivotRange(), false);
		r.setNoData(true);
		r.setData(fmtPlain);
		this.add(r);
	} // addEmptyColumnHeader

        /* Bold, Black background, Gold letters (small)
         */
	private void addEmptyColumnArea()
	{
		Format fmtPlain = makeBold(
				EFontSize.small,
				EFontColor.gold,
				EBackgroundColor.black,
				AbstractAutoFormat.EHorzAlign.center);

		// Same small bold gold-on-black centered format and thin left border as
		// addOnly1ColumnHeader, but applied through createEmptyAreaRule.
		setLeftBorder(fmtPlain, EBorderStyle.thin, EBorderColor.black);

		Rule r = Rule.createEmptyAreaRule(this.getPivotRange(), (short)2);
		r.setNoData(true);
		r.setData(fmtPlain);
		this.add(r);
	} // addEmptyColumnArea

	private void addOnly1ColumnHeader()
	{
		Format fmtPlain = makeBold(
				EFontSize.small,
				EFontColor.gold,
				EBackgroundColor.black,
				AbstractAutoFormat.EHorzAlign.center);

		setLeftBorder(fmtPlain, EBorderStyle.thin, EBorderColor.black);

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(fmtPlain);
		// Uses the same filter arguments as addOnly1ColumnLeftBorder, so this title rule and that
		// value rule select alike; the title gets a thin black left border, the values a none left
		// border.
		r.addFilter(new PositionalFilter((short)2, 0x10, 0x1F, /* items */ 0x01));
		this.add(r);
        } // addOnly1ColumnHeader

        /* plain data items, no left border
         */
	private void addOnly1ColumnLeftBorder()
	{
		Format fmtPlain = makePlain();

		setLeftBorder(fmtPlain, EBorderStyle.none, EBorderColor.automatic);

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(fmtPlain);
		r.addFilter(new PositionalFilter((short)2, 0x10, 0x1F, /* items */ 0x01));
		this.add(r);
	} // addOnly1ColumnLeftBorder

	private void addOtherColumnLeftBorder()
	{
		Format fmtPlain = makePlain();

		setLeftBorder(fmtPlain, EBorderStyle.thin, EBorderColor.black);

		// One of two rules made with flags false and true; addColumnHeader is the other, with
		// first filter argument 2 and a dashed border instead of 1 and thin.
		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, true);
		r.setNoData(true);
		r.setNoHeader(false);
		r.setData(fmtPlain);
		r.addFilter(new PositionalFilter((short)1, 0x1F, 0x1F, /* items */ 0x01));
		this.add(r);
	} // addOtherColumnLeftBorder

	private void addFirstColumnHeader()
	{
		Format fmtPlain = makeBold(
				EFontSize.normal,
				EFontColor.gold,
				EBackgroundColor.black,
				EHorzAlign.none);

		setVerticalInsideBorder(fmtPlain, EBorderStyle.none, EBorderColor.automatic);
		setLeftBorder(fmtPlain, EBorderStyle.none, EBorderColor.automatic);

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(fmtPlain);
		// Shares its first three filter arguments with addFirstColumnSubtotal, which differs in
		// the items value and uses the true/true factory with zeroed partial rows.
		r.addFilter(new PositionalFilter((short)2, 0x11, 0x1F, /* items */ 0x01));
		this.add(r);
	} // addFirstColumnHeader

	private void addFirstColumnSubtotal()
	{
		Format fmtPlain = makeBold(
				EFontSize.normal,
				EFontColor.gold,
				EBackgroundColor.black,
				EHorzAlign.none);


		Rule r = Rule.createDataItemsRule(this.getPivotRange(), true, true);
		r.setNoData(true);
		r.setData(fmtPlain);
		r.setPartialRow1(0);
		r.setPartialRow2(0);
		// Same gold-on-black bold as addFirstColumnHeader but with no border changes.
		r.addFilter(new PositionalFilter((short)2, 0x11, 0x1F, /* items */ 0x1FFE));
		this.add(r);
	} // addFirstColumnSubtotal

	private void addLastColumnHeader()
	{
		Format fmtPlain = makeBold(
				EFontSize.small,
				EHorzAlign.center);

		// Small bold centered text with no color arguments, a thin left border and no vertical
		// inside border.
		setLeftBorder(fmtPlain, EBorderStyle.thin, EBorderColor.black);
		setVerticalInsideBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		r.setNoData(true);
		r.setData(fmtPlain);
		// The items value here is 0x1FFF while addLastColumnData, which matches the other three
		// arguments, passes 0x01.
		r.addFilter(new PositionalFilter((short)2, 0x18, 0x1F, /* items */ 0x1FFF));
		this.add(r);
	} // addLastColumnHeader

	private void addLastColumnData()
	{
		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(getCentered());
		r.addFilter(new PositionalFilter((short)2, 0x18, 0x1F, /* items */ 0x01));
		this.add(r);
	} // addLastColumnData

	private void addFirstRowSubtotalHeader()
	{
		Format fmtPlain = makeBold(
				EFontSize.normal,
				EFontColor.automatic,
				EBackgroundColor.gold,
				EHorzAlign.none);

		// Same filter as addFirstRowSubtotalTitle; that rule differs by the true/true factory,
		// zeroed partial columns and a top border set to none instead of this vertical inside
		// border.
		setVerticalInsideBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		r.setNoData(true);
		r.setNoHeader(false);
		r.setData(fmtPlain);
		r.addFilter(new PositionalFilter((short)1, 0x11, 0x1F, /* items */ 0x1FFE));
		this.add(r);
	} // addFirstRowSubtotalHeader

	private void addOtherRowHeader()
	{
		Format fmtPlain = makePlain();

		setVerticalInsideBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);
		// Plain text with a thin black right border and no vertical inside border.
		setRightBorder(fmtPlain, EBorderStyle.thin, EBorderColor.black);					

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		r.setNoData(true);
		r.setNoHeader(false);
		r.setData(fmtPlain);
		r.addFilter(new PositionalFilter((short)1, 0x0E, 0x1F, /* items */ 0x1FFF));
		this.add(r);
	} // addOtherRowHeader

	private void addLastOfManyRowSubtotalHeader()
	{
		Format fmtPlain = makePlain();

		// The filter's second argument 0x01 is also used by addFirstRowSubtotalData, which passes
		// a different items value.
		setLeftBorder(fmtPlain, EBorderStyle.thin, EBorderColor.black);

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		r.setNoData(true);
		r.setNoHeader(false);
		r.setData(fmtPlain);
		r.addFilter(new PositionalFilter((short)1, 0x01, 0x1F, /* items */ 0x01));
		this.add(r);
	} // addLastOfManyRowSubtotalHeader

        /* Bold, Gold background
         */
	private void addFirstRowSubtotalTitle()
	{
		Format fmtPlain = makeBold(
				EFontSize.normal,
				EFontColor.automatic,
				EBackgroundColor.gold,
				EHorzAlign.none);

		setTopBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), true, true);
		r.setNoData(true);
		r.setNoHeader(false);
		r.setData(fmtPlain);
		r.setPartialCol1(0);
		r.setPartialCol2(0);
		r.addFilter(new PositionalFilter((short)1, 0x11, 0x1F, /* items */ 0x1FFE));
		this.add(r);
	} // addFirstRowSubtotalTitle

	private void addFirstRowSubtotalData()
	{
		Format fmtPlain = makeBold(
				EFontSize.normal,
				EFontColor.automatic,
				EBackgroundColor.gold,
				EHorzAlign.none);

		// The value rule draws a thin top border where the matching title rule sets the top border
		// to none, and its filter's second argument is 0x01 instead of the title's 0x11.
		setTopBorder(fmtPlain, EBorderStyle.thin, EBorderColor.black);

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(fmtPlain);
		r.addFilter(new PositionalFilter((short)1, 0x01, 0x1F, /* items */ 0x1FFE));
		this.add(r);
	} // addFirstRowSubtotalData

	private void addColumnHeader()
	{
		Format fmtPlain = makePlain();

		// The only dashed border in this auto-format.
		setLeftBorder(fmtPlain, EBorderStyle.dashed, EBorderColor.black);

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, true);
		r.setNoData(true);
		r.setData(fmtPlain);
		r.addFilter(new PositionalFilter((short)2, 0x1F, 0x1F, /* items */ 0x01));
		this.add(r);
	} // addColumnHeader

	private void addRowHiddenDetailTitle()
	{
		Format fmtPlain = makeBold(
				EFontSize.normal,
				EFontColor.automatic,
				EBackgroundColor.gold,
				EHorzAlign.none);

		// Title half of the only pair that filters with items 0x2000; the title keeps a thin left
		// border, while addRowHiddenDetailData sets left to none and right to thin.
		setLeftBorder(fmtPlain, EBorderStyle.thin, EBorderColor.black);
		setTopBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);
		setBottomBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);
		setHorizontalInsideBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);


		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		r.setNoData(true);
		r.setNoHeader(false);
		r.setData(fmtPlain);
		r.addFilter(new PositionalFilter((short)1, 0x11, 0x1F, /* items */ 0x2000));
		this.add(r);
	} // addRowHiddenDetailTitle

	private void addRowHiddenDetailData()
	{
		Format fmtPlain = makeBold(
				EFontSize.normal,
				EFontColor.automatic,
				EBackgroundColor.gold,
				EHorzAlign.none);

		// Top, bottom and horizontal inside borders are set to none here just as in
		// addRowHiddenDetailTitle, so the pair's gold fill has no horizontal lines.
		setLeftBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);
		setRightBorder(fmtPlain, EBorderStyle.thin, EBorderColor.black);
		setTopBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);
		setBottomBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);
		setHorizontalInsideBorder(fmtPlain, EBorderStyle.none, EBorderColor.black);

		Rule r = Rule.createDataItemsRule(this.getPivotRange(), false, false);
		r.setNoData(false);
		r.setNoHeader(true);
		r.setData(fmtPlain);
		r.addFilter(new PositionalFilter((short)1, 0x11, 0x1F, /* items */ 0x2000));
		this.add(r);
	} // addRowHiddenDetailData

} // Table 10
