package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

///
///  This class encapsulates the definition of format rules for a report style
//   auto-format.
///
public class Report3 extends AbstractAutoFormat {

///
///  Construct a report style auto-format.
///

public Report3( final AutoFormat format ) {
  super( format, true, true, EBlankLines.firstRow );

  // Each helper below builds one rule and passes it to add, so the order of these calls is the
  // order in which the rules reach add. Keep that order in mind when inserting or moving a rule.
  addTopLeftRule();
  addRowFieldTitles();
  addColumnFieldTitles();
  addEmptyColumnArea();
  addRowGrandTotal();
  addRowGrandTotalData();
  addColumnGrandTotal();
  addEmptyColumnHeader();
  addColumnHeaders();
  addLastColumnHeaders();
  addFirstRowField();
  addFirstRowFieldTitle();
  addOddRowField();
  addEvenRowField();
  addEvenRowFieldTitle();
  addFirstRowSubtotal();
  addOddRowSubtotal();
  addEvenRowSubtotal();
}
///
///  Make a big bold white-on-black style for generating cell attributes.
///

private Format makeBoldWhiteOnBlack() {
  // Each rule that needs this style calls the method itself, so every rule gets the result of its
  // own call.
  return makeBold( EFontSize.big,
                   EFontColor.white,
                   EBackgroundColor.black,
                   EHorzAlign.none );
}
///
///  Add the top-left rule to this auto-format, encapsulating all labels and
//   static text located in the top-left corner of the PivotTable report.
///

private void addTopLeftRule() {
  final Rule rule = Rule.createTopLeftRule( getPivotRange(), false );

  rule.setData( makeBoldWhiteOnBlack() );
  add( rule );
}
///
///  Add the row field title rule to this autoformat, encapsulating the cells
//   of the row fields area labelled with the title of the field.
///

private void addRowFieldTitles() {
  // The font, colours and alignment are the same as makeBoldWhiteOnBlack, with a thick black
  // bottom border added after.
  final Format format = makeBold( EFontSize.big,
                                  EFontColor.white,
                                  EBackgroundColor.black,
                                  EHorzAlign.none );
  setBottomBorder( format, EBorderStyle.thick, EBorderColor.black );

  // This rule uses the same format as addColumnFieldTitles. The two rules differ only in the first
  // argument, 1 here and 2 there.
  final Rule rule = Rule.createPositionalFieldTitleRule( getPivotRange(),
                                                         (short) 1,
                                                         31 );
  rule.setData( format );
  add( rule );
}
///
///  Add the column field title rule to this autoformat, encapsulating cells in
//   which the column field titles are displayed.
///

private void addColumnFieldTitles() {
  final Format format = makeBold( EFontSize.big,
                                  EFontColor.white,
                                  EBackgroundColor.black,
                                  EHorzAlign.none );
  setBottomBorder( format, EBorderStyle.thick, EBorderColor.black );

  final Rule rule = Rule.createPositionalFieldTitleRule( getPivotRange(),
                                                         (short) 2,
                                                         31 );
  rule.setData( format );
  add( rule );
}
///
///  Add the blank column header rule to this auto-format.
///

private void addEmptyColumnArea() {
  final Rule rule = Rule.createBlankColumnHeaderRule( getPivotRange(), false );

  rule.setData( makeBoldWhiteOnBlack() );
  add( rule );
}
///
///  Add the empty area rule to this auto-format, formatting the empty area
//   like column header cells.
///

private void addEmptyColumnHeader() {
  final Format format = makeBold( EFontSize.big,
                                  EFontColor.white,
                                  EBackgroundColor.black,
                                  EHorzAlign.right );
  setBottomBorder( format, EBorderStyle.thick, EBorderColor.black );

  // The (short) 2 matches the first argument used by the column field title and column header
  // rules.
  final Rule rule = Rule.createEmptyAreaRule( getPivotRange(), (short) 2 );

  rule.setNoData( true );
  rule.setData( format );
  add( rule );
}
///
///  Add the row grand total rule to this auto-format, which encapsulates row
//   grand total headings.
///

private void addRowGrandTotal() {
  final Format format = makeBold( EFontSize.big,
                                  EFontColor.white,
                                  EBackgroundColor.darkGray,
                                  EHorzAlign.left );
  final Rule rule = Rule.createDataItemsRule( getPivotRange(), false, true );

  rule.setNoData( true );
  rule.setRowGrandTotal( true );
  rule.setData( format );
  add( rule );
}
///
///  Add the row grand total data rule, which formats grand total data in the
//   same way as the row grand total.
///

private void addRowGrandTotalData() {
  final Format format = makeBold( EFontSize.big,
                                  EFontColor.white,
                                  EBackgroundColor.darkGray,
                                  EHorzAlign.left );
  // Same format as the heading rule in addRowGrandTotal, but with setNoHeader(true) and
  // setNoData(false) in place of setNoData(true). The two rules together cover the grand total
  // headings and their data, so change both formats together to keep them matching.
  final Rule rule = Rule.createDataItemsRule( getPivotRange(), false, true );

  rule.setNoHeader( true );
  rule.setNoData( false );
  rule.setRowGrandTotal( true );
  rule.setData( format );
  add( rule );
}
///
///  Add the column grand total rule, which assigns formats to column grand
//   total headings.
///

private void addColumnGrandTotal() {
  final Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false );

  rule.setNoData( true );
  rule.setColumnGrandTotal( true );
  rule.setData( makeBoldWhiteOnBlack() );
  add( rule );
}
///
///  Add the column headers rule to this auto-format, encapsulating the cells
//   containing the column labels.
///

private void addColumnHeaders() {
  final Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false );

  rule.setNoData( true );
  rule.setData( makeBoldWhiteOnBlack() );
  rule.addFilter( new PositionalFilter( (short) 2, 31, 31, 8191 ) );
  add( rule );
}
///
///  Add the last column headers rule to this auto-format, which formats the
//   last column header cells right-aligned.
///

private void addLastColumnHeaders() {
  final Format format = makeBold( EFontSize.big,
                                  EFontColor.white,
                                  EBackgroundColor.black,
                                  EHorzAlign.right );
  final Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false );

  rule.setNoData( true );
  rule.setData( format );
  // Differs from addColumnHeaders only in this filter and in right alignment. Both are no-data
  // rules over the same data items, so a cell matched by both filters receives whichever format
  // the rule order leaves in effect.
  rule.addFilter( new PositionalFilter( (short) 2, 24, 31, 1 ) );
  add( rule );
}
///
///  Add the first row field rule to this auto-format, which encapsulates cells
//   with first-level row field labels.
///

private void addFirstRowField() {
  final Format format = makePlain();
  setBottomBorder( format, EBorderStyle.thin, EBorderColor.black );

  final Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false );

  rule.setNoData( true );
  rule.setData( format );
  rule.setIndentedHeading( true );
  rule.addFilter( new PositionalFilter( (short) 1, 17, 31, 1 ) );
  add( rule );
}
///
///  Add the first row field heading rule to this auto-format, which formats
//   headings for first-level row fields.
///

private void addFirstRowFieldTitle() {
  final Format format = makeBold( EFontSize.normal,
                                  EFontColor.white,
                                  EBackgroundColor.darkGray,
                                  EHorzAlign.none );
  final Rule rule = Rule.createDataItemsRule( getPivotRange(), true, false );

  rule.setNoData( true );
  // Both partial columns are set to 0, the same as in addEvenRowFieldTitle.
  rule.setPartialCol1( 0 );
  rule.setPartialCol2( 0 );
  rule.setData( format );
  rule.setIndentedHeading( true );
  // Uses the same filter as addFirstRowField and addFirstRowSubtotal. Change all three together so
  // the field, its heading and its subtotal keep selecting the same items.
  rule.addFilter( new PositionalFilter( (short) 1, 17, 31, 1 ) );
  add( rule );
}
///
///  Add the odd row field rule to this auto-format, which formats odd second
//   level row items.
///

private void addOddRowField() {
  final Format format = makeBold();

  final Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false );

  rule.setNoData( true );
  rule.setData( format );
  rule.setIndentedHeading( true );
  // Uses the same filter as addOddRowSubtotal. It differs from the even rules only in the second
  // argument, 2 here against 4 there.
  rule.addFilter( new PositionalFilter( (short) 1, 2, 31, 1 ) );
  add( rule );
}
///
///  Add the even row field rule to this auto-format, which formats even second
//   level row items.
///

private void addEvenRowField() {
  final Format format = makeBold();
  // The fonts match addOddRowField, so this thin bottom border is the only visible difference
  // between the even and odd row rules.
  setBottomBorder( format, EBorderStyle.thin, EBorderColor.black );

  final Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false );

  rule.setNoData( true );
  rule.setData( format );
  rule.setIndentedHeading( true );
  rule.addFilter( new PositionalFilter( (short) 1, 4, 31, 1 ) );
  add( rule );
}
///
///  Add a header rule for even second level row items in this auto-format.
///

private void addEvenRowFieldTitle() {
  final Format format = makeBold( EFontSize.normal,
                                  EFontColor.automatic,
                                  EBackgroundColor.lightGray,
                                  EHorzAlign.none );
  final Rule rule = Rule.createDataItemsRule( getPivotRange(), true, false );

  rule.setNoData( true );
  rule.setPartialCol1( 0 );
  rule.setPartialCol2( 0 );
  rule.setData( format );
  rule.setIndentedHeading( true );
  // Uses the same filter as addEvenRowField and addEvenRowSubtotal. Change all three together.
  rule.addFilter( new PositionalFilter( (short) 1, 4, 31, 1 ) );
  add( rule );
}
///
///  Add a rule for formatting the totals of first-level row fields.
///

private void addFirstRowSubtotal() {
  final Format format = makeBold( EFontSize.normal,
                                  EFontColor.white,
                                  EBackgroundColor.darkGray,
                                  EHorzAlign.none );
  setBottomBorder( format, EBorderStyle.thin, EBorderColor.black );

  final Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false );

  // This rule keeps the filter and the indented heading of addFirstRowField, but flips the flags
  // to no header with data, so it formats the values rather than the labels.
  rule.setNoData( false );
  rule.setNoHeader( true );
  rule.setData( format );
  rule.setIndentedHeading( true );
  rule.addFilter( new PositionalFilter( (short) 1, 17, 31, 1 ) );
  add( rule );
}
///
///  Add a rule for totals of odd second level row items in this auto-format.
///

private void addOddRowSubtotal() {
  final Format format = makeBold();

  final Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false );

  rule.setNoData( false );
  rule.setNoHeader( true );
  rule.setData( format );
  rule.setIndentedHeading( true );
  rule.addFilter( new PositionalFilter( (short) 1, 2, 31, 1 ) );
  add( rule );
}
///
///  Add a rule for totals of even second level row items in this auto-format.
///

private void addEvenRowSubtotal() {
  final Format format = makeBold( EFontSize.normal );
  setBottomBorder( format, EBorderStyle.thin, EBorderColor.black );

  final Rule rule = Rule.createDataItemsRule( getPivotRange(), false, false );

  rule.setNoData( false );
  rule.setNoHeader( true );
  rule.setData( format );
  rule.setIndentedHeading( true );
  rule.addFilter( new PositionalFilter( (short) 1, 4, 31, 1 ) );
  add( rule );
}
}
