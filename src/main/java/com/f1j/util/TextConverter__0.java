package com.f1j.util;

/**
 * Code page 0, ANSI: Western European (Windows), as the text reader takes it too.
 */
public class TextConverter__0 extends CharsetTextConverter {
    public TextConverter__0() {
        super(0, "windows-1252", false);
    }
}
