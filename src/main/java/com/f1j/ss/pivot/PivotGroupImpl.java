/*
 * Keeps the pivot caches of one book and sends error, decision and change events for the pivot
 * ranges found on that book's sheets. A cache is appended with a legacy index; remove only flags
 * it unused, and compact later calls die on flagged caches and squeezes the array. gc first marks
 * caches that have listeners as used so they survive. Decision queries run a vetoable event
 * through the decision listeners and turn a veto into false. The PivotGroup interface is served by
 * the inner API object, which wraps calls in the book lock, while the on* callbacks assert that
 * the caller already holds it. After a report is viewed the book is recalculated and caches of
 * data source type 0 whose producer stays in this book are refreshed.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcConsolidationRange;
import com.f1j.ss.ConsolidationProducer;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.reports.ReportEventListener;
import com.f1j.ss.reports.ReportStatus;
import com.f1j.util.Array;
import com.f1j.util.ChangeListener;
import com.f1j.util.ChangeListenerList;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.F1PropertyVetoException;
import com.f1j.util.Helpers;
import com.f1j.util.IndexArray;
import com.f1j.util.ListenerList;
import com.f1j.util.ListenerMediator;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.SharedConst;
import com.f1j.util.SharedObj;

import java.util.EventListener;
import java.util.EventObject;

public class PivotGroupImpl extends SharedObj implements ValidationWrapper.Validator, ReportEventListener {
    /**
     * Scratch list that each validate call clears and refills with the pivot ranges of every
     * sheet.
     */
    private final Array<PivotRangeImpl> m_tempPivotRanges;

    /**
     * Holds the error type in a field so the single shared error event can read it while listeners
     * are notified.
     */
    public static class ErrorListenerList extends ListenerList {
        private ErrorListener.EType m_type;

        @Override
        protected void notifyListener(EventListener listener, EventObject event) {
            ((ErrorEvent) event).notify((ErrorListener) listener);
        }

        /**
         * The type must be stored before notifyAll, because m_errorEvent reads it during
         * notification; it stays set after the call.
         */
        private void onError(EventObject event, ErrorListener.EType type) throws F1Exception {
            m_type = type;
            notifyAll(event);
        }
    }

    private final ErrorListenerList m_errorListeners;

    static abstract class ErrorEvent extends EventObject {

        ErrorEvent(PivotGroup source) {
            super(source);
        }

        /**
         * Implementors should notify the specified error listener if appropriate.
         */
        abstract void notify(ErrorListener listener);
    }

    /**
     * This event is used to indicate that an error occurred with one of the
     * source's associated pivot ranges.
     */
    private final ErrorEvent m_errorEvent = new ErrorEvent(getAPI()) {
        @Override
        void notify(ErrorListener listener) {
            // Reads the type last stored by onError, so this event is meaningful only while that
            // method is notifying.
            listener.onError(m_errorListeners.m_type);
        }
    };

    /**
     * Base event for decision queries; its default vetoableNotify does nothing, so it never
     * vetoes.
     */
    private static abstract class VetoableEvent extends EventObject {
        VetoableEvent(PivotGroupImpl source) {
            super(source);
        }

        PivotRangeImpl getPivotRange() {
            return (PivotRangeImpl) getSource();
        }

        void vetoableNotify(DecisionListener listener) throws F1PropertyVetoException {
        }
    }

    /**
     * Casts each event and listener to the decision types; a veto thrown by any listener
     * propagates out of notifyAll to the allow* methods, which catch it.
     */
    private static class VetoableListenerList extends com.f1j.util.VetoableListenerList {

        @Override
        protected void notifyListener(EventListener listener, EventObject event)
                throws F1PropertyVetoException {
            ((VetoableEvent) event).vetoableNotify((DecisionListener) listener);
        }
    }

    private final VetoableListenerList m_decisionListeners;

    private static class RenameEvent extends VetoableEvent {
        private final String m_oldName;
        private final String m_newName;

        private RenameEvent(PivotGroupImpl source, String oldName, String newName) {
            super(source);
            m_oldName = oldName;
            m_newName = newName;
        }

        @Override
        void vetoableNotify(DecisionListener listener) throws F1PropertyVetoException {
            // A listener refuses the rename by returning false, which becomes a thrown veto and
            // makes allowPageItemRename return false.
            if (!listener.onPageItemRename(m_oldName, m_newName))
                throw new PropertyVetoException();
        }
    }

    /**
     * One shared instance is enough because this query carries no data of its own.
     */
    private final VetoableEvent m_pivotRangeTooLarge = new VetoableEvent(this) {

        @Override
        void vetoableNotify(DecisionListener listener) throws F1PropertyVetoException {
            if (!listener.onPivotRangeTooLarge())
                throw new PropertyVetoException();
        }
    };

    private final VetoableEvent m_valueOverwrite = new VetoableEvent(this) {

        @Override
        void vetoableNotify(DecisionListener listener) throws F1PropertyVetoException {
            if (!listener.onValueOverwrite())
                throw new PropertyVetoException();
        }
    };

    /**
     * A new event is built per call because it carries the two names; the result is true unless
     * some listener vetoes.
     */
    boolean allowPageItemRename(String oldName, String newName) {
        VetoableEvent event = new RenameEvent(this, oldName, newName);
        try {
            m_decisionListeners.notifyAll(event);
            return true;
        } catch (F1PropertyVetoException e) {
            return false;
        }
    }

    boolean allowLargePivotRange() {
        try {
            m_decisionListeners.notifyAll(m_pivotRangeTooLarge);
            return true;
        } catch (F1PropertyVetoException e) {
            return false;
        }
    }

    boolean allowValueOverwrite() {
        try {
            m_decisionListeners.notifyAll(m_valueOverwrite);
            return true;
        } catch (F1PropertyVetoException e) {
            return false;
        }
    }

    private final ChangeListenerList m_changeListeners;
    /**
     * Caches by index; a slot may hold null after clearCache, so the loops below skip null
     * entries.
     */
    private final IndexArray<CacheImpl> m_caches;
    private final ListenerMediator m_reportEventMediator = new ListenerMediator(this, 0);

    private final BookImpl m_book;
    private boolean enablePivotSizeValidation = true;

    // ----------------------------------------------------------------------
    public PivotGroupImpl(BookImpl book) {
        m_book = book;
        m_caches = new IndexArray<CacheImpl>(CacheImpl.class);
        m_errorListeners = new ErrorListenerList();
        m_decisionListeners = new VetoableListenerList();
        m_changeListeners = new ChangeListenerList(getAPI());
        m_tempPivotRanges = new Array<PivotRangeImpl>(PivotRangeImpl.class);
        // Hooks the mediator to the book's report event manager so the report callbacks at the end
        // of this class are delivered.
        m_reportEventMediator.setSource(getBook().getReportEventManager());
    }

    // ----------------------------------------------------------------------
    public Mutable sharedNewInstance(CopyInfo copyInfo) {
        com.f1j.ss.CopyInfo ci = (com.f1j.ss.CopyInfo) copyInfo;
        // For undo or a copy between books the new group belongs to the destination book;
        // otherwise it stays with this group's book.
        BookImpl book = ci.isUndo() || ci.isCopyBetweenBooks() ? ci.getDstBook() : getBook();
        return new PivotGroupImpl(book);
    }

    // ----------------------------------------------------------------------
    public void sharedCopy(Const source, CopyInfo copyInfo) {
        PivotGroupImpl impl = (PivotGroupImpl) source;
        // The caches and the report mediator are copied before the base class copies its own
        // state.
        m_caches.copy(impl.m_caches, copyInfo);
        m_reportEventMediator.copy(impl.m_reportEventMediator, copyInfo);
        super.sharedCopy(source, copyInfo);
    }

    // ----------------------------------------------------------------------
    public void clear() {
        super.clear();
        m_caches.clear();
    }

    // ----------------------------------------------------------------------
    protected void sharedDispose() {
        super.clear();
        m_caches.dispose();
    }

    // ----------------------------------------------------------------------
    public void finishRead() throws F1Exception {
        // Unused caches are compacted away first, so label updates and each sheet's pivot ranges
        // only see the caches that survive.
        compact();

        for (int i = 0; i < getCacheCount(); i++)
            getCacheImpl(i).updateLabelsAfterRead();

        for (int i = 0; i < getBook().getSheetCount(); i++) {
            SheetImpl sheet = getBook().getSheetImpl(i);
            for (int j = 0; j < sheet.getPivotRangeCount(); j++)
                sheet.getPivotRangeImpl(j).finishBookRead();
        }
    }

    // ----------------------------------------------------------------------
    BookImpl getBook() {
        return m_book;
    }

    // ----------------------------------------------------------------------
    public int getCacheCount() {
        return m_caches.getSize();
    }

    // ----------------------------------------------------------------------
    public CacheImpl getCacheImpl(int index) {
        return m_caches.getObject(index);
    }

    // ----------------------------------------------------------------------
    public void addCache(CacheImpl cache) {
        m_caches.add(cache);
        // The legacy index is the slot the cache was appended to, e.g. the third cache added to an
        // empty group gets 2.
        cache.setLegacyNewIndex(m_caches.getSize() - 1);
    }

    // ----------------------------------------------------------------------
    public void removeCache(CacheImpl cache) {
        // Takes the cache out of the array at once, unlike remove(RWPivotCache), which only flags
        // it for the next compact.
        m_caches.remove(cache);
    }

    // ----------------------------------------------------------------------
    public void clearCache(CacheImpl cache) {
        // Empties the slot found for the cache and leaves a null entry in its place.
        m_caches.clear(m_caches.find(cache));
    }

    // ----------------------------------------------------------------------
    protected void onSetDstCopy(SharedConst source, CopyInfo copyInfo,
                                boolean ifNecessary) {
        Helpers.setDstCopy(
                m_caches,
                source == null ? null : ((PivotGroupImpl) source).m_caches,
                copyInfo);
    }

    // ----------------------------------------------------------------------
    public CacheImpl makeCopy(PivotGroupImpl destGroup, CacheImpl cache) {
        CacheImpl copy;
        BookImpl book = cache.getBook();
        // A cache already in this book is returned as is; a cache from another book is copied with
        // copy info built from both books after the destination group is prepared for the copy.
        if (book == getBook())
            // already belongs to this book
            copy = cache;
        else {
            com.f1j.ss.CopyInfo ci = new com.f1j.ss.CopyInfo(getBook(),
                    cache.getBook());
            destGroup.setDstCopy(this, ci);
            copy = m_caches.makeCopy(cache, ci);
        }
        return copy;
    }

    // ----------------------------------------------------------------------
    public void visitAllFormulas() throws InterruptedException {
        for (int i = m_caches.getSize(); --i >= 0; ) {
            CacheImpl ec = m_caches.getObject(i);
            if (ec != null)
                ec.visitAllFormulas();
        }
    }

    // ----------------------------------------------------------------------
    public void resetIndexes() {
        // Sets each cache's new index to its current position, then lets each cache reset its own
        // indexes.
        m_caches.setNewIndexToIdentity();
        for (CacheImpl c : m_caches) {
            c.resetIndexes();
        }
    }

    // ----------------------------------------------------------------------
    public void prepareForCompact() {
        m_caches.prepareNewIndex(0);
    }

    // ----------------------------------------------------------------------
    public void compact() {
        // Walks from the end; caches flagged unused are disposed with die before the array is
        // compacted.
        for (int i = m_caches.getSize(); --i >= 0; ) {
            CacheImpl cache = m_caches.getObject(i);

            // nulls remain untouched
            if (cache != null && cache.isUnusedIndexFlag())
                cache.die();
        }

        m_caches.compact(0);
    }

    // ----------------------------------------------------------------------
    public void gc() {
        // Order matters: prepare the new indexes, mark the caches that have listeners as used so
        // compact keeps them, compact, then renumber.
        prepareForCompact();

        // mark as alive pivot caches with listeners
        for (int i = m_caches.getSize(); --i >= 0; ) {
            CacheImpl ec = m_caches.getObject(i);
            if (ec != null && ec.hasListeners())
                ec.setUsedIndexFlag();
        }

        compact();
        resetIndexes();
    }

    public PivotRangeImpl getPivotRange(ConsolidationProducer cp) {
        // Searches sheets from last to first and returns the first range built on this producer,
        // or null when none matches.
        for (int i = m_book.getSheetCount(); --i >= 0; ) {
            PivotRangeImpl pr = ((SheetImpl) m_book.getSheet(i)).getPivotRange(cp);
            if (pr != null)
                return pr;
        }
        return null;
    }

    public void getPivotRanges(Array a) {
        for (int i = m_book.getSheetCount(); --i >= 0; )
            ((SheetImpl) m_book.getSheet(i)).getPivotRanges(a);
    }

    public void addErrorListener(ErrorListener listener) {
        m_errorListeners.addListener(listener);
    }

    public void addDecisionListener(DecisionListener listener) {
        m_decisionListeners.addListener(listener);
    }

    public void addChangeListener(EventListener listener) {
        m_changeListeners.addListener(listener);
    }

    public void validate() throws F1Exception {
        m_tempPivotRanges.clear();
        getPivotRanges(m_tempPivotRanges);

        // Validates the collected ranges in reverse order, stopping at the first one that throws.
        for (int i = m_tempPivotRanges.getSize(); i-- > 0; )
            m_tempPivotRanges.getObject(i).validate();
    }

    public static PivotGroupImpl fromAPI(PivotGroup api) {
        // Only works on the API object of this class; any other PivotGroup implementation causes a
        // ClassCastException.
        return ((PivotGroupImpl.API) api).getPivotGroupImpl();
    }

    public RWPivotCache addCache(RWBase source) {
        CacheImpl cache = new CacheImpl(m_book);
        addCache(cache);
        return cache.getRWPivotCache(source);
    }

    public void remove(RWPivotCache cache) {
        // Only flags the cache unused; it is disposed and dropped at the next compact or gc.
        CacheImpl.fromRW(cache).setUnusedIndexFlag();
    }

    public RWPivotCache getRWPivotCache(int i, RWBase part) {
        return getCacheImpl(i).getRWPivotCache(part);
    }


    public void onError(ErrorListener.EType type) {

        // The caller must already hold the book lock; a listener exception reaches
        // logExceptionAndAssert only when assertions are enabled and is dropped otherwise.
        assert getBook().hasLock();

        try {
            m_errorListeners.onError(m_errorEvent, type);
        } catch (F1Exception e) {
            assert logExceptionAndAssert(e);
        }
    }

    public boolean onPageItemRename(String oldName, String newName) {
        assert getBook().hasLock();
        return allowPageItemRename(oldName, newName);
    }

    public boolean onPivotRangeTooLarge() {
        assert getBook().hasLock();
        return allowLargePivotRange();
    }

    public boolean onValueOverwrite() {
        assert getBook().hasLock();
        return allowValueOverwrite();
    }

    public void onChanged(PivotRangeImpl pivotRange) {

        assert getBook().hasLock();

        try {
            // Columns are auto-sized before change listeners run, so they see the final widths.
            if (pivotRange.hasAutoFormatApplied())
                autoSizeColumns(pivotRange);
            m_changeListeners.changed(pivotRange);
        } catch (F1Exception e) {
            assert logExceptionAndAssert(e);
        }
    }

    void autoSizeColumns(PivotRangeImpl pivotRange) {
        TAreaConst ra = pivotRange.getRegion().getBounds();
        // Starts one column left of the first data column so the auto-size reset also covers that
        // column.
        int col1 = pivotRange.getFirstDataColumn() - 1;
        int col2 = ra.getCol2();

        SheetImpl s = pivotRange.getSheet();

        // The lock taken here is released in the finally block even when a sheet call throws.
        getBook().getLock();
        try {
            getBook().checkRecalc(true);

            // reset
            s.setRowHeightAuto(ra.getRow1(), col1, ra.getRow2(), col2, false);
            s.setColWidthAuto(ra.getRow1(), col1, ra.getRow2(), col2, false);

            // With first data column 3 and last column 6, col1 is 2 here, so the array holds 4
            // widths, indexed 0 to 3 for columns 3 to 6 once col1 moves up.
            int[] width = new int[col2 - col1];
            col1 = pivotRange.getFirstDataColumn();

            // collect the auto widths of the data columns
            for (int i = col1; i <= col2; i++)
                width[i - col1] = s.getColWidth(i);

            pivotRange.adjustDataAreaColumnWidths(width);

            // slow but ok
            int newCol1 = col1;
            // Sets each run of equal widths in one call: widths 10, 10, 12, 12 for columns 3 to 6
            // give columns 3 to 4 at 10 and 5 to 6 at 12. The i == col2 test comes first so the
            // next element is never read past the end.
            for (int i = col1; i <= col2; i++) {
                if (i == col2 || width[i - col1] != width[i + 1 - col1]) {
                    if (newCol1 == i)
                        s.setColWidth(i, i, width[i - col1], false);
                    else
                        s.setColWidth(newCol1, i, width[i - col1], false);

                    newCol1 = i + 1;
                }
            }
        } catch (F1Exception e) {
            assert logExceptionAndAssert(e);
        } finally {
            getBook().releaseLock();
        }
    }


    /* ReportEventListener ===================================================== */

    public void onBeforeRun(ReportStatus status) {
    }

    public void onAfterRun(ReportStatus status) {
    }

    public void onBeforeView(ReportStatus status) throws F1Exception {
    }

    public void onAfterView(ReportStatus status) throws F1Exception {
        // Recalculates first so consolidation sources hold current values before any type-0 cache
        // is refreshed; caches whose range refers to another book are left alone.
        m_book.recalc();

        for (int i = m_caches.getSize(); --i >= 0; ) {
            CacheImpl cache = m_caches.getObject(i);

            if (cache != null && cache.getDataSourceType() == 0) {
                CalcConsolidationRange range = (CalcConsolidationRange) cache.getProducer();

                if (!range.isReferencingAnotherBook())
                    cache.refresh();
            }
        }
    }

    private transient API m_api;

    public PivotGroup getAPI() {
        // Created on first use and marked transient, so the API object is not serialized with the
        // group.
        if (m_api == null)
            m_api = new API();
        return m_api;
    }

    class API implements PivotGroup {
        final PivotGroupImpl getPivotGroupImpl() {
            return PivotGroupImpl.this;
        }

        public final void getLock() {
            m_book.getLock();
        }

        public final void releaseLock() {
            m_book.releaseLock();
        }

        /**
         * Adds an error listener for the pivot tables in this pivot group
         *
         * @param errorListener The error listener to be called
         */
        public void addErrorListener(ErrorListener errorListener) {
            // Each wrapper takes the book lock and releases it in a finally block around the
            // delegated call.
            getLock();
            try {
                getPivotGroupImpl().addErrorListener(errorListener);
            } finally {
                releaseLock();
            }
        }

        /**
         * Adds a decision listener for the pivot tables in this pivot group
         *
         * @param decisionListener The listener that will be called to make decisions
         */
        public void addDecisionListener(DecisionListener decisionListener) {
            getLock();
            try {
                getPivotGroupImpl().addDecisionListener(decisionListener);
            } finally {
                releaseLock();
            }
        }

        /**
         * Adds a change listener for the pivot tables in this pivot group
         *
         * @param changeListener The change listener to be called
         */
        public void addChangeListener(ChangeListener changeListener) {
            getLock();
            try {
                getPivotGroupImpl().addChangeListener(changeListener);
            } finally {
                releaseLock();
            }
        }

        /**
         * Sets whether the pivot size is validated during pivot operations.
         * If true, pivot size is validated; otherwise validation is skipped
         * (defaulted to true).
         *
         * @param enable the toggle switch
         */
        public void setEnablePivotSizeValidation(boolean enable) {
            getLock();
            // The book lock guards the flag while it is written and, in the getter, while it is
            // read.
            enablePivotSizeValidation = enable;
            releaseLock();
        }

        /**
         * Returns boolean indicating whether pivot size is validated during pivot
         * operations (defaulted to true).
         *
         * @return boolean, true or false
         */
        public boolean getEnablePivotSizeValidation() {
            boolean validate;
            getLock();
            validate = enablePivotSizeValidation;
            releaseLock();
            return validate;
        }
    }
}
