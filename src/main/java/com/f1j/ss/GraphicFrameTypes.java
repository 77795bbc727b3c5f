/*
 * Kinds of graphic frame the factory can build; CHART is the only constant.
 */
package com.f1j.ss;

public enum GraphicFrameTypes
{
    CHART;
}
