package com.f1j.ss.pivot.autoformats;

import com.f1j.ss.pivot.AbstractAutoFormat;
import com.f1j.ss.pivot.AutoFormat;
import com.f1j.ss.pivot.Format;
import com.f1j.ss.pivot.PositionalFilter;
import com.f1j.ss.pivot.Rule;

/**
 * An autoformat with bold yellow on black titles, black on yellow
 * first-level rows and dark gray lower row levels.
 **/
public class Report2 extends AbstractAutoFormat {
  // Formats
  private final Format m_boldYellowOnBlackLeft;

  public Report2(AutoFormat owner) {
    super(owner, true, false, EBlankLines.firstRow);
    // The left-aligned title format is built here, before any add call, because
    // addTopLeftRuleFirstColumn and addFirstRowFieldTitle read this final field. Moving the
    // assignment below those calls would hand them null.
    m_boldYellowOnBlackLeft = getYellowOnBlack(EHorzAlign.left);

    // Rules are registered in exactly this sequence. Each header rule (setNoData(true)) has a data
    // twin (setNoHeader(true)) with identical filter arguments, so edit both methods of a pair
    // together.
    addLeftRightBorders();
    addTopLeftRule();
    addTopLeftRuleFirstColumn();
    addDataAreaDefault();
    addRowFieldTitles();
    addFirstRowFieldTitle();
    addColumnFieldTitles();
    addEmptyColumnArea();
    addColumnGrandTotal();
    addColumnGrandTotalData();
    addColumnHeaders();
    addEmptyColumnHeader();
    addEmptyColumnData();
    addRowGrandTotalHeader();
    addRowGrandTotalData();
    addLastColumnHeaders();
    addRowFieldDefaults();
    addRowFieldDefaultsIndented();
    addFirstRowHeaders();
    addHiddenDetailRowHeaders();
    addHiddenDetailRowData();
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
    addColumnData();
  }

  /**
   * Returns a dark gray format with the specified alignment.
   **/
  private Format getDarkGray(EHorzAlign alignment) {
    // The size is normal and the background automatic, unlike the yellow-and-black formats, which
    // are big with a set fill.
    return makePlain(EFontSize.normal,
      EFontColor.darkGray,
      EBackgroundColor.automatic,
      alignment);
  }

  /**
   * Returns a dark gray bold format with the specified alignment.
   **/
  private Format getDarkGrayBold(EHorzAlign alignment) {
    return makeBold(EFontSize.normal,
      EFontColor.darkGray,
      EBackgroundColor.automatic,
      alignment);
  }

  /**
   * Returns a bold yellow on black format with the specified alignment.
   **/
  private Format getYellowOnBlack(EHorzAlign alignment) {
    // The font colour is the ivory constant on black at big size. getBlackOnYellow swaps the two
    // colours.
    return makeBold(EFontSize.big,
      EFontColor.ivory,
      EBackgroundColor.black,
      alignment);
  }

  /**
   * Returns a bold black on yellow format with the specified alignment.
   **/
  private Format getBlackOnYellow(EHorzAlign alignment) {
    return makeBold(EFontSize.big,
      EFontColor.black,
      EBackgroundColor.ivory,
      alignment);
  }

  /**
   * Adds thin, dark gray left-right borders around the entire pivot
   * range.
   **/
  private void addLeftRightBorders() {
    // Only left and right borders are set on this format, and the rule spans the whole pivot
    // range.
    Format format = new Format(getPivotRange());
    setLeftBorder(format, EBorderStyle.thin, EBorderColor.darkGray);
    setRightBorder(format, EBorderStyle.thin, EBorderColor.darkGray);
    Rule rule = Rule.createPivotRangeRule(getPivotRange());
    rule.setData(format);
    add(rule);
  }

  /**
   * Adds a rule for the top-left corner of the pivot range, using the
   * yellow on black format.
   **/
  private void addTopLeftRule() {
    // This passes false and sets no partial bounds, so it covers the whole corner that
    // addTopLeftRuleFirstColumn then narrows.
    Rule rule = Rule.createTopLeftRule(getPivotRange(), false);
    rule.setData(getYellowOnBlack(EHorzAlign.none));
    // Note that we use 'm_boldYellowOnBlackLeft' in
    // 'addTopLeftRuleFirstColumn()'
    add(rule);
  }
  
  /**
   * Adds a rule for the top-left rectangle of the upper left cell of the pivot range.  
   * The text uses the left aligned yellow on black format.
   **/
  private void addTopLeftRuleFirstColumn() {
    // Unlike addTopLeftRule, this passes true and sets both partial column bounds and the first
    // partial row bound to 0. That narrows the corner to the piece that gets the left-aligned
    // format, while the wider corner rule carries no alignment.
    Rule rule = Rule.createTopLeftRule(getPivotRange(), true);
    rule.setPartialCol1(0);
    rule.setPartialCol2(0);
    rule.setPartialRow1(0); 
    rule.setData(m_boldYellowOnBlackLeft);
    add(rule);
  }
  
  /**
   * Adds a data area rule that sets the default right alignment
   * of numbers.
   **/
  private void addDataAreaDefault() {
    Rule rule = Rule.createPivotRangeRule(getPivotRange());
    // This applies to data cells only, so header cells get no right alignment from this rule.
    rule.setNoData(false);
    rule.setNoHeader(true);
    rule.setData(getRightAligned());
    add(rule);
  }

  /**
   * Adds a rule for the row field titles.
   **/
  private void addRowFieldTitles() {
    Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(),
      (short) 1, 31);
    rule.setData(getYellowOnBlack(EHorzAlign.none));
    add(rule);
  }
  
  /**
   * Adds a rule for the first row field title, which is left
   * aligned.
   **/
  private void addFirstRowFieldTitle() {
    // This has the same first argument as addRowFieldTitles but 17 instead of 31, which gives the
    // left-aligned variant of the row title format.
    Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(),
      (short) 1, 17);
    rule.setData(m_boldYellowOnBlackLeft);
    add(rule);
  }

  /**
   * Adds a rule for column field titles.  This autoformat uses a
   * yellow on black format.
   **/
  private void addColumnFieldTitles() {
    // Column rules in this class pass 2 as the first title or filter argument, and row rules pass
    // 1.
    Rule rule = Rule.createPositionalFieldTitleRule(getPivotRange(),
      (short) 2, 31);
    rule.setData(getYellowOnBlack(EHorzAlign.none));
    add(rule);
  }

  /**
   * Adds a rule that styles the blank column header area of the pivot
   * range.
   **/
  private void addEmptyColumnArea() {
    Rule rule = Rule.createBlankColumnHeaderRule(getPivotRange(), false);
    rule.setData(getYellowOnBlack(EHorzAlign.none));
    add(rule);
  }

  /**
   * Adds a rule for the empty column header, using a right aligned
   * yellow on black format.
   **/
  private void addEmptyColumnHeader() {
    Format format = getYellowOnBlack(EHorzAlign.right);
    Rule rule = Rule.createEmptyAreaRule(getPivotRange(),
      (short) 2);
    rule.setNoData(true);
    rule.setData(format);
    add(rule);
  }

  /**
   * Adds a rule for the empty column data, using a plain format.
   **/
  private void addEmptyColumnData() {
    // This is a plain format with no colours, unlike its header twin in addEmptyColumnHeader,
    // which uses yellow on black.
    Format format = makePlain(EFontSize.normal, EHorzAlign.normal);
    Rule rule = Rule.createEmptyAreaRule(getPivotRange(),
      (short) 2);
    rule.setNoData(false);
    rule.setNoHeader(true);
    rule.setData(format);
    add(rule);
  }

  /**
   * Adds a rule for the row grand total label.  It uses a black on
   * yellow format with a thick black bottom border.
   **/
  private void addRowGrandTotalHeader() {
    Format format = getBlackOnYellow(EHorzAlign.left);
    setBottomBorder(format, EBorderStyle.thick, EBorderColor.black);

    // The third argument is true only here, in addRowGrandTotalData and in the even subtotal
    // rules, which are also the only data-items rules that set a bottom border. Every other
    // data-items rule passes false.
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, true);
    rule.setNoData(true);
    rule.setRowGrandTotal(true);
    rule.setData(format);
    add(rule);
  }

  /**
   * Adds a rule for the row grand total data.  It uses a black on
   * yellow format with a thick black bottom border.
   **/
  private void addRowGrandTotalData() {
    // The data cells use normal alignment, while the header in addRowGrandTotalHeader is left
    // aligned. Both share the thick black bottom border.
    Format format = getBlackOnYellow(EHorzAlign.normal);
    setBottomBorder(format, EBorderStyle.thick, EBorderColor.black);

    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, true);
    rule.setNoHeader(true);
    rule.setNoData(false);
    rule.setRowGrandTotal(true);
    rule.setData(format);
    add(rule);
  }

  /**
   * Adds a rule for the column grand total header, using the yellow
   * on black format.
   **/
  private void addColumnGrandTotal() {
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(true);
    rule.setColumnGrandTotal(true);
    rule.setData(getYellowOnBlack(EHorzAlign.normal));
    add(rule);
  }

  /**
   * Adds a rule for the column grand total data, which is right
   * aligned.
   **/
  private void addColumnGrandTotalData() {
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(false);
    rule.setNoHeader(true);
    rule.setColumnGrandTotal(true);
    rule.setData(getRightAligned());
    add(rule);
  }

  /**
   * Adds a rule for the column headers, using the yellow on black
   * format.
   **/
  private void addColumnHeaders() {
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(true);
    rule.setData(getYellowOnBlack(EHorzAlign.normal));
    // These are the same filter values as in addColumnData, so the header and its data cells stay
    // matched.
    rule.addFilter(new PositionalFilter((short) 2,
      31, 31, 8191));
    add(rule);
  }

  /**
   * Adds a rule for the right aligned data under the column headers.
   **/
  private void addColumnData() {
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(false);
    rule.setNoHeader(true);
    rule.setData(getRightAligned());
    rule.addFilter(new PositionalFilter((short) 2,
      31, 31, 8191));
    add(rule);
  }

  /**
   * Adds a rule for the last column headers.  These use a right
   * aligned yellow on black format.
   **/
  private void addLastColumnHeaders() {
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(true);
    rule.setData(getYellowOnBlack(EHorzAlign.right));
    // This filter starts at 24 and ends with 1 where the other column header filters use 31 and
    // 8191. It repeats the values used by the last row rules.
    rule.addFilter(new PositionalFilter(
      (short) 2, 24, 31, 1));
    add(rule);
  }

  /**
   * Adds a default rule for the row field headers.  This rule uses
   * a left alignment.
   **/
  private void addRowFieldDefaults() {
    Format format = getLeftAligned();
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(true);
    rule.setData(format);
    // This is identical to the filter in addRowFieldDefaultsIndented. The two rules differ only in
    // setIndentedHeading.
    rule.addFilter(new PositionalFilter((short) 1,
      31, 31, 24575));
    add(rule);
  }

  /**
   * Adds a default rule for the row field headers.  This rule uses an
   * indented heading.
   **/
  private void addRowFieldDefaultsIndented() {
    Format format = getLeftAligned();
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setIndentedHeading(true);
    rule.setNoData(true);
    rule.setData(format);
    rule.addFilter(new PositionalFilter((short) 1,
      31, 31, 24575));
    add(rule);
  }
  
  
  /**
   * Adds a rule for the first row headers. These use a black on yellow format with 
   * an indented heading.  
   **/
  private void addFirstRowHeaders() {
    Rule rule = Rule.createDataItemsRule(getPivotRange(), true, false);
    rule.setNoData(true);
    rule.setData(getBlackOnYellow(EHorzAlign.left));
    rule.setIndentedHeading(true);
    rule.setPartialCol1(0);
    rule.setPartialCol2(0);
    rule.addFilter(new PositionalFilter((short) 1,
      17, 31, 1));
    add(rule);
  }

  
  /**
   * Adds a rule for the hidden detail row headers. These use a bold black format with 
   * an indented heading.  
   **/
  private void addHiddenDetailRowHeaders() {
    Format format = makeBold(EFontSize.normal,
                             EFontColor.black,
                             EBackgroundColor.automatic,
                             EHorzAlign.normal);
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(true);    
    // This is the only header rule that calls setNoHeader, and it passes false.
    rule.setNoHeader(false);
    rule.setIndentedHeading(true);    
    rule.setData(format);
    rule.addFilter(new PositionalFilter((short) 1,
      31, 31, 8192));
    add(rule);
  }
  
  /**
   * Adds a rule for hidden detail row data. This rule uses the bold black format.
   **/
  private void addHiddenDetailRowData() {
    Format format = makeBold(EFontSize.normal,
                             EFontColor.black,
                             EBackgroundColor.automatic,
                             EHorzAlign.normal);
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(false);
    rule.setNoHeader(true);
    rule.setData(format);
    rule.addFilter(new PositionalFilter((short) 1,
      31, 31, 8192));
    add(rule);
  }
  
  /**
   * Adds a rule for the odd row headers.  These sport a left
   * aligned, bold format that uses an indented heading.
   **/
  private void addOddRowHeaders() {
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(true);
    rule.setData(getLeftAlignedBold());
    rule.setIndentedHeading(true);
    // Odd row rules use 2 where even row rules use 4, and all other filter values match.
    // addOddRowData repeats this filter for the data cells.
    rule.addFilter(new PositionalFilter((short) 1,
      2, 31, 1));
    add(rule);
  }

  /**
   * Adds a rule for the even row headers.  These use dark gray left
   * aligned bold text; the format is indented.
   **/
  private void addEvenRowHeaders() {
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(true);
    rule.setData(getDarkGrayBold(EHorzAlign.left));
    rule.setIndentedHeading(true);
    rule.addFilter(new PositionalFilter((short) 1,
      4, 31, 1));
    add(rule);
  }

  /**
   * Adds a rule for the last row headers.  This uses dark gray left
   * aligned text.
   **/
  private void addLastRowHeaders() {
    Format format = getDarkGray(EHorzAlign.left);
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(true);
    rule.setData(format);
    rule.addFilter(new PositionalFilter((short) 1,
      24, 31, 1));
    add(rule);
  }

  /**
   * Adds a rule for the bold style applied to the odd row data.
   **/
  private void addOddRowData() {
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(false);
    rule.setNoHeader(true);
    rule.setData(getBold());
    // Indented heading is set on this data rule too, mirroring addOddRowHeaders. addEvenRowData
    // does the same.
    rule.setIndentedHeading(true);
    rule.addFilter(new PositionalFilter((short) 1,
      2, 31, 1));
    add(rule);
  }

  /**
   * Adds a rule for the even row data.  These use the dark gray bold
   * style.
   **/
  private void addEvenRowData() {
    Format format = getDarkGrayBold(EHorzAlign.normal);
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(false);
    rule.setNoHeader(true);
    rule.setData(format);
    rule.setIndentedHeading(true);
    rule.addFilter(new PositionalFilter((short) 1,
      4, 31, 1));
    add(rule);
  }

  /**
   * Adds a rule for the last row data.  This uses the dark gray
   * style.
   **/
  private void addLastRowData() {
    Format format = getDarkGray(EHorzAlign.normal);
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(false);
    rule.setNoHeader(true);
    rule.setData(format);
    rule.addFilter(new PositionalFilter((short) 1,
      24, 31, 1));
    add(rule);
  }
  
    /**
   * Adds a rule for the subtotal column label at the first row field level. This uses
   * the black on yellow format  
   **/
  private void addFirstRowSubtotalHeaders() {
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(true);  
    rule.setData(getBlackOnYellow(EHorzAlign.left));
    // This shares 17 with addFirstRowHeaders, but its last value is 8190 rather than 1. All
    // subtotal rules end with 8190, while the plain row rules end with 1.
    rule.addFilter(new PositionalFilter((short) 1,
      17, 31, 8190));  
    add(rule);
  }
  
  /**
   * Adds a rule for the odd subtotal row labels.  This
   * uses a left aligned, bold format.
   **/
  private void addOddRowSubtotalHeaders() {
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(true);
    rule.setData(getLeftAlignedBold());
    rule.addFilter(new PositionalFilter((short) 1,
      2, 31, 8190));
    add(rule);
  }
  
  /**
   * Adds a rule for the even subtotal row labels.  This uses the dark
   * gray bold format with a thin dark gray border below.
   **/
  private void addEvenRowSubtotalHeaders() {
    Format format = getDarkGrayBold(EHorzAlign.left);
    // The thin dark gray border is set only on the even subtotal header and data. The odd and
    // first-level subtotal rules have no border.
    setBottomBorder(format, EBorderStyle.thin, EBorderColor.darkGray);

    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, true);
    rule.setNoData(true);
    rule.setData(format);
    rule.addFilter(new PositionalFilter((short) 1,
      4, 31, 8190));  
    add(rule);
  }

  
  
  /**
   * Adds a rule for the subtotal column data at the first row field level. This uses
   * the same format as the subtotal column label.
   **/
  private void addFirstRowSubtotalData() {
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(false);
    rule.setNoHeader(true);
    rule.setData(getBlackOnYellow(EHorzAlign.normal));
    rule.addFilter(new PositionalFilter((short) 1,
      17, 31, 8190));  
    add(rule);
  }

  /**
   * Adds a rule for the odd subtotal rows.  This uses a rule with a
   * bold format.
   **/
  private void addOddRowSubtotalData() {
    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, false);
    rule.setNoData(false);
    rule.setNoHeader(true);
    rule.setData(getBold());
    rule.addFilter(new PositionalFilter((short) 1,
      2, 31, 8190));
    add(rule);
  }

  /**
   * Adds a rule for the even subtotal rows.  This uses a rule with the
   * dark gray bold format and a thin dark gray border below.
   **/
  private void addEvenRowSubtotalData() {
    Format format = getDarkGrayBold(EHorzAlign.normal);
    setBottomBorder(format, EBorderStyle.thin, EBorderColor.darkGray);

    Rule rule = Rule.createDataItemsRule(getPivotRange(), false, true);
    rule.setNoData(false);
    rule.setNoHeader(true);
    rule.setData(format);
    rule.addFilter(new PositionalFilter((short) 1,
      4, 31, 8190));  
    add(rule);
  }
}
