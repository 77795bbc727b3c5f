package com.f1j.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A token made from part of a string holds the characters from begin up to end.
 */
public class StringTokenTest {

    @Test
    public void rangeEndsAtEnd() {
        StringToken token = new StringToken(WeightTable.getWeightTable(null), "ab cd ef", 2, 6);
        assertEquals("cd", token.toString());
    }
}
