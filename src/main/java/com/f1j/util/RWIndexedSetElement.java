package com.f1j.util;

/**
 * An element of a set the readers and writers address by index, such as a font or a format.
 */
public interface RWIndexedSetElement
{
}
