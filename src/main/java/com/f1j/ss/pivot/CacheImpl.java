package com.f1j.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcConsolidationRange;
import com.f1j.ss.CalcEngine;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.ConsolidationConsumer;
import com.f1j.ss.ConsolidationProducer;
import com.f1j.ss.TArea;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyStrategy;
import com.f1j.util.DateTime;
import com.f1j.util.EventSource;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.Locale;
import com.f1j.util.MediatedListenerList;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.RWBase;
import com.f1j.util.SharedIndexObjEx;
import com.f1j.util.StringComparator;
import com.f1j.util.ValueFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

public class CacheImpl extends SharedIndexObjEx implements AbstractFieldContainer, ConsolidationConsumer, 
EventSource {
	public static Logger s_logger;
	public static Logger getLogger() {
		return s_logger == null ? (s_logger = new Logger()) : s_logger;
	}

	final  static short            eSourceList                = 0;                      // use field refs in frmla to points to caches
	final  static short            eSourceMSExternal          = 1;					    // means we can refresh by ms external query
	final  static short            eSourceMultiConsolidation  = 2;					    // not yet supported
	final  static short            eSourceF1External          = 3;					    // means refresh by f1 driver

	// native OOL format version number
	final static int VERSION = 3;

	/**
	 * Entry i of this list is the field fed by source column i during a refresh. start() fills it
	 * and done() clears it.
	 */
	private final CacheField.Array m_refreshFields = new CacheField.Array();
	
	// general flags 
	private boolean                m_needsGC;
	
	// Controls
	private boolean                m_wantSaveData;						// true means save data with book
	private boolean                m_needsRefreshed;						// true means refresh on open book
	private boolean                m_refreshOnLoad; 						// true means emit refresh on loading book
	private boolean                m_wantOptimizedCache; 				// true means optimize the cache
	private boolean                m_wantBackgroundQuery;				// true means do in background
	private boolean                m_canRefresh;                        // true for normal refreshable caches, false for misc stuff like virtual caches
	
	// Dynamic Listeners 
	private final ListenerList			m_listeners				= new ListenerList();	

	// this cache has bad data. Probably due to file being corrupted in not understood way. 
	private boolean                m_isInvalid;
	
	// Fields (order matters)
	private final CacheField.Array m_fields = new CacheField.Array();

	// NOTE: fields for our filter rules must be added after the fields that were read from xml file
	// Fields are added to cache and other objects lists has to be updated

	// Formulas for this cache
	private final RulesEngine m_itemFormulas = new RulesEngine();

	/**
	 * These are the formulas of the calculated fields. Positions here are independent of positions
	 * in m_fields.
	 */
	private final Formula.Array m_fieldFormulas = new Formula.Array();


	// ============== from CacheIO & SQL(FieldIO) :
	// bulk of information about we get from XMl file
	private short m_dataSourceType;
	
	private int m_numRecords;
	private int m_numRecordsPerDBBlock;
	/**
	 * The number of fields filled from the data source. These are always the leading positions in
	 * m_fields.
	 */
	private int m_numBaseFields;
	private CharBuffer m_nameOfLastUser;
	private double m_lastRefreshDate;
	private int m_createdVersion = VERSION, m_refreshedVersion = VERSION, m_minRefreshableVersion = VERSION;

	private F1DataSource m_f1DataSource;	
	private DateTime m_workDateTime;
	
	private final BookImpl m_book;
	private ConsolidationProducer m_producer;
	private StringComparator m_strComparator;
	
	CacheImpl(final CacheImpl src, final CopyInfo infoObj) {
		super(src, infoObj);
		m_book = Helpers.getDstCopy(src.m_book, infoObj);
	}
	
	public CacheImpl( final BookImpl book) {
		m_book = book; // back ref
		m_wantSaveData = true;
		m_needsRefreshed = false;
		m_refreshOnLoad = false;
		m_wantOptimizedCache = false;
		m_wantBackgroundQuery = false;
		m_canRefresh = true;
	}
	
	/**
	 * Constructor for the CacheImpl object
	 *
	 * @param book
	 * @param producer
	 */
	public CacheImpl( final BookImpl book,  final CalcConsolidationRange producer) {
		this(book);
		m_dataSourceType = eSourceList;
		m_producer = producer;
	}
	
	@Override
	public Mutable newInstanceEx( final CopyInfo infoObj) {
		return new CacheImpl( this, infoObj);
	}
	
	@Override
	protected void copyEx( final Const src, final CopyInfo infoObj, final CopyStrategy strategy) {
		final CacheImpl from = (CacheImpl) src;
		// The book is borrowed, not copied, so the copy stays attached to the mapped destination
		// book.
		strategy.borrowedFinal().copy(from.m_book, m_book, infoObj);
		final CopyStrategy.CopyMethod copy = strategy.full();
		
		copy.copy(from.m_listeners, m_listeners, infoObj);	
		m_wantSaveData = copy.assign(from.m_wantSaveData, m_wantSaveData, infoObj);
		m_needsRefreshed = copy.assign(from.m_needsRefreshed, m_needsRefreshed, infoObj);
		m_refreshOnLoad = copy.assign(from.m_refreshOnLoad, m_refreshOnLoad, infoObj);
		m_wantOptimizedCache = copy.assign(from.m_wantOptimizedCache, m_wantOptimizedCache, infoObj);
		m_wantBackgroundQuery = copy.assign(from.m_wantBackgroundQuery, m_wantBackgroundQuery, infoObj);
		m_canRefresh = copy.assign(from.m_canRefresh, m_canRefresh, infoObj);
		m_isInvalid = copy.assign(from.m_isInvalid, m_isInvalid, infoObj);
		m_dataSourceType = copy.assign(from.m_dataSourceType, m_dataSourceType, infoObj);
		m_numRecords = copy.assign(from.m_numRecords, m_numRecords, infoObj);
		m_numRecordsPerDBBlock = copy.assign(from.m_numRecordsPerDBBlock, m_numRecordsPerDBBlock, infoObj);
		m_numBaseFields = copy.assign(from.m_numBaseFields, m_numBaseFields, infoObj);
		// The last-user buffer is duplicated so the copy does not share a mutable buffer with the
		// source.
		m_nameOfLastUser = from.m_nameOfLastUser == null ? null : new CharBuffer(from.m_nameOfLastUser);
		m_lastRefreshDate = copy.assign(from.m_lastRefreshDate, m_lastRefreshDate, infoObj);
		m_createdVersion = copy.assign(from.m_createdVersion, m_createdVersion, infoObj);
		m_refreshedVersion = copy.assign(from.m_refreshedVersion, m_refreshedVersion, infoObj);
		m_minRefreshableVersion = copy.assign(from.m_minRefreshableVersion, m_minRefreshableVersion, infoObj);
		
		copy.copy(from.m_fieldFormulas, m_fieldFormulas, infoObj);
		copy.copy(from.m_fields, m_fields, infoObj);
		copy.copy(from.m_itemFormulas, m_itemFormulas, infoObj);
		m_f1DataSource = copy.clone(from.m_f1DataSource, m_f1DataSource, infoObj);
		super.copyEx(src, infoObj, strategy);
		// The producer is cloned with the borrowed strategy, after the base class has copied its
		// own state.
		m_producer = strategy.borrowed().clone(from.m_producer, m_producer, infoObj);
	}
	
	@Override
	public int compare( final Const src, final CopyInfo infoObj) {
		// This works as an equality test, not an ordering. It returns 0 only when every scalar
		// setting, the fields and the producer match, and 1 otherwise. For list sources, the two
		// producers must be copies of the same range.
		int retVal = 1;
		
		final CacheImpl from = (CacheImpl) src;
		if (   m_lastRefreshDate == from.m_lastRefreshDate
			&& m_numRecords == from.m_numRecords
			&& m_isInvalid == from.m_isInvalid
			&& m_numRecordsPerDBBlock == from.m_numRecordsPerDBBlock
			&& m_numBaseFields == from.m_numBaseFields
			&& m_dataSourceType == from.m_dataSourceType
			&& (m_nameOfLastUser == null 
				? from.m_nameOfLastUser == null
				: m_nameOfLastUser.compare(getGroup(), from.m_nameOfLastUser, true) == 0)
			&& m_wantSaveData == from.m_wantSaveData
			&& m_needsRefreshed == from.m_needsRefreshed
			&& m_refreshOnLoad == from.m_refreshOnLoad
			&& m_wantOptimizedCache == from.m_wantOptimizedCache
			&& m_wantBackgroundQuery == from.m_wantBackgroundQuery
			&& m_canRefresh == from.m_canRefresh
			&& m_createdVersion == from.m_createdVersion
			&& m_refreshedVersion == from.m_refreshedVersion
			&& m_minRefreshableVersion == from.m_minRefreshableVersion
			&& m_fields.equals(from.m_fields)) {	
			
			assert m_producer != null && from.m_producer != null;
			
			switch (m_dataSourceType) {
			case eSourceList:
				final CalcConsolidationRange r1 = (CalcConsolidationRange) m_producer;
				if (r1.isCopyOfSame((CalcConsolidationRange) from.m_producer)) {
					retVal = 0;
				}
				break;
				
			case eSourceF1External:
				retVal = ((F1DataSource) m_producer).compare((F1DataSource) from.m_producer, infoObj);
				break;
				
			default:
				// Only list and F1 external sources are compared. Any other type leaves the result
				// at 1.
				assert dumpStack();
				break;
			}
		}
		return retVal;
	}
	
	void die() {
		// The producer is unregistered only once, and the F1 source reference is dropped with it.
		// All listeners must already have detached before the cache dies.
		if (m_producer != null) {
			m_producer.unregister();
			m_producer = null;
			m_f1DataSource = null;
		}
		assert m_listeners.size() == 0;
	}
	
	boolean hasListeners() {
		return m_listeners.size() > 0;
	}
	
	/**
	 * Only list and F1 external sources have an API type. The other source types return null.
	 */
	DataSourceInfo.EType getSourceTypeForAPI() {
		DataSourceInfo.EType r = null;
		
		switch (m_dataSourceType) {
		case eSourceList:
			r = DataSourceInfo.EType.eList;
			break;
			
		case eSourceF1External:
			r = DataSourceInfo.EType.eF1ExternalData;
			break;
			
		default:
			assert dumpStack();
			break;
		}
		return r;
	}
	
	final boolean isValidCache() {
		return !m_isInvalid;
	}
	
	final boolean wasInvalidCache() {
		return m_isInvalid;
	}
	
	// ===== Gets from XML file
	final boolean isDataSavedWithLayout() {
		return m_wantSaveData;
	}
	
	final boolean needsRefreshed() {
		return m_needsRefreshed;
	}
	
	final boolean refreshOnLoad() {
		return m_refreshOnLoad;
	}
	
	final boolean needToOptimize() {
		return m_wantOptimizedCache;
	}
	
	final boolean queryInBackground() {
		return m_wantBackgroundQuery;
	}
	
	final boolean refreshEnabled() {
		return m_canRefresh;
	}
	
	// ============== SETTERS
	
	final void checkGC() {
		if (m_needsGC) {
			gc();
		}
	}
	
	/**
	 * Gets the itemRulesEngine attribute of the CacheImpl object
	 *
	 * @return
	 */
	final RulesEngine getItemRulesEngine() {
		return m_itemFormulas;
	}
	
	/**
	 * Sets the isDataSavedWithLayout attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setIsDataSavedWithLayout( final boolean v) {
		m_wantSaveData = v;
	}
	
	/**
	 * Sets the needsRefreshed attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setNeedsRefreshed( final boolean v) {
		m_needsRefreshed = v;
	}
	
	/**
	 * Sets the refreshOnLoad attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setRefreshOnLoad( final boolean v) {
		m_refreshOnLoad = v;
	}
	
	/**
	 * Sets the wantOptimizedCache attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setWantOptimizedCache( final boolean v) {
		m_wantOptimizedCache = v;
	}
	
	/**
	 * Sets the wantBackgroundQuery attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setWantBackgroundQuery( final boolean v) {
		m_wantBackgroundQuery = v;
	}
	
	/**
	 * Sets the canRefresh attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setCanRefresh( final boolean v) {
		m_canRefresh = v;
	}
	
	final void setNeedsGC() {
		m_needsGC = true;
	}
	
	private void gc() {
		m_itemFormulas.gc(); 
		m_needsGC = false;
	}
	
	/**
	 * Sets the numRecords attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setNumRecords( final int v) {
		m_numRecords = v;
	}
	
	/**
	 * Sets the recordsPerDBBlock attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setRecordsPerDBBlock( final int v) {
		m_numRecordsPerDBBlock = v;
	}
	
	/**
	 * Sets the numBaseFields attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setNumBaseFields( final int v) {
		m_numBaseFields = v;
	}
	
	/**
	 * Sets the lastUser attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setLastUser( final CharBuffer v) {
		m_nameOfLastUser = v;
	}
	
	/**
	 * Sets the date attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setDate( final double v) {
		m_lastRefreshDate = v;
	}
	
	/**
	 * Sets the createdVersion attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setCreatedVersion( final int v) {
		m_createdVersion = v;
	}
	
	/**
	 * Sets the refreshedVersion attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setRefreshedVersion( final int v) {
		m_refreshedVersion = v;
	}
	
	/**
	 * Sets the minRefreshableVersion attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setMinRefreshableVersion( final int v) {
		m_minRefreshableVersion = v;
	}
	
	/**
	 * Sets the dataSourceType attribute of the CacheImpl object
	 *
	 * @param v
	 */
	final void setDataSourceType( final short v) {
		m_dataSourceType = v;
	}
	
	void setFieldsSize( final int size) {
		m_fields.preAllocate(size);
	}
	
	// ============== GETTERS 
	
	/**
	 * Gets the producer attribute of the CacheImpl object
	 *
	 * @return
	 */
	ConsolidationProducer getProducer() {
		return m_producer;
	}
	
	/**
	 * Sets the producer attribute of the CacheImpl object
	 *
	 * @param producer
	 */
	void setProducer( final ConsolidationProducer producer) {
		// m_f1DataSource is set only for F1 producers. It is cleared first so it never points to a
		// producer that has been replaced. An F1 source is told which cache consumes it. Any other
		// producer leaves the source type unchanged.
		m_producer = producer;
		m_f1DataSource = null;
		
		if (producer instanceof CalcConsolidationRange) {
			setDataSourceType(eSourceList);
		} else if (producer instanceof F1DataSource) {
			m_f1DataSource = (F1DataSource) producer;
			setDataSourceType(eSourceF1External);
			((F1DataSource)producer).setConsumer(this);
		} else {
			assert dumpStack();
		}
	}
	
	/**
	 * Gets the book attribute of the CacheImpl object
	 *
	 * @return
	 */
	final BookImpl getBook() {
		return m_book;
	}
	
	/**
	 * Gets the calcEngine attribute of the Cache object
	 *
	 * @return
	 */
	final CalcEngine getCalcEngine() {
		return getBook().getCalcEngine();
	}
	
	/**
	 * Gets the group attribute of the Cache object
	 *
	 * @return
	 */
	final Group getGroup() {
		return getBook().getGroup();
	}
	
	/**
	 * Gets the numRecords attribute of the CacheImpl object
	 *
	 * @return
	 */
	int getNumRecords() {
		return m_numRecords;
	}
	
	/**
	 * Field 0 must exist. Records count as present only when its record count equals the cache's
	 * record count.
	 */
	boolean hasRecords() {
		final CacheField f = getField(0);
		return f.getNumRecords() == getNumRecords(); 
	}
	
	
	/**
	 * Gets the fieldCount attribute of the CacheImpl object
	 *
	 * @return
	 */
	int getFieldCount() {
		return this.m_fields.getSize();
	}
	
	/**
	 * Gets the numBaseFields attribute of the CacheImpl object
	 *
	 * @return
	 */
	int getNumBaseFields() {
		return m_numBaseFields;
	}
	
	/**
	 * Marks the cache as in use, so it is kept when unused caches are dropped.
	 */
	void setUsed() {
		setUsedIndexFlag();
	}

	/**
	 * Gets the formulaItemCount attribute of the CacheImpl object
	 *
	 * @return
	 */
	int getItemFormulaCount() {
		return m_itemFormulas.getCount();
	}
	
	Rule getItemRule(final int i) {
		return m_itemFormulas.getRule(i);
	}
	
	/**
	 * Adds an item formula rule to the CacheImpl object
	 *
	 * @param v
	 */
	void addItemFormula( final Rule v) {
		m_itemFormulas.add(v);
	}
	
	/**
	 * Gets the fieldFormulaCount attribute of the CacheImpl object
	 *
	 * @return
	 */
	int getFieldFormulaCount() {
		return this.m_fieldFormulas.getSize();
	}
	
	/**
	 * Gets the fieldFormula attribute of the CacheImpl object
	 *
	 * @param v
	 * @return
	 */
	Formula.Field getFieldFormula( final int v) {
		return (Formula.Field) m_fieldFormulas.get(v);
	}
	
	/**
	 * Appends the formula if the index is the formula count, otherwise makes the
	 * calculated field of the formula at that index use the given formula.
	 *
	 * @param f
	 * @param cacheField
	 */
	void setFieldFormula(  Formula.Field f, final int cacheField) {
		if (cacheField == getFieldFormulaCount()) {
			m_fieldFormulas.add(f);
		} else {
			// Here cacheField indexes the field formulas. The existing list entry at that index is
			// left in place. Only the field and the new formula are linked to each other.
			final CacheField cf = ((Formula.Field) m_fieldFormulas.get(cacheField)).getField();
			f.setField(cf);
			((CalcField) cf).setFormula(f);
		}
	}
	
	/**
	 * Gets the sourceType attribute of the CacheImpl object
	 *
	 * @return
	 */
	short getDataSourceType() {
		return m_dataSourceType;
	}
	
	/**
	 * Gets the date attribute of the CacheImpl object
	 *
	 * @return
	 */
	double getLastRefreshDate() {
		return m_lastRefreshDate;
	}
	
	/**
	 * Gets the createdVersion attribute of the CacheImpl object
	 *
	 * @return
	 */
	int getCreatedVersion() {
		return m_createdVersion;
	}
	
	/**
	 * Gets the refreshedVersion attribute of the CacheImpl object
	 *
	 * @return
	 */
	int getRefreshedVersion() {
		return m_refreshedVersion;
	}
	
	/**
	 * Gets the minRefreshableVersion attribute of the CacheImpl object
	 *
	 * @return
	 */
	int getMinRefreshableVersion() {
		return m_minRefreshableVersion;
	}
	
	/**
	 * Gets the lastUser attribute of the CacheImpl object
	 *
	 * @return
	 */
	String getNameOfLastUser() {
		// When no name was stored, the current JVM user's name is stored and returned.
		if (m_nameOfLastUser == null) {
			m_nameOfLastUser = new CharBuffer();
			m_nameOfLastUser.init(System.getProperty("user.name"));
		}
		return m_nameOfLastUser.toString();
	}
	
	/**
	 * Gets the strComparator attribute of the CacheImpl object
	 *
	 * @return
	 */
	final StringComparator getStrComparator() {
		// The comparator is built once from the group's locale and then reused.
		if (m_strComparator == null) {
			m_strComparator = Locale.getStringComparator(getGroup());
		}
		return m_strComparator;
	}
	
	/**
	 * Gets the field attribute of the Cache object
	 *
	 * @param cacheField
	 * @return
	 */
	CacheField getField( final int cacheField) {
		CacheField result = (CacheField) m_fields.getObject(cacheField);
		return result;
	}
	
	/**
	 * Creates a new CacheField
	 *
	 * @param name
	 * @param isCalc
	 * @return
	 */
	CacheField makeField( final CharBuffer name, final boolean isCalc) {
		// New fields are appended at the end, and the indexes are reset to identity so index and
		// position agree.
		final CacheField newField = isCalc ? new CalcField(this) : new CacheField(this);
		newField.setName(name);
		m_fields.add(newField);
		m_fields.setNewIndexToIdentity();
		return newField;
	}
	
	/**
	 * Creates a new CacheField with null name
	 *
	 * @param isCalc
	 * @return
	 */
	CacheField makeField( final boolean isCalc) {
		return makeField(null,isCalc);
	}
	
	void removeField(final CacheField field) {
		m_fields.remove(field);
		m_fields.setNewIndexToIdentity();
	}
	
	// Listeners 
	@Override
	public MediatedListenerList getListenerList() {
		return m_listeners;
	}
	
	void updateListener( final Listener l) throws F1Exception {
		m_cacheChangedEvent.notify(l);
	}
	
	//====== read methods
	void updateLabelsAfterRead() {
		for(int i = 0; i < m_fields.getSize(); i++) {
			m_fields.get(i).updateLabelsAfterRead();
		}
	}

	/**
	 * Field relationships are fixed before formulas are finished, because formulas resolve against
	 * fields. Item rules run last, each rule's formula item in reverse order.
	 */
	void finishRead() {
		for(int i = 0; i < m_fields.getSize(); i++) {
			m_fields.get(i).fixupRelationships(true);
		}
		for(int i = 0; i < getFieldFormulaCount(); i++) {
			getFieldFormula(i).finishRead();
		}
		m_itemFormulas.finishRead();
		
		int i = getItemFormulaCount();
		while (i-- > 0) {
			m_itemFormulas.getRule(i).getFormulaItem().finishRead(this);
		}
	}
	
	void resetIndexes() {
		m_fields.setNewIndexToIdentity();
		
		// The cache's field order is reset first, then each field's own indexes.
		for (int fieldIndex = getFieldCount(); --fieldIndex >= 0;) {
			m_fields.get(fieldIndex).resetIndexes();
		}
	}
	
	//====== Writes methods
	public void visitAllFormulas() throws InterruptedException {
		// for consolidations
		if ((m_producer != null) && (getDataSourceType() == eSourceList)) {
			((CalcConsolidationRange) m_producer).setUsed();
		}
		
		// for formula items
		for (int index = 0; index < m_itemFormulas.getCount(); index++) {
			final Formula.Item item = m_itemFormulas.getRule(index).getFormulaItem();
			if (item != null ) {
				if (item.getFormula() != null) {
					item.getFormula().setUsed();
				}
			}
		}

		m_fieldFormulas.setUsed();
	}
	
	// === r/w ConsolidationConsumer interface
	void refresh() throws F1Exception {
		// A producer must be set. After a successful refresh, the date is stamped as an Excel
		// serial time and the refreshed version becomes VERSION.
		assert m_producer != null;

		m_producer.refresh(this);
		m_lastRefreshDate = DateTime.getCurrentExcelTime();
		m_refreshedVersion = VERSION;
		// the next read names the current user as the one who refreshed
		m_nameOfLastUser = null;
	}
	
	// =========================================================================
	// Builders
	// start() works here like a factory method and prepares for addData.
	
	public void start( final CharBuffer fieldNames[], final ValueFormat valueFormats[]) {
		m_isInvalid = false;
		
		final Group g = getGroup();
		
		// Mark all fields as unused; they are set to used again as they are processed.
		// At end of processing we delete all fields still marked as unused.
		m_fields.setNewIndexToUnused();

		m_refreshFields.clear();

		// The intention here is to remove fields that are not used, recycling fields that are found. 
		// Any fields that are left still marked as "unused" at the end should be deleted.
		// If we allocate brand new fields, it's immediately clear that they are used.
		
		// Typically, we could be adding a set of fields in the same order as currently exist.  However, there is
		// no guarantee that they will or will not be - so we identify the first matching name starting at i
		for (int i = 0; i < fieldNames.length; i++) {
			CharBuffer candidate = fieldNames[i];
			boolean attemptAgain = true;
			int attempt = 0;
			CacheField pivotField = null;
			
			while (attemptAgain) {
				attemptAgain = false;
				// Retries append the attempt number to the original name. If "Sales" is refused,
				// the candidates are "Sales2", then "Sales3", and so on. The loop ends only when a
				// name is matched or accepted.
				if (attempt++ > 0) {
					candidate = new CharBuffer(fieldNames[i]);
					candidate.append(attempt);
				}
				
				// This searches only after i - 1. Positions 0..i-1 already hold the fields chosen
				// for earlier names, so they are never taken a second time.
				final int k = m_fields.findAfter(candidate, i - 1);
				pivotField = (k < 0) ? null : m_fields.get(k);
				
				// Only plain or base-grouped, non-calculated fields are reused as source columns.
				// Any other field with a matching name falls through and forces a new name.
				if ((pivotField != null) && (!pivotField.isGrouped() || pivotField.getFieldGroup().isBase())
					&& !pivotField.isCalculatedField()) {
						// we found a match for i - swap position
						if (i != k) {
							m_fields.delete(k, 1);
							m_fields.insert(pivotField, i);
						}
						pivotField.setUsedIndexFlag();
						pivotField.setForRefresh();
				} else {
					int ii = 0;
					// A name already taken by an earlier position in this pass cannot be used
					// again. Listeners may also veto it through checkNewFieldName.
					for (; ii < i; ++ii) {
						if (candidate.compare(g, getField(ii).getName(), true) == 0) {
							break;
						}
					}
					if ((ii >= i) && checkNewFieldName(candidate)) {
						// not yet found, build new field
						pivotField = new CacheField(this);
						pivotField.setName(candidate);
						m_fields.add(pivotField);
						// The new field is appended at the end. It is moved to position i
						// unless it already sits there.
						pivotField.setUninitializedIndexFlag();
						
						// insert new field with compaction at boundry
						if (m_fields.getSize() - 1 != i) {
							m_fields.delete(m_fields.getSize() - 1, 1);
							m_fields.insert(pivotField, i);
						}
					} else {
						// name is taken, retry with a numbered name
						pivotField = null;
						attemptAgain = true;
					}
				}
			} 
			
			// pivotField is always non-null here, because the loop above exits only with a field.
			// Entry i of m_refreshFields serves column i of the source in the put methods.
			m_refreshFields.add(pivotField);
			pivotField.setItemsToUnused();
			pivotField.clearRecords();
			// When valueFormats is given, it must have at least as many entries as fieldNames.
			if (valueFormats != null) {
				pivotField.setValueFormat(valueFormats[i]);
			}
		}

		// make sure we don't drop any calculated fields if none are on the report
		for (int i = 0; i < m_fields.getSize(); i++) {
			CacheField field = getField(i);
			if (field.isCalculatedField()) {
				field.setUsed();
			}
		}

		// now delete any remaining unused fields
		int origSize = m_fields.getSize();
		// compact(0) deletes every field still marked unused. If any were dropped, the item rules
		// are garbage-collected on the next checkGC or done().
		m_fields.compact(0);
		if (m_fields.getSize() != origSize) {
			setNeedsGC();
		}

		m_fields.setNewIndexToIdentity();
		// The base-field count is the number of source columns. Base fields are always the leading
		// positions, which adjustCalcItemsAndCompact in done() relies on.
		setNumBaseFields(fieldNames.length);
		
		// The record count restarts at zero. startRow() adds one per row the producer delivers.
		m_numRecords = 0;
	}
	
	@Override
	public void start(final int dataFields)
	{
		assert dumpStack();
		throw new UnsupportedOperationException();
	}

	@Override
	public void startRow( final CharBuffer rowLabel ) {
		assert dumpStack();
	}

	@Override
	public void startRow() {
		// successfully done with 'previous' row, time to start next one
		++m_numRecords;
	}

	public void done(final boolean keepEntries)
	{
		// The order of these steps matters. Missing items are adjusted before entries are reset.
		// Fields that no pivot range uses lose missing items before the auxiliary lists are
		// rebuilt. Indexes are reset before listeners are told the cache changed. Any F1Exception
		// skips the remaining steps, including clearing m_refreshFields, and is reported only when
		// assertions are enabled.
		try {
			// all the records in each field should have a valid value for recNumItem
			// update item index values & remove field entries

			int numFields = this.m_fields.getSize();
			for (int i = 0; i < numFields; i++) {
				CacheField field = this.m_fields.get(i);
				// only fix unique field or label
				if (keepEntries || field.isLabelFieldGroup())
				{
					field.adjustMissingItems();
				}
			}
			
			// reset field entries
			for (int i = numFields; --i >= 0;) {
				this.m_fields.get(i).resetEntries();
			}

			// remove records that reference deleted items
			compactMissingItemsFromUnusedFields();

			
			// scan again and produce aux lists (in case field ordering changed)
			numFields = this.m_fields.getSize();
			for (int i = 0; i < numFields; i++) {
				this.m_fields.get(i).resetEntries2();
			}
			for (int i = 0; i < numFields; i++) {
				this.m_fields.get(i).resetEntries3();
			}

			// update calc items index values & compact
			for (int i = 0; i < getNumBaseFields(); i++) {
				m_fields.get(i).adjustCalcItemsAndCompact();
			}

			for (int i = 0; i < numFields; i++) {
				this.m_fields.get(i).resetIndexes();
			}
			
			// Item rules are collected before listeners run, so onCacheChanged sees the cache
			// after collection.
			gc();
			
			m_listeners.notifyAll(m_cacheChangedEvent);

			// compact items of used fields and reset hash tables
			for (int i = numFields;  --i >= 0;) {
				CacheField field = this.m_fields.get(i);
				// Only fields reused by start() carry the used flag and so can hold stale items.
				// New fields were marked uninitialized instead.
				if (field.isUsedIndexFlag()) {
					field.compactItems();
				}
				field.resetHashTables();
			}
			
			m_refreshFields.clear();
		} catch (final F1Exception e) {
			assert logExceptionAndAssert(e);
		}
	}

	private void resetFieldUsageState() {
		final int fieldCount = m_fields.getSize();
		
		for (int i = 0; i < fieldCount; ++i) {
			final CacheField field = m_fields.get(i);
			field.setIsUsedInPivotRange(false);
			field.setHasReferencedItems(false);
		}
	}

	private void findUsedFields() throws F1Exception {
		// Usage flags are cleared first. The listeners' onFindUsedFields handlers then set them
		// again for fields that pivot ranges still reference.
		resetFieldUsageState();
		
		m_listeners.notifyAll(m_findUsedFieldsEvent);		
	}
	
	private void compactMissingItemsFromUnusedFields() throws F1Exception {
		findUsedFields();
		
		final int fieldCount = m_fields.getSize();
		
		for (int i = 0; i < fieldCount; ++i) {
			CacheField field = m_fields.get(i);
			// Fields no pivot range uses can lose missing items outright. Used fields keep theirs.
			if (!field.isUsedInPivotRange()) {
				field.compactMissingItems();
			}
		}
	}
	
	// === w CacheItemEnumerator interface

	@Override
	public void putBoolean( final int cacheField, final boolean value ) {
		assert cacheField >= 0 && cacheField < m_fields.getSize();
		// cacheField is the column position in the fieldNames passed to start(), not a position in
		// m_fields. Those fields are held in m_refreshFields until done() clears it.
		final CacheField field = this.m_refreshFields.get(cacheField);
		field.factory( value, true );
	}

	@Override
	public void putDateTime( final int cacheField, final double value ) {

		assert cacheField >= 0 && cacheField < m_fields.getSize();
		final CacheField field = this.m_refreshFields.get(cacheField);
		// One DateTime is reused for every date value instead of being allocated per cell. The
		// serial number is converted using the book's locale info.
		if (m_workDateTime == null) {
			m_workDateTime = new DateTime();
		}
		m_workDateTime.numberToDateTime(m_book.getGroup().getBasicLocaleInfo(), value, 3);

		field.factory( m_workDateTime.m_nYear, m_workDateTime.m_nMonth, m_workDateTime.m_nDay,
				m_workDateTime.m_nHour, m_workDateTime.m_nMinute, m_workDateTime.m_nSecond, true);
	}

	@Override
	public void putDateTime( final int cacheField, final Date date) {

		assert cacheField >= 0 && cacheField < m_fields.getSize();
		final CacheField field = this.m_refreshFields.get(cacheField);

		// java.util.Date counts years from 1900 and months from 0, so January (month 0) is passed
		// as 1.
		field.factory(
				date.getYear() + 1900,
				date.getMonth() + 1,
				date.getDate(),
				date.getHours(),
				date.getMinutes(),
				date.getSeconds(),
				true);
	}

	@Override
	public void putDouble( final int cacheField, final double value ) {

		assert cacheField >= 0 && cacheField < m_fields.getSize();
		final CacheField field = this.m_refreshFields.get(cacheField);
		field.factory( value, true );
	}

	@Override
	public void putError( final int cacheField, final int /*EExcelErrorCode*/ value ) {

		assert cacheField >= 0 && cacheField < m_fields.getSize();
		final CacheField field = this.m_refreshFields.get(cacheField);
		field.factory( value, false, true);
	}

	@Override
	public void putText( final int cacheField, CharBuffer value ) {

		assert cacheField >= 0 && cacheField < m_fields.getSize();
		
		// Longer text keeps only characters 0..254. A 300-character value loses its last 45
		// characters.
		if ( value.length() > 255 ) {
			// truncate according to Excel specification
			value = new CharBuffer(value, 0, 255 );
		}

		final CacheField field = this.m_refreshFields.get(cacheField);

		field.factory(  value, true );
	}

	@Override
	public void putEmpty( final int cacheField ) {
		assert cacheField >= 0 && cacheField < m_fields.getSize();
		final CacheField field = this.m_refreshFields.get(cacheField);
		field.factory(true);
	}

	@Override
	public boolean wantsRowLabels() {
		return false;
	}

	@Override
	public boolean wantsColLabels() {
		return true;
	}

	@Override
	public boolean requiresLabels() {
		return true;
	}

	@Override
	public boolean wantsValueFormats() {
		return true;
	}
	
	// ================================================================
	// PivotCache API support
	// This section is intended to support development of API methods
	// usefull in various aspects of cache handling.
	// ================================================================
	void resetFieldIndexes() {
		m_fields.setNewIndexToIdentity();
	}
	
	void compactFields() {
		m_fields.compact(0);
	}
	
	void cacheChanged() throws F1Exception {
		m_listeners.notifyAll(m_cacheChangedEvent);		
	}

	void preparingToGroupField(final CacheField f) throws F1Exception {
		// One event object per cache is reused. The field is set only for the notification and
		// cleared afterwards.
		m_cachePrepareToGroupFieldEvent.setField(f);
		m_listeners.notifyAll(m_cachePrepareToGroupFieldEvent);
		m_cachePrepareToGroupFieldEvent.setField(null);
	}

	void finishGroupField(final CacheField f) throws F1Exception {
		m_cacheFinishGroupFieldEvent.setField(f);
		m_listeners.notifyAll(m_cacheFinishGroupFieldEvent);
		m_cacheFinishGroupFieldEvent.setField(null);
	}

	void finishUngroupField(final CacheField f) throws F1Exception {
		m_cacheFinishUngroupFieldEvent.setField(f);
		m_listeners.notifyAll(m_cacheFinishUngroupFieldEvent);
		m_cacheFinishUngroupFieldEvent.setField(null);
	}

	boolean checkNewFieldName(CharBuffer name) {
		// A listener refuses a name by throwing. Any F1Exception counts as a refusal. The name is
		// cleared in finally so the shared event does not keep it.
		m_checkFieldNameEvent.setName(name);
		try {
			m_listeners.notifyAll(m_checkFieldNameEvent);
		} catch (final F1Exception e) {
			return false;
		} finally {
			m_checkFieldNameEvent.setName(null);
		}
		return true;
	}
	
	CharBuffer getNewFieldName(CharBuffer base) {
		final int originFieldCount = getFieldCount();
		CharBuffer name = new CharBuffer();

		// Suffixes start at 2. If "Field2" exists, the result is "Field3". The loop always ends,
		// because there are only finitely many field names to collide with. Fields without a name
		// are skipped.
		for (int i = 2;;) {
			name.init(base);
			name.append(i);

			int k = 0;
			for (; k < originFieldCount; ++k) {
				final CharBuffer existingName = getField(k).getName();
				if (existingName != null
						&& getStrComparator().compare(name.getChars(), name.length(), existingName.getChars(),
								existingName.length(), true) == 0) {
					++i;
					break;
				}
			}

			if (k == originFieldCount) {
				break;
			}
		}
		
		return name;
	}

	void moveFormulaItem(final int oldIndex, final int newIndex) throws F1Exception {
		assert (newIndex >= 0) && (newIndex < m_itemFormulas.getCount());
		assert (oldIndex >= 0) && (oldIndex < m_itemFormulas.getCount());
		
		// Move the formula
		m_itemFormulas.move(newIndex, oldIndex);
		cacheChanged();
	}
	
	/**
	 * Delete a calculated item.
	 * <p>
	 * Notify all listeners of the deletion and destroy the calculated item.  
	 * </p>
	 * @param index - the index of the calculated item to be deleted
	 * @param usageTracker - the NameSource object which tracks usage counts for references (PTNames) 
	 */
	void deleteFormulaItem(final int index, final NameSource usageTracker) throws F1Exception {
		// Release the item - this will require compaction.  Then release PTNames, compact and reset indexes.
		final Rule formula = m_itemFormulas.getRule(index);
		m_itemFormulas.remove(formula);
		// Deletion works by mark and sweep. All items of base fields are marked unused, every
		// remaining rule marks its items used, and eliminateUnused removes the rest. Items that
		// only the deleted rule referenced disappear, and usageTracker updates their PTName usage
		// counts.
		m_fields.setNewIndexToUnused();
		for (int i = 0; i < m_numBaseFields; ++i) {
			final CacheField field = getField(i);
			field.setItemsToUnused();
		}

		final int formulaItemCount = getItemFormulaCount();
		for (int i = 0; i < formulaItemCount; ++i) {
			final Rule r = getItemRule(i);
			r.setItemsUsed();
		}

		for (int i = 0; i < m_numBaseFields; ++i) {
			final CacheField field = getField(i);
			field.eliminateUnused(usageTracker);
		}
		
		// setNewIndexToUnused above changed the field indexes, so they are restored to identity
		// here.
		resetIndexes();
		
		// Notify listeners of the change to our cache
		cacheChanged();
	}
	
	/**
	 * Add a new calculated field.
	 * <p>
	 * Create a new {@link CalcField} if fieldName is new, otherwise modify the formula for the existing CalcField.
	 * </p>
	 * @param fieldName - the name of this new field 
	 * @param formulaText the text of the formula associated with this field
	 * @param usageTracker - the NameSource object which tracks usage counts for references (PTNames)
	 * @param locale - the locale from which the formula text was derived
	 * @throws DataConflictException if the new formula references itself (directly or indirectly)
	 * @throws DuplicateNameException if the new name duplicates an existing field that is not a calculated field
	 * @throws F1Exception if the formula is not valid
	 */
	void putCalculatedField(final CharBuffer fieldName, final CharBuffer formulaText, final NameSource usageTracker, final BasicLocaleInfo locale) 
											throws DataConflictException, DuplicateNameException, F1Exception {
		final CacheField existingCacheField = findFieldNamed(fieldName);
		CalcField calcField = null;
		if (existingCacheField != null) {
			if (existingCacheField.isCalculatedField()) {
				calcField = (CalcField) existingCacheField;
			} else {
				throw new DuplicateNameException(DuplicateNameException.eCalcName);
			}
		}

		CharBuffer fText;
		// A leading '=' is dropped before parsing, so "=Sales*2" and "Sales*2" parse the same way.
		if (formulaText.charAt(0) == '=') {
			fText = formulaText.substring(1);
		} else {
			fText = formulaText;
		}
		// The tracker is reset and reconfigured on every call, because the parse records the
		// referenced names into it. Those names become the PTNames of the new formula.
		usageTracker.clear();
		usageTracker.setIsDoingFields(true);	//this ensures referenced static fields are valid
		usageTracker.setConsiderSummary(false);
		usageTracker.setProcessNumberAsName(false);
		final CalcFormula frm = getCalcEngine().parse(fText, getBook(), usageTracker, null, locale);
		final Formula.Field newField = new Formula.Field(null, frm, usageTracker.getCopyNames());
		
		if (calcField != null) {
			// Verify that the new field doesn't refer--directly or indirectly--to itself
			// Iterative search for cycles in the dependency graph
			final int[] fieldStack = new int[getFieldFormulaCount() + 1];
			final int[] siblingStack = new int[getFieldFormulaCount() + 1];
			int stackPointer = 0;
			fieldStack[0] = calcField.getLegacyNewIndex();
			siblingStack[0] = 0;			//force refresh of sibling list on first pass
			Formula.Field dependentFormula = newField;
			// The cycle check walks the calc-field dependency graph depth-first without recursion.
			// fieldStack holds the legacy indexes of the calc fields on the current path, and
			// siblingStack[n] holds the name index at which to resume scanning at depth n. The
			// check runs only when an existing calculated field is being redefined. A new field is
			// created only after its formula has been parsed.
			while (stackPointer >= 0) {
				if (dependentFormula.getNameCount() > 0) {	//if this calc field uses any siblings, let's add them to the stack
					for (int i = siblingStack[stackPointer]; i < dependentFormula.getNameCount(); i++) {
						final PTName name = dependentFormula.getName(i);
						if (!name.isNameError()) {
							final CacheField sibling = name.getField();
							if (sibling.isCalculatedField()) {
								final int siblingIndex = sibling.getLegacyNewIndex();
								// A sibling already on the path means the new formula reaches its
								// own field again, for example A -> B -> A. Only the path is
								// checked, so a field reachable along two separate branches is not
								// treated as a cycle.
								for (int j = 0; j <= stackPointer; j++) {
									if (siblingIndex == fieldStack[j]) {
										throw new DataConflictException(DataConflictException.eCircularFields);
									}
								}
								// Pushing a sibling saves the resume point at this depth, pushes
								// the sibling, and moves one slot past the top. The shared code
								// below then loads the formula of fieldStack[stackPointer - 1] and
								// steps back, so stackPointer ends on the sibling. If no
								// calculated sibling is found, the same code loads the parent's
								// formula and pops one level. At depth 0 it stops with
								// stackPointer = -1.
								siblingStack[stackPointer] = i + 1;
								siblingStack[++stackPointer] = 0;
								fieldStack[stackPointer] = siblingIndex;
								++stackPointer;
								break;
							}
						}
					}
				}

				if (stackPointer > 0) {
					final CalcField workingField = (CalcField)getField(fieldStack[stackPointer - 1]);
					// Depth 0 is the field being redefined. Its stored formula is still the old
					// one, so the new formula is rescanned instead.
					if (stackPointer != 1) {
						dependentFormula = workingField.getFormula();
					} else {
						dependentFormula = newField;
					}
				}
				--stackPointer;
			}
			
			//The new formula has passed the test, update the calcField to use it.
			final int fieldFormulaIndex = m_fieldFormulas.find(calcField.getFormula());
			// The new formula replaces the old one at the same index, so the positions used by
			// getFieldFormula and setFieldFormula keep their meaning.
			m_fieldFormulas.setObject(fieldFormulaIndex, newField);
		} else {
			// A new calculated field is appended after all existing fields, and its formula is
			// appended to m_fieldFormulas.
			calcField = (CalcField)makeField(true);
			calcField.setName(fieldName);
			m_fieldFormulas.add(newField);
		}

		//make calcField use this new formula
		calcField.setFormula(newField);
		newField.setField(calcField);
		
		// Notify all interested listeners of this change 
		cacheChanged();
	}

	/**
	 * Delete a calculated field.
	 * <p>
	 * Notify all listeners of the deletion and destroy the calculated field.
	 * </p>
	 * @param calcField - the calculated field to remove
	 * @throws F1Exception
	 */
	void deleteCalcField(final CalcField calcField) throws F1Exception {

		m_fieldFormulas.remove(calcField.getFormula());
		m_fields.remove(calcField);
		m_fields.setNewIndexToIdentity();
		
		cacheChanged();
	}
	
	public static class ListenerList extends MediatedListenerList
	{
		public ListenerList() {
			super(Listener.class);
		}

		/** 
		 * @param l the listener to notify about event
		 * @param e the event itself
		 */
		@Override
		protected void notifyListener(final EventListener l, final java.util.EventObject e) throws F1Exception {
			final Event event = (Event) e;
			event.notify((Listener) l);
		}
	}

	/**
	 * Events carry the cache as their source. The field slot is filled only while a notification
	 * is in progress.
	 */
	abstract static class Event extends EventObject {

		private CacheField m_field;
		
		Event(final CacheImpl cache) {
			super(cache);
		}
		
		public CacheImpl getCache() {
			return (CacheImpl) getSource();
		}
	
		abstract void notify(final Listener l) throws F1Exception;
				
		CacheField getField() {
			return m_field;
		}
		
		void setField(final CacheField field) {
			m_field = field;
		}
	}
	
	abstract static class CheckFieldNameEvent extends Event {

		private CharBuffer m_name;
		
		CheckFieldNameEvent(final CacheImpl cache) {
			super(cache);
		}
		
		CharBuffer getName() {
			return m_name;
		}
		
		void setName(final CharBuffer name) {
			m_name = name;
		}
	}
	
	/**
	 * Sets the invalid flag if the cache has no fields, no base fields or a record count
	 * other than the expected one.
	 * 
	 * @param recordCount
	 */
	void verifyCacheValid(final int recordCount) {
		m_isInvalid = false;
		
		// The flag is reset first, so a cache can become valid again. If a header announced 100
		// records and 99 were read, the cache is marked invalid.
		if ((getFieldCount() <= 0) || (m_numBaseFields <= 0) || (m_numRecords != recordCount)) {
			m_isInvalid = true;
		}
	}

	@Override
	public int findFieldIndex(final AbstractField field) {
		return m_fields.find(field);
	}

	/**
	 * 
	 * Get an instance of a last relevant rule evaluator bound to the provided pivot range.
	 * 
	 * @param pivotRange the pivot range which will be bound to the evaluator 
	 * @return
	 */
	RulesEngine.LastRelevantEvaluator getForulaRulesEvaluator(PivotRangeImpl pivotRange) {
		return m_itemFormulas.new LastRelevantEvaluator(pivotRange);
	}
	
	CacheField findFieldNamed(final CharBuffer name) {
		assert name != null;
		// The search starts after -1, which is index 0. Only -1 is treated as not found.
		final int index = m_fields.findAfter(name, -1);
		return index != -1 ? getField(index) : null;
	}
	
	private final Event m_cacheFinishUngroupFieldEvent = new Event(this) {
		@Override
		void notify(final Listener l) throws F1Exception {
			l.onFinishUngroup(getField());
		}
	};
	
		
	private final Event m_cacheFinishGroupFieldEvent = new Event(this) {
		@Override
		void notify(final Listener l) throws F1Exception {
			l.onFinishGroup(getField());
		}
	};
	
	private final Event m_cachePrepareToGroupFieldEvent = new Event(this) {
		@Override
		void notify(Listener l) throws F1Exception {
			l.onStartGroup(getField());
		}
	};

	private final Event m_cacheChangedEvent = new Event(this) {
		@Override
		void notify(final Listener l) throws F1Exception {
			l.onCacheChanged(getCache());
		}
	};
	
	private final Event m_findUsedFieldsEvent = new Event(this) {
		@Override
		void notify(final Listener l) throws F1Exception {
			l.onFindUsedFields(getCache());
		}
	};
	
	private final CheckFieldNameEvent m_checkFieldNameEvent = new CheckFieldNameEvent(this) {
		@Override
		void notify(final Listener l) throws F1Exception {
			l.onCheckFieldName(getName());
		}
	};
	
	public interface Listener extends EventListener {
		
		/** 
		 * This event is fired on many occasions, like insertion or deletion 
		 * of calc field in database range; change of its location; this event
		 * is also fired if fields or records are added to the cache.
		 * 
		 * @param cache
		 */
		void onCacheChanged(final CacheImpl cache);

		/** 
		 * This event is fired by findUsedFields(), it allows the listener 
		 * to mark cache fields as "used".
		 * 
		 * @param cache
		 */
		void onFindUsedFields(final CacheImpl cache);
		
		/** It is fired when some cache's calculated item is deleted. */
		void onCalcItemDeleted();

		/** 
		 * The listener can allocate auxiliary buffers in the reaction to this 
		 * event.
		 * 
		 * @param cacheField  the cache field being grouped
		 */
		void onStartGroup(final CacheField cacheField);

		/** 
		 * Fired after the CacheField is grouped.
		 * 
		 * @param cacheField  the cache field being grouped
		 */
		void onFinishGroup(final CacheField cacheField);
		
		
		/** 
		 * This is fired after the CacheField is ungrouped to give the listeners
		 * chance to replace the obsolete items.
		 *
		 * @param cacheField the cache field being ungrouped.
		 */
		void onFinishUngroup(final CacheField cacheField);
		
		/**
		 * 
		 * Check candidate field name. If it would cause conflict, the listener just  
		 * throws an exception.
		 * 
		 * @param name the field name to check against 
		 * @throws F1Exception - if {@code name} is conflicting
		 */
		void onCheckFieldName(CharBuffer name) throws F1Exception;
	}
	
	public UnitTestInterface getUnitTestInterface() {
		if (m_uti == null) {
			m_uti = new UnitTestInterface();
		}
		return m_uti;
	}
	
	public class UnitTestInterface extends Obj {
		public boolean isListener(final PivotRangeImpl p) {
			return m_listeners.contains(p);
		}			
	}
	
	private UnitTestInterface m_uti;
	static CacheImpl fromRW(final RWPivotCache pivotCache) {
		return pivotCache == null ? null : ((RWPivotCacheImpl) pivotCache).getCache();
	}

	RWPivotCache getRWPivotCache(final RWBase parent) {
		return new RWPivotCacheImpl(parent);
	}

	private final class RWPivotCacheImpl extends RWBase implements RWPivotCache {

		private final RWCacheRecordImpl m_recordViewer = new RWCacheRecordImpl(this);
		
		private class RWCacheRecordImpl extends RWBase implements RWCacheRecord {
			private int m_currentRecord;

			private RWCacheRecordImpl(RWBase parent) {
				super(parent);
			}

			private RWCacheRecord setCurrentRecord(int currentRecord) {
				// One record viewer is reused for every record. getRecord repositions it and
				// returns the same object, so a record obtained earlier follows the latest
				// position.
				assert (currentRecord >= 0) && (currentRecord < RWPivotCacheImpl.this.getRecordCount());
				m_currentRecord = currentRecord; 
				return this;
			}
			
			private CacheItem getCurrentItemFromField(final int f) {
				final CacheField field = RWPivotCacheImpl.this.getCache().getField(f);
				// releaseItem runs only when assertions are enabled.
				assert new Debug.AssertBlock() {
					
					@Override
					protected void run() {
						field.releaseItem();
					}
				}.result();
				
				return field.getRecord(m_currentRecord);
			}
			
			public RWCacheItem getItem(final int fieldIndex) {
				assert (fieldIndex >= 0) && (fieldIndex < RWPivotCacheImpl.this.getFieldCount());
				return getCurrentItemFromField(fieldIndex).getRWCacheItem(RWPivotCacheImpl.this, CacheImpl.this.getGroup());
			}
		}
		
		/**
		 * Each reference exposes exactly one item, so only item index 0 is valid.
		 */
		private abstract class AbstractRWReference implements RWReference {
			abstract ItemFilter getFilter();
			
			public int getField() {
				return ((CacheField) getFilter().getAbstractField()).getLegacyNewIndex();
			}
			
			public void setItemIndexCount(final int itemCount) {
			}
			
			public int getItemIndexCount() {
				return 1;
			}
			
			public boolean isSelected() {
				assert getFilter().isHeaderSelected();
				return true;
			}
			
			public int getCacheIndex(final int itemIndex) {
				assert itemIndex == 0;
				return getFilter().getItem(0).getLegacyNewIndex();
			}

			public void setApplyFlags(final int applyFlags) {
				
			}
			
			public int getApplyFlags() {
				return 0;
			}
		}
		
		
		private class CalcItemGetter extends RWBase implements RWCalculatedItem {
			private final int m_index;

			private CalcItemGetter(RWBase parent, int index) {
				super(parent);
				assert (index >= 0) && (index < CacheImpl.this.getItemFormulaCount());
				m_index = index;
			}
			
			private Rule getRule() {
				return CacheImpl.this.getItemRule(m_index);
			}
			
			public String getFormula() {
				final Rule rule = getRule();
				assert rule != null;
				assert rule.isCacheBased();
				final CharBuffer formulaText = rule.getFormulaItem().getFormulaText(new NameSource(RWPivotCacheImpl.this.getCache(), false), CacheImpl.this.getGroup().getBasicLocaleInfo(), false);
				return formulaText == null ? null : formulaText.toString();
			}
			
			public void setFormula(String formula) {
				throw new UnsupportedOperationException();
			}

			public RWPivotArea getPivotArea() {
				final Rule rule = getRule();
				assert rule != null;
				assert rule.isCacheBased();
				return new RWPivotAreaImpl(this);
			}
			
			
			private class RWPivotAreaImpl extends RWPivotArea.Impl {
				private RWPivotAreaImpl(final RWBase parent) {
					super(parent);
				}

				public boolean isCacheIndex() {
					return true;
				}

				public boolean isOutline() {
					return false;
				}
				
				public int getAxis() {
					return m_enumAdapterMap.getAdapter(RWPivotArea.Type.class, CalcItemGetter.this.getRule().getArea()).getPublishedOrdinal();
				}

				public int getReferenceCount() {
					return CalcItemGetter.this.getRule().getFilterCount();
				}

				public RWReference addReference(final int field, final boolean isHeaderSelected) {
					throw new UnsupportedOperationException();
				}


				public RWReference getReference(final int refIndex) {
					return new AbstractRWReference() {

						ItemFilter getFilter() {
							final ItemFilter f = (ItemFilter) CalcItemGetter.this.getRule().getFilter(refIndex);
							assert f.getItemCount() == 1;

							return f;
						}
						
						public void setCacheIndex(final int cacheIndex) {
							throw new UnsupportedOperationException();
						}
					};
				}
			}
		}
		
		private class CalcItemSetter extends RWBase implements RWCalculatedItem {

			private final Rule m_rule;
			private final RWPivotAreaImpl m_pivotArea = new RWPivotAreaImpl(this);

			private CalcItemSetter(final RWBase parent) {
				super(parent);
				// Each setter starts with a fresh calculated-items rule bound to this cache.
				m_rule = Rule.createCalculatedItemsRule(RWPivotCacheImpl.this.getCache());
			}

			public String getFormula() {
				throw new UnsupportedOperationException();
			}

			public void setFormula(String formulaText) throws F1Exception {
				CharBuffer fText = new CharBuffer(formulaText);
				//Parse the formula
				final BasicLocaleInfo locale = CacheImpl.this.getGroup().getBasicLocaleInfo();
				NameSource usageTracker = new NameSource(RWPivotCacheImpl.this.getCache(), false);
				final CalcFormula frm = formulaText == null ? null : RWPivotCacheImpl.this.getCache().getCalcEngine().parse(fText, CacheImpl.this.getBook(), usageTracker, null, locale);
				
				Formula.Item item = new Formula.Item(frm, usageTracker.getCopyNames());
				
				//apply the formula to the item rule
				m_rule.setData(item);

				//now add to cache (thereby making formula text available for export)
				RWPivotCacheImpl.this.getCache().addItemFormula(m_rule);
			}

			public RWPivotArea getPivotArea() {
				return m_pivotArea;
			}

			private class RWPivotAreaImpl extends RWPivotArea.Impl {
				private final List<RWReference> m_references = new ArrayList<RWReference>();
				
				private RWPivotAreaImpl(final RWBase parent) {
					super(parent);
				}
				
				public void setField(int field) {
					final CacheField extraField = RWPivotCacheImpl.this.getCache().getField(field);
					m_rule.setExtraField(extraField);
				}

				public void setIsCacheIndex(boolean on) {
				}

				public boolean isCacheIndex() {
					return true;
				}
				
				public void setIsOutline(boolean on) {
					
				}

				public boolean isOutline() {
					return false;
				}
				
				public void setAxis(int axisType) {
					m_rule.setArea(axisType); 
				}

				public void setFieldPosition(int fieldPosition) {
					assert fieldPosition == 0;
				}

				public int getReferenceCount() {
					return m_rule.getFilterCount();
				}

				public RWReference addReference(final int field, final boolean isHeaderSelected) {
					final CacheField cField = RWPivotCacheImpl.this.getCache().getField(field);
					final ItemFilter filter = new ItemFilter(m_rule, cField, isHeaderSelected);
					assert m_rule.isCacheBased();
					filter.setApplyFlags(1);
					
					m_rule.addFilter(filter);

					final AbstractRWReference r = new AbstractRWReference() {
						ItemFilter getFilter() {
							return filter;
						}
						
						public void setCacheIndex(final int cacheIndex) {
							final CacheItem item = cField.getItem(cacheIndex);
							filter.addItem(item);
						}
					};
					
					m_references.add(r);
					
					return r;
				}

				public RWReference getReference(final int refIndex) {
					return m_references.get(refIndex);
				}
			}
		}
		
		private RWPivotCacheImpl(RWBase parent) {
			super(parent);
			
			// Field usage flags are refreshed before the writer reads any field. A failure is
			// logged and construction still completes.
			try {
				CacheImpl.this.findUsedFields();
			} catch (final F1Exception e) {
				CacheImpl.getLogger().logException(e);
			}
		}

		public void dispose() {
			for (int f = 0, fMax = getCache().getFieldCount(); f < fMax; ++f) {
				getCache().getField(f).getRWCacheField(this).dispose();
			}
		}
		
		private CacheImpl getCache() {
			return CacheImpl.this;
		}
		
		public void onReadFinished() {
			CacheImpl.this.finishRead();
		}

		public int getSourceType() {
			return CacheImpl.this.getDataSourceType();
		}
		
		public void setSheetSource(final String sheetName, final TArea area) throws com.f1j.ss.InvalidDataException, com.f1j.util.InvalidArgumentException  {
			final CalcConsolidationRange producer = CacheImpl.this.getCalcEngine().getConsolidationRange(CacheImpl.this.getBook(), sheetName, area, this);
			CacheImpl.this.setProducer(producer);
		}

		public TArea getRef() {
			// Non-list sources return an empty area.
			final TArea r = new TArea();
			if (CacheImpl.this.getDataSourceType() == CacheImpl.eSourceList) {
				final CalcFormula f = ((CalcConsolidationRange) CacheImpl.this.getProducer()).getFormula(CacheImpl.this.getBook());
				if (f != null) {
					f.getRange(r);
				}
			}
			return r;
		}
		
		public int getIndex() {
			return CacheImpl.this.getLegacyNewIndex();
		}
		
		public String getSheet() {
			if (CacheImpl.this.getDataSourceType() == CacheImpl.eSourceList) {
				final String sheetName = ((CalcConsolidationRange) CacheImpl.this.getProducer()).getSheet();
				if (sheetName != null) {
					return sheetName;
				}
			} 
			// When there is no list source or its sheet name is null, the first sheet's name is
			// used.
			return CacheImpl.this.getBook().getSheet(0).getName();
		}
			
		public void setSaveData(final boolean keepData) {
			CacheImpl.this.setIsDataSavedWithLayout(keepData);
		}
		
		public boolean getSaveData() {
			return CacheImpl.this.isDataSavedWithLayout();
		}

		public void setEnableRefresh(final boolean enableRefresh) {
		}
		
		public void setRefreshedBy(final String user) {
			CacheImpl.this.setLastUser(new CharBuffer(user));
		}
		
		public String getRefreshedBy() {
			return CacheImpl.this.getNameOfLastUser();
		}
		
		public void setRefreshedDate(final double date) {
			CacheImpl.this.setDate(date);
		}
	
		public double getRefreshedDate() {
			return CacheImpl.this.getLastRefreshDate();
		}
		
		public void setCreatedVersion(final int version) {
			getCache().setCreatedVersion(version);
		}
		
		public int getCreatedVersion() {
			return m_createdVersion;
		}
		
		public void setRefreshedVersion(final int version) {
			getCache().setRefreshedVersion(version);
		}
		
		public int getRefreshedVersion() {
			return m_refreshedVersion;
		}
		
		public void setMinRefreshableVersion(final int version) {
			getCache().setMinRefreshableVersion(version);
		}
		
		public int minRefreshableVersion() {
			return m_minRefreshableVersion;
		}

		public void setNumBaseFields(final int numFields) {
			getCache().setNumBaseFields(numFields);
		}
		
		public int getNumBaseFields() {
			return getCache().getNumBaseFields();
		}

		public void setRecordCount(final int recordCount) {
			CacheImpl.this.setNumRecords(recordCount);
		}

		public boolean hasRecords() {
			return CacheImpl.this.hasRecords();
		}
		
		public int getRecordCount() {
			return CacheImpl.this.getNumRecords();
		}
		
		public RWCacheRecord getRecord(final int r) {
			return m_recordViewer.setCurrentRecord(r);
		}
		
		public int getFieldCount() {
			return getCache().getFieldCount();
		}
		
		public RWCacheField getField(final int index) {
			return getCache().getField(index).getRWCacheField(this);
		}
		
		public RWCacheField makeField(final String name, final boolean calculated) {
			return getCache().makeField(new CharBuffer(name), calculated).getRWCacheField(this);
		}
		
		public int getCalculatedItemCount() {
			return CacheImpl.this.getItemFormulaCount();
		}
		
		public RWCalculatedItem getCalculatedItem(final int i) {
			return new CalcItemGetter(this, i);
		}

		public RWCalculatedItem getCalculatedItem() {
			return new CalcItemSetter(this);
		}
	}
}
