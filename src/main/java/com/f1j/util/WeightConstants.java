package com.f1j.util;

/**
 * Constants of the collation weights that the string comparisons use.
 */
public interface WeightConstants
{
}
