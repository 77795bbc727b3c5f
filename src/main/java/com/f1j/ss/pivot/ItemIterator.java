package com.f1j.ss.pivot;

import com.f1j.util.Group;

/**
 * Walks the items of a pivot selection, line by line: start begins a walk, and each next moves to
 * the next line item (or the field titles) that the selection covers. Iterators are pooled per
 * group; init binds one to a selection and release gives it back.
 */
abstract class ItemIterator
{
    private final Group m_group;
    private RangeImpl m_range;

    ItemIterator(Group group)
    {
        m_group = group;
    }

    /**
     * Binds the iterator to the selection to walk.
     */
    void init(RangeImpl range)
    {
        m_range = range;
    }

    /**
     * Drops the selection; the subclass returns the iterator to its pool.
     */
    void release()
    {
        m_range = null;
    }

    Group getGroup()
    {
        return m_group;
    }

    RangeImpl getRange()
    {
        return m_range;
    }

    PivotRangeImpl getPivotRange()
    {
        return m_range == null ? null : m_range.getPivotRange();
    }

    /**
     * Begins a walk. next must be called before the first line is read.
     */
    abstract void start();

    /**
     * Moves to the next line; false when there is none.
     */
    abstract boolean next();

    abstract AreaImpl getPivotArea();

    /**
     * Whether the walk is over the field titles of the area rather than its lines.
     */
    abstract boolean isFieldTitles();

    abstract LineItem getLineItem();

    abstract int getLineItemIndex();

    abstract int getFieldIndex(PivotField pivotField);

    abstract int getFieldCount();

    abstract int getDataFieldIndex();

    abstract AbstractItem getItem(int columnIndex);

    abstract PivotField getField(int index);

    abstract short getItemType();

    abstract int getFirstSelectedFieldIndex();

    abstract int getLastSelectedFieldIndex();

    abstract int getMaxViewIndex();
}
