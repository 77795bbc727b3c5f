package com.f1j.util;

/**
 * An object held by an IndexedContainer, which it knows as its owner. The owner and the cookie
 * are set through the manipulator.
 */
public interface AbstractIndexable<T extends AbstractIndexable<T>> {

    IndexedContainer<? extends IndexedContainer, T> getOwner();

    IndexableManipulator<T> getIndexableManipulator();

    boolean assertValid();
}
