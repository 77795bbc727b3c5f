package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Value;

/**
 * A group whose derived items are labels of ranges of values: the values from the initial to the
 * final value are cut into ranges, and values before or after them get a label each. Base items
 * that are no values keep a label of their own text.
 */
public abstract class LabelFieldGroup extends FieldGroup
{
    private CacheItem.Array m_labels;
    private CacheItem.Array m_records;     // the label of each record

    private double m_initialValue;
    private double m_finalValue;
    private double m_increment = 1.0;
    private boolean m_useDefaultInitialValue = true;
    private boolean m_useDefaultFinalValue = true;

    LabelFieldGroup(CacheField field, CacheField base, int numDerivedItems, int numRecords)
    {
        super(field, base);
        m_labels = new CacheItem.Array();
        m_labels.preAllocate(numDerivedItems);
        m_records = new CacheItem.Array();
        m_records.preAllocate(numRecords);
    }

    public void sharedCopy(Const other, CopyInfo copyInfo)
    {
        LabelFieldGroup group = (LabelFieldGroup)other;

        // As the field does with its items and records: the labels are copied, and the records
        // point at the copied labels.
        m_labels.copy(group.m_labels, copyInfo);
        m_records.shallowCopy(group.m_records, copyInfo);
        m_initialValue = group.m_initialValue;
        m_finalValue = group.m_finalValue;
        m_increment = group.m_increment;
        m_useDefaultInitialValue = group.m_useDefaultInitialValue;
        m_useDefaultFinalValue = group.m_useDefaultFinalValue;
        super.sharedCopy(other, copyInfo);
    }

    //========================================================================
    // Range settings
    //========================================================================
    public double getInitialValue()
    {
        return m_initialValue;
    }

    public void setInitialValue(double value)
    {
        m_initialValue = value;
    }

    public double getFinalValue()
    {
        return m_finalValue;
    }

    public void setFinalValue(double value)
    {
        m_finalValue = value;
    }

    public double getIncrement()
    {
        return m_increment;
    }

    public void setIncrement(double increment)
    {
        m_increment = increment;
    }

    public boolean useDefaultInitialValue()
    {
        return m_useDefaultInitialValue;
    }

    public void setUseDefaultInitialValue(boolean useDefault)
    {
        m_useDefaultInitialValue = useDefault;
    }

    public boolean useDefaultFinalValue()
    {
        return m_useDefaultFinalValue;
    }

    public void setUseDefaultFinalValue(boolean useDefault)
    {
        m_useDefaultFinalValue = useDefault;
    }

    //========================================================================
    // Ranges, as each kind of group cuts them
    //========================================================================

    /**
     * Sets the initial and final values that are to come from the data.
     */
    abstract void setDefaultValues();

    /**
     * The number of ranges between the initial and the final value.
     */
    abstract int getRangeCount();

    /**
     * Whether the base item is a value that falls into the ranges.
     */
    abstract boolean isGroupValue(CacheItem item);

    /**
     * The range of a value: below 0 before the initial value, getRangeCount() or more after the
     * final value.
     */
    abstract int getRangeIndex(double value);

    abstract void getRangeText(int index, CharBuffer text);

    abstract void getBeforeText(CharBuffer text);

    abstract void getAfterText(CharBuffer text);

    //========================================================================
    // Items and records
    //========================================================================
    CacheItem getBaseItem(int index)
    {
        return getBaseField().getItem(index);
    }

    CacheItem getBaseRecord(int index)
    {
        return getBaseField().getRecord(index);
    }

    int getNumBaseItems()
    {
        return getBaseField().getNumItems();
    }

    CacheItem getDerivedItem(int index)
    {
        return index >= 0 && index < m_labels.getSize() ? m_labels.get(index) : null;
    }

    void removeDerivedItem(int index)
    {
        m_labels.delete(index, 1);
        m_labels.setNewIndexToIdentity();
    }

    CacheItem getDerivedRecord(int index)
    {
        return index >= 0 && index < m_records.getSize() ? m_records.get(index) : null;
    }

    int getNumDerivedItems()
    {
        return m_labels.getSize();
    }

    /**
     * The label of the range that holds value.
     */
    CacheItem findDerivedItem(Value value, Group group)
    {
        if (value.isNumber())
            return getRangeLabel(getRangeIndex(value.getNumber()));

        CharBuffer text = new CharBuffer();
        value.getText(text, group);
        return getLabel(new CacheString(text));
    }

    /**
     * The label of a range. Values outside the ranges go to the before and after labels, or,
     * where these are not made, to the first and last range.
     */
    private CacheItem getRangeLabel(int index)
    {
        int rangeCount = getRangeCount();
        int first = m_useDefaultInitialValue ? 0 : 1;

        if (index < 0)
            index = m_useDefaultInitialValue ? 0 : -1;
        else if (index >= rangeCount)
            index = m_useDefaultFinalValue ? rangeCount - 1 : rangeCount;
        return getDerivedItem(first + index);
    }

    /**
     * The label with the text of label, or null.
     */
    CacheItem getLabel(CacheItem label)
    {
        Group group = getField().getCache().getGroup();
        CharBuffer text = label.getValueAsCharBuffer(group);

        for (int i = 0; i < m_labels.getSize(); i++)
        {
            CacheItem item = m_labels.get(i);
            if (item.getValueAsCharBuffer(group).compareCharBuffer(group, text) == 0)
                return item;
        }
        return null;
    }

    void addLabel(CacheItem label)
    {
        m_labels.add(label);
        m_labels.setNewIndexToIdentity();
    }

    void putLabel(CacheItem label, int index)
    {
        CacheItem old = m_labels.get(index);

        m_labels.setObject(index, label);
        m_labels.setNewIndexToIdentity();
        // The records of the old label move to the new one.
        for (int i = 0; i < m_records.getSize(); i++)
        {
            if (m_records.get(i) == old)
                m_records.setObject(i, label);
        }
    }

    void insertLabel(CacheItem label, int index)
    {
        m_labels.insert(label, index);
        m_labels.setNewIndexToIdentity();
    }

    void resetIndexes()
    {
        m_labels.setNewIndexToIdentity();
    }

    /**
     * The labels read from a file are kept where they stand in the ranges, whatever their text;
     * the records are then given their labels.
     */
    void updateLabelsAfterRead()
    {
        buildLabels(false, true);
    }

    //========================================================================
    // Rebuilding
    //========================================================================
    void fixupRelationships(boolean isFromControl)
    {
        int relatedFieldIndex = getRelatedGroupFieldIndex();

        // Only a positive index names a related field.
        if (relatedFieldIndex > 0)
        {
            CacheField related = getField().getCache().getField(relatedFieldIndex);

            setRelated(related);
            setParent(related);
            related.getFieldGroup().setChild(getField());
        }
        if (m_records.getSize() == 0)
            buildLabels(false, true);
    }

    /**
     * The labels are made in resetEntries2.
     */
    void resetEntries(boolean convertToStrings) throws DataConflictException
    {
    }

    void resetEntries2(boolean convertToStrings) throws DataConflictException
    {
        buildLabels(convertToStrings, false);
    }

    /**
     * Makes the labels of the ranges and gives each record the label of its value. Unless makeNew
     * is set, a label whose text is unchanged at the same place is kept, so its flags stay; with
     * keepRead every label in place is kept, and those past the ranges as well.
     */
    private void buildLabels(boolean makeNew, boolean keepRead)
    {
        Group group = getField().getCache().getGroup();
        CacheField base = getBaseField();

        if (m_useDefaultInitialValue || m_useDefaultFinalValue)
            setDefaultValues();

        CacheItem.Array oldLabels = m_labels;
        CacheItem.Array labels = new CacheItem.Array();
        int rangeCount = getRangeCount();
        boolean hasBefore = !m_useDefaultInitialValue;
        boolean hasAfter = !m_useDefaultFinalValue;
        CharBuffer text = new CharBuffer();

        if (hasBefore)
        {
            text.clear();
            getBeforeText(text);
            labels.add(makeLabel(oldLabels, labels.getSize(), text, makeNew, keepRead, group));
        }
        for (int i = 0; i < rangeCount; i++)
        {
            text.clear();
            getRangeText(i, text);
            labels.add(makeLabel(oldLabels, labels.getSize(), text, makeNew, keepRead, group));
        }
        if (hasAfter)
        {
            text.clear();
            getAfterText(text);
            labels.add(makeLabel(oldLabels, labels.getSize(), text, makeNew, keepRead, group));
        }
        for (int i = labels.getSize(); keepRead && i < oldLabels.getSize(); i++)
            labels.add(oldLabels.get(i));
        m_labels = labels;

        m_records.clearContents();
        int numRecords = getField().getCache().getNumRecords();
        for (int r = 0; r < numRecords; r++)
        {
            CacheItem item = base.getRecord(r);
            CacheItem label;

            if (item == null || !isGroupValue(item))
            {
                // A base item that is no value keeps its own text.
                label = item == null ? null : getLabel(item);
                if (label == null && item != null)
                {
                    label = new CacheString(item.getValueAsCharBuffer(group));
                    label.setUsedIndexFlag();
                    m_labels.add(label);
                }
            }
            else
                label = getRangeLabel(getRangeIndex(item.getValueAsDouble()));
            m_records.add(label);
        }
        m_labels.setNewIndexToIdentity();
    }

    private static CacheItem makeLabel(CacheItem.Array oldLabels, int index, CharBuffer text, boolean makeNew,
                                       boolean keepRead, Group group)
    {
        if (!makeNew && index < oldLabels.getSize())
        {
            CacheItem old = oldLabels.get(index);
            if (keepRead || old.getValueAsCharBuffer(group).compareCharBuffer(group, text) == 0)
                return old;
        }
        CacheItem label = new CacheString(new CharBuffer(text));
        label.setUsedIndexFlag();
        return label;
    }

    /**
     * A base group takes its field out of grouping, and removes the fields grouped on it. A group
     * on a base field is removed with its field, and its child is linked to its parent.
     */
    void ungroup()
    {
        CacheField field = getField();

        if (isBase())
        {
            // The groups made on this field go with it.
            CacheImpl cache = field.getCache();
            for (int i = cache.getFieldCount(); i-- > 0;)
            {
                CacheField other = cache.getField(i);
                if (other != field && other.getFieldGroup() instanceof LabelFieldGroup
                    && other.getFieldGroup().getBase() == field)
                    cache.removeField(other);
            }
            field.setGroup(null);
            return;
        }

        CacheField child = getChild();
        CacheField parent = getParent();

        if (child != null)
        {
            child.getFieldGroup().setParent(parent);
            child.getFieldGroup().setRelated(parent);
        }
        if (parent != null)
            parent.getFieldGroup().setChild(child);
        field.getCache().removeField(field);
    }
}
