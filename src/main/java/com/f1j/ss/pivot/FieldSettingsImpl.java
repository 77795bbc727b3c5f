/*
 * Holds an editable snapshot of one pivot field's settings: put(FieldImpl) copies the name,
 * subtotal flags, items and their hidden flags, auto-show and auto-sort choices, value format and
 * layout out of a field, and the getters and setters edit that copy. get(FieldImpl) validates the
 * snapshot and writes it back to a field. Each getter and setter brackets its work with
 * getLock/releaseLock, which forward to the shared Group. put must run before get and before
 * isVisible/setVisibility, since those rely on the name and the hidden-item array that put fills
 * in.
 */
package com.f1j.ss.pivot;

import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatHolder;
import com.f1j.util.Group;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.NumberFormat;
import com.f1j.util.NumberFormatImpl;
import com.f1j.util.ShareableImpl;

import java.util.Arrays;

/**
 * Stores the pivot settings of a single field.
 */
public class FieldSettingsImpl extends ShareableImpl<FieldSettingsImpl> implements FieldSettings, FormatHolder<FieldSettingsImpl> {
	/**
	 * Supplies the lock that every accessor takes; getLock and releaseLock only forward to it.
	 */
	private final Group m_group;
	/**
	 * Items copied by put, excluding subtotal items; m_hiddenItems is index-aligned with this
	 * list.
	 */
	private final ItemImpl.Array m_items;
	/**
	 * Candidate summaries for auto-show, one per data-area summary, filled by put.
	 */
	private final Summary.Array m_autoShowFields;
	/**
	 * Candidate sort keys: index 0 is the field itself and the rest are the summaries;
	 * setAutoSortField maps index 0 to a null m_autoSortField.
	 */
	private final PivotField.Array m_autoSortFields;
	private final FieldLayoutImpl m_fieldLayout;
	/**
	 * Scratch buffer reused by checkName, setAutoShowField and setAutoSortField, so its contents
	 * hold only until the next lookup.
	 */
	private final CharBuffer m_tempCB;

	private String m_name;
	/**
	 * One flag per function type, indexed by EFunctionType.getValue(); the 11 slots match the
	 * loops that count down from 11.
	 */
	private boolean mSubtotals[];
	private ESubtotalType m_subtotalType;
	private boolean m_showAllItems;
	/**
	 * Allocated by put with one entry per copied item, so it is null until put has run.
	 */
	private boolean m_hiddenItems[];
	private boolean m_autoShowEnabled;
	private boolean m_autoShowingTopItems;
	private int m_numAutoShowItems;
	/**
	 * Null makes getAutoShowField report the first entry of m_autoShowFields instead.
	 */
	private Summary m_autoShowField;
	private EAutoSortOption m_autoSortOption;
	/**
	 * Null means the field sorts by itself, so getAutoSortField reports the field's own name.
	 */
	private Summary m_autoSortField;
	private NumberFormatImpl<?,NumberFormat> m_format;

	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#getGroup()
	 */
    @Override
    public Group getGroup() {
	    return m_group;
    }

	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.BaseFieldSettings#getLock()
	 */
    @Override
    public void getLock() {
    	m_group.getLock();
    }

	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.BaseFieldSettings#releaseLock()
	 */
    @Override
    public void releaseLock() {
    	m_group.releaseLock();
    }

    /**
     * Create a new field settings object
     * @param group 
     */
	FieldSettingsImpl(Group group) {
		m_group = group;
		m_fieldLayout = new FieldLayoutImpl(this);
		// The size 11 must match the fixed counts used in getCustomSubtotalCount, put and get.
		mSubtotals = new boolean[11];
		m_items = new ItemImpl.Array();
		m_autoShowFields = new Summary.Array();
		m_autoSortFields = new PivotField.Array();
		m_tempCB = new CharBuffer();
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.BaseFieldSettings#getName()
	 */
	@Override
    public String getName() {
		getLock();
		try {
			return m_name;
		}
		finally {
			releaseLock();
		}
	}
	
	/**
	 * Check validity of this field name.
	 * @param field 
	 * @throws DuplicateNameException
	 */
	private void checkName(PivotField field) throws DuplicateNameException {
		// Looks up the current m_name among the pivot range's fields; finding the field being
		// edited is allowed, so keeping its own name passes.
		PivotField test = field.getPivotRange().findFieldNamed(m_tempCB.init(m_name));
		// It is ok if the name we find is the name of our setting's original field
		if (test != null && test != field) {
			throw new DuplicateNameException(DuplicateNameException.eDuplicateFieldName);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.BaseFieldSettings#setName(java.lang.String)
	 */
	@Override
    public void setName(String name) throws InvalidNameException {
		getLock();
		try {
			// Only null and empty names are rejected here; clashes with other fields are caught
			// later by checkName during get.
			if (name == null || name.length() == 0) {
				throw new InvalidNameException(InvalidNameException.eInvalidFieldName);
			}
			m_name = name;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.BaseFieldSettings#getCustomSubtotalCount()
	 */
	@Override
    public int getCustomSubtotalCount() {
		getLock();
		try {
			// Returns 0 for any type other than eCustom, whatever the flags hold.
			if (m_subtotalType != ESubtotalType.eCustom) {
				return 0;
			}
			int count = 0;
			int i = 11;
			// Pre-decrement visits slots 10 down to 0.
			while (--i >= 0) {
				if (mSubtotals[i]) {
					++count;
				}
			}
			return count;
		}
		finally {
			releaseLock();
		}
	}

	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#getItemCount()
	 */
	@Override
    public int getItemCount() {
		getLock();
		try {
			return m_items.getSize();
		}
		finally {
			releaseLock();
		}
	}

	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#isSubtotalEnabled(com.f1j.ss.pivot.BaseFieldSettings.EFunctionType)
	 */
	@Override
	public boolean isSubtotalEnabled(BaseFieldSettings.EFunctionType type) throws InvalidIndexException {
		getLock();
		try {
			// The enum's getValue() is used directly as the slot in the 11-entry array.
			return mSubtotals[type.getValue()];
		}
		finally {
			releaseLock();
		}
	}

	/* 
	 * Need to check that we don't have a combination of 
	 * calculated items and custom subtotal. For now either or.
	 */
	private void checkSubtotals(PivotRangeImpl pivot) throws InvalidArgumentException {
		// Any enabled flag is rejected while the cache has item formulas; for example one item
		// formula plus a set sum flag throws eNoCustomTotalsAndCalcItems.
		if (pivot.getCache().getItemFormulaCount() > 0) {
			for (boolean b : mSubtotals) {
				if (b) {
					throw new InvalidArgumentException(InvalidArgumentException.eNoCustomTotalsAndCalcItems);
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#setSubtotalEnabled(com.f1j.ss.pivot.BaseFieldSettings.EFunctionType, boolean)
	 */
	@Override
	public void setSubtotalEnabled(BaseFieldSettings.EFunctionType type, boolean enabled) throws InvalidIndexException {
		getLock();
		try {
			// Enabling a flag switches the type to eCustom; disabling leaves the type alone, so
			// clearing the last flag keeps eCustom until get downgrades it to eNone.
			mSubtotals[type.getValue()] = enabled;
			if (enabled) {
				m_subtotalType = ESubtotalType.eCustom;
			}

			// Possible checks here for compatibility.
			// Some atypical combinations of subtotals, eg: count+countNums
			// should anything be checked ? 
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#getSubtotalType()
	 */
	@Override
	public ESubtotalType getSubtotalType() {
		getLock();
		try {
			return m_subtotalType;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#setSubtotalType(com.f1j.ss.pivot.FieldSettings.ESubtotalType)
	 */
	@Override
	public void setSubtotalType(ESubtotalType type) {
		getLock();
		try {
			m_subtotalType = type;
			// Switching to automatic or none clears every flag, so a later switch to custom starts
			// from no functions.
			if (type == ESubtotalType.eAutomatic || type == ESubtotalType.eNone) {
				Arrays.fill(mSubtotals, false);
			}
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#isShowingAllItems()
	 */
	@Override
	public boolean isShowingAllItems() {
		getLock();
		try {
			return m_showAllItems;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#setShowAllItems(boolean)
	 */
	@Override
	public void setShowAllItems(boolean showAll) {
		getLock();
		try {
			m_showAllItems = showAll;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#getItems()
	 */
	@Override
	public String[] getItems() {
		getLock();
		try {
			// Builds names from the copied items in list order, so index i here matches index i in
			// isVisible and setVisibility.
			String[] items = new String[getItemCount()];
			for (int i=0; i<items.length; i++) {
				items[i] = m_items.get(i).getName().toString();
			}
			return items;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#isVisible(int)
	 */
	@Override
	public boolean isVisible(int itemIndex) {
		getLock();
		try {
			// Valid indexes are 0 to getItemCount() - 1, matching the array put allocated.
			return !m_hiddenItems[itemIndex];
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#setVisibility(int, boolean)
	 */
	@Override
	public void setVisibility(int itemIndex, boolean visible) {
		getLock();
		try {
			m_hiddenItems[itemIndex] = !visible;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#getFieldLayout()
	 */
	@Override
	public FieldLayout getFieldLayout() {
		getLock();
		try {
			// Hands back a copy, so changes to the returned layout take effect only once passed to
			// setFieldLayout.
			FieldLayoutImpl fieldLayout = new FieldLayoutImpl(this);
			fieldLayout.put(m_fieldLayout);
			return fieldLayout;
		}
		finally {
			releaseLock();
		}
	}
	
	@Override
	public void setFieldLayout(FieldLayout fieldLayout) {
		getLock();
		try {
			// Copies into the owned layout instead of keeping the caller's object; the argument
			// must be a FieldLayoutImpl or the cast throws ClassCastException.
			m_fieldLayout.put((FieldLayoutImpl)fieldLayout);
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#getAutoShowField()
	 */
	@Override
	public String getAutoShowField() {
		getLock();
		try {
			// With no explicit choice, the first summary serves as the default; with no summaries
			// the result is null.
			if (m_autoShowField == null) {
				if (m_autoShowFields.getSize() > 0) {
					return m_autoShowFields.get(0).getName(true).toString();
				}
				else {
					return null;
				}
			}
			else {
				return m_autoShowField.getName(true).toString();
			}
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#getAutoShowFields()
	 */
	@Override
	public String[] getAutoShowFields() {
		getLock();
		try {
			int size = getAutoShowFieldCount();
			String names[] = new String[size];
			for (int i=0; i<size; i++) {
				names[i] = m_autoShowFields.get(i).getName(true).toString();
			}
			return names;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#getAutoShowFieldCount()
	 */
	@Override
	public int getAutoShowFieldCount() {
		getLock();
		try {
			return m_autoShowFields.getSize();
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#getAutoShowItemCount()
	 */
	@Override
	public int getAutoShowItemCount() {
		getLock();
		try {
			return m_numAutoShowItems;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#isAutoShowEnabled()
	 */
	@Override
	public boolean isAutoShowEnabled() {
		getLock();
		try {
			return m_autoShowEnabled;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#isAutoShowingTopItems()
	 */
	@Override
	public boolean isAutoShowingTopItems() {
		getLock();
		try {
			return m_autoShowingTopItems;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#setAutoShowEnabled(boolean)
	 */
	@Override
	public void setAutoShowEnabled(boolean enabled) {
		getLock();
		try {
			m_autoShowEnabled = enabled;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#setAutoShowingTopItems(boolean)
	 */
	@Override
	public void setAutoShowingTopItems(boolean top) {
		getLock();
		try {
			m_autoShowingTopItems = top;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#setAutoShowField(java.lang.String)
	 */
	@Override
	public void setAutoShowField(String fieldName)
			throws InvalidArgumentException {
		getLock();
		try {
			// Only names already in m_autoShowFields are accepted; a miss (-1) throws eGeneric and
			// leaves the previous choice.
			int fieldIndex = m_autoShowFields.findByName(m_tempCB.init(fieldName));
			if (fieldIndex == -1) {
				throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
			}
			m_autoShowField = m_autoShowFields.get(fieldIndex);
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#setNumAutoShowItems(int)
	 */
	@Override
	public void setNumAutoShowItems(int n) {
		getLock();
		try {
			// Stored as given; no range check is made here or when written back in get.
			m_numAutoShowItems = n;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#getAutoSortField()
	 */
	@Override
	public String getAutoSortField() {
		getLock();
		try {
			if (m_autoSortField == null) {
				return getName();
			}
			else if (m_autoSortField.isSummary()) {
				return m_autoSortField.getName(true).toString();
			}
			else {
				return m_autoSortField.getName().toString();
			}
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#getAutoSortFields()
	 */
	@Override
	public String[] getAutoSortFields() {
		getLock();
		try {
			int size = getAutoSortFieldCount();
			String names[] = new String[size];
			for (int i=0; i<size; i++) {
				PivotField sortField = m_autoSortFields.get(i);
				if (sortField.isSummary()) {
					names[i] = ((Summary)sortField).getName(true).toString();
				}
				else {
					names[i] = sortField.getName().toString();
				}
			}
			return names;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#getAutoSortOption()
	 */
	@Override
	public EAutoSortOption getAutoSortOption() {
		getLock();
		try {
			return m_autoSortOption;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#getAutoSortFieldCount()
	 */
	@Override
	public int getAutoSortFieldCount() {
		getLock();
		try {
			return m_autoSortFields.getSize();
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#setAutoSortField(java.lang.String)
	 */
	@Override
	public void setAutoSortField(String fieldName)
			throws InvalidArgumentException {
		getLock();
		try {
			// A name matching the field itself resolves to index 0.
			int fieldIndex = m_autoSortFields.findByName(m_tempCB.init(fieldName));
			if (fieldIndex == -1) {
				throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
			}
			// Index 0 is stored as null (sort by self); any other hit is cast to Summary, since
			// put fills entries after 0 only with summaries.
			m_autoSortField = (Summary)(fieldIndex == 0 ? null : m_autoSortFields.get(fieldIndex));
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.ss.pivot.FieldSettings#setAutoSortOption(com.f1j.ss.pivot.FieldSettings.EAutoSortOption)
	 */
	@Override
	public void setAutoSortOption(EAutoSortOption option) {
		getLock();
		try {
			m_autoSortOption = option;
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.util.FormatHolder#setNumberFormat(com.f1j.util.NumberFormat)
	 */
	@Override
	public void setNumberFormat(NumberFormat format) throws com.f1j.util.InvalidArgumentException {
		getLock();
		try {
			// Null is rejected; fromAPI converts the public format object to the implementation
			// type.
			if (format == null) {
				throw (new com.f1j.util.InvalidArgumentException());
			}
			m_format = NumberFormatImpl.fromAPI(format);
		}
		finally {
			releaseLock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.f1j.util.FormatHolder#getNumberFormat()
	 */
	@Override
	public NumberFormat getNumberFormat() {
		getLock();
		try {
			return m_format.getAPI();
		}
		finally {
			releaseLock();
		}
	}
	
	/**
	 * Put field settings from field impl.
	 * @param field
	 */
	void put(FieldImpl field) {
		PivotRangeImpl pivot = field.getPivotRange();
		
		// Overwrites the whole snapshot, discarding any unsaved edits.
		m_name = field.getName().toString();
		
		m_subtotalType = field.getSubtotalType();
		// Flags are copied only for custom subtotals; for other types they keep whatever they held
		// before.
		if (m_subtotalType == ESubtotalType.eCustom) {
			int i = 11;
			while (--i >= 0) {
				mSubtotals[i] = field.isSubtotalEnabled(i);
			}
		}
		
		m_showAllItems = field.showAllItems();
		
		// The count excludes subtotal items; for example 7 items with 2 subtotals copies items 0
		// to 4.
		int nItems = field.getNumItems() - field.getSubtotalCount();
		// A fresh array each time, sized to the copied item count.
		m_hiddenItems = new boolean[nItems];
		m_items.clear();
		for (int i=0; i<nItems; i++) {
			ItemImpl item = field.getItem(i);
			m_items.add(item);
			
			boolean hidden = item.isHidden();
			m_hiddenItems[i] = hidden;
		}
		
		m_autoShowFields.clear();
		m_autoSortFields.clear();
		// The field itself goes first so that index 0 of the sort list always means "sort by
		// self".
		m_autoSortFields.add(field); // 'self' first
		DataArea data = pivot.getDataArea();
		int nSummaries = data.getSummaryCount(); 
		for (int i=0; i<nSummaries; ++i) {
			Summary summary = data.getSummary(i);
			m_autoShowFields.add(summary);
			m_autoSortFields.add(summary);
		}
		// Auto-show stays off when there are no summaries to rank by, even if the field asks for
		// it.
		m_autoShowEnabled = field.wantAutoShow() && nSummaries > 0;
		m_autoShowingTopItems = field.wantAutoShowTopN();
		m_numAutoShowItems = field.getAutoShowCount();
		m_autoShowField = field.getAutoShowField();
		
		// A field that does not want auto-sort maps to eManual; otherwise its ascending flag picks
		// eAscending or eDescending.
		if (!field.wantAutoSort()) {
			m_autoSortOption = EAutoSortOption.eManual;
		}
		else if (field.wantAutoSortAscending()){
			m_autoSortOption = EAutoSortOption.eAscending;
		}
		else {
			m_autoSortOption = EAutoSortOption.eDescending;
		}
		m_autoSortField = field.getAutoSortField();
		
		// A new Final format bound to this object receives the result of clone(null) on the
		// field's value format.
		m_format = new NumberFormatImpl.Final(this);
		m_format.setValueFormatObject(field.getValueFormat().clone(null));
		
		// Layout is copied last, after the field's other settings.
		m_fieldLayout.put(field);
	}
	
	/**
	 * Get field settings from field impl.
	 * @param field
	 * @throws F1Exception
	 */
	void get(FieldImpl field) throws F1Exception {
		// Requires a prior put, which always sets m_name.
		assert m_name != null;

		PivotRangeImpl pivot = field.getPivotRange();
		
		// Auto show/sort can't be combined with item formulas that
		// refer to this field's items by index, so bail out early.
		if (m_autoShowEnabled || 
				(m_autoSortOption == EAutoSortOption.eAscending || m_autoSortOption == EAutoSortOption.eDescending)
				&& m_autoSortField != null) {
			// The scan runs when auto-show is on, or when sorting is ascending or descending by a
			// summary (a non-null m_autoSortField), since && binds tighter than ||. Any item
			// formula naming an item of this field's cache field by index, without a name error,
			// aborts.
			CacheImpl cache = pivot.getCache();
			for (int i=0; i<cache.getItemFormulaCount(); ++i) {
				Formula.Item itemFormula = cache.getItemRule(i).getFormulaItem();
				int nNames = itemFormula.getNameCount();
				for (int j=0; j<nNames; ++j) {
					PTName name = itemFormula.getName(j);
					if (name.getField() == field.getCacheField()
							&& !name.isNameError()
							&& name.isItem()
							&& name.isItemIndex()) {
						
						throw new DataConflictException(DataConflictException.eItemFormulaWithIndexName);
					}
				}
			}
		}

		// All validation runs before the first write to the field, so a thrown exception leaves
		// the field unchanged.
		checkName(field);
		checkSubtotals(pivot);

		CharBuffer dest = field.getName();
		CharBuffer src = new CharBuffer(m_name);
		// Renames only when the pivot's comparator reports the names differ, avoiding a setName
		// for an equal name.
		if (pivot.getStrComparator().compare(dest.getChars(), dest.length(), src.getChars(), src.length(), true) != 0) {
			field.setName(new CharBuffer(m_name));
		}
		
		if (m_subtotalType == ESubtotalType.eCustom) {
			boolean hasSubtotal = false;
			int i = 11;
			// Post-decrement visits slots 10 down to 0, writing every flag including cleared ones.
			while (i-- > 0) {
				boolean wasSet = mSubtotals[i];
				field.setSubtotalEnabled(i, mSubtotals[i]);
				if (wasSet) {
					hasSubtotal = true;
				}
			}
			// Custom with no flags set is downgraded to eNone, both in this snapshot and on the
			// field.
			if (!hasSubtotal) {
				m_subtotalType = ESubtotalType.eNone;
			}
		}
		else {
			int i = 11;
			while (i-- > 0) {
				// Non-custom types clear all subtotal flags on the field.
				field.setSubtotalEnabled(i, false);
			}
		}
		field.setSubtotalType(m_subtotalType);
		// Existing subtotal items are removed and rebuilt from the new type and flags, so the type
		// must be set before these two calls.
		field.removeSubtotals();
		field.subtotalFactory();
		
		field.setShowAllItems(m_showAllItems);

		// The count is taken again after the subtotal rebuild; only items whose hidden state
		// differs are changed.
		int nItems = field.getNumItems() - field.getSubtotalCount();
		for (int i=0; i<nItems; i++) {
			ItemImpl item = field.getItem(i);
			if (item.isHidden() != m_hiddenItems[i]) {
				item.setIsHidden(m_hiddenItems[i]);
			}
		}
		
		field.setWantAutoShow(m_autoShowEnabled);
		field.setWantAutoShowTopN(m_autoShowingTopItems);
		field.setAutoShowCount(m_numAutoShowItems);
		field.setAutoShowField(m_autoShowField);
		// eManual turns auto-sort off; the ascending flag is true for every option except
		// eDescending, eManual included.
		field.setWantAutoSort(m_autoSortOption == EAutoSortOption.eAscending || m_autoSortOption == EAutoSortOption.eDescending);
		field.setWantAutoSortAscending(m_autoSortOption != EAutoSortOption.eDescending);
		field.setAutoSortField(m_autoSortField);

		// The format passes through the style sheet's addIfNew, and its result becomes the field's
		// value format.
		field.setValueFormat(pivot.getBook().getStyleSheetImpl().addIfNew(m_format.getValueFormatObject()));
		
		// Layout is written back last, after subtotals and items are in place.
		m_fieldLayout.get(field);
	}
	
}
