/*
 * Ties code page 1254 to the Java charset windows-1254 through CharsetTextConverter.
 */
package com.f1j.util;

/**
 * Turkish (Windows).
 */
public class TextConverter__1254 extends CharsetTextConverter {
    public TextConverter__1254() {
        super(1254, "windows-1254", false);
    }
}
