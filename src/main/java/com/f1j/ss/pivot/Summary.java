/*
 * Models one field in a pivot table's data area, built on a base FieldImpl. It stores a summary
 * function code, a "show data as" calculation code, and the display field and item or relative
 * position that some calculations compare against. Copying runs through sharedNewInstance, which
 * rebuilds the summary on the destination copy of the base, and then sharedCopy. Removal is
 * announced to registered listeners through one reusable event. An inner read/write peer maps
 * workbook reader and writer calls onto the setters, and Array holds summaries and can find one by
 * name.
 */
package com.f1j.ss.pivot;

import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.EventSource;
import com.f1j.util.F1Exception;
import com.f1j.util.F1UnsupportedOperationException;
import com.f1j.util.Group;
import com.f1j.util.IndexArray;
import com.f1j.util.MediatedListenerList;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.RWValueFormat;
import com.f1j.util.RscBase;
import com.f1j.util.ValueFormat;
import com.f1j.util.enums.EnumAdapterMap;

import java.util.EventListener;
import java.util.EventObject;

/**
 * The Summary class represents a field in the data area of a pivot table.
 */
public class Summary extends PivotField implements AbstractItem, EventSource
{
    /**
     * Creates the shared logger on the first call and returns that same instance on every later
     * call.
     */
    public static Logger getLogger()
    {
        return s_logger == null ? s_logger = new Logger() : s_logger;
    }

    public static Logger s_logger;

    /**
     * A listener for Summary events. The current list of Summary listeners
     * can be found at {@link #getListenerList()}. 
     * 
     * @see #getListenerList()
     */
    public interface Listener extends java.util.EventListener
    {
        /**
         * Called when a summary is removed.
         * 
         * @param source the removed summary
         */
        public abstract void onSummaryRemoved(Summary source);
    }

    /**
     * Counts the function codes eTypeSum (0) through eTypeVarp (10).
     */
    static final int kNumSummaryTypes = 11;

    /**
     * Function codes stored in m_type. setType rejects eTypeAverage and every code from
     * eTypeStdDev upward while the cache has item formulas.
     */
    static final short eTypeSum = 0;
    static final short eTypeCount = 1;
    static final short eTypeAverage = 2;
    static final short eTypeMax = 3;
    static final short eTypeMin = 4;
    static final short eTypeProduct = 5;
    static final short eTypeCountNums = 6;
    static final short eTypeStdDev = 7;
    static final short eTypeStdDevp = 8;
    static final short eTypeVar = 9;
    static final short eTypeVarp = 10;

    /**
     * Counts the calculation codes 0 through 8, which SummaryFieldSettings.ECalculationType wraps
     * in the same order.
     */
    static final int kNumCalculationTypes = 9;

    static final short eCalculationNormal = 0;
    static final short eCalculationDiffFrom = 1;
    static final short eCalculationPercentageOf = 2;
    static final short eCalculationPercDiffFrom = 3;
    static final short eCalculationRunningTotalIn = 4;
    static final short eCalculationPercOfRow = 5;
    static final short eCalculationPercOfColumn = 6;
    static final short eCalculationPercOfTotal = 7;
    static final short eCalculationIndex = 8;

    // m_displayItemIndex values;
    static final int eDisplayPrev = -1;
    /**
     * These are negative so they cannot clash with 0, which marks an explicit display item;
     * setDisplayItemIndex drops the explicit item when it receives either of them.
     */
    static final int eDisplayNext = -2;

    /**
     * A listener list for Summary
     * @see MediatedListenerList
     */
    private static class ListenerList extends MediatedListenerList
    {
        /**
         * Registers Listener as the only listener type this list accepts.
         */
        private ListenerList()
        {
            super(Listener.class);
        }

        /**
         * Hands dispatch to the event itself, so each Event subclass chooses which Listener
         * callback to invoke; objects that are not Event instances would fail the cast.
         */
        protected void notifyListener(EventListener l, EventObject o)
        {
            ((Event)o).notify((Listener)l);
        }
    }

    private final ListenerList m_listeners = new ListenerList();

    private short m_type; // summary type
    private int m_calculationType; // calculation type
    private int m_displayItemIndex; // one of the above two constants, or 0 when m_displayItem
    // is the base item for DiffFrom, PercentageOf
    // and PercDiffFrom calculations.
    private ItemImpl m_displayItem;

    private FieldImpl m_displayField;

    private final FieldImpl m_base; // pivot field on which this summary is built

    private final DataArea m_dataArea;

    private ValueFormat m_valueFormat;

    /**
     * Defaults to count when the base field asks for it and to sum otherwise, with normal
     * calculation and no name, then marks the field as placed in the data area.
     */
    Summary(FieldImpl field)
    {
        this(field, field.wantsCountAsDefault() ? eTypeCount : eTypeSum, 0, null);
        setInDataArea(true);
    }

    Summary(FieldImpl base, short type, int calculationType, CharBuffer name)
    {
        super(base.getPivotRange(), name);
        m_base = base;
        m_dataArea = base.getPivotRange().getDataArea();
        m_type = type;
        m_calculationType = calculationType;
        // A calculated base field gets the pivot range's summary-specific format; any other base
        // gets the workbook's default value format.
        m_valueFormat = (m_base.isCalcField()) ? getPivotRange().getSummaryValueFormat(m_base) : getPivotRange().getBook()
                .getDefaultValueFormat();
    }

    /**
     * Builds a summary with constructor defaults on the destination copy of the base; sharedCopy
     * must run afterwards to overwrite the type, calculation, display settings and format.
     */
    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new Summary((FieldImpl)m_base.getDstCopy(copyInfo));
    }

    public void sharedCopy(Const src, CopyInfo copyInfo)
    {
        Summary s = (Summary)src;
        m_listeners.copy(s.m_listeners, copyInfo);
        m_type = s.m_type;
        m_calculationType = s.m_calculationType;
        m_displayItemIndex = s.m_displayItemIndex;
        // The display field, display item and value format are resolved to their destination
        // copies through copyInfo, so the copy points into the destination pivot rather than at
        // the source objects.
        super.sharedCopy(src, copyInfo);
        m_displayField = s.m_displayField == null ? null : (FieldImpl)s.m_displayField.getDstCopy(copyInfo);
        m_displayItem = s.m_displayItem == null ? null : (ItemImpl)s.m_displayItem.getDstCopy(copyInfo);
        m_valueFormat = s.m_valueFormat == null ? null : s.m_valueFormat.getDstCopy(copyInfo);
    }

    /**
     * When noLocaleStringInSimpleStyle is true or the auto format is classic, returns the stored
     * name unchanged. Otherwise, if the stored name matches the default caption built from summary
     * string 0 and the base name, returns the bare base name, so a default caption is shown as
     * just the field name.
     */
    CharBuffer getName(boolean noLocaleStringInSimpleStyle)
    {
        CharBuffer baseName = null;
        CharBuffer result = super.getName();

        if (noLocaleStringInSimpleStyle || getPivotRange().getAutoFormat().isClassic())
        {
            if (result == null)
            {
                // A missing name is not expected; with assertions off, a unique name is generated
                // from the base and type instead.
                assert false;
                result = getPivotRange().getDataArea().getUniqueSummaryName(getBase(), getType(), result);
            }
            // nothing else to do in classic mode
            return result;
        }

        baseName = m_base.getName();

        if (result == null)
        {
            // With assertions off, a missing name falls back to the base field's name.
            assert false;
            result = baseName;
        }
        else
        {
            // Hide name if it is the default name.
            CharBuffer tmp = new CharBuffer(RscBase.formatString(getPivotRange().getSummaryString((short)0),
                    baseName.toString()));

            // The comparison follows the pivot group's rules, and only an exact match with the
            // default caption is replaced.
            if (result.compare(getGroup(), tmp, true) == 0)
            {
                result = baseName;
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public CharBuffer getName()
    {
        return getName(false);
    }

    short getType()
    {
        return m_type;
    }

    /**
     * Apart from the item-formula rule, any short is accepted without a range check. For example,
     * type 9 (eTypeVar) throws when the cache has one item formula, while type 3 (eTypeMax) is
     * stored.
     */
    void setType(short type) throws InvalidArgumentException
    {
        if (m_base.getPivotRange().getCache().getItemFormulaCount() > 0 && (type == eTypeAverage || type >= eTypeStdDev))
        {
            throw new InvalidArgumentException(InvalidArgumentException.eNoComplexSummariesAndCalcItems);
        }
        m_type = type;
    }

    int getCalculationType()
    {
        return m_calculationType;
    }

    void setCalculationType(int calculation)
    {
        m_calculationType = calculation;
    }

    FieldImpl getDisplayField()
    {
        return m_displayField;
    }

    void setDisplayField(FieldImpl displayField)
    {
        m_displayField = displayField;
    }

    int getDisplayItemIndex()
    {
        return m_displayItemIndex;
    }

    /**
     * A negative code (eDisplayPrev or eDisplayNext) also clears any explicit display item.
     * Non-negative values leave the item as it is.
     */
    void setDisplayItemIndex(int displayItemIndex)
    {
        m_displayItemIndex = displayItemIndex;
        if (m_displayItemIndex < 0)
        {
            m_displayItem = null;
        }
    }

    ItemImpl getDisplayItem()
    {
        return m_displayItem;
    }

    /**
     * A non-null item forces the index to 0, the explicit-item marker. Passing null leaves the
     * index unchanged.
     */
    void setDisplayItem(ItemImpl displayItem)
    {
        m_displayItem = displayItem;
        if (m_displayItem != null)
        {
            m_displayItemIndex = 0;
        }
    }

    void finishRead()
    {
    }

    final ValueFormat getValueFormat()
    {
        return m_valueFormat;
    }

    final void setValueFormat(ValueFormat format)
    {
        m_valueFormat = format;
    }

    FieldImpl getBase()
    {
        return m_base;
    }

    // ------------------------------- PivotField Implementation -------------------------------

    public boolean isSummary()
    {
        return true;
    }

    // ------------------------------- AbstractField Implementation -------------------------------

    boolean isInDataArea()
    {
        return true;
    }

    boolean canDragToRow()
    {
        return false;
    }

    boolean canDragToColumn()
    {
        return false;
    }

    boolean canDragToPage()
    {
        return false;
    }

    boolean canDragToHide()
    {
        return true;
    }

    int findItem(AbstractItem item)
    {
        throw new UnsupportedOperationException();
    }

    void setUsed(PivotRangeImpl pivotRange)
    {
        if (m_valueFormat != null)
            m_valueFormat.hitIndexer();
    }

    /**
     * Searches the pivot range's current fields by identity. If the display field is no longer
     * among them, the field and item are cleared and the calculation returns to normal, so the
     * calculation stops pointing at a field that has gone.
     */
    void fixupAfterRefresh()
    {
        if (m_displayField != null)
        {
            boolean found = false;

            for (int i = 0; i < getPivotRange().getFieldCount(); i++)
            {
                if (m_displayField == getPivotRange().getField(i))
                {
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                m_displayField = null;
                m_displayItem = null;
                m_calculationType = Summary.eCalculationNormal;
            }
        }
    }

    /**
     * Only calculation codes 1, 2 and 3 compare values against a specific base item of the display
     * field.
     */
    boolean needsBaseItem()
    {
        int calculationType = getCalculationType();

        return (calculationType == eCalculationDiffFrom || calculationType == eCalculationPercentageOf || calculationType == eCalculationPercDiffFrom);
    }

    // AbstractItem implementation
    public boolean isNullItem()
    {
        return false;
    }

    public String getFormula(BasicLocaleInfo localeInfo)
    {
        throw new F1UnsupportedOperationException();
    }

    public void setFormula(String formula, BasicLocaleInfo localeInfo)
    {
        throw new F1UnsupportedOperationException();
    }

    /**
     * A summary counts as calculated exactly when its base field is calculated.
     */
    public boolean isCalculated()
    {
        return getBase().isCalculated();
    }

    public boolean isVisible()
    {
        throw new F1UnsupportedOperationException();
    }

    public void setVisibility(boolean visible)
    {
        throw new F1UnsupportedOperationException();
    }

    public boolean isShowingDetail()
    {
        throw new F1UnsupportedOperationException();
    }

    public void setShowDetail(boolean show)
    {
        throw new F1UnsupportedOperationException();
    }

    void setHitItems()
    {
        throw new UnsupportedOperationException();
    }

    void clearHitItems()
    {
        throw new UnsupportedOperationException();
    }

    boolean isHitAllItems()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a new settings object filled from this summary by put(this). Changing it has no
     * effect until it is passed back to setSummaryFieldSettings.
     */
    SummaryFieldSettings getSummaryFieldSettings()
    {
        SummaryFieldSettingsImpl settings = new SummaryFieldSettingsImpl(getGroup());
        settings.put(this);
        return settings;
    }

    /**
     * Applies the settings to this summary through get(this), then invalidates the pivot range.
     */
    void setSummaryFieldSettings(SummaryFieldSettings settings) throws F1Exception
    {
        ((SummaryFieldSettingsImpl)settings).get(this);
        getPivotRange().invalidate();
    }

    /**
     * A calculated base field only accepts the sum function; any other function is rejected with
     * eCannotSummarizeCalcField.
     */
    void checkSummaryFieldSettings(SummaryFieldSettings settings) throws DataConflictException
    {
        if (m_base.isCalculated() && settings.getFunction() != BaseFieldSettings.EFunctionType.eSum)
        {
            throw new DataConflictException(DataConflictException.eCannotSummarizeCalcField);
        }
    }

    boolean isInner()
    {
        return false;
    }

    // EventSource implementation
    public MediatedListenerList getListenerList()
    {
        return m_listeners;
    }

    public CharBuffer getSourceName()
    {
        return getBase().getCacheField().getName();
    }

    /**
     * Sends the shared m_removedEvent to each registered listener, which receives this summary
     * through onSummaryRemoved.
     */
    void doSummaryRemovedNotification() throws F1Exception
    {
        m_listeners.notifyAll(m_removedEvent);
    }

    /**
     * Checks the summary's position among the data area's summaries. For example, with 3 summaries
     * at position 2, eToNext gives false because 2 < 2 fails, while eToPrevious gives true.
     * Unknown directions give false and trigger the assertion.
     */
    boolean canMove(Range.EMoveType direction)
    {
        boolean result = true;
        if (!isInDataArea())
        {
            result = false;
        }
        else
        {
            int numberOfSummaries = m_dataArea.getSummaryCount();
            int positionOfSummary = getPosition();
            if (direction == Range.EMoveType.eToBeginning || direction == Range.EMoveType.eToPrevious)
            {
                result = positionOfSummary > 0;
            }
            else if (direction == Range.EMoveType.eToEnd || direction == Range.EMoveType.eToNext)
            {
                result = positionOfSummary < numberOfSummaries - 1;
            }
            else
            {
                // invalid direction enumeration
                result = false;
                assert dumpStack();
            }
        }
        return result;
    }

    // Event Generation
    private abstract static class Event extends EventObject
    {
        private Event(Summary summary)
        {
            super(summary);
        }

        public Summary getSummary()
        {
            return (Summary)getSource();
        }

        abstract void notify(Listener l);
    }

    /**
     * One event instance per summary, created with the summary and reused for every removal
     * notification.
     */
    private final Event m_removedEvent = new Event(this)
    {
        void notify(Summary.Listener listener)
        {
            listener.onSummaryRemoved(getSummary());
        }
    };

    /**
     * A random access array to hold summary objects.
     */
    public static class Array extends IndexArray<Summary>
    {
        public Array()
        {
            super(Summary.class);
        }

        protected Mutable sharedNewInstance(CopyInfo copyInfo)
        {
            return new Array();
        }

        private Summary[] m_summaries;

        /**
         * Keeps a typed alias of the same backing array that the base class receives, so get can
         * index it without casting.
         */
        protected void setObjects(Object[] array)
        {
            super.setObjects(array);
            m_summaries = (Summary[])array;
        }

        Summary get(int index)
        {
            return m_summaries[index];
        }

        /**
         * @param name
         * @return index number of summary with that name, -1 if not found
         */
        int findByName(CharBuffer name)
        {
            // Scans from the last entry to the first, so when names repeat the highest index wins;
            // for example, finding A in [A, B, A] returns 2. The comparison group is taken from
            // the first summary examined. An empty array returns -1 without looking any group up.
            // Names are compared with getName(true), so stored captions are used rather than the
            // shortened display names.
            int size = getSize();
            Group group = null;
            for (; --size >= 0;)
            {
                Summary summary = get(size);
                if (group == null)
                {
                    group = summary.getBase().getPivotRange().getGroup();
                }
                if (summary.getName(true).compare(group, name, true) == 0)
                {
                    return size;
                }
            }
            return -1;
        }

    }

    private transient API m_api;

    /**
     * {@inheritDoc}
     */
    public Item getItemAPI()
    {
        // The API wrapper is created on first request and then reused; the field is transient, so
        // it is not kept when the object is serialized.
        if (m_api == null)
        {
            m_api = new API();
        }
        return m_api;
    }

    public static Summary fromAPI(Item summary)
    {
        // Reverses getItemAPI. An Item that was not made by a Summary fails one of the casts with
        // ClassCastException.
        return summary == null ? null : (Summary)((API)summary).getItem();
    }

    /**
     * Inner wrapper bound to its enclosing Summary; the group, item and pivot range all come from
     * that summary.
     */
    class API extends AbstractItem.API
    {
        private Summary getSummary()
        {
            return Summary.this;
        }

        Group getGroup()
        {
            return getSummary().getGroup();
        }

        AbstractItem getItem()
        {
            return getSummary();
        }

        PivotRangeImpl getPivotRange()
        {
            return getSummary().getPivotRange();
        }
    }

    /*=========== Workbook Reader/Writer  ============*/

    /**
     * Construct a read/write peer interface. 
     * @param parent a pivot field
     * @return a pivot field read/write interface
     */
    RWPivotField getRWPivotField(RWBase parent)
    {
        // Each call creates a new peer over this summary.
        return new RWSummaryImpl(parent);
    }

    private class RWSummaryImpl extends RWBase implements RWSummary
    {
        /**
         * Translates between the internal axis enum and the published ordinals used in workbook
         * files.
         */
        private final EnumAdapterMap m_enumAdapterMap = new EnumAdapterMap();

        private RWSummaryImpl(RWBase parent)
        {
            super(parent);
        }

        /*=========== RWSummary interface methods ============*/

        /**
         * {@inheritDoc}
         */
        public int getIndex()
        {
            // The summary is written under its base field's legacy index.
            return Summary.this.getBase().getLegacyNewIndex();
        }

        /**
         * {@inheritDoc}
         */
        public void setName(String name)
        {
            Summary.this.setName(new CharBuffer(name));
        }

        /**
         * {@inheritDoc}
         */
        public String getName()
        {
            // Uses the stored caption, so a default caption is written as it is stored rather than
            // shortened to the base name.
            return Summary.this.getName(true).toString();
        }

        /**
         * {@inheritDoc}
         */
        public void setAxis(int axis)
        {
            // Nothing is stored; the only check is an assertion that the incoming axis is the
            // data-values axis, because a summary always lives in the data area.
            assert RWArea.Axis.axisValues == m_enumAdapterMap.getAdapter(RWArea.Axis.class, axis)
                    .getEnumValue();
        }

        /**
         * {@inheritDoc}
         */
        public int getAxis()
        {
            return m_enumAdapterMap.getAdapter(RWArea.Axis.axisValues).getPublishedOrdinal();
        }

        /**
         * {@inheritDoc}
         */
        public void setIsInDataArea(boolean inDataArea)
        {
            // Nothing is stored; a summary is always in the data area, so only true is expected.
            assert inDataArea;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isInDataArea()
        {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        public void resetIndexes()
        {
            Summary.this.resetIndexes();
        }

        /**
         * {@inheritDoc}
         */
        public void setSubtotal(int subtotal)
        {
            // The code is narrowed to short and passed to setType. If the type is rejected, the
            // error is logged and the previous type is kept, so reading can continue.
            try
            {
                Summary.this.setType((short)subtotal);
            }
            catch (InvalidArgumentException exception)
            {
                Logger l = Summary.getLogger();
                l.logException(exception);
            }
        }

        /**
         * {@inheritDoc}
         */
        public int getSubtotal()
        {
            return Summary.this.getType();
        }

        /**
         * {@inheritDoc}
         */
        public void setShowDataAs(int calculationType)
        {
            // The calculation code is stored without validation.
            Summary.this.setCalculationType(calculationType);
        }

        /**
         * {@inheritDoc}
         */
        public int getShowDataAs()
        {
            return Summary.this.getCalculationType();
        }

        /**
         * {@inheritDoc}
         */
        public void setBaseField(int baseField)
        {
            // The index is resolved to a field of this pivot range.
            Summary.this.setDisplayField(Summary.this.getPivotRange().getField(baseField));
        }

        /**
         * {@inheritDoc}
         */
        public int getBaseField()
        {
            FieldImpl displayField = Summary.this.getDisplayField();
            // When no display field is set, 0 is written.
            return displayField == null ? 0 : displayField.getLegacyNewIndex();
        }

        /**
         * {@inheritDoc}
         */
        public void setBaseItem(int baseItem)
        {
            // Negative codes (eDisplayPrev or eDisplayNext) are stored directly. A non-negative
            // index is used only when needsBaseItem holds, and it is looked up in the display
            // field. setShowDataAs and setBaseField must therefore run first; otherwise the index
            // is ignored, or the display field is still null.
            if (baseItem < 0)
            {
                Summary.this.setDisplayItemIndex(baseItem);
            }
            else
            {
                if (Summary.this.needsBaseItem())
                {
                    Summary.this.setDisplayItemIndex(0);
                    Summary.this.setDisplayItem(Summary.this.getDisplayField().getItem(baseItem));
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public int getBaseItem()
        {
            int displayItemIndex = Summary.this.getDisplayItemIndex();
            assert displayItemIndex < 0 || !Summary.this.needsBaseItem() || Summary.this.getDisplayItem() != null;
            // Inverse of setBaseItem. For example, index -2 is written as -2, while index 0 with
            // ePercentOf writes the display item's legacy index, such as 4.
            return displayItemIndex >= 0 && Summary.this.needsBaseItem() ? Summary.this.getDisplayItem().getLegacyNewIndex()
                    : displayItemIndex;
        }

        /**
         * {@inheritDoc}
         */
        public void setValueFormat(RWValueFormat valueFormat)
        {
            // Converts the reader's format into a ValueFormat and stores it.
            Summary.this.setValueFormat(ValueFormat.fromRWValueFormat(valueFormat));
        }

        /**
         * {@inheritDoc}
         */
        public RWValueFormat getValueFormat()
        {
            // Writes no format when none is set.
            return Summary.this.m_valueFormat == null ? null : Summary.this.m_valueFormat.getRWValueFormat(this);
        }

    }
}
