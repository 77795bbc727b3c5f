package com.f1j.ss.pivot;

import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.IndexArray;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.SharedIndexObj;

/**
 * An item of a row, column or page field: a data item, which stands for an item of the field's
 * cache field, or a subtotal of the field. The type numbers the kind as the line items do: 0 for
 * data, 1 for the automatic subtotal, 2 to 12 for the custom subtotals (sum to varp). An item may
 * carry its own name (an alias) in place of its cache item's, and is hidden, missing from the
 * source, showing or hiding its detail, or calculated.
 */
public class ItemImpl extends SharedIndexObj implements AbstractItem
{

    private final FieldImpl m_field;
    private final short m_type;
    private CacheItem m_cacheItem;
    private CharBuffer m_name;
    private boolean m_isHidden;
    private boolean m_hasHiddenDetail;
    private boolean m_isCalcItem;
    private boolean m_isMissing;
    private boolean m_isHit;
    private boolean m_isNameReferenceTarget;
    /**
     * The item of the field whose cache item has this item's position as its index, so an item
     * can be found from its cache item's index at once (see FieldImpl.setIndirectCacheRefs).
     */
    private transient ItemImpl m_indirectItem;

    /**
     * @param field the field of the item
     * @param type the kind of item, as the line items number it
     * @param derivedItem the cache item of a data item, or null for a subtotal
     * @param name the item's own name, or null to use its cache item's
     */
    ItemImpl(FieldImpl field, int type, CacheItem derivedItem, CharBuffer name)
    {
        super();
        m_field = field;
        m_type = (short)type;
        m_cacheItem = derivedItem;
        m_name = name == null ? null : new CharBuffer(name);
    }

    /**
     * A data item for the cache item.
     */
    ItemImpl(FieldImpl field, CacheItem derivedItem)
    {
        this(field, LineItem.eTypeData, derivedItem, null);
    }

    ItemImpl(ItemImpl src, CopyInfo ci)
    {
        super(src, ci);
        m_field = (FieldImpl)src.m_field.getDstCopy(ci);
        m_type = src.m_type;
    }

    // Mutable

    public Mutable sharedNewInstance(CopyInfo ci)
    {
        return new ItemImpl(this, ci);
    }

    public void sharedCopy(Const src, CopyInfo ci)
    {
        ItemImpl item = (ItemImpl)src;
        m_cacheItem = item.m_cacheItem == null ? null : (CacheItem)item.m_cacheItem.getDstCopy(ci);
        m_name = item.m_name == null ? null : new CharBuffer(item.m_name);
        m_isHidden = item.m_isHidden;
        m_hasHiddenDetail = item.m_hasHiddenDetail;
        m_isCalcItem = item.m_isCalcItem;
        m_isMissing = item.m_isMissing;
        m_isNameReferenceTarget = item.m_isNameReferenceTarget;
        // Base
        super.sharedCopy(src, ci);
    }

    /**
     * Data items order as their cache items do, or, while their field auto-sorts by a summary, as
     * that summary's values for them. Items without a cache item stay after the data items, in
     * their order, whichever way the field sorts.
     */
    public int compare(Const other)
    {
        final CacheItem otherItem = ((ItemImpl)other).m_cacheItem;
        if (m_cacheItem == null || otherItem == null)
        {
            final int last = (m_cacheItem == null ? 1 : 0) - (otherItem == null ? 1 : 0);
            return m_field.wantAutoSortAscending() ? last : -last;
        }
        if (m_field.isDoingAutoSort() && m_field.hasAutoSortField())
            return Double.compare(m_field.getAutoSort().getValue(m_cacheItem.getLegacyNewIndex()),
                                  m_field.getAutoSort().getValue(otherItem.getLegacyNewIndex()));
        return m_cacheItem.compare(otherItem);
    }

    // Static helpers

    /**
     * The item type of the custom subtotal of the given index, 0 (sum) to 10 (varp).
     */
    static int convertFieldSubToItemSub(int subtotalIndex)
    {
        return LineItem.eTypeSum + subtotalIndex;
    }

    /**
     * The item of an Item obtained from getItemAPI, or null for null.
     */
    static ItemImpl fromAPI(Item item)
    {
        return item == null ? null : (ItemImpl)((API)item).getItem();
    }

    /**
     * The public faces of the items.
     */
    static Item[] getItemAPIs(AbstractItem.Array items)
    {
        Item[] apis = new Item[items.getSize()];
        for (int i = 0; i < apis.length; i++)
        {
            apis[i] = items.get(i).getItemAPI();
        }
        return apis;
    }

    // Package-private interface

    FieldImpl getField()
    {
        return m_field;
    }

    short getType()
    {
        return m_type;
    }

    CacheItem getCacheItem()
    {
        return m_cacheItem;
    }

    boolean isData()
    {
        return m_type == LineItem.eTypeData;
    }

    boolean isGrandTotal()
    {
        return m_type == LineItem.eTypeGrandTotal;
    }

    boolean isHidden()
    {
        return m_isHidden;
    }

    void setIsHidden(boolean isHidden)
    {
        m_isHidden = isHidden;
    }

    boolean hasHiddenDetail()
    {
        return m_hasHiddenDetail;
    }

    void setHasHiddenDetail(boolean hasHiddenDetail)
    {
        m_hasHiddenDetail = hasHiddenDetail;
    }

    boolean isCalcItem()
    {
        return m_isCalcItem;
    }

    void setIsCalcItem(boolean isCalcItem)
    {
        m_isCalcItem = isCalcItem;
    }

    boolean isMissing()
    {
        return m_isMissing;
    }

    void setIsMissing(boolean isMissing)
    {
        m_isMissing = isMissing;
    }

    /**
     * A hidden item named by a formula is still laid out.
     */
    boolean isNameReferenceTarget()
    {
        return m_isNameReferenceTarget;
    }

    void setIsNameReferenceTarget(boolean isNameReferenceTarget)
    {
        m_isNameReferenceTarget = isNameReferenceTarget;
    }

    ItemImpl getIndirectItem()
    {
        return m_indirectItem;
    }

    void setIndirectItem(ItemImpl item)
    {
        m_indirectItem = item;
    }

    boolean hasAlias()
    {
        return m_name != null;
    }

    /**
     * The item's own name, or null when it has none.
     */
    CharBuffer getNameDirect()
    {
        return m_name;
    }

    /**
     * Marks the item as in use, so it is kept when unused objects are dropped.
     */
    void setUsed()
    {
        setUsedIndexFlag();
    }

    RWItem getRWItem(RWBase parent)
    {
        return new RWItemImpl(parent);
    }

    // AbstractItem

    /**
     * The alias when the item has one; else the text of its cache item for a data item, or the
     * range's subtotal caption with the field's name for a subtotal.
     */
    public CharBuffer getName()
    {
        if (m_name != null)
        {
            return m_name;
        }
        if (m_cacheItem != null)
        {
            return m_cacheItem.getValueAsCharBuffer(getGroup());
        }
        PivotRangeImpl pivotRange = m_field.getPivotRange();
        CharBuffer name = new CharBuffer(pivotRange.getSubtotalString(m_type - LineItem.eTypeSum));
        return name;
    }

    public CharBuffer getSourceName()
    {
        return m_cacheItem == null ? getName() : m_cacheItem.getValueAsCharBuffer(getGroup());
    }

    /**
     * Throws when another item of the field already has the name.
     */
    public void checkName(CharBuffer name) throws F1Exception
    {
        for (int i = 0, n = m_field.getNumItems(); i < n; i++)
        {
            ItemImpl other = m_field.getItem(i);
            if (other != this && other.isData() && other.getName().compare(getGroup(), name, true) == 0)
            {
                throw new DuplicateNameException(DuplicateNameException.eDuplicateFieldName);
            }
        }
    }

    /**
     * An empty or null name drops the alias, so the cache item's name shows again.
     */
    public void setName(CharBuffer name)
    {
        m_name = name == null || name.length() == 0 ? null : new CharBuffer(name);
    }

    public Group getGroup()
    {
        return m_field.getGroup();
    }

    public boolean isCalculated()
    {
        return m_isCalcItem || (m_cacheItem != null && m_cacheItem.isCalculated());
    }

    public boolean isNullItem()
    {
        return false;
    }

    public boolean isSummary()
    {
        return false;
    }

    public boolean isVisible()
    {
        return !m_isHidden && !m_isMissing;
    }

    public void setVisibility(boolean visible)
    {
        m_isHidden = !visible;
    }

    public boolean isShowingDetail()
    {
        return !m_hasHiddenDetail;
    }

    public void setShowDetail(boolean show)
    {
        m_hasHiddenDetail = !show;
    }

    public boolean isHit()
    {
        return m_isHit;
    }

    public void setHit()
    {
        m_isHit = true;
    }

    public void clearHit()
    {
        m_isHit = false;
    }

    /**
     * The index of the item in its field.
     */
    public int getPosition()
    {
        return m_field.findItem(this);
    }

    public void setPosition(int position) throws F1Exception
    {
        m_field.moveItem(position, getPosition());
    }

    /**
     * The formula of a calculated item, from the rule the cache keeps for its cache item; null for
     * other items.
     */
    public String getFormula(BasicLocaleInfo localeInfo)
    {
        if (m_cacheItem == null || !m_cacheItem.isCalculated())
        {
            return null;
        }
        CacheField cacheField = m_field.getCacheField();
        java.util.Iterator it = cacheField.getCache().getItemRulesEngine().iterator(cacheField);
        while (it.hasNext())
        {
            Rule rule = (Rule)it.next();
            for (int i = 0; i < rule.getFilterCount(); i++)
            {
                Filter filter = rule.getFilter(i);
                if (filter.anyMatch(null, m_cacheItem))
                {
                    return rule.getFormulaItem().getFormulaText(new NameSource(cacheField.getCache(), false),
                                                                localeInfo, false).toString();
                }
            }
        }
        return null;
    }

    /**
     * Gives the calculated item of this name a new formula.
     */
    public void setFormula(String formula, BasicLocaleInfo localeInfo) throws F1Exception
    {
        m_field.putCalculatedItem(getName(), new CharBuffer(formula), localeInfo);
    }

    private transient API m_api;

    public Item getItemAPI()
    {
        if (m_api == null)
        {
            m_api = new API();
        }
        return m_api;
    }

    class API extends AbstractItem.API
    {
        Group getGroup()
        {
            return ItemImpl.this.getGroup();
        }

        AbstractItem getItem()
        {
            return ItemImpl.this;
        }

        PivotRangeImpl getPivotRange()
        {
            return m_field.getPivotRange();
        }
    }

    /**
     * Read and write view of the item for the workbook readers and writers.
     */
    private class RWItemImpl extends RWBase implements RWItem
    {
        private boolean m_isExpanded = true;
        private boolean m_allowsDrilling = true;
        private boolean m_hasChildItems;

        private RWItemImpl(RWBase parent)
        {
            super(parent);
        }

        public void setUserCaption(String caption)
        {
            setName(caption == null ? null : new CharBuffer(caption));
        }

        public String getUserCaption()
        {
            return m_name == null ? null : m_name.toString();
        }

        public int getType()
        {
            return m_type;
        }

        public void setIsHidden(boolean hidden)
        {
            ItemImpl.this.setIsHidden(hidden);
        }

        public boolean isHidden()
        {
            return ItemImpl.this.isHidden();
        }

        public void setIsString(boolean isString)
        {
        }

        public boolean isString()
        {
            return m_cacheItem instanceof CacheString;
        }

        public void setIsShowingDetail(boolean showingDetail)
        {
            ItemImpl.this.setShowDetail(showingDetail);
        }

        public boolean isShowingDetail()
        {
            return ItemImpl.this.isShowingDetail();
        }

        public void setIsCalculated(boolean calculated)
        {
            ItemImpl.this.setIsCalcItem(calculated);
        }

        public boolean isCalculated()
        {
            return ItemImpl.this.isCalcItem();
        }

        public void setIsMissing(boolean beingMissed)
        {
            ItemImpl.this.setIsMissing(beingMissed);
        }

        public boolean isMissing()
        {
            return ItemImpl.this.isMissing();
        }

        public void setHasChildItems(boolean hasChildItems)
        {
            m_hasChildItems = hasChildItems;
        }

        public boolean hasChildItems()
        {
            return m_hasChildItems;
        }

        public int getCacheIndex()
        {
            return m_cacheItem == null ? -1 : m_cacheItem.getLegacyNewIndex();
        }

        public void setIsExpanded(boolean expanded)
        {
            m_isExpanded = expanded;
        }

        public boolean isExpanded()
        {
            return m_isExpanded;
        }

        public void setAllowsDrilling(boolean allows)
        {
            m_allowsDrilling = allows;
        }

        public boolean allowsDrilling()
        {
            return m_allowsDrilling;
        }
    }

    public static class Array extends IndexArray
    {
        private ItemImpl[] m_items;

        public Array()
        {
            super(ItemImpl.class);
        }

        protected Mutable sharedNewInstance(CopyInfo ci)
        {
            return new Array();
        }

        protected void setObjects(Object[] objs)
        {
            super.setObjects(objs);
            // Typed alias of the backing storage, so get needs no cast.
            m_items = (ItemImpl[])objs;
        }

        ItemImpl get(int index)
        {
            return m_items[index];
        }

        /**
         * The index of the item of this name, ignoring case, or -1.
         */
        int findByName(CharBuffer name)
        {
            for (int i = 0, n = getSize(); i < n; i++)
            {
                ItemImpl item = m_items[i];
                if (item.getName().compare(item.getGroup(), name, true) == 0)
                {
                    return i;
                }
            }
            return -1;
        }
    }
}
