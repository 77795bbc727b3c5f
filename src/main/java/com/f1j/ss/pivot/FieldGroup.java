package com.f1j.ss.pivot;

import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.SharedObj;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

/**
 * The grouping of a cache field. The base items are the items that are grouped, the derived items
 * those the field shows. A group that has no base field groups the field's own items; the others
 * group the items of their base field. Grouped fields form a chain from parent to child.
 */
public abstract class FieldGroup extends SharedObj
{
    private CacheField m_field;     // the grouped field
    private CacheField m_base;      // the field whose items are grouped, null for a base group
    private CacheField m_parent;
    private CacheField m_related;
    private CacheField m_child;
    private int m_relatedGroupFieldIndex;   // as read, until fixupRelationships links it

    FieldGroup(CacheField field, CacheField base)
    {
        m_field = field;
        m_base = base;
    }

    public void sharedCopy(Const other, CopyInfo copyInfo)
    {
        FieldGroup group = (FieldGroup)other;

        // The field and its base are handed to the new instance; the links are mapped to the
        // copies of the fields they name.
        m_parent = group.m_parent == null ? null : (CacheField)group.m_parent.getDstCopy(copyInfo);
        m_related = group.m_related == null ? null : (CacheField)group.m_related.getDstCopy(copyInfo);
        m_child = group.m_child == null ? null : (CacheField)group.m_child.getDstCopy(copyInfo);
        m_relatedGroupFieldIndex = group.m_relatedGroupFieldIndex;
        super.sharedCopy(other, copyInfo);
    }

    //========================================================================
    // Fields
    //========================================================================
    CacheField getField()
    {
        return m_field;
    }

    CacheField getBase()
    {
        return m_base;
    }

    boolean isBase()
    {
        return m_base == null;
    }

    /**
     * The field whose items are grouped: the base, or the field itself for a base group.
     */
    CacheField getBaseField()
    {
        return m_base == null ? m_field : m_base;
    }

    CacheField getParent()
    {
        return m_parent;
    }

    void setParent(CacheField parent)
    {
        m_parent = parent;
    }

    CacheField getRelated()
    {
        return m_related;
    }

    void setRelated(CacheField related)
    {
        m_related = related;
    }

    CacheField getChild()
    {
        return m_child;
    }

    void setChild(CacheField child)
    {
        m_child = child;
    }

    int getRelatedGroupFieldIndex()
    {
        return m_relatedGroupFieldIndex;
    }

    void setRelatedGroupFieldIndex(int index)
    {
        m_relatedGroupFieldIndex = index;
    }

    /**
     * The format of the derived items. Without one of its own, a group uses the book's default.
     */
    ValueFormat getValueFormat(BookImpl book)
    {
        return book.getDefaultValueFormat();
    }

    //========================================================================
    // Items and records
    //========================================================================
    abstract CacheItem getBaseItem(int index);

    abstract CacheItem getBaseRecord(int index);

    abstract int getNumBaseItems();

    abstract CacheItem getDerivedItem(int index);

    abstract void removeDerivedItem(int index);

    abstract CacheItem getDerivedRecord(int index);

    abstract int getNumDerivedItems();

    abstract CacheItem findDerivedItem(Value value, Group group);

    /**
     * Only label groups hold labels of their own.
     */
    void addLabel(CacheItem label)
    {
        throw new UnsupportedOperationException();
    }

    void putLabel(CacheItem label, int index)
    {
        throw new UnsupportedOperationException();
    }

    void insertLabel(CacheItem label, int index)
    {
        throw new UnsupportedOperationException();
    }

    void updateLabelsAfterRead()
    {
    }

    void resetIndexes()
    {
    }

    //========================================================================
    // Rebuilding
    //========================================================================
    abstract void fixupRelationships(boolean isFromControl);

    abstract void resetEntries(boolean convertToStrings) throws DataConflictException;

    abstract void resetEntries2(boolean convertToStrings) throws DataConflictException;

    void resetEntries3()
    {
    }

    abstract void ungroup();
}
