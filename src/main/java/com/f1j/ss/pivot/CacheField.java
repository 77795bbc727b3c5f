package com.f1j.ss.pivot;

import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.Cell;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.BitIterator;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.DoubleArray;
import com.f1j.util.EventSource;
import com.f1j.util.F1Exception;
import com.f1j.util.F1PropertyVetoException;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.IndexArray;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.RWBase;
import com.f1j.util.RWValueFormat;
import com.f1j.util.SharedIndexObj;
import com.f1j.util.StringComparator;
import com.f1j.util.ValueFormat;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Calendar;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Map;

/**
 * Represents a field from the source data of a pivot cache. Its items are the distinct values of the field, its
 * records the value of each source row. Numeric fields may keep their records in an alternate storage instead of an
 * item list.
 */
public class CacheField extends SharedIndexObj implements AbstractField, EventSource {
    /**
     * adjustMissingItems compares the item count with this limit: at or below it, unused items are
     * moved to the end of the list and kept; above it, their slots are only emptied before
     * compactItems runs.
     */
    static final int kMaxItemsAllowedToItemize = 32500;

    /**
     * useAlternateBifStorage uses this twice: alternate storage holding fewer records than this is
     * turned back into a list, and a list field needs more items than this before its item density
     * is tested.
     */
    private static final int kMinRecordsForAlternateBifStorage = 250;

    /**
     * Starting capacity of the date, double and string tables; resetHashTables later replaces each
     * per-type capacity with the entry count of the table it discards.
     */
    private static final int kHashInitialCapacity = 1024;

    /**
     * Lookup slot for the field's single blank item, filled by the blank factory, factoryCloneItem
     * or populateHashTables, and cleared by resetHashTables or when the blank item is deleted.
     */
    private CacheItem m_hashBlank;

    /**
     * Lookup slots for the two boolean items: index 0 holds the true item and index 1 the false
     * item, matching the index computed in every method that touches them.
     */
    private CacheItem[] m_hashBools = new CacheItem[2];

    /**
     * Date items keyed by CacheDateTime.createKey of their components, or by the item key when
     * refilled from the list; null until first needed and after resetHashTables.
     */
    private Map m_hashDates;

    /**
     * Double items keyed by a boxed Double of the value; created on first use with
     * m_hashDoubleSize as capacity.
     */
    private Map m_hashDoubles;

    /**
     * Error items keyed by an Integer error code; unlike the date, double and string maps it is
     * created with the default capacity and its size is not remembered on reset.
     */
    private Map m_hashErrors;

    /**
     * String and group string items keyed by their text; created as a CacheString.Hashtable built
     * with the cache's string comparator and the remembered capacity.
     */
    private Map m_hashStrings;

    /**
     * Capacity for the next date table; resetHashTables stores the discarded table's entry count
     * here so a refill starts at about the size it needs.
     */
    private int m_hashDateSize;

    private int m_hashDoubleSize;

    private int m_hashStringSize;

    /**
     * True only inside checkConvertToList while the alternate storage builds the item list; the
     * factory methods then skip the alternate storage path, and clearItemList asserts it is set.
     */
    private boolean m_bForcingList;

    /**
     * Record count remembered by preallocateRecords while the field has no items; used to size the
     * alternate storage when the first used double arrives, then set back to zero.
     */
    private int m_expectedRecords;

    /**
     * Read by the serialization adapter, where a field used in a pivot range makes it report
     * shared items.
     */
    private boolean m_isUsedInPivotRange;

    /**
     * Also read by the serialization adapter's shared-items test.
     */
    private boolean m_hasReferencedItems;

    /**
     * Adapter created on demand by getRWCacheField; its dispose method sets this back to null so
     * the next call builds a new one.
     */
    private RWCacheFieldImpl m_rwCacheField;

    /**
     * Set by setDeleted, which also flags the cache as needing garbage collection.
     */
    private boolean m_isDeleted;

    /**
     * Records and hash table entries refer to these same item objects, so an item removed here
     * must also leave the matching lookup table, as deleteItem does.
     */
    private final CacheItem.Array m_items = new CacheItem.Array(); // the items in the field

    /**
     * Vetoable listeners; an exception from a listener stops notifyAll and the calling method
     * turns it into a refusal.
     */
    private final MediatedListenerList m_listeners = new MediatedListenerList();

    private CharBuffer m_name;// standard field name

    private boolean m_hasDataFollowingField;// I.e. this field is a group field which has data following field(s)

    private boolean m_hasDataWithIndexes;// I.e. this (non-group) field has data accompanied by indexes

    private boolean m_hasAreaRestrictions;// True if has area restrictions

    private boolean m_hasRelatedGroupField;// One or more subsequent fields are related to this group field

    private boolean m_isLabelFieldGroup;// Group field has labels from another field

    private boolean m_hasDoubleButNoDate;// This field contains at least one number but no dates

    private boolean m_allDoublesAreIntegers;// Data index(es) are all integers?

    private boolean m_hasString;// Has some string data?

    private boolean m_allItemsAreStrings;// Has only string data?

    private boolean m_useLongIndex;

    private boolean m_allItemsAreDates;// True if field has dates only

    private boolean m_hasDate;// True if field has some dates (other data can be included)

    /**
     * Set only through setIsInnerTextGroup; copied and compared together with the other flags.
     */
    private boolean m_isInnerTextGroup;

    private boolean m_isCalculatedField;// This is a calculated field

    /**
     * Recomputed by checkItems: set by any string, number, blank, boolean or error item, and set
     * for alternate storage as well.
     */
    private boolean m_containsNonDate;

    /**
     * Derived at the end of checkItems from the string, number, date and bigHammer results; see
     * the formula there.
     */
    private boolean m_containsMixedTypes;

    /**
     * The constructor starts it true; checkItems clears it and sets it again for strings, blanks,
     * booleans, errors, blanks in alternate storage or an empty item list.
     */
    private boolean m_containsSemiMixedTypes;

    /**
     * Starts true; checkItems clears it and sets it for string items and for other types such as
     * booleans and errors.
     */
    private boolean m_containsString;

    /**
     * Set by checkItems for double items and for alternate storage, and cleared again when any
     * date is present.
     */
    private boolean m_containsNumber;

    private boolean m_containsInteger; // All are integers except dates

    /**
     * Set by checkItems for blank items, for an empty item list and for blanks found in alternate
     * storage.
     */
    private boolean m_containsBlank;

    private double m_minValue;

    private double m_maxValue;

    /**
     * Bumped by each regroup or ungroup of this field; it takes part in compare, so two otherwise
     * equal fields with different counts compare unequal.
     */
    private int m_clearItemsCounter;

    private FieldGroup m_fieldGroup; // Non-null if grouped

    /**
     * Non-null while the field's record values live in alternate storage instead of m_items and
     * m_records; checkConvertToList sets it to null once the storage has produced an item list.
     */
    private AltItemStorage m_altItemStorage;

    /**
     * Owning cache; final, and for a copy it is mapped to the destination cache through the
     * CopyInfo.
     */
    private final CacheImpl m_cacheImpl;

    /**
     * Records repeat items whenever several rows share a value, so this array overrides allowDups
     * to accept duplicates.
     */
    private final CacheItem.Array m_records = new CacheItem.Array() {
        public boolean allowDups() {
            return true;
        }
    };

    /**
     * Number format of the field; the serialization adapter sets and reads it in its RW form.
     */
    private ValueFormat m_valueFormat;

    /**
     * Event routed to Listener.onAddCalcItemEvent; checkCanAddCalculatedItem fires it so listeners
     * can veto a new calculated item.
     */
    private final Event m_vetoableCanAddCalcItemEvent = new Event(this) {
        void vetoableNotify(Listener listener) throws F1PropertyVetoException {
            listener.onAddCalcItemEvent();
        };
    };

    /**
     * Event routed to Listener.onAlternateBifValueStorageEvent; useAlternateBifStorage fires it
     * and treats a thrown exception as a refusal.
     */
    private final Event m_vetoableCanUseAlternateBifCacheValueStorageEvent = new Event(this) {
        void vetoableNotify(Listener listener) throws F1PropertyVetoException {
            listener.onAlternateBifValueStorageEvent();
        };
    };

    /**
     * to be used only for copy constructing
     */
    CacheField(final CacheField other, final CopyInfo ci) {
        // Only the cache reference is set here because it is final; every other field is filled
        // afterwards by sharedCopy.
        super(other, ci);
        m_cacheImpl = Helpers.<CacheImpl>getDstCopy(other.m_cacheImpl, ci);
    }

    CacheField(final CacheImpl cacheImpl) {
        // A new field has no items; the content flags below assume an all-string, all-date field
        // until checkItems recomputes them from real items.
        m_cacheImpl = cacheImpl;
        m_name = null;
        m_allItemsAreDates = true;
        m_allItemsAreStrings = true;
        m_containsSemiMixedTypes = true;
        m_containsString = true;
        // See resetHashTables()
        m_hashBlank = null;
        m_hashDates = null;
        m_hashDoubles = null;
        m_hashErrors = null;
        m_hashStrings = null;
        // All three capacities start at kHashInitialCapacity and are later replaced by the sizes
        // remembered in resetHashTables.
        m_hashDateSize = kHashInitialCapacity;
        m_hashDoubleSize = kHashInitialCapacity;
        m_hashStringSize = kHashInitialCapacity;

        // Alternate storage is created by the double factory, and only for the first used value of
        // a field without items.
        m_altItemStorage = null;
    }

    CacheField(CacheImpl cache, CharBuffer name) {
        this(cache);
        m_name = name;
    }

    public Mutable sharedNewInstance(CopyInfo ci) {
        return new CacheField(this, ci);
    }

    public void sharedCopy(Const cst, CopyInfo ci) {
        CacheField other = (CacheField) cst;

        // Items, listeners, name, flags, group and alternate storage are copied here; records are
        // copied with shallowCopy only after the base class copy, and the lookup tables are not
        // copied.
        m_items.copy(other.m_items, ci);
        m_listeners.copy(other.m_listeners, ci);
        m_name = (other.m_name == null) ? null : new CharBuffer(other.m_name);
        m_hasDataFollowingField = other.m_hasDataFollowingField;
        m_hasDataWithIndexes = other.m_hasDataWithIndexes;
        m_hasAreaRestrictions = other.m_hasAreaRestrictions;
        m_hasRelatedGroupField = other.m_hasRelatedGroupField;
        m_isLabelFieldGroup = other.m_isLabelFieldGroup;
        m_hasDoubleButNoDate = other.m_hasDoubleButNoDate;
        m_allDoublesAreIntegers = other.m_allDoublesAreIntegers;
        m_hasString = other.m_hasString;
        m_allItemsAreStrings = other.m_allItemsAreStrings;
        m_useLongIndex = other.m_useLongIndex;
        m_allItemsAreDates = other.m_allItemsAreDates;
        m_hasDate = other.m_hasDate;
        m_isInnerTextGroup = other.m_isInnerTextGroup;
        m_isCalculatedField = other.m_isCalculatedField;
        m_containsNonDate = other.m_containsNonDate;
        m_containsMixedTypes = other.m_containsMixedTypes;
        m_containsSemiMixedTypes = other.m_containsSemiMixedTypes;
        m_containsString = other.m_containsString;
        m_containsNumber = other.m_containsNumber;
        m_containsInteger = other.m_containsInteger;
        m_containsBlank = other.m_containsBlank;
        m_clearItemsCounter = other.m_clearItemsCounter;
        // Group and alternate storage are cloned with the CopyInfo; a null in the source stays
        // null.
        m_fieldGroup = other.m_fieldGroup == null ? null : (FieldGroup) other.m_fieldGroup
                .clone(ci);
        m_altItemStorage = other.m_altItemStorage == null ? null : (AltItemStorage) other.m_altItemStorage
                .clone(ci);

        super.sharedCopy(other, ci);
        m_records.shallowCopy(other.m_records, ci);
        m_valueFormat = other.m_valueFormat == null ? null : other.m_valueFormat.getDstCopy(ci);
        // On an undo rollback the lookup tables would still map keys to items of the state being
        // replaced, so they are dropped.
        if (ci.isUndoRollback())
            resetHashTables();

    }

    public int compare(Const cst, CopyInfo ci) {
        // Returns 0 when the names (both null or equal), every flag, the clear counter, the items
        // and the alternate storage match, and 1 otherwise; it gives equality only, not an order.
        // Records, the field group and the value format are not compared.
        CacheField other = (CacheField) cst;
        boolean retval = ((m_name == null && other.m_name == null) || (m_name != null
                && other.m_name != null && m_name.equalsCharBuffer(other.m_name)))
                && m_hasDataFollowingField == other.m_hasDataFollowingField
                && m_hasDataWithIndexes == other.m_hasDataWithIndexes
                && m_hasAreaRestrictions == other.m_hasAreaRestrictions

                && m_hasRelatedGroupField == other.m_hasRelatedGroupField
                && m_isLabelFieldGroup == other.m_isLabelFieldGroup
                && m_hasDoubleButNoDate == other.m_hasDoubleButNoDate
                && m_allDoublesAreIntegers == other.m_allDoublesAreIntegers
                && m_hasString == other.m_hasString
                && m_allItemsAreStrings == other.m_allItemsAreStrings
                && m_useLongIndex == other.m_useLongIndex
                && m_allItemsAreDates == other.m_allItemsAreDates
                && m_hasDate == other.m_hasDate && m_isInnerTextGroup == other.m_isInnerTextGroup
                && m_isCalculatedField == other.m_isCalculatedField
                && m_containsNonDate == other.m_containsNonDate
                && m_containsMixedTypes == other.m_containsMixedTypes
                && m_containsSemiMixedTypes == other.m_containsSemiMixedTypes
                && m_containsString == other.m_containsString
                && m_containsNumber == other.m_containsNumber
                && m_containsInteger == other.m_containsInteger
                && m_containsBlank == other.m_containsBlank
                && m_clearItemsCounter == other.m_clearItemsCounter
                && m_items.equals(other.m_items, ci)
                && (m_altItemStorage == null ? other.m_altItemStorage == null
                        : other.m_altItemStorage != null && m_altItemStorage
                                .equals(other.m_altItemStorage));

        if (retval)
            return 0;
        else
            return 1;
    }

    boolean hasDataFollowingField() {
        return m_hasDataFollowingField;
    }

    boolean hasDataWithIndexes() {
        return m_hasDataWithIndexes;
    }

    boolean hasAreaRestrictions() {
        return m_hasAreaRestrictions;
    }

    boolean hasRelatedGroupField() {
        return m_hasRelatedGroupField;
    }

    boolean isLabelFieldGroup() {
        return m_isLabelFieldGroup;
    }

    boolean hasDoubleButNoDate() {
        return m_hasDoubleButNoDate;
    }

    boolean allDoublesAreIntegers() {
        return m_allDoublesAreIntegers;
    }

    boolean hasString() {
        return m_hasString;
    }

    boolean allItemsAreStrings() {
        return m_allItemsAreStrings;
    }

    boolean useLongIndex() {
    	return m_useLongIndex;
    }

    boolean allItemsAreDates() {
        return m_allItemsAreDates;
    }

    boolean hasDate() {
        return m_hasDate;
    }

    boolean isInnerTextGroup() {
        return m_isInnerTextGroup;
    }

    boolean isCalculatedField() {
        return m_isCalculatedField;
    }

    boolean containsNonDate() {
        return m_containsNonDate;
    }

    boolean containsMixedTypes() {
        return m_containsMixedTypes;
    }

    boolean containsSemiMixedTypes() {
        return m_containsSemiMixedTypes;
    }

    boolean containsString() {
        return m_containsString;
    }

    boolean containsNumber() {
        return m_containsNumber;
    }

    boolean containsInteger() {
        return m_containsInteger;
    }

    boolean containsBlank() {
        return m_containsBlank;
    }

    int getClearItemsCounter() {
        return m_clearItemsCounter;
    }

    boolean hasData() {
        // Blank, boolean and error items also set m_hasString in checkItems, so a field holding
        // only blanks counts as having data.
        return (m_hasDoubleButNoDate || m_hasString || m_hasDate);

    }

    boolean allItemsAreNumbers() {
        // True for a field whose items are only numbers; a single string, blank, boolean, error or
        // date makes it false.
        return (hasDoubleButNoDate() && !hasString() && !hasDate());

    }

    /**
     * Marks the field as in use, so it is kept when unused fields are dropped.
     */
    void setUsed() {
        setUsedIndexFlag();
    }

    public boolean isDeleted() {
        return m_isDeleted;
    }

    boolean isUsedInPivotRange() {
        return m_isUsedInPivotRange;
    }

    boolean hasReferencedItems() {
        return m_hasReferencedItems;
    }

    int getNumRecords() {
        // Counts records in whichever store is active: the record list in list mode, or the
        // alternate storage while it exists.
        int retval = 0;

        if (m_altItemStorage == null) {
            retval = m_records.getSize();
        } else {
            retval = m_altItemStorage.getSize();
        }

        return retval;
    }

    void setDataFollowsField(boolean followsField) {
        m_hasDataFollowingField = followsField;
    }

    void setDataIsWithIndices(boolean dataWithIndex) {
        m_hasDataWithIndexes = dataWithIndex;
    }

    void setHasAreaRestrictions(boolean areaRestriction) {
        m_hasAreaRestrictions = areaRestriction;
    }

    void setHasRelatedGroupField(boolean base) {
        m_hasRelatedGroupField = base;
    }

    void setIsLabelFieldGroup(boolean grouped) {
        m_isLabelFieldGroup = grouped;
    }

    void setHasDoubleButNoDate(boolean noDate) {
        m_hasDoubleButNoDate = noDate;
    }

    void setAllDoublesAreIntegers(boolean allInts) {
        m_allDoublesAreIntegers = allInts;
    }

    void setHasString(boolean hasString) {
        m_hasString = hasString;
    }

    void setAllItemsAreStrings(boolean allStrings) {
        m_allItemsAreStrings = allStrings;
    }

    void setUseLongIndex(boolean useLongIndex) {
        m_useLongIndex = useLongIndex;
    }

    void setAllItemsAreDates(boolean allAreDates) {
        m_allItemsAreDates = allAreDates;
    }

    void setHasDate(boolean hasDate) {
        m_hasDate = hasDate;
    }

    void setIsInnerTextGroup(boolean inner) {
        m_isInnerTextGroup = inner;
    }

    void setIsCalculatedField(boolean calculated) {
        m_isCalculatedField = calculated;
    }

    void setContainsNonDate(boolean containsNonDate) {
        m_containsNonDate = containsNonDate;
    }

    void setContainsMixedTypes(boolean containsMixedTypes) {
        m_containsMixedTypes = containsMixedTypes;
    }

    void setContainsSemiMixedTypes(boolean containsSemiMixedTypes) {
        m_containsSemiMixedTypes = containsSemiMixedTypes;
    }

    void setContainsString(boolean containsString) {
        m_containsString = containsString;
    }

    void setContainsNumber(boolean containsNumber) {
        m_containsNumber = containsNumber;
    }

    void setContainsInteger(boolean containsInteger) {
        m_containsInteger = containsInteger;
    }

    void setContainsBlank(boolean containsBlank) {
        m_containsBlank = containsBlank;
    }

    void tickClearItemsCounter() {
        m_clearItemsCounter += 1;
    }

    public void setDeleted() {
        m_isDeleted = true;
        // The field is only marked here; it asks the cache to run its garbage collection.
        getCache().setNeedsGC();
    }

    void setIsUsedInPivotRange(boolean inRange) {
        m_isUsedInPivotRange = inRange;
    }

    void setHasReferencedItems(boolean hasRef) {
        m_hasReferencedItems = hasRef;
    }

    final CacheImpl getCache() {
        return m_cacheImpl;
    }

    private BookImpl getBook() {
        return getCache().getBook();
    }

    private Group getGroup() {
        return getBook().getGroup();
    }

    ValueFormat getValueFormat() {
        return m_valueFormat;
    }

    void setValueFormat(ValueFormat valueFormat) {
        m_valueFormat = valueFormat;
    }

    boolean isBase() {
        // Compares the field's legacy new index with the cache's base field count, so the result
        // depends on the indexes being current.
        return ((getLegacyNewIndex()) < getCache().getNumBaseFields());
    }

    final StringComparator getStrComparator() {
        return getCache().getStrComparator();
    }

    void setItemsSize(int size) {
        m_items.preAllocate(size);
    }

    void setName(CharBuffer name) {
        m_name = name;
    }

    void setGroupInitialValue(double initial) {
    	// The assertion states the expected group type; with assertions disabled, a call on a
    	// field with another group or no group does nothing.
    	assert(m_fieldGroup instanceof LabelFieldGroup);
        if (m_fieldGroup instanceof LabelFieldGroup) {
            ((LabelFieldGroup) m_fieldGroup).setInitialValue(initial);
        }
    }

    void setGroupInitialValue(int year, int month, int day, int hour, int minute, int second) {
    	// Same pattern for date groups: the components are passed through as given, and a non-date
    	// group ignores the call when assertions are off.
    	assert(m_fieldGroup instanceof DateFieldGroup);
        if (m_fieldGroup instanceof DateFieldGroup) {
            ((DateFieldGroup) m_fieldGroup)
                    .setInitialValue(year, month, day, hour, minute, second);
        }
    }

    void setGroupFinalValue(double finalVal) {
    	assert(m_fieldGroup instanceof LabelFieldGroup);
        if (m_fieldGroup instanceof LabelFieldGroup) {
            ((LabelFieldGroup) m_fieldGroup).setFinalValue(finalVal);
        }

    }

    void setGroupFinalValue(int year, int month, int day, int hour, int minute, int second) {
    	assert(m_fieldGroup instanceof DateFieldGroup);
        if (m_fieldGroup instanceof DateFieldGroup) {
            ((DateFieldGroup) m_fieldGroup).setFinalValue(year, month, day, hour, minute, second);
        }
    }

    CacheField getBase() {
        // Only grouped fields have a base; an ungrouped field returns null.
        return isGrouped() ? m_fieldGroup.getBase() : (CacheField) null;
    }

    void setGroupIncrement(double incVal) {
    	// Applies only to label groups; other groups ignore it when assertions are off.
    	assert(m_fieldGroup instanceof LabelFieldGroup);
        if (m_fieldGroup instanceof LabelFieldGroup) {
            ((LabelFieldGroup) m_fieldGroup).setIncrement(incVal);
        }
    }

    final void setItemsToUnused() {
        m_items.setNewIndexToUnused();
    }

    final FieldGroup getFieldGroup() {

        return m_fieldGroup;
    }

    final void setGroup(FieldGroup field) {
        m_fieldGroup = field;
    }

    final boolean isGrouped() {
        return m_fieldGroup != null;
    }

    private void deleteItem(int cacheIndex, boolean moveData, NameSource ns) {
        // The item and its key are read before removal because the key is still needed for the
        // lookup table entry afterwards.
        CacheItem before = m_items.get(cacheIndex);
        Object key = before.getKey();
        m_items.delete(cacheIndex, 1);
        // Without moveData the hash tables are left untouched
        if (moveData == false)
            return;

        // The removed item's type decides which lookup table loses its entry; a table that is null
        // has nothing to remove.
        if (before instanceof CacheDouble) {
            if (m_hashDoubles != null) {
                m_hashDoubles.remove(key);
                // Already removed?
                assert (m_hashDoubles.get(key) == null);
            }
        } else if (before instanceof CacheString) {
            if (m_hashStrings != null) {
                m_hashStrings.remove(key);
                // Already removed?
                assert (m_hashStrings.get(key) == null);
            }
        } else if (before instanceof CacheDateTime) {
            if (m_hashDates != null)
                m_hashDates.remove(key);
        } else if (before instanceof CacheBlank) {
            assert (m_hashBlank != null);
            m_hashBlank = null;
        } else if (before instanceof CacheBool) {
            // Index 0 holds the true item and 1 the false item, as in the boolean factory.
            int index = ((CacheBool) before).getValueAsBoolean() ? 0 : 1;
            assert (m_hashBools[index] != null);
            m_hashBools[index] = null;
        } else if (before instanceof CacheError) {
            if (m_hashErrors != null)
                m_hashErrors.remove(key);
        } else {
            // Any other item type is unexpected here; dumpStack runs inside the assertion, so it
            // only has an effect when assertions are enabled.
            assert (dumpStack());
        }

        // Runs for every item type once moveData is set, so formulas can react when the removed
        // item was calculated.
        updateFormulaItemsForDelete(before, ns);
    }

    private void updateFormulaItemsForDelete(CacheItem source, NameSource ns) {
        // Nothing happens unless the removed item is calculated; then each rule the rules engine
        // returns for this field gets updateForDelete with the removed item and the name source,
        // which is null when reached through deleteItem(CacheItem).
        if (source.isCalculated()) {
            java.util.Iterator it = getCache().getItemRulesEngine().iterator(this);
            while (it.hasNext()) {
                Rule r = (Rule) it.next();
                r.getFormulaItem().updateForDelete(source, ns);
            }
        }
    }

    private void deleteItem(CacheItem source, NameSource ns) {
        // Finds the position of this exact item object in the list and deletes it there together
        // with its lookup table entry.
        deleteItem(m_items.find(source), true, ns);
    }

    private void deleteItem(CacheItem source) {
        // Same as the overload above but passes no name source to the formula update.
        deleteItem(m_items.find(source), true, null);
    }

    /**
     * Creates the field group of this field according to its content flags: a date or number group for label field
     * groups, otherwise a base or inner text group.
     * 
     * @param relatedIndex the related group field index; a value above 0 marks the field as having a related group
     *        field
     * @param baseField the field the new group is based on, if it has no data of its own
     */
    void makeGroup(int relatedIndex, CacheField baseField, int numDerivedItems) {
        // Label groups choose by content: an all-date field with its own dates becomes a base date
        // group, an all-date field without own dates a date group over baseField, and a
        // numbers-only field a number group; a label group of other content gets no group. Other
        // fields become text groups when they have a related group field or are neither calculated
        // nor base fields. Example: a non-calculated field at index 5, in a cache with 3 base
        // fields and no data of its own, gets a TextFieldGroup over baseField.
        if (isLabelFieldGroup()) {
            if (allItemsAreDates()) {
                if (hasDate()) {
                    m_fieldGroup = new BaseDateFieldGroup(this, numDerivedItems, m_cacheImpl.getNumRecords());
                } else {
                    assert (baseField != null);
                    m_fieldGroup = new DateFieldGroup(this, baseField, numDerivedItems,
                            m_cacheImpl.getNumRecords());
                }
            } else if (hasDoubleButNoDate()) {
                m_fieldGroup = new NumberFieldGroup(this, numDerivedItems,
                        m_cacheImpl.getNumRecords());
            }
        } else if (hasRelatedGroupField()
                || (!isCalculatedField() && !((getLegacyNewIndex()) < getCache()
                        .getNumBaseFields()))) {
            // A text group field with its own data is a base text group; one without data is
            // derived from baseField, and its data is then marked as following the field.
            if (hasData())
                m_fieldGroup = new BaseTextFieldGroup(this);
            else {
                assert (baseField != null);
                m_fieldGroup = new TextFieldGroup(this, baseField);

                // relatedIndex above zero marks a related group field; zero or a negative value
                // clears the flag.
                setHasRelatedGroupField(relatedIndex > 0);
                setDataFollowsField(true);
            }
        }

        // The related index is stored only when one of the branches above created a group.
        if (isGrouped())
            m_fieldGroup.setRelatedGroupFieldIndex(relatedIndex);
    }

    void factory(boolean isUsed) {
        // A used blank in storage mode is appended to the storage as a record and no item is made.
        // With storage present and no conversion running, this else branch is only reached for an
        // unused blank, and the storage is converted to a list before the blank item is made.
        if (m_altItemStorage != null && isUsed && !m_bForcingList) {
            m_altItemStorage.add();
        } else {
            if (m_altItemStorage != null && !m_bForcingList) {
                assert (actrace("How did we get here?"));
                checkConvertToList(true, false);
            }

            // The blank slot keeps at most one blank item per field; later blanks reuse it.
            CacheItem cc = m_hashBlank;
            if (cc == null) {
                cc = new CacheBlank();
                m_items.add(cc);
                m_hashBlank = cc;
            }
            // The item is flagged used even when isUsed is false, so an item created without a
            // record is still kept by adjustMissingItems.
            cc.setUsedIndexFlag();
            // Only used values add a record; the serialization adapter creates items with isUsed
            // false and adds records separately.
            if (isUsed)
                addRecord(cc);
        }
    }

    void factory(double value, boolean isUsed) {
        // Storage starts only for a used value on a field with no items yet and outside a
        // conversion; the remembered record count sizes it. Example: preallocateRecords(1000) on
        // an empty field, then factory(3.5, true), creates storage preallocated for 1000 values
        // and resets m_expectedRecords to 0.
        if (m_altItemStorage == null && m_items.getSize() == 0 && isUsed && !m_bForcingList) {
            m_altItemStorage = new AltDoubleStorage();
            m_altItemStorage.preAllocate(m_expectedRecords);
            m_expectedRecords = 0;
        }

        // Used doubles go straight into double storage without creating an item; the instanceof
        // check sends any other storage type to the list path.
        if (m_altItemStorage != null && isUsed && !m_bForcingList
                && m_altItemStorage instanceof AltDoubleStorage) {
            ((AltDoubleStorage) m_altItemStorage).add(value);
        } else {
            // Reaching here with storage present and no conversion running means an unused double
            // or a non-double storage, so the storage is first turned into a list.
            if (m_altItemStorage != null && !m_bForcingList) {
                assert (actrace("How did we get here?"));
                checkConvertToList(true, false);
            }

            if (m_hashDoubles == null)
                m_hashDoubles = new Hashtable(m_hashDoubleSize);

            // Boxed Double
            Double valueDouble = new Double(value);
            // Double keys compare by Double.equals, which uses the bit pattern: 0.0 and -0.0
            // become two items, and every NaN maps to one item.
            CacheItem cc = (CacheItem) m_hashDoubles.get(valueDouble);
            if (cc == null) {
                cc = new CacheDouble(value);
                m_items.add(cc);
                m_hashDoubles.put(valueDouble, cc);
            }

            if (isUsed)
                addRecord(cc);

            cc.setUsedIndexFlag();
        }
    }

    void factory(int year, int month, int day, int hour, int minute, int second, boolean isUsed) {
        // Dates are not kept in alternate storage, so any storage is turned into a list before the
        // date item is made.
        if (m_altItemStorage != null && !m_bForcingList) {
            checkConvertToList(true, false);
        }

        if (m_hashDates == null) {
            m_hashDates = new Hashtable(m_hashDateSize);
        }

        // Boxed key
        Object hashKey = CacheDateTime.createKey(year, month, day, hour, minute, second);

        // Equal components give equal keys, so repeated dates share one item; makeDate passes
        // Calendar.MONTH plus one as the month.
        CacheItem cc = (CacheItem) m_hashDates.get(hashKey);
        if (cc == null) {
            cc = new CacheDateTime(year, month, day, hour, minute, second);
            m_items.add(cc);
            m_hashDates.put(hashKey, cc);
        }

        if (isUsed)
            addRecord(cc);

        cc.setUsedIndexFlag();
    }

    /**
     * Creates label cache item and adds it to the field group
     * 
     * @param txt the label text
     * @param replaceOrInsertIndex -- call with value < 0 to append, with value >= 0 to replace or insert at that index
     * @param replace -- replace or insert
     * @return the label item
     */
    CacheItem labelFactory(CharBuffer txt, int replaceOrInsertIndex, boolean replace) {
        // Appending creates a new label on every call without looking for an equal existing label;
        // createLabelItem is the variant that can reuse one.
        if (replaceOrInsertIndex < 0) {
            // append
            CacheItem cc = new CacheString(txt);
            m_fieldGroup.addLabel(cc);
            cc.setUsedIndexFlag();
            return cc;
        } else {
            if (replace) {
                // First check if new label duplicates existing label
                CacheItem cc = m_fieldGroup.getDerivedItem(replaceOrInsertIndex);

                // A label is replaced only when the slot holds a non-string item or a string whose
                // text compares different under the group's comparison; an equal string label is
                // kept and returned.
                if ((!(cc instanceof CacheString))
                        || cc.getValueAsCharBuffer(getGroup()).compareCharBuffer(getGroup(), txt) != 0) {
                    // Either no label or different labels
                    cc = new CacheString(txt);
                    m_fieldGroup.putLabel(cc, replaceOrInsertIndex);
                }

                // Reads the slot again so the used flag lands on whichever item now sits there,
                // the kept one or the new one.
                m_fieldGroup.getDerivedItem(replaceOrInsertIndex).setUsedIndexFlag();
                return cc;
            } else {
                CacheItem cc = new CacheString(txt);
                m_fieldGroup.insertLabel(cc, replaceOrInsertIndex);
                cc.setUsedIndexFlag();

                return cc;
            }
        }
    }

    CacheItem createLabelItem(CharBuffer txt, boolean create) {
        // The probe item is built first because the label lookup takes a CacheItem; with create
        // false an equal existing label is flagged used and returned, and the probe is discarded.
        // The cast requires a label group.
        CacheItem cc = new CacheString(txt);

        if (!create) {
            CacheItem itm = ((LabelFieldGroup) m_fieldGroup).getLabel(cc);
            if (itm != null) {
                // Reuse the existing label
                itm.setUsedIndexFlag();
                return itm;
            }
        }

        m_fieldGroup.addLabel(cc);
        cc.setUsedIndexFlag();
        return cc;
    }

    void factory(CharBuffer value, boolean isUsed) {
        // Like dates, strings force the list form before lookup.
        if (m_altItemStorage != null && !m_bForcingList) {
            checkConvertToList(true, false);
        }

        if (m_hashStrings == null) {
            m_hashStrings = new CacheString.Hashtable(getStrComparator(), m_hashStringSize);
        }

        CacheItem cc = (CacheItem) m_hashStrings.get(value);
        if (cc == null) {
            cc = new CacheString(value);
            m_items.add(cc);
            m_hashStrings.put(value, cc);
            assert (m_hashStrings.get(value) == cc);
        }

        if (isUsed)
            addRecord(cc);

        cc.setUsedIndexFlag();
    }

    void factory(int value, boolean isExcelError, boolean isUsed) {
        // Errors also force the list form before lookup.
        if (m_altItemStorage != null && !m_bForcingList) {

            checkConvertToList(true, false);
        }

        if (m_hashErrors == null) {
            m_hashErrors = new Hashtable();
        }

        // Boxed key
        Integer errorInteger = new Integer(isExcelError ? Cell.cvtFromExcelError((short) value) : value);

        CacheItem cc = (CacheItem) m_hashErrors.get(errorInteger);
        if (cc == null) {
            cc = new CacheError(value, isExcelError);
            m_items.add(cc);
            m_hashErrors.put(errorInteger, cc);
        }

        if (isUsed)
            addRecord(cc);

        cc.setUsedIndexFlag();
    }

    // OK: values false and true each create one entry in the hash table
    void factory(boolean isBool, boolean isUsed) {
        if (m_altItemStorage != null && !m_bForcingList) {
            checkConvertToList(true, false);
        }

        // Index 0 for true, 1 for false, as in every other boolean slot access.
        int index = isBool ? 0 : 1;

        CacheItem cc = m_hashBools[index];
        if (cc == null) {
            cc = new CacheBool(isBool);
            m_items.add(cc);
            m_hashBools[index] = cc;
        }

        if (isUsed)
            addRecord(cc);

        cc.setUsedIndexFlag();
    }

    CacheItem factory(CharBuffer value, CacheItem.Array grouped, int numdiscrete) {
        // Creates a group item and is not a lookup: the assertion requires that no string item
        // with this name exists yet. Members are the first numdiscrete entries of grouped, and a
        // group item among them contributes its own members instead, so groups nest one level
        // only. Example: grouped [A, G{B, C}] with numdiscrete 2 gives a new group {A, B, C}.
        if (m_altItemStorage != null && !m_bForcingList) {
            checkConvertToList(true, false);
        }

        if (value == null) {
            // Without a name, a numbered default name is built from a resource pattern so that it
            // differs from every existing string and group item.
            value = createParameterizedItemName(com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741867));
        }

        if (m_hashStrings == null) {
            m_hashStrings = new CacheString.Hashtable(getStrComparator(), m_hashStringSize);
        }

        assert (m_hashStrings.get(value) == null);
        CacheGroupString cgs = new CacheGroupString(value);
        for (int idx = 0; idx < numdiscrete; idx++) {
            CacheItem itm = grouped.get(idx);
            if (itm instanceof CacheGroupString) {
                CacheGroupString cgrps = (CacheGroupString) itm;
                for (int jdx = 0, numinner = cgrps.getItemCount(); jdx < numinner; jdx++) {
                    cgs.addItem(cgrps.getItem(jdx));
                }
            } else {
                cgs.addItem(grouped.get(idx));
            }
        }

        // The new group item is entered in the string table under its name so later lookups find
        // it; no record is added.
        m_items.add(cgs);
        m_hashStrings.put(value, cgs);
        cgs.setUsedIndexFlag();
        return cgs;
    }

    /**
     * Creates a calculated string item. The hash tables are expected to be empty.
     * 
     * @param txt: item name
     * @return the new calculated item
     */
    private CacheItem factory(CharBuffer txt) {
        // Unlike the other factories this one does not touch alternate storage, and although the
        // string table is created if missing, the new calculated item is not entered in it.
        assert (m_altItemStorage == null);

        assert (m_hashBlank == null && m_hashBools[0] == null && m_hashBools[1] == null
                && m_hashDates == null && m_hashDoubles == null && m_hashErrors == null
                && m_hashStrings == null);
        if (m_hashStrings == null) {
            m_hashStrings = new CacheString.Hashtable(getStrComparator(), m_hashStringSize);
        }

        assert (m_hashStrings.get(txt) == null);
        CacheString cs = new CacheString(txt);
        cs.setCalcItem(true);

        m_items.add(cs);
        cs.setUsedIndexFlag();
        return cs;
    }

    CacheItem factoryCloneItem(CacheItem orig) {
        // Copies an item from another field or group into this field's list and lookup tables,
        // keyed by the source item's key; no record is added. makeTextGroup and ungroup use it to
        // put discrete items back after a group item is removed.
        if (m_altItemStorage != null && !m_bForcingList) {
            checkConvertToList(true, false);
        }

        Object hashKey = orig.getKey();
        CacheItem cc = (CacheItem) orig.clone(getBook().getNullCopyInfo());
        m_items.add(cc);

        if (orig instanceof CacheDouble) {
            if (m_hashDoubles == null) {
                m_hashDoubles = new Hashtable(m_hashDoubleSize);
            }

            m_hashDoubles.put(hashKey, cc);
        } else if (orig instanceof CacheString) {
            if (m_hashStrings == null) {
                m_hashStrings = new CacheString.Hashtable(getStrComparator(), m_hashStringSize);
            }

            m_hashStrings.put(hashKey, cc);
        } else if (orig instanceof CacheDateTime) {
            if (m_hashDates == null) {
                m_hashDates = new Hashtable(m_hashDateSize);
            }

            m_hashDates.put(hashKey, cc);
        } else if (orig instanceof CacheBlank) {
            // A field holds at most one blank and one item per boolean value, so the matching slot
            // must still be empty.
            assert (m_hashBlank == null);
            m_hashBlank = cc;
        } else if (orig instanceof CacheBool) {
            CacheBool cb = (CacheBool) cc;
            int index = cb.getValueAsBoolean() ? 0 : 1;
            assert (m_hashBools[index] == null);
            m_hashBools[index] = cb;
        } else if (orig instanceof CacheError) {
            if (m_hashErrors == null) {
                m_hashErrors = new Hashtable();
            }

            m_hashErrors.put(hashKey, cc);
        } else {
            assert (dumpStack());
        }

        return cc;
    }

    private void checkItems() {

        // All flags are first reset to neutral values and then raised by the items; the
        // all-strings and all-dates defaults hold until an item contradicts them.
        setHasDoubleButNoDate(false);

        setHasString(false);

        setHasDate(false);

        setAllItemsAreStrings(true);

        setAllItemsAreDates(true);

        setAllDoublesAreIntegers(true);

        setContainsNonDate(false);

        setContainsMixedTypes(false);
        setContainsSemiMixedTypes(false);
        setContainsString(false);
        setContainsNumber(false);
        setContainsInteger(false);
        setContainsBlank(false);

        boolean bigHammer = false;

        if (m_altItemStorage == null) // No items when using
        // alternate storage
        {
            // Example: items [CacheString, CacheDouble 2.5] set containsString, containsNumber,
            // hasString and hasDoubleButNoDate and clear allItemsAreDates, allItemsAreStrings and
            // allDoublesAreIntegers; the derived step below then sets containsMixedTypes and
            // leaves containsInteger false.
            int itemCount = getNumItems();
            // An empty list is reported as containing a blank, which also marks it semi-mixed.
            if (itemCount == 0) {
                setContainsBlank(true);
                setContainsSemiMixedTypes(true); // A blank is a string or a number depending on its usage
            }
            for (int iter = 0; iter < itemCount; iter++) {
                CacheItem tmp = m_items.get(iter);

                if (tmp instanceof CacheString) {
                    setAllItemsAreDates(false);
                    setHasString(true);

                    setContainsString(true);
                    setContainsSemiMixedTypes(true);
                    setContainsNonDate(true);
                } else if (tmp instanceof CacheDouble) {
                    setContainsNumber(true);
                    setAllItemsAreDates(false);
                    setAllItemsAreStrings(false);

                    setHasDoubleButNoDate(true);

                    setContainsNonDate(true);

                    double val = tmp.getValueAsDouble();
                    // rint test: 4.0 counts as an integer, 4.5 does not.
                    if (val != Math.rint(val)) {
                        setAllDoublesAreIntegers(false);
                    }
                } else if (tmp instanceof CacheDateTime) {
                    // A date clears allItemsAreStrings but leaves allItemsAreDates alone, so that
                    // flag stays true only when every item is a date.
                    setHasDate(true);
                    setAllItemsAreStrings(false);

                } else if (tmp instanceof CacheBlank) {
                    // A blank counts as non-date and as string data for hasString, so a field of
                    // dates plus blanks is not all-dates.
                    setContainsBlank(true);
                    setContainsNonDate(true);
                    setAllItemsAreDates(false);
                    setHasString(true);
                    setContainsSemiMixedTypes(true); // A blank is a string or a number depending on its usage
                } else {
                	// Other item types, e.g. booleans and errors
                    setAllItemsAreDates(false);
                    setHasString(true);
                    setContainsNonDate(true);

                    setContainsString(true);
                    setContainsSemiMixedTypes(true);
                    // Booleans and errors set bigHammer so the mixed-type test below treats them
                    // like strings when numbers or dates are also present.
                    bigHammer = true;
                }
            }

            // Derived info about contents of cache field.
            setContainsMixedTypes(((containsString() && (containsNumber() || hasDate())) || (bigHammer && (containsNumber() || hasDate())) || (containsNumber() && hasDate())));
            // Integer content requires numbers, all of them whole, and no dates.
            setContainsInteger((containsNumber() && allDoublesAreIntegers() && !hasDate()));

            if (itemCount == 0 && m_fieldGroup instanceof DateFieldGroup
                    && m_fieldGroup.getBase() == null) {
                // A base date group without items still counts as containing dates
                setHasDate(allItemsAreDates());
            }

            if (!hasDoubleButNoDate()) {
                // If no doubles, this is false by definition
                setAllDoublesAreIntegers(false);
            }

            if (hasDate()) {
                // If we contain a date, then we're not a number and we're not an integer
                setHasDoubleButNoDate(false);
                setContainsNumber(false);
                setContainsInteger(false);
            }

        } else
        {
            // The storage sets its own flags first; the calls below then override the type flags
            // for a numeric field.
            m_altItemStorage.setFlags(this);

            // In alt storage, there are only doubles and blanks; doubles
            // are all considered integers until one is found that is not.
            setContainsNumber(true);
            setContainsInteger(true);

            setAllItemsAreDates(false);
            setAllItemsAreStrings(false);

            setHasDoubleButNoDate(true);
            setContainsNonDate(true);

            int size = m_altItemStorage.getSize();
            for (int i = 0; i < size; i++) {
                // getItemFromRecord yields an item per record; each double item is released once
                // its value has been read.
                CacheItem itm = m_altItemStorage.getItemFromRecord(i);
                if (itm instanceof CacheDouble) {
                    double value = itm.getValueAsDouble();

                    releaseItem();

                    if (value != Math.rint(value)) {
                        setAllDoublesAreIntegers(false);
                        setContainsInteger(false);
                        // Scanning stops at the first non-integer, since both integer flags are
                        // then settled; records after it are not examined.
                        break;
                    }
                } else if (itm instanceof CacheBlank) {
                    setContainsNonDate(true);
                    setHasString(true);
                    setContainsSemiMixedTypes(true);
                } else {
                    assert false : "Unexpected cache type in alt storage";
                }
            }
        }
    }

    private void checkItemsForGroup() {
        // For label groups with default bounds, widens the start and end to cover every item's
        // value. Example: start 10, end 15, both default flags on, items 5 and 20: start becomes 5
        // and end 20. A bound set explicitly is left unchanged.
        if (isLabelFieldGroup()) {

            LabelFieldGroup grp = (LabelFieldGroup) getFieldGroup();

            int itemCount = getNumItems();

            for (int iter = 0; iter < itemCount; iter++) {
                CacheItem tmp = m_items.get(iter);
                double value = tmp.getValueAsDouble();
                if (grp.useDefaultInitialValue() && value < grp.getInitialValue()) {
                    grp.setInitialValue(value);
                }

                if (grp.useDefaultFinalValue() && value > grp.getFinalValue()) {
                    grp.setFinalValue(value);
                }
            }
        }
    }

    final void clearRecords() {
        // Dropping the storage as well returns the field to list mode with no records.
        m_records.clear();
        m_altItemStorage = null;
    }

    void clearItemList() {
        // Only called while converting from alternate storage to a list.
        assert (m_bForcingList == true);

        m_records.clear();
        // Items and records are cleared together because records refer to items; the lookup tables
        // are dropped with them.
        m_items.clear();
        resetHashTables();
    }

    void addRecord(int cacheIndex) {
        // cacheIndex selects from m_items, so this only works in list mode, as the assertion
        // states.
        assert (m_altItemStorage == null);

        m_records.add(m_items.getObject(cacheIndex));
    }

    void addRecord(CacheItem item) {
        m_records.add(item);
    }

    CacheItem getItem(int cacheIndex) {
        assert (m_altItemStorage == null);

        // Ensures list mode before indexing m_items; a negative index returns null.
        checkConvertToList(true, false);

        return cacheIndex >= 0 ? (CacheItem) m_items.getObject(cacheIndex) : null;
    }

    @Override
    public AbstractItem getAbstractItem(int cacheIndex) {
        return cacheIndex >= 0 ? this.getItem(cacheIndex) : null;
    }

    CacheItem getRecord(int recIndex) {
        // Bounds are checked against the cache's record count; an index outside it returns null
        // rather than throwing.
        if ((recIndex < 0) || (recIndex >= m_cacheImpl.getNumRecords()))
            return null;

        if (m_altItemStorage == null)
            return (CacheItem) m_records.getObject(recIndex);
        else
            return m_altItemStorage.getItemFromRecord(recIndex);
    }

    public com.f1j.util.MediatedListenerList getListenerList() {
        return m_listeners;
    }

    int getNumItems() {
        // Tries a conversion without records; if the storage declines to build a list, the storage
        // size is reported instead.
        if (checkConvertToList(false, true))
            return m_items.getSize();

        return m_altItemStorage.getSize();
    }

    CacheItem getBaseItem(int cacheIndex) {
        assert (m_altItemStorage == null);

        checkConvertToList(true, false);

        // A grouped field answers from its group instead of its own list.
        if (isGrouped())
            return m_fieldGroup.getBaseItem(cacheIndex);

        return cacheIndex >= 0 ? (CacheItem) m_items.getObject(cacheIndex) : null;
    }

    /**
     * Retrieves a cache item from the base records associated with this field
     */
    CacheItem getBaseRecord(int recIndex) {

        // Storage takes precedence over the group here, while getDerivedRecord asks the group
        // first.
        if (m_altItemStorage != null)
            return m_altItemStorage.getItemFromRecord(recIndex);

        if (isGrouped())
            return m_fieldGroup.getBaseRecord(recIndex);

        return recIndex >= 0 ? (CacheItem) m_records.getObject(recIndex) : null;
    }

    int getNumBaseItems() {
        // Valid in list mode or while a conversion is running.
        assert (m_altItemStorage == null || m_bForcingList);

        if (isGrouped())
            return m_fieldGroup.getNumBaseItems();

        return m_items.getSize();
    }

    CacheItem getDerivedItem(int cacheIndex) {
        assert (m_altItemStorage == null);

        checkConvertToList(true, false);

        if (isGrouped())
            return m_fieldGroup.getDerivedItem(cacheIndex);

        return cacheIndex >= 0 ? m_items.get(cacheIndex) : null;
    }

    CacheItem getDerivedRecord(int recIndex) {

        // The group is asked first, then storage; an index outside the record list returns null.
        if (isGrouped())
            return m_fieldGroup.getDerivedRecord(recIndex);

        if (m_altItemStorage != null)
            return m_altItemStorage.getItemFromRecord(recIndex);

        return recIndex >= 0 && recIndex < m_records.getSize() ? m_records.get(recIndex)
                : null;
    }

    int getNumDerivedItems() {
        // Converts records too, and drops the lookup tables if a conversion happened.
        checkConvertToList(true, true);
        if (isGrouped())
            return m_fieldGroup.getNumDerivedItems();

        return m_items.getSize();
    }

    public CharBuffer getName() {
        return m_name;
    }

    void resetIndexes() {
        // Sets each item's new index to its position, then lets the group do the same for its
        // entries.
        m_items.setNewIndexToIdentity();

        if (isGrouped())
            m_fieldGroup.resetIndexes();
    }

    void resetHashTables() {
        // Blank, boolean and error lookups are simply cleared; the three sized tables also record
        // their entry counts. Example: dropping a string table of 5000 entries makes the next
        // string table start with capacity 5000.
        m_hashBlank = null;
        m_hashBools[0] = null;
        m_hashBools[1] = null;
        m_hashErrors = null;

        // Remember the sizes for the next population
        if (m_hashDates != null) {
            m_hashDateSize = m_hashDates.size();
            m_hashDates = null;
        }

        if (m_hashDoubles != null) {
            m_hashDoubleSize = m_hashDoubles.size();
            m_hashDoubles = null;
        }

        if (m_hashStrings != null) {
            m_hashStringSize = m_hashStrings.size();
            m_hashStrings = null;
        }
    }

    private void populateHashTables() {
        // Callers must have dropped the tables first; any table still present trips these
        // assertions.
        assert (m_hashBlank == null);
        assert (m_hashBools[0] == null);
        assert (m_hashBools[1] == null);
        assert (m_hashDates == null);
        assert (m_hashDoubles == null);
        assert (m_hashErrors == null);
        assert (m_hashStrings == null);

        // Items are visited from last to first, so if two items share a key the lower-index item
        // is entered last and is the one the table keeps.
        for (int iter = m_items.getSize(); --iter >= 0;) {
            CacheItem cc = m_items.get(iter);
            Object hashKey = cc.getKey();

            if (cc instanceof CacheDouble) {
                if (m_hashDoubles == null) {
                    m_hashDoubles = new Hashtable(m_hashDoubleSize);
                }

                m_hashDoubles.put(hashKey, cc);
            } else if (cc instanceof CacheString) {
                if (m_hashStrings == null) {
                    m_hashStrings = new CacheString.Hashtable(getStrComparator(), m_hashStringSize);
                }

                m_hashStrings.put(hashKey, cc);
            } else if (cc instanceof CacheDateTime) {
                if (m_hashDates == null) {
                    m_hashDates = new Hashtable(m_hashDateSize);
                }

                m_hashDates.put(hashKey, cc);
            } else if (cc instanceof CacheBlank) {
                assert (m_hashBlank == null);
                m_hashBlank = cc;
            } else if (cc instanceof CacheBool) {
                CacheBool cb = (CacheBool) cc;
                int index = cb.getValueAsBoolean() ? 0 : 1;
                assert (m_hashBools[index] == null);
                m_hashBools[index] = cb;
            } else if (cc instanceof CacheError) {
                if (m_hashErrors == null) {
                    m_hashErrors = new Hashtable();
                }

                m_hashErrors.put(hashKey, cc);
            } else {
                assert (dumpStack());
            }
        }
    }

    void adjustMissingItems() {
        // Unused items are moved to the end and kept only while there are
        // no more than kMaxItemsAllowedToItemize items
        if (m_altItemStorage == null) {
            // Example within the limit: items [A, B unused, C] become [A, null, C, B], with B
            // marked unused and flagged used so compaction keeps it; above the limit B's slot is
            // only emptied.
            boolean bDoAppendItems = true;
            // The count is taken before the loop so items appended at the end are not visited
            // again.
            int numItems = m_items.getSize();
            if (numItems > kMaxItemsAllowedToItemize) {
                bDoAppendItems = false;
            }

            for (int idx = 0; idx < numItems; idx++) {
                CacheItem itm = m_items.get(idx);
                if ((itm).isUnusedIndexFlag()) {
                    m_items.setObject(idx, null);
                    if (bDoAppendItems) {
                        m_items.add(itm);
                        (itm).setIsUnused(true);
                        (itm).setUsedIndexFlag();
                    }
                } else {
                    itm.setIsUnused(false);
                }
            }
        }

        // Compaction and the flag recompute run even when alternate storage is in use.
        compactItems();
    }

    void compactItems() {
        // checkItems follows because the set of items, and so the content flags, may have changed.
        m_items.compact(0);

        checkItems();
    }

    void compactMissingItems() {
        // Fields with calculated items are left unchanged.
        if (hasCalcItems())
            return;

        int numItems = m_items.getSize();
        // The persistent isUnused mark is turned back into the index flag so compaction drops
        // those items; indexes are then renumbered.
        for (int iter = numItems; --iter >= 0;) {
            CacheItem itm = m_items.get(iter);
            if (itm.isUnused()) {
                itm.setUnusedIndexFlag();
            } else {
                itm.setUsedIndexFlag();
            }
        }

        compactItems();

        resetIndexes();
    }

    void resetEntries() throws DataConflictException {
        if (isGrouped())
            m_fieldGroup.resetEntries(false);
    }

    void resetEntries2() throws DataConflictException {
        if (isGrouped())
            m_fieldGroup.resetEntries2(false);
    }

    void resetEntries3() {
        if (isGrouped())
            m_fieldGroup.resetEntries3();

    }

    void updateLabelsAfterRead() {
        if (isGrouped())
            m_fieldGroup.updateLabelsAfterRead();
    }

    void fixupRelationships(boolean fixupRelated) {
        // Content flags are recomputed, the label group's default range is widened to the items,
        // and the lookup tables are dropped before the group updates its links.
        checkItems();
        checkItemsForGroup();

        resetHashTables();

        if (isGrouped()) {
            m_fieldGroup.fixupRelationships(fixupRelated);
        }
    }

    void makeNumberGroup(boolean defaults1, boolean defaults2, double min, double max, double step)
            throws DataConflictException {
        // Needs the list form; the assertions expect a numbers-only field that is ungrouped or
        // already number-grouped, with min below max unless a default bound is used.
        checkConvertToList(true, true);
        assert (allItemsAreNumbers());
        assert (!isGrouped() || (m_fieldGroup instanceof NumberFieldGroup));
        assert ((defaults1 || defaults2) || min < max);
        // A zero or negative step is refused before anything changes. Example: min 0, max 100,
        // step 10 passes; step 0 throws.
        if (step <= 0)
            throw new DataConflictException(DataConflictException.eIncrementNotPositive);
        if (!isGrouped())
            m_fieldGroup = new NumberFieldGroup(this, 0, getCache().getNumRecords());

        NumberFieldGroup grp = (NumberFieldGroup) m_fieldGroup;
        grp.setUseDefaultInitialValue(defaults1);
        grp.setUseDefaultFinalValue(defaults2);
        grp.setInitialValue(min);
        grp.setFinalValue(max);
        grp.setIncrement(step);

        // Entries are rebuilt from the new settings, and the counter records the regroup.
        grp.resetEntries2(true);

        tickClearItemsCounter();
    }

    /**
     * Groups a date field by the given date types. Each further type beyond the first gets its own new group field.
     * 
     * @param types bit set of the date types to group by
     */
    void makeDateGroup(int types, boolean def1, boolean def2, double initial, double to, double num)
            throws DataConflictException, F1Exception {
        // A derived date group forwards the request to its base field, so date grouping is set up
        // from the base.
        if (isGrouped() && !m_fieldGroup.isBase()) {
            m_fieldGroup.getBase().makeDateGroup(types, def1, def2, initial, to, num);
        } else {
            checkConvertToList(true, true);

            assert ((allItemsAreDates() && hasDate()) || (isGrouped() && m_fieldGroup instanceof DateFieldGroup));
            assert (!isGrouped() || ((m_fieldGroup instanceof DateFieldGroup) && m_fieldGroup.isBase()));

            assert (types > 0);
            assert (types <= 0x7f);
            // When the type set is exactly 0x08, a non-positive interval is refused.
            if (types == 0x08 && num <= 0)
                throw new DataConflictException(DataConflictException.eIncrementNotPositive);

            // The cache is told before the existing group is removed; cacheChanged and then
            // finishGroupField run at the very end.
            m_cacheImpl.preparingToGroupField(this);

            if (this.isGrouped())
                m_fieldGroup.ungroup();

            // The first type yielded goes to a new base date group on this field; every further
            // type gets a newly made cache field whose date group is derived from this one.
            BitIterator iter = new BitIterator(types);

            m_fieldGroup = new BaseDateFieldGroup(this, 0, m_cacheImpl.getNumRecords());
            DateFieldGroup grpfld = (DateFieldGroup) m_fieldGroup;
            grpfld.setType(iter.next());
            grpfld.setUseDefaultInitialValue(def1);
            grpfld.setUseDefaultFinalValue(def2);
            grpfld.setInitialValue(initial);
            grpfld.setFinalValue(to);
            grpfld.setIncrement(num);

            grpfld.resetEntries2(true);

            while (iter.hasNext()) {
                CacheField newfld = m_cacheImpl.makeField(null, false);
                newfld.m_fieldGroup = new DateFieldGroup(newfld, this, 0,
                        m_cacheImpl.getNumRecords());
                grpfld = (DateFieldGroup) newfld.m_fieldGroup;
                grpfld.setType(iter.next());
                grpfld.setName();
                grpfld.resetEntries2(true);
                newfld.tickClearItemsCounter();
            }

            m_clearItemsCounter++;

            m_cacheImpl.cacheChanged();

            m_cacheImpl.finishGroupField(this);
        }
    }

    // Shell sort by new index, reversed when unique is set
    private static void shellSortInts(CacheItem.Array items, int len, boolean unique) {
        // Gaps halve from len / 2 down to 1, e.g. 4, 2, 1 for eight items. Because > binds tighter
        // than ^, the test is (a > b) ^ unique: false sorts ascending by new index, true reverses
        // the order and also moves equal elements. The jj < d check stops before jj - d would
        // become negative.
        if (len > 1)
            for (int d = len; (d = d / 2) != 0;) {
                int end = len;
                for (int ii = d; ii < end; ii++) {
                    CacheItem itmi = items.get(ii);
                    int jj = ii;
                    int newIi = itmi.getLegacyNewIndex();
                    while (items.get(jj - d).getLegacyNewIndex() > newIi ^ unique) {
                        items.setObject(jj, items.get(jj - d));
                        jj -= d;
                        if (jj < d)
                            break;
                    }

                    items.setObject(jj, itmi);
                }
            }
    }

    /**
     * Create a text group.
     * 
     * @param grouped The discrete items that we will put in the group.
     * @throws F1Exception 
     */
    void makeTextGroup(CacheItem.Array grouped) throws F1Exception {
        // Runs in list mode with fresh indexes and filled tables; grouped is sorted by new index
        // so the group item lists its members in list order.
        checkConvertToList(true, true);

        assert (!isGrouped() || (m_fieldGroup instanceof BaseTextFieldGroup)
                || (m_fieldGroup instanceof TextFieldGroup));

        resetIndexes();
        int numitm = getNumItems();
        populateHashTables();

        CacheField matchObj = null;
        int numgrouped = grouped.getSize();
        shellSortInts(grouped, grouped.getSize(), false);

        CacheItem items[] = new CacheItem[numgrouped];
        int scnt = 0;

        // Group items of the related field that contain one of the new discrete items
        CacheItem sitems[] = new CacheItem[numgrouped];

        int sscnt = 0;

        // A derived text group collects the group items among the selection; scnt counts them and
        // takes part in choosing the branch below.
        if (isGrouped() && m_fieldGroup instanceof TextFieldGroup) {
            for (int idx = 0; idx < numgrouped; idx++) {
                if (grouped.get(idx) instanceof CacheGroupString) {
                    items[scnt++] = grouped.get(idx);
                }
            }
        } else if (hasRelatedGroupField()) {
            // With a related field, each selected item missing from that field is collected by
            // key, and every group item of the related field holding any of those keys is gathered
            // in sitems so it can be broken up.
            matchObj = m_fieldGroup.getRelated();
            matchObj.populateHashTables();

            CacheItem xitems[] = new CacheItem[m_items.getSize()];

            Object newKeysCache[] = new Object[m_items.getSize()];
            int newKeysCacheUsed = 0;

            for (int idx = 0; idx < numgrouped; idx++) {
                CacheItem select = grouped.get(idx);
                if (matchObj.findEquivalentItem(select) == null) {
                    xitems[newKeysCacheUsed] = select;
                    Object itmkey = select.getKey();
                    newKeysCache[newKeysCacheUsed++] = itmkey;
                }
            }

            if (newKeysCacheUsed > 0) {
                for (int idx = 0, numw = matchObj.getNumItems(); idx < numw; idx++) {
                    if (matchObj.getItem(idx) instanceof CacheGroupString) {
                        boolean cap = false;
                        CacheGroupString cgs = (CacheGroupString) matchObj.getItem(idx);
                        for (int jdx = 0, numinner = cgs.getItemCount(); jdx < numinner; jdx++) {
                            Object itmkey = cgs.getItem(jdx).getKey();
                            for (int i = 0; i < newKeysCacheUsed; i++) {
                                Object selkey = newKeysCache[i];
                                // Keys match when they are the same object, or non-null, of the
                                // same class and equal; two null keys, as blanks have, match
                                // through the identity test.
                                if (itmkey == selkey
                                        || (itmkey != null && selkey != null
                                                && itmkey.getClass() == selkey.getClass() && itmkey
                                                    .equals(selkey))) {
                                    sitems[sscnt++] = cgs;
                                    cap = true;
                                    break;

                                }
                            }

                            if (cap)
                                break;
                        }

                    }
                }
            }
        }

        // The field that receives the new group item
        CacheField chosen;
        CacheImpl cacheImpl = getCache();

        // Because && binds tighter than ||, this reads: a derived text group with no group items
        // selected and no related field, or a base text group.
        if (m_fieldGroup instanceof TextFieldGroup && scnt == 0 && !hasRelatedGroupField()
                || (m_fieldGroup instanceof BaseTextFieldGroup)) {
            if (m_fieldGroup instanceof TextFieldGroup) {
                m_fieldGroup.getBase().populateHashTables();
                chosen = this;
            } else {
                chosen = m_fieldGroup.getRelated();
                // The related field's tables are already populated when it was matched above
                if (matchObj == null) {
                    chosen.populateHashTables();
                }

                matchObj = chosen;
            }

            // Group items that held a newly selected item are deleted from the chosen field, last
            // first, and their members are cloned back as discrete items.
            if (sscnt > 0) {
                for (int idx = sscnt; idx-- > 0;) {
                    chosen.deleteItem(sitems[idx]);
                }

                for (int idx = 0; idx < sscnt; idx++) {
                    CacheGroupString cgs = (CacheGroupString) sitems[idx];
                    for (int jdx = 0; jdx < cgs.getItemCount(); jdx++) {
                        chosen.factoryCloneItem(cgs.getItem(jdx));
                    }
                }
            }

            // Each selected entry is replaced by the chosen field's equivalent item, which is
            // deleted there before the new group item gathers them.
            for (int idx = 0; idx < numgrouped; idx++) {
                CacheItem itm = chosen.findEquivalentItem(grouped.get(idx));
                grouped.setObject(idx, itm);
                chosen.deleteItem(itm);
            }

            chosen.factory(
                    ((TextFieldGroup) chosen.getFieldGroup()).getGroupItemName(), grouped,
                    numgrouped);
        } else if (!isGrouped()) {
            // Case of base field
            // Creates extra field to hold discrete group
            cacheImpl.resetFieldIndexes();

            CharBuffer xname = cacheImpl.getNewFieldName(getName());
            chosen = cacheImpl.makeField(false);
            chosen.setName(xname);

            chosen.makeGroup(0, this, cacheImpl.getNumRecords());

            m_fieldGroup = new BaseTextFieldGroup(this);

            getFieldGroup().setRelated(chosen);
            getFieldGroup().setParent(chosen);
            chosen.getFieldGroup().setChild(this);

            for (int i = 0; i < numitm; i++) {
                if (grouped.find(getItem(i)) == -1) {
                    chosen.factoryCloneItem(getItem(i));
                }
            }

            chosen.factory(((TextFieldGroup) chosen.getFieldGroup()).getGroupItemName(), grouped,
                    grouped.getSize());
        } else if (getFieldGroup().getRelated() == null) {
            // Case of non-base field without a related grouping
            cacheImpl.resetFieldIndexes();
            // A grouped field without a related field gets a new field based on its base field,
            // linked the same way.
            CacheField baseField = getFieldGroup().getBase();
            baseField.populateHashTables();

            chosen = cacheImpl.makeField(false);
            chosen.setName(cacheImpl.getNewFieldName(baseField.getName()));
            chosen.makeGroup(0, baseField, cacheImpl.getNumRecords());

            getFieldGroup().setRelated(chosen);
            getFieldGroup().setParent(chosen);

            chosen.getFieldGroup().setChild(this);
            for (int i = 0; i < numitm; i++) {
                if (grouped.find(getItem(i)) == -1) {
                    chosen.factoryCloneItem(getItem(i));
                }
            }

            chosen.factory(((TextFieldGroup) chosen.getFieldGroup()).getGroupItemName(), grouped,
                    grouped.getSize());
        } else {
            // Related field case
            assert ((m_fieldGroup instanceof TextFieldGroup));

            // The selected entries are deleted from this field, and any group item among them is
            // flattened into its members before the new group item is made.
            m_fieldGroup.getBase().populateHashTables();
            chosen = this;
            for (int idx = 0; idx < numgrouped; idx++) {
                deleteItem(grouped.get(idx));
            }

            // Flatten group items into their discrete items
            for (int idx = numgrouped; idx-- > 0;) {
                // Walking down from numgrouped lets members be appended at the end and the group
                // item be deleted without either being visited again. Example: [A, G{B, C}]
                // becomes [A, B, C].
                if (grouped.get(idx) instanceof CacheGroupString) {
                    CacheGroupString cgs = (CacheGroupString) grouped.get(idx);
                    int numinner = cgs.getItemCount();
                    for (int jdx = 0; jdx < numinner; jdx++) {
                        grouped.add(cgs.getItem(jdx));
                    }
                    grouped.delete(idx, 1);
                }
            }

            chosen.factory(((TextFieldGroup) m_fieldGroup).getGroupItemName(), grouped,
                    grouped.getSize());
        }

        // Base indexes, the chosen field's entries, the cache change and finishGroupField come
        // first; then every field touched drops its lookup tables.
        CacheField base = chosen.getBase();
        base.resetIndexes();
        chosen.resetEntries2();

        cacheImpl.cacheChanged();

        cacheImpl.finishGroupField(this);

        chosen.resetHashTables();

        if (matchObj != null && chosen != matchObj) {
            matchObj.resetHashTables();
        }

        if (base != this)
            base.resetHashTables();

        resetHashTables();
    }

    /**
     * Ungroup a group field.
     * @throws F1Exception 
     */
    void ungroup(boolean preserveRecords) throws F1Exception {
        assert (isGrouped());

        // A base text group is left unchanged; anything else needs the list form before the group
        // is removed.
        if (m_fieldGroup instanceof BaseTextFieldGroup)
            return;

        checkConvertToList(true, true);

        // Demote to regular field status.
        m_fieldGroup.ungroup();

        tickClearItemsCounter();

        // With preserveRecords the lookup tables are filled before the base and related fields are
        // touched.
        if (preserveRecords) {
            populateHashTables();
        }

        CacheField base = null;
        CacheField related = null;
        CacheImpl cacheImpl = getCache();

        // For a text group, the base field's tables are filled and, if the base is grouped, its
        // parent's as well; the base indexes are then renumbered.
        if (m_fieldGroup instanceof TextFieldGroup) {
            base = m_fieldGroup.getBase();
            if (base != null) {
                base.populateHashTables();

                if (base.isGrouped()) {
                    related = base.getFieldGroup().getParent();
                    related.populateHashTables();
                }

                base.resetIndexes();
            }
        }

        // finishUngroupField runs before cacheChanged; afterwards every field touched drops its
        // tables.
        cacheImpl.finishUngroupField(this);

        cacheImpl.cacheChanged();

        if (related != null) {
            related.resetHashTables();
        }

        if (base != null) {
            base.resetHashTables();
        }

        resetHashTables();
    }

    /**
     * Ungroups the given group items of a text group, restoring their discrete items. The field is ungrouped completely
     * when no group items remain.
     * 
     * @param items The items to ungroup.
     */
    void ungroup(CacheItem.Array items) throws F1Exception {
        if (m_fieldGroup instanceof BaseTextFieldGroup)
            return; // Base groups have no discrete items.
        assert (m_fieldGroup instanceof TextFieldGroup);
        checkConvertToList(true, true);

        populateHashTables();

        // Items are processed from the end; each group item is deleted and its members are cloned
        // back as discrete items, while other items are skipped.
        for (int i = items.getSize(); i-- > 0;) {
            CacheItem cc = items.get(i);
            if (cc instanceof CacheGroupString) {
                CacheGroupString cgs = (CacheGroupString) cc;
                deleteItem(cc);
                for (int jdx = 0, numinner = cgs.getItemCount(); jdx < numinner; jdx++) {
                    this.factoryCloneItem(cgs.getItem(jdx));
                }
            }
        }

        int numitm = getNumItems();
        int numfnd2 = 0;
        for (int i = 0; i < numitm; i++) {
            if (getItem(i) instanceof CacheGroupString)
                numfnd2++;
        }

        CacheImpl cacheImpl = getCache();

        // If no group item remains the whole group is removed with ungroup(false); otherwise only
        // the cache is notified.
        if (numfnd2 == 0)
            ungroup(false);
        else {
            cacheImpl.cacheChanged();
        }

        resetIndexes();
        resetHashTables();
    }

    /**
     * Creates an item name from the pattern, numbered with the first number that gives a name not used by a string
     * item of this field.
     * 
     * @param fmt: pattern of the name
     */
    CharBuffer createParameterizedItemName(String fmt) {
        CharBuffer txt = new CharBuffer();

        // Tries numbers from 1 upward and rescans every item for each candidate. Example: if the
        // names formatted with 1 and 2 already exist as string or group items, the name formatted
        // with 3 is returned.
        int label_id_offset = 1;
        nextLabel: for (;;) {
            txt.init(Resources.formatString(fmt, Integer.toString(label_id_offset)));

            for (int i = 0; i < m_items.getSize(); i++) {
                CacheItem cs = m_items.get(i);
                if (cs instanceof CacheString || cs instanceof CacheGroupString) {

                    CharBuffer buff = cs.getValueAsCharBuffer(getGroup());
                    if (getStrComparator().compare(txt.getChars(), txt.length(), buff.getChars(),
                            buff.length(), true) == 0) {
                        label_id_offset++;
                        continue nextLabel;
                    }
                }
            }

            return txt;
        }
    }

    void checkCanAddCalculatedItem() throws DataConflictException {
        CacheImpl cacheImpl = getCache();
        // Any label group anywhere in the cache, or a text group on this field, blocks calculated
        // items with eMustUngroup.
        for (int iter = cacheImpl.getFieldCount(); --iter >= 0;) {
            CacheField fld = cacheImpl.getField(iter);
            FieldGroup grp = fld.getFieldGroup();
            if (grp != null
                    && (grp instanceof LabelFieldGroup || (fld == this && grp instanceof TextFieldGroup))) {
                throw new DataConflictException(DataConflictException.eMustUngroup);
            }
        }

        try {
            // The veto type picks the data conflict reported; any other F1Exception is wrapped as
            // unchecked after the logging assertion.
            m_listeners.notifyAll(m_vetoableCanAddCalcItemEvent);
        } catch (F1PropertyVetoException vex) {
            if (vex.getType() == PropertyVetoException.eFieldUsedMultipleTimes)
                throw new DataConflictException(DataConflictException.eFieldUsedMultipleTimes);
            else if (vex.getType() == PropertyVetoException.eCannotUseCustomSubtotals)
                throw new DataConflictException(DataConflictException.eCannotUseCustomSubtotals);
            else
                throw new DataConflictException(
                        DataConflictException.eGeneric);
        } catch (F1Exception e) {
            assert (logExceptionAndAssert(e));
            throw new UndeclaredThrowableException(e);
        }
    }

    public void putCalculatedItem(CharBuffer name, CalcFormula fs, NameSource ns, BasicLocaleInfo pi)
            throws DataConflictException, DuplicateNameException, F1Exception {
        // Permission is checked before anything changes; then cache indexes are reset and the
        // field is put in list form.
        checkCanAddCalculatedItem();

        m_cacheImpl.resetFieldIndexes();

        checkConvertToList(true, true);
        CacheItem matchObj = null;
        // A name that belongs to a non-calculated item, or matches any item's key when no
        // calculated item of that name exists, is rejected as a duplicate; a matching calculated
        // item is redefined.
        if (name != null && name.length() != 0) {
            // An existing calculated item of this name is redefined
            matchObj = ns.getCacheItem(getName(), name);
            if (matchObj != null && !(matchObj.isCalculated()))
                throw new DuplicateNameException(DuplicateNameException.eCalcName);
            if (matchObj == null) {
                matchObj = findEquivalentItemByKey(name);
                if (matchObj != null)
                    throw new DuplicateNameException(DuplicateNameException.eCalcName);
            }
        } else {
            // An empty or null name gets a generated numbered name from a resource pattern.
            name = createParameterizedItemName(com.f1j.ss.pivot.pvt.Resources.getResources(
                    getGroup()).getString(1073741825));
        }

        initCalculatedItem(name, fs, ns, matchObj, false);
    }

    /**
     * Adds a calculated item with its formula rule to this field.
     * 
     * @param calc the existing item to attach the rule to, or null to create a new item
     * @param deserialization with an existing item, whether to add the rule rather than replace it
     */
    void initCalculatedItem(CharBuffer name, CalcFormula fs, NameSource ns, CacheItem calc,
            boolean deserialization) throws F1Exception {
        // Wraps the parsed formula in a formula item and a calculated-items rule, then attaches an
        // item filter on this field with apply flags 1.
        Formula.Item fi = new Formula.Item(fs, ns.getCopyNames());
        Rule rule = Rule.createCalculatedItemsRule(getCache());
        rule.setData(fi);

        ItemFilter filter = new ItemFilter(rule, this, true);
        filter.setApplyFlags(1);
        rule.addFilter(filter);

        // Without an existing item a new calculated item is made and the rule added; with one, the
        // rule is added while deserializing and otherwise replaces the engine's rule.
        if (calc == null) {
            CacheItem itm = factory(name);
            getCache().addItemFormula(rule);

            filter.addItem(itm);
        } else {
            filter.addItem(calc);
            if (deserialization == true) {
                getCache().addItemFormula(rule);
            } else {
                getCache().getItemRulesEngine().replace(rule);
            }
        }
        // Afterwards the flags are recomputed, the cache reindexed and notified, and the lookup
        // tables dropped.
        checkItems();
        m_cacheImpl.resetIndexes();
        m_cacheImpl.cacheChanged();
        resetHashTables();
    }

    /**
     * Deletes a calculated item together with all of its rules.
     */
    void deleteCalcItem(CacheItem ii, NameSource memory) throws F1Exception {
        assert (ii.isCalculated());

        checkConvertToList(true, true);
        // Rules are removed before the item, so deleteItem's formula update only sees the rules
        // that remain; the item is then deleted with its table entry, flagged unused and the cache
        // updated.
        m_cacheImpl.getItemRulesEngine().removeAllRules(
                this, ii);
        deleteItem(ii, memory);
        ii.setUnusedIndexFlag();
        checkItems();
        m_cacheImpl.resetIndexes();
        m_cacheImpl.cacheChanged();
    }

    /**
     * A custom Event class for cache field events.
     */
    public static class Event extends EventObject {
        /**
         * Set only through setReason; the base vetoableNotify does nothing, and the two events of
         * CacheField override it to call one listener method each.
         */
        private short m_reason;

        Event(CacheField source) {
            super(source);
        }

        void vetoableNotify(Listener listener) throws F1PropertyVetoException {
        }

        public CacheField getFieldSource() {
            return (CacheField) getSource();
        }

        public short getReason() {
            return m_reason;
        }

        void setReason(short reason) {
            m_reason = reason;
        }
    }

    /**
     * A custom Listener interface for cache field events.
     */
    public interface Listener extends EventListener {
        /**
         * @exception F1PropertyVetoException
         */
        public void onAddCalcItemEvent() throws F1PropertyVetoException;

        /**
         * @exception F1PropertyVetoException
         */
        public void onAlternateBifValueStorageEvent() throws F1PropertyVetoException;
    }

    /**
     * A custom MediatedListenerList class for cache field listeners.
     */
    public static class MediatedListenerList extends com.f1j.util.MediatedListenerList {
        public MediatedListenerList() {
            super(Listener.class);
        }

        /**
         * Dispatches each listener through the event's vetoableNotify, so a veto thrown there
         * propagates out of notifyAll.
         */
        protected void notifyListener(EventListener listener, EventObject evt) throws F1Exception {
            ((Event) evt).vetoableNotify((Listener) listener);
        }
    }

    /**
     * Finds the item with the given key, searching linearly when the hash tables are not populated.
     */
    CacheItem findEquivalentItemByKey(Object key) {
        // The key type selects the item type: Double for numbers, CharBuffer for strings, Long for
        // dates, null for the blank, Boolean for booleans and Integer for errors.
        assert (m_altItemStorage == null);
        // Linear search is used when there are items but every lookup table is empty, as after
        // resetHashTables; otherwise only the table for the key's type is consulted, and a missing
        // table gives null.
        boolean bLinear = (m_items.getSize() > 0 && (m_hashDoubles == null && m_hashStrings == null
                && m_hashDates == null && m_hashBools[0] == null && m_hashBools[1] == null
                && m_hashErrors == null && m_hashBlank == null));

        int numitm = m_items.getSize();
        CacheItem cc = null;
        if (key instanceof Double) {
            if (bLinear) {
                double index = ((Double) key).doubleValue();
                for (int iter = 0; iter < numitm; iter++) {
                    CacheItem itm = m_items.get(iter);
                    if (itm instanceof CacheDouble && itm.getValueAsDouble() == index) {
                        cc = itm;
                        break;
                    }
                }
            } else if (m_hashDoubles != null) {
                cc = (CacheItem) m_hashDoubles.get(key);
            }
        } else if (key instanceof CharBuffer) {
            if (bLinear) {
                for (int iter = 0; iter < numitm; iter++) {
                    CacheItem itm = m_items.get(iter);
                    if (itm instanceof CacheString) {
                        CharBuffer name = itm.getValueAsCharBuffer(getGroup());
                        // The linear string test uses compareCharBuffer on the item's text.
                        if (name.compareCharBuffer((CharBuffer) key) == 0) {
                            cc = itm;
                            break;
                        }
                    }
                }
            } else if (m_hashStrings != null) {
                cc = (CacheItem) m_hashStrings.get(key);
            }
        } else if (key instanceof Long) {
            if (bLinear) {
                long index = ((Long) key).longValue();
                for (int iter = 0; iter < numitm; iter++) {
                    CacheItem itm = m_items.get(iter);
                    if (itm instanceof CacheDateTime) {
                        long tmpIndex = ((CacheDateTime) itm).getValueAsDateLong();
                        if (tmpIndex == index) {
                            cc = itm;
                            break;
                        }
                    }
                }
            } else if (m_hashDates != null) {
                cc = (CacheItem) m_hashDates.get(key);
            }
        } else if (key == null) {
            if (!bLinear) {
                cc = m_hashBlank != null ? m_hashBlank : null;
            } else {
                for (int iter = 0; iter < numitm; iter++) {
                    if (m_items.get(iter) instanceof CacheBlank) {
                        cc = m_items.get(iter);
                        break;
                    }
                }
            }
        } else if (key instanceof Boolean) {
            if (bLinear) {
                for (int iter = 0; iter < numitm; iter++) {
                    CacheItem itm = m_items.get(iter);
                    if (itm instanceof CacheBool) {
                        if (((CacheBool) itm).getValueAsBoolean() == ((Boolean) key)
                                .booleanValue()) {
                            cc = m_items.get(iter);
                            break;
                        }
                    }
                }
            } else {
                cc = m_hashBools[((Boolean) key).booleanValue() ? 0 : 1];
            }
        } else if (key instanceof Integer) {
            if (bLinear) {
                for (int iter = 0; iter < numitm; iter++) {
                    CacheItem itm = m_items.get(iter);
                    if (itm instanceof CacheError) {
                        if (((CacheError) itm).getValue() == ((Integer) key).intValue()) {
                            cc = m_items.get(iter);
                            break;
                        }
                    }
                }
            } else if (m_hashErrors != null) {
                cc = (CacheItem) m_hashErrors.get(key);
            }
        } else {
            assert (dumpStack());
        }

        return cc;
    }

    int findItem(CharBuffer txt) {
        return m_items.findByValue(txt, getGroup());
    }

    /**
     * Look for an item matching the item being passed to us.
     * 
     * @param orig The item, whose key we potentially want to match
     * @return The item, or null if not found
     */
    CacheItem findEquivalentItem(CacheItem orig) {
        // An empty field matches nothing. With all tables empty, each item is compared with orig
        // through CacheItem.compare; otherwise orig's key is looked up.
        assert (m_altItemStorage == null);

        int numitm = m_items.getSize();
        if (numitm == 0)
            return null;

        boolean bLinear = (m_hashDoubles == null && m_hashStrings == null && m_hashDates == null
                && m_hashBools[0] == null && m_hashBools[1] == null && m_hashErrors == null && m_hashBlank == null);

        if (bLinear) {
            // Use original cache item compare to get a match.
            for (int iter = 0; iter < numitm; iter++) {
                if (m_items.get(iter).compare(getGroup(), orig, false, true) == 0) {
                    return m_items.get(iter);
                }
            }
            return null;
        }
        Object key = orig.getKey();

        return findEquivalentItemByKey(key);
    }

    void preallocateRecords(int numrecs) {
        // Without items the count is kept for a possible alternate storage
        if (m_items.getSize() > 0 || m_bForcingList) {
            // Example: preallocateRecords(500) on an empty field stores 500 for a possible double
            // storage; on a field with items it grows the record list instead.
            m_records.preAllocate(numrecs);
        } else {
            m_expectedRecords = numrecs;
        }
    }

    void eliminateUnused(NameSource nsIn) {
        if (m_altItemStorage == null) {
            // Walks down so deleting an item does not shift the indexes still to visit; only
            // calculated items whose unused flag is set are deleted.
            for (int idx = getNumBaseItems(); idx-- > 0;) {
                CacheItem baseItem = getBaseItem(idx);
                if ((baseItem.isCalculated()) && (baseItem.isUnusedIndexFlag())) {
                    baseItem.setUnusedIndexFlag();
                    deleteItem(idx, true, nsIn);
                }
            }
        }
    }

    private boolean checkConvertToList(boolean records, boolean restamp) {
        // The forcing flag is raised during makeItemList so any factory call made meanwhile writes
        // to the lists, and the finally block lowers it even when makeItemList throws.
        if (m_altItemStorage != null) {
            m_bForcingList = true;
            try {
                if (m_altItemStorage.makeItemList(this, records)) {
                    // Storage is dropped only when makeItemList reports success; the label group
                    // bounds are then widened to the new items.
                    m_altItemStorage = null;
                    checkItemsForGroup();
                }
            } finally {
                m_bForcingList = false;
            }

            // Clear hash tables
            if (restamp)
                resetHashTables();
        }

        // True when the field is in list mode; false when storage declined to convert.
        return m_altItemStorage == null;
    }

    void releaseItem() {
        if (m_altItemStorage != null)
            m_altItemStorage.releaseItem();
    }

    void adjustCalcItemsAndCompact() {
        // Null slots left by adjustMissingItems are skipped; calculated items are marked used and
        // not missing so compaction keeps them.
        if (m_altItemStorage == null) {
            // Keep the calculated items
            int numitm = m_items.getSize();
            for (int iter = 0; iter < numitm; iter++) {
                CacheItem cc = m_items.get(iter);
                if (cc == null)
                    continue;

                if (cc.isCalculated()) {
                    cc.setIsUnused(false);
                    cc.setUsedIndexFlag();
                }
            }

            compactItems();
        }
    }

    void setForRefresh() {
        // Fills this field's tables, then walks up the chain of group parents, flagging each used
        // and filling its tables.
        populateHashTables();

        FieldGroup grp = getFieldGroup();
        if (grp != null) {
            CacheField itm = grp.getParent();
            while (itm != null) {
                itm.setUsedIndexFlag();
                itm.populateHashTables();
                itm = itm.getFieldGroup().getParent();
            }
        }
    }

    /**
     * Checks whether the field can use the alternate value storage when written.
     */
    boolean useAlternateBifStorage() {
        // Storage with fewer than kMinRecordsForAlternateBifStorage records is converted to a list
        // and its item indexes set to their positions before the test below.
        if (m_altItemStorage != null) {
            if (m_altItemStorage.getSize() < kMinRecordsForAlternateBifStorage) {
                checkConvertToList(true, true);
                m_items.setNewIndexToIdentity();
            }
        }

        // Ungrouped fields qualify with storage in use, more than 32767 items, or more than 250
        // items that number at least 95% of the cache's records and no calculated items. Example:
        // 1000 records and 960 items: 960 > 250 and 960 >= 950, so listeners are asked; a thrown
        // exception returns false.
        if (!isGrouped()
                && (m_altItemStorage != null // value compression in effect
                        || m_items.getSize() > 32767
                || (m_items.getSize() > kMinRecordsForAlternateBifStorage // excess items
                && m_items.getSize() >= (m_cacheImpl.getNumRecords() * 0.95) // too dense items
                && !hasCalcItems()))) {
            try {
                m_listeners.notifyAll(m_vetoableCanUseAlternateBifCacheValueStorageEvent);
            } catch (F1Exception ex) {
                return false;
            }

            return true;
        }
        return false;
    }

    boolean hasCalcItems() {
        // Storage holds no calculated items, so it answers false without scanning.
        if (m_altItemStorage != null)
            return false;

        for (int iter = 0; iter < m_items.getSize(); iter++) {
            if ((m_items.get(iter)).isCalculated())
                return true;
        }

        return false;
    }

    // The following methods are only used by RWCacheField.

    private double getMinDate() {
        return 0.0;
    }

    private double getMaxDate() {
        return 0.0;
    }

    private double getMinValue() {
        return 0.0;
    }

    private double getMaxValue() {
        return 0.0;
    }

    RWCacheField getRWCacheField(RWBase book) {
        // Created once with the parent given then; later calls reuse it and ignore the argument
        // until dispose clears it.
        if (m_rwCacheField == null) {
            m_rwCacheField = new RWCacheFieldImpl(book);
        }

        return m_rwCacheField;
    }

    public static class Array extends IndexArray {
        /**
         * Typed view of the object array, kept in step by setObjects so get needs no cast.
         */
        private CacheField[] m_fields;

        public Array() {
            super(CacheField.class);
        }

        protected Mutable sharedNewInstance(CopyInfo ci) {
            return new CacheField.Array();
        }

        protected void setObjects(Object[] objs) {
            super.setObjects(objs);
            m_fields = (CacheField[]) objs;
        }

        CacheField get(int index) {
            return m_fields[index];
        }

        int findAfter(CharBuffer name, int id) {
            int size = getSize();

            // Searches the fields after id for one whose name matches, comparing through each
            // field's group; id -1 searches from the start, and -1 is returned when none matches.
            for (int iter = id + 1; iter < size; iter++) {
                CacheField fld = get(iter);
                if (fld.getName().compare(fld.getGroup(), name, true) == 0)
                    return iter;
            }

            return -1;
        }
    }

    public static class CacheDoubleArray extends DoubleArray {
        public int getGrowSize() {
            // Grows by the current size, clamped to 100 through 25000. Example: size 40 grows by
            // 100, 5000 by 5000, 100000 by 25000.
            return Math.min(25000, Math.max(100, getSize()));
        }

        public final Mutable newInstance(CopyInfo ci) {
            return new CacheDoubleArray();
        }

        public final void copy(Const obj, CopyInfo ci) {
            super.copy(obj, ci);
        }
    }

    /**
     * Adapter through which file reading and writing sees this field: getters report flags and
     * items, the make methods create items through the field's factories, and group settings are
     * forwarded to the field group.
     */
    private final class RWCacheFieldImpl extends RWBase implements RWCacheField {
        /**
         * Scratch buffer reused by makeString and makeCalculated; the factories receive this
         * buffer itself.
         */
        private final CharBuffer m_temp = new CharBuffer();

        private final boolean m_hasSharedItems;

        private RWCacheFieldImpl(RWBase parent) {
            super(parent);
            // Computed once at construction, so later changes to the field do not alter the answer
            // of this adapter.
            m_hasSharedItems = _hasSharedItems();
        }

        public void dispose() {
            // Clearing the outer reference makes the next getRWCacheField build a new adapter.
            CacheField.this.m_rwCacheField = null;
        }

        private boolean _hasSharedItems() {
            // Shared items are reported for fields in a pivot range, grouped fields, caches with
            // item formulas, fields with at most 30 items or fields with referenced items.
            // Counting items may convert alternate storage.
            return CacheField.this.isUsedInPivotRange() || isGrouped()
                    || CacheField.this.getCache().getItemFormulaCount() > 0
                    || CacheField.this.getNumItems() <= 30 || CacheField.this.hasReferencedItems();
        }

        public void resetIndexes() {
            CacheField.this.resetIndexes();
        }

        public void checkItems() {
            CacheField.this.checkItems();
        }

        public int getIndex() {
            return CacheField.this.getLegacyNewIndex();
        }

        public void setName(String name) {
            CacheField.this.setName(new CharBuffer(name));
        }

        public String getName() {
            return CacheField.this.getName().toString();
        }

        public void setValueFormat(RWValueFormat valueFormat) {
            CacheField.this.setValueFormat(ValueFormat.fromRWValueFormat(valueFormat));
        }

        public RWValueFormat getValueFormat() {
            return (CacheField.this.m_valueFormat == null) ? null
                    : CacheField.this.m_valueFormat.getRWValueFormat(this);
        }

        public boolean isCalculatedField() {
            return CacheField.this.isCalculatedField();
        }

        public void setFormula(String formula) throws com.f1j.ss.InvalidArgumentException {
            assert (isCalculatedField());
            // The cast requires a calculated field. The text is parsed by the cache's engine with
            // a fresh name source, stored in the cache at an index equal to the current formula
            // count, and attached to the field.
            CalcField field = (CalcField) CacheField.this;
            CharBuffer cx = new CharBuffer(formula);
            BasicLocaleInfo pi = CacheField.this.getGroup().getBasicLocaleInfo();

            NameSource ns = new NameSource(CacheField.this.getCache(), true);
            CalcFormula fs = CacheField.this.getCache().getCalcEngine()
                    .parse(cx, CacheField.this.getBook(), ns, null, pi);
            Formula.Field fi = new Formula.Field(field, fs, ns.getCopyNames());
            CacheField.this.getCache().setFieldFormula(fi, CacheField.this.getCache().getFieldFormulaCount());
            field.setFormula(fi);
        }

        public String getFormula() {
            assert (isCalculatedField());
            CalcField field = (CalcField) CacheField.this;
            NameSource ns = new NameSource(CacheField.this.getCache(), true);
            BasicLocaleInfo pi = CacheField.this.getGroup().getBasicLocaleInfo();
            // Renders the field's formula back to text with a fresh name source and the group's
            // locale.
            return field.getFormula().getFormulaText(ns, pi, false).toString();
        }

        public void setContainsSemiMixedTypes(boolean semiMixed) {
            CacheField.this.setContainsSemiMixedTypes(semiMixed);
        }

        public boolean containsSemiMixedTypes() {
            return CacheField.this.containsSemiMixedTypes();
        }

        public void setContainsNonDate(boolean containsNonDate) {
            CacheField.this.setContainsNonDate(containsNonDate);
        }

        public boolean containsNonDate() {
            return CacheField.this.containsNonDate();
        }

        public void setContainsDate(boolean hasDate) {
            CacheField.this.setHasDate(hasDate);
        }

        public boolean containsDate() {
            return CacheField.this.hasDate();
        }

        public boolean isDateGroup() {
            return isGrouped() && CacheField.this.getFieldGroup() instanceof DateFieldGroup;
        }

        public void setContainsString(boolean hasString) {
            CacheField.this.setContainsString(hasString);
        }

        public boolean containsString() {
            return CacheField.this.containsString();
        }

        public void setContainsBlank(boolean hasEmpty) {
            CacheField.this.setContainsBlank(hasEmpty);
        }

        public boolean containsBlank() {
            return CacheField.this.containsBlank();
        }

        public void setContainsMixedTypes(boolean hasMixed) {
            CacheField.this.setContainsMixedTypes(hasMixed);
        }

        public boolean containsMixedTypes() {
            return CacheField.this.containsMixedTypes();
        }

        public void setContainsNumber(boolean number) {
            CacheField.this.setContainsNumber(number);
        }

        public boolean containsNumber() {
            return CacheField.this.containsNumber();
        }

        public void setContainsInteger(boolean isInteger) {
            CacheField.this.setContainsInteger(isInteger);
        }

        public boolean containsInteger() {
            return CacheField.this.containsInteger();
        }

        public void setMinDate(double value) {
        }

        public double getMinDate() {
            assert (containsNumber() || containsDate());
            return CacheField.this.getMinDate();
        }

        public void setMaxDate(double value) {
        }

        public double getMaxDate() {
            assert (containsNumber() || containsDate());
            return CacheField.this.getMaxDate();
        }

        public void setMinValue(double value) {
        }

        public double getMinValue() {
            assert (containsNumber() || containsDate());
            return CacheField.this.getMinValue();
        }

        public void setMaxValue(double value) {
        }

        public double getMaxValue() {
            assert (containsNumber() || containsDate());
            return CacheField.this.getMaxValue();
        }

        public boolean hasSharedItems() {
            return m_hasSharedItems;
        }

        public int getItemCount() {
            return CacheField.this.getNumItems();
        }

        public RWCacheItem getItem(int index) {
            assert (index >= 0 && index < getItemCount());

            return CacheField.this.getItem(index).getRWCacheItem(this, CacheField.this.getGroup());
        }

        public boolean isGrouped() {
            return CacheField.this.isGrouped();
        }

        public boolean isBase() {

            // Requires a group as well as an index below the base field count.
            return isGrouped() && CacheField.this.isBase();
        }

        public boolean hasParent() {
            return CacheField.this.getFieldGroup().getParent() != null;
        }

        public int getParent() {
            assert (isGrouped());
            assert (hasParent());
            return CacheField.this.getFieldGroup().getParent().getLegacyNewIndex();
        }

        public int getBase() {
            assert (isGrouped());
            assert (!isBase());
            return CacheField.this.getBase().getLegacyNewIndex();
        }

        public void setIsTextGroup(boolean textGrouped) {
            // Text groups are stored as not being label field groups, so the flag is inverted.
            CacheField.this.setIsLabelFieldGroup(!textGrouped);
        }

        public boolean isTextGroup() {
            return isGrouped() && !CacheField.this.isLabelFieldGroup();
        }

        public void setHasRelatedGroupField(boolean related) {
            CacheField.this.setHasRelatedGroupField(related);
        }

        public void setDiscreteItems(int[] items) {
            assert (isTextGroup()) : "Field is not a text group!";
            assert (!isBase()) : "Base text group does not have discrete items!";
            ((TextFieldGroup) CacheField.this.getFieldGroup()).setIndexes(items);
        }

        public int getDiscreteItemCount() {
            assert (isTextGroup()) : "Field is not a text group!";
            assert (!isBase()) : "Base text group does not have discrete items!";
            TextFieldGroup grp = ((TextFieldGroup) CacheField.this.getFieldGroup());
            // The discrete index array must hold one entry per item of the base field.
            assert (grp.getIndexes().length == CacheField.this.getBase().getNumItems());
            return grp.getIndexes().length;
        }

        public int getDiscreteItem(int index) {
            assert (isTextGroup()) : "Field is not a text group!";
            assert (!isBase()) : "Base text group does not have discrete items!";
            assert (index >= 0 && index < getDiscreteItemCount());
            return ((TextFieldGroup) CacheField.this.getFieldGroup()).getIndexes()[index];
        }

        public int getGroupLabelCount() {
            assert (!isTextGroup()) : "Field is a text group!";
            return ((LabelFieldGroup) CacheField.this.getFieldGroup()).getNumDerivedItems();
        }

        public RWCacheItem getGroupLabel(int index) {
            assert (!isTextGroup()) : "Field is a text group!";
            return ((LabelFieldGroup) CacheField.this.getFieldGroup()).getDerivedItem(index).getRWCacheItem(this,
                    CacheField.this.getGroup());
        }

        private RWCacheItem getLastItemCreated() {
            // Reports the last item of the list, or the last derived label for label groups, which
            // is the created one when the factory appended a new item.
            assert (CacheField.this.isLabelFieldGroup() || CacheField.this.getNumItems() > 0);
            assert (!CacheField.this.isLabelFieldGroup() || CacheField.this.getNumDerivedItems() > 0);

            return CacheField.this.isLabelFieldGroup()
                    ? CacheField.this.getDerivedItem(CacheField.this.getNumDerivedItems() - 1)
                            .getRWCacheItem(this, CacheField.this.getGroup())
                    : getItem(CacheField.this.getNumItems() - 1);
        }

        public RWCacheItem makeBlank() {
            // isUsed is false so no record is added; records come in separately through addRecord.
            CacheField.this.factory(false);
            return getLastItemCreated();
        }

        public RWCacheItem makeBoolean(boolean value) {
            CacheField.this.factory(value, false);
            return getLastItemCreated();
        }

        public RWCacheItem makeDate(Calendar date) {
            // Calendar months are zero-based, so one is added: January (0) is passed as 1.
            CacheField.this.factory(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date
                    .get(Calendar.DATE), date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date
                    .get(Calendar.SECOND), false);
            return getLastItemCreated();
        }

        public RWCacheItem makeError(int error) {
            CacheField.this.factory(error, false, false);
            return getLastItemCreated();
        }

        public RWCacheItem makeNumber(double value) {
            // With isUsed false the double factory does not start alternate storage.
            CacheField.this.factory(value, false);
            return getLastItemCreated();
        }

        public RWCacheItem makeString(String value) {
            m_temp.init(value);

            // Label group fields append a label; other fields go through the string factory.
            if (CacheField.this.isLabelFieldGroup()) {
                CacheField.this.labelFactory(m_temp, -1, false);
            } else {
                CacheField.this.factory(m_temp, false);
            }

            return getLastItemCreated();
        }

        public RWCacheItem makeCalculated(String value) {
            m_temp.init(value);

            CacheField.this.resetHashTables(); // factory(CharBuffer) expects empty hash tables
            CacheField.this.factory(m_temp);
            return getLastItemCreated();
        }

        public void makeGroup(int relatedGroup, int relatedCacheField) {
            assert (!isGrouped()) : "We're already a group!";
            // A negative field index means no base field.
            CacheField relatedField = relatedCacheField < 0 ? null : CacheField.this.getCache().getField(
                    relatedCacheField);
            // Passes 1 as the number of derived items.
            CacheField.this.makeGroup(relatedGroup, relatedField, 1);
        }

        public void addRecord(RWCacheItem item) {
            CacheItem cacheItem = CacheItem.fromRWCacheItem(item);
            CacheField.this.addRecord(cacheItem);
        }

        public void setWantAutoStart(boolean autoStart) {
            assert (isGrouped());
            assert (!isTextGroup());
            ((LabelFieldGroup) CacheField.this.getFieldGroup()).setUseDefaultInitialValue(autoStart);
        }

        public boolean wantAutoStart() {
            assert (isGrouped());
            assert (!isTextGroup());
            return ((LabelFieldGroup) CacheField.this.getFieldGroup()).useDefaultInitialValue();
        }

        public void setWantAutoEnd(boolean autoEnd) {
            assert (isGrouped());
            assert (!isTextGroup());
            ((LabelFieldGroup) CacheField.this.getFieldGroup()).setUseDefaultFinalValue(autoEnd);
        }

        public boolean wantAutoEnd() {
            assert (isGrouped());
            assert (!isTextGroup());
            return ((LabelFieldGroup) CacheField.this.getFieldGroup()).useDefaultFinalValue();
        }

        public void setStartDate(Calendar start) {
            assert (isGrouped());
            assert (!isTextGroup());
            // Only a base group stores the start date; on a derived group the call has no effect,
            // and getStartDate reads from the base group instead.
            assert (isBase() && CacheField.this.hasDate()) || CacheField.this.getBase().hasDate();

            if (isBase()) {
                ((BaseDateFieldGroup) CacheField.this.getFieldGroup()).setInitialValue(start.get(Calendar.YEAR),
                        start.get(Calendar.MONTH) + 1, start.get(Calendar.DATE), start
                                .get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), start
                                .get(Calendar.SECOND));
            }
        }

        public Calendar getStartDate() {
            assert (isGrouped());
            assert (!isTextGroup());
            assert (isBase() && CacheField.this.hasDate()) || CacheField.this.getBase().hasDate();

            FieldGroup grp = isBase() ? CacheField.this.getFieldGroup()
                    : CacheField.this.getBase().getFieldGroup();

            // The start value is kept as a long and turned back into a Calendar here.
            return CacheDateTime.getCalendar(((BaseDateFieldGroup) grp).getInitialValueAsLong());
        }

        public void setEndDate(Calendar end) {
            assert (isGrouped());
            assert (!isTextGroup());
            assert (isBase() && CacheField.this.hasDate()) || CacheField.this.getBase().hasDate();
            if (isBase()) {
                ((BaseDateFieldGroup) CacheField.this.getFieldGroup()).setFinalValue(end.get(Calendar.YEAR), end
                        .get(Calendar.MONTH) + 1, end.get(Calendar.DATE), end.get(Calendar.HOUR_OF_DAY),
                        end.get(Calendar.MINUTE), end.get(Calendar.SECOND));
            }
        }

        public Calendar getEndDate() {
            assert (isGrouped());
            assert (!isTextGroup());
            assert (isBase() && CacheField.this.hasDate()) || CacheField.this.getBase().hasDate();

            FieldGroup grp = isBase() ? CacheField.this.getFieldGroup()
                    : CacheField.this.getBase().getFieldGroup();

            return CacheDateTime.getCalendar(((BaseDateFieldGroup) grp).getFinalValueAsLong());
        }

        public void setGroupBy(int cacheFieldType) {
            assert (isGrouped());
            assert (!isTextGroup());

            assert (isBase() && CacheField.this.hasDate()) || CacheField.this.getBase().hasDate();

            ((DateFieldGroup) CacheField.this.getFieldGroup()).setDateType(cacheFieldType);
        }

        public int getGroupBy() {
            assert (isGrouped());
            assert (!isTextGroup());

            assert (isBase() && CacheField.this.hasDate()) || CacheField.this.getBase().hasDate();

            return ((DateFieldGroup) CacheField.this.getFieldGroup()).getDateType();
        }

        public void setGroupInterval(double interval) {
            assert (isGrouped());
            assert (!isTextGroup());
            ((LabelFieldGroup) CacheField.this.getFieldGroup()).setIncrement(interval);
        }

        public double getGroupInterval() {
            assert (isGrouped());
            assert (!isTextGroup());

            return ((LabelFieldGroup) CacheField.this.getFieldGroup()).getIncrement();
        }

        public void setStartNum(double start) {
            assert (isGrouped());
            assert (!isTextGroup());
            // The cast requires a number group on this field itself.
            assert (isBase() && containsNumber()) || CacheField.this.getBase().containsNumber();

            ((NumberFieldGroup) CacheField.this.getFieldGroup()).setInitialValue((start));
        }

        public double getStartNum() {
            assert (isGrouped());
            assert (!isTextGroup());
            assert (isBase() && containsNumber()) || CacheField.this.getBase().containsNumber();

            return ((NumberFieldGroup) CacheField.this.getFieldGroup()).getInitialValue();
        }

        public void setEndNum(double end) {
            assert (isGrouped());
            assert (!isTextGroup());

            assert (isBase() && containsNumber()) || CacheField.this.getBase().containsNumber();

            ((NumberFieldGroup) CacheField.this.getFieldGroup()).setFinalValue((end));
        }

        public double getEndNum() {
            assert (isGrouped());
            assert (!isTextGroup());

            assert (isBase() && containsNumber()) || CacheField.this.getBase().containsNumber();

            return ((NumberFieldGroup) CacheField.this.getFieldGroup()).getFinalValue();
        }
    }

    public UnitTestInterface getUnitTestInterface() {
        // Created on first request and reused; its getters return the live internal objects, not
        // copies.
        if (m_uti == null) {
            m_uti = new UnitTestInterface();
        }
        return m_uti;
    }

    private UnitTestInterface m_uti;

    public class UnitTestInterface extends Obj {
        public AltItemStorage getAltStorage() {
            return m_altItemStorage;
        }

        public CacheItem.Array getItems() {
            return m_items;
        }

        public CacheItem.Array getRecords() {
            return m_records;
        }

        public CacheItem getHashBlank() {
            return m_hashBlank;
        }

        public CacheItem[] getHashBools() {
            return m_hashBools;
        }

        public Map getHashDates() {
            return m_hashDates;
        }

        public Map getHashDoubles() {
            return m_hashDoubles;
        }

        public Map getHashErrors() {
            return m_hashErrors;
        }

        public Map getHashStrings() {
            return m_hashStrings;
        }

        public int getHashDateSize() {
            return m_hashDateSize;
        }

        public int getHashDoubleSize() {
            return m_hashDoubleSize;
        }

        public int getHashStringSize() {
            return m_hashStringSize;
        }

        public FieldGroup getFieldGroup() {
            return m_fieldGroup;
        }
    }
}
