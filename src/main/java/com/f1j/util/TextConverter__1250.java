/*
 * Ties code page 1250 to the Java charset windows-1250 through CharsetTextConverter.
 */
package com.f1j.util;

/**
 * Central European (Windows).
 */
public class TextConverter__1250 extends CharsetTextConverter {
    public TextConverter__1250() {
        super(1250, "windows-1250", false);
    }
}
