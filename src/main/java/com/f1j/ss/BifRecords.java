package com.f1j.ss;

/**
 * Implemented by the BIFF readers and writers. Their code names each record by its number, so
 * this declares none.
 */
public interface BifRecords
{
}
