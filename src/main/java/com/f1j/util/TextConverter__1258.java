/*
 * Ties code page 1258 to the Java charset windows-1258 through CharsetTextConverter.
 */
package com.f1j.util;

/**
 * Vietnamese (Windows).
 */
public class TextConverter__1258 extends CharsetTextConverter {
    public TextConverter__1258() {
        super(1258, "windows-1258", false);
    }
}
