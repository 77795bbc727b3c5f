package com.f1j.ss.pivot;

import com.f1j.ss.BookImpl;
import com.f1j.ss.Entry;
import com.f1j.ss.FcComboBox;
import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObj;
import com.f1j.util.enums.EnumAdapterMap;

/**
 * Base of one area of a pivot range. It keeps the ordered list of fields, the drop text and three
 * layout caches (whole area, selection area, labels region), which hold -1 bounds or no areas
 * until layout code sets them.
 */
public abstract class AreaImpl extends SharedObj {
	
    /**
     * @return The Logger, lazily initialized
     */
    public static Logger getLogger() {
        // Created on the first call; s_logger is public, so it may also be assigned directly.
        return s_logger == null
            ? s_logger = new Logger()
            : s_logger;
    }

    public static Logger s_logger;
	

    /**
     * Layout description of one area part; every field is fixed at construction and the instance
     * cannot be copied.
     */
    static class LayoutInfo extends Obj {
        TArea getCellArea() {
            return m_cellArea;
        }
        boolean isFieldGrid() {
            return m_isFieldGrid;
        }
        boolean isVertical() {
            return m_isVertical;
        }
        int getMaxItemsPerRC() {
            return m_maxItemsPerRC;
        }
        int getHeight() {
            return m_height;
        }
        int getWidth() {
            return m_width;
        }
        /**
         * Left as a default TArea when the constructor without cell bounds is used.
         */
        private final TArea m_cellArea = new TArea();
        private final boolean m_isFieldGrid;
        private final int m_maxItemsPerRC;
        private final int m_height;
        private final int m_width;
        private final boolean m_isVertical;

        public final Mutable newInstance(CopyInfo info) {
            // LayoutInfo instances are never copied
            throw new UnsupportedOperationException();
        }

        public final void copy(Const source, CopyInfo info) {
            // LayoutInfo instances are never copied
            throw new UnsupportedOperationException();
        }

        LayoutInfo(boolean isFieldGrid, int maxItemsPerRC, int height, int width, boolean isVertical){
            m_isFieldGrid = isFieldGrid;
            m_maxItemsPerRC = maxItemsPerRC;
            m_height = height;
            m_width = width;
            m_isVertical = isVertical;
        }

        LayoutInfo(int row1, int col1, int row2, int col2, boolean isFieldGrid, int maxItemsPerRC, int height, int width, boolean isVertical){
            this(isFieldGrid, maxItemsPerRC, height, width, isVertical);
            m_cellArea.set(row1, col1, row2, col2);
        }

        LayoutInfo(TArea area, boolean isFieldGrid, int maxItemsPerRC, int height, int width, boolean isVertical){
            this(isFieldGrid, maxItemsPerRC, height, width, isVertical);
            m_cellArea.copy(area);
        }
    }

    /**
     * @param pivotRange The parent PivotRange
     */
    AreaImpl(PivotRangeImpl pivotRange, int textID) {
        m_pivotRange = pivotRange;
        Resources resources = Resources.getResources(m_pivotRange.getGroup());
        String sText = resources.getString(textID);
        m_dropText = new CharBuffer(sText);
        m_fields = new PivotField.Array();
		// -1 bounds mean no layout has been computed yet; updateLayout returns them to this state.
		m_wholeArea = new TArea(-1, -1, -1, -1);
		m_selectionArea = new TArea(-1, -1, -1, -1);
		m_labelsRegion = new Region(m_pivotRange.getSheet());
		m_tempCB = new CharBuffer();
    }

    /**
     * @see SharedObj#sharedCopy(Const source, CopyInfo info)
     */
    protected void sharedCopy(Const source, CopyInfo info) {
		// The cast comes before super.sharedCopy, so a source of another type fails before any
		// state is copied.
		AreaImpl areaImpl = (AreaImpl) source;
        super.sharedCopy(source, info);
		// Only the field list is taken from the source; drop text and layout caches keep this
		// object's own instances.
		m_fields.shallowCopy(areaImpl.m_fields, info);
    }

    /**
     * Updates the layout caches.
     */
    void updateLayout() throws F1Exception{
		// Returns the caches to the empty state set by the constructor; any code that refills them
		// must run after this.
		m_wholeArea.set(-1, -1, -1, -1);
		m_selectionArea.set(-1, -1, -1, -1);
		m_labelsRegion.clearAreas();
    }
    abstract LayoutInfo getLayoutInfo(int index);
    abstract int getLayoutInfoCount();

    LayoutInfo createLayoutInfo(TArea r, boolean isFieldGrid, int maxItemsPerRC, int height, int width, boolean isVertical){
        return new LayoutInfo(r, isFieldGrid, maxItemsPerRC, height, width, isVertical);
    }

    LayoutInfo createLayoutInfo(int row1, int col1, int row2, int col2, boolean isFieldGrid, int maxItemsPerRC, int height, int width, boolean isVertical){
        return new LayoutInfo(row1, col1, row2, col2, isFieldGrid, maxItemsPerRC, height, width, isVertical);
    }

    abstract void getRules(RangeImpl cellArea, TAreaConst rules);

    final PivotRangeImpl getPivotRange() {
        return m_pivotRange;
    }

    BookImpl getBook() {
        return m_pivotRange.getBook();
    }

    SheetImpl getSheet() {
        return m_pivotRange.getSheet();
    }

    final CharBuffer getDropText() {
        return m_dropText;
    }

    final CharBuffer getCB() {
        // One scratch buffer is shared by all callers and cleared on every call, so a returned
        // buffer must not be kept across calls.
        m_tempCB.clear();
        return m_tempCB;
    }

    void setFieldsSize(int size){
        m_fields.preAllocate(size);
    }

    int getDataFieldIndex(){
        return m_fields.find(getPivotRange().getDataField());
    }

	PivotField getField(int index) {
        assert index >= 0;
        // An index past the end yields null instead of an error; negative indexes are only
        // asserted.
        if ( index >= m_fields.getSize() ) {
            return null;
        }
		return m_fields.get(index);
	}

	abstract PivotField getField(int line, int item);

    void addField(PivotField pivotField) throws F1Exception {
        m_fields.add(pivotField);
    }

    /**
     * @param srcArea can be null, this means that the field is dropped from the field list (on the toolbox or palette)
     * @param pivotField Dropped field
     * @param dropIndex Drop index
     */
    void insertField(AreaImpl srcArea, PivotField pivotField, int dropIndex, boolean updateCPivot) throws F1Exception {
        assert dropIndex >= -1;
        assert pivotField != null;
        assert pivotField.canDragToArea(this);
        assert srcArea == null || srcArea == pivotField.getArea();
        assert srcArea == null || srcArea.getFieldIndex(pivotField) >= 0;
        // -1 or any index past the end means append; with 3 fields, a dropIndex of 7 becomes 3.
        if ( dropIndex > m_fields.getSize() || dropIndex < 0){
            dropIndex = m_fields.getSize();
        }
		AreaImpl areaImpl = pivotField.getArea();

        // can we really drag the item here ?
        PivotRangeImpl pri = getPivotRange();
        CacheImpl cache = pri.getCache();
        // With calculated item formulas, a field that is already the base of a data summary cannot
        // be dropped again.
        if ( cache.getItemFormulaCount() > 0){
            // we need to check if there are no field already entered to fields and calcItems
            for (int i = 0; i<pri.getDataArea().getSummaryCount(); i++){
                if ( pivotField == pri.getDataArea().getSummary(i).getBase() ){
                    throw new InvalidArgumentException(InvalidArgumentException.eTwiceEnteredFieldsAndCalcItems);
                }
            }
        }

        // The field comes from another area or from the field list. When it comes from the field
        // list into the data area, it is not removed from the area it already belongs to.
        if ( srcArea != this && !(srcArea == null && areaImpl == this)){
            if ( srcArea != null ){
                // false defers fixupPivot, so the pivot is fixed up once, after the insert.
                srcArea.removeField(pivotField, false);
            }else if ( areaImpl != null && !isDataArea()){
                areaImpl.removeField(pivotField, false);
            }
            m_fields.insert(pivotField, dropIndex);
        }else if ( srcArea == this || (srcArea == null && areaImpl == this)){
            // we have to change or to keep the indexes
            int sourceIndex = getFieldIndex(pivotField);
            assert sourceIndex >= 0;
            // dropIndex counts the field still in place, so it shifts down after removal. Moving A
            // in A,B,C,D to index 3 gives index 2 and B,C,A,D.
            if ( dropIndex > sourceIndex ){
                dropIndex--;
            }
            if ( sourceIndex != dropIndex ){
                m_fields.remove(pivotField);
                m_fields.insert(pivotField, dropIndex);
            }
        }

        // removeField calls in this method pass false, so this is the only fixup.
        if ( updateCPivot ){
    		pivotField.fixupPivot();
        }
        // Runs for every insert, including a move onto the field's own position.
        pri.invalidate();
    }
    
	final void insertField(AreaImpl srcArea, PivotField pivotField, int dropIndex) throws F1Exception {
        insertField(srcArea, pivotField, dropIndex, true);
    }

    void removeField(PivotField pivotField, boolean updateCPivot) throws F1Exception {
        assert m_fields.find(pivotField) >= 0;
        m_fields.remove(pivotField);
        // The filter drop-down is removed whether or not the pivot is fixed up.
        pivotField.removeFilterDropDown();
        if ( updateCPivot ){
    		pivotField.fixupPivot();
        }
    }
    
    final void removeField(PivotField pivotField) throws F1Exception {
        removeField(pivotField, true);
    }

    /**
     * Removes all fields from the area.
     */
	void removeAllFields() throws F1Exception {
		// Walks backward because each removal shrinks the list; each removal also fixes up the
		// pivot.
		for (int i = getFieldCount(); --i >= 0; ) {
            removeField(m_fields.get(i));
		}
	}

    /**
     * @return The index of the field in this area
     */
    int getFieldIndex(PivotField pivotField) {
        return m_fields.find(pivotField);
    }

    int getLast() {
        return m_fields.getLast();
    }

    /**
     * Sets new identity indexes to all fields in the area.
     */
	void resetIndexes() {
		m_fields.setNewIndexToIdentity();
	}

    /**
     * Returns the count of fields in the area.
	 * @see Area#getFieldCount()
     */
	int getFieldCount() {
		return m_fields.getSize();
	}

	/**
	 * @return true when data.
	 */
    boolean isDataArea() {
		return false;
	}
    
	boolean isVisible(FieldImpl field, ItemImpl item) {
		// A hidden item stays visible when it is the target of a name reference.
		return (!item.isHidden() || item.isNameReferenceTarget());
	}

    abstract short getType();

	/**
	 * @return only for Filter and Data areas returns !=null when ComboBox matches.
	 */
	com.f1j.ss.ComboBoxListener getFilterControlListener(FcComboBox.View view) {
		ComboBoxListener control = null;
		// Returns a new listener for the highest-index field whose drop-down is the view's combo
		// box, or null when none matches.
		for (int i = getFieldCount(); --i >= 0;) {
			PivotField field = getField(i);
			if ( field.getFilterDropDown() == view.m_comboBox ){
				control = new ComboBoxListener(field.getFieldAPI(), view);
				break;
			}
		}
		return control;
	}
    
	abstract void populateCells();

	/**
	 * Move label (the cell on a screen with field name) is used for update of fc control.
	 */
	TArea getWholeArea() {
		return m_wholeArea;
	}

	/**
	 * Move label (the cell on a screen with field name) is used for update of fc control.
	 */
	void setWholeRange(int firstRow, int firstColumn, int lastRow, int lastColumn) {
		m_wholeArea.set(firstRow, firstColumn, lastRow, lastColumn);
	}
    
	public TArea getSelectionArea() {
		return m_selectionArea;
	}

	/**
	 * Move label (the cell on a screen with field name) is used for update of fc control.
	 */
	void setSelectionArea(int firstRow, int firstColumn, int lastRow, int lastColumn) {
		m_selectionArea.set(firstRow, firstColumn, lastRow, lastColumn);
	}

	/**
	 * @return true if the cells is in the area.
	 */
	boolean isSelectedByCell(int row, int column) {
		// Tests the whole area, while containsCell tests the selection area.
		return getWholeArea().contains(row, column);
	}

	/**
	 * Tries to find intersection between whole-areas. If true, the iteration info most probably will be valid.
	 */
	boolean iterationIntersects(TAreaConst area) {
		// The test is made on the whole area.
		return getWholeArea().intersects(area);
	}
   
	/**
	 * @return true if any cells in the area is in conflict with the iteration. Do not iterate (or show error mesage)
	 */
	abstract boolean iterationConflicts(TAreaConst area);
    

	abstract boolean canIterate(TAreaConst area);
    
	/**
	 * Title of fields diagonal is selected.
	 */
	abstract boolean isFieldTitle(TAreaConst area);

	abstract int getFirstFieldIndex(TAreaConst area);
    
	abstract int getLastFieldIndex(TAreaConst area);

	/**
	 * @return Range contains cells
	 */
	boolean containsCell(int row, int column) {
		return getSelectionArea().contains(row, column);
	}

	/**
	 * Adds a cell to the labels set.
	 */
	void addLabel(int row, int column) {
		m_labelsRegion.add(row, column);
	}
    
	Region getFieldLabels() {
		return m_labelsRegion;
	}

	boolean isFieldLabelActive(int row, int column) {
		Region region = getFieldLabels();
		// False when the labels region has no areas, as after updateLayout.
		for (int i = region.getAreaCount(); --i >= 0;) {
			if ( region.getArea(i).contains(row, column) ) {
				return true;
			}
		}
		return false;
	}
    
	/**
     * Utility method for common tests
     *
     * @return true if locked
	 * @throws DataConflictException
     */
    abstract boolean checkLocked(int sheetFirstRow, int sheetFirstCol, int rowCount, int colCount) throws DataConflictException;

	/**
	 * onEntry is valid, check if field is not being dropped, insert or remove row/columns above field.
	 * @return true when field will be moved.
	 * @throws F1Exception 
	 */
    abstract boolean onEntry(int row, int column, Entry entry) throws F1Exception;

    /**
     * @return RWArea for this Area.
     */
    RWArea getRWArea(RWBase parent) {
        return new RWAreaImpl(parent);
    }
    
    
    /**
     * Implementation of the RWArea interface.
     */
    class RWAreaImpl extends RWBase implements RWArea  {
        
        /**
         * @param parent The parent RW object
         */
        RWAreaImpl(RWBase parent){
            super(parent);
        }
        
        private final EnumAdapterMap m_enumAdapterMap = new EnumAdapterMap();

        public RWArea.Axis getAxis(){
            return
                m_enumAdapterMap.getAdapter(RWArea.Axis.class, AreaImpl.this.getType()).getEnumValue();
        }
        
        public int getFieldCount() {
            return AreaImpl.this.getFieldCount();
        }

        public void add(RWPivotField field){
            try {
                // Errors are logged and dropped, so the caller gets no sign that the field was not
                // added.
                AreaImpl.this.addField(PivotField.fromRW(field));
            }
            catch (F1Exception f1Exception) { 
                getLogger().logException(f1Exception);
            }
        }

        public RWSummary addSummary( RWPivotField field ) {
            throw new UnsupportedOperationException();
        }

        public RWPivotField getField(int index) {
            return AreaImpl.this.getField(index).getRWPivotField(this);
        }        
    }
    
    private API m_api;
    
    public Area getAPI() {
        // Created on first use; later calls return the same object.
        if (m_api == null) {
            m_api = new API();
        }
        return m_api;
    }
        
    public static AreaImpl fromAPI(Area area) {
        // null maps to null; an Area not made by getAPI fails the cast.
        return area == null 
            ? null 
            : ((API) area).getAreaImpl();
    }
    
        
    class API implements Area {

        /**
         * Locks this object for reading/writing
         */
        public final void getLock() {
            // Locking is delegated to the pivot range, so all areas of one range share one lock.
            getPivotRange().getLock();
        }
        /**
         * Releases the lock of this object
         */
        public final void releaseLock() {
            getPivotRange().releaseLock();
        }

        
        /**
		 * @see Area#addField(Field)
		 */
		public void addField(Field field) throws F1Exception {
            // The lock is taken before try, so releaseLock runs only after getLock has returned.
            getLock();
            try {
                if (getPivotRange().isInvalidPivotRange()) {
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                }
                // test field index and drop index
                if (!PivotField.fromAPI(field).canDragToArea(AreaImpl.this)) {
                    throw new IllegalPivotException(IllegalPivotException.eGeneric);
                }

                // finish runs even when the insert or the validation throws; validate runs only
                // after the insert succeeds.
                ValidationWrapper validationWrapper = ValidationWrapper.create(getPivotRange(), getPivotRange().getBook());
                try {
                    // A null source with index -1 appends the field, moving it out of its current
                    // area unless this is the data area.
                    insertField(null, PivotField.fromAPI(field), -1);
                    validationWrapper.validate();
                }
                finally {
                    validationWrapper.finish();
                }
            }
            finally {
                releaseLock();
            }
		}

		/**
		 * @see Area#getField(int)
		 */
		public Field getField(int index) throws InvalidIndexException {
            getLock();
            try {
                // Unlike AreaImpl.getField, an index past the end throws instead of returning
                // null.
                if (index < 0 || index >= getAreaImpl().getFieldCount()) {
                    throw new InvalidIndexException();
                }
                return getAreaImpl().getField(index).getFieldAPI();
            }
            finally {
                releaseLock();
            }
		}

		/**
		 * @see Area#getFieldCount()
		 */
		public int getFieldCount() {
            getLock();
            try {
                return getAreaImpl().getFieldCount();
            }
            finally {
                releaseLock();
            }
		}

        /**
         * @return The count of layout ranges of the area
         */
        int getLayoutRangeCount() {
            return getLayoutInfoCount();
        }

		/**
		 * @return The area
		 */
		final AreaImpl getAreaImpl() {
			return AreaImpl.this;
		}
    }

	/**
	 * Transient members are excluded from Java serialization.
	 */
	private final transient CharBuffer m_dropText;
	private final PivotField.Array m_fields;

	private final transient CharBuffer m_tempCB;
    
	private final transient TArea m_wholeArea; // area with labels (for update only)
	private final transient TArea m_selectionArea; // select access only
	private final transient Region m_labelsRegion;

    private final PivotRangeImpl m_pivotRange;
}
