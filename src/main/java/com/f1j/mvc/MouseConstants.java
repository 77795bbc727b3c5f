package com.f1j.mvc;

/**
 * Implemented by the classes that work with the mousers, so that the mouse constants they share
 * may be named without a prefix.
 */
public interface MouseConstants
{
}
