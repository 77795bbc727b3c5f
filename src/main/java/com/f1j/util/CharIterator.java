/*
 * Walks a CharSequence by index for java.text code, keeping one position from 0 up to the text's
 * length; the length itself marks the end, where current gives DONE.
 */
package com.f1j.util;

import java.text.CharacterIterator;

/**
 * A CharacterIterator over a CharBuffer, or any other CharSequence, for the text iterators of
 * java.text. The text is read where it is, not copied.
 */
public class CharIterator implements CharacterIterator {

    private final CharSequence m_text;
    private int m_nPos;

    public CharIterator(final CharSequence text) {
        m_text = text;
    }

    public char first() {
        m_nPos = 0;
        return current();
    }

    public char last() {
        // Empty text has no last character, so the position stays 0 and current returns DONE.
        m_nPos = m_text.length() == 0 ? 0 : m_text.length() - 1;
        return current();
    }

    public char current() {
        return m_nPos < m_text.length() ? m_text.charAt(m_nPos) : DONE;
    }

    public char next() {
        // Stops at the length, so calls past the end keep returning DONE instead of moving
        // further.
        if (m_nPos < m_text.length())
            ++m_nPos;
        return current();
    }

    public char previous() {
        if (m_nPos == 0)
            return DONE;
        --m_nPos;
        return current();
    }

    public char setIndex(final int position) {
        // The length is accepted, since CharacterIterator treats the end index as a valid
        // position.
        if (position < 0 || position > m_text.length())
            throw new IllegalArgumentException("Invalid index");
        m_nPos = position;
        return current();
    }

    public int getBeginIndex() {
        return 0;
    }

    public int getEndIndex() {
        return m_text.length();
    }

    public int getIndex() {
        return m_nPos;
    }

    public Object clone() {
        try {
            // The copy shares the text but keeps its own position.
            return super.clone();
        }
        catch (final CloneNotSupportedException e) {
            throw new F1InternalError(e);
        }
    }
}
