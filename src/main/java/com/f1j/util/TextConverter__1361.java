/*
 * Ties code page 1361 to the Java charset x-Johab through CharsetTextConverter.
 */
package com.f1j.util;

/**
 * Korean (Johab).
 */
public class TextConverter__1361 extends CharsetTextConverter {
    public TextConverter__1361() {
        super(1361, "x-Johab", false);
    }
}
