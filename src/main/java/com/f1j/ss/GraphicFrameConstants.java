/*
 * Shared short code for the chart graphic frame kind, implicitly public static final.
 */
package com.f1j.ss;

public interface GraphicFrameConstants
{
    /** Chart */
    short kGraphicChart       = 5;
}
