/*
 * Ties code page 932 to the Java charset windows-31j through CharsetTextConverter.
 */
package com.f1j.util;

/**
 * Japanese (Shift-JIS, Windows).
 */
public class TextConverter__932 extends CharsetTextConverter {
    public TextConverter__932() {
        super(932, "windows-31j", false);
    }
}
