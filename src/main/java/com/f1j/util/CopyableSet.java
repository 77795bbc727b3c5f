package com.f1j.util;

/**
 * A CopyableCollection that holds no element twice.
 */
public interface CopyableSet<T, E> extends CopyableCollection<T, E> {
}
