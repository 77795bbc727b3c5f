package com.f1j.ss.pivot;

/**
 * Marks the classes that work on the areas of a pivot range (row 1, column 2, page 3 and data 4,
 * as AreaImpl.getType reports them). It adds no members of its own.
 */
interface AreaConstants
{
}
