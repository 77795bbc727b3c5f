/*
 * Wraps a spreadsheet range with an ordered list of pivot selection rules and turns operations on
 * that selection into changes to a pivot table: hiding, showing detail, reordering, grouping and
 * formatting. When this object controls its sheet range, updateSSRange clears the range's areas
 * and rebuilds them by evaluating each rule in order; when it does not, checkSSRange inspects the
 * range to find the pivot table it lies in and caches it. The selection operations reach pivot
 * fields, items and line items through an ItemIterator over the selected areas, and most of them
 * call validate first and invalidate the pivot range after changing it. The inner API class
 * exposes these operations publicly: it takes the sheet range's lock, checks the pivot range and
 * wraps each change in a ValidationWrapper. The inner SSAPI class answers the sheet-range
 * interface for the hook, turning format setters into differential-format rules.
 */
package com.f1j.ss.pivot;

import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CellFormat;
import com.f1j.ss.RangeHookImpl;
import com.f1j.ss.RangePvt;
import com.f1j.ss.Region;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.filter.AutoFilter;
import com.f1j.ss.styles.DifferentialFormat;
import com.f1j.ss.styles.DifferentialFormatChanger;
import com.f1j.ss.styles.ExtendedFormat;
import com.f1j.ss.styles.ExtendedFormatImpl;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

import java.util.Arrays;

/**
 * Selection hook attached to a sheet range; its rules live in a growable array whose first
 * m_nRules slots are in use, and its pivot range is found by checkSSRange or set through
 * setPivotRange.
 */
public class RangeImpl extends RangeHookImpl implements AreaConstants {

   /**
    * Created on first call to getSSRangeAPI and then reused, so each instance hands out a single
    * sheet-range API object.
    */
   private SSAPI m_ssAPI;
   /**
    * Created lazily by getRuleEvaluator and reused across updateSSRange calls; its state is
    * cleared after every rebuild.
    */
   private RuleEvaluator m_ruleEvaluator;
   /**
    * Scratch list reused by getItems; the array returned there is this same object, so a later
    * getItems call overwrites what an earlier caller still holds. Transient keeps it out of Java
    * serialization.
    */
   private final transient AbstractItem.Array m_tempItems = new AbstractItem.Array();
   /**
    * Created lazily by getAPI; sharedCopy maps the source's API object onto this instance's one.
    */
   private API m_api;

   /**
    * Starts with four slots and is doubled by growRules; slots at or past m_nRules always hold
    * null, because removeRule, clearRules and setRule keep them that way.
    */
   private Rule[] m_rules = new Rule[4];
   private int m_nRules = 0;
   /**
    * Pivot table this selection lies in; checkSSRange resets it to null before searching, and
    * clear forgets it as well.
    */
   private PivotRangeImpl m_pivotRange = null;
   
   //------------------------------------------------------------------------------
   
   public RangeImpl(com.f1j.ss.RangeImpl ssRange) {
      // The sheet range passed here is the one whose areas this hook reads or rebuilds.
      super(ssRange);
   }


   //------------------------------------------------------------------------------
   // for copying sheet to sheet...

   public Mutable sharedNewInstance(CopyInfo info) {
      // The new hook wraps the destination copy of the sheet range, so the copied hook refers to
      // the copied range rather than the source one.
      return new RangeImpl((com.f1j.ss.RangeImpl) getSSRange().getDstCopy(info));
   }


   //------------------------------------------------------------------------------
   
   public void sharedCopy(Const src, CopyInfo info) {
      // The source must be a pivot RangeImpl; any other Const type fails the cast.
      RangeImpl that = (RangeImpl)src;
      // Records this instance's API object (creating it if needed) as the copy of the source's API
      // in info, so references to the source API made during the copy resolve to this one.
      if ( that.m_api != null ) that.m_api.setDstCopy(getAPI(), info);
      
      m_nRules = that.m_nRules;
      // The new array keeps the source's capacity; only the used slots are filled, each with the
      // rule's clone(info), so the remaining slots stay null as the other rule methods expect.
      m_rules = new Rule[that.m_rules.length];
      for ( int i = 0; i < m_nRules; i++ )
         m_rules[i] = (Rule)that.m_rules[i].clone(info);

      // The superclass copy runs after the rules are in place.
      super.sharedCopy(src, info);

      // The pivot range is looked up through the copy info, so it refers to whatever copy of the
      // source's pivot table this copy operation produced.
      m_pivotRange = Helpers.getDstCopy(that.m_pivotRange, info);
   }


   //------------------------------------------------------------------------------

   protected boolean isSheetBased() {
      // Always true here, so showDetail(int,int) and hide always take their sheet-based branches.
      return true;
   }

   //------------------------------------------------------------------------------

   public short checkSSRange() {
      // Returns 0 when the range spans a number of sheets other than one or touches no pivot
      // table, 2 when the whole selection sits inside one pivot area or the whole table is
      // selected, and 1 when it only partly overlaps a pivot area. Example: a range B2:C3 inside a
      // pivot area whose cells are A1:D9 gives 2; A1:F3 against the same area gives 1 provided one
      // of the selected areas intersects it. Only valid while this hook is not controlling the
      // range.
      assert !isControlling();
      
      m_pivotRange = null;
      int rc = 0;
      com.f1j.ss.RangeImpl range = getSSRange();
      // Pivot tables are only searched on the range's single sheet; multi-sheet ranges fall
      // through to 0.
      if ( range.getSheetCount() == 1 ) {
         int row1 = range.getRow1();
         int col1 = range.getCol1();
         int row2 = range.getRow2();
         int col2 = range.getCol2();
         
         SheetImpl sheet = range.getSheet(0);
         // The loop condition stops at the first pivot table that produced a nonzero result, so
         // later tables on the sheet are never checked once one matched.
         for ( int pivot_i = 0; pivot_i < sheet.getPivotRangeCount() && rc == 0; pivot_i++ ) {
            PivotRangeImpl pivot = sheet.getPivotRangeImpl(pivot_i);
            Region region = pivot.getRegion();
            
            // If the entire pivot table is selected, they can add new rules to it...
            //
            if ( isEntirePivotTableSelected(region, range) ) {
               m_pivotRange = pivot;
               rc = 2;
               continue;
            }
            
            // Containment is judged by the two corners of the range's bounding box, row1/col1 and
            // row2/col2, both lying in the same pivot area.
            for ( int area_i = 0; area_i < region.getAreaCount(); area_i++ ) {
               TAreaConst area = region.getAreaConst(area_i);
               if ( area.contains(row1, col1) && area.contains(row2, col2) ) {
                  m_pivotRange = pivot;
                  rc = 2;
               }
               else if ( area.intersects(row1, col1, row2, col2) ) {
                  // The bounding box may intersect the area while none of the separate selected
                  // areas do, so each selected area is tested on its own before reporting a
                  // partial overlap.
                  for ( int areaSel_i = 0; areaSel_i < range.getAreaCount() && rc == 0; areaSel_i++ ) {
                     if ( area.intersects(range.getAreaConst(areaSel_i)) )
                        rc = 1;
                  }
               }
            }
         }
      }

      return (short) rc;
   }

   //------------------------------------------------------------------------------

   private boolean isEntirePivotTableSelected(Region region, com.f1j.ss.RangeImpl ss) {
      // True only when there is exactly one rule, it is of type eTypePivotRange, it covers both
      // headers and data, and the range's bounding box intersects the pivot region.
      if ( getRuleCount() == 1 ) {
         Rule rule = getRule(0);
                  
         Rule.RuleType ruleType = rule.getType();
         if ( ruleType == Rule.RuleType.eTypePivotRange ) {
            
            // There cannot be a hole...
            if ( !rule.isNoData() && !rule.isNoHeader() ) {
               return region.intersects(ss.getRow1(), ss.getCol1(), ss.getRow2(), ss.getCol2());
            }
         }
      }
      return false;
   }
   
   //------------------------------------------------------------------------------
   
   public void onValidate() {}


   //------------------------------------------------------------------------------

   /**
    * Makes this selection the hook that decides the areas of its sheet range, or stops it being
    * that hook.
    */
   void setControlling(boolean controlling) {
      // Both branches check the current state first, so repeated calls with the same value do
      // nothing.
      if ( controlling ) {
         if ( !isControlling() )
            getSSRange().setControllingHook(this);
      } else if ( isControlling() ) {
         getSSRange().clearControllingHook();
      }
   }

   /**
    * Rebuilds the sheet range from the rules after they changed, when this selection controls it.
    */
   void invalidateSSRange() {
      // A non-controlling selection keeps its sheet range as is; the rules only drive the range
      // while this hook controls it.
      if ( isControlling() )
         updateSSRange();
   }

   
   //------------------------------------------------------------------------------
   
   
   RuleEvaluator getRuleEvaluator() {
      // Lazy creation keeps one evaluator per instance.
      if ( m_ruleEvaluator == null )
         m_ruleEvaluator = new RuleEvaluator();
      return m_ruleEvaluator;
   }


   //------------------------------------------------------------------------------
   
   public void updateSSRange() {
      // The range's areas are cleared first, then each rule in list order adds its areas through
      // the evaluator, and checkHooks runs on the result. With no rules the range ends up with no
      // areas. The finally block clears the evaluator even when a rule throws, so leftover state
      // never reaches the next rebuild.
      RuleEvaluator ruleEvaluator = getRuleEvaluator();
      try {
         com.f1j.ss.RangeImpl ssRange = getSSRange();
         ssRange.clearAreas();      
         for ( int i = 0; i < getRuleCount(); i++ ) {
            Rule rule = getRule(i);
            ruleEvaluator.evaluate(rule, ssRange);
         }
         ssRange.checkHooks();
      }
      finally {
         ruleEvaluator.clear();
      }
   }


   //------------------------------------------------------------------------------
   
   public void checkLegal() {
   }

   
   //------------------------------------------------------------------------------

   protected ItemIterator getIterator() {
      // Every query and operation below walks the selection through this iterator over the range's
      // group; each caller calls start on it before reading.
      return AreaItemIterator.getAreaItemIterator(getSSRange().getGroup(),this);
   }

   
   //------------------------------------------------------------------------------

   private void applyCustomFormat(DifferentialFormat format) {
      // For each rule a new Format bound to the pivot range is built, marked applied, linked to
      // the rule in both directions and given the same DifferentialFormat object, then added to or
      // replacing the pivot's format rules. All rules therefore share one format instance. Needs a
      // pivot range; getPivotRange returns null when none was found.
      PivotRangeImpl pivotRange = getPivotRange();
      for ( int i = 0; i < m_nRules; i++ ) {
         Rule rule = getRule(i);
         Format fmtRule = new Format(pivotRange);
         fmtRule.setIsApplied(true);
         fmtRule.setRule(rule);
         rule.setData(fmtRule);
         
         fmtRule.setDifferentialFormat(format);
         pivotRange.addOrReplaceFormatRule(rule);
      }
   }


   //------------------------------------------------------------------------------

   private int getNumSelectedFields(ItemIterator iter) {
      // For a title selection the count is inclusive: first index 1 and last index 3 gives 3. Any
      // other selection counts as 0.
      if ( iter.isFieldTitles() )
         return iter.getLastSelectedFieldIndex() - iter.getFirstSelectedFieldIndex() + 1;
      return 0;
   }

   
   //------------------------------------------------------------------------------
   
   private AbstractItem getReorderItem(PivotField field) throws SelectionException {
      // Summary fields are looked up through the pivot's data field. The selection must yield
      // exactly one distinct item for that field; two selected lines with different items give a
      // size of 2 and an eCannotReorder exception.
      AbstractItem.Array items = getItems(field.isSummary()? getPivotRange().getDataField() : field);      
      if ( items == null || items.getSize() != 1 )
         throw new SelectionException(SelectionException.eCannotReorder);

      return items.get(0);
   }

   
   //------------------------------------------------------------------------------

   private boolean containsFieldTitle() {
      // Reports whether the selection starts as a field-title selection; the iterator is restarted
      // so earlier use does not affect it.
      validate();
      ItemIterator iter = getIterator();
      iter.start();
      return iter.isFieldTitles();
   }

   
   //------------------------------------------------------------------------------
   
   private boolean containsDataLine() {
      validate();
      ItemIterator iter = getIterator();
      iter.start();
      // True when the selection is not on titles and the iterator yields at least one line.
      return !iter.isFieldTitles() && iter.next();
   }

   
   //------------------------------------------------------------------------------
   
   private boolean containsBlankLine() {
      validate();
      ItemIterator iter = getIterator();
      iter.start();
      // Title selections never count as containing this line type.
      if ( iter.isFieldTitles() )
         return false;
      
      // Scans the selected lines and stops at the first one whose item type is 14; an empty
      // selection gives false.
      while ( iter.next() ) {
         if ( iter.getItemType() == 14 )
            return true;
      }
      return false;
   }

   
   //------------------------------------------------------------------------------
   
   private boolean containsGrandTotal() {
      validate();
      ItemIterator iter = getIterator();
      iter.start();
      if ( iter.isFieldTitles() )
         return false;
      
      // Same scan as containsBlankLine, stopping at the first line whose item type is 13.
      while ( iter.next() ) {
         if ( iter.getItemType() == 13 )
            return true;
      }
      return false;
   }

   
   //------------------------------------------------------------------------------
   
   private boolean containsSubtotal() {
      validate();
      ItemIterator iter = getIterator();
      iter.start();
      if ( iter.isFieldTitles() )
         return false;
      
      // Lines of types 0, 14 and 13 are skipped; the first line of any other type returns true.
      // Example: types 0, 13, 5 in that order return true on the third line, while 0, 14, 0 return
      // false.
      while ( iter.next() ) {
         int type = iter.getItemType();
         if ( type == 0 )
            continue;
         
         if ( type == 14 )
            continue;
         
         if ( type == 13 )
            continue;
         
         return true;
      }
      return false;
   }


   //------------------------------------------------------------------------------
   
   private AbstractItem getLastItem(PivotField field) {
      // The field's area is asserted to be of type 1 or 2 and then treated as an RCArea. The
      // lookup starts from the line index of the range's top-left cell, and the result is null
      // when the area has no such item.
      AreaImpl area = field.getArea();
      assert area != null && (area.getType() == 1 || area.getType() == 2);      
      
      RCArea rcArea = (RCArea) area;
      com.f1j.ss.RangeImpl range = getSSRange();
      ItemImpl item = rcArea.getLastItem(field, rcArea.getLineItemIndex(range.getRow1(), range.getCol1()));
      return (item == null?null:item);
   }

   
   //------------------------------------------------------------------------------
   
   private AbstractItem getNextItem(PivotField field) {
      // Same lookup as getLastItem but asks the area for the item after the top-left cell's line.
      AreaImpl area = field.getArea();
       assert area != null && (area.getType() == 1 || area.getType() == 2);      
       
       RCArea rcArea = (RCArea) area;
       com.f1j.ss.RangeImpl range = getSSRange();
       ItemImpl item = rcArea.getNextItem(field, rcArea.getLineItemIndex(range.getRow1(), range.getCol1()));
       return (item == null?null:item);
   }

   
   //------------------------------------------------------------------------------
   
   private AbstractItem getPreviousItem(PivotField field) {
      // Same lookup as getLastItem but asks the area for the item before the top-left cell's line.
      AreaImpl area = field.getArea();
       assert area != null && (area.getType() == 1 || area.getType() == 2);      
       
       RCArea rcArea = (RCArea) area;
       com.f1j.ss.RangeImpl range = getSSRange();
       ItemImpl item = rcArea.getPreviousItem(field, rcArea.getLineItemIndex(range.getRow1(), range.getCol1()));
       return (item == null?null:item);
   }

   
   //------------------------------------------------------------------------------
   
   private void moveToBeginning(PivotField field) throws AccessDeniedException, DataConflictException, SelectionException, F1Exception {
      // A title selection moves the whole field; otherwise the one selected item is given position
      // 0, and getReorderItem throws when more than one distinct item is selected.
      if ( containsFieldTitle() ) {
         field.moveToBeginning();
      }
      else {         
         getReorderItem(field).setPosition(0);
      }
   }

   //------------------------------------------------------------------------------
   
   private void moveToEnd(PivotField field) throws AccessDeniedException, DataConflictException, SelectionException, F1Exception {
      // Title selections move the field itself. Otherwise a summary item uses its own moveToEnd,
      // and a regular item takes the position of the last item found from the top-left line; when
      // there is none, nothing moves.
      if ( containsFieldTitle() ) {
         field.moveToEnd();
      }
      else {
         AbstractItem abstractItem = getReorderItem(field);
         if ( abstractItem.isSummary()) {
            ((Summary)abstractItem).moveToEnd();
         }
         else {            
            AbstractItem item = getLastItem(field);
            if ( item != null ) {
               abstractItem.setPosition(item.getPosition());
            }
         }
      }
   }

   
   //------------------------------------------------------------------------------
   
   private void moveToNext(PivotField field) throws AccessDeniedException, DataConflictException, SelectionException, F1Exception {
      // Same dispatch as moveToEnd, using the next item's position for regular items.
      if ( containsFieldTitle() ) {
         field.moveToNext();
      }
      else {
         AbstractItem abstractItem = getReorderItem(field);
         if ( abstractItem.isSummary()) {
            ((Summary)abstractItem).moveToNext();
         }
         else {
            AbstractItem item = getNextItem(field);
            if ( item != null ) {
               abstractItem.setPosition(item.getPosition());
            }
         }
      }
   }

   
   //------------------------------------------------------------------------------
   
   private void moveToPrevious(PivotField field) throws AccessDeniedException, DataConflictException, SelectionException, F1Exception {
      // Same dispatch as moveToEnd, using the previous item's position for regular items.
      if ( containsFieldTitle() ) {
         field.moveToPrevious();
      }
      else {
         AbstractItem abstractItem = getReorderItem(field);
         if ( abstractItem.isSummary()) {
            ((Summary)abstractItem).moveToPrevious();
         }
         else {
            AbstractItem item = getPreviousItem(field);
            if ( item != null ) {
               abstractItem.setPosition(item.getPosition());
            }
         }
      }
   }

   
   
   //------------------------------------------------------------------------------
   
   
   private AbstractItem.Array getItems(PivotField field) throws SelectionException {
      // The field must be one of the iterator's fields and the selection must not be on titles,
      // else eFieldRequired is thrown. Distinct items are kept in first-seen order: lines holding
      // A, A, B give [A, B]. The returned array is the shared m_tempItems.
      validate();
      m_tempItems.clear();
      
      ItemIterator iter = getIterator();
      iter.start();
      
      int fieldIndex = iter.getFieldIndex(field);
      if (fieldIndex < 0 || iter.isFieldTitles())
         throw new SelectionException(SelectionException.eFieldRequired);
      
      while (iter.next()) {
         AbstractItem item = iter.getItem(fieldIndex);
         if (m_tempItems.find(item) == -1)
            m_tempItems.add(item);
      }
      
      return m_tempItems;
   }

   
   //------------------------------------------------------------------------------
   
   private void hideDetail(PivotField field) throws SelectionException {
      // Summary fields are rejected. For an inner field the work moves to the field one position
      // before it in the same area; nothing happens when the inner field is the data field, sits
      // at position 0, or the preceding field is the data field.
      validate();
      if ( field.isSummary() ) 
         throw new SelectionException(SelectionException.eCannotShowHideDetail);
      
      if ( field.isInner() ) {
         if ( field.isDataField() ) return;
         
         int position = field.getPosition();
         if ( position == 0 )
            return;
         
         AreaImpl area = ((FieldImpl)field).getArea();
         field = area.getField(position-1);
         if ( field.isDataField() )
            return;
      }
      
      
      ItemIterator iter = getIterator();
      iter.start();
      
      // With titles selected only one field may be selected, and every item of the (possibly
      // replaced) field is flagged as having hidden detail.
      if ( iter.isFieldTitles() ) {
         if ( getNumSelectedFields(iter) > 1 )
            throw new SelectionException(SelectionException.eCannotShowHideDetail);

         FieldImpl impl = (FieldImpl) field;
         for ( int count = impl.getNumItems(), i = 0; i < count; i++ )
            impl.getItem(i).setHasHiddenDetail(true);
      } 

      else {
         // Otherwise the field must appear in the selection, and each selected line's item for
         // that field stops showing detail while the line item is marked as hiding details.
         int fieldIndex = iter.getFieldIndex(field);
         if ( fieldIndex < 0 )
            throw new SelectionException(SelectionException.eCannotShowHideDetail);

         // pseudo-assert that the selection boundary will contain
         // a "household" of data lines.
         if ( containsBlankLine() || containsSubtotal() || containsGrandTotal() )
            throw new SelectionException(SelectionException.eCannotShowHideDetail);

         while ( iter.next() ) {
            iter.getItem(fieldIndex).setShowDetail(false);
            LineItem lineItem = iter.getLineItem();
            lineItem.setIsHidingDetails(true);
         }
      }
            
      // Runs only after every item and line flag has been set; an exception above leaves the pivot
      // range without this invalidation.
      getPivotRange().invalidate();
   }
   

   //------------------------------------------------------------------------------
   
   private void showDetail(PivotField field) throws SelectionException {
      // Data fields and summary fields are rejected; there is no inner-field redirection here,
      // unlike hideDetail.
      validate();
      if ( field.isDataField() || field.isSummary() ) 
         throw new SelectionException(SelectionException.eCannotShowHideDetail);
      
      ItemIterator iter = getIterator();
      iter.start();
      // With titles selected only one field may be selected; the assert expects it to be the field
      // passed in, and every item of that field has its hidden-detail flag cleared.
      if ( iter.isFieldTitles() ) {         
         if ( getNumSelectedFields(iter) > 1 )
            throw new SelectionException(SelectionException.eCannotShowHideDetail);

         assert(field == iter.getField(iter.getFirstSelectedFieldIndex()));
         
         FieldImpl impl = (FieldImpl) field;
         for ( int count = impl.getNumItems(), i = 0; i < count; i++ )
            impl.getItem(i).setHasHiddenDetail(false);
      } 
      
      else {
         // Otherwise each selected line's item for the field has hidden detail cleared and the
         // line item stops hiding details.
         int fieldIndex = iter.getFieldIndex(field);
         if ( fieldIndex < 0 )
            throw new SelectionException(SelectionException.eCannotShowHideDetail);
         
         while ( iter.next() ) {
            ItemImpl item = (ItemImpl)iter.getItem(fieldIndex);
            item.setHasHiddenDetail(false);
            LineItem lineItem = iter.getLineItem();
            lineItem.setIsHidingDetails(false);
         }
      }
      
      getPivotRange().invalidate();
   }

   
   
   //------------------------------------------------------------------------------
   
   private boolean inTopLeftArea(int row, int col) { 
      // Only the classic layout has this region: the cell area of the data area's layout info at
      // index 1. Other layouts, or a missing layout info, always give false.
      PivotRangeImpl pivotRange = getPivotRange();
      if ( pivotRange.wantsClassicLayout() ) {
         AreaImpl.LayoutInfo li = pivotRange.getDataArea().getLayoutInfo(1);
         return li != null && li.getCellArea().contains(row, col);
      }
      return false;
   }

   
   //------------------------------------------------------------------------------
   
   private boolean canShowHideDetail(int row, int col) {
      // The cell must be in the selection, the selection must contain none of the line types
      // tested by the three checks, and the cell must lie outside the classic-layout region tested
      // by inTopLeftArea.
      return getSSRange().contains(row, col)
            && !containsBlankLine() && !containsSubtotal() && !containsGrandTotal()
            && !inTopLeftArea(row, col);
   }
   
   
   //------------------------------------------------------------------------------

   private SheetImpl showDetail(int row, int col) throws SelectionException, F1Exception {      
      // A cell in the data area is passed to the pivot range's own showDetail, and the sheet it
      // returns is handed back; a cell in a row or column area expands the field at that cell and
      // returns the pivot's own sheet. A cell outside every area throws eCannotShowHideDetail.
      validate();
      if ( !canShowHideDetail(row, col))
         throw new SelectionException(SelectionException.eCannotShowHideDetail);
      
      PivotRangeImpl pivotRange = getPivotRange();
      if ( isSheetBased() ) {
         AreaImpl area = pivotRange.getArea(row, col);
         if ( area == null )
            throw new SelectionException(SelectionException.eCannotShowHideDetail);

         if ( area.isDataArea() ) 
            return pivotRange.showDetail(row, col);

         else {            
            PivotField field = area.getField(row, col);
            showDetail(field);
            return pivotRange.getSheet();
         }
      }

      else {
         ItemIterator iter = getIterator();
         iter.start();
         PivotField field = iter.getField(iter.getFirstSelectedFieldIndex());
         showDetail(field);
         return pivotRange.getSheet();
      }
      
   }

   
   //------------------------------------------------------------------------------

   private void showInnerDetail(PivotField field, PivotField innerField) throws AccessDeniedException, DataConflictException, SelectionException, F1Exception {
      // Every item of the field is first set not to show detail, then showDetail(field) clears the
      // hidden-detail flags for the selection, and finally the inner field is inserted into the
      // outer field's area with position -1. When the outer field has no area the insert is
      // skipped but the pivot is still invalidated.
      validate();
      int count = field.getItemCount();
      for ( int i = 0; i < count; i++ ) {
         AbstractItem item = field.getAbstractItem(i);
         item.setShowDetail(false);
      }

      showDetail(field);
      
      AreaImpl area = field.getArea();
      if ( area != null )
         area.insertField(innerField.getArea(), innerField, -1);
      
      getPivotRange().invalidate();
   }

   
   
   //------------------------------------------------------------------------------

   private void addItemsToHideList(AbstractItem.Array in, AbstractItem.Array out) {
      // Appends every item of in to out in order; items already present in out are added again.
      for ( int count = in.getSize(), i = 0; i < count; i++ ) {      
         out.add(in.get(i));
      }
   }
   
   
   //------------------------------------------------------------------------------

   private boolean okayToHideItems(AbstractItem.Array items) {
      // Decides whether hiding the items would be allowed. Items from more than one field return
      // true as soon as a second field appears, summaries counting as items of the data field. An
      // empty list or one made only of summaries returns true. For a single regular field the
      // answer is false when the count equals the field's visible items: with 3 visible items,
      // hiding 3 gives false and hiding 2 gives true.
      DataArea dataArea = getPivotRange().getDataArea();
      DataArea.DataField dataField = dataArea.getDataField();
      PivotField field = null;
      
      int count = items.getSize();
      for ( int i = 0; i < count; i++ ) {
         AbstractItem item = items.get(i);
         if ( item.isSummary() ) {
            if ( field == null ) {
               field = dataField;
            }
            else if ( field != dataField ) {
               // if the data field is regular field, then there can be multiple summaries
               return true;
            }
         }
         
         else {
            ItemImpl impl = (ItemImpl)item;
            if ( field == null ) {
               field = impl.getField();
            }
            else if ( field != impl.getField() ) {            
               return true;
            }
         }
      }
         
      if ( field == null || field == dataField ) return true;
      
      try {
         FieldImpl impl = (FieldImpl)field;
         return impl.getNumVisibleItems() != count;
      } catch (DataConflictException e) {
         // The assert only logs the exception when assertions are on; in every case the method
         // then reports false.
         assert(logException(e));
      }
      return false;
   }
   
   
   //------------------------------------------------------------------------------
   
   private void hideItems(AbstractItem.Array items) throws AccessDeniedException, F1Exception {
      // Summaries are removed from the data area as fields; regular items are only flagged hidden
      // and stay in their field.
      DataArea dataArea = getPivotRange().getDataArea();
      for ( int count = items.getSize(), i = 0; i < count; i++ ) {
         AbstractItem item = items.get(i);
         if ( item.isSummary() ) {            
            dataArea.removeField((Summary)item);
         }
         else {
            ((ItemImpl)item).setIsHidden(true);
         }
      }
   }


   //------------------------------------------------------------------------------               

   private void hideLineItems(LineItem.Array lineItems, RCArea rcArea) throws F1Exception {
      // Each line item is undone on the field found at its identical index. For subtotal or
      // block-total lines, an automatic subtotal becomes none; a custom subtotal loses this line's
      // type, and the field drops to none when no custom subtotal is left. Blank lines turn off
      // the field's blank line, and a grand total line turns off the row or column grand total
      // according to the area's orientation.
      PivotRangeImpl pivotRange = getPivotRange();
      for ( int count = lineItems.getSize(), i = 0; i < count; i++ ) {
         LineItem lineItem = lineItems.get(i);
         if ( lineItem.isSubtotal() || lineItem.isBlockTotal() ) {
            FieldImpl field = (FieldImpl) rcArea.getField(lineItem.getIdentical());
            if ( field.getSubtotalType() == FieldSettings.ESubtotalType.eAutomatic ) {
               field.setSubtotalType(FieldSettings.ESubtotalType.eNone);
            }
            else {
               assert(field.getSubtotalType() == FieldSettings.ESubtotalType.eCustom);
               field.setSubtotalEnabled(lineItem.getType(), false);
               if ( !field.hasCustomSubtotal() ) {
                  field.setSubtotalType(FieldSettings.ESubtotalType.eNone);
               }
            }
         }

         else if ( lineItem.isBlankLine() ) {
            FieldImpl field = (FieldImpl) rcArea.getField(lineItem.getIdentical());
            field.setWantBlankLine(false);
         }

         else if ( lineItem.isGrandTotal() ) {
            if ( rcArea.isRow() ) {
               pivotRange.setHasRowGrandTotal(false);
            } else {
               pivotRange.setHasColumnGrandTotal(false);
            }
         }
         
         else {
            assert(dumpStack());
         }
      }
   }
   
   
   //------------------------------------------------------------------------------
   private void doSheetBasedHide(ItemIterator iter) throws AccessDeniedException, SelectionException, F1Exception {

      // The selection must be on exactly one sheet and consist of one area; the order of these
      // checks decides which exception a caller sees.
      com.f1j.ss.RangeImpl range = getSSRange();
      if ( range.getSheetCount() == 0 )
         throw new SelectionException(SelectionException.eGeneric);
      if ( range.getSheetCount() > 1 )
         throw new SelectionException(SelectionException.eNoMultipleSheets);
      if ( range.getAreaCount() > 1 )
         throw new SelectionException(SelectionException.eOnlyOneArea);
      iter.start();


      // The selection must lie in a row or column area; null or the data area cannot be hidden
      // this way, and the page area is only caught by an assert before returning without changes.
      PivotRangeImpl pivotRange = getPivotRange();
      AreaImpl area = iter.getPivotArea();
      DataArea dataArea = pivotRange.getDataArea();
      if ( area == null || area == dataArea ) {
         throw new SelectionException(SelectionException.eCannotHide);
      }
      
      if ( area == pivotRange.getPageArea() ){
         assert(false);
         return;
      }
      
      RCArea rcArea = (RCArea)area;
      // lastSelField is the deepest selected field index; every line's identical index is compared
      // against it to decide whether the line's items are hidden.
      int lastSelField = iter.getLastSelectedFieldIndex();
      LineItem lastHideItem = null;

      // The walk keeps state across lines: whether items are being collected, the identical index
      // where collection began (firstField), the previous line's identical, and the line that
      // started collection (lastHideItem).
      int prevIdentical = lastSelField;
      boolean hidingItems = false;
      int firstField = -1;
      int lastLineIndex = -1;
      boolean initial = true;
      
      // hideLineItems collects non-data lines to remove through hideLineItems, hidingItems_array
      // collects items for hideItems, and items holds the current run still being built.
      LineItem.Array hideLineItems = new LineItem.Array();
      AbstractItem.Array hidingItems_array = new AbstractItem.Array();
      AbstractItem.Array items = new AbstractItem.Array();
      
      while ( iter.next() ) {
         LineItem lineItem = iter.getLineItem();
         lastLineIndex = iter.getLineItemIndex();

         // The element at lastSelField is the item this line would hide if it starts or extends a
         // collected run.
         AbstractItem item = lineItem.getElement(lastSelField);
         // lines are only collected while not already hiding items,
         // unless the hide boundary is reached on this line
         boolean firstItemAddedToHidingItems = !hidingItems;
         
         if (  hidingItems ) {
            // While collecting, a line whose identical index is below lastSelField and differs
            // from the previous line's starts a new group at that index.
            int identical = lineItem.getIdentical();
            
            if ( identical < lastSelField && identical != prevIdentical )
            {
               // if it's a new identical and it's less than the selection
               // boundary, then it is considered "household"
               // household = items in this line "below" lastSelField  
               PivotField idField = area.getField(identical);
               // Items are trimmed from the end of the run until one belonging to the field at the
               // new identical index is found (summaries match the data field); then the line's
               // element at that index replaces them.
               int count2 = items.getSize();
               while ( count2-- > 0 ) {
                  AbstractItem household = items.get(count2);
                  if ( household.isSummary() ) {
                     if ( idField == dataArea.getDataField()) 
                        break;
                  }
                  else {
                     if ( idField == ((ItemImpl)household).getField() )
                        break;
                  }
                  items.delete(count2,1);
               }
               
               items.add(lineItem.getElement(identical));

               // if this line/cell does not have a frozen item, then the 
               // "hide boundary" is true, and the current line is not considered
               // "hidden"
               if ( identical <= lastHideItem.getIdentical() ) {
                  hidingItems = false;
                  addItemsToHideList(items, hidingItems_array);
                  items.clear();
                  
                  // reset the value of firstItemAddedToHidingItems if the next
                  // data line is selected
                  firstItemAddedToHidingItems = lineItem.isData(); 
               }
            }
            
            else if ( lineItem.isData() && lastSelField >= lineItem.getIdentical() && lastSelField >= firstField ) {
               // otherwise, if this is data point and the last selected
               // data field is on or after the hidden item
               items.add(item);
            }
         }

         else {
            // if not hiding items yet, tag the first field 
            firstField = lineItem.getIdentical();
         }
         
         // A line starts a run when collection is off and its identical index is at or below
         // lastSelField, or when it is the first line. Data lines start collecting items; other
         // lines are queued for hideLineItems.
         if ( firstItemAddedToHidingItems && ( lastSelField >= lineItem.getIdentical() || initial )) {                
               
            if ( lineItem.isData() ) {
               // if this is data and the last selected field is on or after the current line
               // add this point to lastHideItem (tenative frozen item)
               hidingItems = true;
               lastHideItem = lineItem;
               items.add(item);
            }
            else {
               hideLineItems.add(lineItem);
            }
         }
         
         // Recorded after the decisions above, so the next line compares against this line's
         // identical index.
         prevIdentical = lineItem.getIdentical();
         initial = false;
      }
      
      // in hidingItems state
      // find the next field after lastSelField on the last relevant line
      if ( hidingItems ) {
         // After the walk, if a run is still open, the lines after the last selected line decide
         // which outer item closes it.
         int nextHousehold = -1;
         int numLinesInArea = rcArea.getNumLineItems();

         // The search takes the first following line's identical index and keeps any later smaller
         // index that is not below firstField, stopping at lastSelField or at the first index that
         // does not qualify. Example: firstField 1, lastSelField 2, following identicals 3, 1, 0:
         // 3 is taken, 1 replaces it, 0 is below firstField and ends the search, giving 1. When
         // the selection ends on the area's last line the result is 0.
         if ( lastLineIndex != numLinesInArea - 1 ) {
            // if the last line of the selection boundary is not the last line in the area
            // look the line after; get a sorted list of identicals from that line until 
            // the end or we've found lastSelField, whichever comes first
            for ( int i = lastLineIndex + 1; i < numLinesInArea; i++ ) {
               LineItem lineItem = rcArea.getLineItem(i);
               int identical = lineItem.getIdentical();
               if ( nextHousehold < 0) {
                  nextHousehold = identical;
               }
               else if ( identical < nextHousehold && identical >= firstField) {
                  nextHousehold = identical;
               }
               else {
                  break;
               }
               
               if ( nextHousehold == lastSelField )
                  break;
            }
         } 
         
         else {
            // zeroth identical
            nextHousehold = 0;
         }
         
         // Only a result between firstField and lastSelField trims the run as before and appends
         // the last selected line's element at that index; in the example above the element at
         // index 1 is appended.
         if ( nextHousehold < lastSelField && nextHousehold >= firstField ) {
            PivotField idField = area.getField(nextHousehold);
            int count2 = items.getSize();
            while ( count2-- > 0 ) {
               AbstractItem household = items.get(count2);
               if ( household.isSummary() ) {
                  if ( idField == dataArea.getDataField()) 
                     break;
               }
               else {
                  if ( idField == ((ItemImpl)household).getField() )
                     break;
               }
               items.delete(count2,1);
            }
            items.add(rcArea.getLineItem(lastLineIndex).getElement(nextHousehold));
         }

         addItemsToHideList(items, hidingItems_array);
      }
      
      // The check runs before anything changes, so a rejected hide leaves the pivot untouched.
      if  (!okayToHideItems(hidingItems_array))
         throw new SelectionException(SelectionException.eCannotHide);

      // Items are hidden before line items are removed.
      hideItems(hidingItems_array);
      hideLineItems(hideLineItems, rcArea);
   }
   
   
   //------------------------------------------------------------------------------

   private void hide() throws AccessDeniedException, SelectionException, F1Exception {      
      // A title selection hides each field from the first to the last selected index inclusive;
      // other selections go through doSheetBasedHide, since isSheetBased is true. The pivot range
      // is invalidated only when no exception was thrown.
      validate();
      ItemIterator iter = getIterator();
      iter.start();
      if ( iter.isFieldTitles() ) {
         int last = iter.getLastSelectedFieldIndex();
         for ( int index = iter.getFirstSelectedFieldIndex(); index <= last; index++ ) {
            PivotField field = iter.getField(index);
            field.hide();
         }
      } 
      
      else if ( isSheetBased() ) {
         doSheetBasedHide(iter);
      }
      
      else {
         int index = iter.getFirstSelectedFieldIndex();
         while ( iter.next() ) {
            AbstractItem item = iter.getItem(index);
            if ( item.isSummary() ) {
               ((Summary)item).hide();
            }
            else {
               item.setVisibility(false);
            }
         }
      }

      getPivotRange().invalidate();
   }

   
   //------------------------------------------------------------------------------
   
   private boolean canMove(Range.EMoveType eType, PivotField field) {
      // False when the iterator has no pivot area, or when a summary is moved while the data area
      // holds a single summary.
      validate();
      ItemIterator iter = getIterator();
      PivotRangeImpl pivotRange = getPivotRange();
      iter.start();
      
      if ( iter.getPivotArea() == null || (field.isSummary() && pivotRange.getDataArea().getSummaryCount() == 1))
         return false;

      int index;
      // For summaries the index comes from the iterator's data field position in classic layout
      // and from the summary's index in the data area otherwise; regular fields use their index in
      // the iterator.
      if ( field.isSummary() ) {
         index = (pivotRange.wantsClassicLayout()? iter.getDataFieldIndex() : pivotRange.getDataArea().getSummaryIndex(field));
      }
      else {
         index = iter.getFieldIndex(field);
      }
      
      // For a title selection exactly one field must be selected and it must be this one; the
      // field itself then decides.
      if ( iter.isFieldTitles() ) {
         if (   getNumSelectedFields(iter) > 1 
             || index != iter.getFirstSelectedFieldIndex()) {
            return false;
         }

         return field.canMove(eType);
      }
      
      else {
         // Otherwise the selection must be in an area of type 1 or 2 and cover exactly one line
         // whose item type is 0: a second successful next means more than one line and gives
         // false.
         AreaImpl area = iter.getPivotArea();
         if ( area == null || (area.getType() != 1 && area.getType() != 2)) {
            return false;
         }
         
         if ( !iter.next() )
            return false;
         
         AbstractItem item = iter.getItem(index);
         int eItemType = iter.getItemType();
         if ( eItemType != 0 )
            return false;
         
         if ( iter.next() )
            return false;

         if ( item.isSummary() ) {
            return ((Summary)item).canMove(eType);
         }
         else {
            // Regular items can move toward the start only when a previous item exists, and toward
            // the end only when a next item exists.
            if ( eType == Range.EMoveType.eToBeginning || eType == Range.EMoveType.eToPrevious  ) {
               return getPreviousItem(field) != null;
            }
            
            else if ( eType == Range.EMoveType.eToEnd || eType == Range.EMoveType.eToNext ) {
               return getNextItem(field) != null;
            }
            
            else {
               assert(dumpStack());
            }
         }
      }

      return false;
   }

   
   
   //------------------------------------------------------------------------------
   
      
   private void move(Range.EMoveType eType, PivotField field) throws AccessDeniedException, DataConflictException, SelectionException, F1Exception {
      // Each move type calls its own helper; the pivot range is invalidated after any successful
      // move, including the assert branch for an unknown type.
      validate();
      if ( eType == Range.EMoveType.eToBeginning ) {
         moveToBeginning(field);
      }
      else if ( eType == Range.EMoveType.eToEnd ) {
         moveToEnd(field);
      }
      else if ( eType == Range.EMoveType.eToPrevious ) {
         moveToPrevious(field);
      }
      else if ( eType == Range.EMoveType.eToNext ) {
         moveToNext(field);
      }
      else {
         assert(dumpStack());
      }

      getPivotRange().invalidate();
   }

   
   
   //------------------------------------------------------------------------------
   
   private CacheItem.Array getCacheItems(ItemIterator iter, int index) {
      // Consumes the iterator from its current position, so callers call start first. Cache items
      // are kept distinct in first-seen order.
      assert(!iter.isFieldTitles());

      CacheItem.Array items = new CacheItem.Array();
      while ( iter.next() ) {
         ItemImpl item = (ItemImpl) iter.getItem(index);
         CacheItem cacheItem = item.getCacheItem();
         if ( items.find(cacheItem) == -1 ) {
            items.add(cacheItem);
         }
      }
      return items;
   }

   //------------------------------------------------------------------------------
   
   private void group(PivotField field) throws SelectionException, F1Exception {
      // Rejects fields that already have a group definition, the data field, summaries and fields
      // in the page area.
      validate();      
      if (    field.getFieldGroupDef() != null 
          || field.isDataField() 
          || field.isSummary()
          || field.getArea() == getPivotRange().getPageArea() ) { // Fields in PageArea can't be grouped 
         throw new SelectionException(SelectionException.eCannotGroup);
      }
      
      ItemIterator iter = getIterator();
      iter.start();
      if ( iter.isFieldTitles() )
         throw new SelectionException(SelectionException.eCannotGroup);
      
      int fieldIndex = iter.getFieldIndex(field);
      if (fieldIndex < 0 )
         throw new SelectionException(SelectionException.eCannotGroup);

      // At least two distinct cache items are needed: lines holding X, X, Y give [X, Y] and form a
      // text group, while lines holding only X give one item and throw eCannotGroup.
      CacheItem.Array items = getCacheItems(iter, fieldIndex);
      if ( items.getSize() <= 1 ) 
         throw new SelectionException(SelectionException.eCannotGroup);

      FieldImpl impl = (FieldImpl)field;
      impl.getCacheField().makeTextGroup(items);
   }

   
   //------------------------------------------------------------------------------
   
   private void ungroup(PivotField field) throws SelectionException, F1Exception {
      // Data fields and summaries are rejected. A field with a group definition is ungrouped as a
      // whole without looking at the selection.
      validate();
      if ( field.isDataField() || field.isSummary() )
         throw new SelectionException(SelectionException.eCannotUngroup);
         
      FieldImpl impl = (FieldImpl) field;      
      if ( field.getFieldGroupDef() != null ) {
         impl.ungroup();
      } 
      
      else {
         ItemIterator iter = getIterator();
         iter.start();
         int fieldIndex = iter.getFieldIndex(field);
         if ( fieldIndex < 0 )
            throw new SelectionException(SelectionException.eCannotUngroup);

         // For a title selection with more than one field the call returns silently; with one
         // field the field is ungrouped. Otherwise the distinct selected cache items are
         // ungrouped, and an empty selection throws.
         if ( iter.isFieldTitles() ) {            
            if ( getNumSelectedFields(iter) > 1 ) {
               return;
            }
            impl.ungroup();
         } else {
            CacheItem.Array items = getCacheItems(iter, fieldIndex);
            if (items.getSize() < 1 )
               throw new SelectionException(SelectionException.eCannotUngroup);
   
            ((FieldImpl)field).getCacheField().ungroup(items);
         }
      }
   }


   //------------------------------------------------------------------------------
   
   boolean isPivotItemSelection() {
      // True only when this hook controls its range and holds exactly one rule, a data rule.
      return isControlling() && getRuleCount() == 1 && getRule(0).isDataRule();
   }
   
   
   //------------------------------------------------------------------------------
   // programming interfaces...
   //
   public Rule getRule(int i) {
      // Only asserts the bound; with assertions off, an index in [m_nRules, capacity) returns null
      // and one past the capacity throws ArrayIndexOutOfBoundsException.
      assert(i < m_nRules);
      return m_rules[i];
   }
   
   public int getRuleCount() {
      return m_nRules;
   }
   
   /**
    * Replaces an existing rule, or appends when i equals the count. Example: with 4 rules in a
    * 4-slot array, setRule(4, r) raises the count to 5, grows the array to 8 slots and stores r at
    * index 4.
    */
   public void setRule(int i, Rule rule) {
      if ( i >= m_nRules) {
         assert(i == m_nRules);
         if ( ++m_nRules > m_rules.length )
            growRules();
      }
      m_rules[i] = rule;
   }
   
   public void addRule(Rule rule) {
      setRule(m_nRules, rule);
   }
   
   public void removeRule(int i) {
      assert(i < m_nRules);
      // Later rules shift left one place. Example: with 3 rules, removeRule(0) copies 2 entries
      // from index 1 to index 0, then clears slot 2 and leaves a count of 2.
      System.arraycopy(m_rules, i + 1, m_rules, i, m_nRules - i - 1);
      m_rules[--m_nRules] = null;
   }

   public void clear() {
      // Forgets the pivot range as well; the rules are kept.
      super.clear();
      m_pivotRange = null;
   }

   public void clearRules() {
      // Capacity is kept; only the slots and the count are reset.
      Arrays.fill(m_rules, null);
      m_nRules = 0;
   }

   public void clearRulesAndAdd(Rule rule) {
      clearRules();
      addRule(rule);
   }
   
   protected void growRules() {
      // Doubling keeps appends cheap; the old entries keep their indexes.
      Rule [] rules = new Rule[m_rules.length * 2];
      System.arraycopy(m_rules, 0, rules, 0, m_rules.length);
      m_rules = rules;
   }


   //------------------------------------------------------------------------------   

   public final PivotRangeImpl getPivotRange() {
      // Validates first; the result is null when no pivot table was recorded for this selection.
      validate();
      return m_pivotRange;
   }

   public final void setPivotRange(PivotRangeImpl pivotRange) {
      m_pivotRange = pivotRange;
   }

   
   //------------------------------------------------------------------------------
   /**
    * Gets the field of this range.
    * 
    * @return the field of this range, or null if there is no field.
    * @throws SelectionException if there is more than one field. 
    */
   public PivotField getField() throws SelectionException {
      // Every rule must name the same field, otherwise eNoMultipleFields is thrown; with no rules
      // the result is null.
      validate();
      PivotField field = null;
      for (int i = 0; i < getRuleCount(); ++i) {
         Rule rule = getRule(i);
         assert(!rule.isCacheBased());
         if (field == null) {
            field = (PivotField)rule.getField();
         }
         else if (field != (PivotField)rule.getField()) {         
            throw new SelectionException(SelectionException.eNoMultipleFields);
         }
      }
      
      return field;
   }
      
   //------------------------------------------------------------------------------

   protected class SSAPI extends com.f1j.ss.RangeImpl.HookAPIImpl {
      /**
       * Sheet-range API for this hook: getters return null, entry setters do nothing and return 0,
       * and format setters turn the format into a DifferentialFormat applied to every rule through
       * applyCustomFormat.
       */
      protected SSAPI(com.f1j.ss.RangeImpl impl) {
         super(impl);
      }
      protected Mutable sharedNewInstance(CopyInfo info) {
         // The copy is created as an inner object of the outer hook's destination copy and wraps
         // the destination copy of the sheet range, so both ends point into the copied objects.
         return ((RangeImpl)RangeImpl.this.getDstCopy(info)).new SSAPI((com.f1j.ss.RangeImpl)m_rangeImpl.getDstCopy(info));
      }
      
      //------------------------------------------------------------------------------
      
      protected void sharedCopy(Const src, CopyInfo info) {
         super.sharedCopy(src, info);
      }
    
      public void advancedFilter( CalcFormula in, boolean copy, boolean uniq, CalcFormula out) {}
      public AutoFilter autoFilter() { return null; }

      public CellFormat getCellFormat() { 
         return null;
      }

      public CellFormat getCellFormat(int x, int y) {
         return null;
      }

      public ExtendedFormat getExtendedFormat() { 
         return null;
      }

      public ExtendedFormat getExtendedFormat(int x, int y) {
         return null;
      }
      public String getEntry() { return null; }

      /**
       * The cell format is converted into a new DifferentialFormat against the pivot's workbook,
       * then one Format per rule is added or replaced on the pivot range.
       */
      public void setCellFormat(CellFormat fmt) {
         PivotRangeImpl pivotRange = RangeImpl.this.getPivotRange();
         DifferentialFormat dfmt = new DifferentialFormat();
         DifferentialFormatChanger dfmtChanger  = new DifferentialFormatChanger();
         dfmtChanger.applyCellFormat(fmt, pivotRange.getBook(), dfmt);
         RangeImpl.this.applyCustomFormat(dfmt);
      }

      public void setExtendedFormat(ExtendedFormat fmt) { 
         // Same path as setCellFormat, starting from the implementation behind the ExtendedFormat
         // API object.
         ExtendedFormatImpl cellFormat = ExtendedFormatImpl.fromAPI(fmt);
         DifferentialFormat dfmt = new DifferentialFormat();
         DifferentialFormatChanger dfmtChanger  = new DifferentialFormatChanger();
         dfmtChanger.applyExtendedFormat(cellFormat, RangeImpl.this.getPivotRange().getBook(), dfmt);
         RangeImpl.this.applyCustomFormat(dfmt);
      }
      
      public int setEntry(CharBuffer buf) { return 0; }
      
      public int setEntry(CharBuffer buf, MFTextRuns texts) throws com.f1j.ss.SelectionException, F1Exception { return 0; }
      
   }

  
   //------------------------------------------------------------------------------
   
   public API getAPI() {
      // Lazy creation keeps one API object per instance, which sharedCopy relies on.
      if ( m_api == null ) {
         m_api = new API();
      }
      return m_api;
   }
   
   //------------------------------------------------------------------------------

   public static RangeImpl fromAPI(Range api) {
      // Any Range that is not this class's API object fails the cast with ClassCastException; null
      // maps to null.
      return api == null?null:((API)api).getRangeImpl();
   }
   
   //------------------------------------------------------------------------------
   
   public RangePvt getSSRangeAPI() {
      // Created on first call around the current sheet range and reused afterwards.
      if ( m_ssAPI == null ) {
         m_ssAPI = new SSAPI(getSSRange());
      }
      return m_ssAPI;
   }
   
   //------------------------------------------------------------------------------
   
   protected class API extends SharedObj implements Range {
      /**
       * Public pivot range API: each operation takes the sheet range's lock and releases it in a
       * finally block, so the lock is released even when the call throws.
       */
      protected Mutable sharedNewInstance(CopyInfo info) {
         // The copy is created as an inner object of the destination copy of the outer hook.
         return ((RangeImpl)RangeImpl.this.getDstCopy(info)).new API();
      }
      
      //------------------------------------------------------------------------------
      
      protected void sharedCopy(Const src, CopyInfo info) {
         super.sharedCopy(src, info);
      }

      //------------------------------------------------------------------------------
      
      public void getLock() { RangeImpl.this.getSSRange().getLock(); }
      public void releaseLock() { RangeImpl.this.getSSRange().releaseLock(); }
      
      //------------------------------------------------------------------------------
      
      protected RangeImpl getRangeImpl() { return RangeImpl.this; }
      
      //------------------------------------------------------------------------------
      
      public boolean containsBlankLine() {
         // The query runs under the range lock; the other contains methods below follow the same
         // pattern.
         getLock();
         try { return RangeImpl.this.containsBlankLine(); }
         finally { releaseLock(); }
      }

      public boolean containsDataLine() {
         getLock();
         try { return RangeImpl.this.containsDataLine(); }
         finally { releaseLock(); }
      }

      public boolean containsFieldTitle() {
         getLock();
         try { return RangeImpl.this.containsFieldTitle(); }
         finally { releaseLock(); }
      }

      public boolean containsGrandTotal() {
         getLock();
         try { return RangeImpl.this.containsGrandTotal(); }
         finally { releaseLock(); }
      }

      public boolean containsSubtotal() {
         getLock();
         try { return RangeImpl.this.containsSubtotal(); }
         finally { releaseLock(); }
      }

      public Field getField() throws SelectionException {
         getLock();
         try { 
            PivotField field = RangeImpl.this.getField(); 
            // The internal field is returned in its API form; no field gives null.
            return field == null?null:field.getFieldAPI();
         }
         finally { releaseLock(); }
      }

      public Item[] getItems(Field field) throws SelectionException {
         getLock();
         // The selected items are converted to their API objects; the shared scratch array is read
         // while the lock is still held.
         try { return ItemImpl.getItemAPIs( RangeImpl.this.getItems(PivotField.fromAPI(field))); }
         finally { releaseLock(); }
      }

      public void group(Field field) throws InvalidPivotRangeException, SelectionException, F1Exception {
         getLock();
         try { 
            // Order of checks: an invalid pivot range throws first, then a null field. The wrapper
            // is built around the pivot group rather than the pivot range; validate runs only when
            // grouping succeeds, while finish always runs.
            if ( RangeImpl.this.getPivotRange().isInvalidPivotRange() )
               throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            if ( field == null )  
               throw new SelectionException(SelectionException.eFieldRequired);
            
            PivotRangeImpl pivotRange = RangeImpl.this.getPivotRange(); 
            ValidationWrapper wrapper = ValidationWrapper.create(pivotRange.getPivotGroup(), pivotRange.getBook());
            try {
               RangeImpl.this.group(PivotField.fromAPI(field));
               wrapper.validate();
            }
            finally {
               wrapper.finish();
            }
         }
         finally { releaseLock(); }
      }

      public void ungroup(Field field) throws InvalidPivotRangeException, SelectionException, F1Exception {
         getLock();
         try { 
            // Same sequence as group: invalid pivot, null field, then the change inside a wrapper
            // around the pivot group.
            if ( RangeImpl.this.getPivotRange().isInvalidPivotRange() )
               throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            if ( field == null )  
               throw new SelectionException(SelectionException.eFieldRequired);
            
            PivotRangeImpl pivotRange = RangeImpl.this.getPivotRange(); 
            ValidationWrapper wrapper = ValidationWrapper.create(pivotRange.getPivotGroup(), pivotRange.getBook());
            try {
               RangeImpl.this.ungroup(PivotField.fromAPI(field));
               wrapper.validate();
            }
            finally {
               wrapper.finish();
            }
         }
         finally { releaseLock(); }
      }

      /**
       * Read-only check run under the lock; no wrapper is needed since nothing changes.
       */
      public boolean canShowHideDetail(int row, int col) {
         getLock();
         try { return RangeImpl.this.canShowHideDetail(row, col); }
         finally { releaseLock(); }
      }

      public void hideDetail(Field field) throws InvalidPivotRangeException, SelectionException, F1Exception {
         getLock();
         try { 
            // Same checks as group, but the wrapper is built around the pivot range itself.
            if ( RangeImpl.this.getPivotRange().isInvalidPivotRange() )
               throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            if ( field == null )  
               throw new SelectionException(SelectionException.eFieldRequired);
            
            PivotRangeImpl pivotRange = RangeImpl.this.getPivotRange(); 
            ValidationWrapper wrapper = ValidationWrapper.create(pivotRange, pivotRange.getBook());
            try {
               RangeImpl.this.hideDetail(PivotField.fromAPI(field));
               wrapper.validate();
            }
            finally {
               wrapper.finish();
            }
         }
         finally { releaseLock(); }
      }

      public void showDetail(Field field) throws InvalidPivotRangeException, SelectionException, F1Exception {
         getLock();
         try { 
            if ( RangeImpl.this.getPivotRange().isInvalidPivotRange() )
               throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            if ( field == null )  
               throw new SelectionException(SelectionException.eFieldRequired);
            
            PivotRangeImpl pivotRange = RangeImpl.this.getPivotRange(); 
            ValidationWrapper wrapper = ValidationWrapper.create(pivotRange, pivotRange.getBook());
            try {
               RangeImpl.this.showDetail(PivotField.fromAPI(field));
               wrapper.validate();
            }
            finally {
               wrapper.finish();
            }
         }
         finally { releaseLock(); }
      }

      /**
       * Returns the sheet from the internal showDetail only after the wrapper validated; finish
       * runs on every path.
       */
      public Sheet showDetail(int row, int col) throws InvalidPivotRangeException, SelectionException, F1Exception {
         getLock();
         try { 
            if ( RangeImpl.this.getPivotRange().isInvalidPivotRange() )
               throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            
            PivotRangeImpl pivotRange = RangeImpl.this.getPivotRange(); 
            ValidationWrapper wrapper = ValidationWrapper.create(pivotRange, pivotRange.getBook());
            try {
               SheetImpl sheet = RangeImpl.this.showDetail(row, col);
               wrapper.validate();
               return sheet;
            }
            finally {
               wrapper.finish();
            }
         }
         finally { releaseLock(); }
      }

      public void showInnerDetail(Field field, Field innerField) throws AccessDeniedException, DataConflictException, InvalidPivotRangeException, SelectionException, F1Exception {
         getLock();
         try { 
            if ( RangeImpl.this.getPivotRange().isInvalidPivotRange() )
               throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            if ( field == null || innerField == null )  
               throw new SelectionException(SelectionException.eFieldRequired);
            // Calculated fields cannot be inserted as inner fields and are rejected before any
            // change.
            if ( innerField.isCalculated() )  
               throw new IllegalPivotException(IllegalPivotException.eGeneric);
            
            PivotRangeImpl pivotRange = RangeImpl.this.getPivotRange(); 
            ValidationWrapper wrapper = ValidationWrapper.create(pivotRange, pivotRange.getBook());
            try {
               RangeImpl.this.showInnerDetail(PivotField.fromAPI(field), PivotField.fromAPI(innerField));
               wrapper.validate();
            }
            finally {
               wrapper.finish();
            }
         }
         finally { releaseLock(); }
      }
      
      /**
       * A null field is reported as an InvalidPivotRangeException here, and the pivot's validity
       * is not checked before the query.
       */
      public boolean canMove(Range.EMoveType eType, Field field) throws InvalidPivotRangeException {
         getLock();
         try { 
            if ( field == null )  
               throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            return RangeImpl.this.canMove(eType, PivotField.fromAPI(field)); 
         }
         finally { releaseLock(); }
      }

      public void move(Range.EMoveType eType, Field field) throws AccessDeniedException, DataConflictException, InvalidPivotRangeException, SelectionException, F1Exception {
         getLock();
         try { 
            if ( RangeImpl.this.getPivotRange().isInvalidPivotRange() )
               throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            if ( field == null ) 
               throw new SelectionException(SelectionException.eFieldRequired);
            
            PivotRangeImpl pivotRange = RangeImpl.this.getPivotRange(); 
            ValidationWrapper wrapper = ValidationWrapper.create(pivotRange, pivotRange.getBook());
            try {
               RangeImpl.this.move(eType, PivotField.fromAPI(field));
               wrapper.validate();
            }
            finally {
               wrapper.finish();
            }
         }
         finally { releaseLock(); }
      }
      
      /**
       * Makes this hook control its range, then updates the first rule. Field-title and
       * blank-column-header rules are left as they are; other rules store the negated flags and
       * the range is rebuilt. Example: header true, data false sets noHeader false and noData
       * true.
       */
      public void setPivotSelectionType(boolean header, boolean data) {
         RangeImpl.this.validate();

         // Calling this function kills the connection between the range and
         // the Pivot object, because the pivot had to be valid in order for them to
         // have a pivot range object in the first place.
         RangeImpl.this.setControlling(true);
         
         Rule rule = RangeImpl.this.getRule(0);
         Rule.RuleType ruleType = rule.getType();
         switch(ruleType) {
            case eTypeFieldTitle:
            case eTypeBlankColumnHeader:
               break;
               
            default:
               rule.setNoHeader(!header);
               rule.setNoData(!data);
               RangeImpl.this.invalidateSSRange();
               break;
         }
      }

      /**
       * Same checks as the other operations; the internal hide invalidates the pivot range, and
       * the wrapper then validates it.
       */
      public void hide() throws AccessDeniedException, InvalidPivotRangeException, SelectionException, F1Exception {
         getLock();
         try {
            if ( RangeImpl.this.getPivotRange().isInvalidPivotRange() )
               throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            
            PivotRangeImpl pivotRange = RangeImpl.this.getPivotRange(); 
            ValidationWrapper wrapper = ValidationWrapper.create(pivotRange, pivotRange.getBook());
            try {
               RangeImpl.this.hide();
               wrapper.validate();
            }
            finally {
               wrapper.finish();
            }
         }
         finally { releaseLock(); }
      }
   }
}
