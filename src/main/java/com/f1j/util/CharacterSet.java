package com.f1j.util;

/**
 * A set of characters that keeps the order they were added in; toString gives them as a string.
 */
public class CharacterSet {

    private final StringBuilder m_chars = new StringBuilder();

    /**
     * Makes a set of the characters of chars.
     */
    public CharacterSet(final String chars) {
        if (chars != null)
            add(chars);
    }

    public boolean contains(final char c) {
        return m_chars.indexOf(String.valueOf(c)) >= 0;
    }

    public void add(final char c) {
        if (!contains(c))
            m_chars.append(c);
    }

    /**
     * Adds each character of chars.
     */
    public void add(final String chars) {
        for (int i = 0; i < chars.length(); i++)
            add(chars.charAt(i));
    }

    public void remove(final char c) {
        final int i = m_chars.indexOf(String.valueOf(c));
        if (i >= 0)
            m_chars.deleteCharAt(i);
    }

    public void removeAll() {
        m_chars.setLength(0);
    }

    public boolean isEmpty() {
        return m_chars.length() == 0;
    }

    public String toString() {
        return m_chars.toString();
    }
}
