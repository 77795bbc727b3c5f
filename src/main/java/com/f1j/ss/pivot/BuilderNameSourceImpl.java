package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.Value;

/**
 * The names of a body cell: the summary of its line, and the items of its row line, its column
 * line and the page fields that show one item.
 */
class BuilderNameSourceImpl implements BuilderNameSource {
    private PivotRangeImpl m_pivotRange;
    private CharBuffer m_summaryName;
    private boolean m_badRef;
    private PivotField.Array m_fields = new PivotField.Array();
    private ItemImpl.Array m_items = new ItemImpl.Array();

    BuilderNameSourceImpl(PivotRangeImpl pivotRange) {
        m_pivotRange = pivotRange;
    }

    public void init(int row, int col) {
        m_summaryName = null;
        m_badRef = false;
        m_fields.clearContents();
        m_items.clearContents();

        DataArea dataArea = m_pivotRange.getDataArea();
        if (!dataArea.containsCell(row, col))
            return;

        RCArea rowArea = m_pivotRange.getRowArea();
        RCArea columnArea = m_pivotRange.getColumnArea();
        PivotField dataField = m_pivotRange.getDataField();
        Summary summary = null;

        // The summary comes from the line of the area that holds the data field. Without one,
        // it is the only summary.
        if (dataField != null && dataField.getArea() == rowArea) {
            summary = rowArea.getSummary(row, col);
        } else if (dataField != null && dataField.getArea() == columnArea) {
            summary = columnArea.getSummary(row, col);
        } else if (dataArea.getSummaryCount() == 1) {
            summary = dataArea.getSummary(0);
        }

        if (summary == null)
            return;
        m_summaryName = summary.getName();

        addLineItems(rowArea, row, col);
        addLineItems(columnArea, row, col);

        PageArea pageArea = m_pivotRange.getPageArea();
        for (int i = 0; i < pageArea.getFieldCount(); i++) {
            FieldImpl field = (FieldImpl) pageArea.getField(i);
            ItemImpl item = field.getPageItem();

            if (item != null) {
                m_fields.add(field);
                m_items.add(item);
            }
        }
    }

    /**
     * A data line names an item for each of its fields; a subtotal line names those before its
     * field. A grand total line names none.
     */
    private void addLineItems(RCArea area, int row, int col) {
        if (area.getFieldCount() == 0 || area.getNumLineItems() == 0)
            return;

        int index = area.getLineItemIndex(row, col);
        if (index < 0 || index >= area.getNumLineItems()) {
            m_badRef = true;
            return;
        }

        LineItem lineItem = area.getLineItem(index);
        if (lineItem.isBlankLine()) {
            m_badRef = true;
            return;
        }
        if (lineItem.isGrandTotal())
            return;

        int count = lineItem.isData() ? area.getFieldCount() : lineItem.getMaxViewIndex();
        for (int i = 0; i < count; i++) {
            AbstractItem item = lineItem.getElement(i);

            if (item == null || item.isNullItem() || item.isSummary() || !(item instanceof ItemImpl))
                continue;
            m_fields.add(area.getField(i));
            m_items.add(item);
        }
    }

    public CharBuffer getSummaryName() {
        return m_summaryName;
    }

    public boolean isBadRef() {
        return m_badRef;
    }

    public int getNameCount() {
        return m_fields.getSize();
    }

    public CharBuffer getFieldName(int index) {
        return m_fields.get(index).getName();
    }

    public Value getItemValue(int index) {
        CacheItem cacheItem = m_items.get(index).getCacheItem();
        if (cacheItem == null)
            return null;

        Value value = new Value();
        cacheItem.getValueInValue(value);
        return value;
    }

    public boolean isDateTime(int index) {
        return m_items.get(index).getCacheItem() instanceof CacheDateTime;
    }
}
