/*
 * Ties code page 1252 to the Java charset windows-1252 through CharsetTextConverter.
 */
package com.f1j.util;

/**
 * Western European (Windows).
 */
public class TextConverter__1252 extends CharsetTextConverter {
    public TextConverter__1252() {
        super(1252, "windows-1252", false);
    }
}
