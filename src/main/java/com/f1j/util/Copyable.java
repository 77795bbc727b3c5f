package com.f1j.util;

/**
 * An object whose contents can be copied from another: newInstance makes an empty one of the same
 * class for a copy, copy fills it from src, and clear empties it.
 */
public interface Copyable<T, TConst> extends CopyableConst<TConst> {

    T newInstance(CopyInfo info);

    void copy(TConst src, CopyInfo info);

    void clear();
}
