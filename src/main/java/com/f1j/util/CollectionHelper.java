package com.f1j.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The work that the copyable collections share: making, copying, comparing and letting go of a
 * collection of copyable elements.
 */
public final class CollectionHelper {

    private CollectionHelper() {
    }

    /**
     * Makes an empty collection of the same class as c, or an ArrayList where that class cannot
     * be made (a view such as a sub-list).
     */
    @SuppressWarnings("unchecked")
    public static <C extends Collection<?>> C newInstance(final C c, final CopyInfo info) {
        try {
            return (C) c.getClass().newInstance();
        }
        catch (final Exception e) {
            return (C) new ArrayList<Object>();
        }
    }

    /**
     * Makes an empty container that is ready to take a deep copy of container.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepNewInstance(final CopyableContainer<T> container, final CopyInfo info) {
        final T copy = container.newInstance(info);
        ((CopyableContainer<T>) copy).preallocateForCopy((T) container, info);
        return copy;
    }

    /**
     * Makes dst hold the very elements of src.
     */
    @SuppressWarnings("unchecked")
    public static void directCopy(final Collection<?> src, final Collection<?> dst, final CopyInfo info) {
        if (src != dst) {
            dst.clear();
            ((Collection<Object>) dst).addAll(src);
        }
    }

    /**
     * Makes a container that holds the very elements of container.
     */
    @SuppressWarnings("unchecked")
    public static <T> T directClone(final CopyableContainer<T> container, final CopyInfo info) {
        final T copy = container.newInstance(info);
        ((CopyableContainer<T>) copy).directCopy((T) container, info);
        return copy;
    }

    /**
     * Gives back the room that an ArrayList keeps for growing.
     */
    public static void shrink(final Collection<?> c) {
        if (c instanceof ArrayList) {
            ((ArrayList<?>) c).trimToSize();
        }
    }

    /**
     * Disposes of the elements of c.
     */
    public static void dispose(final Collection<?> c) {
        for (final Object e : c) {
            if (e instanceof Disposable) {
                ((Disposable) e).dispose();
            }
        }
    }

    /**
     * Disposes of the elements of c and empties it.
     */
    public static void deepClear(final Collection<?> c) {
        dispose(c);
        c.clear();
    }

    /**
     * Returns true if c holds e itself.
     */
    public static boolean containsRef(final Collection<?> c, final Object e) {
        for (final Object x : c) {
            if (x == e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if c holds e or an element equal to e in the copy that info describes.
     */
    public static boolean contains(final Collection<?> c, final Object e, final CopyInfo info) {
        for (final Object x : c) {
            if (isEqual(x, e, info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first element of list that is e or equal to it in the copy that
     * info describes, or -1.
     */
    public static int indexOf(final List<?> list, final Object e, final CopyInfo info) {
        int i = 0;
        for (final Object x : list) {
            if (isEqual(x, e, info)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Two lists are equal when their elements are equal in order; other collections when they
     * are as large and each element of a has an equal in b.
     */
    public static boolean equals(final Collection<?> a, final Collection<?> b, final CopyInfo info) {
        if (a == b) {
            return true;
        }
        if (b == null || a.size() != b.size()) {
            return false;
        }
        if (a instanceof List && b instanceof List) {
            final Iterator<?> ib = b.iterator();
            for (final Object x : a) {
                if (!isEqual(x, ib.next(), info)) {
                    return false;
                }
            }
            return true;
        }
        for (final Object x : a) {
            if (!contains(b, x, info)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares element by element, Const elements by their compare; the shorter collection sorts
     * first when one begins the other.
     */
    public static int compare(final Collection<?> a, final Collection<?> b, final CollateInfo ci) {
        final Iterator<?> ib = b.iterator();
        for (final Object x : a) {
            if (!ib.hasNext()) {
                return 1;
            }
            final Object y = ib.next();
            if (x != y && x instanceof Const && y instanceof Const) {
                final int r = ((Const) x).compare((Const) y, ci);
                if (r != 0) {
                    return r;
                }
            }
        }
        return ib.hasNext() ? -1 : 0;
    }

    @SuppressWarnings("unchecked")
    private static boolean isEqual(final Object x, final Object e, final CopyInfo info) {
        if (x == e) {
            return true;
        }
        if (x == null || e == null) {
            return false;
        }
        return x instanceof CopyableConst ? ((CopyableConst<Object>) x).equals(e, info) : x.equals(e);
    }
}
