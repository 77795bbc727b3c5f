/*
 * Ties code page 874 to the Java charset x-windows-874 through CharsetTextConverter.
 */
package com.f1j.util;

/**
 * Thai (Windows).
 */
public class TextConverter__874 extends CharsetTextConverter {
    public TextConverter__874() {
        super(874, "x-windows-874", false);
    }
}
