/*
 * Ties code page 1253 to the Java charset windows-1253 through CharsetTextConverter.
 */
package com.f1j.util;

/**
 * Greek (Windows).
 */
public class TextConverter__1253 extends CharsetTextConverter {
    public TextConverter__1253() {
        super(1253, "windows-1253", false);
    }
}
