/*
 * Ties code page 1251 to the Java charset windows-1251 through CharsetTextConverter.
 */
package com.f1j.util;

/**
 * Cyrillic (Windows).
 */
public class TextConverter__1251 extends CharsetTextConverter {
    public TextConverter__1251() {
        super(1251, "windows-1251", false);
    }
}
