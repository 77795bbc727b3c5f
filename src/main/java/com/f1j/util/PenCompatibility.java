package com.f1j.util;

/**
 * Constants of the pens as the older file formats number them.
 */
public interface PenCompatibility
{
}
