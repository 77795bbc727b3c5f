/*
 * Abstract row handle that names a row by an int handle and compares against other handles or
 * rows, fulfilling ValueHandle so generic handle code can order rows. Subclasses supply the
 * comparisons and value access; this class handles retargeting, cloning and the ValueHandle
 * bridge. The nested Collection gives typed access to handles stored in a ValueHandle collection
 * and can retarget a handle to a given row number.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.Debug;
import com.obvivio.util.Index;
import com.obvivio.util.IndirectValue;
import com.f1j.data.query.Row;
import com.f1j.util.Group;

abstract class RowHandle implements ValueHandle, Cloneable
{
    private final Group m_group;
    /**
     * The row this handle points at; the same object can be reused for many rows by calling
     * setHandle.
     */
    protected int m_handle;
    private Row m_rowValue;

    public RowHandle(Group group)
    {
        m_group = group;
    }

    protected abstract int compareTo(RowHandle rh);

    protected abstract int compareTo(Row row);

    public RowHandle setHandle(int handle)
    {
        m_handle = handle;
        // Returning this allows chaining, as the Collection visitor does.
        return this;
    }

    public int getHandle()
    {
        return m_handle;
    }

    protected Object clone()
    {
        try {
            // The class is Cloneable, so Object.clone makes a shallow copy sharing the group and
            // row value.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            assert Debug.logException(e);
            return null;
        }
    }

    public String toString()
    {
        final IndirectValue<String> result = new IndirectValue<String>(super.toString());
        // The handle is appended only when assertions are enabled; otherwise the default Object
        // text is returned.
        assert new Debug.AssertBlock()
        {

            protected void run()
            {
                result.set(result.get() + "\n handle:" + getHandle() + ' ' + java.lang.Integer.toString(getHandle()) + '\n');
            }
        }.result();
        return result.get();
    }

    public abstract ValueHandle setValue(Object value);

    public abstract Object getValue();

    // *************************  ValueHandle ****************************

    public int compareTo(ValueHandle valueHandle)
    {
        // Only a RowHandle may be passed, and the check runs only with assertions enabled.
        assert valueHandle instanceof RowHandle;
        return compareTo((RowHandle)valueHandle);
    }

    public void setHandle(ValueHandle valueHandle)
    {
        assert valueHandle instanceof RowHandle;
        setHandle(((RowHandle)valueHandle).getHandle());
    }

    public ValueHandle getValueHandle()
    {
        // Returns a separate copy, so retargeting the copy leaves this handle unchanged.
        return (ValueHandle)clone();
    }

    // ********************************* Class Collection **************************************

    public static class Collection extends ValueHandle.Collection
    {

        public Collection(ValueHandle[] rowHandles)
        {
            super(null, rowHandles);
        }

        public RowHandle getRowHandle(Index index)
        {
            return (RowHandle)getValueHandle(index);
        }

        public RowHandle getRowHandle(final int rowHandle)
        {
            return (RowHandle)visit(new ValueHandle.Collection.Visitor()
            {

                public ValueHandle visit(ValueHandle valueHandle)
                {
                    // Points the handle it receives at the requested row and returns it as the
                    // result.
                    return ((RowHandle)valueHandle).setHandle(rowHandle);
                }
            });
        }
    }

}

/* vim:set shiftwidth=4 tabstop=4 expandtab: */
