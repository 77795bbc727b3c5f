/*
 * Mutable holder for one value of type T, null until set.
 */
package com.obvivio.util;

public class IndirectValue<T> {
    private T m_value;

    public IndirectValue() {
    }

    public IndirectValue(T value) {
        m_value = value;
    }

    public void set(T value) {
        m_value = value;
    }

    public T get() {
        return m_value;
    }
}
