/*
 * Ties code page 1257 to the Java charset windows-1257 through CharsetTextConverter.
 */
package com.f1j.util;

/**
 * Baltic (Windows).
 */
public class TextConverter__1257 extends CharsetTextConverter {
    public TextConverter__1257() {
        super(1257, "windows-1257", false);
    }
}
