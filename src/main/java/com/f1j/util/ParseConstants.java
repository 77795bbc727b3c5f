package com.f1j.util;

/**
 * Constants shared by the parsers and the formatters of cell text.
 */
public interface ParseConstants
{
}
