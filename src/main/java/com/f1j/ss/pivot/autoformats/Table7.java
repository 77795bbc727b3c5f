/*
 * Builds a pivot-table autoformat as an ordered list of rules, each pairing a cell Format (font,
 * colours, alignment, borders) with a target area of the pivot range. The constructor hands the
 * wrapped AutoFormat and EBlankLines.firstRow to AbstractAutoFormat, then calls each private
 * builder once. Every builder follows the same steps: make a Format with the inherited
 * makeBold/makePlain helpers or take a shared one, adjust its borders, create a Rule from a Rule
 * factory over getPivotRange(), set its flags, attach the format with setData, add an optional
 * PositionalFilter, and register it with add. No fields are declared here; all shared state lives
 * in the superclass.
 */
package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * AutoFormat 'Table 7'
 */
public class Table7 extends AbstractAutoFormat
{
	/**
	 * Each builder reads getPivotRange() and calls add() from AbstractAutoFormat, and Java makes
	 * the super call run before any of them.
	 */
	public Table7( AutoFormat autoFormat)
	{
		super( autoFormat, EBlankLines.firstRow);

		// The builders run in this fixed order, and add() receives the rules in that order. It is
		// not the order in which the methods are declared below, so moving a call changes the
		// sequence of rules the superclass holds.
		addTopLeftRule();
		addRowFieldTitles();
		addFirstRowFieldTitle();
		addColumnFieldTitles();
		addRowGrandTotal();
		addRowGrandTotalData();
		addColumnGrandTotal();
		addFirstRowHeader();
		addFirstRowSubtotalHeader();
		addOddRowHeader();
		addOddRowSubtotalHeader();
		addOddRowSubtotalData();
		addEmptyColumnArea();
		addLastColumnHeader();
		addLastColumnData();
		addEvenColumnHeader();
		addEvenColumnSubtotalHeader();
		addEvenColumnData();
		addOddColumnHeader();
		addOddColumnSubtotalHeader();
		addLastRowData();
		addFirstRowSubtotalData();
		addFirstColumnHeader();
		addFirstColumnBorderData();
		addFirstColumnSubtotal();
		addFirstColumnSubtotalData();
		addFirstColumnData();
		addOnly1ColumnHeader();
		addEmptyColumnHeader();
		addLastRowHeader();
		addColumnGrandTotalData();
		addFirstOfManyColumnData();
	}

	private void addTopLeftRule()
	{
		// Reuses the shared format from getBold() instead of building a new one, and adds no
		// filter.
		Rule rule = Rule.createTopLeftRule( getPivotRange(), false);
		rule.setData( getBold());
		add( rule);
	}

	private void addRowFieldTitles()
	{
		// White bold text on a black background, left-aligned. The right border is set explicitly
		// to style none rather than left at whatever makeBold gives.
		Format format = makeBold(	EFontSize.normal, EFontColor.white, EBackgroundColor.black, EHorzAlign.left);
		setRightBorder( format, EBorderStyle.none, EBorderColor.black);

		// Uses the same first argument as addFirstRowFieldTitle but 31 instead of 17 as the last
		// argument, so the two rules are built from different positional values.
		Rule rule = Rule.createPositionalFieldTitleRule( getPivotRange(), (short) 1, 31);
		rule.setData( format);
		add( rule);
	}

	private void addFirstRowFieldTitle()
	{
		Format format = makePlain();
		// Only a thick left border is added; the font stays plain.
		setLeftBorder( format, EBorderStyle.thick, EBorderColor.black);

		Rule rule = Rule.createPositionalFieldTitleRule( getPivotRange(), (short) 1, 17);
		rule.setData( format);
		add( rule);
	}

	private void addColumnFieldTitles()
	{
		Format format = makeBold();
		setTopBorder( format, EBorderStyle.none, EBorderColor.black);
		setLeftBorder( format, EBorderStyle.none, EBorderColor.black);

		// Differs from the row field title rule only in the first argument, 2 instead of 1.
		Rule rule = Rule.createPositionalFieldTitleRule( getPivotRange(), (short) 2, 31);
		rule.setData( format);
		add( rule);
	}

	private void addRowGrandTotal()
	{
		Format format = makeBold(	EFontSize.normal, EFontColor.black, EBackgroundColor.lightGray, EHorzAlign.none);
		setTopBorder( format, EBorderStyle.medium, EBorderColor.black);
		setLeftBorder( format, EBorderStyle.medium, EBorderColor.black);
		setBottomBorder( format, EBorderStyle.medium, EBorderColor.black);

		// This rule and the one in addRowGrandTotalData come from the same factory call and both
		// set the row-grand-total flag. They differ in setNoData, setNoHeader, horizontal
		// alignment and the left border.
		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( true);
		rule.setRowGrandTotal( true);
		rule.setData( format);
		add( rule);
	}

	private void addRowGrandTotalData()
	{
		Format format = makeBold(	EFontSize.normal, EFontColor.black, EBackgroundColor.lightGray, EHorzAlign.center);
		setTopBorder( format, EBorderStyle.medium, EBorderColor.black);
		setBottomBorder( format, EBorderStyle.medium, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		// setNoData(false) with setNoHeader(true) reverses the flags of the rule above, so the
		// pair splits the grand total between two formats.
		rule.setNoData( false);
		rule.setNoHeader( true);
		rule.setRowGrandTotal( true);
		rule.setData( format);
		add( rule);
	}

	private void addColumnGrandTotal()
	{
		Format format = makeBold( EFontSize.normal, EHorzAlign.center);
		setTopBorder( format, EBorderStyle.none, EBorderColor.black);
		setLeftBorder( format, EBorderStyle.medium, EBorderColor.black);
		setRightBorder( format, EBorderStyle.medium, EBorderColor.black);

		// The last factory argument is true here, while the row grand total pair passes false.
		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, true);
		rule.setNoData( true);
		rule.setColumnGrandTotal( true);
		rule.setData( format);
		add( rule);
	}

	private void addColumnGrandTotalData()
	{
		// Font size none, where the matching header rule uses normal; the left and right medium
		// borders are the same in both.
		Format format = makePlain( EFontSize.none, EHorzAlign.center);
		setLeftBorder( format, EBorderStyle.medium, EBorderColor.black);
		setRightBorder( format, EBorderStyle.medium, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, true);
		rule.setNoData( false);
		rule.setNoHeader( true);
		rule.setColumnGrandTotal( true);
		rule.setData( format);
		add( rule);
	}

	private void addEmptyColumnHeader()
	{
		Format format = makeBold();
		setTopBorder( format, EBorderStyle.none, EBorderColor.black);
		setLeftBorder( format, EBorderStyle.none, EBorderColor.black);
		setRightBorder( format, EBorderStyle.none, EBorderColor.black);
		// All four borders that this format touches are set to style none, including the vertical
		// inside border.
		setVerticalInsideBorder( format, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createBlankColumnHeaderRule( getPivotRange(), false);
		rule.setNoData( true);
		rule.setData( format);
		add( rule);
	}

	private void addEmptyColumnArea()
	{
		Format format = makeBold(	EFontSize.normal, EFontColor.white, EBackgroundColor.black, EHorzAlign.left);
		setTopBorder( format, EBorderStyle.none, EBorderColor.black);
		setLeftBorder( format, EBorderStyle.medium, EBorderColor.black);
		setRightBorder( format, EBorderStyle.medium, EBorderColor.black);

		// An empty-area rule with argument 2; it gets the same white-on-black bold style as the
		// row field titles but with medium left and right borders.
		Rule rule = Rule.createEmptyAreaRule( getPivotRange(), (short) 2);
		rule.setNoData( true);
		rule.setData( format);
		add( rule);
	}

	private void addOnly1ColumnHeader()
	{
		Format format = makeBold(	EFontSize.normal, EFontColor.white, EBackgroundColor.black, EHorzAlign.center);
		setTopBorder( format, EBorderStyle.none, EBorderColor.black);
		setLeftBorder( format, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( true);
		rule.setData( format);
		// The second filter argument, 16, appears in no other filter in this class.
		rule.addFilter( new PositionalFilter(	(short) 2, 16, 31, 1));
		add( rule);
	}

	private void addFirstColumnHeader()
	{
		Format format = makeBold(	EFontSize.normal, EFontColor.black, EBackgroundColor.lightGray, EHorzAlign.none);
		setTopBorder( format, EBorderStyle.none, EBorderColor.black);
		setLeftBorder( format, EBorderStyle.medium, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( true);
		rule.setData( format);
		// addFirstColumnBorderData uses the same filter arguments, but it sets setNoData(false)
		// and setNoHeader(true), so the two rules differ in those flags.
		rule.addFilter( new PositionalFilter(	(short) 2, 1, 31, 1));
		add( rule);
	}

	private void addFirstColumnBorderData()
	{
		Format format = makePlain();
		setLeftBorder( format, EBorderStyle.medium, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( false);
		rule.setNoHeader( true);
		rule.setData( format);
		// Shares the filter of addFirstColumnHeader but applies only a plain format with a medium
		// left border.
		rule.addFilter( new PositionalFilter(	(short) 2, 1, 31, 1));
		add( rule);
	}

	private void addFirstColumnData()
	{
		Format format = makePlain();
		setRightBorder( format, EBorderStyle.medium, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( false);
		rule.setNoHeader( true);
		rule.setData( format);
		// Differs from the filter in addFirstColumnBorderData only in the second argument, 17
		// instead of 1, and sets the right border instead of the left.
		rule.addFilter( new PositionalFilter(	(short) 2, 17, 31, 1));
		add( rule);
	}

	private void addFirstColumnSubtotal()
	{
		Format format = makeBold();
		setTopBorder( format, EBorderStyle.none, EBorderColor.black);
		setLeftBorder( format, EBorderStyle.medium, EBorderColor.black);
		setRightBorder( format, EBorderStyle.medium, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, true);
		rule.setNoData( true);
		rule.setData( format);
		// Same filter as addFirstColumnSubtotalData, but the factory's last argument is true here
		// and false there.
		rule.addFilter( new PositionalFilter(	(short) 2, 17, 31, 0x1FFE));
		add( rule);
	}

	private void addFirstColumnSubtotalData()
	{
		// Right-aligned bold with font size none; no borders are changed.
		Format format = makeBold( EFontSize.none, EHorzAlign.right);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( false);
		rule.setNoHeader( true);
		rule.setData( format);
		rule.addFilter( new PositionalFilter( (short) 2, 17, 31, 0x1FFE));
		add( rule);
	}

	private void addOddColumnHeader()
	{
		Format format = makeBold();
		setTopBorder( format, EBorderStyle.none, EBorderColor.black);
		setLeftBorder( format, EBorderStyle.medium, EBorderColor.black);
		setRightBorder( format, EBorderStyle.medium, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, true);
		rule.setNoData( true);
		rule.setData( format);
		// The factory's last argument is true, unlike the even-column header rule, which passes
		// false.
		rule.addFilter( new PositionalFilter(	(short) 2, 2, 31, 1));
		add( rule);
	}

	private void addOddColumnSubtotalHeader()
	{
		Format format = makeBold();
		setTopBorder( format, EBorderStyle.none, EBorderColor.black);
		setLeftBorder( format, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( true);
		rule.setData( format);
		// Same first three filter arguments as addOddColumnHeader, but the last one is 0x1FFE
		// instead of 1.
		rule.addFilter( new PositionalFilter(	(short) 2, 2, 31, 0x1FFE));
		add( rule);
	}

	private void addEvenColumnHeader()
	{
		Format format = makeBold();
		setTopBorder( format, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( true);
		rule.setData( format);
		// The only border set is the top border, cleared to none.
		rule.addFilter( new PositionalFilter(	(short) 2, 4, 31, 1));
		add( rule);
	}

	private void addEvenColumnSubtotalHeader()
	{
		Format format = makeBold();
		setTopBorder( format, EBorderStyle.none, EBorderColor.black);
		setLeftBorder( format, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( true);
		rule.setData( format);
		rule.addFilter( new PositionalFilter(	(short) 2, 4, 31, 0x1FFE));
		add( rule);
	}

	private void addEvenColumnData()
	{
		Format format = makeBold();
		setLeftBorder( format, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( false);
		rule.setNoHeader( true);
		rule.setData( format);
		// The filter matches addEvenColumnHeader exactly; this rule takes the data-side flags and
		// bold text with no left border.
		rule.addFilter( new PositionalFilter(	(short) 2, 4, 31, 1));
		add( rule);
	}

	private void addLastColumnHeader()
	{
		Format format = makeBold(	EFontSize.normal, EFontColor.white, EBackgroundColor.black, EHorzAlign.none);
		setLeftBorder( format, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( true);
		rule.setData( format);
		// The last filter argument, 0x1FFF, differs from the 1 used by addLastColumnData, so the
		// header and data rules are not built from identical filters.
		rule.addFilter( new PositionalFilter(	(short) 2, 24, 31, 0x1FFF));
		add( rule);
	}

	private void addLastColumnData()
	{
		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( false);
		rule.setNoHeader( true);
		// Uses the shared centred format from getCentered() without changing any border.
		rule.setData( getCentered());
		rule.addFilter( new PositionalFilter( (short) 2, 24, 31, 1));
		add( rule);
	}

	private void addFirstRowHeader()
	{
		Format format = makeBold();
		setLeftBorder( format, EBorderStyle.medium, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( true);
		// setNoHeader(false) is set explicitly, even though the data-side rules are the ones that
		// set it to true.
		rule.setNoHeader( false);
		rule.setData( format);
		rule.addFilter( new PositionalFilter( (short) 1, 17, 31, 1 ));
		add( rule);
	}

	private void addFirstRowSubtotalHeader()
	{
		Format format = makeBold(	EFontSize.normal, EFontColor.black, EBackgroundColor.lightGray, EHorzAlign.none);
		setTopBorder( format, EBorderStyle.none, EBorderColor.black);
		setLeftBorder( format, EBorderStyle.medium, EBorderColor.black);
		setVerticalInsideBorder( format, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( true);
		rule.setNoHeader( false);
		rule.setData( format);
		// Same filter as addFirstRowSubtotalData; this rule gets the header flags, a grey
		// background and a medium left border.
		rule.addFilter( new PositionalFilter(	(short) 1, 17, 31, 0x1FFE));
		add( rule);
	}

	private void addFirstRowSubtotalData()
	{
		// Uses automatic font colour and, on the next line, an automatic colour for a vertical
		// inside border of style none.
		Format format = makeBold(	EFontSize.normal, EFontColor.automatic, EBackgroundColor.lightGray, EHorzAlign.center);
		setTopBorder( format, EBorderStyle.thin, EBorderColor.black);
		setVerticalInsideBorder( format, EBorderStyle.none, EBorderColor.automatic);

		// The factory's last argument is true here, while the matching header rule passes false.
		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, true);
		rule.setNoData( false);
		rule.setNoHeader( true);
		rule.setData( format);
		rule.addFilter( new PositionalFilter(	(short) 1, 17, 31, 0x1FFE));
		add( rule);
	}

	private void addOddRowHeader()
	{
		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( true);
		rule.setNoHeader( false);
		// Reuses the shared getBold() format; no borders are changed.
		rule.setData( getBold());
		rule.addFilter( new PositionalFilter( (short) 1, 2, 31, 1 ));
		add( rule);
	}

	private void addOddRowSubtotalHeader()
	{
		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( true);
		rule.setNoHeader( false);
		// The format is made after the rule, which has no effect because it is attached only by
		// the setData call that follows.
		Format format = makeBold();
		setBottomBorder( format, EBorderStyle.thin, EBorderColor.black);
		rule.setData( format);
		rule.addFilter( new PositionalFilter( (short) 1, 2, 31, 0x1FFE ));
		add( rule);
	}

	private void addOddRowSubtotalData()
	{
		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( false);
		rule.setNoHeader( true);
		// Builds the centred bold format inline without adjusting any border.
		rule.setData( makeBold( EFontSize.normal, EHorzAlign.center));
		rule.addFilter( new PositionalFilter( (short) 1, 2, 31, 0x1FFE ));
		add( rule);
	}

	private void addLastRowHeader()
	{
		Format format = makePlain();
		setLeftBorder( format, EBorderStyle.none, EBorderColor.black);
		setRightBorder( format, EBorderStyle.none, EBorderColor.black);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( true);
		rule.setNoHeader( false);
		rule.setData( format);
		// addLastRowData uses the same filter; this rule clears the left and right borders on a
		// plain format.
		rule.addFilter( new PositionalFilter(	(short) 1, 24, 31, 1));
		add( rule);
	}

	private void addLastRowData()
	{
		// The four-argument makePlain with automatic font and background colours, centred.
		Format format = makePlain( EFontSize.normal, EFontColor.automatic, EBackgroundColor.automatic, EHorzAlign.center);
		setVerticalInsideBorder( format, EBorderStyle.none, EBorderColor.automatic);

		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false);
		rule.setNoData( false);
		rule.setNoHeader( true);
		rule.setData( format);
		rule.addFilter( new PositionalFilter(	(short) 1, 24, 31, 1));
		add( rule);
	}

	private void addFirstOfManyColumnData()
	{
		Format format = makePlain();
		setLeftBorder( format, EBorderStyle.medium, EBorderColor.black);
		setRightBorder( format, EBorderStyle.medium, EBorderColor.black);

		// Shares the first three filter arguments with the first-column header and border rules
		// but uses 0x1FFF as the last one, and passes true as the factory's last argument.
		Rule rule = Rule.createDataItemsRule( getPivotRange(), false, true);
		rule.setNoData( false);
		rule.setNoHeader( true);
		rule.setData( format);
		// Medium left and right borders on a plain format; this is the last rule the constructor
		// adds.
		rule.addFilter( new PositionalFilter( (short) 2, 1, 31, 0x1FFF ));
		add( rule);
	}
}
