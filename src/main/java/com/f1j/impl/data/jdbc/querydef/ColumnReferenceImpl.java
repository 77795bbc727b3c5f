/*
 * Holds the metadata of one table column in a query definition (name, SQL type, type name,
 * precision, scale, remarks, primary-key flag, validity and a reference count). It exposes that
 * data through two inner views: a public ColumnReference facade and a read-write RWColumnReference
 * view, each a single instance bound to this object. The static fromAPI and fromRW methods map a
 * view back to its owner by casting. Mutators change a field only when the new value differs, and
 * then, through updated, tell the owning TableReferenceImpl via columnUpdated. Copying is split
 * between the copy constructor, which sets the final name, and sharedCopy, which copies the rest
 * and maps the table reference through the CopyInfo.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.ShareableImpl;
import com.f1j.util.StringHelpers;

final class ColumnReferenceImpl extends ShareableImpl<ColumnReferenceImpl> {

    /**
     * Casts to the private API class, so a ColumnReference that did not come from getAPI of this
     * class raises ClassCastException; null maps to null.
     */
    final static ColumnReferenceImpl fromAPI(ColumnReference columnReference) throws ClassCastException {

        return (columnReference == null 
                ? null
                : ((API)columnReference).getImpl());
    }
    
    /**
     * Same mapping for the read-write view: only objects returned by getRW cast successfully, and
     * null gives null.
     */
    final static ColumnReferenceImpl fromRW(RWColumnReference columnReference) throws ClassCastException {

        return (columnReference == null 
                ? null
                : ((RW)columnReference).getImpl());
    }
    
    /**
     * Read-write view that reads the outer fields directly instead of going through the outer
     * accessors.
     */
    private class RW implements RWColumnReference {

        private final ColumnReferenceImpl getImpl() {
            return ColumnReferenceImpl.this;
        }
        
        public String getName() {
            return getImpl().m_name;
        }
        
        public int getReferenceCount() {
            return getImpl().m_referenceCount;
        }
        
        public int getSQLPrecision() {
            return getImpl().m_sqlPrecision;
        }
        
        public String getSQLRemarks() {
            return getImpl().m_sqlRemarks;
        }
        
        public int getSQLScale() {
            return getImpl().m_sqlScale;
        }
        
        public int getSQLType() {
            return getImpl().m_sqlType;
        }
        
        public String getSQLTypeName() {
            return getImpl().m_sqlTypeName;
        }
        
        public boolean isPrimaryKey() {
            return getImpl().m_primaryKey;
        }
        
        /**
         * Writes the field directly rather than calling the outer setValid, so there is no change
         * check and the owning table gets no columnUpdated call.
         */
        public void setValid(boolean b) {
            getImpl().m_valid = b;
        }
        public boolean isValid() {
            return getImpl().isValid();
        }
        
        public RWTableReference getTable() {
            return getImpl().getTable().getRW();
        }
    }
    
    /**
     * Public facade in which every method delegates to an outer accessor; for example, toString
     * returns the column name.
     */
    private class API implements ColumnReference {
        
        public String toString() {
            return getImpl().toString();
        }
        
        private final ColumnReferenceImpl getImpl() {
            return ColumnReferenceImpl.this;
        }
        
        public String getName() {
            return getImpl().getName();
        }
        
        public TableReference getTable() {
            return getImpl().getTable().getAPI();
        }
        
        public boolean isValid() {
            return getImpl().isValid();
        }
        
        public int getReferenceCount() {
            return getImpl().getReferenceCount();
        }
        
        public int getSQLType() {
            return getImpl().getSQLType();
        }
        
        public String getSQLTypeName() {
            return getImpl().getSQLTypeName();
        }
        
        public int getSQLPrecision() {
            return getImpl().getSQLPrecision();
        }
        
        public int getSQLScale() {
            return getImpl().getSQLScale();
        }
        
        public String getSQLRemarks() {
            return getImpl().getSQLRemarks();
        }
        
        public boolean isPrimaryKey() {
            return getImpl().isPrimaryKey();
        }
        
    }
    
    public String toString() {
        return getName();
    }
    
    // ---
    
    ColumnReferenceImpl(TableReferenceImpl tableRefImpl, String name, 
            int sqlType, String sqlTypeName, int sqlPrecision, int sqlScale, 
            String sqlRemarks, boolean primaryKey) {
        super();
        m_table = tableRefImpl;
        m_name = name;
        m_sqlType = sqlType;
        m_sqlTypeName = sqlTypeName;
        m_sqlPrecision = sqlPrecision;
        m_sqlScale = sqlScale;
        m_sqlRemarks = sqlRemarks;
        m_primaryKey = primaryKey;
    }
    
    /**
     * The name has to be assigned here because it is final and sharedCopy never sets it; the other
     * fields keep their defaults until sharedCopy fills them.
     */
    protected ColumnReferenceImpl(ColumnReferenceImpl origColumnRef, CopyInfo info) {
        super(origColumnRef, info);
        m_name = origColumnRef.m_name;
    }
    
    protected ColumnReferenceImpl sharedNewInstance(CopyInfo info) {
        return new ColumnReferenceImpl(this, info);
    }
    
    /**
     * Copies every mutable field, then maps the table through Helpers.getDstCopy with info, so the
     * copy points at whatever table info pairs with the original's table.
     */
    protected void sharedCopy(ColumnReferenceImpl origColumnRef, CopyInfo info) {
        m_valid = origColumnRef.m_valid;
        m_sqlType = origColumnRef.m_sqlType;
        m_sqlTypeName = origColumnRef.m_sqlTypeName;
        m_sqlPrecision = origColumnRef.m_sqlPrecision;
        m_sqlScale = origColumnRef.m_sqlScale;
        m_sqlRemarks = origColumnRef.m_sqlRemarks;
        m_primaryKey = origColumnRef.m_primaryKey;
        m_referenceCount = origColumnRef.m_referenceCount;
        
        super.sharedCopy(origColumnRef, info);
        m_table = Helpers.getDstCopy(origColumnRef.m_table, info);
    }
    
    /**
     * With null info, equality is identity. Otherwise all fields are compared, with strings
     * compared null-aware, and the table is compared by identity after mapping through info. A
     * copy therefore equals its original only if its table is the counterpart that info gives for
     * the original's table.
     */
    public boolean equals(ColumnReferenceImpl colRef, CopyInfo info) {
        
        if (info == null) {
            return (this == colRef);
        }
        
        return (colRef == null ? false :
            (m_name == null ? colRef.m_name == null : m_name.equals(colRef.m_name)) &&
            m_valid == colRef.m_valid &&
            m_sqlType == colRef.m_sqlType &&
            (m_sqlTypeName == null ? colRef.m_sqlTypeName == null : m_sqlTypeName.equals(colRef.m_sqlTypeName)) &&
            m_sqlPrecision == colRef.m_sqlPrecision &&
            m_sqlScale == colRef.m_sqlScale &&
            (m_sqlRemarks == null ? colRef.m_sqlRemarks == null : m_sqlRemarks.equals(colRef.m_sqlRemarks)) &&
            m_primaryKey == colRef.m_primaryKey &&
            m_referenceCount == colRef.m_referenceCount &&
            Helpers.getDstCopy(m_table, info) == colRef.m_table);
    }
    
    API getAPI() {
        return m_api;
    }
    
    RWColumnReference getRW() {
        return m_rw;
    }
    
    TableReferenceImpl getTable() {
        return m_table;
    }
    
    String getName() {
        return m_name;
    }
    
    boolean isValid() {
        return m_valid;
    }
    
    /**
     * This setter and the ones below store a value and notify the table only when the value
     * actually changes, so setting the current value again is a no-op.
     */
    void setValid(boolean b) {
        if (m_valid != b) {
            m_valid = b;
            updated(true);
        }
    }
    
    int getSQLType() {
        return m_sqlType;
    }
    
    void setSQLType(int sqlType) {
        if (m_sqlType != sqlType) {
            m_sqlType = sqlType;
            updated(true);
        }
    }
    
    String getSQLTypeName() {
        return m_sqlTypeName;
    }
    
    void setSQLTypeName(String sqlTypeName) {
        if (!StringHelpers.equals(m_sqlTypeName, sqlTypeName)) {
            m_sqlTypeName = sqlTypeName;
            updated(true);
        }
    }
    
    int getSQLPrecision() {
        return m_sqlPrecision;
    }
    
    void setSQLPrecision(int sqlPrecision) {
        if (m_sqlPrecision != sqlPrecision) {
            m_sqlPrecision = sqlPrecision;
            updated(true);
        }
    }
    
    int getSQLScale() {
        return m_sqlScale;
    }
    
    void setSQLScale(int sqlScale) {
        if (m_sqlScale != sqlScale) {
            m_sqlScale = sqlScale;
            updated(true);
        }
    }
    
    String getSQLRemarks() {
        return m_sqlRemarks;
    }
    
    void setSQLRemarks(String sqlRemarks) {
        if (!StringHelpers.equals(m_sqlRemarks, sqlRemarks)) {
            m_sqlRemarks = sqlRemarks;
            updated(true);
        }
    }
    
    boolean isPrimaryKey() {
        return m_primaryKey;
    }
    
    void setPrimaryKey(boolean primaryKey) {
        if (m_primaryKey != primaryKey) {
            m_primaryKey = primaryKey;
            updated(true);
        }
    }
    
    int getReferenceCount() {
        return m_referenceCount;
    }
    
    /**
     * Always increments and reports the change; passing false for updateTable lets the caller skip
     * notifying the table. There is no upper bound check.
     */
    void incrementReferenceCount(boolean updateTable) {
        m_referenceCount++;
        updated(updateTable);
    }
    
    /**
     * The count never goes below zero. For example, going from 1 to 0 notifies the table, while a
     * further call leaves the count at 0 and sends nothing.
     */
    void decrementReferenceCount(boolean updateTable) {
        if (m_referenceCount > 0) {
            m_referenceCount--;
            updated(updateTable);
        }
    }
    
    /**
     * Notifies only when asked to and only when the column belongs to a table; with a null table
     * the change stays local.
     */
    private void updated(boolean updateTable) {
        
        if (updateTable && (m_table != null)) {
            m_table.columnUpdated(this);
        }
    }

    // ---
    
    private final API m_api = new API();
    /**
     * There is one view of each kind per column, created with it, so getAPI and getRW always
     * return the same object and fromAPI or fromRW can map it back to this instance.
     */
    private final RW m_rw = new RW();
    
    /**
     * Fixed for the life of the object and set only by the constructors.
     */
    private final String m_name;
    
    private TableReferenceImpl m_table;
    
    /**
     * New columns start out valid.
     */
    private boolean m_valid = true;
    
    private int m_sqlType;
    private String m_sqlTypeName;
    private int m_sqlPrecision;
    private int m_sqlScale;
    private String m_sqlRemarks;
    private boolean m_primaryKey;
    
    /**
     * The number of references to this column, kept at zero or above by decrementReferenceCount.
     */
    private int m_referenceCount = 0;
}
