package com.f1j.data.query.cache;

import com.f1j.data.query.FieldValue;
import com.f1j.util.Group;

/**
 * Keeps track of the most recently used ValueHandle for a given column (group).
 */
class MRUCache {
    private final Group m_group;
    private ValueHandle m_handle;
    private FieldValue m_value;

    public MRUCache(Group group) { m_group = group; }

    /**
     * This is a hit only when the value equals the last stored value, and it always misses before
     * the first putHandle. Once a value is stored, the argument must be non-null.
     */
    ValueHandle getHandle(final FieldValue value) { return m_value != null && value.equals(m_value) ? m_handle : null; }

    void putHandle(final ValueHandle handle, final FieldValue value) {
        assert handle != null && value != null;
        m_handle = handle;
        m_value = value;
    }
}
