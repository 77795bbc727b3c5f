/*
 * Builds query result rows column by column and pools recent column values so equal values in a
 * column share one CacheValue instance. A Factory, made by createFactory, keeps one current
 * CachedRow. Each typed setter looks the value up in that column's ValueArray, which returns a
 * pooled instance or stores a clone, and writes the result into the current row. getRow hands out
 * the current row and either drops it, so the next setter starts a new row, or keeps it, so the
 * next setter refills the same object with defaults. ExpandableFactory grows the row and the pools
 * when a setter names a column past the current count.
 */
package com.f1j.data.query;

import com.f1j.util.CollateInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.SortedArray;

public class CachedRow extends com.f1j.util.SharedObj implements Row
{
    /**
     * A fixed-size Factory is used only when metadata is given and the caller does not ask for
     * resettable rows. Otherwise an ExpandableFactory is chosen; with null metadata it starts at
     * one column and grows on demand.
     */
    public static Factory createFactory(QueryMetaData _md, CacheValue defVal, boolean bResettable)
    {
        if(_md != null && !bResettable)
            return new Factory(_md, LOOKBACKSIZE, defVal);
        return new ExpandableFactory(_md, LOOKBACKSIZE, defVal);
    }
    /**
     * Fixed-size when _md is non-null and expandable otherwise, with a newly created CacheValue as
     * the default for unset columns.
     */
    public static Factory createFactory(QueryMetaData _md)
    {
        return createFactory(_md, CacheValue.createCacheValue(), false);
    }
    
    
    /**
     * Copies only the metadata reference, mapped through CopyInfo; the column array is filled in
     * later by sharedCopy.
     */
    protected CachedRow(CachedRow src, CopyInfo info)
    {
        super(src, info);
        m_md = com.f1j.util.Helpers.getDstCopy(src.m_md, info);
    }
    private CachedRow(QueryMetaData _md, int iNumCols)
    {
        m_columns = new CacheValue[iNumCols];
        m_md = _md;
    }

    public Mutable sharedNewInstance(CopyInfo info)
    {
        return new CachedRow(this, info);
    }

    /**
     * Clones the source's column array through Helpers.clone before letting the superclass finish
     * the copy.
     */
    public void sharedCopy(Const src, CopyInfo info)
    {
        CachedRow cRow = ((CachedRow) src);
        m_columns = com.f1j.util.Helpers.clone(cRow.m_columns, info);
        super.sharedCopy(src, info);
    }

    /**
     * Every column gets the same defVal instance, so a column left unset after a reset reads as
     * the factory default.
     */
    private void reset(CacheValue defVal)
    {
        for(int i = 0; i < m_columns.length; i++)
            m_columns[i] = defVal;
    }
    public int getNumColumns(){ return m_columns.length;}
    /**
     * The assert only catches indexes that are too large, and only when assertions are enabled;
     * otherwise a bad index fails with ArrayIndexOutOfBoundsException.
     */
    public final CacheValue getCacheValue(int columnNumber) 
    { 
        assert columnNumber < m_columns.length; 
        return m_columns[columnNumber]; 
    }
    public final void setCacheValue(int columnNumber, CacheValue newVal)
    {
        assert(columnNumber < m_columns.length);
        m_columns[columnNumber] = newVal;
     }
    private CacheValue[] m_columns;
    public final FieldValue getFieldValue(int columnNumber){ return getCacheValue(columnNumber);}
    public QueryMetaData getMetaData() {return m_md;}
    public Row getRow() { return this;}
    private final QueryMetaData m_md;

    /**
     * Copies the existing columns into a new array of iNewSize and fills the added positions with
     * defVal. For example, growing from 2 to 4 keeps columns 0 and 1 and sets columns 2 and 3 to
     * defVal. Its only caller is ExpandableFactory, which always passes a larger size.
     */
    private void resizeArray(int iNewSize, CacheValue defVal)
    {
        CacheValue[] oldVals = m_columns;
        m_columns = new CacheValue[iNewSize];
        for(int i=0; i<m_columns.length; i++)
        {
            if(i<oldVals.length)
                m_columns[i] = oldVals[i];
            else
                m_columns[i] = defVal;;
        }
    }
    
    /**
     * Number of distinct recent values each column's ValueArray holds before it starts evicting
     * the least recently used one.
     */
    private final static int LOOKBACKSIZE = 50;
    /**
     * Fills one row at a time. Here a column number at or past m_iNumCols makes the setters throw
     * ArrayIndexOutOfBoundsException; ExpandableFactory grows instead.
     */
    public static class Factory
    {
        private Factory(QueryMetaData _md, int iLookBackSize, CacheValue defVal)
        {
            m_md = _md;
            // Without metadata the factory starts with one column, and only the expandable
            // subclass can grow past it.
            m_iNumCols = (m_md!=null ? m_md.getFieldCount() : 1);
            m_iLookBackSize = iLookBackSize;
            // One value pool per column, so values are shared only within the same column.
            m_oldVals = new ValueArray[m_iNumCols];
            for(int i=0; i<m_oldVals.length; i++)
                m_oldVals[i] = new ValueArray(m_iLookBackSize);
            m_defVal = defVal;
        }
        
        private CachedRow m_curRow = null;
        protected CacheValue m_defVal = CacheValue.createCacheValue();
        private QueryMetaData m_md;
        protected int m_iNumCols = 0;
        protected ValueArray[] m_oldVals;
        protected int m_iLookBackSize;
        /**
         * Creates the row lazily on the first setter call after construction or reset(). It also
         * applies here the reset deferred by getRow(false), so the old contents stay readable
         * until the next value is set. The column number is unused in this class and exists for
         * the expandable override.
         */
        protected CachedRow getCurrentRow(int columnNumber)
        {
            if(m_curRow == null)
            {
                m_curRow = new CachedRow(m_md, m_iNumCols);
                m_curRow.reset(m_defVal);
            }
            if(m_bReset)
            {
                m_curRow.reset(m_defVal);
                m_bReset = false;
            }
            return m_curRow;
        }
        
        /**
         * Stores a new CacheValue from createCacheValue() directly, bypassing the column pool.
         */
        public void setNull(int columnNumber) 
        {
            getCurrentRow(columnNumber).m_columns[columnNumber] = CacheValue.createCacheValue();
        }
        /**
         * Each typed setter resets the column pool's probe to the value and stores the pooled
         * instance. As a result, the row may hold the same CacheValue object as other rows built
         * by this factory.
         */
        public void setByte(int columnNumber, byte val) 
        {
            getCurrentRow(columnNumber).m_columns[columnNumber] = m_oldVals[columnNumber].getByteValue(val);
        }
        public void setShort(int columnNumber, short val) 
        {
            getCurrentRow(columnNumber).m_columns[columnNumber] = m_oldVals[columnNumber].getShortValue(val);
        }
        public void setInt(int columnNumber, int val) 
        {
            getCurrentRow(columnNumber).m_columns[columnNumber] = m_oldVals[columnNumber].getIntValue(val);
        }
        public void setLong(int columnNumber, long val) 
        {
            getCurrentRow(columnNumber).m_columns[columnNumber] = m_oldVals[columnNumber].getLongValue(val);
        }
        public void setDecimal(int columnNumber, java.math.BigDecimal val) 
        {
            getCurrentRow(columnNumber).m_columns[columnNumber] = m_oldVals[columnNumber].getDecimalValue(val);
        }
        public void setFloat(int columnNumber, float val) 
        {
            getCurrentRow(columnNumber).m_columns[columnNumber] = m_oldVals[columnNumber].getFloatValue(val);
        }
        public void setDouble(int columnNumber, double val) 
        {
             getCurrentRow(columnNumber).m_columns[columnNumber] = m_oldVals[columnNumber].getDoubleValue(val);

        }
        public void setBoolean(int columnNumber, boolean val) 
        {
            getCurrentRow(columnNumber).m_columns[columnNumber] = m_oldVals[columnNumber].getBooleanValue(val);
        }
        public void setString(int columnNumber, String val) 
        {
            getCurrentRow(columnNumber).m_columns[columnNumber] = m_oldVals[columnNumber].getStringValue(val);
        }
        public void setDate(int columnNumber, java.sql.Date val) 
        {
            getCurrentRow(columnNumber).m_columns[columnNumber] = m_oldVals[columnNumber].getDateValue(val);
        }
        public void setTime(int columnNumber, java.sql.Time val) 
        {
            getCurrentRow(columnNumber).m_columns[columnNumber] = m_oldVals[columnNumber].getTimeValue(val);
        }
        public void setTimestamp(int columnNumber, java.sql.Timestamp val)
        {
            getCurrentRow(columnNumber).m_columns[columnNumber] = m_oldVals[columnNumber].getTimestampValue(val);
        }
        
        /**
         * The isNull overloads call setNull when the flag is set, and val is ignored in that case.
         */
        public void setByte(int columnNumber, byte val, boolean isNull) 
        { 
            if(isNull) setNull(columnNumber); else setByte(columnNumber, val); 
        }
        public void setShort(int columnNumber, short val, boolean isNull) 
        { 
            if(isNull) setNull(columnNumber); else setShort(columnNumber, val); 
        }
        public void setInt(int columnNumber, int val, boolean isNull) 
        { 
            if(isNull) setNull(columnNumber); else setInt(columnNumber, val); 
        }
        public void setLong(int columnNumber, long val, boolean isNull) 
        { 
            if(isNull) setNull(columnNumber); else setLong(columnNumber, val); 
        }
        public void setDecimal(int columnNumber, java.math.BigDecimal val, boolean isNull) 
        { 
            if(isNull) setNull(columnNumber); else setDecimal(columnNumber, val); 
        }
        public void setFloat(int columnNumber, float val, boolean isNull) 
        { 
            if(isNull) setNull(columnNumber); else setFloat(columnNumber, val); 
        }
        public void setDouble(int columnNumber, double val, boolean isNull) 
        { 
            if(isNull) setNull(columnNumber); else setDouble(columnNumber, val); 
        }
        public void setBoolean(int columnNumber, boolean val, boolean isNull) 
        { 
            if(isNull) setNull(columnNumber); else setBoolean(columnNumber, val); 
        }
        public void setString(int columnNumber, String val, boolean isNull) 
        { 
            if(isNull) setNull(columnNumber); else setString(columnNumber, val); 
        }
        public void setDate(int columnNumber, java.sql.Date val, boolean isNull) 
        { 
            if(isNull) setNull(columnNumber); else setDate(columnNumber, val); 
        }
        public void setTime(int columnNumber, java.sql.Time val, boolean isNull) 
        { 
            if(isNull) setNull(columnNumber); else setTime(columnNumber, val); 
        }
        public void setTimestamp(int columnNumber, java.sql.Timestamp val, boolean isNull) 
        { 
            if(isNull) setNull(columnNumber); else setTimestamp(columnNumber, val); 
        }

        
        /**
         * Set by getRow(false) so that the next getCurrentRow refills the current row with
         * defaults instead of creating a new one.
         */
        private boolean m_bReset = false;
        /**
         * Returns the current row, which is null if no setter has run since construction or the
         * last reset. With bReset true the factory forgets the row, so later setters build a new
         * object and the returned row stays unchanged. With false the same object is reused and
         * its columns are overwritten from the next setter on, so the caller must read it first.
         */
        public CachedRow getRow(boolean bReset) 
        { 
            CachedRow rv = m_curRow;
            if(bReset)
                reset();
            else
                m_bReset = true;
            return rv; 
        }
        /**
         * The no-argument form hands the row off so that later setters cannot overwrite it.
         */
        public  CachedRow getRow(){ return getRow(true);}
        public void reset()
        {
            m_curRow = null;
            m_bReset = false;
        }

    }
    
   /**
    * Used for resettable rows, or when no metadata supplies a column count.
    */
   public static class ExpandableFactory extends Factory
    {
        private ExpandableFactory(QueryMetaData _md, int iLookBackSize, CacheValue defVal)
        {
            super(_md, iLookBackSize, defVal);
        }

        /**
         * Grows the pool array the way resizeArray grows the row, keeping the existing pools with
         * their cached values.
         */
        private void resizeOldValues(int iNewSize)
        {
            ValueArray[] oldVals = m_oldVals;
            m_oldVals = new ValueArray[iNewSize];
            for(int i=0; i<m_oldVals.length; i++)
            {
                if(i<oldVals.length)
                    m_oldVals[i] = oldVals[i];
                else
                    m_oldVals[i] = new ValueArray(m_iLookBackSize);
            }
        }

        /**
         * Setting a column past the count grows both the current row and the pools to
         * columnNumber+1. For example, with 1 column, setInt(3, v) makes 4 columns, and columns 1
         * and 2 get the default. Java evaluates the setter's left side first, so the grown pool
         * array is in place before m_oldVals is read. Rows already handed out keep their old
         * length.
         */
        protected CachedRow getCurrentRow(int columnNumber)
        {
            CachedRow rv = super.getCurrentRow(columnNumber);
            if(columnNumber >= m_iNumCols)
            {
                m_iNumCols = columnNumber+1;
                rv.resizeArray(m_iNumCols, m_defVal);
                resizeOldValues(m_iNumCols);
            }
            return rv;
        }
        
    }
        

    /**
     * Sorted pool of recent values for one column, ordered by CacheValue.compare. Each entry
     * carries a counter stamp so the least recently used entry can be found.
     */
    private static class ValueArray extends SortedArray
    {
        private ValueArray(int iOldMaxSize)
        {
            super(Value.class);
            m_iOldMaxSize = iOldMaxSize;
            m_iMaxSize = iOldMaxSize;
        }

        /**
         * Probe reused for every lookup. The typed getters reset its CacheValue in place, which is
         * why the pool stores a clone rather than the probe's value.
         */
        private final Value m_findValue = new Value(null, 0);
        /**
         * Current pool limit: m_iOldMaxSize normally, dropped to 1 after a long run of misses.
         */
        private int m_iMaxSize;
        private final int m_iOldMaxSize;
        /**
         * Recency counter. Each lookup takes the next value, so a larger slot means a more
         * recently used entry.
         */
        private int m_iNum = Integer.MIN_VALUE;
        /**
         * Counts consecutive misses; any hit sets it back to 0.
         */
        private int m_iDidNotFindIt = 0;
        private Value getValue(int index) { return (Value) getObjectFast(index); }
        /**
         * On a miss, inserts a clone of cv, first evicting the entry with the smallest slot when
         * the pool is full. On a hit, restamps the found entry. Either way it returns the pooled
         * instance rather than the probe's value.
         */
        private CacheValue getCacheValue(CacheValue cv)
        {
            m_findValue.setCacheValue(cv);
            int findret = findItem(m_findValue);
            Value newVal;
            if(findret < 0)
            {
                ++m_iDidNotFindIt;
                if(m_iMaxSize > 0 && getSize() >= m_iMaxSize)
                {
                    // Linear scan for the oldest entry. For example, with slots 5, 2 and 9 at
                    // indexes 0 to 2, index 1 is chosen.
                    int oldestindx = 0;
                    int oldestslt = getValue(0).getSlot();
                    for(int i=getSize() -1; i>=1; --i)
                    {   
                        int slot = getValue(i).getSlot();
                        if(slot < oldestslt)
                        {
                            oldestslt = slot;
                            oldestindx = i;
                        }
                    }
                    newVal = getValue(oldestindx);
                    // The entry is deleted and re-added because its new value changes its sorted
                    // position; the Value object itself is reused.
                    delete(oldestindx, 1);
                    newVal.setCacheValue((CacheValue) cv.clone(null));
                    newVal.setSlot(m_iNum++);
                }
                else
                {
                    newVal = new Value((CacheValue) cv.clone(null), m_iNum++);
                }
                addItem(newVal);
                // More consecutive misses than the limit turn pooling almost off. With a limit of
                // 50, the 51st miss in a row sets the limit to 1 and calls setSize(1, true). The
                // next hit restores the limit of 50.
                if(m_iMaxSize > 1 && m_iDidNotFindIt > m_iMaxSize)
                {
                    m_iMaxSize = 1;
                    setSize(1, true);
                }
            }
            else
            {
                // A hit takes a fresh slot, marking the entry most recently used, and restores the
                // full limit.
                CachedRow.Value v = getValue(findret);
                v.setSlot(m_iNum++);
                m_iDidNotFindIt = 0;
                m_iMaxSize = m_iOldMaxSize;
                newVal = v;
            }

            return newVal.getCacheValue();
        }
        
        public Mutable newInstance(CopyInfo info) 
        { 
            throw new UnsupportedOperationException(); 
        }

        /**
         * Each typed getter resets the probe's CacheValue to the input and then looks it up.
         */
        private CacheValue getByteValue(byte in)
        {
            return getCacheValue(CacheValue.resetCacheValue(m_findValue.getCacheValue(), in));
        }
        private CacheValue getShortValue(short in)
        {
            return getCacheValue(CacheValue.resetCacheValue(m_findValue.getCacheValue(), in));
        }
        private CacheValue getIntValue(int in)
        {
            return getCacheValue(CacheValue.resetCacheValue(m_findValue.getCacheValue(), in));
        }

        private CacheValue getLongValue(long in)
        {
        return getCacheValue(CacheValue.resetCacheValue(m_findValue.getCacheValue(), in));
        }
        private CacheValue getDecimalValue(java.math.BigDecimal in)
        {
        return getCacheValue(CacheValue.resetCacheValue(m_findValue.getCacheValue(), in));
        }
        private CacheValue getFloatValue(float in)
        {
        return getCacheValue(CacheValue.resetCacheValue(m_findValue.getCacheValue(), in));
        }
        private CacheValue getDoubleValue(double in)
        {
        return getCacheValue(CacheValue.resetCacheValue(m_findValue.getCacheValue(), in));
        }
        private CacheValue getBooleanValue(boolean in)
        {
            return getCacheValue(CacheValue.resetCacheValue(m_findValue.getCacheValue(), in));
        }
        private CacheValue getStringValue(String in)
        {
            return getCacheValue(CacheValue.resetCacheValue(m_findValue.getCacheValue(), in));
        }
        private CacheValue getDateValue(java.sql.Date in)
        {
            return getCacheValue(CacheValue.resetCacheValue(m_findValue.getCacheValue(), in));
        }
        private CacheValue getTimeValue(java.sql.Time in)
        {
            return getCacheValue(CacheValue.resetCacheValue(m_findValue.getCacheValue(), in));
        }
        private CacheValue getTimestampValue(java.sql.Timestamp in)
        {
        return getCacheValue(CacheValue.resetCacheValue(m_findValue.getCacheValue(), in));
        }
    }
   
    /**
     * Pool entry whose order comes from its CacheValue alone. The slot is only a recency stamp, so
     * changing it needs no re-sort.
     */
    private static class Value extends Obj
    {
        public Mutable newInstance(CopyInfo info)
        {
            throw new UnsupportedOperationException();
        }
        public void copy(Const src, CopyInfo info)
        {
            throw new UnsupportedOperationException();
        }

        private Value(CacheValue cv, int slot)
        {
            m_cv = cv;
            m_iSlot = slot;
        }

        private void setCacheValue(CacheValue cv) { m_cv = cv; }
        private CacheValue getCacheValue() { return m_cv; }

        private int m_iSlot;
        private CacheValue m_cv;

        public final int compare(Const other, CollateInfo info)
        {
            return m_cv.compare(((Value) other).getCacheValue());
        }
        private int getSlot(){ return m_iSlot; }
        private void setSlot(int slot){ m_iSlot = slot; }
   }
}
