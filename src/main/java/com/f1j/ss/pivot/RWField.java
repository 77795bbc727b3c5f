/*
 * Declares the read/write contract for one pivot field. On top of the index, name, axis and
 * data-area flag it inherits from RWPivotField, it owns an item list: makeItem builds items, and
 * getItemCount and getItem walk them. The rest is a long run of setter and getter pairs for
 * captions, layout, drag, subtotal and page settings. Most flags are plain booleans whose getter
 * drops the get prefix, so each setting reads back through its own method rather than through a
 * shared bit mask. Enumerated settings such as the sort type travel as ints, and the auto-sort
 * rule is reached as an RWPivotArea.
 */
package com.f1j.ss.pivot;

import com.f1j.util.RWValueFormat;
import com.f1j.util.enums.IntentionalOrder;

public interface RWField extends RWPivotField {
    /**
     * Marked with IntentionalOrder, so the order of the constants is part of the contract; add new
     * constants without reordering these three.
     */
    @IntentionalOrder
    public static enum SortType {
        manual, ascending, descending
    };

    void resetIndexes();

    int getItemCount();

    /**
     * Takes the item type and its position; the visible caption text is set later through
     * RWItem.setUserCaption.
     */
    RWItem makeItem(int type, int position);

    /**
     * Returns an RWItem built by makeItem; callers change its state through RWItem's own setters
     * rather than through this field.
     */
    RWItem getItem(int index);

    void setSubtotalCaption(String caption);

    String getSubtotalCaption();

    void setShowDropDowns(boolean showDropDowns);

    boolean showDropDowns();

    void setHasHiddenLevel(boolean value);

    boolean hasHiddenLevel();

    void setUniqueMemberProperty(String uniqueMemberProperty);

    String getUniqueMemberProperty();

    void setWantCompact(boolean value);

    boolean wantCompact();

    void setAllItemsAreExpanded(boolean value);

    boolean allItemsAreExpanded();

    void setValueFormat(RWValueFormat valueFormat);

    RWValueFormat getValueFormat();

    void setWantOutline(boolean value);

    boolean wantOutline();

    void setWantTopSubtotals(boolean value);

    boolean wantTopSubtotals();

    void setAllowDragToRow(boolean value);

    boolean allowDragToRow();

    void setAllowDragToColumn(boolean value);

    boolean allowDragToColumn();

    void setAllowMultipleItemsSelection(boolean value);

    boolean allowMultipleItemsSelection();

    void setAllowDragToPage(boolean value);

    boolean allowDragToPage();

    void setAllowDragToData(boolean value);

    boolean allowDragToData();

    void setAllowDragOff(boolean value);

    boolean allowDragOff();

    void setWantAllItemsShown(boolean value);

    boolean wantAllItemsShown();

    void setWantBlankRows(boolean value);

    boolean wantBlankRows();

    void setIsServerField(boolean value);

    boolean isServerField();

    void setWantPageBreaks(boolean value);

    boolean wantPageBreaks();

    void setWantAutoShow(boolean value);

    boolean wantAutoShow();

    void setWantTopAutoShow(boolean wantTopAutoShow);

    boolean wantTopAutoShow();

    void setWantNewItemsHidden(boolean value);

    boolean wantNewItemsHidden();

    void setHasMeasureFilter(boolean value);

    boolean hasMeasureFilter();

    void setWantNewItemsInFilter(boolean value);

    boolean wantNewItemsInFilter();

    void setItemPageCount(int itemPageCount);

    int getItemPageCount();

    /**
     * Takes a plain int rather than a SortType constant, so the signature itself accepts any int
     * value.
     */
    void setSortType(int sortType);

    int getSortType();

    void setWantDataSourceOrder(boolean value);

    boolean wantDataSourceOrder();

    void setIsNonAutoSortDefault(boolean value);

    boolean isNonAutoSortDefault();

    void setAutoShowRankBy(int autoShowRankBy);

    int getAutoShowRankBy();

    /**
     * Each subtotal function has its own boolean pair, so turning several on takes one setter call
     * per function.
     */
    void setWantDefaultSubtotal(boolean value);

    boolean wantDefaultSubtotal();

    void setWantSumSubtotal(boolean value);

    boolean wantSumSubtotal();

    void setWantCountASubtotal(boolean value);

    boolean wantCountASubtotal();

    void setWantAverageSubtotal(boolean value);

    boolean wantAverageSubtotal();

    void setWantMaxSubtotal(boolean value);

    boolean wantMaxSubtotal();

    void setWantMinSubtotal(boolean value);

    boolean wantMinSubtotal();

    void setWantProductSubtotal(boolean value);

    boolean wantProductSubtotal();

    void setWantCountSubtotal(boolean value);

    boolean wantCountSubtotal();

    void setWantStdDevSubtotal(boolean value);

    boolean wantStdDevSubtotal();

    void setWantStdDevPSubtotal(boolean value);

    boolean wantStdDevPSubtotal();

    void setWantVarSubtotal(boolean value);

    boolean wantVarSubtotal();

    void setWantVarPSubtotal(boolean value);

    boolean wantVarPSubtotal();

    void setShowPropertyCell(boolean value);

    boolean showPropertyCell();

    void setShowPropertyTip(boolean value);

    boolean showPropertyTip();

    void setPageItem(int pageItem);

    int getPageItem();

    void setPageHierarchyIndex(int index);

    int getPageHierarchyIndex();

    void setPageName(String pageName);

    String getPageName();

    void setPageCaption(String pageCaption);

    String getPageCaption();

    /**
     * There is no matching setter here: callers change the auto-sort rule by calling setters on
     * the returned RWPivotArea.
     */
    RWPivotArea getAutoSortPivotArea();
}
