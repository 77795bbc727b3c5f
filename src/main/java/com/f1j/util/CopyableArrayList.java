package com.f1j.util;

import java.util.ArrayList;

/**
 * An ArrayList of Copyable elements that is itself Copyable: a copy holds copies of the
 * elements, a direct copy the very elements.
 */
public class CopyableArrayList<E> extends ArrayList<E>
    implements CopyableList<CopyableArrayList<E>, E> {

    public CopyableArrayList() {
    }

    public CopyableArrayList<E> newInstance(final CopyInfo info) {
        return new CopyableArrayList<E>();
    }

    /**
     * Makes this list hold copies of src's elements. An element that has a copy in the copy that
     * info describes is copied into it; any other is cloned.
     */
    @SuppressWarnings("unchecked")
    public void copy(final CopyableArrayList<E> src, final CopyInfo info) {
        if (src == this) {
            return;
        }
        clear();
        ensureCapacity(src.size());
        for (final E e : src) {
            add(e == null ? null : (E) copyElement(e, info));
        }
    }

    @SuppressWarnings("unchecked")
    private static Object copyElement(final Object e, final CopyInfo info) {
        if (e instanceof ShareableConst && ((ShareableConst) e).hasDstCopy(info)) {
            final Object dst = ((ShareableConst) e).getDstCopy(info);
            if (dst != e && dst instanceof Copyable) {
                ((Copyable<Object, Object>) dst).copy(e, info);
                return dst;
            }
        }
        return ((CopyableConst<Object>) e).clone(info);
    }

    public CopyableArrayList<E> clone(final CopyInfo info) {
        final CopyableArrayList<E> copy = newInstance(info);
        copy.copy(this, info);
        return copy;
    }

    public boolean equals(final CopyableArrayList<E> other, final CopyInfo info) {
        return CollectionHelper.equals(this, other, info);
    }

    /**
     * Disposes of the elements and empties the list.
     */
    public void dispose() {
        CollectionHelper.deepClear(this);
    }

    @SuppressWarnings("unchecked")
    public CopyableArrayList<E> deepNewInstance(final CopyInfo info) {
        final CopyableArrayList<E> copy = newInstance(info);
        copy.preallocateForCopy(this, info);
        return copy;
    }

    /**
     * Puts a new instance of each of src's elements in this list, for a deep copy to fill.
     */
    @SuppressWarnings("unchecked")
    public void preallocateForCopy(final CopyableArrayList<E> src, final CopyInfo info) {
        clear();
        ensureCapacity(src.size());
        for (final E e : src) {
            add(e == null ? null : (E) ((Copyable<?, ?>) e).newInstance(info));
        }
    }

    /**
     * Makes this list hold src's elements, or their copies where they have one in the copy that
     * info describes.
     */
    @SuppressWarnings("unchecked")
    public void shallowCopy(final CopyableArrayList<E> src, final CopyInfo info) {
        if (src == this) {
            return;
        }
        clear();
        for (final E e : src) {
            add(e instanceof ShareableConst ? (E) ((ShareableConst) e).getDstCopy(info) : e);
        }
    }

    public CopyableArrayList<E> shallowClone(final CopyInfo info) {
        final CopyableArrayList<E> copy = newInstance(info);
        copy.shallowCopy(this, info);
        return copy;
    }

    public void directCopy(final CopyableArrayList<E> src, final CopyInfo info) {
        CollectionHelper.directCopy(src, this, info);
    }

    public CopyableArrayList<E> directClone(final CopyInfo info) {
        return CollectionHelper.directClone(this, info);
    }

    public void deepClear() {
        CollectionHelper.deepClear(this);
    }

    public boolean contains(final E e, final CopyInfo info) {
        return CollectionHelper.contains(this, e, info);
    }

    public E growAndSet(final int index, final E e) {
        while (index >= size()) {
            add(null);
        }
        return set(index, e);
    }
}
