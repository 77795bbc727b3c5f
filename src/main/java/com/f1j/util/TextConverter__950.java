package com.f1j.util;

/**
 * Traditional Chinese (Big5, Windows).
 */
public class TextConverter__950 extends CharsetTextConverter {
    public TextConverter__950() {
        super(950, "x-windows-950", false);
    }
}
