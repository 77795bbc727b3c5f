package com.f1j.ss;

/**
 * Implemented by the formula parser. The parser keeps its flags itself, so this declares none.
 */
public interface CalcParseConstants
{
}
