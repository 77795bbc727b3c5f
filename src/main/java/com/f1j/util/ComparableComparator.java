package com.f1j.util;

import java.util.Comparator;

/**
 * Orders Comparable objects by their natural order.
 */
public class ComparableComparator<T> implements Comparator<T> {

    @SuppressWarnings("unchecked")
    public int compare(final T a, final T b) {
        return ((Comparable<Object>) a).compareTo(b);
    }
}
