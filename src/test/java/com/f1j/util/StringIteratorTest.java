/*
 * Checks two StringIterator init paths. Reinitialising from bytes leaves the char array passed to
 * an earlier init unchanged. A CharBuffer range with the full-width fold option yields one folded
 * character and then reports that it is at its end.
 */
package com.f1j.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A string iterator reads its own range and leaves the caller's characters alone.
 */
public class StringIteratorTest {

    @Test
    public void byteInitKeepsCallersChars() {
        char[] chars = "xyz".toCharArray();
        StringIterator it = new StringIterator();
        it.init(chars, 0, 3);
        it.init(new byte[] {'a', 'b'}, 0, 2);
        assertEquals("xyz", new String(chars));
    }

    @Test
    public void charBufferInitStopsAtLimit() {
        StringIterator it = new StringIterator();
        it.m_eFoldOptions = StringIterator.eFoldFullWidth;
        // The range 2 to 3 covers only 'c'. The fold option is set before init, and the expected
        // character is 'c' plus 65248.
        it.init(new CharBuffer("abcd"), 2, 3);
        assertEquals((char) ('c' + 65248), it.getNextChar());
        assertEquals(true, it.atEnd());
    }
}
