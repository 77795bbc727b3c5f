package com.f1j.util;

/**
 * Marks the classes that handle the code page of the text of a document.
 */
public interface CodePageConstants {
}
