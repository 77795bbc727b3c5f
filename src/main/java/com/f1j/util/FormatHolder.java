/*
 * Owner of formats, supplying the Group that FormatBaseImpl.getGroup returns.
 */
package com.f1j.util;

public interface FormatHolder<T extends FormatHolder<T>> extends ShareableConst<T, T> {
    Group getGroup();
}
