/*
 * Ties code page 1255 to the Java charset windows-1255 through CharsetTextConverter.
 */
package com.f1j.util;

/**
 * Hebrew (Windows).
 */
public class TextConverter__1255 extends CharsetTextConverter {
    public TextConverter__1255() {
        super(1255, "windows-1255", false);
    }
}
