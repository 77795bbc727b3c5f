/*
 * Ties code page 936 to the Java charset GBK through CharsetTextConverter.
 */
package com.f1j.util;

/**
 * Simplified Chinese (GBK).
 */
public class TextConverter__936 extends CharsetTextConverter {
    public TextConverter__936() {
        super(936, "GBK", false);
    }
}
