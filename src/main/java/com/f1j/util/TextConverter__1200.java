package com.f1j.util;

/**
 * Unicode, little-endian, behind its byte order mark.
 */
public class TextConverter__1200 extends CharsetTextConverter {
    public TextConverter__1200() {
        super(1200, "UTF-16LE", true);
    }
}
