package com.f1j.addin;

/**
 * A value handed to or taken from an add-in function: one of the arguments of its call.
 */
public interface Value
{
}
