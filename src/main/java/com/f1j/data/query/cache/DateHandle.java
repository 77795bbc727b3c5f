/*
 * Maps date field values to long date indexes for a value-handle collection, with Long.MIN_VALUE
 * reserved to mean null. Each collection holds two handles, a NullHandle and a DateHandleImpl, and
 * passes the index through the visitor to each handle's setHandle. A handle that cannot hold the
 * index returns null, and one that can returns itself. getValueHandle hands out a clone, so the
 * stored index is copied away from the collection's working handle. compareTo orders null before
 * any date and otherwise compares the indexes.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.data.query.CacheValue;
import com.f1j.data.query.FieldValue;
import com.f1j.util.Group;

abstract class DateHandle implements FieldValueHandle, Cloneable {
    // this value reads in bytes as :
    // 80 00 00 00 00 00 00 00

    private static final long s_null = Long.MIN_VALUE;
    /**
     * Passed to FieldValue.getDate when setValue converts a value into an index.
     */
    protected Group m_group;

    public DateHandle(Group group) {
        m_group = group;
    }

    public int compareTo(DateHandle other) {
        // Handles with equal indexes compare as equal, so a plain handle holding Long.MIN_VALUE
        // equals a NullHandle.
        if (this == other || (isNullHandle() && other.isNullHandle()) || getHandle() == other.getHandle()) {
            return 0;
        }
        if (other.isNullHandle()) {
            return 1;
        }
        // Null sorts first: e.g. 3 vs 7 gives -1, 7 vs null gives 1, null vs 7 gives -1.
        if (isNullHandle() || (getHandle() < other.getHandle())) {
            return -1;
        }
        return 1;
    }

    public static long getNullHandle() {
        return s_null;
    }

    public boolean isNullHandle() {
        return false;
    }

    // ValueHandle
    @Override
    public int compareTo(ValueHandle rhs) {
        assert rhs instanceof DateHandle;
        return compareTo((DateHandle)rhs);
    }

    @Override
    public FieldValue getFieldValue() {
        return CacheValue.createCacheDateValue(getHandle());
    }

    @Override
    public Object getValue() {
        return getFieldValue();
    }

    @Override
    public ValueHandle setValue(Object value) {
        assert value instanceof FieldValue;
        final FieldValue fv = (FieldValue)value;
        assert fv.isDate();
        assert !fv.isNull();
        // Only non-null date values reach here; NullHandle overrides this method to take the null
        // ones.
        return setHandle(fv.getDate(m_group));
    }

    // DateHandle
    public abstract DateHandle setHandle(long dateIndex);

    public abstract long getHandle();

    @Override
    protected Object clone() {
        try {
            // Cloneable is implemented, so the catch branch is not reached; the returned copy
            // shares m_group but has its own index.
            return super.clone();
        } catch (CloneNotSupportedException cnse) {
            assert Debug.logException(cnse);
            return null;
        }
    }

    // FieldValueHandle
    @Override
    public void setHandle(ValueHandle valueHandle) {
        assert valueHandle instanceof DateHandle;
        setHandle(((DateHandle)valueHandle).getHandle());
    }

    @Override
    public ValueHandle getValueHandle() {
        // Returns a copy, so changing this handle afterwards does not change what the caller
        // holds.
        return (ValueHandle)clone();
    }

    @Override
    public String toString() {
        IndirectValue<String> result = new IndirectValue<String>(super.toString());

        // Extra detail is appended only when assertions are enabled, because the block runs inside
        // an assert statement.
        assert new Debug.AssertBlock() {
            @Override
            protected void run() {
                result.set(result.get() + "\n" + " handle:" + getHandle() + " " + Long.toString(getHandle()) + "\n");
            }
        }.result();

        return result.get();
    }

    protected static class NullHandle extends DateHandle {
        public NullHandle(Group group) {
            super(group);
        }

        // ValueHandle
        @Override
        public ValueHandle setValue(Object value) {
            assert value instanceof FieldValue;
            // Accepts only null values; returning null rejects the value for any other input.
            if (((FieldValue)value).isNull()) {
                return this;
            }
            return null;
        }

        // DateHandle
        @Override
        public boolean isNullHandle() {
            return true;
        }

        @Override
        public long getHandle() {
            return getNullHandle();
        }

        @Override
        public DateHandle setHandle(long dateIndex) {
            // Accepts only the null sentinel, returning itself; any real index is rejected with
            // null.
            if (dateIndex == getNullHandle()) {
                return this;
            }
            return null;
        }

        public FieldValue getFieldValue() {
            return CacheValue.createCacheValue();
        }

        @Override
        public String toString() {
            IndirectValue<String> result = new IndirectValue<String>(super.toString());
            assert new Debug.AssertBlock() {
                public void run() {
                    result.set(result.get() + "\n" + " handle: (null)\n");
                }
            }.result();
            return result.get();
        }
    }

    private static class DateHandleImpl extends DateHandle {
        public DateHandleImpl(Group group) {
            super(group);
        }

        // DateHandle
        @Override
        public long getHandle() {
            return m_handle;
        }

        @Override
        public DateHandle setHandle(long dateIndex) {
            m_handle = dateIndex;
            return this;
        }

        protected long m_handle;
    }

    public static class Collection extends ValueHandle.Collection {
        public Collection(ValueHandle[] handles, Group group) {
            // The null handle is listed first, ahead of the handle that accepts any index.
            super(handles, new DateHandle[] { new NullHandle(group), new DateHandleImpl(group) });
        }

        public DateHandle getDateHandle(FieldValue fv) {
            return (DateHandle)getValueHandle(fv);
        }

        public DateHandle getDateHandle(final long dateIndex) {
            return (DateHandle)visit(new Collection.Visitor() {
                @Override
                public ValueHandle visit(ValueHandle handle) {
                    return ((DateHandle)handle).setHandle(dateIndex);
                }
            });
        }
    }
}
