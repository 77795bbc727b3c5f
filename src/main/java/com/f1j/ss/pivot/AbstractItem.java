package com.f1j.ss.pivot;

import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.SharedIndexed;

/**
 * What the line items and rules see of an item, whatever its kind: a pivot field item, a cache
 * item, a summary of the data area or a field's null item.
 */
public interface AbstractItem extends SharedIndexed
{
    CharBuffer getName();

    CharBuffer getSourceName();

    /**
     * Throws when another item of the field already has the name.
     */
    void checkName(CharBuffer name) throws F1Exception;

    void setName(CharBuffer name);

    Group getGroup();

    boolean isCalculated();

    boolean isNullItem();

    boolean isSummary();

    boolean isVisible();

    void setVisibility(boolean visible);

    boolean isShowingDetail();

    void setShowDetail(boolean show);

    boolean isHit();

    void setHit();

    void clearHit();

    int getPosition();

    void setPosition(int position) throws F1Exception;

    String getFormula(BasicLocaleInfo localeInfo);

    void setFormula(String formula, BasicLocaleInfo localeInfo) throws F1Exception;

    /**
     * @return the public face of the item, or null for items that have none
     */
    Item getItemAPI();

    /**
     * The public face of an item. Each call locks the item's pivot range and works on the item
     * that getItem returns.
     */
    abstract class API implements Item
    {
        abstract Group getGroup();

        abstract AbstractItem getItem();

        abstract PivotRangeImpl getPivotRange();

        final void getLock()
        {
            getPivotRange().getLock();
        }

        final void releaseLock()
        {
            getPivotRange().releaseLock();
        }

        public String getName()
        {
            getLock();
            try
            {
                CharBuffer name = getItem().getName();
                return name == null ? null : name.toString();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isShowingDetail()
        {
            getLock();
            try
            {
                return getItem().isShowingDetail();
            }
            finally
            {
                releaseLock();
            }
        }

        public String getFormulaLocal()
        {
            getLock();
            try
            {
                return getItem().getFormula(getGroup().getBasicLocaleInfo());
            }
            finally
            {
                releaseLock();
            }
        }

        public void setFormulaLocal(String formula) throws F1Exception
        {
            getLock();
            try
            {
                // A pivot range whose source is gone can no longer be changed.
                if (getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                getItem().setFormula(formula, getGroup().getBasicLocaleInfo());
            }
            finally
            {
                releaseLock();
            }
        }
    }

    /**
     * A list of items that does not own them: the same item may stand in several lists, as the
     * elements of line items do.
     */
    class Array extends com.f1j.util.Array
    {
        private AbstractItem[] m_items;

        public Array()
        {
            super(AbstractItem.class);
        }

        @Override
        public Mutable newInstance(CopyInfo copyInfo)
        {
            return new Array();
        }

        @Override
        protected void setObjects(Object[] objects)
        {
            // Keeps a typed view of the backing array so get needs no cast.
            super.setObjects(objects);
            m_items = (AbstractItem[]) objects;
        }

        AbstractItem get(int index)
        {
            return m_items[index];
        }
    }
}
