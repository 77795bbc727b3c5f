package com.f1j.util;

/**
 * A double passed by reference, so a method can hand back a value besides its result.
 */
public class DoubleByRef {

    public double m_value;
}
