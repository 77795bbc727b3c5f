/*
 * Ties code page 1256 to the Java charset windows-1256 through CharsetTextConverter.
 */
package com.f1j.util;

/**
 * Arabic (Windows).
 */
public class TextConverter__1256 extends CharsetTextConverter {
    public TextConverter__1256() {
        super(1256, "windows-1256", false);
    }
}
