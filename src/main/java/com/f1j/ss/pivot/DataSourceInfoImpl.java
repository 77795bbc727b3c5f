package com.f1j.ss.pivot;

import com.f1j.data.query.DataQuery;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcConsolidationRange;
import com.f1j.ss.CalcEngine;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.ConsolidationProducer;
import com.f1j.ss.CopyInfo;
import com.f1j.ss.Entry;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.util.Array;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidStateException;

import java.io.File;

/**
 * DataSourceInfoImpl class
 * <p>
 * A class that holds the data source information of a pivot range.
 * Data source settings can be put in this instance after which you can construct a pivot range
 */
public class DataSourceInfoImpl implements DataSourceInfo {
    private final SheetImpl m_sheet; // The sheet this data source info belongs to
    private CalcConsolidationRange m_originalList; // The original list formula
    private DataQuery m_originalF1Query; // The original f1 query
    private EType m_type; // The type of data source being used
    private boolean m_isNewPivotRange; // Is this pivot range new?
    private PivotRangeImpl m_currentPivotRange; // The pivot range that uses this data source info
    private CalcConsolidationRange m_list; // The list formula that serves as a source
    private DataQuery m_f1Query; // The f1 query that serves as a source
    private Entry m_entry; // The entry used to parse list strings
    private PivotRangeImpl m_sourcePivotRange; // The source pivot range by which new pivot range shall gain data
    private Array m_pivotRanges; // An array of all the pivot ranges in the book
    private final TAreaConst m_originalSelection; // The original range of cells

    /**
     * Create a new DataSourceInfoImpl that represents this data source.
     * @param sheet - The sheet that will hold the data for this input
     * @param selection - The selected cells, or null
     */
    DataSourceInfoImpl(SheetImpl sheet, TAreaConst selection) {
        m_sheet = sheet;
        m_type = EType.eList;
        m_isNewPivotRange = true;
        m_currentPivotRange = null;
        m_list = null;
        m_f1Query = null;
        m_pivotRanges = new Array(PivotRangeImpl.class);
        // The pivot ranges are read once, here. Later counts and source choices use this snapshot,
        // and the first range becomes the default source.
        getBook().getPivotGroupImpl().getPivotRanges(m_pivotRanges);
        if (m_pivotRanges.getSize() > 0)
            m_sourcePivotRange = (PivotRangeImpl)m_pivotRanges.getObject(0);
        // The selection is copied, so later changes to the caller's area do not change the default
        // list.
        m_originalSelection = (selection == null) ? null : new TArea(selection);
    }

    /**
     * Public methods call one another while holding this lock, for example through getType(), so
     * it is taken nested.
     */
    public void getLock() {
        m_sheet.getLock();
    }

    public void releaseLock() {
        m_sheet.releaseLock();
    }

    private final SheetImpl getSheet() {
        return m_sheet;
    }

    private final BookImpl getBook() {
        return (BookImpl)m_sheet.getBook();
    }

    private final CalcEngine getCalcEngine() {
        return getBook().getCalcEngine();
    }

    /**
     * Makes a formula based on given parameters
     */
    private CalcFormula makeFormula(Sheet sheet, int row1, int col1, int row2, int col2) {
        TArea area = new TArea(row1, col1, row2, col2);
        CalcFormula f;
        // A null sheet uses the overload that takes no sheet.
        if (sheet == null)
            f = getCalcEngine().areaToFormula(area);
        else
            f = getCalcEngine().areaToFormula((SheetImpl)sheet, getBook(), area);
        return f;


    }


    
    public CalcFormula getDefaultFormula() {
        // Make the default formula from the selection
        if (m_originalSelection != null) {
            if (m_originalSelection.isSingleCell()) {
                 // Check if we can grow to a source area (i.e. a table)
                TArea area = new TArea(m_originalSelection);
                // A single cell is grown into the surrounding block. If it stays a single cell,
                // there is no default and null is returned.
                getSheet().growRange(area, 0, 0, 0x7FFF);
                if (!area.isSingleCell())
                    return makeFormula(
                        getSheet(), area.getRow1(), area.getCol1(), area.getRow2(),
                        area.getCol2());
            } else if (!getSheet().allCellsInRangeAreEmpty(m_originalSelection))
                return makeFormula(
                    getSheet(), m_originalSelection.getRow1(), m_originalSelection.getCol1(),
                    m_originalSelection.getRow2(), m_originalSelection.getCol2());
        }
        return null;
    }

    public EType getType() {
        getLock();
        try {
            return m_type;
        } finally {
            releaseLock();
        }
    }

    public void setType(EType type) throws InvalidStateException {
        getLock();
        try {
            // The pivot-range type is allowed only when the book had at least one pivot range at
            // construction.
            if (type == EType.ePivotRange && m_pivotRanges.getSize() == 0)
                throw new InvalidStateException();
            m_type = type;
        } finally {
            releaseLock();
        }
    }

    public DataQuery getDataQuery() throws InvalidStateException {
        getLock();
        try {
            if (getType() != EType.eF1ExternalData)
                throw new InvalidStateException();
            return m_f1Query;
        } finally {
            releaseLock();
        }
    }

    public void setDataQuery(DataQuery dq) throws InvalidArgumentException, InvalidStateException {
        getLock();
        try {
            // A null query is rejected before the type changes, so a failed call leaves the type
            // as it was.
            if (dq == null)
                throw new InvalidArgumentException(InvalidArgumentException.eInvalidF1DataSource);
            setType(EType.eF1ExternalData);
            m_f1Query = dq;
        } finally {
            releaseLock();
        }
    }

    public com.f1j.ss.Range getList() throws InvalidStateException {
        getLock();
        try {
            if (getType() != EType.eList)
                throw new InvalidStateException();
            CalcFormula f = getListFormula();
            // There is no list when there is no explicit formula and the selection gives no
            // default.
            if (f == null)
                return null;
            TArea area = new TArea();
            f.getRange(area);
            return new com.f1j.ss.RangeImpl(f.get3dSheet(), area).getRangeAPI();
        } finally {
            releaseLock();
        }
    }

    public CalcFormula getListFormula() throws InvalidStateException {
        getLock();
        try {
            if (getType() != EType.eList)
                throw new InvalidStateException();
            return (m_list == null) ? getDefaultFormula() : m_list.getFormula(getBook());
        } finally {
            releaseLock();
        }
    }

    private String getListString(BasicLocaleInfo bli) throws InvalidStateException {
        assert getBook().getGroup().hasLock();
        if (getType() != EType.eList)
            throw new InvalidStateException();
        CalcFormula f = getListFormula();
        if (f == null)
            return "";
        else
            return getCalcEngine().unparse(
                f, getBook(), null, 0, 0, bli, 1076887554).toString();
    }

    public String getListString() throws InvalidStateException {
        getLock();
        try {
            // The non-local variant passes a fixed locale argument. getListStringLocal uses the
            // group's current locale info.
            return getListString(getBook().getGroup().getBasicLocaleInfo(536870912));
        } finally {
            releaseLock();
        }
    }

    public String getListStringLocal() throws InvalidStateException {
        getLock();
        try {
            return getListString(getBook().getGroup().getBasicLocaleInfo());
        } finally {
            releaseLock();
        }
    }

    public void setList(com.f1j.ss.Range range) throws SelectionException, com.f1j.util.InvalidArgumentException,
        InvalidStateException, com.f1j.ss.InvalidDataException {
        getLock();
        try {
            if (range == null)
                throw new com.f1j.ss.InvalidArgumentException(com.f1j.ss.InvalidArgumentException.eIllegalRange);
            com.f1j.ss.RangeImpl r = com.f1j.ss.RangeImpl.fromAPI(range);
            // Only one area on one sheet can serve as a list.
            if (r.getSheetCount() != 1)
                throw new SelectionException(SelectionException.eNoMultipleSheets);
            if (r.getAreaCount() != 1)
                throw new SelectionException(SelectionException.eOnlyOneArea);
            setList(
                r.getSheet(0), r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2());
        } finally {
            releaseLock();
        }
    }

    public void setList(Sheet sheet, int row1, int col1, int row2, int col2)
        throws SelectionException, com.f1j.util.InvalidArgumentException, InvalidStateException,
        com.f1j.ss.InvalidDataException {
        getLock();
        try {
            setList(makeFormula(sheet, row1, col1, row2, col2));
        } finally {
            releaseLock();
        }
    }

    public void setList(CalcFormula f) throws SelectionException,
        com.f1j.util.InvalidArgumentException, InvalidStateException, com.f1j.ss.InvalidDataException {
        getLock();
        try {
            if (f == null)
                throw new InvalidArgumentException(InvalidArgumentException.eInvalidSourceReference);

            // The list is stored before the type is set. setType(eList) never throws, so both
            // always change together.
            m_list = getCalcEngine().getConsolidationRange(getSheet(), f, false, true);
            setType(EType.eList);
        } finally {
            releaseLock();
        }
    }

    private final void setList(String range, BasicLocaleInfo bli)
        throws SelectionException, F1Exception {
        assert getBook().getGroup().hasLock();
        // The same flags as in the unparse in getListString are used, so a string read back parses
        // the same way. m_entry is passed back in for reuse.
        m_entry = getSheet().parseEntry(range, 0, 0, 1076887554, m_entry, bli);
        setList(m_entry.getFormula());
    }

    public void setList(String range) throws SelectionException, F1Exception {
        getLock();
        try {
            setList(range, getBook().getGroup().getBasicLocaleInfo(536870912));
        } finally {
            releaseLock();
        }
    }

    public void setListLocal(String list) throws SelectionException, F1Exception {
        getLock();
        try {
            setList(list, getBook().getGroup().getBasicLocaleInfo());
        } finally {
            releaseLock();
        }
    }

    public PivotRange getExistingPivotRangeUsing(CalcFormula f) throws com.f1j.util.InvalidArgumentException,
             com.f1j.util.SelectionException, com.f1j.ss.InvalidDataException {
        
        getLock();
        try {
            PivotRangeImpl existingPivotRange = null;
            // If no current pivot range is set, a new pivot range is being created
            if (m_currentPivotRange == null) {
                // Create a consolidation range out of the specified calc formula
                CalcConsolidationRange ccr =
                    getCalcEngine().getConsolidationRange(getSheet(), f, false, true);
                // Use the consolidation range to retrieve the pivot range that owns it
                existingPivotRange = getBook().getPivotGroupImpl().getPivotRange(ccr);
            }
            return (existingPivotRange == null) ? null : existingPivotRange.getAPI();
        } finally {
            releaseLock();
        }
    }

    private ConsolidationProducer findProducer(DataQuery dq) {
        PivotGroupImpl pg = getBook().getPivotGroupImpl();
        int count = pg.getCacheCount();
        ConsolidationProducer cp = null;

        // Figure out whether the query is used in any of the caches
        for (int idx = 0; idx < count; idx++) {

            CacheImpl cimpl = pg.getCacheImpl(idx);
            // The cast below relies on every cache of this source type having an F1DataSource
            // producer.
            if (cimpl.getDataSourceType() != 3)
                continue;

            F1DataSource f1ds = (F1DataSource)cimpl.getProducer();
            DataQuery pdq = f1ds.getQuery();
            // Queries match by identity, and the first cache that matches wins.
            if (pdq != dq)
                continue;

            cp = f1ds;
            break;
        }
        return cp;
    }

    public PivotRange getExistingPivotRangeUsing(DataQuery dq)
        throws com.f1j.util.InvalidArgumentException {
        
        getLock();
        try {
            PivotRangeImpl existingPivotRange = null;
            // If no current pivot range is set, a new pivot range is being created
            if (m_currentPivotRange == null) {

                // Find the producer that uses the specified query
                ConsolidationProducer cp = findProducer(dq);
                // Use the producer to retrieve the pivot range that owns it
                existingPivotRange = getBook().getPivotGroupImpl().getPivotRange(cp);
            }
            return (existingPivotRange == null) ? null : existingPivotRange.getAPI();
        } finally {
            releaseLock();
        }
    }

    public int getPivotRangeCount() {
        getLock();
        try {
            return m_pivotRanges.getSize();
        } finally {
            releaseLock();
        }
    }

    public String getPivotRangeDisplayName(PivotRange pr) {
        SheetImpl fromSheet = PivotRangeImpl.fromAPI(pr).getSheet();
        StringBuffer buf = new StringBuffer();
        // Ranges on another sheet get a prefix. Sheets are compared by identity, so another sheet
        // in this book is also prefixed. Example: book "/data/Sales.xls", sheet "Sheet1", range
        // "PR1" gives "[Sales.xls]Sheet1!PR1". On this sheet it gives just "PR1".
        if (fromSheet != getSheet()) {
            buf.append('[');
            String name = fromSheet.getBook().getName();
            int nameIdx = name.lastIndexOf(File.separatorChar);
            if (nameIdx >= 0)
                name = name.substring(nameIdx + 1);
            buf.append(name);
            buf.append(']');
            buf.append(fromSheet.getName());
            buf.append('!');
        }
        buf.append(pr.getName());
        return buf.toString();
    }

    public PivotRange[] getPivotRanges() throws InvalidStateException {
        getLock();
        try {
            if (getType() != EType.ePivotRange)
                throw new InvalidStateException();
            int count = getPivotRangeCount();
            PivotRange[] pr = new PivotRange[count];
            for (int idx = 0; idx < count; idx++)
                pr[idx] = getPivotRangeImpl(idx).getAPI();
            return pr;
        } finally {
            releaseLock();
        }
    }

    public PivotRange getSourcePivotRange() throws InvalidStateException {
        getLock();
        try {
            if (getType() != EType.ePivotRange)
                throw new InvalidStateException();
            PivotRangeImpl pr = m_sourcePivotRange;
            // With no chosen source, the range being edited is reported.
            if (pr == null)
                pr = m_currentPivotRange;
            return (pr == null) ? null : pr.getAPI();
        } finally {
            releaseLock();
        }
    }

    public void setSourcePivotRange(PivotRange pr) throws InvalidStateException {
        getLock();
        try {
            // The type is set first, so when the book has no pivot ranges this throws before the
            // source is stored.
            setType(EType.ePivotRange);
            m_sourcePivotRange = PivotRangeImpl.fromAPI(pr);
        } finally {
            releaseLock();
        }
    }

    private PivotRangeImpl getPivotRangeImpl(int idx) {
        return (PivotRangeImpl)m_pivotRanges.getObject(idx);
    }

    /**
      * Check that specified parameters are valid.
      * @throws InvalidArgumentException - Thrown when one or more arguments are invalid
     */
    void check() throws InvalidArgumentException, F1Exception {
        // Only the external-data type needs a query. The other types are not checked here.
        if (m_type == EType.eF1ExternalData && m_f1Query == null)
            throw new InvalidArgumentException(InvalidArgumentException.eInvalidF1DataSource);
        // Other types are not checked
    }

    private void setCacheAndRefresh
        (PivotRangeImpl pvr, CacheImpl cacheImpl) throws com.f1j.util.InvalidDataException, F1Exception {
        BookImpl book = pvr.getBook();
        pvr.setCache(cacheImpl);
        book.getPivotGroupImpl().addCache(cacheImpl);
        try {
            pvr.refresh();
        } catch (F1Exception ex) {
            book.getPivotGroupImpl().removeCache(cacheImpl);
            throw ex;
        }
    }

    private PivotRangeImpl clonePivotRange
        (PivotRangeImpl pvr, ConsolidationProducer producer) 
        throws com.f1j.util.InvalidDataException, F1Exception {
        BookImpl book = pvr.getBook();
        SheetImpl targetSheet = pvr.getSheet();
        BookImpl newBook = new BookImpl(book.getGroup());
        newBook.initBook();
        SheetImpl newSheet = (SheetImpl)newBook.getSheet(0);
        PivotRangeImpl tmpPvr = null;
        try {
            // The range is moved through a scratch book: it is copied out, the copy gets the new
            // producer, the original dies, and the copy is cloned back onto the target sheet. The
            // producer is swapped on the copy before the original dies.
            tmpPvr = (PivotRangeImpl)pvr.clone(new CopyInfo(newSheet, targetSheet));
            tmpPvr.getCache().setProducer(producer);
            pvr.die(true);
            PivotRangeImpl tarPvr = (PivotRangeImpl)tmpPvr.clone(new CopyInfo(targetSheet, newSheet));
            // The scratch copy is removed from the group's release-lock listeners so it is not
            // called back after its book has quit the group.
            book.getGroup().removeReleaseLockListener(tmpPvr);
            tarPvr.putAnchorsOnSheet();
            targetSheet.addPivotRange(tarPvr);
            try {
                tarPvr.refresh();
            } catch (F1Exception ex) {
                // A copy that cannot be refreshed leaves the sheet and stops listening to the cache.
                tarPvr.die(false);
                throw ex;
            }
            return tarPvr;
        } finally {
            // The scratch copy stops listening to the cache and the scratch book leaves the
            // group, whether the move succeeds or fails.
            if (tmpPvr != null)
                tmpPvr.dispose();
            newBook.quitGroup();
        }
    }

    /**
     * Get the pivot range based on this data source info object and a given pivot range
     * @see PivotRange
     * @return A pivot range that is represented by the given pivot range object (refreshed if necessary)
     * @param pvr - The pivot range that specifies the location of the pivot range you're constructing
     * @throws com.f1j.util.InvalidDataException - If the data source info is invalid
     * @throws F1Exception - Thrown when any other exception occurs
     */
    PivotRangeImpl get(PivotRangeImpl pvr) throws com.f1j.util.InvalidDataException, F1Exception {
        // The result can be a different object from pvr when the range is rebuilt with a new
        // producer, so callers must keep the returned range.
        assert pvr != null;

        BookImpl book = pvr.getBook();

        if (m_type == EType.eList) { // We are setting a list
            if (m_list == null)
                setList(getDefaultFormula());
            if (m_isNewPivotRange) { // Is the pivot range new?
                setCacheAndRefresh(pvr, new CacheImpl(book, m_list));
            } else { // Has this pivot range been made already?
                // This is an identity check against the snapshot taken in put(). Only a different
                // range object counts as a change.
                if (m_list != m_originalList) /* list formula has changed */{
                    pvr = clonePivotRange(pvr, (ConsolidationProducer)m_list);
                } // else, no change in formula, no need to refresh
            }
        } else if (m_type == EType.eF1ExternalData) {// We are setting an f1 query
            assert m_f1Query != null;
            if (m_isNewPivotRange) { // New pivot range?
                F1DataSource f1ds = new F1DataSource(book);
                f1ds.setQuery(m_f1Query);
                // m_list may be null here. The cache's producer is replaced at once by the query
                // source, and producer and consumer are linked both ways.
                CacheImpl cacheImpl = new CacheImpl(book, m_list);
                cacheImpl.setProducer(f1ds);
                f1ds.setConsumer(cacheImpl);
                setCacheAndRefresh(pvr, cacheImpl);
            } else { // Not a new pivot range, has it been made already?
                if (m_f1Query != m_originalF1Query) { // query has changed
                    F1DataSource f1ds = new F1DataSource(book);
                    f1ds.setQuery(m_f1Query);
                    pvr = clonePivotRange(pvr, (ConsolidationProducer)f1ds);
                    // The consumer is linked to the cache of the range returned by the clone, not
                    // to the range that died.
                    f1ds.setConsumer(pvr.getCache());
                } // else, no change in query, no need to refresh
            }
        } else if (m_type == EType.ePivotRange) { // using another pivot range as source
            assert m_sourcePivotRange != null;
            // Using the range itself as its own source leaves its cache untouched. Otherwise the
            // source cache is copied into this range's pivot group.
            if (m_sourcePivotRange != pvr) { // changing source pivot range
                PivotGroupImpl pg = m_sourcePivotRange.getPivotGroup();
                CacheImpl sourceCacheImpl = m_sourcePivotRange.getCache();
                CacheImpl destCacheImpl = pvr.getPivotGroup().makeCopy(pg, sourceCacheImpl);
                pvr.setCache(destCacheImpl);
                destCacheImpl.updateListener(pvr);
            }
        } else {
            assert Debug.dumpStack();
        }

        return pvr;
    }

    /**
     * Put the given pivot range's properties in this instance of data source info.
     * @param cpvr - the pivot range whose properties are to be put in this instance
     */
    void put(PivotRangeImpl cpvr) {
        assert cpvr != null;

        CacheImpl cacheImpl = cpvr.getCache();
        ConsolidationProducer cp = cacheImpl.getProducer();

        m_type = cacheImpl.getSourceTypeForAPI();
        m_isNewPivotRange = false;
        m_currentPivotRange = cpvr;

        if (m_type == EType.eList) { // Getting from a list
            m_list = (CalcConsolidationRange)cp;
        } else if (m_type == EType.eF1ExternalData) { // Getting from an f1 query
            m_f1Query = ((F1DataSource)cp).getQuery();
        } else {
            assert Debug.dumpStack(); // None of those? What is it?
        }
        // Both snapshots are taken after the fields are filled, so get() rebuilds only when a
        // setter later stores a different object. Types other than list or query leave m_list and
        // m_f1Query as they were.
        m_originalList = m_list;
        m_originalF1Query = m_f1Query;
    }
}
