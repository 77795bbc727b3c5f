package com.f1j.util;

/**
 * The debugging functions of com.obvivio.util.Debug, under the name that the com.f1j packages
 * use, with the switches that only those packages read.
 */
public class Debug extends com.obvivio.util.Debug {

    /**
     * Shapes can be rotated on screen only while debugging.
     */
    public static final boolean s_bAllowDrawingRotation = s_bIsDebugging;
}
