package com.f1j.util;

/**
 * Self-bounded base for Copyable objects. clone makes a new instance with newInstance and fills it
 * with copy, so a subclass overrides newInstance to return its own class, and copy to copy its
 * fields after calling super.copy.
 */
public class CopyableImpl<T extends CopyableImpl<T>> extends Debug implements Copyable<T, T> {

    public CopyableImpl() {
    }

    /**
     * Makes an empty copy of src for the copy described by info. The fields are filled by copy.
     */
    protected CopyableImpl(final CopyableImpl src, final CopyInfo info) {
    }

    /**
     * The default has no class to make, so a subclass that is cloned must override this.
     */
    public T newInstance(final CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    public void copy(final T src, final CopyInfo info) {
        // Copying an object onto itself is rejected when assertions are enabled.
        assert src != this;
    }

    @SuppressWarnings("unchecked")
    protected T _clone(final CopyInfo info) {
        final T obj = newInstance(info);
        assert obj.getClass() == getClass() : "clone() expected "
                + getClass() + " but got " + obj.getClass()
                + " from newInstance()";
        obj.copy((T) this, info);
        return obj;
    }

    public T clone(final CopyInfo info) {
        return _clone(info);
    }

    /**
     * By default equal means equals(Object), which subclasses refine.
     */
    public boolean equals(final T other, final CopyInfo info) {
        return equals((Object) other);
    }

    public void clear() {
    }

    /**
     * Tells whether the object holds nothing, as after clear. Subclasses that can tell answer;
     * the base, like ObjConst, says no.
     */
    public boolean isEmpty() {
        return false;
    }

    public void dispose() {
    }
}
