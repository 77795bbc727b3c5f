package com.f1j.ss.pivot;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.SharedConst;

/**
 * Pivot selection stored as rules. updateSSRange evaluates those rules into the backing
 * spreadsheet selection.
 */
public class Selection extends RangeImpl {

  public Selection(com.f1j.ss.Selection ssSel) {
    super(ssSel);
    m_ssSelection = ssSel; // final
  }

  // Spreadsheet selection backing this pivot selection.
  private final com.f1j.ss.Selection m_ssSelection;

  // helper for copy
  @Override
  public Mutable sharedNewInstance(CopyInfo info) {
    // Uses the copy of the backing spreadsheet selection made in the same copy operation. If that
    // copy is not a spreadsheet Selection, the instance comes from super and is not tied to it.
    final SharedConst dstSSSel = m_ssSelection.getDstCopy(info);
    if (dstSSSel instanceof com.f1j.ss.Selection) {
      return new Selection((com.f1j.ss.Selection) dstSSSel);
    }
    return super.sharedNewInstance(info);
  }

  /**
   * Copies all data from <code>c</code> to this <code>Selection</code>.
   *
   * @param c    the <code>Const</code> this object is copied from
   * @param info all copy actions will be tracked with this class
   */
  @Override
  public void sharedCopy(Const c, CopyInfo info) {
    super.sharedCopy(c, info);
    // Outside undo, the copy must be backed by the copy of the source's spreadsheet selection.
    assert (info.isUndo() || !(c instanceof Selection) || (m_ssSelection == ((Selection) c).m_ssSelection.getDstCopy(info)));
  }

  // ------------------------------------------
  // -- RangeImpl implementation --
  // ------------------------------------------

  @Override
  public final void updateSSRange() {
    final RuleEvaluator ruleEvaluator = getRuleEvaluator();
    try {
      final com.f1j.ss.Selection ssSel = m_ssSelection;
      // Areas and the extra range are cleared first so the rules rebuild them from scratch. The
      // finally clause clears the evaluator even if an evaluation throws.
      ssSel.clearAreas();
      ssSel.getExtraRange().clear();
      for (int i = 0; i < getRuleCount(); i++) {
        ruleEvaluator.evaluate(getRule(i), ssSel, ssSel.getExtraRange());
      }
      ssSel.checkHooks();
    } finally {
      ruleEvaluator.clear();
    }
  }

  boolean isWholePivotRange() {
    validate();
    // True only for exactly one rule of this type. Any additional rule makes it false.
    return (getRuleCount() == 1
        && getRule(0).getType() == Rule.RuleType.eTypePivotRange);

  }

  boolean isTopLeft() {
    validate();
    return (getRuleCount() == 1
        && getRule(0).getType() == Rule.RuleType.eTypeTopLeft);
  }

  // Toggles between the whole pivot range and its top left area
  void toggleTopLeft(PivotRangeImpl pivotRange) {
    validate();
    setControlling(true);
    setPivotRange(pivotRange);
    // A single whole-range rule switches to the top-left area. Anything else, including no rules
    // or a top-left rule, becomes the whole range.
    if (getRuleCount() == 1
        && getRule(0).getType() == Rule.RuleType.eTypePivotRange) {
      // user can toggle off the pivot range selection to enable
      // selection of blanks column header/corner
      selectTopLeftArea(pivotRange);
    } else {
      final Rule rule = Rule.createPivotRangeRule(pivotRange);
      clearRulesAndAdd(rule);
    }
    invalidateSSRange();
  }

  private void selectTopLeftArea(PivotRangeImpl pivotRange) {
    final Rule rule = Rule.createTopLeftRule(pivotRange, false);
    clearRulesAndAdd(rule);
    setPivotSelectionType(true, false);
  }

  void setBlankColumnArea(PivotRangeImpl pivotRange, boolean includeDataArea) {
    validate();
    setControlling(true);
    setPivotRange(pivotRange);
    final Rule rule = Rule.createBlankColumnHeaderRule(pivotRange, includeDataArea);
    clearRulesAndAdd(rule);
    invalidateSSRange();
  }

  void setFieldTitleArea(PivotField field) {
    validate();
    setControlling(true);
    setPivotRange(field.getPivotRange());
    final short type = field.getArea().getType();
    // Only area types 1, 2 and 3 get a title rule. For any other type the existing rules stay, but
    // the range is still invalidated.
    if ((type == 1) || (type == 3) || (type == 2)) {
      final Rule rule = Rule.createFieldTitleRule(field.getPivotRange(), field);
      clearRulesAndAdd(rule);
    }
    invalidateSSRange();
  }

  boolean isFieldDataSelection(PivotField field) {
    validate();
    // Looks only at the first rule, and only when this selection is controlling.
    if (isControlling() && getRuleCount() >= 1) {
      final Rule r = getRule(0);
      if (r.isDataRule() && r.getFilterCount() == 1) {
        final com.f1j.ss.pivot.Filter filter = r.getFilter(0);
        if (filter instanceof ItemFilter) {
          final ItemFilter itemFilter = (ItemFilter) filter;
          // item count 0 means select all items ie the field
          return (itemFilter.getAbstractField() == field
              && itemFilter.getItemCount() == 0
              && itemFilter.getApplyFlags() == 1);
        }
      }
    }
    return false;
  }

  private static enum SelectionActions {
    TOGGLE,
    TITLES,
    VALUES;
  }

  void toggleField(PivotField field) {
    selectField(field, PivotRangeModel.PivotSubtotalType.DATA, SelectionActions.TOGGLE);
  }

  void setPivotSelectionField(PivotField field, PivotRangeModel.PivotSubtotalType appliesTo,
      PivotRangeModel.PivotSelectionType selType) {
    // When the data field has a single item, selecting its summary is the same as selecting the
    // whole table.
    if (field.isSummary() && field.getPivotRange().getDataField().getItemCount() == 1) {
      setEntireTablePivotSelection(selType, field.getPivotRange());
    } else {
      selectField(field, appliesTo, SelectionActions.VALUES);
      setPivotSelectionType(selType);
    }
  }

  void setPivotSelectionFieldTitles(PivotField field) {
    selectField(field, PivotRangeModel.PivotSubtotalType.DATA, SelectionActions.TITLES);
  }

  void setEntireTablePivotSelection(PivotRangeModel.PivotSelectionType selType, PivotRangeImpl pivotRange) {
    validate();
    setControlling(true);
    setPivotRange(pivotRange);
    final Rule rule = Rule.createPivotRangeRule(getPivotRange());
    clearRulesAndAdd(rule);
    invalidateSSRange();
    setPivotSelectionType(selType);
  }

  void setPivotSelectionBlankLines(PivotRangeImpl pivotRange) {
    setBlankColumnArea(pivotRange, false);
  }

  private void selectField(PivotField field, PivotRangeModel.PivotSubtotalType appliesTo, SelectionActions mode) {
    validate();
    setControlling(true);
    setPivotRange(field.getPivotRange());
    if (field.isSummary()) {
      selectSummary((Summary) field);
    } else {
      // With TOGGLE, a field whose data is already selected gets its title selected, and one whose
      // title is selected gets its data selected, so repeated clicks alternate. Fields in area
      // type 3 always get the title.
      if (mode == SelectionActions.TITLES
          || (mode == SelectionActions.TOGGLE
          && (isFieldDataSelection(field)
          || field.getArea().getType() == 3))) {
        final Rule rule = Rule.createFieldTitleRule(field.getPivotRange(), field);
        clearRulesAndAdd(rule);
      } else {
        selectField(field, appliesTo);
      }
    }
    invalidateSSRange();
  }

  private void selectSummary(Summary summary) {
    final DataArea.DataField dataField = summary.getBase().getPivotRange().getDataArea().getDataField();

    // rule for the base field item

    final Rule rule = Rule.createLineItemRule(summary.getPivotRange());

    final ItemFilter filter = new ItemFilter(rule, dataField, true);
    filter.setAppliesTo((short) 0, true);
    filter.addItem(summary);
    rule.addFilter(filter);

    // The rules are cleared only after the new rule is built, because the rule is created from the
    // summary's own range.
    clearRules();
    addFilterAndRule(dataField, rule, (short) 0);
  }

  // applies to the field that is selected
  private void selectField(PivotField field, PivotRangeModel.PivotSubtotalType appliesTo) {
    clearRules();
    // indented fields are covered by the indented heading rule below
    if (field.isDataField() || !((FieldImpl) field).isIndented()) {
      addFilterAndRule(field, Rule.createDataItemsRule(field.getPivotRange()), (short) appliesTo.getValue());
    }
    // add data rules for indented headings if any
    final PivotRangeImpl pivotRange = getPivotRange();
    // An indented row area adds a second rule covering data under indented headings, even when the
    // first rule was skipped for an indented field.
    if (pivotRange != null && pivotRange.getRowArea().isIndented()) {
      final Rule rule = Rule.createDataItemsRule(field.getPivotRange(), false,
          true);  // only data with indented headers
      rule.setIndentedHeading(true);
      addFilterAndRule(field, rule, (short) appliesTo.getValue());
    }
  }

  private void addFilterAndRule(PivotField field, Rule rule, short appliesTo) {
    final ItemFilter filter = new ItemFilter(rule, field, true);
    filter.setAppliesTo(appliesTo, true);
    rule.addFilter(filter);
    addRule(rule);
  }

  /**
   * Each page field other than filterOut that has a page item adds a filter, so the selection
   * follows the current page choices. Fields with no page item add nothing.
   */
  private void addFilteredPageItems(Rule rule, FieldImpl filterOut) {
    final PageArea pageArea = getPivotRange().getPageArea();
    int i = pageArea.getFieldCount();
    while (i-- > 0) {
      final FieldImpl field = (FieldImpl) pageArea.getField(i);
      if (field != filterOut && field.getPageItem() != null) {
        final ItemFilter rangeFilter = new ItemFilter(rule, field, false);
        rangeFilter.setAppliesTo((short) 0, true);
        rangeFilter.addItem(field.getPageItem());
        rule.addFilter(rangeFilter);
      }
    }
  }

  // Selects whole pivot range for a given field,
  // and selects a specific item in the field.
  void setPageItemSelection(FieldImpl field) {
    validate();
    assert (field.getArea().getType() == 3);
    setControlling(true);
    setPivotRange(field.getPivotRange());

    final Rule rule = Rule.createLineItemRule(getPivotRange());
    // No identical for filter on page field.
    final ItemFilter filter = new ItemFilter(rule, field, true);
    filter.setAppliesTo((short) 0, true);
    // NO item = All Items in page field.
    if (field.getPageItem() != null) {
      filter.addItem(field.getPageItem());
    }
    rule.addFilter(filter);
    addFilteredPageItems(rule, field);
    clearRulesAndAdd(rule);
    invalidateSSRange();
  }

  // Adds a pivot item range to the existing rule-based selection.
  void addPageItemSelection(FieldImpl field) {
    validate();
    // Requires at least one rule, because rule 0 is extended.
    assert (isPivotItemSelection());
    assert (field.getArea().getType() == 3);
    // The page range is added to previous rule.
    final Rule rule = getRule(0);

    // Check whether this field already exists in any
    // of filters in this rule.
    ItemFilter filter = (ItemFilter) rule.findFilter(field);

    // If the field is already filtered, the filter is left unchanged and only the range is
    // invalidated.
    if (filter == null) {
      filter = new ItemFilter(rule, field, false);
      // No identical for filter on page field.
      filter.setAppliesTo((short) 0, true);
      if (field.getPageItem() != null) {
        filter.addItem(field.getPageItem());
      }
      rule.addFilter(filter);
    }
    invalidateSSRange();
  }

  // A RCArea specifies row or column area.
  // Finds a field and a item in the field for corresponding index,
  // and creates range. Then replaces current rule's range with new range.
  void setLineItemSelection(RCArea rcArea, int nLine, int nIndex) {
    validate();
    setControlling(true);
    setPivotRange(rcArea.getPivotRange());

    final Rule rule = Rule.createLineItemRule(getPivotRange());
    final LineItem line = rcArea.getLineItem(nLine);

    final short lineType = line.getType();

    // Type 13 or an empty line selects a grand total. Row area type 1 gives the row grand total,
    // and any other type gives the column grand total.
    if (lineType == 13 || line.getNumElements() == 0) {

      // This case means the void item.

      // For the case that user selects void item.
      // 1) column area. Select whole column (column grand total).
      // 2) row area. Select whole row (row grand total).
      if (rcArea.getType() == 1) {
        rule.setRowGrandTotal(true);
      } else {
        rule.setColumnGrandTotal(true);
      }

      // restrict to the item of the data field, if there is one
      final int dataFieldIndex = rcArea.getDataFieldIndex();
      // A negative index means the area has no data field, so the grand total is not narrowed.
      if (dataFieldIndex >= 0) {
        final ItemFilter filter = new ItemFilter(rule, rcArea.getField(dataFieldIndex), false);
        filter.setAppliesTo((short) 0, true);
        filter.addItem(line.getElement(dataFieldIndex));
        rule.addFilter(filter);
      }
    } else {
      final PivotField field = rcArea.getField(nIndex);
      // if subtotal (more than one item needed) then
      // use the subtotal type unless its none in which case it means a detail
      if (nIndex == line.getMaxViewIndex() - 1 && lineType != 0) {
        // No identical for subtotal.
        final ItemFilter filter = new ItemFilter(rule, field, true);
        filter.setAppliesTo(lineType, true);
        rule.addFilter(filter);
      } else {
        final AbstractItem item = line.getElement(nIndex);
        final ItemFilter filter = new ItemFilter(rule, field, true);
        filter.setAppliesTo((short) 0, true);
        filter.addItem(item);
        rule.addFilter(filter);
      }
      if (!field.isDataField()) {
        // include indented headers for this field if the item is indented
        // field test avoids repeating for every sub total
        if (line.getIdentical() == nIndex
            && line.isIndentedData()
            && ((FieldImpl) field).isIndented()) {
          rule.setIndentedHeading(true);
        }
      }
    }
    // null, so every page field that has a page item filters the selection.
    addFilteredPageItems(rule, null);
    clearRulesAndAdd(rule);
    invalidateSSRange();
  }

  void setPivotSelectionBlankLines(PivotField outerRowField, PivotRangeModel.PivotSelectionType selType) {
    validate();
    setControlling(true);
    setPivotRange(outerRowField.getPivotRange());
    final Rule rule = Rule.createLineItemRule(getPivotRange());
    final ItemFilter filter = new ItemFilter(rule, outerRowField, true);
    filter.setAppliesTo((short) 14, true);
    rule.addFilter(filter);
    addFilteredPageItems(rule, null);
    clearRulesAndAdd(rule);
    invalidateSSRange();
    setPivotSelectionType(selType);
  }

  public void setPivotSelectionGrandTotal(PivotRangeImpl pivotRange, boolean row,
      PivotRangeModel.PivotSelectionType selType) {
    validate();
    setControlling(true);
    setPivotRange(pivotRange);
    final Rule rule = Rule.createLineItemRule(getPivotRange());
    if (row) {
      rule.setRowGrandTotal(true);
    } else {
      rule.setColumnGrandTotal(true);
    }
    addFilteredPageItems(rule, null);
    clearRulesAndAdd(rule);
    invalidateSSRange();
    setPivotSelectionType(selType);
  }

  public void setPivotSelectionTopLeft(PivotRangeImpl pivotRange) {
    validate();
    setControlling(true);
    setPivotRange(pivotRange);
    selectTopLeftArea(pivotRange);
    invalidateSSRange();
  }

  public boolean isPivotDataSelection() {
    // First rule in rules engine.
    if (getRuleCount() > 0) {
      final Rule rule = getRule(0);
      if (!rule.isNoData() && rule.isLabelOrDataSelectionAllowed()) {
        return true;
      }
    }
    return false;
  }

  public boolean isPivotLabelSelection() {
    // First rule in rules engine.
    if (getRuleCount() > 0) {
      final Rule rule = getRule(0);
      if (!rule.isNoHeader() && rule.isLabelOrDataSelectionAllowed()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Assuming that this selection is based purely on items (ItemFilters),
   * toggles the LineItem with the given specification.
   * This method is useful for extending an item-based selection.
   *
   * @param rcArea the row or column area
   * @param nLine  the index of the LineItem to be toggled
   * @param nIndex the index of the AbstractItem
   */
  void toggleLineItemSelection(RCArea rcArea, int nLine, int nIndex) {
    validate();

    // assume page items are used only in the first range
    assert (isPivotItemSelection());
    final Rule rule = getRule(0);

    final LineItem line = rcArea.getLineItem(nLine);
    final short lineType = line.getType();

    if (lineType == 13 || line.getNumElements() == 0) {
      if (rcArea.getType() == 1) {
        rule.toggleRowGrandTotal();
      } else {
        rule.toggleColumnGrandTotal();
      }
    } else {
      final PivotField field = rcArea.getField(nIndex);

      if (nIndex == line.getMaxViewIndex() - 1 && lineType != 0) {
        // subtotal case
        if (rule.getFilterCount() == 1) {
          final ItemFilter filter = (ItemFilter) rule.getFilter(0);
          if (filter.getAbstractField() == field) {
            filter.toggleAppliesTo(lineType);
          }
        }
      } else {
        final AbstractItem item = line.getElement(nIndex);
        ItemFilter filter = (ItemFilter) rule.findFilter(field);
        if (filter == null) {
          filter = new ItemFilter(rule, field, false);
          filter.setAppliesTo((short) 0, true);
          filter.addItem(item);
          rule.addFilter(filter);
        } else {
          filter.toggleItem(item);
        }
      }
    }
    invalidateSSRange();
  }

  private void setPivotSelectionType(PivotRangeModel.PivotSelectionType selType) {
    // LABEL selects labels only and DATA selects data only. Any other non-BOTH value turns off
    // both.
    if (selType == PivotRangeModel.PivotSelectionType.BOTH) {
      setPivotSelectionType(true, true);
    } else {
      setPivotSelectionType(selType == PivotRangeModel.PivotSelectionType.LABEL,
          selType == PivotRangeModel.PivotSelectionType.DATA);
    }
  }

  private void setPivotSelectionType(boolean label, boolean data) {
    validate();
    setControlling(true);
    setPivotRange(getPivotRange());
    // Requires at least one rule. Callers run this right after clearRulesAndAdd.
    final Rule rule = getRule(0);
    switch (rule.getType()) {
      case eTypeFieldTitle:
      case eTypeBlankColumnHeader:
        // Do not affect header, data or besides-pivot-range labels and data
        break;
      default:
        rule.setNoHeader(!label);
        rule.setNoData(!data);
        invalidateSSRange();
        break;
    }
  }

}
