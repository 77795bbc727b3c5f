/*
 * Text field grouping in which the base view and the derived view are both the field's own items
 * and records, with no separate derived set. fixupRelationships links the field to a grouping
 * parent field when one is indicated. resetEntries2 and resetEntries3 work as a pair: the first
 * saves each item's legacy new index and resets the field's indexes, and the second writes the
 * saved values back.
 */
package com.f1j.ss.pivot;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.Value;

public class BaseTextFieldGroup extends FieldGroup
{

    BaseTextFieldGroup(CacheField field)
    {
        super(field, null);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new BaseTextFieldGroup((CacheField)getField().getDstCopy(copyInfo));
    }

    public void sharedCopy(Const other, CopyInfo copyInfo)
    {
        super.sharedCopy(other,copyInfo);
    }

    /**
     * Both the base getters and the derived getters read the field directly, so the base and
     * derived counts always match.
     */
    protected CacheItem getBaseItem(int index)
    {
        return getField().getItem(index);
    }

    protected CacheItem getBaseRecord(int index)
    {
        return getField().getRecord(index);
    }

    protected int getNumBaseItems()
    {
        return getField().getNumItems();
    }

    protected CacheItem getDerivedItem(int index)
    {
        return getField().getItem(index);
    }

    /**
     * Derived items here are the field's own items, and removing one always throws.
     */
    void removeDerivedItem(int index)
    {
         throw new UnsupportedOperationException();
    }

    protected CacheItem getDerivedRecord(int index)
    {
        return getField().getRecord(index);
    }

    protected int getNumDerivedItems()
    {
        return getField().getNumItems();
    }

    /**
     * Returns null for every value and group, so no derived item is ever found by value.
     */
    protected CacheItem findDerivedItem(Value value, Group group)
    {
        return null;
    }

    protected void fixupRelationships(boolean needCleanOlap)
    {
        // A parent is linked only when the index is above 0, and the field's indexes are reset in
        // either case.
        int groupingParent = getRelatedGroupFieldIndex();
        if (groupingParent > 0)
        {
            CacheField gpField = getField().getCache().getField(groupingParent);
            setRelated(gpField);
            setParent(gpField);
            // The parent relation is recorded in both directions: this group points to the parent
            // field, and the parent's group points back to this field as its child.
            gpField.getFieldGroup().setChild(getField());
        }
        getField().resetIndexes();
    }

    /**
     * Filled by resetEntries2 and read by resetEntries3; it stays null until resetEntries2 runs.
     */
    private int[] m_saveNewIndexes;
    protected void resetEntries(boolean convertToStrings)
    {
    }

    protected void resetEntries2(boolean convertToStrings)
    {
        CacheField field = getField();
        CacheItem item;
        int numItems = getNumBaseItems();
        // One slot per base item, so resetEntries3 must run while the field has the same number of
        // items or it reads past the array.
        m_saveNewIndexes = new int[numItems];
        for (int i = 0; i < numItems; i++)
        {
            item = field.getItem(i);
            m_saveNewIndexes[i] = item.getLegacyNewIndex();
        }
        // Indexes are reset only after every legacy index has been saved, because the saved values
        // are read from the items before the reset.
        field.resetIndexes();
    }

    /**
     * Writes the saved legacy indexes back; calling this before resetEntries2 throws
     * NullPointerException because the array is still null.
     */
    protected void resetEntries3()
    {
        CacheField field = getField();
        CacheItem item;
        int numItems = getNumBaseItems();
        for (int i = 0; i < numItems; i++)
        {
            item = field.getItem(i);
            item.setLegacyNewIndex(m_saveNewIndexes[i]);
        }
    }

    protected void ungroup()
    {
    }
}
