package com.f1j.ss;

/**
 * Implemented by the sheet classes. The constants they use come from the other constant
 * interfaces, so this declares none.
 */
public interface Constants
{
}
