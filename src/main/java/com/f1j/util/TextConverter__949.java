/*
 * Ties code page 949 to the Java charset x-windows-949 through CharsetTextConverter.
 */
package com.f1j.util;

/**
 * Korean (Windows).
 */
public class TextConverter__949 extends CharsetTextConverter {
    public TextConverter__949() {
        super(949, "x-windows-949", false);
    }
}
