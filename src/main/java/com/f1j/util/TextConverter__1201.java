package com.f1j.util;

/**
 * Unicode, big-endian, behind its byte order mark.
 */
public class TextConverter__1201 extends CharsetTextConverter {
    public TextConverter__1201() {
        super(1201, "UTF-16BE", true);
    }
}
