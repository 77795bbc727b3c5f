package com.f1j.ss.pivot;

import com.f1j.ss.TAreaConst;
import com.f1j.util.Group;
import com.f1j.util.GroupLocal;

/**
 * This class can iterate through the PivotRange along a SS.Range
 */
public class AreaItemIterator extends ItemIterator implements AreaConstants {
    
    /**
     * @param group The group owning the pool of iterators
     * @param pri The range to be iterated
     */
    static AreaItemIterator getAreaItemIterator(Group group, RangeImpl pri){
        // Each group keeps a free list whose head is the array's only slot, linked through m_next;
        // a new iterator is built only when the list is empty.
        AreaItemIterator[] li = (AreaItemIterator[])s_factory.get(group);
        AreaItemIterator i = li[0];
        if (i == null){
            i = new AreaItemIterator(group);
        }else{
            li[0] = i.m_next;
            // Unlinks the taken iterator from the free list.
            i.m_next = null;
        }
        // Runs for both new and reused iterators, so no state from an earlier use survives.
        i.init(pri);
        return i;
    }
  
    /**
     * Called on AreaItemIterator creation. Init the container, set new parent PivotRange.
     */
    void init(RangeImpl pri) {
        super.init(pri);
        m_ssRange = getRange().getSSRange();
    }
    
    /**
     * Clears the cached state and returns the iterator to the pool.
     */
    void release(){
        // Drops references to range objects before pooling, then pushes onto the free list.
        // Release once per acquisition: a second release links the iterator to itself.
        m_ssRange = null;
        m_pivotArea = null;
        m_lineItem = null;
        AreaItemIterator[] li = (AreaItemIterator[])s_factory.get(getGroup());
        m_next = li[0];
        li[0] = this;
        super.release();
    }

    /**
     * The Iterator constructor. Is called only by the Parent class
     */
    private AreaItemIterator(Group group){
        super(group);
    }
    
    /**
     * Here all iteration checks are performed and initial state of iterator's
     * variables is set.
     */
    void start() {
        PivotRangeImpl pivotRange = getPivotRange();

        // Iteration needs a pivot range and at least one sheet area.
        m_bValidRange = pivotRange != null && m_ssRange.getAreaCount() > 0;
		m_pivotArea = null;
        if ( m_bValidRange ){
            // find Area to be iterated
            for (int nSSArea = 0; m_pivotArea == null && nSSArea < m_ssRange.getAreaCount(); nSSArea++){
                TAreaConst sa = m_ssRange.getAreaConst(nSSArea);
                for (int i = 0; m_pivotArea == null && i < pivotRange.getAreaCount(); i++){
                    AreaImpl pivotArea = pivotRange.getArea(i);
                    if ( pivotArea.iterationIntersects(sa) ){
                        if ( pivotArea.canIterate(sa) || pivotArea.isFieldTitle(sa) ){
                            m_pivotArea = pivotArea;
                        }
                    }
                }
            }
            // fail - invalid PivotArea
            m_bValidRange &= m_pivotArea != null;
            for (int nSSArea = 0; m_bValidRange && nSSArea < m_ssRange.getAreaCount(); nSSArea++){
                TAreaConst ssArea = m_ssRange.getAreaConst(nSSArea);
                for (int nPIArea = 0; m_bValidRange && nPIArea < pivotRange.getAreaCount(); nPIArea++){
                    AreaImpl pivotArea = pivotRange.getArea(nPIArea);
                    // Every other pivot area must not conflict with any sheet area; only the
                    // chosen area is exempt.
                    m_bValidRange &= pivotArea == m_pivotArea || !pivotArea.iterationConflicts(ssArea);
                }
            }
            // fail -> iteration conflict
            
            // Are selected fieldTitles ?
            m_bFieldTitles = m_bValidRange && m_pivotArea.isFieldTitle(m_ssRange.getAreaConst(0));
            // fail -> it is not nice to select more than one FieldTitle
            for (int nSSArea = 1; m_bValidRange && nSSArea < m_ssRange.getAreaCount(); nSSArea++){
                TAreaConst ssArea = m_ssRange.getAreaConst(nSSArea);
                // On disagreement, the range becomes invalid and m_bFieldTitles becomes false.
                // Title, then non-title, gives false for both.
                m_bFieldTitles &= m_bValidRange &= (m_bFieldTitles == m_pivotArea.isFieldTitle(ssArea) );
            }
            // fail -> PivotField selection cannot extend to the valid PivotArea
            
            // All is valid so far, we can prepare iteration indexes
        }

        if ( m_bValidRange ){
            // Starting outside the possible range lets any area's index replace it. With 3 fields,
            // first indexes 1 and 0 and last indexes 2 and 1 give 0 and 2.
            m_nFirstFieldIndex = m_pivotArea.getFieldCount()+1;
            m_nLastFieldIndex = -1;
            
            for (int nSSArea = 0; nSSArea < m_ssRange.getAreaCount(); nSSArea++){
                TAreaConst ssArea = m_ssRange.getAreaConst(nSSArea);
                m_nFirstFieldIndex = Math.min(m_nFirstFieldIndex, m_pivotArea.getFirstFieldIndex(ssArea));
                m_nLastFieldIndex = Math.max(m_nLastFieldIndex, m_pivotArea.getLastFieldIndex(ssArea));
            }
            // m_nArea of -1 makes the first next() call go through nextSSArea.
            m_nLineItem = -1;
            m_nLastLineItem = -1;
            m_nFirstLineItem = -1;
            m_nArea = -1;
        }
    }

	/**
	 * Moves to the next SS area and sets its line item bounds.
	 * @return false when no further area can be iterated
	 */
	private boolean nextSSArea(){
		// m_nArea advances even when the pivot area is not an RCArea; such an area yields no
		// items.
		if ( ++m_nArea < m_ssRange.getAreaCount() ){
			TAreaConst ssArea = m_ssRange.getAreaConst(m_nArea);

            if ( m_pivotArea instanceof RCArea ) {
                RCArea rcArea = (RCArea) m_pivotArea;
                m_nLineItem = m_nFirstLineItem = rcArea.getFirstLineItem(ssArea);
                m_nLastLineItem = rcArea.getLastLineItem(ssArea);
                return true;
            }
		}
		return false;
	}

    /**
     * Moves iteration to the next item of the row/columnField
     **/
    boolean next(){
        assert !m_bFieldTitles;
        // Steps within the current sheet area, then moves on to the next one when it is exhausted.
        if ( (m_nArea >= 0 && ++m_nLineItem <= m_nLastLineItem) || nextSSArea() ){
            // The cast holds because iteration only starts after nextSSArea has returned true, and
            // it does so only for an RCArea.
            RCArea rcArea = (RCArea) m_pivotArea;
            m_lineItem = rcArea.getLineItem(m_nLineItem);
            return true;
        }
        return false;
    }

    /**
     * @see com.f1j.ss.pivot.ItemIterator#getPivotArea()
     */
    AreaImpl getPivotArea() {
        return m_pivotArea;
    }
    
    /**
     * @see com.f1j.ss.pivot.ItemIterator#isFieldTitles()
     */
    boolean isFieldTitles() {
        return m_bFieldTitles;
    }

    /**
     * @see com.f1j.ss.pivot.ItemIterator#getLineItem()
     */
    LineItem getLineItem(){
        assert !m_bFieldTitles;
        assert m_nLineItem <= m_nLastLineItem;
        return m_lineItem;
    }

    /**
     * @see com.f1j.ss.pivot.ItemIterator#getLineItemIndex()
     */
    int getLineItemIndex(){
        assert !m_bFieldTitles;
        assert m_nLineItem <= m_nLastLineItem;
        return m_nLineItem;
    }

    /**
     * @see com.f1j.ss.pivot.ItemIterator#getFieldIndex(PivotField)
     */
    int getFieldIndex(PivotField pivotField){
        return m_pivotArea.getFieldIndex(pivotField);
    }
    
    int getFieldCount(){
        return m_pivotArea.getFieldCount();
    }

    /**
     * @see com.f1j.ss.pivot.ItemIterator#getDataFieldIndex()
     */
    int getDataFieldIndex(){
        assert !m_bFieldTitles;
        return m_pivotArea.getDataFieldIndex();
    }

    /**
     * @see com.f1j.ss.pivot.ItemIterator#getItem(int)
     */
    AbstractItem getItem(int columnIndex){
        assert !m_bFieldTitles;
        return m_lineItem.getElement(columnIndex);
    }

    /**
     * @see com.f1j.ss.pivot.ItemIterator#getField(int)
     */
    PivotField getField(int index){
        return m_pivotArea.getField(index);
    }

    /**
     * @see com.f1j.ss.pivot.ItemIterator#getItemType()
     */
    short getItemType(){
        assert !m_bFieldTitles;
        return m_lineItem.getType();
    }

    /**
     * @see com.f1j.ss.pivot.ItemIterator#getFirstSelectedFieldIndex()
     */
    int getFirstSelectedFieldIndex(){
        return m_nFirstFieldIndex;
    }

    /**
     * @see com.f1j.ss.pivot.ItemIterator#getLastSelectedFieldIndex()
     */
    int getLastSelectedFieldIndex(){
        return m_nLastFieldIndex;
    }
	
    /**
     * @see com.f1j.ss.pivot.ItemIterator#getMaxViewIndex()
     */
    int getMaxViewIndex(){
        assert !m_bFieldTitles;
        return m_lineItem.getMaxViewIndex();
    }

    private AreaItemIterator m_next;

    private boolean m_bValidRange;
    
    private com.f1j.ss.RangeImpl m_ssRange; // cached ss.Range
    private int m_nArea;
    
    private AreaImpl m_pivotArea; // area being iterated
    private boolean m_bFieldTitles;
    
    private int m_nFirstFieldIndex;
    private int m_nLastFieldIndex;
    
    private int m_nFirstLineItem;
    private int m_nLastLineItem;
    private int m_nLineItem;
    private LineItem m_lineItem;

    /**
     * One free list per group, created empty on first access.
     */
    private static GroupLocal s_factory = new GroupLocal() {
        protected Object initialValue(Group group){
            return new AreaItemIterator[1];
        }
    };
}
