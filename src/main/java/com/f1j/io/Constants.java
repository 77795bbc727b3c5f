package com.f1j.io;

/**
 * Marks the classes that read and write compound documents and their streams. The storage modes
 * they pass are written out as numbers: 16 to open read-only, 18 to open or create read-write.
 */
public interface Constants
{
}
