package com.f1j.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Describes one copy operation and records, for each source object copied, the object that
 * stands for it in the destination. An object keeps the handle that addDstCopy gives it; the
 * handle is valid only within the copy that issued it, so a handle left over from an earlier copy
 * reads as no copy at all.
 *
 * An undo copy saves objects before an edit (undo save) or puts them back (undo rollback).
 */
public class CopyInfo {

    /** Gives each copy operation its own serial number, which is never 0. */
    private static final AtomicInteger s_serials = new AtomicInteger();

    /**
     * The registered pairs of one copy operation. CopyInfos made from one another share it, so
     * they carry on the same copy.
     */
    private static final class Registry {
        private final int m_nSerial = nextSerial();
        private Object[] m_srcs = new Object[16];
        private Object[] m_dsts = new Object[16];
        private int m_nCount;

        private static int nextSerial() {
            int n;
            do {
                n = s_serials.incrementAndGet() & 0x7FFFFFFF;
            } while (n == 0);
            return n;
        }
    }

    private Registry m_registry = new Registry();
    private java.util.Map<Object, Object> m_sourceObjects;
    private int m_nIterations;
    private final boolean m_bUndo;
    private final boolean m_bRollback;

    /**
     * Makes the description of an ordinary copy.
     */
    public CopyInfo() {
        m_bUndo = false;
        m_bRollback = false;
    }

    /**
     * Makes the description of an undo copy: one that puts objects back if bRollback, else one
     * that saves them before an edit.
     */
    public CopyInfo(final boolean bRollback) {
        m_bUndo = true;
        m_bRollback = bRollback;
    }

    /**
     * Makes a description that carries on src's copy: the same kind of copy, with the same
     * destination copies registered.
     */
    public CopyInfo(final CopyInfo src) {
        m_registry = src.m_registry;
        m_bUndo = src.m_bUndo;
        m_bRollback = src.m_bRollback;
    }

    /**
     * Returns a CopyInfo for an ordinary copy. Call release when the copy is done.
     */
    public static CopyInfo getCopyInfo() {
        return new CopyInfo();
    }

    /**
     * Ends the copy: the registered copies are let go of and the handles given out become invalid.
     */
    public void release() {
        m_registry = new Registry();
    }

    /**
     * Records value under key for the rest of the copy, such as the object a copy starts from.
     */
    public void setSourceObject(final Object key, final Object value) {
        if (m_sourceObjects == null) {
            m_sourceObjects = new java.util.HashMap<Object, Object>();
        }
        m_sourceObjects.put(key, value);
    }

    /**
     * Starts a run of copies that share this CopyInfo. Runs nest; each is ended by endIteration.
     */
    public void beginIteration() {
        ++m_nIterations;
    }

    /**
     * Ends a run of copies. When the outermost run ends, the copy is released.
     */
    public void endIteration() {
        assert m_nIterations > 0;
        if (--m_nIterations == 0) {
            release();
        }
    }

    public boolean isUndo() {
        return m_bUndo;
    }

    public boolean isUndoSave() {
        return m_bUndo && !m_bRollback;
    }

    public boolean isUndoRollback() {
        return m_bUndo && m_bRollback;
    }

    /**
     * Returns the part of the objects that the copy is limited to, such as
     * DrawingGroupImpl.COPY_SUBSET, or null for a copy of the whole. No copy made here is limited.
     */
    public Object getSubset() {
        return null;
    }

    /**
     * Returns a number that differs from one copy operation to the next, so an object can tell
     * whether it has already been prepared for this copy.
     */
    public int getHint() {
        return m_registry.m_nSerial;
    }

    /**
     * Registers dst as the destination copy of src and returns the handle under which src finds
     * it again.
     */
    public long addDstCopy(final Object src, final Object dst) {
        final Registry r = m_registry;
        if (r.m_nCount == r.m_srcs.length) {
            r.m_srcs = ObjConst.checkSize(Object.class, r.m_srcs, r.m_nCount + 1, r.m_nCount);
            r.m_dsts = ObjConst.checkSize(Object.class, r.m_dsts, r.m_nCount + 1, r.m_nCount);
        }
        r.m_srcs[r.m_nCount] = src;
        r.m_dsts[r.m_nCount] = dst;
        // The index is kept one up so that no handle is 0, the value of an unset handle.
        return ((long) r.m_nSerial << 32) | ++r.m_nCount;
    }

    /**
     * Returns true if handle was given out by this copy.
     */
    public boolean isValidCopyHandle(final long handle) {
        final int nIndex = (int) handle;
        return (int) (handle >>> 32) == m_registry.m_nSerial
            && nIndex > 0 && nIndex <= m_registry.m_nCount;
    }

    /**
     * Returns the destination copy registered for src under handle, or null if the handle is not
     * one of this copy's.
     */
    @SuppressWarnings("unchecked")
    public <T> T getDstCopy(final long handle, final T src) {
        if (!isValidCopyHandle(handle)) {
            return null;
        }
        final int nIndex = (int) handle - 1;
        assert m_registry.m_srcs[nIndex] == src;
        return (T) m_registry.m_dsts[nIndex];
    }
}
